package ch.bruker.cmurz.logic.feature.checks;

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

/**
 * Helium state machine: picks the he state from the system state and the wished compound states,
 * drives the pressure regulator and the cooldown extension, and runs the checks of the current
 * state.
 */
public final class RzHeFsm {

  private CmuPublicDefinitions.RzHeState currentState = CmuPublicDefinitions.RzHeState.IDLE;

  private CmuPublicDefinitions.RzSystemState currentSystemState =
      CmuPublicDefinitions.RzSystemState.OPERATION;
  /**
   * Map containing the aggregated checks from the other feature handlers:
   *
   * <ul>
   *   <li>map key : he state
   *   <li>map value : error set
   * </ul>
   */
  Map<CmuPublicDefinitions.RzHeState, CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader>>
      stateChecks;

  private SimpleInt32Parameter cooldownExtension;

  // Counts the cooldown extension time.
  // It is enabled when the he pressure is below the setpoint while in cooldown state
  private BPeriodicalWatchdog cooldownExtensionCounter = null;

  private EnumParameter rzHeState;

  EnumParameter hePressureState;

  FloatParameter hePressure;

  FloatParameter hePressureSetpoint;

  FloatParameter hePressureLowestMinimum;

  private BooleanParameter pressureRegulatorOn;

  private CmuRzIoBdChecks cmuIoBdChecks;

  // Priority of the he states; a higher value wins when choosing the wished state
  private HashMap<CmuPublicDefinitions.RzHeState, Integer> stateOrder = new HashMap<>();

  private enum Transition {
    NO_OP,
    IDLE,
    COOLDOWN,
    COOLDOWN_ERROR,
    RUNNING,
    ERROR,
    SWEEP,
    SWEEP_ERROR
  }

  // matrix containing the transitions for the he state:
  // 1st index: source, 2nd index: target
  private Transition[][] stateTransitions = {
    {
      Transition.NO_OP,
      Transition.COOLDOWN,
      Transition.COOLDOWN,
      Transition.COOLDOWN_ERROR,
      Transition.COOLDOWN_ERROR,
      Transition.SWEEP,
      Transition.SWEEP_ERROR
    },
    {
      Transition.IDLE,
      Transition.NO_OP,
      Transition.NO_OP,
      Transition.COOLDOWN_ERROR,
      Transition.COOLDOWN_ERROR,
      Transition.SWEEP,
      Transition.SWEEP_ERROR
    },
    {
      Transition.IDLE,
      Transition.NO_OP,
      Transition.NO_OP,
      Transition.COOLDOWN_ERROR,
      Transition.ERROR,
      Transition.SWEEP,
      Transition.SWEEP_ERROR
    },
    {
      Transition.IDLE,
      Transition.COOLDOWN,
      Transition.COOLDOWN,
      Transition.NO_OP,
      Transition.NO_OP,
      Transition.SWEEP_ERROR,
      Transition.SWEEP_ERROR
    },
    {
      Transition.IDLE,
      Transition.COOLDOWN,
      Transition.COOLDOWN,
      Transition.COOLDOWN_ERROR,
      Transition.NO_OP,
      Transition.SWEEP_ERROR,
      Transition.SWEEP_ERROR
    },
    {
      Transition.IDLE,
      Transition.COOLDOWN,
      Transition.COOLDOWN,
      Transition.SWEEP_ERROR,
      Transition.SWEEP_ERROR,
      Transition.NO_OP,
      Transition.SWEEP_ERROR
    },
    {
      Transition.IDLE,
      Transition.NO_OP,
      Transition.COOLDOWN,
      Transition.NO_OP,
      Transition.NO_OP,
      Transition.SWEEP,
      Transition.NO_OP
    }
  };

