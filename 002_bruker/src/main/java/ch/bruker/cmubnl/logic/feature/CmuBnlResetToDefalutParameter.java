/*
 * Extends the reset-to-default parameter so that an update also refreshes an optionally registered
 * altitude parameter, after the base update runs. Registering and updating are synchronized on the
 * same instance, so they cannot interleave.
 */
package ch.bruker.cmubnl.logic.feature;

import ch.bruker.cmu.logic.feature.ResetToDefaultParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public class CmuBnlResetToDefalutParameter extends ResetToDefaultParameter {

    private static final long serialVersionUID = 8555588140990294127L;

    private FloatParameter altitude;
    
    public CmuBnlResetToDefalutParameter(Parameter.ParameterAccessLevel parameterAccessLevel) {
        super(parameterAccessLevel);
    }
    
    public synchronized void registerAltitudeParameter(FloatParameter altitude) {
        this.altitude = altitude;
    }

    @Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        super.updateRelatedObjects();
        // Until registerAltitudeParameter supplies a parameter, only the base update runs.
        if(altitude != null) {
            altitude.updateRelatedObjects();
        }
        
        return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
    }

}
