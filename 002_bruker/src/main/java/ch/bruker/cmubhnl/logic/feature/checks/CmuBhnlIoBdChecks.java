/*
 * Supervises the CMU IO board connection for a BHNL system and mirrors the result onto three
 * read-only sensor state parameters. The constructor registers those sensor states and a
 * connection timeout in the configuration. initialize, which must run before loop or
 * cmuConnectionMissing, builds one connection error from the CMU_IO_BOARD_AVAILABLE flag. It wraps
 * that error in a single dependent error that serves every N2 and He cooldown and running state.
 * Each loop call writes the error's current result to the sensor states, and a firmware download
 * raises the error's timeout temporarily.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * the possible error conditions that can be checked on the IoBd are here.
 *
 */
public final class CmuBhnlIoBdChecks extends BhnlFeature {

    private SimpleInt32Parameter cmuConnectionMissingTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorCmuConnectionMissing;
    
    private SimpleInt32Parameter temperatureBelowLimitTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorTemperatureBelowLimit;
    private SimpleInt32Parameter temperatureAboveLimitTimeout;
    private SimpleInt32Parameter temperatureAboveLimitTimeoutCooldown;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorTemperatureAboveLimit;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorTemperatureAboveLimitCooldownTimeout;
    private SimpleInt32Parameter temperatureSensorMissingTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorTemperatureSensorMissing;
    
    private SimpleInt32Parameter heaterPowerBelowLimitTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeaterPowerBelowLimit;
    private SimpleInt32Parameter heaterPowerAboveLimitTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeaterPowerAboveLimit;

    private SimpleInt32Parameter hePressureSensorMissingTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorPressureSensorMissing;
    private SimpleInt32Parameter hePressureSensorMissingTimeoutOff;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorPressureSensorMissingOff;

    private SimpleInt32Parameter hePressureBelowLimitTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHePressureBelowLimit;
    private SimpleInt32Parameter hePressureBelowLimitTimeoutOff;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHePressureBelowLimitOff;
    private SimpleInt32Parameter hePressureAboveLimitTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHePressureAboveLimit;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHePressureAboveLimitCooldown;
    private SimpleInt32Parameter hePressureAboveLimitTimeoutCooldown;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorPressureAboveLimitCooldownTimeout;
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuRsTempErrorsCooldown;
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuRsTempErrorsRunning;
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuIoRsErrorsCooldown;
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuIoRsErrorsRunning;
    private CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuRsTempErrorsCooldownSet;
    private CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuRsTempErrorsRunningSet;
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuIoHeErrorsCooldown;
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> cmuIoHeErrorsRunning;

