/*
 * Supervises the compressor side of the CMU for BNL: it publishes sensor-state, compressor-type,
 * timeout and limit parameters, builds a tree of timed error checks, and keeps that tree in step
 * with the configured compressor type. The constructor only registers parameters. initialize()
 * then looks parameters up by key, wires them into CmuError checks and groups those into priority
 * chains and a set. loop() recomputes the three sensor-state parameters and the water error LED,
 * and rebuilds the set whenever the compressor type has changed since the last call. Callers get
 * the active tree through getChecks(), which returns nothing while the system is STOPPED.
 */
package ch.bruker.cmubnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.CmuSupervision;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.Compressor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.Sensors;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.CmuBnlCompressorType;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.hal.CcaCompressorWaterErrorLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

public class CmuBnlCcaChecks extends AbstractFeature {

	// helper parameters
	private CcaCompressorWaterErrorLedParameter compressorWaterErrorLed;

	/**
	 * Persistent (NON_VOLATILE) choice between water-cooled and air-cooled; it selects which check
	 * groups are in ccaErrors and which sensor states are computed.
	 */
	private SimpleEnumParameter compressorType;
	/**
	 * Compressor type that ccaErrors was last built for; setCheckedErrors compares against it so
	 * the set is only rebuilt when the type actually changes.
	 */
	private int lastCompressorType;

	// error checks
	private SimpleInt32Parameter ccaConnectionMissingTimeout;
	/**
	 * Root-level check: while the CCA is not available, the sensor states are forced to
	 * NO_ADAPTER_CONNECTION and the compressor-on state is cleared.
	 */
	private CmuError<BnlSystemState, BnlEmailHeader> errorCcaConnectionMissing;

	private SimpleInt32Parameter errorCompressorOffTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorOff;

	private SimpleInt32Parameter errorCompressorFlowMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorFlowMissing;
	private SimpleInt32Parameter errorCompressorTempMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorTempMissing;
	private SimpleInt32Parameter errorCompressorRoomTempMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorRoomTempMissing;
	/**
	 * Check without an action, timeout or message; it only gates the room-temperature chain and
	 * picks NOT_AVAILABLE for roomTempState.
	 */
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorRoomTempNotAvailable;

	private SimpleInt32Parameter errorCompressorFlowBelowLimitTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorFlowBelowLimit;
	private SimpleInt32Parameter errorCompressorWaterTempAboveLimitTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorWaterTempAboveLimit;
	private SimpleInt32Parameter errorCompressorRoomTempAboveLimitTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorCompressorRoomTempAboveLimit;

	// check sets
	CmuErrorSet<BnlSystemState, BnlEmailHeader> ccaErrors;
	/**
	 * Top of the tree returned by getChecks: connection missing first, then everything in
	 * ccaErrors.
	 */
	CmuDependentError<BnlSystemState, BnlEmailHeader> cmuCcaErrors;

	/**
	 * Each of these three groups is a priority chain, so a missing sensor is listed ahead of the
	 * limit check that reads the same sensor's value.
	 */
	CmuDependentError<BnlSystemState, BnlEmailHeader> ccaFlowErrors;
	CmuDependentError<BnlSystemState, BnlEmailHeader> ccaTempErrors;
	CmuDependentError<BnlSystemState, BnlEmailHeader> ccaRoomTempErrors;

