/*
 * A string parameter with nothing depending on it: its update hook accepts every value by always
 * returning JAC_DEF_OK, so that step never rejects a write.
 */
package ch.bruker.jac.config;

public class SimpleStringParameter extends StringParameter {

	// -----------------------------------------------------------------------------------
	public SimpleStringParameter(String default_value, ParameterStorageClass isPersistent, ParameterAccessLevel accessLevel)
	{
		super(default_value, isPersistent, accessLevel);
	}

	// -----------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() 
	{
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

}
