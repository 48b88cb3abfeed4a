/*
 * Supervises the CMU IO board and the vacuum sensor connected through it. The constructor
 * registers a read-only vacuum sensor state, three timeouts in seconds and a maximum vacuum
 * pressure with the configuration. initialize then builds three errors from the
 * CMU_IO_BOARD_AVAILABLE and CMU_VACUUM parameters and nests them into one dependent error.
 * getChecks returns that dependent error, and loop derives the vacuum state from it. The error
 * fields stay null until initialize has run, so cmuConnectionMissing, loop and
 * onBfbFirmwareDownload must only be called after initialize.
 */
package ch.bruker.cmucf.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

import java.util.Vector;

public final class CmuCfIoBdChecks extends CfFeature {
    // The three error instances owned and setup by this feature
    private SimpleInt32Parameter cmuConnectionMissingTimeout;
    /**
     * Assigned only in initialize. Until then this field is null, and cmuConnectionMissing,
     * setSensorStates and onBfbFirmwareDownload would throw a NullPointerException.
     */
    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorCmuConnectionMissing;

    private SimpleInt32Parameter vacuumSensorMissingTimeout;
    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorVacuumSensorMissing;

    private SimpleInt32Parameter vacuumAboveLimitTimeout;
    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorVacuumAboveLimit;

    // the depending error cmuIoErrors cumulates all errors owned by this feature
    // (errors defined above) and is handed out by getChecks
    private CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> cmuIoErrors;

    public CmuCfIoBdChecks(Configuration config) {
        super(config);

        // The state starts as "no conn." (NO_ADAPTER_CONNECTION) and accepts 0..3 to match the
        // four labels. It is volatile and read-only because setSensorStates recomputes it on every
        // loop pass. It is assigned here even though the final field is declared further down,
        // which Java allows as long as every constructor assigns it.
        vacuumState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value, 0, 3,
                new String[]{"ok", "no conn.", "no sensor", "n.a."},
                Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        vacuumState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.CMU_EXTERNAL_SENSOR_STATE);
        config.addParameter("CMU_VACUUM_STATE", vacuumState, "Vacuum sensor state", "");

        // CMU connection missing
        cmuConnectionMissingTimeout = new SimpleInt32Parameter(120, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        // The default is 120 s, with a range of 0..1000 s in steps of 1. It is non-volatile and
        // protected, so a user setting survives a restart. onBfbFirmwareDownload also reads this
        // value.
        cmuConnectionMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_CMU_CONNECTION_MISSING_TIMEOUT,
                Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CF_CMU_CONNECTION_MISSING_TIMEOUT", cmuConnectionMissingTimeout,
                "CMU connection timeout", "s");

