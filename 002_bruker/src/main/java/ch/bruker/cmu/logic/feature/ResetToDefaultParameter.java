/*
 * A boolean parameter that acts as a trigger. Parameters to be reset are registered up front. When
 * updateRelatedObjects runs while the value is true, each registered float or int32 parameter gets
 * its own default through setValueAndUpdate, and the trigger is then set back to false.
 * Registration and reset share the object's lock, so the list cannot change during a reset.
 */
package ch.bruker.cmu.logic.feature;

import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;

import java.util.List;
import java.util.Vector;

/**
 * A command: writing true sets every registered limit and timeout parameter (float or int) back
 * to its default value, and stores it; the command then returns to false.
 */
public class ResetToDefaultParameter extends SimpleBooleanParameter {

    private static final long serialVersionUID = 1L;

    /**
     * The list keeps registration order. A parameter registered twice is reset twice. Parameters
     * that are neither float nor int32 stay in the list but are passed over.
     */
    private final List<Parameter> parameters = new Vector<Parameter>();

    public ResetToDefaultParameter(Parameter.ParameterAccessLevel parameterAccessLevel) {
        // Volatile storage means Configuration's loading of stored values skips this trigger.
        super(false, "reset", "-", Parameter.ParameterStorageClass.VOLATILE, parameterAccessLevel);
    }

    public synchronized void registerParameterForReset(Parameter parameter) {
        parameters.add(parameter);
    }

    @Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        // With a false value nothing is reset and OK is still returned. This includes the one call
        // that Configuration.addParameter makes at registration.
        if (getValue()) {
            for (Parameter parameter : parameters) {
                if (parameter instanceof FloatParameter) {
                    ((FloatParameter) parameter).setValueAndUpdate(((FloatParameter) parameter).getDefaultValue());
                } else if (parameter instanceof Int32Parameter) {
                    ((Int32Parameter) parameter).setValueAndUpdate(((Int32Parameter) parameter).getDefaultValue());
                }
            }
            // The trigger is cleared only after every registered parameter has been reset, so the
            // next write of true fires again.
            setValue(false);
        }
        return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
    }
}
