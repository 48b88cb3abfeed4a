/*
 * Creates the compressor's read-only, volatile parameters, registers each in the given
 * Configuration under a fixed key with a display name and unit, and exposes them through the
 * CompressorParameterHolderIfc getters. The constructor builds and registers every parameter first
 * and only then calls logParameters(false), so logging starts switched off.
 * resetParametersToDefault and logParameters later act on the same fields. Code that holds the
 * interface, as CompressorSerialComProtocolTypeParameter does, can forward its reset and logging
 * calls here.
 */
package ch.bruker.cmu.hal;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.util.com.CompressorParameterHolderIfc;

/**
 * Holds the compressor parameters.
 */
public class CompressorParameters implements CompressorParameterHolderIfc {

	/**
	 * Six float sensor readings: four temperatures in K and two pressures in bar, going by the
	 * units passed to addParameter.
	 */
	private SensorValueFloatParameter	tempDischarge;
	private SensorValueFloatParameter	tempWaterOut;
	private SensorValueFloatParameter	tempWaterIn;
	private SensorValueFloatParameter	tempOil;
	private SensorValueFloatParameter	pressRet;
	private SensorValueFloatParameter	pressSup;
	/**
	 * Firmware version text. It gets no log header and is left out of logParameters, so its log
	 * type is never set in this class.
	 */
	private StringParameter				fwVersion;
	private SensorValueFloatParameter	opHoursCompressor;
	/**
	 * Declared as EnumParameter, but getCompressorStateDigParamerter hands it out through an
	 * Int32Parameter return type.
	 */
	private EnumParameter				compressorStateDig;
	private BooleanParameter			compressorOnStateDig;
	private BooleanParameter			compressorSolenoidOnDig;
	private Int32Parameter				compressorAlarmDig;

	/**
	 * The order matters. logParameters dereferences the fields, so it must run after
	 * makeCompressorParameters has created them, or it would throw NullPointerException. The net
	 * effect is that every parameter in logParameters starts as NOT_LOGGED.
	 */
	public CompressorParameters(final Configuration cfg) {
		makeCompressorParameters(cfg);
		logParameters(false);
	}

