/*
 * Supervises the compressor reached through the CCA: the constructor registers timeouts, limits
 * and read-only sensor-state parameters in the configuration, and initialize, which must run after
 * it, builds one CmuError per condition and nests them into a prioritized tree rooted at
 * cmuCcaErrors. getChecks hands that one tree out for every system state except POWER_FAILURE.
 * Each loop call first swaps the water-cooled or air-cooled error group into ccaErrors when the
 * compressor type has changed, then derives the sensor-state parameters from the errors' current
 * problems, refreshes the water temperature minimum from the compressor limit data and drives the
 * water error LED. onBfbFirmwareDownload temporarily lengthens the connection timeout.
 */
package ch.bruker.cmucf.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.hal.CcaCompressorWaterErrorLedParameter;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.compr.CompessorModel;
import ch.bruker.cmu.logic.feature.compr.CompressorLimitsByteArrayParam;
import ch.bruker.cmu.logic.feature.compr.ComrpessorAreaCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * All errors share the CfSystemState and CfEmailHeader type arguments, so single errors, dependent
 * errors and the error set can be nested inside one another freely.
 */
public final class CmuCfCcaChecks extends CfFeature 
{
	/**
	 * Written only by loop and only while the type is water cooled; it is true when the flow or
	 * the water temperature error has a problem.
	 */
	private CcaCompressorWaterErrorLedParameter compressorWaterErrorLed;


	// ------------ Compressor checks ------------
	private SimpleEnumParameter compressorType;
	/**
	 * Compressor type that setCheckedErrors applied last; loop regroups the errors only when
	 * compressorType differs from this value.
	 */
	private int lastCompressorType;

	/**
	 * Each timeout parameter here is handed to the matching error in initialize and is stored
	 * non-volatile with protected access.
	 */
	private SimpleInt32Parameter ccaConnectionMissingTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCcaConnectionMissing;
	private SimpleInt32Parameter errorCompressorOffTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorOff;
	private SimpleInt32Parameter errorCompressorFlowMissingTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorFlowMissing;
	private SimpleInt32Parameter errorCompressorTempMissingTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorTempMissing;
	private SimpleInt32Parameter errorCompressorRoomTempMissingTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorRoomTempMissing;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorRoomTempNotAvailable;
	private SimpleInt32Parameter errorCompressorOutOfAreaTimeout;
	/**
	 * Checks flow and water temperature together against the limit curve held in
	 * compressorLimitsByteArrayParam, not each value on its own.
	 */
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorWaterOutOfLimit1Area;
	private SimpleInt32Parameter errorCompressorWaterTempBelowLimitTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorWaterTempBelowLimit;
	private SimpleInt32Parameter errorCompressorRoomTempAboveLimitTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorRoomTempAboveLimit;
	private SimpleInt32Parameter errorCompressorRoomTempBelowLimitTimeout;
	private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCompressorRoomTempBelowLimit;

	// Structured compressor checks.
	CmuErrorSet<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> ccaErrors;
	/**
	 * Root returned by getChecks: the connection error comes first in the priority order, with
	 * ccaErrors after it.
	 */
	CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> cmuCcaErrors;
	/**
	 * Water group holding the temperature chain and the flow/area chain; setCheckedErrors keeps it
	 * in ccaErrors only for water-cooled compressors.
	 */
	CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> ccaFlowTempErrors;
	/**
	 * Room temperature group; setCheckedErrors keeps it in ccaErrors only for air-cooled
	 * compressors.
	 */
	CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> ccaRoomTempErrors;
	
	/**
	 * Initialised at the field, unlike its two siblings, which the constructor builds; all three
	 * use the range 0..3 with four labels and start as NOT_AVAILABLE until the first loop writes
	 * them.
	 */
	private SimpleEnumParameter waterFlowState = new SimpleEnumParameter(
			CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value,
			0,
			3,
			new String[] { "ok", "no conn.", "no sensor", "n.a."},
			Parameter.ParameterStorageClass.VOLATILE,
			"",
			Parameter.ParameterAccessLevel.PAR_READ_ONLY);
	
