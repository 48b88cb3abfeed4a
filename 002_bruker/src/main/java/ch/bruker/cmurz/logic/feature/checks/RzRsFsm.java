/*
 * Tracks the refrigerated-shield cooling state as a small state machine and exports it as a
 * read-only volatile enum parameter. The constructor registers that parameter, and initialize must
 * run before the other methods to look up the shield temperature parameters, fetch the BSMS
 * component and build one check set per state. doStateTransition combines the system state with
 * the most restrictive state wished by callers through the transition table. loop promotes
 * COOLDOWN to RUNNING from shield temperatures, and check runs the checks of whichever state is
 * current. Every state change goes through setState, which keeps the exported parameter in step
 * with currentState.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuActionIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmurz.logic.feature.DisabledTempSensor;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.util.BUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class RzRsFsm {
  /**
   * Rs = refrigerated shield
   */
  private CmuPublicDefinitions.RzRsState currentState = CmuPublicDefinitions.RzRsState.IDLE;

  /**
   * Feature checks and actions to execute in a certain state
   */
  Map<CmuPublicDefinitions.RzRsState, CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader>> stateChecks;

  /**
   * Install handler to check Mag temperature sensors
   */
  private DisabledTempSensor disabledTSensor;
  /**
   * Exported var for RS cooling state
   */
  private EnumParameter rzRsState;

  /**
   * CMU Mag RS temperature
   */
  EnumParameter magRsTempState;
  FloatParameter magRsTemperature;
  /**
   * Used in loop with a 5.0 margin below this limit to decide when cooldown is finished.
   */
  FloatParameter magRsTemperatureLimitMax;

  /**
   * BSMS Mag RS temperature
   */
  EnumParameter bsmsMagRsTempState;
  FloatParameter bsmsMagRsTemperature;
  FloatParameter bsmsMagRsTemperatureLimitMax;
  private CmuRzBsmsChecks bsmsChecks;

  /**
   * FSM transitions
   */
  private Transition[][] stateTransitions = {
    //           idle                  cooldown,             running,              cooling err,          error
    /*idle*/     {Transition.NO_OP,       Transition.COOLDOWN,   Transition.COOLDOWN,   Transition.COOLDOWN_ERROR, Transition.COOLDOWN_ERROR},
    /*cooldown*/ {Transition.IDLE,        Transition.NO_OP,      Transition.NO_OP,      Transition.COOLDOWN_ERROR, Transition.COOLDOWN_ERROR},
    /*running*/  {Transition.IDLE,        Transition.NO_OP,      Transition.NO_OP,      Transition.COOLDOWN_ERROR, Transition.ERROR         },
    /*cooling_error*/ {Transition.IDLE,   Transition.COOLDOWN,   Transition.COOLDOWN,   Transition.NO_OP,         Transition.NO_OP          },
    /*error*/    {Transition.IDLE,        Transition.COOLDOWN,   Transition.COOLDOWN,   Transition.COOLDOWN_ERROR, Transition.NO_OP          },
  };

  /**
   * Values stored in the table, indexed by the value field of the current state (row) and the
   * wished state (column). RUNNING never appears in the table, so RUNNING is reached only through
   * loop.
   */
  private enum Transition {
    NO_OP,
    IDLE,
    COOLDOWN,
    COOLDOWN_ERROR,
    RUNNING,
    ERROR
  }

  public RzRsFsm(Configuration config) {
    disabledTSensor = new DisabledTempSensor(config);
    
    // Label order must match the numeric state values, since the parameter range given next is 0
    // to 4.
    String[] states = {"idle", "cooldown", "running", "cooldown error", "error"};
    rzRsState = new SimpleEnumParameter(
            CmuPublicDefinitions.RzHeState.IDLE.value, 0, 4,
            states, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    rzRsState.setLogHeaderInfo(CmuGuiGroupDefinitions.RzSystem.getGroupName(),
            CmuGuiGroupDefinitions.RzSystem.CMU_RZ_RS_STATE.ordinal());
    config.addParameter("CMU_RZ_RS_STATE", rzRsState,
            "Refrigerated shield state", "");
  }

  public void initialize(Configuration config, Map<RzFeature.RzCheckFeatureEnum, RzFeature> components) {
    // CMU Mag RS Temperature 
    magRsTempState = (EnumParameter) config.getParameter("CMU_PT100_TEMPERATURE0_STATE");
    magRsTemperature = (FloatParameter) config.getParameter("CMU_PT100_TEMPERATURE0");
    magRsTemperatureLimitMax = (FloatParameter) config.getParameter("CMU_RZ_TEMPERATURE0_LIMIT_MAX");
    
    // BSMS Mag RS Temperature 
    bsmsMagRsTempState = (EnumParameter) config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE");
    bsmsMagRsTemperature = (FloatParameter) config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE");
    bsmsMagRsTemperatureLimitMax = (FloatParameter) config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX");

    currentState = CmuPublicDefinitions.RzRsState.IDLE;

    bsmsChecks = (CmuRzBsmsChecks) components.get(RzFeature.RzCheckFeatureEnum.BSMS);
    
    stateChecks = new HashMap<>();
    // Builds an entry for every enum value so check() always finds a set for currentState; each
    // set gathers that state's checks from every component.
    for (CmuPublicDefinitions.RzRsState state : CmuPublicDefinitions.RzRsState.values()) {
      CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> stateCheck = new CmuErrorSet<>();
      stateChecks.put(state, stateCheck);
      for (RzFeature check : components.values()) {
        stateCheck.add(check.getRsChecks(state));
      }
      BUtil.println("Rs " + state.name() + " checks");
      BUtil.print(stateCheck.printChecks(""));
    }
  }

  /**
   * Check wish state from each magnet and compute state transition.
   *
   * @param wishedStates
   *
   * @param newSystemState
   */
  public void doStateTransition(Vector<RzCompoundState> wishedStates, CmuPublicDefinitions.RzSystemState newSystemState) {
    // Defaults to the current state, so a system state the switch does not handle leaves the
    // shield state unchanged.
    CmuPublicDefinitions.RzRsState newRsState = currentState;
    switch (newSystemState) {
      // These system states force IDLE whatever the wished states are.
      case STOPPED:
      case POWER_FAILURE:
      case INSTALLATION:
        newRsState = CmuPublicDefinitions.RzRsState.IDLE;
        break;
      case OPERATION:
        // Leaving IDLE under OPERATION always goes to COOLDOWN and ignores the wished states on
        // this call.
        if (currentState == CmuPublicDefinitions.RzRsState.IDLE) {
          newRsState = CmuPublicDefinitions.RzRsState.COOLDOWN;
        } else {
          // Starting at RUNNING means a null or empty list yields RUNNING, and a wished IDLE or
          // COOLDOWN, with lower values, can never win.
          CmuPublicDefinitions.RzRsState wishedState = CmuPublicDefinitions.RzRsState.RUNNING;
          if (wishedStates != null && !wishedStates.isEmpty()) {
            // Keeps the wish with the highest value. With the table's column order, wishes
            // {COOLDOWN, ERROR} from RUNNING select ERROR, and the table gives Transition.ERROR.
            for (RzCompoundState compoundState : wishedStates) {
              // find the wished state with the most restrictive condition
              if (compoundState.rsState.value > wishedState.value) {
                wishedState = compoundState.rsState;
              }
            }
          }
          // Example: current COOLDOWN with wished RUNNING gives NO_OP, so the state stays COOLDOWN
          // until loop promotes it.
          Transition transition = stateTransitions[currentState.value][wishedState.value];
          switch (transition) {
            case NO_OP:
              break;
            case IDLE:
              newRsState = CmuPublicDefinitions.RzRsState.IDLE;
              break;
            case COOLDOWN:
              newRsState = CmuPublicDefinitions.RzRsState.COOLDOWN;
              break;
            case COOLDOWN_ERROR:
              newRsState = CmuPublicDefinitions.RzRsState.COOLDOWN_ERROR;
              break;
            case RUNNING:
              newRsState = CmuPublicDefinitions.RzRsState.RUNNING;
              break;
            case ERROR:
              newRsState = CmuPublicDefinitions.RzRsState.ERROR;
              break;
            default:
              BUtil.println("RzRsFsms.doStateTransition(): unknown transition: " + transition);
          }
        }
        break;
      default:
        BUtil.println("RzRsFsm.getChecks(): unknown system state: " + newSystemState);
        break;
    }

    // Only real changes are applied, which avoids a log line and a parameter update on every call.
    if (currentState != newRsState) {
      setState(newRsState);
    }
  }

  /**
   *
   * @param loopId
   *
   * @return a combined action holding the action of the failed checks, empty if all checks passed
   */
  public CmuActionIfc<RzCompoundState, CmuAction.RzEmailHeader> check(int loopId) {
    // Stays empty when every check of the current state passes.
    CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction = new CombinedAction<>();

    // Only the current state's set is evaluated; stateChecks is filled by initialize, so this
    // needs initialize to have run.
    CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> checks = stateChecks.get(currentState);
    // Reset, update and check all use the same loopId, in this order, before the failed action is
    // read.
    checks.resetIfUnused(loopId);
    checks.update(loopId);
    if (!checks.check(loopId)) {
      finalAction.addAction(checks.getAction());
    }
    return finalAction;
  }

  public void loop() {
    // Promotion to RUNNING is only considered during COOLDOWN; other states are changed only by
    // doStateTransition.
    if (currentState == CmuPublicDefinitions.RzRsState.COOLDOWN) {
      // A sensor counts only if it is not disabled and its state reports OK. The BSMS sensor also
      // needs a working BSMS connection.
      boolean cmuMagRsTempValid = !disabledTSensor.cmuRzRsTempDisabled() && magRsTempState.getValue() == CmuPublicDefinitions.SensorState.OK.value;
      boolean bsmsMagRsTempValid = !disabledTSensor.bsmsRzRsTempDisabled() && bsmsChecks.bsmsConnectionOk() && bsmsMagRsTempState.getValue() == CmuPublicDefinitions.SensorState.OK.value;
      boolean run = true;
      // Example: with a limit of 80.0, a reading of 76.0 exceeds 75.0 and blocks RUNNING, while
      // 74.0 allows it.
      if (cmuMagRsTempValid && magRsTemperature.getValue() > (magRsTemperatureLimitMax.getValue() - 5.0f)) {
        run = false;
      }
      if (bsmsMagRsTempValid && bsmsMagRsTemperature.getValue() > (bsmsMagRsTemperatureLimitMax.getValue() - 5.0f)) {
        run = false;
      }
      // Needs at least one valid sensor, and every valid sensor must be below its margin. With no
      // valid sensor the state stays COOLDOWN.
      if ((cmuMagRsTempValid || bsmsMagRsTempValid) && run) {
        String s = "New Rs state: running";
        if (cmuMagRsTempValid) {
          s += "; CMU Mag RS temp.: " + magRsTemperature.getValue();
        }
        if (bsmsMagRsTempValid) {
          s += "; BSMS Mag RS temp.: " + bsmsMagRsTemperature.getValue();
        }
        BUtil.println(s);
        setState(CmuPublicDefinitions.RzRsState.RUNNING);
      }
    }
  }

  /**
   * Set new state and update exported variables
   *
   * @param newState
   */
  private void setState(CmuPublicDefinitions.RzRsState newState) {
    // Logged before the field is overwritten so both old and new states appear.
    BUtil.println("Rz Rs state transition from " + currentState + " to " + newState);
    currentState = newState;
    // Exports the numeric value of the enum so the parameter matches its state labels.
    rzRsState.setValueAndUpdate(currentState.value);
  }
}
