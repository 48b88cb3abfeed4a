package ch.bruker.cmu.logic.feature.error;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;

import java.util.Map;
import java.util.Vector;

/**
 * This interface represents all actions that the CMU has to do if an error occures.
 * 
 * @param <StateType> System state
 * @param <EmailHeaderType> Error-dependent information (eMail header for CMU application, anything else for others)
 */
public interface CmuActionIfc<StateType, EmailHeaderType>
{
    /**
     * @return The vector with the generated error texts of this action.
     */
    Vector<ErrorText<EmailHeaderType>> getErrorTexts();

    /**
     * @return System led color
     */
    CmuIoLedColor getSystemLed();

    /**
     * @return Compressor led color
     */
    CmuIoLedColor getCompressorLed();

    /**
     * @return Mics led color
     */
    CmuIoLedColor getMicsLed();

    /**
     * @return true if buzzer is on, false if buzzer is off.
     */
    /**
     * @return true if the JAC's alarm output is requested
     */
    boolean getAlarmOutputOn();

    boolean getBuzzerOn();

    /**
     * Map from error number to buzzer state.
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getBuzzerOn()
     * @return The buzzer on map.
     */
    Map<Integer, Boolean> getBuzzerOnMap();

    /**
     * True if this error request an email
     * @return true if this action must send an email.
     */
    boolean sendEmail();

    /**
     * Gets the severity level.
     * @return How bad is the error.
     */
    CmuAction.SeverityLevel getSeverityLevel();

    /**
     * @return A vector with the target states.
     */
    Vector<StateType> getSystemTargetStates();
}
