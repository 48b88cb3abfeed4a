/*
 * Registers the supervision parameters for one temperature sensor and for the I/O board
 * connection, then builds the error checks that compare the sensor reading with minimum and
 * maximum limits and watch the board-availability flag. The constructor must run before
 * initialize(), which looks up the limit parameters by the names the constructor registered.
 * initialize() arranges the checks into two nested trees, one for running (also used in ERROR) and
 * one for cooldown, and getChecks() picks a tree by system state. Each loop() call first re-syncs
 * whether the temperature subtree is active, from DisabledTempSensors, and then publishes the
 * sensor-state parameter.
 */
package ch.bruker.cmurs.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsError;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RsEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmurs.logic.feature.DisabledTempSensors;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

public class CmuRsIoBdChecks extends AbstractFeature {

    /**
     * Published sensor state, range 0 to 3 with one label per value. It starts at
     * NO_ADAPTER_CONNECTION and is volatile and read-only, so only setSensorStates() changes it at
     * runtime.
     */
    private SimpleEnumParameter magRsTempState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value,
            0, 3, new String[]{"ok", "no conn.", "no sensor", "n.a."},
            Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    /**
     * Seconds before a missing board connection becomes an error: default 20, range 0 to 1000.
     * onBfbFirmwareDownload() also reads it to set a temporary timeout.
     */
    private SimpleInt32Parameter cmuConnectionMissingTimeout;
    private CmuError<RsSystemState, CmuAction.RsEmailHeader> errorCmuConnectionMissing;
    private SimpleInt32Parameter temperatureBelowLimitTimeout;
    private CmuError<RsSystemState, RsEmailHeader> errorTemperatureBelowLimit;
    private SimpleInt32Parameter temperatureAboveLimitTimeout;
    /**
     * Cooldown-only overtemperature timeout in hours, default 72, range 0 to 100000. It is passed
     * with a 60*60 factor, so the default gives 72 * 3600 = 259200.
     */
    private SimpleInt32Parameter temperatureAboveLimitTimeoutCooldown;
    private CmuError<RsSystemState, RsEmailHeader> errorTemperatureAboveLimit;
    private CmuError<RsSystemState, RsEmailHeader> errorTemperatureAboveLimitCooldownTimeout;
    private SimpleInt32Parameter temperatureSensorMissingTimeout;
    private CmuError<RsSystemState, RsEmailHeader> errorTemperatureSensorMissing;
    /**
     * The temperature checks are grouped in dependent errors, one per state family. The I/O trees
     * hold them only through the matching CmuErrorSet, so removing a group from its set takes the
     * temperature checks out of that tree without rebuilding it.
     */
    private CmuDependentError<RsSystemState, RsEmailHeader> cmuTempErrorsCooldown;
    private CmuDependentError<RsSystemState, RsEmailHeader> cmuTempErrorsRunning;
    private CmuDependentError<RsSystemState, RsEmailHeader> cmuIoErrorsCooldown;
    private CmuDependentError<RsSystemState, RsEmailHeader> cmuIoErrorsRunning;
    private CmuErrorSet<RsSystemState, RsEmailHeader> cmuTempErrorsCooldownSet;
    private CmuErrorSet<RsSystemState, RsEmailHeader> cmuTempErrorsRunningSet;

    /**
     * Only registers parameters. The two temperature limits stay local because initialize()
     * fetches them again from the configuration by name.
     */
    public CmuRsIoBdChecks(Configuration configuration) {
        super(configuration);

        magRsTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                CmuGuiGroupDefinitions.Sensors.CMU_PT100_TEMPERATURE0_STATE.ordinal());
        configuration.addParameter("CMU_PT100_TEMPERATURE0_STATE", magRsTempState, "CMU Mag RS temp. sensor state", "");

        cmuConnectionMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        cmuConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_CMU_CONNECTION_MISSING_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        configuration.addParameter("CMU_RS_CMU_CONNECTION_MISSING_TIMEOUT", cmuConnectionMissingTimeout, "CMU connection timeout", "s");

