package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions.RzHeState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzRsState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.error.CmuAction.RzEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;

/**
 * All system features that need to be registered as checks/errors MUST subClass this
 *
 */
public abstract class RzFeature extends AbstractFeature {

    public enum RzCheckFeatureEnum {
        CMU_IO,
        CMU_CCA,
        BSMS,
        POWER,
        MICS
    };

    /**
     * Subclasses build their errors in initialize, not here, since they look up parameters
     * registered elsewhere.
     */
    public RzFeature(Configuration config) {
        super(config);
    }

    /**
     * Return checks related to the requested system state; null means the feature has no checks
     * for it, as the MICS checks do for STOPPED.
     */
    public abstract CmuErrorIfc<RzCompoundState, RzEmailHeader> getSystemChecks(RzSystemState state);

    /**
     * Return checks related to the RS requested state
     *
     * @param state RS State to be checked for
     *
     * @return error-hierarchy
     */
    public abstract CmuErrorIfc<RzCompoundState, RzEmailHeader> getRsChecks(RzRsState state);

    /**
     * Return checks related to the He requested state
     *
     * @param state He State to be checked for
     *
     * @return error-hierarchy
     */
    public abstract CmuErrorIfc<RzCompoundState, RzEmailHeader> getHeChecks(RzHeState state);
}