        // Vacuum missing check
        vacuumSensorMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        // The vacuum sensor missing timeout defaults to 20 s, with the same 0..1000 s range.
        vacuumSensorMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_VAC_SENSOR_MISSING_TIMEOUT,
                Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CF_VACUUM_MISSING_TIMEOUT", vacuumSensorMissingTimeout,
                "Vacuum sensor missing timeout", "s");

        // The limit is kept only as a local variable. initialize looks it up again by the name
        // "CMU_CF_VACUUM_LIMIT_MAX", so the name in addParameter and the name in that lookup must
        // stay identical. The default is 1e-5 mbar, within a range of 1e-7..10 mbar in steps of
        // 1e-7.
        FloatParameter vacuumLimitMax = new SimpleFloatParameter(1e-5f, 1e-7f, 1e+1f, 1e-7f,
                Parameter.ParameterStorageClass.NON_VOLATILE, ".1e", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        vacuumLimitMax.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_VACUUM_LIMIT_MAX,
                Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CF_VACUUM_LIMIT_MAX", vacuumLimitMax,
                "Vacuum max.", "mbar");

        // Vacuum above check
        vacuumAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1,
                Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        vacuumAboveLimitTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_VACUUM_BELOW_LIMIT_TIMEOUT,
                Parameter.ParameterLogType.EVENT_LOGGED);
        // The above-limit error waits this many seconds, 20 by default, before it is raised.
        config.addParameter("CMU_CF_VACUUM_LIMIT_MAX_TIMEOUT", vacuumAboveLimitTimeout,
                "Vacuum pressure max. timeout", "s");
    }    // CmuCfIoBdChecks constructor

    /**
     * initialize
     *
     * @param config Configuration - parameter administration of the CMU
     */
    public void initialize(Configuration config) {
        // cmu connection missing
        errorCmuConnectionMissing = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_IO_BOARD_AVAILABLE")),
                new CmuAction(CmuAction.CfEmailHeader.NO_CMU_CONN,
                        CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.ON, CmuPublicDefinitions.CfSystemState.ERROR),
                cmuConnectionMissingTimeout, "CMU connection missing",
                CmuPublicDefinitions.CfError.ERROR_CMU_CONNECTION_MISSING.value);

        // vacuum sensor missing
        errorVacuumSensorMissing = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_VACUUM"),
                        ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                new CmuAction(CmuAction.CfEmailHeader.VAC_SENS_MISSING,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.OFF, CmuPublicDefinitions.CfSystemState.ERROR),
                vacuumSensorMissingTimeout, "Vacuum sensor missing",
                CmuPublicDefinitions.CfError.ERROR_VAC_SENSOR_MISSING.value);

        // vacuum above limit
        errorVacuumAboveLimit = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_VACUUM"),
                        ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                        (FloatParameter) config.getParameter("CMU_CF_VACUUM_LIMIT_MAX"),
                        0.3e-6f),
                new CmuAction(CmuAction.CfEmailHeader.VAC_PRESS_HIGH,
                        CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.ON, CmuPublicDefinitions.CfSystemState.ERROR),
                vacuumAboveLimitTimeout, "Vacuum above limit",
                CmuPublicDefinitions.CfError.ERROR_VAC_PRESS_TOO_HIGH.value);

        // The two vacuum errors are grouped into one dependent error, which then sits as a single
        // entry in the overall list below.
        Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ioVacuumErrorPriorityVector =
                new Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>>();
        // Sensor-missing is added ahead of above-limit. If CMU_VACUUM carries no ordinary number,
        // the missing sensor is therefore listed first rather than a pressure violation.
        ioVacuumErrorPriorityVector.add(errorVacuumSensorMissing);
        ioVacuumErrorPriorityVector.add(errorVacuumAboveLimit);
        CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> cmuVacuumErrors =
                new CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(ioVacuumErrorPriorityVector);

        // all CMU IO Board errors
        Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> ioErrorPriorityVector =
                new Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>>();
        // The connection error comes first, and the whole vacuum group follows as one element. A
        // lost IO board is therefore ranked above both vacuum errors.
        ioErrorPriorityVector.add(errorCmuConnectionMissing);
        ioErrorPriorityVector.add(cmuVacuumErrors);
        // This object is built once here, so every getChecks call outside POWER_FAILURE returns
        // the same instance with its accumulated state.
        cmuIoErrors =
                new CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(ioErrorPriorityVector);
    }

    /**
     * getChecks is required by the feature interface to be queried by the FeatureManager
     *
     * @param systemState current system state
     * @return cmuIoErrors or null
     */
    public CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> getChecks(CmuPublicDefinitions.CfSystemState systemState) {
        // During POWER_FAILURE, null is returned, so no IO board or vacuum errors are supervised.
        // Every other state gets cmuIoErrors, which is still null if initialize has not run yet.
        CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errors = null;
        switch (systemState) {
            case POWER_FAILURE:
                errors = null;
                break;

            default:
                errors = cmuIoErrors;
                break;
        }
        return errors;
    }

    public boolean cmuConnectionMissing() {
        return errorCmuConnectionMissing.hasProblemIndependentOfCheck();
    }

    // Vacuum sensor state
    private final SimpleEnumParameter vacuumState;

    public void loop() {
        setSensorStates();
    }

    private void setSensorStates() {

        // The checks run in order, so a missing board connection takes precedence. With both the
        // connection and the sensor missing, the state becomes NO_ADAPTER_CONNECTION. A vacuum
        // above the limit does not change this state, which stays OK.
        if (errorCmuConnectionMissing.hasProblemIndependentOfCheck())
            vacuumState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
        else if (errorVacuumSensorMissing.hasProblemIndependentOfCheck()) {
            vacuumState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
        } else
            vacuumState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
    }

    /**
     * The configured parameter itself is left unchanged; only the error gets a temporary timeout.
     * For example, a configured 120 s stays 120 s, while a configured 30 s is raised to 60 s.
     */
    public void onBfbFirmwareDownload() {
        // Temporarily extend the connection timeout to at least 60 s
        errorCmuConnectionMissing.setTemporaryTimeout(
                Math.max(cmuConnectionMissingTimeout.getValue(), 60));
    }
}