        // Lower limit: default 45 K, range 0 to 500, step 0.1.
        FloatParameter temperatureLimitMin = new SimpleFloatParameter(45, 0, 500, 0.1f,
                Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        temperatureLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE0_LIMIT_MIN.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        configuration.addParameter("CMU_RS_TEMPERATURE0_LIMIT_MIN", temperatureLimitMin, "CMU Mag RS temp. min.", "K");

        temperatureBelowLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        temperatureBelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE0_LIMIT_MIN_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        configuration.addParameter("CMU_RS_TEMPERATURE0_LIMIT_MIN_TIMEOUT", temperatureBelowLimitTimeout, "CMU Mag RS temp. min. timeout", "s");

        // Upper limit: default 90 K, range 0 to 1000, step 0.1.
        FloatParameter temperatureLimitMax = new SimpleFloatParameter(90, 0, 1000, 0.1f,
                Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        temperatureLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE0_LIMIT_MAX.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        configuration.addParameter("CMU_RS_TEMPERATURE0_LIMIT_MAX", temperatureLimitMax, "CMU Mag RS temp. max.", "K");

        temperatureAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        temperatureAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        configuration.addParameter("CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT", temperatureAboveLimitTimeout, "CMU Mag RS temp. max. timeout", "s");

        temperatureAboveLimitTimeoutCooldown = new SimpleInt32Parameter(72, 0, 100000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        temperatureAboveLimitTimeoutCooldown.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT_COOLDOWN.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        // Registered under a name of its own with unit h, unlike the other timeouts here, which
        // are in s.
        configuration.addParameter("CMU_RS_COOLDOWN_TIMEOUT_HOURS", temperatureAboveLimitTimeoutCooldown, "Cooldown timeout", "h");

        temperatureSensorMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        temperatureSensorMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE0_MISSING_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        configuration.addParameter("CMU_RS_TEMPERATURE_SENSOR_MISSING_TIMEOUT", temperatureSensorMissingTimeout, "CMU Mag RS temp. missing timeout", "s");

    }

    /**
     * Set in initialize() and read on every loop to decide whether the temperature checks stay
     * active.
     */
    private DisabledTempSensors disabledTSensors;

    /**
     * Every lookup below is cast to a concrete type, so each named parameter must already be
     * registered with that type. Otherwise the cast fails or the call on the result fails before
     * any tree is built.
     */
    @Override
    public void initialize(Configuration configuration) {

        disabledTSensors = (DisabledTempSensors) configuration.getParameter("CMU_RS_DISABLED_T_SENOSR_1");

        // Board-availability check: severity PROBLEM, red LED, and RsSystemState.ERROR as the
        // action's target state.
        errorCmuConnectionMissing = new CmuError(new SimpleBooleanCheck((BooleanParameter) configuration.getParameter("CMU_IO_BOARD_AVAILABLE")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM, RsEmailHeader.NO_CMU_CONN, CmuIoLedColor.LED_RED,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.ERROR),
                cmuConnectionMissingTimeout, "CMU connection missing", RsError.ERROR_CMU_CONNECTION_MISSING.value);

        // Sensor-missing check on the same reading, using the ORDINARY_NUMBER operation. It is
        // milder than the others: SLIGHT_PROBLEM, yellow LED, and RUNNING as the target state
        // instead of ERROR.
        errorTemperatureSensorMissing = new CmuError(new SimpleFloatCheck((FloatParameter) configuration.getParameter("CMU_PT100_TEMPERATURE0"),
                ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.RUNNING),
                temperatureSensorMissingTimeout, "CMU Mag RS temperature sensor missing", RsError.WARNING_TEMP_SENSOR_MISSING.value);

        // Passes while the reading is greater than or equal to CMU_RS_TEMPERATURE0_LIMIT_MIN. It
        // uses the seconds-based below-limit timeout.
        errorTemperatureBelowLimit = new CmuError(new SimpleFloatCheck((FloatParameter) configuration.getParameter("CMU_PT100_TEMPERATURE0"),
                ErrorCheckIfc.OkOperation.GREATER_EQUAL, (FloatParameter) configuration.getParameter("CMU_RS_TEMPERATURE0_LIMIT_MIN"), 1),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_RED,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.ERROR),
                temperatureBelowLimitTimeout, "CMU Mag RS temperature below limit", RsError.ERROR_TEMP_TOO_LOW.value);

        // running state: timeout from temperatureAboveLimitTimeout (s); the cooldown variant below
        // uses temperatureAboveLimitTimeoutCooldown (h, scaled by 3600)
        errorTemperatureAboveLimit = new CmuError(new SimpleFloatCheck((FloatParameter) configuration.getParameter("CMU_PT100_TEMPERATURE0"),
                ErrorCheckIfc.OkOperation.SMALLER_EQUAL, (FloatParameter) configuration.getParameter("CMU_RS_TEMPERATURE0_LIMIT_MAX"), 1),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_RED,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.ERROR),
                temperatureAboveLimitTimeout, "CMU Mag RS temperature above limit", RsError.ERROR_TEMP_TOO_HIGH.value);

        // Same comparison and action as errorTemperatureAboveLimit, but a separate object, so its
        // timeout runs independently. It uses the hour-based cooldown parameter with the 60*60
        // factor.
        errorTemperatureAboveLimitCooldownTimeout = new CmuError(new SimpleFloatCheck((FloatParameter) configuration.getParameter("CMU_PT100_TEMPERATURE0"),
                ErrorCheckIfc.OkOperation.SMALLER_EQUAL, (FloatParameter) configuration.getParameter("CMU_RS_TEMPERATURE0_LIMIT_MAX"), 1),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_RED,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.ERROR),
                temperatureAboveLimitTimeoutCooldown, 60 * 60, "CMU Mag RS temperature above limit", RsError.ERROR_TEMP_TOO_HIGH.value);

