/*
 * Sets the RZ program name and firmware namespace, then starts JFramework with "MainController"
 * and that class's canonical name appended to the caller's arguments. Any throwable is printed and
 * the process ends with exit status 0.
 */
package ch.bruker.cmurz;

import ch.bruker.cmu.logic.MainController;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;

public class CmuRzMain {
	public static void main(String[] args) {
		try {
			JFramework.setProgramName("CmuRzController", "distribution_rz/jac-cmu-rz/");
			MainController.firmwareNameSpace = JacUtil.FirmwareNameSpace.CMU_RZ;
			// Two extra slots follow the original arguments, so ["-x"] becomes ["-x",
			// "MainController", "ch.bruker.cmu.logic.MainController"].
			String[] newArgs = new String[args.length + 2];
			System.arraycopy(args, 0, newArgs, 0, args.length);
			newArgs[newArgs.length - 2] = "MainController";
			newArgs[newArgs.length - 1] = MainController.class.getCanonicalName();
			JFramework.main(newArgs);
		} catch (Throwable t) {
			t.printStackTrace();
			/**
			 * be sure to terminate the application completely
			 */
			System.exit(0);
		}

	}
}
