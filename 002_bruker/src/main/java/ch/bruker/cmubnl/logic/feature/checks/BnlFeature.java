/*
 * Abstract base for BNL check features that hands its configuration to AbstractFeature and has
 * each subclass evaluate a BnlSystemState into an error result.
 */
package ch.bruker.cmubnl.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;

public abstract class BnlFeature extends AbstractFeature {

    public enum BnlCheckFeatureEnum {
	N2_LEVEL, CMU_IO, CMU_CCA, POWER, MICS
    }

    public BnlFeature(final Configuration config) {
	super(config);
    }

    /**
     * The result is a CmuErrorIfc parameterized with BnlSystemState and BnlEmailHeader.
     */
    public abstract CmuErrorIfc<BnlSystemState, BnlEmailHeader> getChecks(BnlSystemState state);
}