  public RzHeFsm(final Configuration config) {

    // building the state order hashmap:
    stateOrder.put(CmuPublicDefinitions.RzHeState.IDLE, 0);
    stateOrder.put(CmuPublicDefinitions.RzHeState.COOLDOWN, 1);
    stateOrder.put(CmuPublicDefinitions.RzHeState.RUNNING, 2);
    stateOrder.put(CmuPublicDefinitions.RzHeState.COOLDOWN_ERROR, 3);
    stateOrder.put(CmuPublicDefinitions.RzHeState.SWEEP, 4);
    stateOrder.put(CmuPublicDefinitions.RzHeState.SWEEP_ERRORR, 5);
    stateOrder.put(CmuPublicDefinitions.RzHeState.ERROR, 6);

    // The cooldown extension parameter
    cooldownExtension =
        new SimpleInt32Parameter(
            10000,
            0,
            65000,
            1,
            Parameter.ParameterStorageClass.NON_VOLATILE,
            "",
            Parameter.ParameterAccessLevel.PAR_PROTECTED);
    cooldownExtension.setLogHeaderInfo(
        CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_COOLDOWN_EXTENSION,
        Parameter.ParameterLogType.EVENT_LOGGED);
    // Default 10000, range 0 to 65000 in steps of 1, unit s, kept non-volatile.
    config.addParameter("CMU_RZ_COOLDOWN_EXTENSION", cooldownExtension, "He cooldown extension", "s");

    // The he state:
    String[] states = {"idle", "cooldown", "running", "cooldown error", "error", "sweep", "sweep error"};
    // The read-only range 0 to 6 covers the seven labels. The value is written only through
    // setState().
    rzHeState =
        new SimpleEnumParameter(
            CmuPublicDefinitions.RzHeState.IDLE.value,
            0,
            6,
            states,
            Parameter.ParameterStorageClass.VOLATILE,
            "",
            Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    rzHeState.setLogHeaderInfo(CmuGuiGroupDefinitions.RzSystem.CMU_RZ_HE_STATE);
    config.addParameter("CMU_RZ_HE_STATE", rzHeState, "Helium state", "");
  }

  public void initialize(
      final Configuration config, final Map<RzFeature.RzCheckFeatureEnum, RzFeature> components) {

    // config values:

    this.hePressureState = (EnumParameter) config.getParameter("CMU_HE_PRESSURE_STATE");

    this.hePressure = (FloatParameter) config.getParameter("CMU_HE_PRESSURE");

    this.hePressureSetpoint = (FloatParameter) config.getParameter("CMU_CONTROLLER1_SETPOINT");

    this.hePressureLowestMinimum =
        (FloatParameter) config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF");

    this.pressureRegulatorOn = (BooleanParameter) config.getParameter("CMU_CONTROLLER1_ENABLED");

    // Initial internal state must correspond to the initial parameter value:
    this.currentState = CmuPublicDefinitions.RzHeState.IDLE;

    // Created disabled. It runs only after loop() sees the pressure below the setpoint while in
    // cooldown.
    cooldownExtensionCounter = new BPeriodicalWatchdog(this.cooldownExtension.getValue());
    cooldownExtensionCounter.disable();

    // Get the CMU IO board checks:
    cmuIoBdChecks = (CmuRzIoBdChecks) components.get(RzFeature.RzCheckFeatureEnum.CMU_IO);

    stateChecks = new HashMap<>();

    // Loop over all possible he states:
    for (final CmuPublicDefinitions.RzHeState state : CmuPublicDefinitions.RzHeState.values()) {
      // Create the he checks for one of the he states:
      CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> stateCheck = new CmuErrorSet<>();
      stateChecks.put(state, stateCheck);

      // create the corresponding error set for the actual state:
      for (final RzFeature check : components.values()) {
        stateCheck.add(check.getHeChecks(state));
      }

      // Write out the error set:
      BUtil.println("He " + state.name() + " checks");
      BUtil.print(stateCheck.printChecks(""));
    }
  }

  private int getStateOrder(final CmuPublicDefinitions.RzHeState state) {
    // Unboxing throws a NullPointerException for a state not put into stateOrder, so every wished
    // he state needs an entry.
    return stateOrder.get(state);
  }

  public void doStateTransition(
      Vector<RzCompoundState> wishedStates, final CmuPublicDefinitions.RzSystemState newSystemState) {

    CmuPublicDefinitions.RzHeState newHeState = currentState;
    switch (newSystemState) {
      case SWEEP:
      case OPERATION:
        {
          // turn on the Controller1 (He-pressure-sensor) if the He-state is idle
          if (currentState == CmuPublicDefinitions.RzHeState.IDLE) {
            pressureRegulatorOn.setValueAndUpdate(true);
          }
          // the wished state with the highest order wins
          CmuPublicDefinitions.RzHeState wishedState = CmuPublicDefinitions.RzHeState.RUNNING;
          if (newSystemState == CmuPublicDefinitions.RzSystemState.SWEEP) {
            wishedState = CmuPublicDefinitions.RzHeState.SWEEP;
          }
          if (wishedStates != null && !wishedStates.isEmpty()) {
            for (final RzCompoundState compoundState : wishedStates) {
              // The strict comparison keeps the first of equal priorities. Example: in OPERATION a
              // cooldown error wish (3) beats RUNNING (2), but in SWEEP it loses to SWEEP (4).
              // Only a sweep error (5) or error (6) wish overrides sweep.
              if (getStateOrder(compoundState.heState) > getStateOrder(wishedState)) {
                wishedState = compoundState.heState;
              }
            }
          }
          // Rows and columns are addressed by RzHeState.value, so the matrix order has to follow
          // those values, as the constructor labels do: idle, cooldown, running, cooldown error,
          // error, sweep, sweep error. No entry yields RUNNING. From idle a running wish gives
          // COOLDOWN, and from cooldown it gives NO_OP, so running is reached only through loop().
          Transition transition = stateTransitions[currentState.value][wishedState.value];
          switch (transition) {
            case NO_OP:
              {
                break;
              }
            case IDLE:
              {
                // turn off the Controller1 (He-pressure-sensor) if the state is idle
                pressureRegulatorOn.setValueAndUpdate(false);
                newHeState = CmuPublicDefinitions.RzHeState.IDLE;
                break;
              }
            case COOLDOWN:
              {
                // Disabled so that loop() sees the counter off and starts a new extension after
                // the pressure drops below the setpoint again.
                cooldownExtensionCounter.disable();
                newHeState = CmuPublicDefinitions.RzHeState.COOLDOWN;
                break;
              }
            case COOLDOWN_ERROR:
              {
                newHeState = CmuPublicDefinitions.RzHeState.COOLDOWN_ERROR;
                break;
              }
            case RUNNING:
              {
                newHeState = CmuPublicDefinitions.RzHeState.RUNNING;
                break;
              }
            case ERROR:
              {
                newHeState = CmuPublicDefinitions.RzHeState.ERROR;
                break;
              }
            case SWEEP:
              {
                newHeState = CmuPublicDefinitions.RzHeState.SWEEP;
                break;
              }
            case SWEEP_ERROR:
              {
                newHeState = CmuPublicDefinitions.RzHeState.SWEEP_ERRORR;
                break;
              }
            default:
              {
                BUtil.println("RzHeFsms.doStateTransition(): unknown transition: " + transition);
              }
          }
          break;
        }
      case INSTALLATION:
      case STOPPED:
      case POWER_FAILURE:
        {
          // turn off the Controller1 (He-pressure-sensor) when the system state changes
          // into one of these states:
          if (currentSystemState != newSystemState) {
            pressureRegulatorOn.setValueAndUpdate(false);
          }
          newHeState = CmuPublicDefinitions.RzHeState.IDLE;
          break;
        }

      default:
        {
          BUtil.println("RzHeFsm.getChecks(): unknown system state: " + newSystemState);
        }
    }

    // The parameter and the log are touched only on an actual change.
    if (currentState != newHeState) {
      setState(newHeState);
    }
    // finally store the new system state
    currentSystemState = newSystemState;
  }

  public CmuActionIfc<RzCompoundState, CmuAction.RzEmailHeader> check(final int loopId) {
    final CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction =
        new CombinedAction<>();
    // stateChecks is filled by initialize(), which must run before the first check.
    final CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> checks = stateChecks.get(currentState);
    checks.resetIfUnused(loopId);
    checks.update(loopId);
    if (!checks.check(loopId)) {
      finalAction.addAction(checks.getAction());
    }
    // The combined action stays empty when the checks of the current state pass.
    return finalAction;
  }

  public void loop() {
    // check if the he pressure is ok and below the setpoint.

    if (currentState == CmuPublicDefinitions.RzHeState.COOLDOWN) {
      // check if the cmu connection is missing:
      if (!cmuIoBdChecks.cmuConnectionMissing()) {
        // in this case only detect below setpoint
        // if the sensor is ok:
        if (hePressureState.getValue() == CmuPublicDefinitions.SensorState.OK.value) {
          if (hePressure.getValue() < hePressureSetpoint.getValue()) {
            // the counter has to be started:
            if (!cooldownExtensionCounter.isEnabled()) {
              cooldownExtensionCounter.enable();
              BUtil.println("New He state: cooldown extension" + "; he pressure: " + hePressure.getValue());
            }
          }
          // check if the cooldownextension has already started:
          if (cooldownExtensionCounter.isEnabled()) {
            /*
             * maybe the cooldownExtension time has
             * changed in between: Set the actual value into the
             * counter but don't reset it:
             */
            cooldownExtensionCounter.setTimeoutPeriods(cooldownExtension.getValue());

            // switch to running state:
            if (!cooldownExtensionCounter.countAndCheck()) {
              BUtil.println("New He state: running" + "; he pressure: " + hePressure.getValue());
              setState(CmuPublicDefinitions.RzHeState.RUNNING);
            }
          }
        }
      }
    }
  }

  public boolean isHePressureBelowSetpoint() {
    // check if the he pressure is below the setpoint
    boolean belowSetpoint = false;
    // check if the cmu connection is missing:
    if (!cmuIoBdChecks.cmuConnectionMissing()) {
      // only detect below setpoint if the sensor is ok:
      if (hePressureState.getValue() == CmuPublicDefinitions.SensorState.OK.value) {
        // A pressure equal to the setpoint is not below it. With a missing connection or a sensor
        // that is not OK the answer is false, so an unknown pressure never counts as below.
        if (hePressure.getValue() < hePressureSetpoint.getValue()) {
          belowSetpoint = true;
        }
      }
    }

    return belowSetpoint;
  }

  public boolean stopInstallation() {
    // check if the installation has to be stopped:
    // check if the cmu connection is missing:
    if (!cmuIoBdChecks.cmuConnectionMissing()) {
      // only detect below the lowest minimum if the sensor is ok:
      if (hePressureState.getValue() == CmuPublicDefinitions.SensorState.OK.value) {
        // True only with a connection, an OK sensor and a pressure strictly below
        // CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF.
        if (hePressure.getValue() < hePressureLowestMinimum.getValue()) {
          return true;
        }
      }
    }
    return false;
  }

  private void setState(final CmuPublicDefinitions.RzHeState newState) {
    // store new state in the state parameter
    BUtil.println("Rz He state transition from " + this.currentState + " to " + newState);
    this.currentState = newState;
    rzHeState.setValueAndUpdate(currentState.value);
  }
}
