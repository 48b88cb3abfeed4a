package ch.bruker.jac.config;

import java.util.TreeMap;

/**
 *  Class for discrete control values which can be reset to a no-command value
 */
public class SimpleTimeDiscreteControlParameter extends EnumParameter{

	/**
	 * The value that means "no command". It may lie outside the enum entries.
	 */
	public final int noCommandValue;
	
	// ---------------------------------------------------------------------------------
	public SimpleTimeDiscreteControlParameter (int noCommandValue, int min, int max, String[] valueDescriptions, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(noCommandValue, min, max, valueDescriptions, isPersistent, format, accessLevel);
		this.noCommandValue = noCommandValue;
	}
	 
	// ---------------------------------------------------------------------------------
	public SimpleTimeDiscreteControlParameter (int noCommandValue, TreeMap<Integer, String> entries, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(noCommandValue, entries, isPersistent, format, accessLevel);
		this.noCommandValue = noCommandValue;
	}
	 
	// ---------------------------------------------------------------------------------
	public SimpleTimeDiscreteControlParameter (String name, GuiGroupDefinition guiGroupDefinition, IsDefaultSelected isDefaultSelected, String displayedName, 
			EnumParameterRange enumParameterRange, ParameterStorageClass isVolatile, ParameterAccessLevel accessLevel, ParameterLogType logType)
	{
		super(name, guiGroupDefinition, isDefaultSelected, displayedName, enumParameterRange, isVolatile, accessLevel, logType);
		// The range's default value serves as the no-command value.
		this.noCommandValue = enumParameterRange.defaultValue;
	}
	 
	// ---------------------------------------------------------------------------------
	public SimpleTimeDiscreteControlParameter addto (Configuration config)
	{
		// Returns this class's type so a construction can be chained into addto().
		super.addto (config);
		return this;
	}

	// -------------------------------------------------------------------------
	/**
	 * Overridden in order to implement new semantic of control value,
	 * and to prevent automatic range check 
	 */
	protected synchronized boolean setValueInternal(int new_value) {
		boolean valueInRange = false;
		// Only the no-command value or an enum key is accepted. Any other value leaves the value
		// unchanged and returns false.
		if (new_value == noCommandValue || enumMap.containsKey(new_value)) {
			this.value = new_value;
			valueInRange = true;
		}
		return valueInRange;
	}
	
	// --------------------------------------------------------------
	/**
	 * Overridden in order to keep the default value outside of the enumMap, 
	 * and ensure the regular bounds.
	 */
	protected synchronized void initDefaultAndLimits(int noCommandValue) 
	{
		defaultValue = noCommandValue;
		if (!enumMap.isEmpty()) {
			// The bounds are widened to include the no-command value. Entries 1..3 with no-command
			// 0 give min 0 and max 3.
			min = Math.min(enumMap.firstKey().intValue(), noCommandValue);
			max = Math.max(enumMap.lastKey().intValue(), noCommandValue);
		} else {
			// With no entries, the range collapses to the no-command value alone.
			min = noCommandValue;
			max = noCommandValue;
		}
	}

	@Override
	public synchronized int getValue() { return this.value; }
	
	// --------------------------------------------------------------
	/**
	 * unlike setting the control value this sets the value to the no operation 
	 * parameter, if the current value equals to the specified one
	 */	
	public synchronized boolean setToNoOperation(int valueToBeReset){
		// The value is reset only if it still holds the given command. A newer command written in
		// between is kept, and the check and reset happen under one lock.
		if (this.value == valueToBeReset) {
			this.value = noCommandValue;
			return true;
		}
		return false;
	}
	
	// --------------------------------------------------------------
	/**
	 * There are no related objects to update.
	 * 
	 * @return always JAC_DEF_OK
	 */
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
}
