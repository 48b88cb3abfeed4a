package ch.bruker.cmubnl.logic.feature;

import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleTimeDiscreteControlParameter;

/**
 * Class to store discrete state parameters with a defined number of meaningful values.
 * This parameter uses an additional intermediate variable to store the commanded value. This allows to discard a commanded
 * value if it is not applicable which can be due to restrictions of other parameters.  
 *
 */
public class CmuBnlSystemTimeDiscreteControlParameter extends SimpleTimeDiscreteControlParameter {

    private static final long serialVersionUID = -8330917399051608973L;

    /**
     * Committed value returned by getValue. The inherited value field holds the pending command
     * until updateRelatedObjects commits it.
     */
    private int threadSafeValue;

    private FloatParameter n2PressureStartLimitLow = null;

    private FloatParameter n2Pressure = null;

    /**
     * Create a new parameter with discrete values.
     * @param noCommandValue       The value which signals that no command has been sent, i.e.
     *                             no value has to be set. This value is also set if a written
     *                             value has been processed.
     * @param min                  Minimum value the parameter may be set to.
     * @param max                  Maximum value the parameter may be set to.
     * @param valueDescriptions    Description of the selectable values.
     * @param storageClass         Storage class for the parameter.
     * @param format               The format in which to present the parameter. Format is left hand side . right hand side
     *                             LHS: minimum width (number of characters). numbers are right aligned, strings or other left aligned.
     *                             RHS: number of digits after the dot. - for variable number of decimal places 
     * @param accessLevel          Access level for the parameter.
     */
    public CmuBnlSystemTimeDiscreteControlParameter(int noCommandValue,
                                          int min,
                                          int max,
                                          String[] valueDescriptions,
                                          Parameter.ParameterStorageClass storageClass,
                                          String format,
                                          Parameter.ParameterAccessLevel accessLevel) {
        super(noCommandValue,
                min,
                max,
                valueDescriptions,
                storageClass,
                format,
                accessLevel);
        // Starts at the default, so reads before the first commit return it.
        this.threadSafeValue = this.defaultValue;

    }

    /**
     * Until this runs, both references are null and every RUN command is rejected.
     */
    public void initialize(Configuration config) {
        n2Pressure = (FloatParameter)config.getParameter("CMU_N2PRESSURE");
        n2PressureStartLimitLow = (FloatParameter)config.getParameter("CMU_BNL_N2PRESSURE_LIMIT_MIN_COOLDOWN_START");        
    }

    /**
     * Read the committed value.
     * 
     * Updating this value is done in {@link #updateRelatedObjects()}.
     * 
     * @return                     The selected value.
     */
    @Override
    public synchronized int getValue() {
        return threadSafeValue;
    }

    /**
     * Reset the specified value to the no operation value.
     * @param valueToBeReset       The value which shall be reseted.
     * @return                     true: The value was reseted and
     *                             the command was processed.
     *                             false: the value was not reseted.
     */
    @Override
    public synchronized boolean setToNoOperation(int valueToBeReset) {

        // The committed value is cleared whenever it matches. Returns true only if the pending
        // command matched too. If a newer command is pending, it is kept and false is returned.
        if(threadSafeValue == valueToBeReset) {
            threadSafeValue = noCommandValue;
            if(value == valueToBeReset) {
                value = noCommandValue;
                return true;
            }
        }

        return false;
    }

    /**
     * Commit the uncommitted value.
     * 
     * A run command is only committed if the N2 pressure is available and not below the
     * cooldown start limit.
     * 
     * The related value can be read with {@link #getValue()} in event handlers.
     * 
     */
    @Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        JacPublicDefinitions.ConfigurationError error = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
        // Only RUN is gated on N2 pressure; any other value is committed immediately.
        if(value == CmuPublicDefinitions.BnlSystemCommand.RUN.value) {
            // On every rejection below, the previous committed value stays in effect.
            if (n2PressureStartLimitLow != null && n2Pressure != null) {
                // Boxed so the NaN and infinity checks can be applied; either one counts as the
                // pressure being unavailable.
                Float pn2 = n2Pressure.getValue();
                if(!pn2.isInfinite() && !pn2.isNaN()) {
                    // A pressure exactly at the start limit is accepted.
                    if (pn2 < n2PressureStartLimitLow.getValue()) {
                        error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_CMD_CURRENTLY_NOT_AVAILABLE;
                        CmuLogUtil.errorLog("User command run not possible. N2 pressure too low (< " + n2PressureStartLimitLow.getValue() + n2PressureStartLimitLow.getUnit() + ").");
                    } else {
                        threadSafeValue = value;
                    }
                } else {
                    error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_RELATED_PARAMETER_OUT_OF_RANGE;
                    CmuLogUtil.errorLog("User command run not possible. N2 pressure not available.");
                }
            } else {
                error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_CMD_CURRENTLY_NOT_AVAILABLE;
                CmuLogUtil.errorLog("User command run not possible. N2 pressure not available.");
            }
        } else {
            threadSafeValue = value;
        }
        
        return error;

    }
}