	private SimpleEnumParameter waterTempState;
	private SimpleEnumParameter roomTempState;
	/**
	 * Same parameter, CMU_COMPRESSOR_STATE, that errorCompressorOff checks; setSensorStates forces
	 * it to false while the CCA connection is missing.
	 */
	private BooleanParameter compressorOnState;
	private BooleanParameter compressorWaterFlowTempState;
	/**
	 * Holds the compressor limit data; both the area check and the temperature minimum that loop
	 * refreshes read from this single object.
	 */
	private CompressorLimitsByteArrayParam compressorLimitsByteArrayParam;
	/**
	 * Read-only lower water temperature limit; loop overwrites it from the limit data, and the
	 * below-limit check fetches it by name.
	 */
	private FloatParameter compressorTempLimitMin;

	
	/**
	 * Only registers parameters and creates no errors, so initialize has to run before loop or
	 * getChecks, which use the error fields.
	 */
	public CmuCfCcaChecks(Configuration config)
	{
		super(config);
		
		waterFlowState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_FLOW_STATE);
		config.addParameter("CMU_COMPRESSOR_FLOW_STATE", waterFlowState, "Compr. water flow state", "");

		// Same four-state layout and start value as waterFlowState.
		waterTempState = new SimpleEnumParameter(
				CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value,
				0,
				3,
				new String[] { "ok", "no conn.", "no sensor", "n.a."},
				Parameter.ParameterStorageClass.VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		waterTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_TEMP_STATE);
		config.addParameter("CMU_COMPRESSOR_TEMP_STATE", waterTempState, "Compr. water temp. state", "");
		
		roomTempState = new SimpleEnumParameter(
				CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value,
				0,
				3, 
				new String[] {"ok", "no conn.", "no sensor", "n.a."},
				Parameter.ParameterStorageClass.VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		roomTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_ROOM_TEMP_STATE);
		config.addParameter("CMU_COMPRESSOR_ROOM_TEMP_STATE", roomTempState, "Compr. room temp. state", "");

		
		// The compressor type decides which errors have to be mapped to this check. Default
		// is water cooled compressor.
		compressorType = 
			new SimpleEnumParameter(
					CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value,
					0,
					1,
					new String[] {"water cooled", "air cooled"},
					Parameter.ParameterStorageClass.NON_VOLATILE,
					"",
					Parameter.ParameterAccessLevel.PAR_PUBLIC);
		compressorType.setLogHeaderInfo(
				CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TYPE,
				Parameter.ParameterLogType.EVENT_LOGGED);
		// Both loop and setSensorStates read this value on every call, so a change at runtime
		// takes effect on the next loop.
		config.addParameter("CMU_CF_COMPRESSOR_TYPE", compressorType, "Compressor type", "");

		compressorLimitsByteArrayParam = new CompressorLimitsByteArrayParam(
				config,
				CompessorModel.CRYOMECH_CP28xx_CPA28xx,
				JacPublicDefinitions.SystemType.CMUCF.value);
		config.addParameter("CMU_COMPR_H2O_LIMITS_XML", compressorLimitsByteArrayParam, "Compr. water limit xml", "");
		
