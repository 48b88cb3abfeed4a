package ch.bruker.jac.config;

/**
 * A float parameter holding a measured sensor value. Not a number (no value measured yet) and the
 * infinities (sensor open or shorted) are kept as they are instead of being bounded to min and max.
 */
public class SensorValueFloatParameter extends SimpleFloatParameter {

	// -----------------------------------------------------------------------------------
	public SensorValueFloatParameter(float default_value, float min, float max, float step_size, ParameterStorageClass isPersistent, String format, ParameterAccessLevel accessLevel)
	{
		super(default_value, min, max, step_size, isPersistent, format, accessLevel);
	}

	@Override
	public synchronized void setValueBestEffort(float value)
	{
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			backupValue = getValue();
			setValueInternal(value);
		} else {
			super.setValueBestEffort(value);
		}
	}
}
