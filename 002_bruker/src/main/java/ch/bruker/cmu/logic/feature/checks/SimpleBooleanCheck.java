/*
 * Error check that passes when a boolean parameter holds the expected value. The single-argument
 * constructor expects true, and getExactReason has no detail to add.
 */
package ch.bruker.cmu.logic.feature.checks;

import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;

/**
 * This is a simple check that compares a boolean parameter with the expected value
 */
public class SimpleBooleanCheck implements ErrorCheckIfc {
	private final BooleanParameter available;
	private final boolean checkForTrue;

	public SimpleBooleanCheck(BooleanParameter available) {
		this.available = available;
		this.checkForTrue = true;
	}
	/**
	 * With checkForTrue false, the check passes only while the parameter is false.
	 */
	public SimpleBooleanCheck(BooleanParameter available, boolean checkForTrue) {
		this.available = available;
		this.checkForTrue = checkForTrue;
	}
	
	@Override
	public boolean checkOk(ErrorState lastState) {
	  if(checkForTrue)
	    return available.getValue();
    else
     return !available.getValue();
	}

	@Override
	public String getExactReason() {
		return "";
	}

  @Override
  public String getCheckString() {
    // Shows the parameter's displayed name and the expected value, e.g. "Check: <name> = false".
    return "Check: "+available.getDisplayedName()+" = "+checkForTrue;
  }
}
