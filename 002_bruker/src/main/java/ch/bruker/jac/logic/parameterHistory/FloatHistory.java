package ch.bruker.jac.logic.parameterHistory;

import ch.bruker.jac.config.FloatParameter;
import ch.bruker.util.BUtil;

/**
* A Float parameter whose value is sampled during {@link ParameterHistory#updateAllHistories()}.
*/
public class FloatHistory extends ParameterHistory<Float, FloatParameter> {
		
	/**
	 * Through super, each instance joins the global sampling list and keeps the default history
	 * length of 1.
	 */
	public FloatHistory(FloatParameter Floatparameter){
		super(Floatparameter);
	}
	
	public FloatHistory(FloatParameter Floatparameter, int historyLength){
		super(Floatparameter,historyLength);
	}
	
	/**
	 * Returns the value of this Float parameter.
	 * 
	 * @return Float value of this parameter
	 */
	public Float getValue(){
		return parameter.getValue();
	}
	
	/**
	 * Sets the Float value to the given new Float value. If it is out of the registered
	 * limits of this parameter then a warning is printed and the value is set via {@link #setValueBestEffort(Float)}.
	 * 
	 * @param value the new Float value.
	 */
	public void setValue(Float value){
		// parameter.setValue returns false when it rejects the value. The value is then handed to
		// setValueBestEffort, which bounds it to min and max.
		if(!parameter.setValue(value)){
			BUtil.println("Warning: Set value for " + parameter.getName() + " is out of limits: " + value + parameter.getUnit() + ". Doing best effort");
			setValueBestEffort(value);
		}
	}
	
	/**
	 * Sets the Float value to the given new Float value. If the value is out of the registered
	 * limits of this parameter, then the value will be bounded to min and max limit as necessary.
	 * This method avoids to
	 * print the warning message specified in {@link #setValue(Float)}.
	 * @param value the new value.
	 */
	public void setValueBestEffort(Float value){
		parameter.setValueBestEffort(value);
	}
	
	public Float getMax(){
		return parameter.getMax();
	}
	
	public Float getMin(){
		return parameter.getMin();
	}
}
