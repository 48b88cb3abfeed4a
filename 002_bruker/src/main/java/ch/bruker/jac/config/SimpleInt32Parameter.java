/*
 * A 32-bit integer parameter whose default, min, max, step size, storage class, format and access
 * level go unchanged to Int32Parameter. updateRelatedObjects does no work.
 */
package ch.bruker.jac.config;

public class SimpleInt32Parameter extends Int32Parameter {

	// -----------------------------------------------------------------------------------
	public SimpleInt32Parameter(int default_value, int min, int max, int step_size, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(default_value, min, max, step_size, isPersistent, format, accessLevel);
	}

	// -----------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		// Reports JAC_DEF_OK whatever the value, so no value is refused at this level.
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

}
