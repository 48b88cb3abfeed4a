/*
 * Immutable value holding a system, RS and He state together, used as the state that check actions
 * carry. Each constructor sets the parts it is given and fills the rest with OPERATION or RUNNING.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions.RzHeState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzRsState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;

/**
 * Compound class to hold various sets of states
 */
public final class RzCompoundState {
    public final RzRsState rsState;
    public final RzHeState heState;
    public final RzSystemState systemState;

    /**
     * Defaults to OPERATION with RS and He running
     */
    public RzCompoundState() {
        systemState = RzSystemState.OPERATION;
        rsState = RzRsState.RUNNING;
        heState = RzHeState.RUNNING;
    }

    public RzCompoundState(RzRsState rsState, RzHeState heState) {
        this.rsState = rsState;
        this.heState = heState;
        this.systemState = RzSystemState.OPERATION;
    }

    public RzCompoundState(RzRsState rsState) {
        this.rsState = rsState;
        this.heState = RzHeState.RUNNING;
        this.systemState = RzSystemState.OPERATION;
    }

    public RzCompoundState(RzHeState heState) {
        this.heState = heState;
        this.rsState = RzRsState.RUNNING;
        this.systemState = RzSystemState.OPERATION;
    }

    /**
     * Example: POWER_FAILURE gives system state POWER_FAILURE with RS and He RUNNING, which is how
     * the power errors describe their state.
     */
    public RzCompoundState(RzSystemState state) {
        this.systemState = state;
        this.rsState = RzRsState.RUNNING;
        this.heState = RzHeState.RUNNING;
    }

    @Override
    public String toString() {
        // Prints for example "S: OPERATION Rs: RUNNING He: RUNNING"; a null part passed to a
        // constructor makes this throw NullPointerException.
        return "S: " + systemState.toString() + " Rs: " + rsState.toString() + " He: " + heState.toString();
    }
}
