/*
 * Registers and runs the supervision checks for a compressor reached through the CCA connection.
 * The constructor publishes the compressor type, the three sensor state enums and the timeout and
 * limit parameters to the Configuration. initialize then looks up sensor parameters by name,
 * builds one CmuError per condition and nests them into dependent groups under cmuCcaErrors.
 * getSystemChecks hands that tree out in every system state except STOPPED and POWER_FAILURE. Each
 * loop call first re-adds or removes the water flow and temp groups when the compressor type has
 * changed, then derives the sensor state enums and the water error LED from the current error
 * states. initialize must run before loop or onBfbFirmwareDownload, since both use the errors it
 * creates.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.hal.CcaCompressorWaterErrorLedParameter;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

public final class CmuRzCcaChecks extends RzFeature
{
	/**
	 * Non-volatile choice between water cooled and air cooled; setCheckedErrors compares it with
	 * lastCompressorType to decide whether the check tree must be rearranged.
	 */
	private SimpleEnumParameter compressorType;
	/**
	 * Type value that the check tree was last arranged for. initialize seeds it and
	 * setCheckedErrors updates it after each rearrangement, so a type change is acted on once.
	 */
	private int lastCompressorType;

	private SimpleInt32Parameter ccaConnectionMissingTimeout;
	/**
	 * Raised by a boolean check on CMU_CCA_AVAILABLE. Its state also drives the
	 * NO_ADAPTER_CONNECTION sensor states and switches the compressor state off in
	 * setSensorStates.
	 */
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCcaConnectionMissing;

	private SimpleInt32Parameter errorCompressorOffTimeout;
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorOff;

	private SimpleInt32Parameter errorCompressorFlowMissingTimeout;
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorFlowMissing;

	private SimpleInt32Parameter errorCompressorTempMissingTimeout;
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorTempMissing;

	private SimpleInt32Parameter errorCompressorRoomTempMissingTimeout;

	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorRoomTempMissing;

	/**
	 * Has a check on CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE but no action, timeout or error number. It
	 * serves as the first entry of the room temp group and as a state source for roomTempState.
	 */
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorRoomTempNotAvailable;
	private SimpleInt32Parameter errorCompressorFlowBelowLimitTimeout;
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorFlowBelowLimit;

	private SimpleInt32Parameter errorCompressorWaterTempAboveLimitTimeout;
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorWaterTempAboveLimit;

	private SimpleInt32Parameter errorCompressorRoomTempAboveLimitTimeout;
	private CmuError<RzCompoundState, CmuAction.RzEmailHeader> errorCompressorRoomTempAboveLimit;

	/**
	 * Looked up in initialize from CMU_COMPRESSOR_FLOW_LED; loop writes it only while the
	 * compressor type is water cooled.
	 */
	private CcaCompressorWaterErrorLedParameter compressorWaterErrorLed;


	// Dependent errors:
	CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> ccaErrors;
	/**
	 * Root of the checks handed out by getSystemChecks: connection missing first, then compressor
	 * off together with the flow, temp and room temp groups.
	 */
	CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> cmuCcaErrors;

	/**
	 * Flow group: sensor missing ahead of flow below limit. setCheckedErrors takes it out of
	 * ccaErrors for an air-cooled type.
	 */
	CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> ccaFlowErrors;
	/**
	 * Temp group: sensor missing ahead of water temp above limit. It is added and removed together
	 * with the flow group.
	 */
	CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> ccaTempErrors;
	/**
	 * Room temp group. setCheckedErrors never removes it, so it is checked for both compressor
	 * types.
	 */
	CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> ccaRoomTempErrors;

	/**
	 * The CMU_COMPRESSOR_STATE parameter that errorCompressorOff also checks; setSensorStates may
	 * write false into it.
	 */
	private BooleanParameter compressorOnState;
	/**
	 * Volatile read-only enums with the four labels "ok", "no conn.", "no sensor", "n.a.", each
	 * starting at NOT_AVAILABLE until the first loop writes it. This one is created at its
	 * declaration, unlike the two below, but all three are registered in the constructor in the
	 * same way.
	 */
	private SimpleEnumParameter waterFlowState = new SimpleEnumParameter(
			CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value,
			0, 3,
			new String[]{"ok", "no conn.", "no sensor", "n.a."},
			Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
	private SimpleEnumParameter waterTempState;
	private SimpleEnumParameter roomTempState;

	/**
	 * Creates and registers every parameter this feature owns, each with a log header group and
	 * position. No errors exist yet, so the error fields stay null until initialize runs.
	 * Parameters owned elsewhere are read only in initialize.
	 */
	public CmuRzCcaChecks(Configuration config)
	{
		super(config);

		waterFlowState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_FLOW_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_FLOW_STATE", waterFlowState, "Compr. water flow state", "");

		waterTempState = new SimpleEnumParameter(
				CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value,
				0, 3,
				new String[]{"ok", "no conn.", "no sensor", "n.a."},
				Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		waterTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_TEMP_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_TEMP_STATE", waterTempState, "Compr. water temp. state", "");

		roomTempState = new SimpleEnumParameter(
				CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value,
				0, 3,
				new String[]{"ok", "no conn.", "no sensor", "n.a."},
				Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		roomTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_ROOM_TEMP_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_ROOM_TEMP_STATE", roomTempState, "Compr. room temp. state", "");

		// Compressor type:
		compressorType = new SimpleEnumParameter(
				CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value, // Default: water cooled.
				0, 1,
				new String[]{"water cooled", "air cooled"},
				Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		// Event logged, like all the timeouts and limits below, while the three volatile sensor
		// states above are registered without a log type.
		compressorType.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.getGroupName(), CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TYPE.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_TYPE", compressorType, "Compressor type", "");

		// CCA connection parameters:
		ccaConnectionMissingTimeout = new SimpleInt32Parameter(115, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		ccaConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_CCA_CONNECTION_MISSING_TIMEOUT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_CCA_CONNECTION_MISSING_TIMEOUT", ccaConnectionMissingTimeout, "CCA connection timeout", "s");

		// CCA compressor on/off:
		errorCompressorOffTimeout = new SimpleInt32Parameter(15, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorOffTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_OFF_TIMEOUT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_OFF_TIMEOUT", errorCompressorOffTimeout, "Compressor off timeout", "s");

		// CCA flow sensor missing:
		errorCompressorFlowMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorFlowMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_FLOW_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_FLOW_MISSING_TIMEOUT", errorCompressorFlowMissingTimeout, "Compr. water flow missing timeout", "s");

		// CCA flow sensor below limit min:
		errorCompressorFlowBelowLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorFlowBelowLimitTimeout
				.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT.ordinal(),
						Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", errorCompressorFlowBelowLimitTimeout, "Compr. water flow min. timeout", "s");

		// The float limits are kept only as local variables. initialize reaches them again by
		// name, where the below and above limit checks compare the live sensor value against them.
		FloatParameter compressorFlowLimitMin = new SimpleFloatParameter(5.0f, 0.0f, 1000.0f, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1",
				Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorFlowLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN", compressorFlowLimitMin, "Compr. water flow min", "l/min");

		// CCA temp sensor missing:
		errorCompressorTempMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorTempMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_TEMP_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_TEMP_MISSING_TIMEOUT", errorCompressorTempMissingTimeout, "Compr. water temp missing timeout", "s");

		// CCA temp sensor above limit max:
		errorCompressorWaterTempAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorWaterTempAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT", errorCompressorWaterTempAboveLimitTimeout, "Compr. water temp max. timeout", "s");

		// Water temp maximum, registered with unit K.
		FloatParameter compressorTempLimitMax = new SimpleFloatParameter(300.0f, 0.0f, 500.0f, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorTempLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX", compressorTempLimitMax, "Compr. water temp. max", "K");


		// CCA room temp sensor missing:
		errorCompressorRoomTempMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", errorCompressorRoomTempMissingTimeout, "Compr. room temp missing timeout", "s");

		// CCA room temp sensor above limit max:
		errorCompressorRoomTempAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		errorCompressorRoomTempAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT
				.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", errorCompressorRoomTempAboveLimitTimeout, "Compr. room temp max. timeout", "s");
		// Room temp maximum, also in K. Its error is the only limit error whose action passes true
		// in the position where the flow and water temp limit actions pass false.
		FloatParameter compressorRoomTempLimitMax = new SimpleFloatParameter(313.0f, 0.0f, 1000.0f, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorRoomTempLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", compressorRoomTempLimitMax, "Compr. room temp. max", "K");

	}


	/**
	 * Builds the error objects from parameters fetched by name and cast to their expected type, so
	 * a parameter registered with a different type makes the cast throw here. Connection missing
	 * and compressor off are PROBLEM level and request the STOPPED system state. The limit errors
	 * set RS and HE state to ERROR. The sensor missing errors carry WARNING numbers and an empty
	 * RzCompoundState.
	 */
	@Override
	public void initialize(final Configuration config)
	{
		// Kept so setSensorStates can force the compressor state to false when the CCA connection
		// is lost.
		compressorOnState = (BooleanParameter) config.getParameter("CMU_COMPRESSOR_STATE");

		// Compressor:
		compressorWaterErrorLed = (CcaCompressorWaterErrorLedParameter) config.getParameter("CMU_COMPRESSOR_FLOW_LED");

		// CCA connection missing:
		errorCcaConnectionMissing = new CmuError<>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_CCA_AVAILABLE")),
				new CmuAction(CmuAction.SeverityLevel.PROBLEM, CmuAction.RzEmailHeader.NO_CCA_CONN, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, new RzCompoundState(CmuPublicDefinitions.RzSystemState.STOPPED)),
				ccaConnectionMissingTimeout,
				"CCA connection missing", CmuPublicDefinitions.RzError.ERROR_CCA_CONNECTION_MISSING.value
		);

		// CCA compressor on/off:
		errorCompressorOff = new CmuError<>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_COMPRESSOR_STATE")),
				new CmuAction(CmuAction.SeverityLevel.PROBLEM, CmuAction.RzEmailHeader.COMPR_OFF, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, new RzCompoundState(CmuPublicDefinitions.RzSystemState.STOPPED)),
				errorCompressorOffTimeout,
				"Compressor off", CmuPublicDefinitions.RzError.ERROR_COMPRESSOR_OFF.value
		);

		// CCA flow sensor missing:
		errorCompressorFlowMissing = new CmuError<>(
				new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_COMPRESSOR_FLOW"), ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
				new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.RzEmailHeader.COMPR_NOT_OPTIMAL, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, false, new RzCompoundState()),
				errorCompressorFlowMissingTimeout,
				"Compressor flow sensor missing", CmuPublicDefinitions.RzError.WARNING_COMPRESSOR_FLOW_MISSING.value
		);

		// CCA flow sensor below limit min:
		errorCompressorFlowBelowLimit = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_FLOW"),
						ErrorCheckIfc.OkOperation.GREATER_EQUAL,
						(FloatParameter) config.getParameter("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN"),
						0.05f
				),
				new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.RzEmailHeader.COMPR_FLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, false, new RzCompoundState(CmuPublicDefinitions.RzRsState.ERROR, CmuPublicDefinitions.RzHeState.ERROR)),
				errorCompressorFlowBelowLimitTimeout,
				"Compressor water flow below limit", CmuPublicDefinitions.RzError.ERROR_COMPRESSOR_FLOW.value
		);

		// CCA temp sensor missing:
		errorCompressorTempMissing = new CmuError<>(
				new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"), ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
				new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.RzEmailHeader.COMPR_NOT_OPTIMAL, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, false, new RzCompoundState()),
				errorCompressorTempMissingTimeout,
				"Compressor water temp. sensor missing", CmuPublicDefinitions.RzError.WARNING_COMPRESSOR_TEMP_MISSING.value
		);

		// CCA temp sensor above limit max:
		errorCompressorWaterTempAboveLimit = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_TEMP"),
						ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
						(FloatParameter) config.getParameter("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX"),
						0.5f
				),
				new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.RzEmailHeader.COMPR_TEMP, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, false, new RzCompoundState(CmuPublicDefinitions.RzRsState.ERROR, CmuPublicDefinitions.RzHeState.ERROR)),
				errorCompressorWaterTempAboveLimitTimeout,
				"Compressor water temp. above limit", CmuPublicDefinitions.RzError.ERROR_COMPRESSOR_TEMP.value
		);

		// Room temp:
		errorCompressorRoomTempNotAvailable = new CmuError<>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE"), true),
				null
		);
		// CCA room temp sensor missing:
		errorCompressorRoomTempMissing = new CmuError<>(
				new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"), ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
				new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.RzEmailHeader.COMPR_NOT_OPTIMAL, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, false, new RzCompoundState()),
				errorCompressorRoomTempMissingTimeout,
				"Compressor room temp. sensor missing", CmuPublicDefinitions.RzError.WARNING_COMPRESSOR_ROOM_TEMP_MISSING.value
		);

		// CCA room temp sensor above limit max:
		errorCompressorRoomTempAboveLimit = new CmuError<>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
						ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
						(FloatParameter) config.getParameter("CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX"),
						0.5f
				),
				new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.RzEmailHeader.COMPR_ROOM_TEMP, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, true, new RzCompoundState(CmuPublicDefinitions.RzRsState.ERROR, CmuPublicDefinitions.RzHeState.ERROR)),
				errorCompressorRoomTempAboveLimitTimeout,
				"Compressor room temp. above limit", CmuPublicDefinitions.RzError.ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH.value
		);

		// ### Dependent errors: ### //

		final Vector<CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader>> ccaFlowErrorPriorityVector = new Vector<>();
		// The order of adding fixes each vector's order: the sensor missing error comes before its
		// limit error, just as connection missing is placed ahead of all compressor errors in the
		// top-level vector below.
		ccaFlowErrorPriorityVector.add(errorCompressorFlowMissing);
		ccaFlowErrorPriorityVector.add(errorCompressorFlowBelowLimit);
		ccaFlowErrors = new CmuDependentError<>(ccaFlowErrorPriorityVector);

		final Vector<CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader>> ccaTempErrorPriorityVector = new Vector<>();
		ccaTempErrorPriorityVector.add(errorCompressorTempMissing);
		ccaTempErrorPriorityVector.add(errorCompressorWaterTempAboveLimit);
		ccaTempErrors = new CmuDependentError<>(ccaTempErrorPriorityVector);

		final Vector<CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader>> ccaRoomTempErrorPriorityVector = new Vector<>();
		// Room temp gets three levels in this order: not available, sensor missing, above limit.
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempNotAvailable);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempMissing);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempAboveLimit);
		ccaRoomTempErrors = new CmuDependentError<>(ccaRoomTempErrorPriorityVector);

		// errorCompressorOff is the base of the set and the three groups follow. Flow and temp are
		// already present here; the forced setCheckedErrors call at the end adds them again for a
		// water-cooled type and removes them for an air-cooled one.
		ccaErrors = new CmuErrorSet<>(errorCompressorOff);
		ccaErrors.add(ccaFlowErrors);
		ccaErrors.add(ccaTempErrors);
		ccaErrors.add(ccaRoomTempErrors);

		final Vector<CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader>> ccaErrorPriorityVector = new Vector<>();
		ccaErrorPriorityVector.add(errorCcaConnectionMissing);
		ccaErrorPriorityVector.add(ccaErrors);

		// Top of the tree returned by getSystemChecks; the CCA connection error comes ahead of the
		// whole compressor set.
		cmuCcaErrors = new CmuDependentError<>(ccaErrorPriorityVector);

		// Seeds lastCompressorType. The call below passes force=true, so the tree is arranged even
		// though the type has not changed.
		lastCompressorType = compressorType.getValue();
		setCheckedErrors(true);
	}


	/**
	 * Returns the checks to be made in the given system state.
	 *
	 * @param state The current system state.
	 * @return The checks which have to be made at this moment, or null if none.
	 */
	@Override
	public CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader> getSystemChecks(final CmuPublicDefinitions.RzSystemState state)
	{
		// Get the checks.
		final CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader> errors;

		// STOPPED and POWER_FAILURE return null, the documented "no checks" value. Any other state
		// returns the whole tree, whose flow and temp content follows the last setCheckedErrors
		// arrangement.
		switch(state)
		{
			case STOPPED:
			case POWER_FAILURE:
				errors = null;
				break;

			default:
				errors = cmuCcaErrors;
		}

		// Return the checks.
		return errors;
	}


	/**
	 * This feature defines no RS-specific checks; every RS state gets null.
	 */
	@Override
	public CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader> getRsChecks(final CmuPublicDefinitions.RzRsState state)
	{
		return null;
	}


	/**
	 * Likewise no HE-specific checks; every HE state gets null.
	 */
	@Override
	public CmuErrorIfc<RzCompoundState, CmuAction.RzEmailHeader> getHeChecks(final CmuPublicDefinitions.RzHeState state)
	{
		return null;
	}


	/**
	 * Runs the periodic work in a fixed order: rearrange the checks if the type changed, then
	 * derive the sensor states, then update the LED. The LED follows the flow and temp sensor
	 * missing errors whether or not those groups are currently in the tree.
	 */
	@Override
	public void loop()
	{
		// With false this does nothing unless the compressor type differs from lastCompressorType,
		// for example after the parameter was switched from water cooled to air cooled.
		setCheckedErrors(false);
		setSensorStates();

		// ### Compressor: ### //

		// Compressor flow & temp:
		if (compressorType.getValue() == CmuPublicDefinitions.CmuRzCompressorType.WATER_COOLED.value)
		{
			// Only missing sensors light the LED; flow below limit or temp above limit do not. For
			// an air-cooled type the LED is not written here and keeps its previous value.
			if (errorCompressorFlowMissing.hasProblemIndependentOfCheck()
					|| errorCompressorTempMissing.hasProblemIndependentOfCheck()
					)
			{
				compressorWaterErrorLed.setValue(true);
			}
			else
			{
				compressorWaterErrorLed.setValue(false);
			}
		}
	}


	/**
	 * Maps error states to sensor states by priority: a lost CCA connection outranks a missing
	 * sensor, which outranks OK. The water flow and temp states depend on the compressor type; the
	 * room temp state does not.
	 */
	private void setSensorStates()
	{
		// Read once, so every branch below uses the same value.
		final int type = compressorType.getValue();

		// Flow, water:
		if (type == CmuPublicDefinitions.CmuRzCompressorType.AIR_COOLED.value)
		{
			// For an air-cooled type both water states are NOT_AVAILABLE, whatever any error
			// reports.
			waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
			waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
		}
		else if (type == CmuPublicDefinitions.CmuRzCompressorType.WATER_COOLED.value)
		{
			// With the connection missing, both water states show NO_ADAPTER_CONNECTION and the
			// per-sensor errors are not consulted.
			if (errorCcaConnectionMissing.hasProblemIndependentOfCheck())
			{
				waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
				waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
			}
			else
			{
				// Flow:
				if (errorCompressorFlowMissing.hasProblemIndependentOfCheck())
				{
					waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				}
				else
				{
					waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}

				// Temp:
				if (errorCompressorTempMissing.hasProblemIndependentOfCheck())
				{
					waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				}
				else
				{
					waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}
			}
		}
		else
		{
			// Any other type value leaves both water states unchanged and only prints a message.
			BUtil.println("CmuCcaChecks.setSensorStates(): Unknown compressor type: " + compressorType.getValue());
		}

		// Room temp:
		if (errorCcaConnectionMissing.hasProblemIndependentOfCheck())
		{
			// Set compressor state to off if compressor state was on before.
			if (compressorOnState.getValue())
			{
				// Written only while it is true, so setValueAndUpdate is not called again on each
				// loop for as long as the connection stays lost.
				compressorOnState.setValueAndUpdate(false);
			}
			// Example: with the connection lost and the room temp sensor also missing, the result
			// is NO_ADAPTER_CONNECTION, since this branch is tested first.
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
		}
		else if (errorCompressorRoomTempNotAvailable.hasProblemIndependentOfCheck())
		{
			// Not available outranks sensor missing, matching the order of the room temp group.
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
		}
		else if (errorCompressorRoomTempMissing.hasProblemIndependentOfCheck())
		{
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
		}
		else
		{
			// OK is also reached while the room temp is above its limit; the limit error does not
			// change the sensor state.
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
		}
	}


	/**
	 * Adds or removes the flow and temp groups in ccaErrors to match the compressor type, then
	 * prints the resulting checks. With force false it acts only on a type change, so switching
	 * from water cooled to air cooled removes the groups once rather than on every loop.
	 */
	private void setCheckedErrors(final boolean force)
	{
		final int type = compressorType.getValue();

		// Only perform operations if new type was selected or on force.
		if (type != lastCompressorType || force)
		{
			BUtil.println("Compressor type is: " + compressorType.getValue());
			if (type == CmuPublicDefinitions.CmuRzCompressorType.AIR_COOLED.value)
			{
				// The room temp group and errorCompressorOff stay in the set for both types.
				ccaErrors.remove(ccaFlowErrors);
				ccaErrors.remove(ccaTempErrors);
			}
			else if (type == CmuPublicDefinitions.CmuRzCompressorType.WATER_COOLED.value)
			{
				ccaErrors.add(ccaFlowErrors);
				ccaErrors.add(ccaTempErrors);
			}
			else
			{
				// On an unknown type the set is left as it was, but lastCompressorType is still
				// updated below, so this message is printed once per change.
				BUtil.println("CmuCcaChecks.setCheckedErrors(): Unknown compressor type: " + compressorType.getValue());
			}

			BUtil.println("New cca checks:");
			BUtil.print(ccaErrors.printChecks(""));
			// Recording the type stops the next non-forced call from repeating the same
			// rearrangement.
			lastCompressorType = type;
		}
	}


	/**
	 * Before a firmware download, the connection missing error gets a temporary timeout of at
	 * least 60 s: a configured 115 s stays 115 s, while 20 s is raised to 60 s.
	 */
	@Override
	public void onBfbFirmwareDownload()
	{
		errorCcaConnectionMissing.setTemporaryTimeout(Math.max(ccaConnectionMissingTimeout.getValue(), 60));
	}
}
