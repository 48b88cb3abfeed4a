/*
 * A double parameter whose default, min, max, step size, storage class, format and access level go
 * unchanged to DoubleParameter. updateRelatedObjects does no work when the value changes.
 */
package ch.bruker.jac.config;

public class SimpleDoubleParameter extends DoubleParameter {

	// -----------------------------------------------------------------------------------
	public SimpleDoubleParameter(double default_value, double min, double max, double step_size, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(default_value, min, max, step_size, isPersistent, format, accessLevel);
	}

	// -----------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		// This step has no check and no side effect, so the result is JAC_DEF_OK for every value.
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

}
