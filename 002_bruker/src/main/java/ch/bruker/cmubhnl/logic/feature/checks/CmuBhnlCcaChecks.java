/*
 * Supervises a compressor and the sensors reached through the CCA connection, using parameters
 * that the constructor registers and that initialize() looks up again by name, so the constructor
 * must run before initialize(), and initialize() before loop() or any check request. initialize()
 * wraps sensor parameters in CmuError objects, groups them into priority-ordered CmuDependentError
 * lists and one CmuErrorSet, and selects the groups that match the stored compressor type.
 * getSystemChecks() hands the top-level group to the caller. Each loop() call compares the type
 * with lastCompressorType to swap groups when it changes, then derives the displayed sensor states
 * and the water error LED from the errors.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlHeState;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlN2State;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlSystemState;
import ch.bruker.cmu.hal.CcaCompressorWaterErrorLedParameter;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BhnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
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

/**
 * Supervises the compressor and the CCA related sensors; the checked errors depend on the
 * configured compressor type (water cooled or air cooled).
 */
public final class CmuBhnlCcaChecks extends BhnlFeature {

    /**
     * Looked up in initialize() under "CMU_COMPRESSOR_FLOW_LED" and written on every loop() call,
     * whatever the compressor type.
     */
    private CcaCompressorWaterErrorLedParameter compressorWaterErrorLed;

    /**
     * Stored, publicly writable choice between water cooled and air cooled; loop() reads it on
     * every pass, so a change takes effect without a restart.
     */
    private SimpleEnumParameter compressorType;
    /**
     * Type in force at the last reconfiguration; setCheckedErrors() compares it with the current
     * value to detect a change and updates it afterwards.
     */
    private int lastCompressorType;

    // set the timeout parameters and the messages for all the CCA related errors

    private SimpleInt32Parameter ccaConnectionMissingTimeout;
    /**
     * First entry of cmuCcaErrors, and also consulted by setSensorStates(), where it overrides
     * every sensor state and switches the compressor state off.
     */
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCcaConnectionMissing;

    private SimpleInt32Parameter errorCompressorOffTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorOff;

    private SimpleInt32Parameter errorCompressorFlowMissingTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorFlowMissing;

    private SimpleInt32Parameter errorCompressorTempMissingTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorTempMissing;

    private SimpleInt32Parameter errorCompressorRoomTempMissingTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorRoomTempMissing;
    /**
     * Built with only a boolean check and a null action, so it has no timeout, message or error
     * code; it heads the room temperature group and sets roomTempState.
     */
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorRoomTempNotAvailable;

    private SimpleInt32Parameter errorCompressorFlowBelowLimitTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorFlowBelowLimit;

    private SimpleInt32Parameter errorCompressorWaterTempAboveLimitTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorWaterTempAboveLimit;

    private SimpleInt32Parameter errorCompressorRoomTempAboveLimitTimeout;
    private CmuError<BhnlCompoundState, BhnlEmailHeader> errorCompressorRoomTempAboveLimit;

    /**
     * Holds the compressor off error permanently, plus whichever of the three sensor groups match
     * the current compressor type; setCheckedErrors() changes its members.
     */
    CmuErrorSet<BhnlCompoundState,BhnlEmailHeader> ccaErrors;

    /**
     * Top-level group handed out by getSystemChecks(): the connection error is listed before
     * ccaErrors.
     */
    CmuDependentError<BhnlCompoundState,BhnlEmailHeader> cmuCcaErrors;

    /**
     * Flow group, kept in ccaErrors only for a water cooled compressor.
     */
    CmuDependentError<BhnlCompoundState,BhnlEmailHeader> ccaFlowErrors;

    /**
     * Water temperature group, kept in ccaErrors only for a water cooled compressor.
     */
    CmuDependentError<BhnlCompoundState,BhnlEmailHeader> ccaTempErrors;

    /**
     * Room temperature group, kept in ccaErrors only for an air cooled compressor.
     */
    CmuDependentError<BhnlCompoundState,BhnlEmailHeader> ccaRoomTempErrors;

