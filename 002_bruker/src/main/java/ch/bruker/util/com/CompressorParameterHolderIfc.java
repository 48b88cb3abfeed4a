package ch.bruker.util.com;

import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.StringParameter;

/**
 * The parameters a compressor protocol fills with the compressor's values. A getter returns null
 * for a value the holder does not keep.
 */
public interface CompressorParameterHolderIfc {
	void resetParametersToDefault();

	FloatParameter getHeTemperatureParamerter();

	FloatParameter getOilTemperatureParamerter();

	FloatParameter getOutdoorUnitTemperatureParamerter();

	FloatParameter getWaterInputTemperatureParamerter();

	FloatParameter getWaterOutputTemperatureParamerter();

	FloatParameter getReserveTemperatureParamerter();

	FloatParameter getSupplyHighPressureParamerter();

	FloatParameter getReturnLowPressureParamerter();

	FloatParameter getReservePressureParamerter();

	BooleanParameter getCompressorOnStateDigParamerter();

	StringParameter getCompressorFwVersionParamerter();

	FloatParameter getCompressorOpHoursParamerter();

	Int32Parameter getCompressorAlarmParamerter();

	BooleanParameter getCompressorSolenoidOnParamerter();

	Int32Parameter getCompressorStateDigParamerter();

	/**
	 * The parameters are logged (true) or not.
	 */
	void logParameters(boolean logParameters);
}
