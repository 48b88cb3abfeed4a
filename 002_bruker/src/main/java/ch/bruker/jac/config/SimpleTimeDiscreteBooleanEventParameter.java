package ch.bruker.jac.config;

/**
 * A boolean event: writing true latches it until it is read with getAndResetTrueEvent.
 */
public class SimpleTimeDiscreteBooleanEventParameter extends BooleanParameter {

	private boolean trueEvent = false;

	public SimpleTimeDiscreteBooleanEventParameter(boolean defaultValue, ParameterAccessLevel accessLevel)
	{
		super(defaultValue, ParameterStorageClass.VOLATILE, accessLevel);
	}

	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		if (getValue()) {
			trueEvent = true;
		}
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

	/**
	 * @return true if true was written since the last call; the value is false again afterwards
	 */
	public synchronized boolean getAndResetTrueEvent()
	{
		boolean event = trueEvent;
		trueEvent = false;
		setValue(false);
		return event;
	}
}
