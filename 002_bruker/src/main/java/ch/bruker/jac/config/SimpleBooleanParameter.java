/*
 * A boolean parameter that has no objects tied to it. Both constructors pass their arguments
 * unchanged to BooleanParameter, and updateRelatedObjects does nothing but report success.
 */
package ch.bruker.jac.config;

public class SimpleBooleanParameter extends BooleanParameter {

	// -----------------------------------------------------------------------------------
	public SimpleBooleanParameter(boolean default_value, ParameterStorageClass isPersistent, ParameterAccessLevel accessLevel)
	{
		super(default_value, isPersistent, accessLevel);
	}

	/**
	 * The two description texts go to BooleanParameter along with the default, storage class and
	 * access level.
	 */
	public SimpleBooleanParameter(boolean default_value, String trueValueDescription, String falseValueDescription,
			ParameterStorageClass isPersistent, ParameterAccessLevel accessLevel)
	{
		super(default_value, trueValueDescription, falseValueDescription, isPersistent, accessLevel);
	}

	// -----------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		// Nothing is read or written here, so every value gets JAC_DEF_OK.
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

}