        // Cooldown temperature group in the order sensor missing, below limit, then the cooldown
        // above-limit variant. The running group below reuses the same two first instances, so
        // those two error objects are shared by both trees.
        Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> ioTempErrorPriorityVectorCooldown;

        ioTempErrorPriorityVectorCooldown = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
        ioTempErrorPriorityVectorCooldown.add(errorTemperatureSensorMissing);
        ioTempErrorPriorityVectorCooldown.add(errorTemperatureBelowLimit);
        ioTempErrorPriorityVectorCooldown.add(errorTemperatureAboveLimitCooldownTimeout);

        cmuTempErrorsCooldown = new CmuDependentError(ioTempErrorPriorityVectorCooldown);
        // Wrapped in a set so that setCheckedErrors() can take the group out while the sensor is
        // disabled.
        cmuTempErrorsCooldownSet = new CmuErrorSet<RsSystemState, RsEmailHeader>(cmuTempErrorsCooldown);


        Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> ioTempErrorPriorityVectorRunning;

        ioTempErrorPriorityVectorRunning = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
        ioTempErrorPriorityVectorRunning.add(errorTemperatureSensorMissing);
        ioTempErrorPriorityVectorRunning.add(errorTemperatureBelowLimit);
        ioTempErrorPriorityVectorRunning.add(errorTemperatureAboveLimit);

        cmuTempErrorsRunning = new CmuDependentError(ioTempErrorPriorityVectorRunning);
        cmuTempErrorsRunningSet = new CmuErrorSet<RsSystemState, RsEmailHeader>(cmuTempErrorsRunning);


        // Cooldown I/O tree: the connection check comes first, followed by the temperature set,
        // which may be empty.
        Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> ioErrorPriorityVectorCooldown;

        ioErrorPriorityVectorCooldown = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
        ioErrorPriorityVectorCooldown.add(errorCmuConnectionMissing);
        ioErrorPriorityVectorCooldown.add(cmuTempErrorsCooldownSet);

        cmuIoErrorsCooldown = new CmuDependentError(ioErrorPriorityVectorCooldown);


        // Running I/O tree, built the same way but with the running temperature set.
        Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> ioErrorPriorityVectorRunning;

        ioErrorPriorityVectorRunning = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
        ioErrorPriorityVectorRunning.add(errorCmuConnectionMissing);
        ioErrorPriorityVectorRunning.add(cmuTempErrorsRunningSet);

        cmuIoErrorsRunning = new CmuDependentError(ioErrorPriorityVectorRunning);


        // Seeds the last-applied flag with the current value. The forced call below then applies
        // it whatever its value.
        lastCmuRsTempDisabled = disabledTSensors.cmuRsTempDisabled();