	/**
	 * Read-only, volatile display state; the 0..3 range matches the four labels, and it starts as
	 * "n.a." until setSensorStates runs in loop().
	 */
	private SimpleEnumParameter waterFlowState = new SimpleEnumParameter(SensorState.NOT_AVAILABLE.value, 0, 3,
		new String[] { "ok", "no conn.", "no sensor", "n.a." }, ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
	private SimpleEnumParameter waterTempState;
	private SimpleEnumParameter roomTempState;
	private BooleanParameter compressorOnState;

	/**
	 * Registers every parameter under its config key so that initialize() and other features can
	 * find it by name; no checks exist until initialize() has run.
	 */
	public CmuBnlCcaChecks(Configuration config) {
		super(config);

		waterFlowState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_COMPRESSOR_FLOW_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_FLOW_STATE", waterFlowState, "Compr. water flow state", "");

		waterTempState = new SimpleEnumParameter(SensorState.NOT_AVAILABLE.value, 0, 3, new String[] { "ok", "no conn.", "no sensor", "n.a." },
			ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
		waterTempState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_COMPRESSOR_TEMP_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_TEMP_STATE", waterTempState, "Compr. water temp. state", "");

		roomTempState = new SimpleEnumParameter(SensorState.NOT_AVAILABLE.value, 0, 3, new String[] { "ok", "no conn.", "no sensor", "n.a." },
			ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
		roomTempState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_COMPRESSOR_ROOM_TEMP_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_ROOM_TEMP_STATE", roomTempState, "Compr. room temp. state", "");

		// Persisted across restarts with a default of water cooled; its two labels match the 0..1
		// range.
		compressorType = new SimpleEnumParameter(CmuBnlCompressorType.WATER_COOLED.value, 0, 1,
			new String[] { "water cooled", "air cooled" }, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PUBLIC);
		compressorType.setLogHeaderInfo(Compressor.getGroupName(), Compressor.CMU_COMPRESSOR_TYPE.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_TYPE", compressorType, "Compressor type", "");

		// Each timeout parameter is in seconds (unit "s"), persisted, protected, with bounds 0 and
		// 1000; it is handed to its CmuError in initialize().
		ccaConnectionMissingTimeout = new SimpleInt32Parameter(15, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED);
		ccaConnectionMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_CCA_CONNECTION_MISSING_TIMEOUT.ordinal(),
			ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_CCA_CONNECTION_MISSING_TIMEOUT", ccaConnectionMissingTimeout, "CCA connection timeout", "s");

		errorCompressorOffTimeout = new SimpleInt32Parameter(15, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorOffTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_OFF_TIMEOUT.ordinal(),
			ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_OFF_TIMEOUT", errorCompressorOffTimeout, "Compressor off timeout", "s");

		errorCompressorFlowMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
			ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorFlowMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_FLOW_MISSING_TIMEOUT.ordinal(),
			ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_FLOW_MISSING_TIMEOUT", errorCompressorFlowMissingTimeout, "Compr. water flow missing timeout", "s");

		errorCompressorFlowBelowLimitTimeout = new SimpleInt32Parameter(15, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
			ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorFlowBelowLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT
			.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", errorCompressorFlowBelowLimitTimeout, "Compr. water flow min. timeout", "s");

		// The limit parameters are not kept as fields; initialize() reads them back by key when it
		// builds the limit checks.
		FloatParameter compressorFlowLimitMin = new SimpleFloatParameter(1f, 0, 1000, .1f, ParameterStorageClass.NON_VOLATILE, ".1",
			ParameterAccessLevel.PAR_PROTECTED);
		compressorFlowLimitMin.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN.ordinal(),
			ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN", compressorFlowLimitMin, "Compr. water flow min", "l/min");

		errorCompressorTempMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
			ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorTempMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_TEMP_MISSING_TIMEOUT
			.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_TEMP_MISSING_TIMEOUT", errorCompressorTempMissingTimeout, "Compr. water temp missing timeout", "s");

		errorCompressorWaterTempAboveLimitTimeout = new SimpleInt32Parameter(15, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
			ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorWaterTempAboveLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT
			.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT", errorCompressorWaterTempAboveLimitTimeout, "Compr. water temp max. timeout",
			"s");

		// Default maximum water temperature of 303, in K as registered below, with a 0.1 step.
		FloatParameter compressorTempLimitMax = new SimpleFloatParameter(303, 0, 1000, .1f, ParameterStorageClass.NON_VOLATILE, ".1",
			ParameterAccessLevel.PAR_PROTECTED);
		compressorTempLimitMax.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX.ordinal(),
			ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX", compressorTempLimitMax, "Compr. water temp. max", "K");

		errorCompressorRoomTempMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
			ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT
			.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", errorCompressorRoomTempMissingTimeout, "Compr. room temp missing timeout",
			"s");

		errorCompressorRoomTempAboveLimitTimeout = new SimpleInt32Parameter(15, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
			ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempAboveLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT
			.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", errorCompressorRoomTempAboveLimitTimeout, "Compr. room temp max. timeout",
			"s");

		// The room temperature default maximum is 313 K, 10 above the water default.
		FloatParameter compressorRoomTempLimitMax = new SimpleFloatParameter(313, 0, 1000, .1f, ParameterStorageClass.NON_VOLATILE, ".1",
			ParameterAccessLevel.PAR_PROTECTED);
		compressorRoomTempLimitMax.setLogHeaderInfo(CmuSupervision.getGroupName(), CmuSupervision.CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX.ordinal(),
			ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", compressorRoomTempLimitMax, "Compr. room temp. max", "K");
	}

	/**
	 * Must run after the constructor and after CMU_COMPRESSOR_STATE, CMU_COMPRESSOR_FLOW_LED,
	 * CMU_CCA_AVAILABLE and the sensor value parameters have been registered, since each is
	 * fetched by key and cast. The statements then have to follow this order: errors first, then
	 * chains, then the set, then the initial type sync.
	 */
	@Override
	public void initialize(Configuration config) {

		// Kept so that setSensorStates can force the compressor-on state to false when the adapter
		// connection is lost.
		compressorOnState = (BooleanParameter) config.getParameter("CMU_COMPRESSOR_STATE");
		compressorWaterErrorLed = (CcaCompressorWaterErrorLedParameter) config.getParameter("CMU_COMPRESSOR_FLOW_LED");

		// PROBLEM severity with STOPPED as target state; its timeout is the protected connection
		// timeout, which onBfbFirmwareDownload can raise temporarily.
		errorCcaConnectionMissing = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleBooleanCheck((BooleanParameter) config
			.getParameter("CMU_CCA_AVAILABLE")), new CmuAction(SeverityLevel.PROBLEM, BnlEmailHeader.CHECK_CMU, CmuIoLedColor.LED_RED,
			CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, BnlSystemState.STOPPED), ccaConnectionMissingTimeout, "CCA connection missing",
			BnlError.ERROR_CCA_CONNECTION_MISSING.value);

		errorCompressorOff = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleBooleanCheck((BooleanParameter) config
			.getParameter("CMU_COMPRESSOR_STATE")), new CmuAction(SeverityLevel.PROBLEM, BnlEmailHeader.CHECK_COMPRESSOR, CmuIoLedColor.LED_RED,
			CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, BnlSystemState.STOPPED), errorCompressorOffTimeout, "Compressor off",
			BnlError.ERROR_COMPRESSOR_OFF.value);

		// Sensor-missing checks use ORDINARY_NUMBER on the raw value and carry SLIGHT_PROBLEM,
		// yellow LEDs, false and RUNNING, unlike the limit checks, which carry PROBLEM, red, true
		// and STOPPED.
		errorCompressorFlowMissing = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleFloatCheck(
			(FloatParameter) config.getParameter("CMU_COMPRESSOR_FLOW"), OkOperation.ORDINARY_NUMBER), new CmuAction(SeverityLevel.SLIGHT_PROBLEM,
			BnlEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING),
			errorCompressorFlowMissingTimeout, "Compressor flow sensor missing", BnlError.WARNING_COMPRESSOR_FLOW_MISSING.value);

		// Flow is OK under GREATER_EQUAL against the flow minimum parameter (default 1 l/min),
		// with 0.05 passed beside the limit; the water temperature check below uses SMALLER_EQUAL
		// and 0.5.
		errorCompressorFlowBelowLimit = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleFloatCheck((FloatParameter) config
			.getParameter("CMU_COMPRESSOR_FLOW"), OkOperation.GREATER_EQUAL, (FloatParameter) config.getParameter("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN"),
			.05f), new CmuAction(SeverityLevel.PROBLEM, BnlEmailHeader.CHECK_COMPRESSOR, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED,
			CmuIoLedColor.LED_GREEN, true, BnlSystemState.STOPPED), errorCompressorFlowBelowLimitTimeout, "Compressor water flow below limit",
			BnlError.ERROR_COMPRESSOR_FLOW.value);

		errorCompressorTempMissing = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleFloatCheck(
			(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"), OkOperation.ORDINARY_NUMBER), new CmuAction(SeverityLevel.SLIGHT_PROBLEM,
			BnlEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING),
			errorCompressorTempMissingTimeout, "Compressor water temp. sensor missing", BnlError.WARNING_COMPRESSOR_TEMP_MISSING.value);

		errorCompressorWaterTempAboveLimit = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleFloatCheck(
			(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"), OkOperation.SMALLER_EQUAL, (FloatParameter) config
				.getParameter("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX"), .5f), new CmuAction(SeverityLevel.PROBLEM, BnlEmailHeader.CHECK_COMPRESSOR,
			CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, BnlSystemState.STOPPED),
			errorCompressorWaterTempAboveLimitTimeout, "Compressor water temp. above limit", BnlError.ERROR_COMPRESSOR_TEMP.value);

		// The second argument true is passed to the boolean check on
		// CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE, and the action is null, so this entry carries no
		// alarm action of its own.
		errorCompressorRoomTempNotAvailable = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleBooleanCheck((BooleanParameter) config
			.getParameter("CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE"), true), null);

		errorCompressorRoomTempMissing = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleFloatCheck(
			(FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"), OkOperation.ORDINARY_NUMBER), new CmuAction(SeverityLevel.SLIGHT_PROBLEM,
			BnlEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING),
			errorCompressorRoomTempMissingTimeout, "Compressor room temp. sensor missing", BnlError.WARNING_COMPRESSOR_ROOM_TEMP_MISSING.value);

		// Mixes levels: SLIGHT_PROBLEM and RUNNING like a warning, but a red second LED colour and
		// true like the error checks.
		errorCompressorRoomTempAboveLimit = new CmuError<BnlSystemState, BnlEmailHeader>(new SimpleFloatCheck(
			(FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"), OkOperation.SMALLER_EQUAL, (FloatParameter) config
				.getParameter("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX"), .5f), new CmuAction(SeverityLevel.SLIGHT_PROBLEM, BnlEmailHeader.CALL_BRUKER,
			CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, BnlSystemState.RUNNING),
			errorCompressorRoomTempAboveLimitTimeout, "Compressor room temp. above limit", BnlError.ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH.value);

		// **** error priority ****
		Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> ccaFlowErrorPriorityVector = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		ccaFlowErrorPriorityVector.add(errorCompressorFlowMissing);
		ccaFlowErrorPriorityVector.add(errorCompressorFlowBelowLimit);
		// Vector order defines priority inside the chain, so the missing-sensor check comes first.
		ccaFlowErrors = new CmuDependentError<BnlSystemState, BnlEmailHeader>(ccaFlowErrorPriorityVector);

		Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> ccaTempErrorPriorityVector = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		ccaTempErrorPriorityVector.add(errorCompressorTempMissing);
		ccaTempErrorPriorityVector.add(errorCompressorWaterTempAboveLimit);
		ccaTempErrors = new CmuDependentError<BnlSystemState, BnlEmailHeader>(ccaTempErrorPriorityVector);

		Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> ccaRoomTempErrorPriorityVector = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		// The room chain has three levels: not available, then sensor missing, then above limit.
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempNotAvailable);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempMissing);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempAboveLimit);
		ccaRoomTempErrors = new CmuDependentError<BnlSystemState, BnlEmailHeader>(ccaRoomTempErrorPriorityVector);

