/*
 * Launches the RS variant: sets the program name and distribution path, selects the CMU_RS
 * firmware namespace, then passes the arguments plus two appended ones to JFramework.main.
 */
package ch.bruker.cmurs;

import ch.bruker.cmu.logic.MainController;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;

public class CmuRsMain {
	public static void main(String[] args) {
		try {
			JFramework.setProgramName("CmuRsController","distribution_rs/jac-cmu-rs/");
			MainController.firmwareNameSpace = JacUtil.FirmwareNameSpace.CMU_RS;
			// The original arguments keep their positions, and the name and class name go last.
			String[] newArgs = new String[args.length + 2];
			System.arraycopy(args, 0, newArgs, 0, args.length);
			newArgs[newArgs.length - 2] = "MainController";
			newArgs[newArgs.length - 1] = MainController.class
					.getCanonicalName();
			JFramework.main(newArgs);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(0);
		}
	}
}
