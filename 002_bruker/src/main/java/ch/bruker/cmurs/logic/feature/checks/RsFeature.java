/*
 * Abstract base for state-dependent checks built on AbstractFeature; each subclass maps a given
 * RsSystemState to a CmuErrorIfc typed by that state and RsEmailHeader.
 */
package ch.bruker.cmurs.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;

public abstract class RsFeature extends AbstractFeature
{
    /**
     * The configuration goes straight to AbstractFeature; this class keeps no state of its own.
     */
    public RsFeature(Configuration config)
    {
        super(config);
    }

    public enum RsCheckFeatureEnum
    {
        CMU_IO, CMU_CCA, POWER, MICS
    }

    public abstract CmuErrorIfc<CmuPublicDefinitions.RsSystemState, CmuAction.RsEmailHeader> getChecks(CmuPublicDefinitions.RsSystemState state);
}