    /**
     * Starts as NO_ADAPTER_CONNECTION, so readers see no connection until the first loop call;
     * values run from 0 to 3, one for each of the four labels, and the parameter is volatile and
     * read-only.
     */
    private SimpleEnumParameter hePressureState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value, 0, 3, new String[]{"ok", "no conn.", "no sensor", "n.a."}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    private SimpleEnumParameter n2PressureState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value, 0, 3, new String[]{"ok", "no conn.", "no sensor", "n.a."}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    private SimpleEnumParameter coolerTempState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value, 0, 3, new String[]{"ok", "no conn.", "no sensor", "n.a."}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);

    public CmuBhnlIoBdChecks(Configuration config) {
        super(config);
        hePressureState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_HE_PRESSURE_STATE.ordinal());
        config.addParameter("CMU_HE_PRESSURE_STATE", hePressureState, "He pressure sensor state", "");
        // The N2 pressure regulator and FSM read these two, as in the BNL.
        n2PressureState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_N2_PRESSURE_STATE.ordinal());
        // The key is CMU_N2PRESSURE_STATE, with no underscore between N2 and PRESSURE as the He
        // key has, so lookups must use it exactly as written.
        config.addParameter("CMU_N2PRESSURE_STATE", n2PressureState, "N2 pressure sensor state", "");
        coolerTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_PT100_TEMPERATURE0_STATE.ordinal());
        config.addParameter("CMU_PT100_TEMPERATURE0_STATE", coolerTempState, "Cooler temp. sensor state", "");

        // Defaults to 120 s and is limited to 0 to 1000; it is non-volatile and protected, and
        // changes are event-logged under the supervision group.
        cmuConnectionMissingTimeout = new SimpleInt32Parameter(120, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        cmuConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_CMU_CONNECTION_MISSING_TIMEOUT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_CMU_CONNECTION_MISSING_TIMEOUT", cmuConnectionMissingTimeout, "CMU connection timeout", "s");
    }

    /**
     * The CMU IO board's connection is checked, as in the RZ; this class has no limits for the
     * board's sensors, so the N2 and He checks are the connection check alone.
     */
    @Override
    public void initialize(Configuration config) {
        // CMU_IO_BOARD_AVAILABLE must already be in the configuration as a BooleanParameter when
        // initialize runs, or the cast fails. The action carries PROBLEM severity, the NO_CMU_CONN
        // mail header and a STOPPED system state. The error uses the timeout registered in the
        // constructor.
        errorCmuConnectionMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_IO_BOARD_AVAILABLE")),
                new CmuAction<BhnlCompoundState, CmuAction.BhnlEmailHeader>(CmuAction.SeverityLevel.PROBLEM, CmuAction.BhnlEmailHeader.NO_CMU_CONN,
                        CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                        new BhnlCompoundState(CmuPublicDefinitions.BhnlSystemState.STOPPED)),
                cmuConnectionMissingTimeout, "CMU connection missing", CmuPublicDefinitions.BhnlError.ERROR_CMU_CONNECTION_MISSING.value);
        Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader>> errors = new Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader>>();
        errors.add(errorCmuConnectionMissing);
        // One dependent error wraps the single connection error, and all four cooldown and running
        // slots for N2 and He point to this same instance. Every active state therefore returns
        // identical checks, and any change to the object affects all of them.
        cmuIoRsErrorsCooldown = new CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(errors);
        cmuIoRsErrorsRunning = cmuIoRsErrorsCooldown;
        cmuIoHeErrorsCooldown = cmuIoRsErrorsCooldown;
        cmuIoHeErrorsRunning = cmuIoRsErrorsCooldown;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getN2Checks(CmuPublicDefinitions.BhnlN2State state) {
        // IDLE and any unexpected state keep null, so no checks are returned for them; the default
        // branch only logs the state.
        CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> errors = null;

        switch (state) {
        case IDLE:
            break;

        case COOLDOWN:
        case COOLDOWN_ERROR:
            errors = getCooldownRsChecks();
            break;

        case RUNNING:
        case ERROR:
            errors = getRunningRsChecks();
            break;

        default:
            BUtil.println("CmuIoBdChecks.getRsChecks(): undefined state: " + state);
            break;
        }

        return errors;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getHeChecks(CmuPublicDefinitions.BhnlHeState state) {
        // Same mapping as for N2: cooldown states get the cooldown checks, running and error
        // states get the running checks, and IDLE and unknown states get null.
        CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> errors = null;

        switch (state) {
        case IDLE:
            break;

        case COOLDOWN:
        case COOLDOWN_ERROR:
            errors = getCooldownHeChecks();
            break;

        case RUNNING:
        case ERROR:
            errors = getRunningHeChecks();
            break;

        default:
            BUtil.println("CmuIoBdChecks.getHeChecks(): undefined state: " + state);
            break;
        }

        return errors;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getSystemChecks(CmuPublicDefinitions.BhnlSystemState state) {
        // This feature supplies no system-state checks; every state gets null.
        return null;
    }

    /**
     * Each of the four getters below returns the shared instance built in initialize, so all of
     * them return null until initialize has run.
     */
    private CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getCooldownRsChecks() {
        return cmuIoRsErrorsCooldown;
    }

    private CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getRunningRsChecks() {
        return cmuIoRsErrorsRunning;
    }

    private CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getCooldownHeChecks() {
        return cmuIoHeErrorsCooldown;
    }

    private CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getRunningHeChecks() {
        return cmuIoHeErrorsRunning;
    }

    /**
     * Reports the connection error's problem state regardless of its check. The field is set only
     * in initialize, so calling this earlier throws a NullPointerException.
     */
    public boolean cmuConnectionMissing() {
        return errorCmuConnectionMissing.hasProblemIndependentOfCheck();
    }

    @Override
    public void loop() {
        setCheckedErrors(false);
        // Must run after initialize, since setSensorStates reads the connection error.
        setSensorStates();
    }

    /**
     * A missing CMU connection shows on all three sensor states.
     */
    private void setSensorStates() {
        // Only OK or NO_ADAPTER_CONNECTION is written here; this class never sets the "no sensor"
        // or "n.a." values.
        int state = errorCmuConnectionMissing.hasProblemIndependentOfCheck()
                ? CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value : CmuPublicDefinitions.SensorState.OK.value;
        hePressureState.setValueAndUpdate(state);
        n2PressureState.setValueAndUpdate(state);
        coolerTempState.setValueAndUpdate(state);
    }

    private void setCheckedErrors(boolean force) {
    }

    /**
     * Example: a configured timeout of 120 s stays 120 s, while 30 s is raised to 60 s. This code
     * leaves the parameter value unchanged and sets only the error's temporary timeout.
     */
    @Override
    public void onBfbFirmwareDownload() {
        // during firmware download the connection timeout is at least 60 s
        errorCmuConnectionMissing.setTemporaryTimeout(Math.max(cmuConnectionMissingTimeout.getValue(), 60));
    }
}
