package ch.bruker.jac.logic.genericFSM;

import ch.bruker.util.BUtil;

import java.util.Hashtable;

/**
 * An abstract FSM that enables calling {@link #stateChanged()} and {@link #loop()} for a given set of states defined by 
 * a FSM-State-Enumeration-Type as defined in {@link GenericTimeDiscreteFSMState};
 *
 * @param <StateEnumType> the enumeration type of the FSM-States as defined in {@link GenericTimeDiscreteFSMState};
 */
public abstract class GenericTimeDiscreteFSM<StateEnumType> {

	/**
	 * a null instance of a {@link GenericTimeDiscreteFSMState}<StateEnumType> which is by default registered as the next
	 * state. A registered call for the {@code NO_STATE_CHANGE} ensures that no state transition is made and 
	 * {@link #stateChanged()} is not called. 
	 */
	private final GenericTimeDiscreteFSMState<StateEnumType> NO_STATE_CHANGE = null;
	
	/**
	 * the actual state of this state machine.
	 */
	private GenericTimeDiscreteFSMState<StateEnumType> state;
	
	/**
	 * the registered next state. Per default this field contains the {@code NO_STATE_CHANGE}. 
	 */
	private GenericTimeDiscreteFSMState<StateEnumType> nextState = NO_STATE_CHANGE;
	
	/**
	 * all states of this State-Machine which are currently registered in the {@link #defineStates()} method.
	 */
	private Hashtable<StateEnumType, GenericTimeDiscreteFSMState<StateEnumType>> states = new Hashtable<StateEnumType, GenericTimeDiscreteFSMState<StateEnumType>>();
	
	/**
	 * This method has to be called form the FSM's constructor to initialize the {@link #defineStates()} method where 
	 * states can be added using {@link #addState(GenericTimeDiscreteFSMState)}. 
	 * @param startupState the startup state of the enumeration type {@link StateEnumType} which must match a state contained in
	 * {@link #defineStates()}. Otherwise the {@link #loop()} method will fail whenever called.
	 */
	public void callDefineStates(StateEnumType startupState){
		defineStates();
		// If startupState was not added by defineStates(), state stays null and callLoop() and
		// getStateID() throw NullPointerException unless a transition is registered first.
		state = states.get(startupState);
	}
	
	/**
	 * Used to define all states during the constructor call to this FSM. All states to add by this 
	 * method must be registered to this state machine.
	 */
	public abstract void defineStates();
	
	/**
	 * Used to register a state for this state machine.
	 * @param state
	 */
	public void addState(GenericTimeDiscreteFSMState<StateEnumType> state){		
		// States are keyed by stateID, so a second state with the same ID is rejected before its
		// parentFSM is touched.
		if(states.containsKey(state.stateID)){
			throw new IllegalArgumentException("This instance of state " + state.stateID + " has already been added to this State Machine.");
		}
		// A state instance belongs to exactly one machine; adding an instance that already has a
		// parentFSM throws.
		if(state.parentFSM == null){
			state.parentFSM = this;
			states.put(state.stateID, state);
		}else{
			throw new IllegalArgumentException("This instance of state " + state.stateID + " is already being used by another State Machine.");
		}
	}
		
	/**
	 * Does a state transition if one is registered via {@link #registerTransitionTo(Object)}, then calls the 
	 * loop method of the current state as well as this state machine's {@link #loop()} method.
	 */
	public void callLoop(){
		GenericTimeDiscreteFSMState<StateEnumType> lastState = state;
		if(nextState != NO_STATE_CHANGE){
			BUtil.println(toString() + ": state changes to " + nextState.stateID.toString());			
			// Order is leave(target), switch, stateChanged(), then enter(previous). When the
			// machine has no current state yet, leave and enter are both skipped and only
			// stateChanged() runs.
			if(lastState != null){
				lastState.leave(nextState.stateID);
			}
			state = nextState;
			stateChanged();
			if(lastState != null){
				nextState.enter(lastState.stateID);
			}
			// A transition registered from stateChanged() or enter() is discarded here. One
			// registered during the two loops below is applied on the next callLoop().
			nextState = NO_STATE_CHANGE;
		}
		// The state's loop always runs before the machine's own loop().
		state.callloop();
		loop();
	}
	
	/**
	 * Is called every time a new state is entered.
	 */
	public abstract void stateChanged();
	
	/**
	 * Is called every time a {@link #callLoop()} method is executed.
	 */
	public abstract void loop();
	
	/**
	 * Registers the transition towards another state. If a transition was already registered then 
	 * the newly registered transition overrules the old.
	 * @param nextStateID the state which must already be added to this FSM. 
	 */
	public void registerTransitionTo(StateEnumType nextStateID){		
		// An unknown ID throws here, so nextState only ever holds a state that was added.
		if(!(states.containsKey(nextStateID))){
			throw new NullPointerException("nextStateID " + nextStateID + " is not registered within the State Machine.");
		}
		if(nextState != NO_STATE_CHANGE){
			BUtil.println("Warning: A registered Transition has been changed! Old registered Transition: " + nextState.stateID.toString() + " New registered Transition: " + nextStateID.toString());
		}
		nextState = states.get(nextStateID);
	}
	
	/**
	 * @return the actual state-ID;
	 */
	public StateEnumType getStateID(){
		return state.stateID;
	}
	
	public String toString(){
		String myName = super.toString();
		// Strips the package and the hash from Object.toString(), for example "a.b.MyFsm@1b6d3586"
		// gives "MyFsm".
		myName = myName.substring(myName.lastIndexOf(".")+1,myName.indexOf("@"));
		return  myName;
	}
}