        // in case of a nonvol RS state (cooldown etc.): set disabled checks according to disabledTSensors immediately at start of the BFB
        // otherwise the setup of CmuErrorSets is deferred to the first loop
        setCheckedErrors(true);
    }

    /**
     * Maps a system state to the root of a check tree. ERROR shares the running tree and
     * COOLDOWN_ERROR shares the cooldown tree. STOPPED and POWER_FAILURE return null, so callers
     * must handle null. Any other state is logged and also yields null.
     */
    public CmuErrorIfc<RsSystemState, RsEmailHeader> getChecks(RsSystemState rsState) {

        CmuErrorIfc<RsSystemState, RsEmailHeader> checks = null;

        switch (rsState) {
            case STOPPED:
                checks = getStoppedChecks();
                break;
            case POWER_FAILURE:
                break;
            case ERROR:
            case RUNNING:
                checks = getRunningChecks();
                break;
            case COOLDOWN_ERROR:
            case COOLDOWN:
                checks = getCooldownChecks();
                break;
            default:
                BUtil.println("CmuIoBdChecks.getChecks(): undefined state: " + rsState);
        }

        return checks;
    }

    private CmuErrorIfc<RsSystemState, RsEmailHeader> getCooldownChecks() {
        return cmuIoErrorsCooldown;
    }

    private CmuErrorIfc<RsSystemState, RsEmailHeader> getRunningChecks() {
        return cmuIoErrorsRunning;
    }

    private CmuErrorIfc<RsSystemState, RsEmailHeader> getStoppedChecks() {
        return null;  // no checks (for errors) in this state
    }

    /**
     * Reports whether the connection error currently has a problem. setSensorStates() reads the
     * same error object.
     */
    public boolean cmuConnectionMissing() {
        return errorCmuConnectionMissing.hasProblemIndependentOfCheck();
    }

    /**
     * The disabled flag last applied to the temperature sets. It is written only by initialize()
     * and setCheckedErrors() and lets loop() skip the work when nothing changed.
     */
    boolean lastCmuRsTempDisabled;

    /**
     * Syncs the sets before publishing the state, so a disable toggle takes effect in the same
     * cycle.
     */
    @Override
    public void loop() {
        setCheckedErrors(false);
        setSensorStates();
    }

    /**
     * Connection loss outranks a missing sensor. For example, if both errors report a problem, the
     * state becomes NO_ADAPTER_CONNECTION. The state comes straight from the two error objects,
     * not from the trees.
     */
    private void setSensorStates() {
        if (errorCmuConnectionMissing.hasProblemIndependentOfCheck()) {
            magRsTempState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
        } else if (errorTemperatureSensorMissing.hasProblemIndependentOfCheck()) {
            magRsTempState.setValueAndUpdate(SensorState.NO_SENSOR_CONNECTION.value);
        } else {
            magRsTempState.setValueAndUpdate(SensorState.OK.value);
        }
    }

    /**
     * Acts only when the disabled flag changed or the call is forced. For example, a flag changing
     * from false to true removes both temperature groups, logs both trees and stores true, and the
     * next loop with true does nothing. Enabling adds the groups back.
     */
    private void setCheckedErrors(boolean initalialize) {

        boolean cmuRsTempDisabled = disabledTSensors.cmuRsTempDisabled();
        // The forced path runs even when the flag is unchanged, which is what applies the initial
        // value during initialize().
        if (cmuRsTempDisabled != lastCmuRsTempDisabled || initalialize) {
            BUtil.println("CMU Mag RS temp. sensor disabled: " + cmuRsTempDisabled);

            if (cmuRsTempDisabled) {
                cmuTempErrorsCooldownSet.remove(cmuTempErrorsCooldown);
                cmuTempErrorsRunningSet.remove(cmuTempErrorsRunning);
            } else {
                cmuTempErrorsCooldownSet.add(cmuTempErrorsCooldown);
                cmuTempErrorsRunningSet.add(cmuTempErrorsRunning);
            }
            BUtil.println("Cmu io bd cooldown checks:");
            BUtil.print(cmuIoErrorsCooldown.printChecks(""));
            BUtil.println("Cmu io bd running checks:");
            BUtil.print(cmuIoErrorsRunning.printChecks(""));

            // Updated last, after both sets and the log reflect the new value.
            lastCmuRsTempDisabled = cmuRsTempDisabled;
        }
    }

    /**
     * Keeps the configured timeout when it is longer. For example, 20 becomes 60 while 90 stays
     * 90.
     */
    @Override
    public void onBfbFirmwareDownload() {
        // extend the CMU connection timeout to at least one minute during the firmware download
        errorCmuConnectionMissing.setTemporaryTimeout(Math.max(cmuConnectionMissingTimeout.getValue(), 60));
    }
}