		// ccaErrors starts with the compressor-off check and all three groups;
		// setCheckedErrors(true) at the end then removes the groups that do not apply to the
		// configured type.
		ccaErrors = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(errorCompressorOff);
		ccaErrors.add(ccaFlowErrors);
		ccaErrors.add(ccaTempErrors);
		ccaErrors.add(ccaRoomTempErrors);

		Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> ccaErrorPriorityVector = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		// Connection missing goes in front of the whole set, so with no adapter connection the
		// compressor errors below it rank lower.
		ccaErrorPriorityVector.add(errorCcaConnectionMissing);

		ccaErrorPriorityVector.add(ccaErrors);
		cmuCcaErrors = new CmuDependentError<BnlSystemState, BnlEmailHeader>(ccaErrorPriorityVector);

		// Seeding lastCompressorType here means that setCheckedErrors only runs its rebuild
		// because forceUpdate is true.
		lastCompressorType = compressorType.getValue();

		// Needs ccaErrors and all groups to exist, so it must stay the last step.
		setCheckedErrors(true);

	}

	/**
	 * Returns null while STOPPED, so no CCA checks are offered in that state; every other state
	 * gets the full cmuCcaErrors tree, whose contents depend on the current compressor type.
	 */
	public CmuErrorIfc<BnlSystemState, BnlEmailHeader> getChecks(BnlSystemState activeStates) {
		CmuErrorIfc<BnlSystemState, BnlEmailHeader> errors = null;
		switch (activeStates) {
		case STOPPED:
			errors = null;
			break;
		default:
			errors = cmuCcaErrors;
			break;
		}
		return errors;
	}

	/**
	 * Per-cycle work: resync the check set to the type first, then derive the sensor states and
	 * the LED from the checks' problem flags.
	 */
	@Override
	public void loop() {
		// With false, the set is only rebuilt when the type has changed since the last call; for
		// example, switching the parameter to air cooled at runtime drops the flow and temperature
		// groups on the next loop.
		setCheckedErrors(false);

		setSensorStates();

		// The LED is written only for water-cooled compressors; it is lit when either the flow
		// sensor or the water temperature sensor is reported missing.
		if (compressorType.getValue() == CmuBnlCompressorType.WATER_COOLED.value) {
			if (errorCompressorFlowMissing.hasProblemIndependentOfCheck() || errorCompressorTempMissing.hasProblemIndependentOfCheck()) {
				compressorWaterErrorLed.setValue(true);
			} else {
				compressorWaterErrorLed.setValue(false);
			}
		}
	}

	/**
	 * Maps the checks' problem flags to the three read-only state parameters. The adapter
	 * connection takes precedence over sensor-level problems, and air cooled forces the water
	 * states to NOT_AVAILABLE whatever the checks report.
	 */
	private void setSensorStates() {
		// compressor water flow and temp
		int type = compressorType.getValue();
		if (type == CmuBnlCompressorType.AIR_COOLED.value) {
			waterFlowState.setValueAndUpdate(SensorState.NOT_AVAILABLE.value);
			waterTempState.setValueAndUpdate(SensorState.NOT_AVAILABLE.value);
		} else if (type == CmuBnlCompressorType.WATER_COOLED.value) {
			// Without the adapter connection, both water states report NO_ADAPTER_CONNECTION
			// instead of the individual sensor results.
			if (errorCcaConnectionMissing.hasProblemIndependentOfCheck()) {
				waterFlowState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
				waterTempState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
			} else {
				if (errorCompressorFlowMissing.hasProblemIndependentOfCheck()) {
					waterFlowState.setValueAndUpdate(SensorState.NO_SENSOR_CONNECTION.value);
				} else {
					waterFlowState.setValueAndUpdate(SensorState.OK.value);
				}

				if (errorCompressorTempMissing.hasProblemIndependentOfCheck()) {
					waterTempState.setValueAndUpdate(SensorState.NO_SENSOR_CONNECTION.value);
				} else {
					waterTempState.setValueAndUpdate(SensorState.OK.value);
				}
			}
		} else {
			// An unrecognised type leaves both water states at their previous values and only logs
			// the value.
			BUtil.println("CmuCcaChecks.setSensorStates(): Unknown compressor type: " + compressorType.getValue());
		}

		// compressor room temp
		if (errorCcaConnectionMissing.hasProblemIndependentOfCheck()) {
			// The compressor-on state is written only when it is currently true, so repeated
			// cycles without a connection do not update it again.
			if (compressorOnState.getValue()) {
				compressorOnState.setValueAndUpdate(false);
			}
			roomTempState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
		} else if (errorCompressorRoomTempNotAvailable.hasProblemIndependentOfCheck()) {
			roomTempState.setValueAndUpdate(SensorState.NOT_AVAILABLE.value);
		} else if (errorCompressorRoomTempMissing.hasProblemIndependentOfCheck()) {
			roomTempState.setValueAndUpdate(SensorState.NO_SENSOR_CONNECTION.value);
		} else {
			roomTempState.setValueAndUpdate(SensorState.OK.value);
		}

	}

	/**
	 * Reconfigures ccaErrors for the current compressor type when it differs from
	 * lastCompressorType or when forced. Air cooled drops the flow and water-temperature groups
	 * and supervises room temperature, while water cooled does the reverse.
	 */
	private void setCheckedErrors(boolean forceUpdate) {
		int type = compressorType.getValue();
		if (type != lastCompressorType || forceUpdate) {
			BUtil.println("Compressor type is: " + compressorType.getValue());
			// The compressor-off check, given to the set's constructor, is not touched here and
			// stays for both types.
			if (type == CmuBnlCompressorType.AIR_COOLED.value) {
				ccaErrors.remove(ccaFlowErrors);
				ccaErrors.remove(ccaTempErrors);
				ccaErrors.add(ccaRoomTempErrors);
			} else if (type == CmuBnlCompressorType.WATER_COOLED.value) {
				ccaErrors.add(ccaFlowErrors);
				ccaErrors.add(ccaTempErrors);
				ccaErrors.remove(ccaRoomTempErrors);
			} else {
				BUtil.println("CmuCcaChecks.setCheckedErrors(): Unknown compressor type: " + compressorType.getValue());
			}
			BUtil.println("New cca checks:");
			BUtil.print(ccaErrors.printChecks(""));
			// Updated even for an unknown type, so the warning above is printed once per change,
			// not every loop.
			lastCompressorType = type;
		}
	}

	/**
	 * Builds a new vector on each call with exactly the four water-side checks: flow missing, flow
	 * below limit, water temp missing and water temp above limit. These are the checks whose
	 * groups setCheckedErrors removes for air-cooled compressors.
	 */
	public Vector<CmuError<BnlSystemState, BnlEmailHeader>> getConfigurationDependentErrors() {

		Vector<CmuError<BnlSystemState, BnlEmailHeader>> errors = new Vector<CmuError<BnlSystemState, BnlEmailHeader>>();
		errors.add(errorCompressorFlowMissing);
		errors.add(errorCompressorFlowBelowLimit);
		errors.add(errorCompressorTempMissing);
		errors.add(errorCompressorWaterTempAboveLimit);
		return errors;
	}

	@Override
	public void onBfbFirmwareDownload() {
		// Raises the connection timeout to at least 60 s, for example 15 becomes 60 while 120
		// stays 120, because a firmware download may interrupt the CCA connection.
		errorCcaConnectionMissing.setTemporaryTimeout(java.lang.Math.max(ccaConnectionMissingTimeout.getValue(), 60));
	}

}
