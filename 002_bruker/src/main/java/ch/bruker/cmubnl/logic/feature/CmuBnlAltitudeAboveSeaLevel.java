package ch.bruker.cmubnl.logic.feature;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

/**
 * special parameter handling, that the CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX= temperature for Liquid N2+3K
 * and CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN= temperature for Liquid N2-1K
 * This accounts for reduced BP on elevated altitudes due to lower atm pressure
 *
 */
public final class CmuBnlAltitudeAboveSeaLevel  extends FloatParameter {
	 
	/**
	 * serial id
	 */
	private static final long serialVersionUID = 6107241859704572290L;
	/**
	 * ref to upper temperature limit sensor limit
	 */
	private FloatParameter tLimitMax = null;
	/**
	 * ref to lower temperature limit sensor limit
	 */
	private FloatParameter tLimitMin = null;
	/**
	 * flag indicating initialization status
	 */
	private boolean initialized = false;

	/**
	 * Altitude above sea level in meter
	 */
	public CmuBnlAltitudeAboveSeaLevel() {
		// Altitude in metres: default 400, range 0 to 3000, kept in non-volatile storage.
		super(400.0f, 0, 3000, 1.0f, Parameter.ParameterStorageClass.NON_VOLATILE, "4.0",
					Parameter.ParameterAccessLevel.PAR_PROTECTED);
	}
	
	/**
	 * initialize
	 * @param config .
	 */
	public void initialize(final Configuration config) {
		// Until this runs the limit references are null, and updateRelatedObjects skips them.
		tLimitMax = (FloatParameter)config.getParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX");
		tLimitMin = (FloatParameter)config.getParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN");
	}
	
	@Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		
		// The first call only sets the flag and leaves the limits untouched. Limits follow the
		// altitude from the second call on.
		if (initialized) {
			// Max is boiling point + 3 K and min is boiling point − 1 K. At 400 m that gives about
			// 79.8 K and 75.8 K.
			if (null!=tLimitMax)
				tLimitMax.setValueAndUpdate( getN2BoilingTemperature(getValue())+3 );
			if (null!=tLimitMin)
				tLimitMin.setValueAndUpdate( getN2BoilingTemperature(getValue())-1 );
		} else {
			initialized = true;
		}
		
		return success;
	}
	
	 /**
	 * N2 boiling temperature at the given altitude (Antoine equation)
	 *
	 * @param altitude altitude in meter
	 * @return temperature in Kelvin
	 */
	private float getN2BoilingTemperature(final float altitude) {
		// Subtracts 20 hPa from the ambient pressure before converting. At 0 m this gives 993.25
		// hPa, about 745 mmHg, and a boiling point of about 77.2 K.
		final float pressure = getAmbientPressureHPa(altitude)-20; //mbar -20mBar
		final double pressueMmHg = pressure*(760/1013.25); // mbar * 0,7500615613030104
		
		// N2 boiling point temperature
		return (float)((167.93/ 
				(5.73921-Math.log10(pressueMmHg))-254.481) +273.15);
	}
	 
	/**
	 * from altitude calculate the ambient pressure
	 * @param altitude altitude in meter
	 * @return ambient pressure
	 */
	private float getAmbientPressureHPa(final float altitude) {
		// Barometric formula with 288 K sea-level temperature and 0.0065 K/m lapse rate. It gives
		// 1013.25 hPa at 0 m and about 701 hPa at 3000 m.
		return (float)(1013.25*Math.pow( (288-0.0065*altitude)/288.0, 5.255));
	}
}
