package ch.bruker.cmu.logic.feature.checks;

import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.EnumParameter;

/**
 * Simple state check is a check if a sensor state parameter is OK.
 */
public class SimpleStateCheck implements ErrorCheckIfc
{

    private final EnumParameter state;

    /**
     * Instantiates a new simple state check.
     * 
     * @param state Sensor state parameter to check.
     */
    public SimpleStateCheck(EnumParameter state)
    {
        this.state = state;
    }

    /**
     * Check ok.
     * 
     * @return True: ok, false: error.
     */
    @Override
    public boolean checkOk(ErrorState lastState)
    {
        // Only the SensorState OK value counts as OK; every other enum value is an error.
        // lastState is ignored, so there is no hysteresis.
        if(state.getValue() == CmuPublicDefinitions.SensorState.OK.value)
        {
            return true;
        }
        return false;
    }

    /**
     * Gets the exact reason why this check returns false.
     * 
     * @return Description why this check was not ok.
     */
    @Override
    public String getExactReason()
    {
        // No detail is given beyond getCheckString.
        return "";
    }

    /**
     * Gets the check string to tell how this check was made.
     * 
     * @return e.g. Check: K_RZ_Heater_State = OK
     */
    @Override
    public String getCheckString()
    {
        return "Check: " + state.getDisplayedName() + " = " + CmuPublicDefinitions.SensorState.OK.name();
    }
}
