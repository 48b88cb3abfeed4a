package ch.bruker.jac.logic.genericFSM;

/**
 * One state of a {@link GenericTimeDiscreteFSM}, identified by a constant of the machine's state
 * enumeration.
 *
 * @param <StateEnumType> the enumeration type of the FSM-States
 */
public abstract class GenericTimeDiscreteFSMState<StateEnumType> {

	/** the ID of this state */
	final StateEnumType stateID;

	/** the state machine this state was added to, set by {@link GenericTimeDiscreteFSM#addState} */
	GenericTimeDiscreteFSM<StateEnumType> parentFSM = null;

	public GenericTimeDiscreteFSMState(StateEnumType stateID) {
		this.stateID = stateID;
	}

	/**
	 * Is called when this state is entered.
	 * @param previousState the state that was left
	 */
	public abstract void enter(StateEnumType previousState);

	/**
	 * Is called when this state is left.
	 * @param nextState the state that is entered next
	 */
	public abstract void leave(StateEnumType nextState);

	/**
	 * Is called on every loop of the state machine while this state is active.
	 */
	public abstract void callloop();
}
