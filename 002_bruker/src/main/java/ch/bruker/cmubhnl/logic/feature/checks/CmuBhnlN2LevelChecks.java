/*
 * Supervises the liquid-nitrogen level through three timed errors: a missing sensor adapter
 * connection, a level reading that fails an ORDINARY_NUMBER check, and a level below a
 * configurable minimum. The constructor registers the state display, the three timeouts and the
 * minimum in the Configuration. initialize then builds the errors from those parameters and from
 * readings looked up by name, so construction must come first. The errors are combined into one
 * dependent error that getN2Checks hands out, while loop derives the displayed sensor state from
 * the first two errors.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

import java.util.Vector;

public class CmuBhnlN2LevelChecks extends BhnlFeature {


    /**
     * Read-only, volatile enum limited to 0..3, with its four labels given in index order. It
     * holds NO_ADAPTER_CONNECTION until loop first writes a value.
     */
    private SimpleEnumParameter n2LevelState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value, 0, 3,
            new String[]{"ok", "no conn.", "no sensor", "n.a."}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    /**
     * Each timeout parameter is handed to its matching CmuError in initialize. All three are
     * registered with default 20, range 0 to 1000, step 1 and unit s.
     */
    private SimpleInt32Parameter ln2ConnectionMissingTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorLn2ConnectionMissing;

    private SimpleInt32Parameter n2LevelLimitMinTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorN2LevelBelowLimit;

    private SimpleInt32Parameter errorN2LevelSensorMissingTimeout;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorN2LevelSensorMissing;

    /**
     * Stays null until initialize runs, and is the only check this feature returns.
     */
    private CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> ln2LevelErrors;

    public CmuBhnlN2LevelChecks(Configuration config) {
        super(config);

        n2LevelState.setLogHeaderInfo(CmuGuiGroupDefinitions.N2Level.getGroupName(),
                CmuGuiGroupDefinitions.N2Level.CMU_N2_LEVEL_STATE.ordinal());
        config.addParameter("CMU_N2_LEVEL_STATE",n2LevelState, "N2 level state", "");

		ln2ConnectionMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        ln2ConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_LN2_CONNECTION_MISSING_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_LN2_CONNECTION_MISSING_TIMEOUT", ln2ConnectionMissingTimeout, "Ln2 sensor connection timeout", "s");

		// Kept local because later code uses only its key: initialize fetches it back as
		// CMU_MINIMUM_ALLOWED_N2_LEVEL, so the key here and that lookup must change together. Its
		// default is 60, its range is 0 to 100 in 0.1 steps, and its unit is percent.
		final FloatParameter n2LevelLimitMin = new SimpleFloatParameter(60, 0, 100, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        n2LevelLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_N2LEVEL_LIMIT_MIN.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_MINIMUM_ALLOWED_N2_LEVEL", n2LevelLimitMin, "Min. N2 level", "%");

		n2LevelLimitMinTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        n2LevelLimitMinTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_N2_LEVEL_LIMIT_MIN_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_N2_LEVEL_LIMIT_MIN_TIMEOUT", n2LevelLimitMinTimeout, "Min. N2 level timeout", "s");

        errorN2LevelSensorMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        errorN2LevelSensorMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(),
                CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT.ordinal(),
                Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT", errorN2LevelSensorMissingTimeout, "N2 level sensor missing timeout", "s");

    }

    /**
     * The N2 level checks of the BNL: adapter connection, then sensor, then level.
     */
    @Override
    public void initialize(Configuration config) {
        // CMU_LN2_SENSOR_AVAILABLE and CMU_N2_LEVEL must be registered as boolean and float
        // parameters before this runs, because a parameter of another type makes the cast throw
        // ClassCastException. All three errors carry the RUNNING N2 compound state.
        errorLn2ConnectionMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_LN2_SENSOR_AVAILABLE")),
                new CmuAction<BhnlCompoundState, CmuAction.BhnlEmailHeader>(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.BhnlEmailHeader.CALL_BRUKER,
                        CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
                        new BhnlCompoundState(CmuPublicDefinitions.BhnlN2State.RUNNING)),
                ln2ConnectionMissingTimeout, "Ln2 sensor adapter connection missing",
                CmuPublicDefinitions.BhnlError.WARNING_LN2_LEVEL_SENSOR_CONNECTION_MISSING.value);

        // The only severe error of the three. It passes while CMU_N2_LEVEL is greater than or
        // equal to the minimum, so with the default 60 a reading of 60 passes and 59.9 fails. It
        // uses the LN2_NEEDED header, a red LED and a true flag, where the two warnings use yellow
        // and false.
        errorN2LevelBelowLimit = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_N2_LEVEL"), OkOperation.GREATER_EQUAL,
                        (FloatParameter) config.getParameter("CMU_MINIMUM_ALLOWED_N2_LEVEL"), 1),
                new CmuAction<BhnlCompoundState, CmuAction.BhnlEmailHeader>(CmuAction.SeverityLevel.SEVERE_PROBLEM, CmuAction.BhnlEmailHeader.LN2_NEEDED,
                        CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                        new BhnlCompoundState(CmuPublicDefinitions.BhnlN2State.RUNNING)),
                n2LevelLimitMinTimeout, "N2 level below limit", CmuPublicDefinitions.BhnlError.ERROR_LN2_LEVEL_TOO_LOW.value);

        // Reads the same CMU_N2_LEVEL value but applies no threshold, so this error does not
        // depend on the configured minimum.
        errorN2LevelSensorMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_N2_LEVEL"), OkOperation.ORDINARY_NUMBER),
                new CmuAction<BhnlCompoundState, CmuAction.BhnlEmailHeader>(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.BhnlEmailHeader.CALL_BRUKER,
                        CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
                        new BhnlCompoundState(CmuPublicDefinitions.BhnlN2State.RUNNING)),
                errorN2LevelSensorMissingTimeout, "N2 level sensor missing",
                CmuPublicDefinitions.BhnlError.WARNING_LN2_LEVEL_SENSOR_MISSING.value);

        // The errors reach CmuDependentError in add order: connection, then sensor, then level.
        // Keep that order consistent with the precedence in setN2LevelSensorState.
        Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader>> ln2LevelErrorPriorityVector = new Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader>>();
        ln2LevelErrorPriorityVector.add(errorLn2ConnectionMissing);
        ln2LevelErrorPriorityVector.add(errorN2LevelSensorMissing);
        ln2LevelErrorPriorityVector.add(errorN2LevelBelowLimit);
        ln2LevelErrors = new CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(ln2LevelErrorPriorityVector);
    }

    @Override
    public void loop() {
        setN2LevelSensorState();
    }

    private void setN2LevelSensorState()
    {
        // The else-if chain gives the adapter connection precedence: if both errors report a
        // problem, the state shows NO_ADAPTER_CONNECTION. OK is written only when neither error
        // reports one, and the n.a. label is never set here.
        if (errorLn2ConnectionMissing.hasProblemIndependentOfCheck())
            n2LevelState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
        else if (errorN2LevelSensorMissing.hasProblemIndependentOfCheck())
            n2LevelState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
        else
            n2LevelState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
    }


    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getSystemChecks(CmuPublicDefinitions.BhnlSystemState state) {
        // This feature supplies no system or helium checks and returns null for every state.
        return null;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getN2Checks(CmuPublicDefinitions.BhnlN2State state) {
        // The same dependent error is returned whatever N2 state is passed.
        return ln2LevelErrors;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getHeChecks(CmuPublicDefinitions.BhnlHeState state) {
        return null;
    }

    @Override
    public void onBfbFirmwareDownload() {
        // Raises only the connection-missing timeout, and never lowers it: a configured 20 s
        // becomes 60, while 120 stays 120. The sensor and level timeouts are left unchanged.
        errorLn2ConnectionMissing.setTemporaryTimeout(Math.max(ln2ConnectionMissingTimeout.getValue(), 60));
    }
}