    // public parameters to display the sensor states
    private SimpleEnumParameter waterFlowState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value, 0, 3,
            new String[]{"ok","no conn.","no sensor","n.a."}, ParameterStorageClass.VOLATILE,"",
            ParameterAccessLevel.PAR_READ_ONLY);

    /**
     * Read-only display of the water temperature sensor, rewritten by setSensorStates() on each
     * loop() call.
     */
    private SimpleEnumParameter waterTempState;

    /**
     * Read-only display of the room temperature sensor, rewritten by setSensorStates() on each
     * loop() call.
     */
    private SimpleEnumParameter roomTempState;

    /**
     * Shared compressor on/off parameter looked up in initialize(); setSensorStates() may force it
     * to false.
     */
    private BooleanParameter compressorOnState;

    // Constructor sets up the parameters
    public CmuBhnlCcaChecks(Configuration config) {
        // Lets the superclass set up with the same configuration before any parameter is
        // registered here.
        super(config);

        // set up the sensors states parameters
        waterFlowState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_FLOW_STATE.ordinal());
        // Registers the flow display under the name it is logged and shown with; the field was
        // created at declaration with range 0 to 3 and starts at NOT_AVAILABLE.
        config.addParameter("CMU_COMPRESSOR_FLOW_STATE", waterFlowState, "Compr. water flow state", "");

        // Same four labels and range as the flow state, volatile and read-only, so the value is
        // not stored and only this class sets it.
        waterTempState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value, 0, 3,
                new String[]{"ok","no conn.","no sensor","n.a."}, ParameterStorageClass.VOLATILE,"",
                ParameterAccessLevel.PAR_READ_ONLY);
        waterTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_TEMP_STATE.ordinal());
        config.addParameter("CMU_COMPRESSOR_TEMP_STATE", waterTempState, "Compr. water temp. state", "");

        roomTempState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value, 0, 3,
                new String[]{"ok","no conn.","no sensor","n.a."}, ParameterStorageClass.VOLATILE,"",
                ParameterAccessLevel.PAR_READ_ONLY);
        roomTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_ROOM_TEMP_STATE.ordinal());
        config.addParameter("CMU_COMPRESSOR_ROOM_TEMP_STATE", roomTempState, "Compr. room temp. state", "");

        // set up the compressor type parameter
        compressorType = new SimpleEnumParameter(CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value, 0, 1,
                new String[]{"water cooled","air cooled"}, ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PUBLIC);

        // Non-volatile with range 0 to 1 and event logging, so a change of compressor type is
        // stored, logged, and picked up by the next loop() call.
        compressorType.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.getGroupName(),
                CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TYPE.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_TYPE",compressorType,"Compressor type","");

        // create the parameter for the compressor flow and temperature to be monitored
        ccaConnectionMissingTimeout = new SimpleInt32Parameter(115, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        // Default 115 s, range 0 to 1000 in steps of 1; given to the connection error as its
        // timeout and raised during a firmware download by onBfbFirmwareDownload().
        ccaConnectionMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_CCA_CONNECTION_MISSING_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_CCA_CONNECTION_MISSING_TIMEOUT", ccaConnectionMissingTimeout, "CCA connection timeout", "s");

        // Timeout of the compressor off error, default 15 s, shorter than the 20 s default of the
        // sensor timeouts below.
        errorCompressorOffTimeout = new SimpleInt32Parameter(15, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorOffTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_OFF_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_OFF_TIMEOUT", errorCompressorOffTimeout, "Compressor off timeout", "s");

        errorCompressorFlowMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorFlowMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_FLOW_MISSING_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_FLOW_MISSING_TIMEOUT", errorCompressorFlowMissingTimeout, "Compr. water flow missing timeout", "s");

        errorCompressorFlowBelowLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorFlowBelowLimitTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", errorCompressorFlowBelowLimitTimeout, "Compr. water flow min. timeout", "s");

        // Kept only as a local: initialize() fetches it again through the name
        // "CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN", so the registered name and the lookup must stay
        // identical; default 1.0 l/min.
        FloatParameter compressorFlowLimitMin = new SimpleFloatParameter(1.0f, 0.0f, 1000.0f, 0.1f,
                ParameterStorageClass.NON_VOLATILE,".1",
                ParameterAccessLevel.PAR_PROTECTED);
        compressorFlowLimitMin.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN", compressorFlowLimitMin, "Compr. water flow min", "l/min");

        errorCompressorTempMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorTempMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_TEMP_MISSING_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_TEMP_MISSING_TIMEOUT", errorCompressorTempMissingTimeout, "Compr. water temp missing timeout", "s");

        errorCompressorWaterTempAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorWaterTempAboveLimitTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT",
                errorCompressorWaterTempAboveLimitTimeout, "Compr. water temp max. timeout", "s");

        // Upper limit for the compressor water temperature, default 303.0 K within 0 to 500 K,
        // read back by name in initialize().
        FloatParameter compressorTempLimitMax = new SimpleFloatParameter(303.0f, 0.0f, 500.0f, 0.1f,
                ParameterStorageClass.NON_VOLATILE,".1",
                ParameterAccessLevel.PAR_PROTECTED);
        compressorTempLimitMax.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX", compressorTempLimitMax, "Compr. water temp. max", "K");

        errorCompressorRoomTempMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorRoomTempMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", errorCompressorRoomTempMissingTimeout, "Compr. room temp missing timeout", "s");

        errorCompressorRoomTempAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,"",
                ParameterAccessLevel.PAR_PROTECTED);
        errorCompressorRoomTempAboveLimitTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT",
                errorCompressorRoomTempAboveLimitTimeout, "Compr. room temp max. timeout", "s");

        // Upper limit for the room temperature, default 313.0 K within 0 to 1000 K, read back by
        // name in initialize() for the room temperature check.
        FloatParameter compressorRoomTempLimitMax = new SimpleFloatParameter(313.0f, 0.0f, 1000.0f, 0.1f,
                ParameterStorageClass.NON_VOLATILE,".1",
                ParameterAccessLevel.PAR_PROTECTED);
        compressorRoomTempLimitMax.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX.ordinal(),
                ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", compressorRoomTempLimitMax, "Compr. room temp. max", "K");
    }

    /**
     * Runs after construction, when the sensor parameters named below are expected to be
     * registered in the configuration; every getParameter() result is cast directly, so a missing
     * or differently typed parameter fails here.
     */
    @Override
    public void initialize(Configuration config) {

        // The same parameter is fetched again for errorCompressorOff; this reference is the one
        // setSensorStates() writes to.
        compressorOnState = (BooleanParameter)config.getParameter("CMU_COMPRESSOR_STATE");

        compressorWaterErrorLed = (CcaCompressorWaterErrorLedParameter)config.getParameter("CMU_COMPRESSOR_FLOW_LED");

        // set up the constant bhnl errors and sensor check object

        errorCcaConnectionMissing = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter)config.getParameter("CMU_CCA_AVAILABLE")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM,BhnlEmailHeader.NO_CCA_CONN,
                CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
                true, new BhnlCompoundState(BhnlSystemState.STOPPED)),
                ccaConnectionMissingTimeout,"CCA connection missing",
                CmuPublicDefinitions.BhnlError.ERROR_CCA_CONNECTION_MISSING.value);

        // Like the connection error, severity PROBLEM with a STOPPED system state in its action;
        // it watches the boolean CMU_COMPRESSOR_STATE.
        errorCompressorOff = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter)config.getParameter("CMU_COMPRESSOR_STATE")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM,BhnlEmailHeader.COMPR_OFF,
                CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
                true, new BhnlCompoundState(BhnlSystemState.STOPPED)),
                errorCompressorOffTimeout,"Compressor off",
                CmuPublicDefinitions.BhnlError.ERROR_COMPRESSOR_OFF.value);

        // Checks CMU_COMPRESSOR_FLOW with ORDINARY_NUMBER; its action is only a SLIGHT_PROBLEM
        // with yellow LEDs and a default-constructed compound state, unlike the below-limit error,
        // which carries N2 and He ERROR states.
        errorCompressorFlowMissing = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_COMPRESSOR_FLOW"),
                ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,BhnlEmailHeader.COMPR_NOT_OPTIMAL,
                CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN,
                false, new BhnlCompoundState()),
                errorCompressorFlowMissingTimeout,"Compressor flow sensor missing",
                CmuPublicDefinitions.BhnlError.WARNING_COMPRESSOR_FLOW_MISSING.value);

        // GREATER_EQUAL against the flow minimum parameter plus a further constant 0.05: with the
        // default limit 1.0 l/min, a flow of 1.5 passes and 0.5 fails once the 20 s timeout
        // expires.
        errorCompressorFlowBelowLimit = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_COMPRESSOR_FLOW"),
                ErrorCheckIfc.OkOperation.GREATER_EQUAL,
                (FloatParameter)config.getParameter("CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN"), 0.05f),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,BhnlEmailHeader.COMPR_FLOW,
                CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
                false, new BhnlCompoundState(BhnlN2State.ERROR,BhnlHeState.ERROR)),
                errorCompressorFlowBelowLimitTimeout,"Compressor water flow below limit",
                CmuPublicDefinitions.BhnlError.ERROR_COMPRESSOR_FLOW.value);

        // Same pattern as the flow sensor check, applied to CMU_COMPRESSOR_TEMP.
        errorCompressorTempMissing = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_COMPRESSOR_TEMP"),
                ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,BhnlEmailHeader.COMPR_NOT_OPTIMAL,
                CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN,
                false, new BhnlCompoundState()),
                errorCompressorTempMissingTimeout,"Compressor water temp. sensor missing",
                CmuPublicDefinitions.BhnlError.WARNING_COMPRESSOR_TEMP_MISSING.value);

        // SMALLER_EQUAL against the water temperature maximum plus a constant 0.5: with the
        // default 303 K, a reading of 300 K passes and 310 K fails.
        errorCompressorWaterTempAboveLimit = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_COMPRESSOR_TEMP"),
                ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                (FloatParameter)config.getParameter("CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX"), 0.5f),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,BhnlEmailHeader.COMPR_TEMP,
                CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
                false, new BhnlCompoundState(BhnlN2State.ERROR,BhnlHeState.ERROR)),
                errorCompressorWaterTempAboveLimitTimeout,"Compressor water temp. above limit",
                CmuPublicDefinitions.BhnlError.ERROR_COMPRESSOR_TEMP.value);

        // Boolean check on CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE with an extra true argument and no
        // action; it only serves as the first gate of the room temperature group and as a state
        // source.
        errorCompressorRoomTempNotAvailable = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE"),
                true),
                null);

        // Same missing-sensor pattern as the water sensors, applied to CMU_COMPRESSOR_ROOM_TEMP.
        errorCompressorRoomTempMissing = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
                ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,BhnlEmailHeader.COMPR_NOT_OPTIMAL,
                CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN,
                false, new BhnlCompoundState()),
                errorCompressorRoomTempMissingTimeout,"Compressor room temp. sensor missing",
                CmuPublicDefinitions.BhnlError.WARNING_COMPRESSOR_ROOM_TEMP_MISSING.value);

        // Same limit pattern as the water temperature, with the room temperature maximum (default
        // 313 K); the boolean in its action is true, as in the two STOPPED errors, whereas the
        // water-side limit errors pass false.
        errorCompressorRoomTempAboveLimit = new CmuError<BhnlCompoundState,BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
                ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                (FloatParameter)config.getParameter("CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX"), 0.5f),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,BhnlEmailHeader.COMPR_ROOM_TEMP,
                CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
                true, new BhnlCompoundState(BhnlN2State.ERROR,BhnlHeState.ERROR)),
                errorCompressorRoomTempAboveLimitTimeout,"Compressor room temp. above limit",
                CmuPublicDefinitions.BhnlError.ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH.value);

        // the errors are organized in different checks:
        // ccaFlowErrors must be monitored only when a water cooled compressor is set up
        // ccaTempErrors must be monitored only when a water cooled compressor is set up
        // ccaRoomTempErrors must be monitored only when an air cooled compressor is set up

        // priority vectors for the different dependent errors
        Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>> ccaFlowErrorPriorityVector
                = new Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>>();
        // The missing-sensor error goes first so that it ranks above the limit check on the same
        // flow value.
        ccaFlowErrorPriorityVector.add(errorCompressorFlowMissing);
        ccaFlowErrorPriorityVector.add(errorCompressorFlowBelowLimit);
        // Wraps the ordered list; the group is later added to or removed from ccaErrors as one
        // unit.
        ccaFlowErrors = new CmuDependentError<BhnlCompoundState,BhnlEmailHeader>(ccaFlowErrorPriorityVector);

        Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>> ccaTempErrorPriorityVector
                = new Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>>();
        // Same order as for the flow: sensor missing before temperature above limit.
        ccaTempErrorPriorityVector.add(errorCompressorTempMissing);
        ccaTempErrorPriorityVector.add(errorCompressorWaterTempAboveLimit);
        ccaTempErrors = new CmuDependentError<BhnlCompoundState,BhnlEmailHeader>(ccaTempErrorPriorityVector);

        Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>> ccaRoomTempErrorPriorityVector
                = new Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>>();
        // Order: availability first, then missing sensor, then limit, each one ranking above the
        // checks after it on the same room sensor.
        ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempNotAvailable);
        ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempMissing);
        ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempAboveLimit);
        ccaRoomTempErrors = new CmuDependentError<BhnlCompoundState,BhnlEmailHeader>(ccaRoomTempErrorPriorityVector);

        // only the compressor needs to be switched on all the time...
        // (this error needn't be removed when changing between air cooled and water cooled compressor)
        ccaErrors = new CmuErrorSet<BhnlCompoundState,BhnlEmailHeader>(errorCompressorOff);

        // add all dependent errors; setCheckedErrors() removes those not needed for the compressor type
        ccaErrors.add(ccaFlowErrors);
        ccaErrors.add(ccaTempErrors);
        ccaErrors.add(ccaRoomTempErrors);

        // add the errors needed for all the states
        Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>> ccaErrorPriorityVector
                = new Vector<CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader>>();
        // The connection error comes before all compressor errors, so a lost CCA connection ranks
        // above every error that depends on data from it.
        ccaErrorPriorityVector.add(errorCcaConnectionMissing);
        ccaErrorPriorityVector.add(ccaErrors);
        // This object is what getSystemChecks() returns for every state except STOPPED and
        // POWER_FAILURE.
        cmuCcaErrors = new CmuDependentError<BhnlCompoundState,BhnlEmailHeader>(ccaErrorPriorityVector);

        // Seeding lastCompressorType with the current value means a plain setCheckedErrors(false)
        // would see no change.
        lastCompressorType = compressorType.getValue();

        // Forced so the groups not matching the stored type are removed now; without it all three
        // groups added above would stay in ccaErrors until the type is changed.
        setCheckedErrors(true);
    }

    /**
     * Returns null, meaning no checks, when the system is STOPPED or in POWER_FAILURE, and the
     * full cmuCcaErrors tree in every other state.
     */
    @Override
    public CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader> getSystemChecks(BhnlSystemState state) {

        CmuErrorIfc<BhnlCompoundState,BhnlEmailHeader> errors = null;

        // STOPPED and POWER_FAILURE share the null branch; any other state, including ones added
        // to the enum later, falls into default.
        switch (state) {

            case STOPPED:
            case POWER_FAILURE:
                errors = null;
                break;
            default:
                errors = cmuCcaErrors;
                break;
        }

        return errors;
    }

    /**
     * This class adds nothing to the N2 checks: null is returned for every state.
     */
    @Override
    public CmuErrorIfc<BhnlCompoundState, BhnlEmailHeader> getN2Checks(BhnlN2State state) {
		/* no checks needed in any state */
        return null;
    }

    /**
     * Likewise null for every He state.
     */
    @Override
    public CmuErrorIfc<BhnlCompoundState, BhnlEmailHeader> getHeChecks(BhnlHeState state) {
		/* no checks needed in any state */
        return null;
    }

    // Event methods
    @Override
    public void loop() {

        // check if the selected compressor type has changed and reconfigure the error set if necessary
        setCheckedErrors(false);

        // reconfigure the compressor water flow/temperature state parameters
        setSensorStates();

        // set the compressor water error warning LED if there are problems at the compressor water
        if (compressorType.getValue() == CmuPublicDefinitions.CmuBhnlCompressorType.WATER_COOLED.value) {

            // Only the two missing-sensor errors light this LED; flow below limit or temperature
            // above limit leave it off.
            if (errorCompressorFlowMissing.hasProblemIndependentOfCheck() ||
                    errorCompressorTempMissing.hasProblemIndependentOfCheck()) {
                compressorWaterErrorLed.setValue(true);
            }
            else {
                compressorWaterErrorLed.setValue(false);
            }
        }
        else {
            // For an air cooled or unknown type the LED is always cleared, so it cannot stay lit
            // after switching away from water cooled.
            compressorWaterErrorLed.setValue(false);
        }
    }

    // Reads the current values of several state parameters and sets the states of the flow and temperature sensors
    // accordingly.
    private void setSensorStates() {

        // Decides the two water sensor states first, then the room sensor state, which is
        // evaluated for every compressor type.
        int type = compressorType.getValue();

        if (type == CmuPublicDefinitions.CmuBhnlCompressorType.AIR_COOLED.value) {

            // With an air cooled compressor the water sensors are not used, so both are shown as
            // NOT_AVAILABLE regardless of errors.
            waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
            waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
        }
        else if (type == CmuPublicDefinitions.CmuBhnlCompressorType.WATER_COOLED.value) {

            // if the connection to the cca is missing, both sensors are reported as without adapter connection
            if (errorCcaConnectionMissing.hasProblemIndependentOfCheck()) {

                // A lost connection overrides the individual sensor errors, since no sensor data
                // can arrive then.
                waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
                waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
            }
            else {

                // set the state of the compressor flow:
                if (errorCompressorFlowMissing.hasProblemIndependentOfCheck()) {

                    // The flow value failed its number check, so the sensor itself is reported as
                    // disconnected.
                    waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
                }
                else {

                    // OK here only means the sensor delivers a value; a flow below the limit still
                    // shows OK.
                    waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
                }

                // set the state of the compressor water temperature sensor:
                if (errorCompressorTempMissing.hasProblemIndependentOfCheck()) {

                    // Same rule as for the flow sensor, based on the water temperature missing
                    // error.
                    waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
                }
                else {

                    // OK means the temperature sensor delivers a value; an over-limit temperature
                    // still shows OK.
                    waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
                }
            }
        }
        else {

            // For an unknown type the water sensor states keep their previous values and only this
            // message is printed.
            BUtil.println("CmuCcaChecks.setSensorStates(): Unknown compressor type: " + compressorType.getValue());
        }

        // set the state of the room temperature sensor:
        if (errorCcaConnectionMissing.hasProblemIndependentOfCheck()) {

            // if the connection to the cca is missing, the compressor must be set off...
            if (compressorOnState.getValue()) {

                // Written only when the compressor is on, so the update is issued on the
                // transition to off rather than on every loop while the connection stays lost.
                compressorOnState.setValueAndUpdate(false);
            }

            // The room sensor, like the water sensors, is reported as without adapter connection
            // while the CCA link is down.
            roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
        }
        else {
            // The availability flag is tested before the missing-sensor error, so an absent room
            // sensor shows NOT_AVAILABLE rather than NO_SENSOR_CONNECTION.
            if (errorCompressorRoomTempNotAvailable.hasProblemIndependentOfCheck()) {

                roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
            }
            else if (errorCompressorRoomTempMissing.hasProblemIndependentOfCheck()) {

                roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
            }
            else {

                roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
            }
        }
    }

    // looks if the compressor type was changed and reconfigures the checks accordingly
    private void setCheckedErrors(boolean force) {

        // Runs on every loop() call; with force false it does nothing unless the type has changed
        // since the last reconfiguration.
        int type = compressorType.getValue();
        // initialize() passes force true, because at that point the type equals lastCompressorType
        // and the initial pruning would otherwise be skipped.
        if (type != lastCompressorType || force) {

            BUtil.println("Compressor type is: " + compressorType.getValue());

            if (type == CmuPublicDefinitions.CmuBhnlCompressorType.AIR_COOLED.value) {

                // Air cooled: both water groups leave ccaErrors and the room temperature group
                // joins; errorCompressorOff stays in all cases.
                ccaErrors.remove(ccaFlowErrors);
                ccaErrors.remove(ccaTempErrors);
                ccaErrors.add(ccaRoomTempErrors);

            }
            else if (type == CmuPublicDefinitions.CmuBhnlCompressorType.WATER_COOLED.value) {

                // Water cooled: the mirror image, both water groups back in and the room
                // temperature group out.
                ccaErrors.add(ccaFlowErrors);
                ccaErrors.add(ccaTempErrors);
                ccaErrors.remove(ccaRoomTempErrors);

            }
            else {

                // For an unknown value the group membership stays as it was, but
                // lastCompressorType is still updated below, so this message appears once per
                // change and not on every loop.
                BUtil.println("CmuCcaChecks.setCheckedErrors(): Unknown compressor type: " + compressorType.getValue());
            }

            BUtil.println("New cca checks:");
            // Prints the resulting check tree, so every reconfiguration can be followed in the
            // output.
            BUtil.print(ccaErrors.printChecks(""));

            // Stored even for an unknown type, which stops the reconfiguration from repeating
            // until the value changes again.
            lastCompressorType = type;
        }
    }

    /**
     * During a firmware download the connection timeout is raised temporarily to at least 60 s: a
     * configured 115 s stays 115 s, while 30 s becomes 60 s.
     */
    @Override
    public void onBfbFirmwareDownload() {

        errorCcaConnectionMissing.setTemporaryTimeout(
                Math.max(ccaConnectionMissingTimeout.getValue(), 60));
    }

}
