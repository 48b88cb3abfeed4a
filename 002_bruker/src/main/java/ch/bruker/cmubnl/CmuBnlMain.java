/*
 * Launches the CMU BNL controller by setting the program name, distribution folder and firmware
 * namespace, then delegating to JFramework.main.
 */
package ch.bruker.cmubnl;

import ch.bruker.cmu.logic.MainController;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;

public class CmuBnlMain {

	public static void main(String[] args) {
		try {
			JFramework.setProgramName("CmuBnlController", "distribution_bnl/jac-cmu-bnl/");
			MainController.firmwareNameSpace = JacUtil.FirmwareNameSpace.CMU_BNL;
			// Copies the arguments into an array two entries longer, whose last two slots carry
			// the name MainController and that class's canonical name.
			String[] newArgs = new String[args.length+2];
			System.arraycopy(args, 0, newArgs, 0, args.length);
			newArgs[newArgs.length-2] = "MainController";
			newArgs[newArgs.length-1] = MainController.class.getCanonicalName();
			JFramework.main(newArgs);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(0);
		}
	}
}
