/*
 * A float parameter that hands all its settings to FloatParameter and has no related objects to
 * update. SensorValueFloatParameter builds on it to keep NaN and infinite readings.
 */
package ch.bruker.jac.config;

public class SimpleFloatParameter extends FloatParameter {

	// -----------------------------------------------------------------------------------
	public SimpleFloatParameter(float default_value, float min, float max, float step_size, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(default_value, min, max, step_size, isPersistent, format, accessLevel);
	}

	// -----------------------------------------------------------------------------------
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		// Always returns JAC_DEF_OK, without reading the value.
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}

}
