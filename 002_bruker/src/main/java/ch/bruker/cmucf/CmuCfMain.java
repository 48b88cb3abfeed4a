/*
 * Launches the CF variant: sets the program name and distribution path, selects the CMU_CF
 * firmware namespace, then passes the arguments plus two appended ones to JFramework.main.
 */
package ch.bruker.cmucf;

import ch.bruker.cmu.logic.MainController;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;

public class CmuCfMain {
	public static void main(String[] args) {
		try {
			JFramework.setProgramName("CmuCfController","distribution_cf/jac-cmu-cf/");
			MainController.firmwareNameSpace = JacUtil.FirmwareNameSpace.CMU_CF;
			// The original arguments keep their positions, and the two extra slots go last.
			String[] newArgs = new String[args.length + 2];
			System.arraycopy(args, 0, newArgs, 0, args.length);
			newArgs[newArgs.length - 2] = "MainController";
			newArgs[newArgs.length - 1] = MainController.class
					.getCanonicalName();
			JFramework.main(newArgs);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
