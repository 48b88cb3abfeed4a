/*
 * Volatile private integer parameter, default 0 and never negative, whose value is passed to
 * JacMode.setAll on each update; JacController registers it as JAC_DEBUG_MODE.
 */
package ch.bruker.jac.logic;

import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.main.JacMode;

public class JacDebugModeParameter extends Int32Parameter {
	public JacDebugModeParameter() {
		super(0, 0, Integer.MAX_VALUE, 1, Parameter.ParameterStorageClass.VOLATILE, "",
			Parameter.ParameterAccessLevel.PAR_PRIVATE);
	}
	
	/**
	 * Always reports JAC_DEF_OK; an exception from JacMode.setAll is only printed.
	 */
	@Override
	public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		try {
			JacMode.setAll(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
	
}
