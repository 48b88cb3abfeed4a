/*
 * Abstract base for the check components. Each one is built from a Configuration and, for a given
 * system state, returns the error checks that apply in that state.
 */
package ch.bruker.cmucf.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;

public abstract class CfFeature extends AbstractFeature
{
	/**
	 * Keys under which CmuCfChecks registers exactly one instance of each component.
	 */
	public enum CfCheckFeatureEnum {CMU_IO, CMU_CCA, POWER, MICS};

	public CfFeature(Configuration config)
	{
		super(config);
	}
	
	public abstract CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> getChecks(CmuPublicDefinitions.CfSystemState currentSystemState);
}
