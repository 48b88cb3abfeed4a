package ch.bruker.jac.logic.parameterHistory;

import ch.bruker.jac.config.BooleanParameter;

/**
* A Boolean parameter whose value is sampled during {@link ParameterHistory#updateAllHistories()}.
*/
public class BooleanHistory extends ParameterHistory<Boolean, BooleanParameter> {

	public BooleanHistory(BooleanParameter booleanParameter){
		super(booleanParameter);
	}

	/**
	 * Returns the value of this Boolean parameter.
	 * 
	 * @return Boolean value of this parameter
	 */
	public Boolean getValue(){
		return parameter.getValue();
	}

	public void setValue(Boolean value){
		parameter.setValue(value);
	}

	public Boolean getMax(){
		return true;
	}

	public Boolean getMin(){
		return false;
	}
}
