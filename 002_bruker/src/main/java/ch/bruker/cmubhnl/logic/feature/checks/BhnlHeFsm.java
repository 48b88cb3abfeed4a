/*
 * Drives the helium side as a state machine. It publishes the state through the read-only
 * CMU_BHNL_HE_STATE parameter and switches the pressure regulator through CMU_CONTROLLER1_ENABLED.
 * The constructor registers parameters, and initialize must then run to look up the pressure
 * parameters and build one error set per He state from every component's getHeChecks.
 * doStateTransition picks the next state from the system state and the wished states. loop moves
 * COOLDOWN on to RUNNING once the pressure has stayed below setpoint for the cooldown extension,
 * and check evaluates the error set of the current state.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuActionIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class BhnlHeFsm {

    /**
     * Action read from stateTransitions; RUNNING never appears in the table, so the He state
     * reaches RUNNING only through loop().
     */
    private enum Transition {
        NO_OP,
        IDLE,
        COOLDOWN,
        COOLDOWN_ERROR,
        RUNNING,
        ERROR;
    }

    /**
     * Reset to IDLE by initialize; after that only setState changes it.
     */
    private CmuPublicDefinitions.BhnlHeState currentState = CmuPublicDefinitions.BhnlHeState.IDLE;
    /**
     * System state of the previous doStateTransition call, used to switch the regulator off only
     * when a non-operation system state is first entered.
     */
    private CmuPublicDefinitions.BhnlSystemState currentSystemState = CmuPublicDefinitions.BhnlSystemState.OPERATION;
    /**
     * One error set per He state, filled by initialize; check uses the set for currentState.
     */
    Map<CmuPublicDefinitions.BhnlHeState, CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader>> stateChecks;
    private SimpleInt32Parameter cooldownExtension;
    /**
     * Null until initialize, then disabled until loop sees the pressure below setpoint during
     * COOLDOWN.
     */
    private BPeriodicalWatchdog cooldownExtensionCounter = null;
    private EnumParameter bhnlHeState;
    EnumParameter hePressureState;
    FloatParameter hePressure;
    FloatParameter hePressureSetpoint;
    private BooleanParameter pressureRegulatorOn;
    // components
    private CmuBhnlIoBdChecks cmuIoBdChecks;

    public BhnlHeFsm(Configuration config) {
        // Default 10000, range 0 to 65000, stored non-volatile; loop reads it again before each
        // count.
        cooldownExtension = new SimpleInt32Parameter(10000, 0, 65000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        cooldownExtension.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_HE_COOLDOWN_EXTENSION.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_HE_COOLDOWN_EXTENSION", cooldownExtension, "He cooldown extension", "s");
        // Labels for values 0 to 4, the same values the stateTransitions rows and columns use.
        final String[] states = {"idle", "cooldown", "running", "cooldown error", "error"};
        bhnlHeState = new SimpleEnumParameter(CmuPublicDefinitions.BhnlHeState.IDLE.value, 0, 4, states, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        bhnlHeState.setLogHeaderInfo(CmuGuiGroupDefinitions.BhnlSystem.getGroupName(), CmuGuiGroupDefinitions.BhnlSystem.CMU_BHNL_HE_STATE.ordinal());
        config.addParameter("CMU_BHNL_HE_STATE", bhnlHeState, "Helium state", "");
    }

    // rows: current He state value, columns: wished He state value
    private final Transition[][] stateTransitions = {
                                                     /* from 0*/{Transition.NO_OP,    Transition.COOLDOWN, Transition.COOLDOWN,  Transition.COOLDOWN_ERROR, Transition.COOLDOWN_ERROR},
                                                     /*       1*/{Transition.IDLE, Transition.NO_OP, Transition.NO_OP, Transition.COOLDOWN_ERROR, Transition.COOLDOWN_ERROR},
                                                     /*       2*/{Transition.IDLE, Transition.NO_OP, Transition.NO_OP, Transition.COOLDOWN_ERROR, Transition.ERROR},
                                                     /*       3*/{Transition.IDLE, Transition.COOLDOWN, Transition.COOLDOWN, Transition.NO_OP, Transition.NO_OP},
                                                     /*       4*/{Transition.IDLE, Transition.COOLDOWN, Transition.COOLDOWN, Transition.COOLDOWN_ERROR, Transition.NO_OP}

    };

    /**
     * Must run before doStateTransition, check, loop or stopInstallation, which all use what is
     * set here. Each lookup is cast, so a parameter of another type throws ClassCastException.
     */
    public void initialize(Configuration config, Map<BhnlFeature.BhnlCheckFeatureEnum, BhnlFeature> components) {
        hePressureState = (EnumParameter) config.getParameter("CMU_HE_PRESSURE_STATE");
        hePressure = (FloatParameter) config.getParameter("CMU_HE_PRESSURE");
        hePressureSetpoint = (FloatParameter) config.getParameter("CMU_CONTROLLER1_SETPOINT");
        pressureRegulatorOn = (BooleanParameter) config.getParameter("CMU_CONTROLLER1_ENABLED");

        // Resets only the field; the published CMU_BHNL_HE_STATE keeps its old value until the
        // next setState.
        currentState = CmuPublicDefinitions.BhnlHeState.IDLE;

        // Takes the extension value current at this moment; loop reloads it before each count
        // anyway.
        cooldownExtensionCounter = new BPeriodicalWatchdog(cooldownExtension.getValue());
        cooldownExtensionCounter.disable();

        // Must be a CmuBhnlIoBdChecks, as loop and stopInstallation ask it whether the CMU
        // connection is missing.
        cmuIoBdChecks = (CmuBhnlIoBdChecks) components.get(BhnlFeature.BhnlCheckFeatureEnum.CMU_IO);

        stateChecks = new HashMap<>();

        for (final CmuPublicDefinitions.BhnlHeState state : CmuPublicDefinitions.BhnlHeState.values()) {

            final CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader> stateCheck = new CmuErrorSet<>();
            stateChecks.put(state, stateCheck);

            // Every component gets one add into each state's set, so a state's checks span all
            // components.
            for (final BhnlFeature check : components.values()) {
                stateCheck.add(check.getHeChecks(state));
            }

            BUtil.println("He " + state.name() + " checks");
            BUtil.print(stateCheck.printChecks(""));
        }
    }

    /**
     * Decides the next He state from the system state and the wished states, and switches the
     * pressure regulator on entering or leaving IDLE.
     */
    public void doStateTransition(Vector<BhnlCompoundState> wishedStates, CmuPublicDefinitions.BhnlSystemState newSystemState) {
        CmuPublicDefinitions.BhnlHeState newHeState = currentState;

        switch (newSystemState) {
            case OPERATION:
                // Runs on every OPERATION call while still IDLE, not only on entry.
                if (this.currentState == CmuPublicDefinitions.BhnlHeState.IDLE) {
                    pressureRegulatorOn.setValueAndUpdate(true);
                }

                // RUNNING is the floor: only a wished He state with a higher value replaces it,
                // and the highest value in wishedStates wins; null or empty keeps RUNNING.
                CmuPublicDefinitions.BhnlHeState wishedState = CmuPublicDefinitions.BhnlHeState.RUNNING;

                if (wishedStates != null && !wishedStates.isEmpty()) {
                    for (final BhnlCompoundState compoundState : wishedStates) {
                        if (compoundState.heState.value > wishedState.value) {
                            wishedState = compoundState.heState;
                        }
                    }
                }

                // Row is the current value, column the wished value; a value outside 0 to 4 throws
                // ArrayIndexOutOfBoundsException. E.g. row 2, column 4 gives ERROR, the only ERROR
                // cell, while rows 3 and 4 with column 1 or 2 give COOLDOWN, so leaving an error
                // state goes through COOLDOWN again.
                final Transition transition = stateTransitions[this.currentState.value][wishedState.value];

                switch (transition) {
                    case NO_OP:
                        break;
                    case IDLE:
                        pressureRegulatorOn.setValueAndUpdate(false);
                        newHeState = CmuPublicDefinitions.BhnlHeState.IDLE;
                        break;
                    case COOLDOWN:
                        // Disabling here makes loop start a fresh extension countdown for this
                        // cooldown.
                        cooldownExtensionCounter.disable();
                        newHeState = CmuPublicDefinitions.BhnlHeState.COOLDOWN;
                        break;
                    case COOLDOWN_ERROR:
                        newHeState = CmuPublicDefinitions.BhnlHeState.COOLDOWN_ERROR;
                        break;
                    case RUNNING:
                        newHeState = CmuPublicDefinitions.BhnlHeState.RUNNING;
                        break;
                    case ERROR:
                        newHeState = CmuPublicDefinitions.BhnlHeState.ERROR;
                        break;
                    default:
                        BUtil.println("BhnlHeFsms.doStateTransition(): unknown transition: " + transition);
                }
                break;
            case INSTALLATION:
            case STOPPED:
            case POWER_FAILURE:
                // Only on entering one of these system states, so repeated calls don't rewrite the
                // regulator parameter.
                if (this.currentSystemState != newSystemState) {
                    pressureRegulatorOn.setValueAndUpdate(false);
                }

                // Every non-operation system state forces He to IDLE whatever wishedStates holds.
                newHeState = CmuPublicDefinitions.BhnlHeState.IDLE;
                break;
            default:
                BUtil.println("BhnlHeFsm.getChecks(): unknown system state: " + newSystemState);
        }

        // Skipping an unchanged state avoids logging and rewriting the published parameter on
        // every call.
        if (this.currentState != newHeState) {
            setState(newHeState);
        }

        // Stored last so the next call compares against this call's system state.
        currentSystemState = newSystemState;
    }

    /**
     * Evaluates only the error set of the current He state for this loop id; when all its checks
     * pass the returned CombinedAction holds no action.
     */
    public CmuActionIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> check(int loopId) {
        final CombinedAction<BhnlCompoundState, CmuAction.BhnlEmailHeader> finalAction = new CombinedAction<>();

        CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader> checks;
        checks = stateChecks.get(currentState);

        // The set is reset if unused and updated for loopId before check, so the check sees this
        // loop's values.
        checks.resetIfUnused(loopId);
        checks.update(loopId);

        if (!checks.check(loopId)) {
            finalAction.addAction(checks.getAction());
        }

        return finalAction;
    }

    /**
     * Acts only in COOLDOWN, and only while the CMU connection is present and the pressure sensor
     * reads OK; otherwise the countdown pauses for that call.
     */
    public void loop() {
        if (currentState == CmuPublicDefinitions.BhnlHeState.COOLDOWN) {
            if (!cmuIoBdChecks.cmuConnectionMissing() && hePressureState.getValue() == CmuPublicDefinitions.SensorState.OK.value) {
                // Starts the countdown the first time pressure drops below setpoint; once enabled
                // it keeps counting even if pressure rises again, until a COOLDOWN transition
                // disables it.
                if (hePressure.getValue() < hePressureSetpoint.getValue() && !cooldownExtensionCounter.isEnabled()) {
                    cooldownExtensionCounter.enable();
                    BUtil.println("New He state: cooldown extension; he pressure: " + hePressure.getValue());
                }

                if (cooldownExtensionCounter.isEnabled()) {
                    // Reloaded each call so an edited CMU_BHNL_HE_COOLDOWN_EXTENSION takes effect
                    // on a countdown already running.
                    cooldownExtensionCounter.setTimeoutPeriods(cooldownExtension.getValue());

                    // A false result ends the extension and moves He to RUNNING; the counter
                    // itself stays enabled.
                    if (!cooldownExtensionCounter.countAndCheck()) {
                        BUtil.println("New He state: running; he pressure: " + hePressure.getValue());
                        setState(CmuPublicDefinitions.BhnlHeState.RUNNING);
                    }
                }
            }
        }
    }

    /**
     * True under the same conditions that start the cooldown extension in loop: connection
     * present, sensor OK and pressure below setpoint.
     */
    public boolean stopInstallation() {
        if (!cmuIoBdChecks.cmuConnectionMissing() && hePressureState.getValue() == CmuPublicDefinitions.SensorState.OK.value && hePressure.getValue() < hePressureSetpoint.getValue()) {
            return true;
        }

        return false;
    }

    /**
     * Updates the field and the published parameter together, so after initialize they stay in
     * step.
     */
    private void setState(CmuPublicDefinitions.BhnlHeState newState) {
        BUtil.println("Bhnl He state transition from " + currentState + " to " + newState);
        this.currentState = newState;
        bhnlHeState.setValueAndUpdate(currentState.value);
    }

}
