/*
 * Immutable value that bundles an N2 state, a He state and a system state.
 * BhnlHeFsm.doStateTransition reads the He part of a list of these as wished states, and it serves
 * as the state type of the check and action generics.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions;

public final  class BhnlCompoundState {

	public final CmuPublicDefinitions.BhnlN2State n2State;
	public final CmuPublicDefinitions.BhnlHeState heState;
	public final CmuPublicDefinitions.BhnlSystemState systemState;

	/**
	 * Each constructor leaves the fields it isn't given at N2 RUNNING, He RUNNING and system
	 * OPERATION, so a caller can set just the part it cares about.
	 */
	public  BhnlCompoundState() {
		systemState = CmuPublicDefinitions.BhnlSystemState.OPERATION;
		n2State = CmuPublicDefinitions.BhnlN2State.RUNNING;
		heState = CmuPublicDefinitions.BhnlHeState.RUNNING;
	}

	public  BhnlCompoundState(CmuPublicDefinitions.BhnlN2State n2State, CmuPublicDefinitions.BhnlHeState heState) {
		this.n2State = n2State;
		this.heState = heState;
		systemState = CmuPublicDefinitions.BhnlSystemState.OPERATION;
	}

	public  BhnlCompoundState(CmuPublicDefinitions.BhnlN2State n2State) {
		this.n2State = n2State;
		this.heState = CmuPublicDefinitions.BhnlHeState.RUNNING;
		this.systemState = CmuPublicDefinitions.BhnlSystemState.OPERATION;
	}

	public  BhnlCompoundState(CmuPublicDefinitions.BhnlHeState heState) {
		this.heState = heState;
		this.n2State = CmuPublicDefinitions.BhnlN2State.RUNNING;
		this.systemState = CmuPublicDefinitions.BhnlSystemState.OPERATION;
	}
	
	public  BhnlCompoundState(CmuPublicDefinitions.BhnlSystemState state) {
		systemState = state;
		n2State = CmuPublicDefinitions.BhnlN2State.RUNNING;
		heState = CmuPublicDefinitions.BhnlHeState.RUNNING;
	}
	
	@Override
	public String toString() {
		// A null passed to a constructor surfaces here as a NullPointerException, since each field
		// is dereferenced.
		return "S: "+systemState.toString()+" Rs: "+n2State.toString()+" He: "+heState.toString();
	}
	
}
