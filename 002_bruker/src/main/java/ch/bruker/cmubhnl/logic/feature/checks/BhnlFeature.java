/*
 * Base for the components whose checks the state machines collect. Each subclass returns its
 * checks for a given system, N2 or He state, and BhnlHeFsm.initialize merges the He checks into
 * one error set per state.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;

public abstract class BhnlFeature extends AbstractFeature {

    /**
     * Keys of the component map given to BhnlHeFsm.initialize, where the CMU_IO entry must be a
     * CmuBhnlIoBdChecks.
     */
    public enum BhnlCheckFeatureEnum {
        CMU_IO,
        CMU_CCA,
        N2_LEVEL,
        BSMS,
        POWER,
        MICS
    }

    public BhnlFeature(Configuration config) {
        super(config);
    }

    public abstract CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getSystemChecks(CmuPublicDefinitions.BhnlSystemState state);

    public abstract CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getN2Checks(CmuPublicDefinitions.BhnlN2State state);

    /**
     * BhnlHeFsm.initialize calls this once per He state for each component.
     */
    public abstract CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getHeChecks(CmuPublicDefinitions.BhnlHeState state);

}