	/**
	 * Creates the compressor parameters.
	 */
	private void makeCompressorParameters(final Configuration cfg) {
		// Each block follows the same three steps: create the parameter, attach its log header
		// from CmuGuiGroupDefinitions, then register it under its key with a display name and
		// unit. Calling setLogHeaderInfo before addParameter means the parameter is fully set up
		// before the Configuration holds it.
		tempDischarge = new SensorValueFloatParameter(Float.NaN, 200, 450, 1f, Parameter.ParameterStorageClass.VOLATILE, "6.0", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		tempDischarge.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TEMP_DISCHARGE);
		cfg.addParameter("CMU_COMPRESSOR_TEMP_DISCHARGE", tempDischarge, "Compr. helium temp.", "K");

		tempWaterOut = new SensorValueFloatParameter(Float.NaN, 200, 450, 1f, Parameter.ParameterStorageClass.VOLATILE, "6.0", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		tempWaterOut.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TEMP_WATER_OUT);
		cfg.addParameter("CMU_COMPRESSOR_TEMP_WATER_OUT", tempWaterOut, "Compr. water out temp.", "K");

		tempWaterIn = new SensorValueFloatParameter(Float.NaN, 200, 450, 1f, Parameter.ParameterStorageClass.VOLATILE, "6.0", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		tempWaterIn.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TEMP_WATER_IN);
		cfg.addParameter("CMU_COMPRESSOR_TEMP_WATER_IN", tempWaterIn, "Compr. water in temp.", "K");

		tempOil = new SensorValueFloatParameter(Float.NaN, 200, 450, 1f, Parameter.ParameterStorageClass.VOLATILE, "6.0", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		tempOil.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TEMP_OIL);
		cfg.addParameter("CMU_COMPRESSOR_TEMP_OIL", tempOil, "Compr. oil temp.", "K");

		// The two pressures pass 0, 50f and 0.1f where the four temperatures pass 200, 450 and 1f,
		// and they use the ".1" format string instead of "6.0".
		pressRet = new SensorValueFloatParameter(Float.NaN, 0, 50f, 0.1f, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		pressRet.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_PRES_RETURN);
		cfg.addParameter("CMU_COMPRESSOR_PRES_RETURN", pressRet, "Compr. ret press.", "bar");

		pressSup = new SensorValueFloatParameter(Float.NaN, 0, 50f, 0.1f, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		pressSup.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_PRES_SUPPLY);
		cfg.addParameter("CMU_COMPRESSOR_PRES_SUPPLY", pressSup, "Compr. sup press.", "bar");

		fwVersion = new SimpleStringParameter("", Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		cfg.addParameter("CMU_COMPRESSOR_FW_VERSION", fwVersion, "Compr. firmware version", "");

		opHoursCompressor = new SensorValueFloatParameter(Float.NaN, 0, 16777215f, 1f, Parameter.ParameterStorageClass.VOLATILE, "8.0", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		opHoursCompressor.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_OP_HRS);
		// Narrows the displayed range to 0..80000, separately from the values passed to the
		// constructor.
		opHoursCompressor.setDisplayedRange(0, 80000f);
		cfg.addParameter("CMU_COMPRESSOR_OP_HRS", opHoursCompressor, "Compr. operating hours", "h");

		// The label array holds eight state names.
		compressorStateDig = new SimpleEnumParameter(0, 0, 7, new String[] { "local off", "local on", "remote off", "remote on", "ch run",
				"ch pause", "fault off", "oil fault off" }, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		compressorStateDig.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_STATE_DIG);
		// This NOT_LOGGED does not last. The constructor's logParameters(false) sets it again, and
		// any later logParameters(true) switches this parameter to PERIODICALLY_LOGGED.
		compressorStateDig.setLogType(Parameter.ParameterLogType.NOT_LOGGED);
		cfg.addParameter("CMU_COMPRESSOR_STATE_DIG", compressorStateDig, "Compr. state", "");

		compressorOnStateDig = new SimpleBooleanParameter(false, "on", "off", Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		compressorOnStateDig.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_ON_STATE_DIG);
		// As with the state parameter, this setting is overwritten by logParameters, which covers
		// this field too.
		compressorOnStateDig.setLogType(Parameter.ParameterLogType.NOT_LOGGED);
		cfg.addParameter("CMU_COMPRESSOR_ON_STATE_DIG", compressorOnStateDig, "Compr. on state", "");

		compressorSolenoidOnDig = new SimpleBooleanParameter(false, "on", "off", Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		compressorSolenoidOnDig.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_SOLENOID_ON_STATE_DIG);
		cfg.addParameter("CMU_COMPRESSOR_SOLENOID_ON_STATE_DIG", compressorSolenoidOnDig, "Compr.  solenoid on state", "");

		compressorAlarmDig = new SimpleInt32Parameter(0, 0, 0xFF, 1, Parameter.ParameterStorageClass.VOLATILE, "6", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		compressorAlarmDig.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_ALARM_DIG);
		cfg.addParameter("CMU_COMPRESSOR_ALARM_DIG", compressorAlarmDig, "Compr. alarm.", "");
	}

	@Override
	public void resetParametersToDefault() {
		// Restores each value from its own parameter's getDefaultValue, with one exception:
		// fwVersion is set to the same literal it was created with.
		tempDischarge.setValue(tempDischarge.getDefaultValue());

		tempWaterOut.setValue(tempWaterOut.getDefaultValue());

		tempWaterIn.setValue(tempWaterIn.getDefaultValue());

		tempOil.setValue(tempOil.getDefaultValue());

		pressRet.setValue(pressRet.getDefaultValue());

		pressSup.setValue(pressSup.getDefaultValue());

		fwVersion.setValue("");
		opHoursCompressor.setValue(opHoursCompressor.getDefaultValue());
		compressorStateDig.setValue(compressorStateDig.getDefaultValue());
		compressorOnStateDig.setValue(compressorOnStateDig.getDefaultValue());
		compressorSolenoidOnDig.setValue(compressorSolenoidOnDig.getDefaultValue());
		compressorAlarmDig.setValue(compressorAlarmDig.getDefaultValue());
	}

	@Override
	public FloatParameter getHeTemperatureParamerter() {
		// The discharge temperature is what this holder offers as the helium temperature.
		return tempDischarge;
	}

	@Override
	public FloatParameter getOilTemperatureParamerter() {
		return tempOil;
	}

	@Override
	public FloatParameter getOutdoorUnitTemperatureParamerter() {
		// No outdoor unit temperature parameter is created here, so this returns null, and callers
		// going through the interface get null.
		return null;
	}

	@Override
	public FloatParameter getWaterInputTemperatureParamerter() {
		return tempWaterIn;
	}

	@Override
	public FloatParameter getWaterOutputTemperatureParamerter() {
		return tempWaterOut;
	}

	@Override
	public FloatParameter getReserveTemperatureParamerter() {
		// No reserve temperature parameter exists here, so this returns null.
		return null;
	}

	@Override
	public FloatParameter getSupplyHighPressureParamerter() {
		return pressSup;
	}

	@Override
	public FloatParameter getReturnLowPressureParamerter() {
		return pressRet;
	}

	@Override
	public FloatParameter getReservePressureParamerter() {
		// No reserve pressure parameter exists here, so this returns null.
		return null;
	}

	@Override
	public BooleanParameter getCompressorOnStateDigParamerter() {
		return compressorOnStateDig;
	}

	@Override
	public StringParameter getCompressorFwVersionParamerter() {
		return fwVersion;
	}

	@Override
	public FloatParameter getCompressorOpHoursParamerter() {
		return opHoursCompressor;
	}

	@Override
	public Int32Parameter getCompressorAlarmParamerter() {
		return compressorAlarmDig;
	}

	@Override
	public BooleanParameter getCompressorSolenoidOnParamerter() {
		return compressorSolenoidOnDig;
	}

	@Override
	public Int32Parameter getCompressorStateDigParamerter() {
		// This compiles only because EnumParameter is a subtype of Int32Parameter, so the enum
		// field can go out through the Int32Parameter return type.
		return compressorStateDig;
	}

	/**
	 * If set to true, all the relevant parameters will be set to be logged. If set to false, all the relevant parameters will be set to not logged.
	 */
	@Override
	public void logParameters(final boolean logParameters) {
		// true maps to PERIODICALLY_LOGGED and false to NOT_LOGGED, and the same type goes to
		// every listed field. fwVersion is not touched, so its log type stays as created.
		Parameter.ParameterLogType logType = logParameters ? Parameter.ParameterLogType.PERIODICALLY_LOGGED : Parameter.ParameterLogType.NOT_LOGGED;

		tempDischarge.setLogType(logType);

		tempWaterOut.setLogType(logType);

		tempWaterIn.setLogType(logType);

		tempOil.setLogType(logType);

		pressRet.setLogType(logType);

		pressSup.setLogType(logType);

		opHoursCompressor.setLogType(logType);
		compressorStateDig.setLogType(logType);
		compressorOnStateDig.setLogType(logType);
		compressorSolenoidOnDig.setLogType(logType);
		compressorAlarmDig.setLogType(logType);
	}

}
