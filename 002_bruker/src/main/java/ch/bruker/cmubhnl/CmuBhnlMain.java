/*
 * Starts the BHNL variant of the CMU controller by setting the program name and distribution
 * folder and selecting the CMU_BHNL firmware namespace before handing control to JFramework.main.
 */
package ch.bruker.cmubhnl;

import ch.bruker.cmu.logic.MainController;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;

public class CmuBhnlMain {
  public static void main(String[] args) {
    try {
      JFramework.setProgramName("CmuBhnlController", "distribution_bhnl/jac-cmu-bhnl/");
      MainController.firmwareNameSpace = JacUtil.FirmwareNameSpace.CMU_BHNL;
      // The caller's arguments are kept in order, and MainController's simple and canonical names
      // are appended as the last two entries.
      String[] newArgs = new String[args.length + 2];
      System.arraycopy(args, 0, newArgs, 0, args.length);
      newArgs[newArgs.length - 2] = MainController.class.getSimpleName();
      newArgs[newArgs.length - 1] = MainController.class.getCanonicalName();
      JFramework.main(newArgs);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(0);
    }
  }
}
