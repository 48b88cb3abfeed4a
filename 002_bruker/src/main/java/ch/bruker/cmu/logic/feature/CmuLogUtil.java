/*
 * Sends error strings to the configuration's "ERROR" parameter. The field is static, so errorLog
 * silently drops messages until some instance's initialize has run, and the latest initialize
 * wins.
 */
package ch.bruker.cmu.logic.feature;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.ErrorParameter;

/**
 * This class does some logging of error states
 *
 */
public class CmuLogUtil {
  static ErrorParameter errorParameter = null;

  public void initialize(Configuration config) {
    errorParameter = (ErrorParameter) config.getParameter("ERROR");
  }

  public static void errorLog(String errorString) {
    if (errorParameter != null)
      errorParameter.setValueAndUpdate(errorString);
  }
}
