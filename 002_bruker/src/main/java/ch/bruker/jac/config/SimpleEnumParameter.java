/*
 * An enum parameter whose default, min, max, enum strings, storage class, format and access level
 * are passed unchanged to EnumParameter. A change needs no further work.
 */
package ch.bruker.jac.config;

public class SimpleEnumParameter extends EnumParameter {

	// -----------------------------------------------------------------------------------
	public SimpleEnumParameter(int defaultValue, int min, int max, String[] enumstrings, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(defaultValue, min, max, enumstrings, isPersistent, format, accessLevel);
	}

	// -----------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		// Returns JAC_DEF_OK for every value, with no state read or written.
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

}