		// Starts at 115 s within 0..1000 s; onBfbFirmwareDownload raises the effective value of
		// the connection error to at least 60 s.
		ccaConnectionMissingTimeout = new SimpleInt32Parameter(
				115,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		ccaConnectionMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_CCA_CONNECTION_MISSING_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_CCA_CONNECTION_MISSING_TIMEOUT", ccaConnectionMissingTimeout, "CCA connection timeout", "s");

		errorCompressorOffTimeout = new SimpleInt32Parameter(
				15,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorOffTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_OFF_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_OFF_TIMEOUT", errorCompressorOffTimeout, "Compressor off timeout", "s");

		errorCompressorFlowMissingTimeout = new SimpleInt32Parameter(
				20,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorFlowMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_FLOW_MISSING_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_FLOW_MISSING_TIMEOUT", errorCompressorFlowMissingTimeout, "Compr. water flow missing timeout", "s");

		// Counted in hours, unlike the second-based timeouts around it: the default of 24 h
		// becomes 24 × 3600 = 86400 s through the factor passed in initialize.
		errorCompressorOutOfAreaTimeout = new SimpleInt32Parameter(
				24,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorOutOfAreaTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuSupervision.CMU_COMPRESSOR_FLOW_TEMP_LIMIT_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_COMPRESSOR_FLOW_TEMP_LIMIT_TIMEOUT", errorCompressorOutOfAreaTimeout, "Compr. water flow/temp limit timeout", "h");

		FloatParameter compressorFlowLimitMin = new SimpleFloatParameter(
				0.0f,
				0.0f,
				1000.0f,
				0.1f,
				Parameter.ParameterStorageClass.VOLATILE,
				".1",
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		config.addParameter("CMU_CF_COMPRESSOR_FLOW_LIMIT_MIN", compressorFlowLimitMin, "Compr. water flow min", "l/min");

		errorCompressorTempMissingTimeout = new SimpleInt32Parameter(
				20,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorTempMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_TEMP_MISSING_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_TEMP_MISSING_TIMEOUT", errorCompressorTempMissingTimeout, "Compr. water temp missing timeout", "s");

		// Allows up to 60000 s, well above the 1000 s limit of the other second-based timeouts;
		// the default of 3600 s equals one hour.
		errorCompressorWaterTempBelowLimitTimeout = new SimpleInt32Parameter(
				3600,
				0,
				60000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorWaterTempBelowLimitTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuSupervision.CMU_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT", errorCompressorWaterTempBelowLimitTimeout, "Compr. water temp min. timeout", "s");
		// Starts at 400.0 K; loop overwrites it on each call, and if reading the limit data
		// throws, loop resets it to this same 400.0 K.
		compressorTempLimitMin = new SimpleFloatParameter(
				400.0f,
				0.0f,
				1000.0f,
				0.1f,
				Parameter.ParameterStorageClass.VOLATILE,
				".1",
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		// initialize looks this parameter up by this exact name for the below-limit check, so both
		// names have to change together.
		config.addParameter("CMU_COMPRESSOR_TEMP_LIMIT_MIN", compressorTempLimitMin, "Compr. water temp. min", "K");

		FloatParameter compressorTempLimitMax = new SimpleFloatParameter(
				0.0f,
				0.0f,
				1000.0f,
				0.1f,
				Parameter.ParameterStorageClass.VOLATILE,
				".1",
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		config.addParameter("CMU_CF_COMPRESSOR_TEMP_LIMIT_MAX", compressorTempLimitMax, "Compr. water temp. max", "K");

		errorCompressorRoomTempMissingTimeout = new SimpleInt32Parameter(
				20,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", errorCompressorRoomTempMissingTimeout, "Compr. room temp missing timeout", "s");

		errorCompressorRoomTempAboveLimitTimeout = new SimpleInt32Parameter(
				15,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempAboveLimitTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", errorCompressorRoomTempAboveLimitTimeout, "Compr. room temp max. timeout", "s");
		
		// 311.15 K is 38 °C (311.15 − 273.15); unlike the water limits, it is stored non-volatile
		// and set by configuration rather than computed.
		FloatParameter compressorRoomTempLimitMax = new SimpleFloatParameter(
				311.15f,
				0.0f,
				1000.0f,
				0.1f,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				".1",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorRoomTempLimitMax.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", compressorRoomTempLimitMax, "Compr. room temp. max", "K");
		
		errorCompressorRoomTempBelowLimitTimeout = new SimpleInt32Parameter(
				15,
				0,
				1000,
				1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempBelowLimitTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_TIMEOUT,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_TIMEOUT", errorCompressorRoomTempBelowLimitTimeout, "Compr. room temp min. timeout", "s");

		// 280.15 K is 7 °C, so together with the maximum the two room checks compare against a 7
		// °C to 38 °C band.
		FloatParameter compressorRoomTempLimitMin = new SimpleFloatParameter(
				280.15f,
				0.0f,
				1000.0f,
				0.1f,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				".1",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorRoomTempLimitMin.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN,
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN", compressorRoomTempLimitMin, "Compr. room temp. min", "K");

		// Starts false; setSensorStates sets it true only for a connected water-cooled compressor
		// whose area error shows no problem.
		compressorWaterFlowTempState = new SimpleBooleanParameter(
				false,
				"ok",
				"not ok",
				Parameter.ParameterStorageClass.VOLATILE,
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		config.addParameter("CMU_COMPRESSOR_WATER_LIMIT_CURVE_STATE", compressorWaterFlowTempState, "Compr. water flow/temp comb. state", "");
}
	
	/**
	 * Creates the single compressor errors and builds the dependent error
	 * structure from them.
	 */
	@Override
	public void initialize(Configuration config)
	{
		// Both parameters are registered elsewhere in the configuration; if either is registered
		// under another type, the cast fails with ClassCastException.
		compressorOnState = (BooleanParameter) config.getParameter("CMU_COMPRESSOR_STATE");
		compressorWaterErrorLed = (CcaCompressorWaterErrorLedParameter) config.getParameter("CMU_COMPRESSOR_FLOW_LED");

		// Each CmuError below combines a check, an action (mail header, three LED colours, buzzer,
		// alarm output, resulting system state), a timeout parameter, a text and a numeric error
		// code.
		errorCcaConnectionMissing = new CmuError<>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_CCA_AVAILABLE")),
				new CmuAction(
						CmuAction.CfEmailHeader.NO_CCA_CONN,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.ON,
						CmuPublicDefinitions.CfSystemState.ERROR),
				ccaConnectionMissingTimeout,
				"CCA connection missing",
				CmuPublicDefinitions.CfError.ERROR_CCA_CONNECTION_MISSING.value);

		// Checks CMU_COMPRESSOR_STATE, the parameter held in compressorOnState; this is the only
		// error here that switches the buzzer ON.
		errorCompressorOff = new CmuError<>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_COMPRESSOR_STATE")),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_OFF,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.ON,
						CmuAction.AlarmOutput.ON,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorOffTimeout,
				"Compressor off",
				CmuPublicDefinitions.CfError.ERROR_COMPRESSOR_OFF.value);

		// ORDINARY_NUMBER check on the raw flow reading; setSensorStates and loop read this
		// error's problem state to report the flow sensor and drive the LED.
		errorCompressorFlowMissing = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_FLOW"),
						ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_FLOW_MISSING,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.ON,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorFlowMissingTimeout,
				"Compressor flow sensor missing",
				CmuPublicDefinitions.CfError.WARNING_COMPRESSOR_FLOW_MISSING.value);

		// Same pattern as the flow error, applied to the water temperature reading; its problem
		// state feeds waterTempState and the LED.
		errorCompressorTempMissing = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"),
						ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_TEMP_MISSING,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.ON,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorTempMissingTimeout,
				"Compressor water temp. sensor missing",
				CmuPublicDefinitions.CfError.WARNING_COMPRESSOR_TEMP_MISSING.value);

		// Compares the water temperature against CMU_COMPRESSOR_TEMP_LIMIT_MIN, the parameter loop
		// refreshes, so the threshold follows the limit data; unlike the missing-sensor errors, it
		// uses yellow and leaves the alarm output off.
		errorCompressorWaterTempBelowLimit = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"),
						ErrorCheckIfc.OkOperation.GREATER_EQUAL,
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP_LIMIT_MIN"),
						0.5f),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_TEMP,
						CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.OFF,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorWaterTempBelowLimitTimeout,
				"Compressor water temp. below limit",
				CmuPublicDefinitions.CfError.ERROR_COMPRESSOR_TEMP.value);

		// The flow/temp area timeout is given in hours, hence the factor 3600.
		errorCompressorWaterOutOfLimit1Area = new CmuError<>(
				new ComrpessorAreaCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_FLOW"),
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"),
						ErrorCheckIfc.OkOperation.INSIDE,
						compressorLimitsByteArrayParam),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_FLOW_TEMP,
						CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.OFF,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorOutOfAreaTimeout,
				3600,
				"Cooling water flow/temperature out of approved range",
				CmuPublicDefinitions.CfError.ERROR_COMPRESSOR_WATER_CURVE.value);

		// No action: only used to suppress the dependent room temp. errors.
		errorCompressorRoomTempNotAvailable = new CmuError<>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE"), true),
				null);

		// Red LED and alarm output ON, matching the other missing-sensor errors, while the two
		// room limit errors below use yellow and no alarm.
		errorCompressorRoomTempMissing = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
						ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_ROOM_TEMP_MISSING,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.ON,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorRoomTempMissingTimeout,
				"Compressor room temp. sensor missing",
				CmuPublicDefinitions.CfError.WARNING_COMPRESSOR_ROOM_TEMP_MISSING.value);

		// SMALLER_EQUAL against the configured room maximum, which is 311.15 K by default.
		errorCompressorRoomTempAboveLimit = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
						ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
						(FloatParameter) config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX"),
						0.5f),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_ROOM_TEMP_HIGH,
						CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.OFF,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorRoomTempAboveLimitTimeout,
				"Compressor room temp. above limit",
				CmuPublicDefinitions.CfError.ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH.value);

		// GREATER_EQUAL against the configured room minimum, which is 280.15 K by default.
		errorCompressorRoomTempBelowLimit = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
						ErrorCheckIfc.OkOperation.GREATER_EQUAL,
						(FloatParameter) config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN"),
						0.5f),
				new CmuAction(
						CmuAction.CfEmailHeader.COMPR_ROOM_TEMP_LOW,
						CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN,
						CmuAction.Buzzer.OFF,
						CmuAction.AlarmOutput.OFF,
						CmuPublicDefinitions.CfSystemState.ERROR),
				errorCompressorRoomTempBelowLimitTimeout,
				"Compressor room temp. below limit",
				CmuPublicDefinitions.CfError.ERROR_COMPRESSOR_ROOM_TEMP_TOO_LOW.value);

		// Water temperature errors, ordered by priority.
		Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ccaTempErrorPriorityVector = new Vector<>();
		// The missing-sensor error is listed ahead of the below-limit error that reads the same
		// temperature.
		ccaTempErrorPriorityVector.add(errorCompressorTempMissing);
		ccaTempErrorPriorityVector.add(errorCompressorWaterTempBelowLimit);
		CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> ccaTempErrors = new CmuDependentError<>(ccaTempErrorPriorityVector);

		// Water flow/temp area errors, ordered by priority.
		Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ccaWaterAreaErrorPriorityVector = new Vector<>();
		// Flow missing is listed ahead of the area check, which needs the flow reading.
		ccaWaterAreaErrorPriorityVector.add(errorCompressorFlowMissing);
		ccaWaterAreaErrorPriorityVector.add(errorCompressorWaterOutOfLimit1Area);
		CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> ccaFlowAreaErrors = new CmuDependentError<>(ccaWaterAreaErrorPriorityVector);

		Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ccaFlowTempErrorPriorityVector = new Vector<>();
		// The temperature chain ranks above the area chain; the area check also reads the water
		// temperature, so a temperature problem comes first.
		ccaFlowTempErrorPriorityVector.add(ccaTempErrors);
		ccaFlowTempErrorPriorityVector.add(ccaFlowAreaErrors);
		// Kept in a field, unlike the two inner chains, because setCheckedErrors adds and removes
		// it by reference.
		ccaFlowTempErrors = new CmuDependentError<>(ccaFlowTempErrorPriorityVector);

		// Room temperature errors, ordered by priority.
		Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ccaRoomTempErrorPriorityVector = new Vector<>();
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempNotAvailable);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempMissing);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempAboveLimit);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempBelowLimit);
		// Kept in a field for the same reason as ccaFlowTempErrors.
		ccaRoomTempErrors = new CmuDependentError<>(ccaRoomTempErrorPriorityVector);

		// errorCompressorOff stays in the set for both types; both groups are added here, and the
		// forced setCheckedErrors call below removes the one that does not fit the type.
		ccaErrors = new CmuErrorSet<>(errorCompressorOff);
		ccaErrors.add(ccaFlowTempErrors);
		ccaErrors.add(ccaRoomTempErrors);

		// A missing CCA connection hides all other compressor errors.
		Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ccaErrorPriorityVector = new Vector<>();
		ccaErrorPriorityVector.add(errorCcaConnectionMissing);
		ccaErrorPriorityVector.add(ccaErrors);
		cmuCcaErrors = new CmuDependentError<>(ccaErrorPriorityVector);

		// Seeding lastCompressorType makes the non-forced call in loop do nothing until the type
		// changes, while the forced call below still groups the errors now.
		lastCompressorType = compressorType.getValue();
		setCheckedErrors(true);
	}
	
	/**
	 * Sets up the checks which are returned for given system state. In this case
	 * the cmuCcaErrors are returned in all states apart from POWER_FAILURE
	 */
	@Override
	public CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> getChecks(CmuPublicDefinitions.CfSystemState state)
	{
		CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errors;
		// Every state other than POWER_FAILURE receives the same tree object, so regrouping by
		// setCheckedErrors reaches all of them at once.
		switch(state)
		{
		case POWER_FAILURE:			// Special case, we don't check anything here
			errors = null;
			break;
		default:
			// Use the depended structure
			errors = cmuCcaErrors;
			break;
		}
		return errors;
	}
	
	@Override
	public void loop()
	{
		// Runs on every loop but only regroups when the type differs from lastCompressorType.
		setCheckedErrors(false);
		// Rewrites the water, combined and room state parameters from the errors' current problem
		// states.
		setSensorStates();
		// Update compressor temperature limit; fall back to the default on failure.
		try { compressorTempLimitMin.setValueBestEffort(compressorLimitsByteArrayParam.getTempBelowLimitTemp()); }
		catch (Exception e) { e.printStackTrace(); compressorTempLimitMin.resetToDefault(); }
		// The LED is written only for water cooled: true when either the flow or the water
		// temperature error has a problem; for air cooled it keeps its last value.
		if (compressorType.getValue() == CmuPublicDefinitions.CmuCfCompressorType.WATER_COOLED.value) {
			if ((errorCompressorFlowMissing.hasProblemIndependentOfCheck())
					|| (errorCompressorTempMissing.hasProblemIndependentOfCheck())) {
				compressorWaterErrorLed.setValue(true);
			} else {
				compressorWaterErrorLed.setValue(false);
			}
		}
	}
	
	/**
	 *  Collects the states of the sensors from the errors and writes them to
	 *  the respective state parameters.
	 */
	private void setSensorStates()
	{
		// Water-side states depend on type and connection, while the room state further below
		// depends only on the connection, so it is reported for both types.
		int type = compressorType.getValue();
		if (type == CmuPublicDefinitions.CmuCfCompressorType.AIR_COOLED.value) {
			// An air-cooled compressor has no water sensors, so both water states read
			// NOT_AVAILABLE and the combined state is false.
			waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
			waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
			compressorWaterFlowTempState.setValueAndUpdate(false);
		} else if (type == CmuPublicDefinitions.CmuCfCompressorType.WATER_COOLED.value)	{
			// A missing connection overrides the individual sensor results, so the flow and
			// temperature errors are not consulted in this branch.
			if(errorCcaConnectionMissing.hasProblemIndependentOfCheck()) {
				// Copy the connection error to the compressor state.
				waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
				waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
				compressorWaterFlowTempState.setValueAndUpdate(false);
			} else {
				if(errorCompressorFlowMissing.hasProblemIndependentOfCheck()) {
					waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				} else {
					waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}
				if(errorCompressorTempMissing.hasProblemIndependentOfCheck()) {
					waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				} else {
					waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}
				// The combined state is the inverse of the area error: no problem gives true, a
				// problem gives false.
				compressorWaterFlowTempState.setValueAndUpdate(! errorCompressorWaterOutOfLimit1Area.hasProblemIndependentOfCheck());
			}
		} else {
			// An unknown type leaves the three water-side parameters at their previous values.
			BUtil.println("CmuCcaChecks.setSensorStates(): Unknown compressor type: " + compressorType.getValue());
		}
		// Evaluated for every type, after the water-side states.
		if(errorCcaConnectionMissing.hasProblemIndependentOfCheck()) {
			// Copy the connection error to the compressor state.
			if (compressorOnState.getValue()) {
				// Written only when the state is currently true, so an already false value is not
				// set again; this is the parameter errorCompressorOff checks.
				compressorOnState.setValueAndUpdate(false);
			}
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
		} else {
			// Report room temp. sensor state.
			if(errorCompressorRoomTempNotAvailable.hasProblemIndependentOfCheck()) {
				// NOT_AVAILABLE takes precedence over a missing sensor, in line with that error's
				// first place in the room priority list.
				roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
			} else {
				if(errorCompressorRoomTempMissing.hasProblemIndependentOfCheck()) {
					roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				} else {
					roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}
			}

		}
	}
	
	/**
	 * Puts the right checks to the error set and setups the errors
	 * for the cooling group dependent of the compressor type.
	 */
	private void setCheckedErrors(boolean force) 
	{
		int type = compressorType.getValue();
		// force=true from initialize regroups even though lastCompressorType already equals the
		// current type.
		if ((type != lastCompressorType) || force) {
			BUtil.println("Compressor type is: " + compressorType.getValue());
			if (type == CmuPublicDefinitions.CmuCfCompressorType.AIR_COOLED.value) {
				// Swaps the groups so the room chain is checked for air cooled and the water chain
				// for water cooled.
				ccaErrors.remove(ccaFlowTempErrors);
				ccaErrors.add(ccaRoomTempErrors);
			} else if (type == CmuPublicDefinitions.CmuCfCompressorType.WATER_COOLED.value) {
				ccaErrors.remove(ccaRoomTempErrors);
				ccaErrors.add(ccaFlowTempErrors);
			} else {
				// Leaves the set unchanged for an unknown type.
				BUtil.println("CmuCcaChecks.setCheckedErrors(): Unknown compressor type: " + compressorType.getValue());
			}
			BUtil.println("New cca checks:");
			// Prints the resulting check structure as returned by printChecks.
			BUtil.print(ccaErrors.printChecks(""));
			// Updated for unknown types as well, so these messages print once per change rather
			// than on every loop.
			lastCompressorType = type;
		}
	}

	@Override
	public void onBfbFirmwareDownload()
	{
		// Example: the default 115 s stays 115 s, while a configured 20 s becomes 60 s; the
		// timeout parameter itself is not modified.
		errorCcaConnectionMissing.setTemporaryTimeout(Math.max(ccaConnectionMissingTimeout.getValue(), 60));
	}

}
