/*
 * Tracks the N2 supply state (idle, cooldown, running, cooldown error, error) and switches the
 * pressure regulator on and off with it. The constructor registers the cooldown extension and
 * published state parameters. initialize must run next: it resolves the pressure and regulator
 * parameters and builds one check set per N2 state. After that, doStateTransition picks the state
 * from the system state and the wished states through the transition table. loop moves COOLDOWN to
 * RUNNING once the pressure extension has run out, check runs only the checks of the current
 * state, and setState publishes each change to CMU_BHNL_N2_STATE.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions.BhnlSystem;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.CmuBhnlSupervision;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlN2State;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.logic.feature.error.CmuAction.BhnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuActionIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmubhnl.logic.feature.checks.BhnlFeature.BhnlCheckFeatureEnum;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class BhnlN2Fsm {
	/**
	 * Outcomes read from the transition table; each one except NO_OP names the N2 state it leads
	 * to.
	 */
	private enum Transition {
		NO_OP,
		IDLE,
		COOLDOWN,
		COOLDOWN_ERROR,
		RUNNING,
		ERROR
	}
	
	private BhnlN2State currentState;					// this state is only changed upon transition see Transition table
	private BhnlSystemState currentSystemState;			// this state is only changed upon transition see Transition table
	
	private SimpleInt32Parameter cooldownExtension;
	/**
	 * Counts the cooldown extension; it stays null until initialize, so loop and doStateTransition
	 * need initialize first.
	 */
	private BPeriodicalWatchdog cooldownExtensionCounter = null;
	private EnumParameter bhnlN2State;
	
	EnumParameter n2PressureState;
	FloatParameter n2Pressure, n2PressureSetpoint;
	private BooleanParameter pressureRegulatorOn;
	
	/**
	 * One combined check set per N2 state, filled by initialize; check reads only the set of the
	 * current state.
	 */
	Map<BhnlN2State,CmuErrorSet<BhnlCompoundState,BhnlEmailHeader>> stateChecks;
	
	private CmuBhnlIoBdChecks cmuIoBdChecks;
	
	/**
	 * Only registers parameters and starts in IDLE under OPERATION; the regulator and pressure
	 * parameters stay null until initialize.
	 */
	public BhnlN2Fsm(final Configuration config) {
		currentState = BhnlN2State.IDLE;
		currentSystemState = BhnlSystemState.OPERATION;
		// init config
		cooldownExtension = new SimpleInt32Parameter(1000, 0, 65000, 1, 
			ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED);
		cooldownExtension.setLogHeaderInfo(CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_N2_COOLDOWN_EXTENSION.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_N2_COOLDOWN_EXTENSION", cooldownExtension, "N2 cooldown extension", "s");
		
		String bhnlN2States[] = {"idle", "cooldown", "running", "cooldown error", "error"};
		// The range 0 to 4 matches the five labels, one per N2 state.
		bhnlN2State = new SimpleEnumParameter(BhnlN2State.IDLE.value, 0, 4, bhnlN2States, ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
		bhnlN2State.setLogHeaderInfo(BhnlSystem.getGroupName(),BhnlSystem.CMU_BHNL_N2_STATE.ordinal());
		config.addParameter("CMU_BHNL_N2_STATE", bhnlN2State, "N2 state", "");
	}
	
	/**
	 * The casts assume that other components already registered these parameters with these types;
	 * a different type throws ClassCastException.
	 */
	public void initialize(final Configuration config, Map<BhnlCheckFeatureEnum, BhnlFeature> components) {
		n2PressureState = (EnumParameter)config.getParameter("CMU_N2PRESSURE_STATE");
		n2Pressure = (FloatParameter)config.getParameter("CMU_N2PRESSURE");
		n2PressureSetpoint = (FloatParameter)config.getParameter("CMU_CONTROLLER0_SETPOINT");
		pressureRegulatorOn = (BooleanParameter)config.getParameter("CMU_CONTROLLER0_ENABLED");
		currentState = BhnlN2State.IDLE;
		
		// Created with the extension value at this moment and left disabled; loop enables it and
		// refreshes its period on each pass.
		cooldownExtensionCounter = new BPeriodicalWatchdog(cooldownExtension.getValue());
		cooldownExtensionCounter.disable();
		cmuIoBdChecks = (CmuBhnlIoBdChecks)components.get(BhnlCheckFeatureEnum.CMU_IO);
		
		stateChecks = new HashMap<BhnlN2State, CmuErrorSet<BhnlCompoundState,BhnlEmailHeader>>();
		for (BhnlN2State state : BhnlN2State.values()) {
			CmuErrorSet<BhnlCompoundState,BhnlEmailHeader> stateCheck = new CmuErrorSet<BhnlCompoundState,BhnlEmailHeader>();
			stateChecks.put(state, stateCheck);
			// Every feature contributes its own N2 checks for this state, so each state's set
			// gathers the checks of all components.
			for (BhnlFeature check : components.values()) {
				stateCheck.add(check.getN2Checks(state));
			}
			BUtil.println("N2 " + state.name() + " checks");
			BUtil.print(stateCheck.printChecks(""));
		}
	}
	
	/**
	 * Chooses the next N2 state from the system state and the states the checks ask for; calls
	 * that change nothing leave the state and its parameter untouched.
	 */
	public void doStateTransition(Vector<BhnlCompoundState> wishedStates ,BhnlSystemState newSystemState) {
		BhnlN2State newN2State = currentState;
		switch (newSystemState){
		case OPERATION:
			if (currentState == BhnlN2State.IDLE) {
				// This runs on every OPERATION call made while the state is IDLE, before the table
				// is consulted.
				pressureRegulatorOn.setValueAndUpdate(true);
			}
			// The wished state starts at RUNNING and only rises to a higher-valued state, so an
			// empty or null list means RUNNING.
			BhnlN2State wishedState = BhnlN2State.RUNNING;
			if ((wishedStates != null)&&(!wishedStates.isEmpty())) {
				// go into the highest required state
				for (BhnlCompoundState compoundState : wishedStates) {
					if (compoundState.n2State.value > wishedState.value) {
						wishedState = compoundState.n2State;
					}
				}
			}
			// Rows are indexed by the current state's value and columns by the wished state's
			// value. For example, from IDLE with RUNNING wished the table gives COOLDOWN, so
			// RUNNING is reached later through loop.
			Transition transition = stateTransitions[currentState.value][wishedState.value];
			switch (transition) {
				case NO_OP:
					break;
				case IDLE:
					pressureRegulatorOn.setValueAndUpdate(false);
					newN2State = BhnlN2State.IDLE;
					break;
				case COOLDOWN:
					// Disabling the counter on entry lets loop arm it again for this new cooldown.
					cooldownExtensionCounter.disable();
					newN2State = BhnlN2State.COOLDOWN;
					break;
				case COOLDOWN_ERROR:
					newN2State = BhnlN2State.COOLDOWN_ERROR;
					break;
				case RUNNING:
					newN2State = BhnlN2State.RUNNING;
					break;
				case ERROR:
					newN2State = BhnlN2State.ERROR;
					break;
				default:
					BUtil.println("BhnlN2Fsms.doStateTransition(): unknown transition: " + transition);
				}
			break;
		case INSTALLATION:	
		case STOPPED:	
		case POWER_FAILURE:
			// The regulator is switched off only on the first call that enters one of these system
			// states, not on every repeat.
			if (currentSystemState != newSystemState) {
				pressureRegulatorOn.setValueAndUpdate(false);
			}
			newN2State = BhnlN2State.IDLE;
			break;
		default:
			BUtil.println("BhnlN2Fsm.getChecks(): unknown system state: " + newSystemState);
		}
		if (currentState != newN2State) {
			setState(newN2State);
		}
		// The system state is stored even when the N2 state is unchanged, because the change check
		// above compares against it.
		currentSystemState = newSystemState;
	}
	
	/**
	 * Returns an empty combined action when all checks of the current state pass, otherwise one
	 * that holds the set's action. Before initialize, stateChecks is null and this throws.
	 */
	public CmuActionIfc<BhnlCompoundState,BhnlEmailHeader> check(int loopId) {
		CombinedAction<BhnlCompoundState,BhnlEmailHeader> finalAction = new CombinedAction<BhnlCompoundState,BhnlEmailHeader>();
		// check only checks of current state
		CmuErrorSet<BhnlCompoundState,BhnlEmailHeader> checks = 
			stateChecks.get(currentState);
		checks.resetIfUnused(loopId);
		// check all checks
		checks.update(loopId);
		if (!checks.check(loopId)) {
			finalAction.addAction(checks.getAction());
		}
		return finalAction;
	}
	
	/**
	 * Acts only during COOLDOWN while the CMU connection is present and the pressure sensor reads
	 * OK; in every other case it does nothing.
	 */
	public void loop(){
		if ((currentState == BhnlN2State.COOLDOWN)&&
			(!cmuIoBdChecks.cmuConnectionMissing()) &&
			(n2PressureState.getValue() == SensorState.OK.value)) {
			// Arms the extension once, when the pressure first falls below the setpoint;
			// afterwards it keeps counting even if the pressure rises again.
			if ((n2Pressure.getValue() < n2PressureSetpoint.getValue())&&
				(!cooldownExtensionCounter.isEnabled())) {
				cooldownExtensionCounter.enable();
				BUtil.println("New N2 state: cooldown extension; N2 pressure: " + n2Pressure.getValue());
			}
			if (cooldownExtensionCounter.isEnabled()) {
				// The period is reloaded from the parameter on every pass, so a changed extension
				// value applies to a count already running.
				cooldownExtensionCounter.setTimeoutPeriods(cooldownExtension.getValue());
				// When countAndCheck returns false, the state moves straight to RUNNING, outside
				// the table.
				if (!cooldownExtensionCounter.countAndCheck()) {
					BUtil.println("New N2 state: running; N2 pressure: " + n2Pressure.getValue() );
					setState(BhnlN2State.RUNNING);
				}
			}
		}
	}
	
	/**
	 * Returns true under the same conditions that arm the cooldown extension in loop: the
	 * connection is present, the sensor reads OK and the pressure is below the setpoint.
	 */
	public boolean stopInstallation() {
		if ((!cmuIoBdChecks.cmuConnectionMissing()) &&
			(n2PressureState.getValue() == SensorState.OK.value)&&
			(n2Pressure.getValue() < n2PressureSetpoint.getValue())){
			return true;
		}
		return false;
	}
	
	/**
	 * Logs the change and pushes the state's value to the read-only published parameter.
	 */
	private void setState(BhnlN2State newState) {
		BUtil.println("Bhnl N2 state transition from " + currentState + " to " + newState);
		currentState = newState;
		bhnlN2State.setValueAndUpdate(currentState.value);
	}
	
	// rows: current N2 state, columns: wished N2 state
	private Transition[][] stateTransitions =  { 
		{Transition.NO_OP, Transition.COOLDOWN, Transition.COOLDOWN, Transition.COOLDOWN_ERROR, Transition.COOLDOWN_ERROR},
		{Transition.IDLE, Transition.NO_OP, Transition.NO_OP, Transition.COOLDOWN_ERROR, Transition.COOLDOWN_ERROR},
		{Transition.IDLE, Transition.NO_OP, Transition.NO_OP, Transition.COOLDOWN_ERROR, Transition.ERROR},
		{Transition.IDLE, Transition.COOLDOWN, Transition.COOLDOWN, Transition.NO_OP, Transition.NO_OP},
		{Transition.IDLE, Transition.COOLDOWN, Transition.COOLDOWN, Transition.COOLDOWN_ERROR, Transition.NO_OP},
	};
	
}
