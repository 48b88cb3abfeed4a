package ch.bruker.cmu.logic.feature.error;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents all actions that the CMU has to do if an error occures.
 * 
 * @param <StateType> System state
 * @param <EmailHeaderType> Error-dependent information (eMail header for CMU application, anything else for others)
 */
public class CmuAction<StateType, EmailHeaderType> implements CmuActionIfc<StateType, EmailHeaderType>
{
    /**
     * How bad is the error.
     */
    public enum SeverityLevel
    {
        OK,
        SLIGHT_PROBLEM,
        PROBLEM,
        SEVERE_PROBLEM,
        FATAL;
        /**
         * Compares by declaration order, so the order OK < SLIGHT_PROBLEM < PROBLEM <
         * SEVERE_PROBLEM < FATAL is the severity scale. Inserting or reordering constants changes
         * every comparison. Equal levels return false.
         */
        public boolean isMoreSevereThan(SeverityLevel s)
        {
            if(this.ordinal() > s.ordinal())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Eventual headers of error-eMail for CMU application.
     */
    public enum RzEmailHeader
    {
        
        CALL_BRUKER("Cooler function not optimal. Call Bruker"),
         HEATER_P_HIGH("Heater power too high. Call Bruker"),
         HEATER_P_LOW("Heater power too low. Call Bruker"),
        HEATER_DISCONN("Heater connection missing."),
         HEATER_SHORT("Heater shorted. Call Bruker"),
         RZ_OFF("Cooler OFF. He evaporating"),
         HE_P_TOO_HIGH("Helium pressure too high"),
         HE_P_MISSING("Pressure sensor broken"),
        CHECK_SYSTEM("Cooler function not optimal. Check System status"),
       
        COMPR_TEMP("Cooling water temperature too high. Check chiller"),
        
        COMPR_ROOM_TEMP("Compressor room temperature too high. Check chiller"),
        
        COMPR_FLOW("Cooling water flow too low. Check chiller"),
        
        COMPR_OFF("Compressor off. Check Compressor status"),
        
        COMPR_NOT_OPTIMAL("Compressor function not optimal. Call Bruker"),
        
        NO_CMU_CONN("Connection to CMU failed. Check CMU status"),
        
        NO_CCA_CONN("Connection to CCA failed. Check CCA status"),
        
        NO_MICS_CONN("MICS connection is missing"),

        NO_BSMS_CONN("BSMS connection is missing"),

        MICS_OFF("MICS connection is missing"),
        
        SYSTEM_ALIVE("Magnet cooling running ok"),
        
        RZ_EMAIL_PROBLEM("CMU e-mail problem. Check settings/connection"),
        
        HE_LEVEL_BELOW_OPT("Helium level below optimum. Refill helium."),
        
        HE_LEVEL_LOW("Helium level low. Refill helium."),
        
        HE_LEVEL_TOO_LOW("Helium level too low. Refill helium."),
        
        HE_MEAS_FAILED("Helium measurement failed. Check system status.");

        private String header;

        /**
         * Semicolons in the header text are replaced by periods, so toString never returns a ";".
         */
        RzEmailHeader(String header)
        {
            header = header.replace(";", ".");
            this.header = header;
        }

        @Override
        public String toString()
        {
            return header;
        }
    }

    public enum DefaultEmailHeader
    {
        SYSTEM_ALIVE("System running ok");

        private String header;

        /**
         * Same semicolon replacement as the other header enums.
         */
        DefaultEmailHeader(String header)
        {
            header = header.replace(";", ".");
            this.header = header;
        }

        @Override
        public String toString()
        {
            return header;
        }
    }

    /**
     * Eventual headers of error-eMail for CMU-CF application.
     */
    public enum CfEmailHeader
    {
        NO_CMU_CONN("Connection to CMU failed. Check CMU status"),

        NO_CCA_CONN("Connection to CCA failed. Check CCA status"),

        INTERNAL_CONN("Internal connection failed. Call Bruker"),

        POWER_FAILURE("Power failure on 24V. Check power supply"),

        COMPR_OFF("Compressor off. Check Compressor status"),

        COMPR_FLOW_MISSING("Cooling water flow sensor missing. Call Bruker"),

        COMPR_TEMP_MISSING("Cooling water temperature sensor missing. Call Bruker"),

        COMPR_TEMP("Cooling water temperature too low. Check chiller"),

        COMPR_FLOW_TEMP("Cooling water flow/temperature out of approved range. Check chiller"),

        COMPR_ROOM_TEMP_MISSING("Compressor room temperature sensor missing. Call Bruker"),

        COMPR_ROOM_TEMP_HIGH("Compressor room temperature too high. Check chiller"),

        COMPR_ROOM_TEMP_LOW("Compressor room temperature too low. Check room"),

        VAC_SENS_MISSING("Vacuum sensor missing. Call Bruker"),

        VAC_PRESS_HIGH("Vacuum pressure too high. Call Bruker"),

        SYSTEM_ALIVE("Refrigeration system running ok"),

        CF_EMAIL_PROBLEM("CMU-CF e-mail problem. Check settings/connection");

        private String header;

        /**
         * Same semicolon replacement as the other header enums.
         */
        CfEmailHeader(String header)
        {
            header = header.replace(";", ".");
            this.header = header;
        }

        @Override
        public String toString()
        {
            return header;
        }
    }

    /**
     * Buzzer request of a CMU-CF action.
     */
    public enum Buzzer
    {
        ON, OFF
    }

    /**
     * Request of a CMU-CF action for the JAC's alarm output relay.
     */
    public enum AlarmOutput
    {
        ON, OFF
    }

    public enum BnlEmailHeader
    {
        QUENCH("Quench"),

        LN2_NEEDED("Organize LN2 transfer immediately"),

        CHECK_CMU("BNL OFF. Check CMU/CCA status"),

        CHECK_SYSTEM("BNL OFF. LN2 evaporating. Check system status"),

        CHECK_COMPRESSOR("BNL OFF. LN2 boil-off. Check compressor status"),

        MICS_OFF("MICS connection is missing"),

        CALL_BRUKER("BNL function not optimal. Call Bruker"),

        SYSTEM_ALIVE("BNL system running ok"),

        BNL_OFF("BNL OFF. LN2 evaporating"),

        BNL_EMAIL_PROBLEM("CMU-BNL e-mail problem. Check settings/connection"),

        HE_LEVEL_NOT_OK("He level not ok");

        private String header;

        BnlEmailHeader(String header)
        {
            header = header.replace(";", ".");
            this.header = header;
        }

        @Override
        public String toString()
        {
            return header;
        }
    }

    public enum BhnlEmailHeader
    {
        CALL_BRUKER("Cooler function not optimal. Call Bruker"),

        CHECK_SYSTEM("Cooler function not optimal. Check System status"),

        BHNL_OFF("Cooler OFF. He and N2 evaporating"),

        COMPR_TEMP("Cooling water temperature too high. Check chiller"),

        COMPR_ROOM_TEMP("Compressor room temperature too high. Check chiller"),

        COMPR_FLOW("Cooling water flow too low. Check chiller"),

        COMPR_OFF("Compressor off. Check Compressor status"),

        COMPR_NOT_OPTIMAL("Compressor function not optimal. Call Bruker"),

        NO_CMU_CONN("Connection to CMU failed. Check CMU status"),

        NO_CCA_CONN("Connection to CCA failed. Check CCA status"),

        NO_MICS_CONN("MICS connection is missing"),

        NO_BSMS_CONN("BSMS connection is missing"),

        MICS_OFF("MICS connection is missing"),

        SYSTEM_ALIVE("Magnet cooling running ok"),

        BHNL_EMAIL_PROBLEM("CMU e-mail problem. Check settings/connection"),

        HE_LEVEL_BELOW_OPT("Helium level below optimum. Refill helium."),

        HE_LEVEL_LOW("Helium level low. Refill helium."),

        HE_LEVEL_TOO_LOW("Helium level too low. Refill helium."),

        HE_MEAS_FAILED("Helium measurement failed. Check system status."),

        LN2_NEEDED("Organize LN2 transfer immediately");

        private String header;

        BhnlEmailHeader(String header)
        {
            header = header.replace(";", ".");
            this.header = header;
        }

        @Override
        public String toString()
        {
            return header;
        }
    }

    public enum RsEmailHeader
    {
        CALL_BRUKER("Cooler function not optimal. Call Bruker"),

        CHECK_SYSTEM("Cooler function not optimal. Check System status"),

        COMPR_TEMP("Cooling water temperature too high. Check chiller"),

        COMPR_ROOM_TEMP("Compressor room temperature too high. Check chiller"),

        COMPR_FLOW("Cooling water flow too low. Check chiller"),

        COMPR_OFF("Compressor off. Check Compressor status"),

        COMPR_NOT_OPTIMAL("Compressor function not optimal. Call Bruker"),

        NO_CMU_CONN("Connection to CMU failed. Check CMU status"),

        NO_CCA_CONN("Connection to CCA failed. Check CCA status"),

        NO_MICS_CONN("MICS connection is missing"),

        RS_OFF("RS system off"),

        MICS_OFF("MICS connection is missing"),

        SYSTEM_ALIVE("RS system running ok"),

        RS_EMAIL_PROBLEM("CMU-RS e-mail problem. Check settings/connection"),

        HE_LEVEL_NOT_OK("He level not ok");

        private String header;

        RsEmailHeader(String header)
        {
            header = header.replace(";", ".");
            this.header = header;
        }

        @Override
        public String toString()
        {
            return header;
        }
    }

    /**
     * The system led color.
     */
    public final CmuIoLedColor systemLed;

    /**
     * The compressor led color.
     */
    public final CmuIoLedColor compressorLed;

    /**
     * The mics led color.
     */
    public final CmuIoLedColor micsLed;

    /**
     * TRUE: Buzzer on FALSE: Buzzer off.
     */
    public final boolean buzzerOn;
    /**
     * TRUE: the JAC's alarm output is requested (CMU-CF actions only).
     */
    public final boolean alarmOutputOn;

    /**
     * True: CMU send an e-mail with emailHeader to the email-recipients.
     */
    private final boolean sendEmail;

    /**
     * How bad is the error.
     */
    public final SeverityLevel severityLevel;

    /**
     * Information on what to print in the email header.
     */
    public final EmailHeaderType emailHeader;

    /**
     * Information on what the CMU displays.
     */
    private Vector<ErrorText<EmailHeaderType>> errorTexts = new Vector<ErrorText<EmailHeaderType>>(1);

    /**
     * The target system state.
     */
    private Vector<StateType> targetStates = new Vector<StateType>(1);

    /**
     * @see #getBuzzerOnMap()
     */
    private Map<Integer, Boolean> buzzerOnMap = new HashMap<Integer, Boolean>(1);

    /**
     * Creates an action that the CMU has to do (e.g. sending an eMail. setting the state of the system.)
     * @param severityLevel How bad is the error.
     * @param emailHeader eMail header text.
     * @param systemLed The color the system led has to light up
     * @param compressorLed The color the compressor led has to light up
     * @param micsLed The color the mics led has to light up
     * @param buzzerOn TRUE: Buzzer on, FALSE: Buzzer off.
     * @param targetState The target system state into which the system will be changed. 
     */
    public CmuAction(SeverityLevel severityLevel, EmailHeaderType emailHeader, CmuIoLedColor systemLed, CmuIoLedColor compressorLed, CmuIoLedColor micsLed, boolean buzzerOn, StateType targetState)
    {
        // This constructor always enables the e-mail. The header may still be null if the caller
        // passes null.
        this.severityLevel = severityLevel;
        this.emailHeader = emailHeader;
        this.systemLed = systemLed;
        this.compressorLed = compressorLed;
        this.micsLed = micsLed;
        this.buzzerOn = buzzerOn;
        this.alarmOutputOn = false;
        targetStates.add(targetState);
        this.sendEmail = true;
    }

    /**
     * Creates an action for the CMU GUI (no email)
     * @param severityLevel How bad is the error.
     * @param systemLed The color the system led has to light up
     * @param compressorLed The color the compressor led has to light up
     * @param micsLed The color the mics led has to light up
     * @param buzzerOn TRUE: Buzzer on, FALSE: Buzzer off.
     * @param targetState The target system state into which the system will be changed. 
     */
    public CmuAction(SeverityLevel severityLevel, CmuIoLedColor systemLed, CmuIoLedColor compressorLed, CmuIoLedColor micsLed, boolean buzzerOn, StateType targetState)
    {
        // Actions built here never send an e-mail, and their error texts carry a null header.
        this.severityLevel = severityLevel;
        this.emailHeader = null;
        this.systemLed = systemLed;
        this.compressorLed = compressorLed;
        this.micsLed = micsLed;
        this.buzzerOn = buzzerOn;
        this.alarmOutputOn = false;
        targetStates.add(targetState);
        this.sendEmail = false;
    }

    /**
     * Creates a CMU-CF action with an eMail. CMU-CF actions have no severity level (OK): the
     * application acts on the alarm output instead.
     * @param emailHeader eMail header text.
     * @param systemLed The color the system led has to light up
     * @param compressorLed The color the compressor led has to light up
     * @param micsLed The color the mics led has to light up
     * @param buzzer buzzer on or off
     * @param alarmOutput the JAC's alarm output on or off
     * @param targetState The target system state into which the system will be changed.
     */
    public CmuAction(EmailHeaderType emailHeader, CmuIoLedColor systemLed, CmuIoLedColor compressorLed, CmuIoLedColor micsLed, Buzzer buzzer, AlarmOutput alarmOutput, StateType targetState)
    {
        this(SeverityLevel.OK, emailHeader, systemLed, compressorLed, micsLed, buzzer == Buzzer.ON, alarmOutput == AlarmOutput.ON, true, targetState);
    }

    /**
     * Creates a CMU-CF action without eMail.
     */
    public CmuAction(CmuIoLedColor systemLed, CmuIoLedColor compressorLed, CmuIoLedColor micsLed, Buzzer buzzer, AlarmOutput alarmOutput, StateType targetState)
    {
        this(SeverityLevel.OK, null, systemLed, compressorLed, micsLed, buzzer == Buzzer.ON, alarmOutput == AlarmOutput.ON, false, targetState);
    }

    private CmuAction(SeverityLevel severityLevel, EmailHeaderType emailHeader, CmuIoLedColor systemLed, CmuIoLedColor compressorLed, CmuIoLedColor micsLed, boolean buzzerOn, boolean alarmOutputOn, boolean sendEmail, StateType targetState)
    {
        this.severityLevel = severityLevel;
        this.emailHeader = emailHeader;
        this.systemLed = systemLed;
        this.compressorLed = compressorLed;
        this.micsLed = micsLed;
        this.buzzerOn = buzzerOn;
        this.alarmOutputOn = alarmOutputOn;
        targetStates.add(targetState);
        this.sendEmail = sendEmail;
    }

    /**
     * Both collections are cleared first, so after this call they hold exactly one entry for
     * errorNumber. Before the first call, errorTexts is empty and buzzerOnMap has no entries.
     */
    public void setErrorText(int errorNumber, String errorText)
    {
        // set error text
        errorTexts.clear();
        // The text is tagged with this action's e-mail header, which is null for actions created
        // without e-mail.
        errorTexts.add(new ErrorText(errorNumber, errorText, this.emailHeader));
        // set buzzer on map
        buzzerOnMap.clear();
        // The buzzer value is the fixed buzzerOn flag from construction, keyed by the latest error
        // number.
        buzzerOnMap.put(errorNumber, buzzerOn);
    }

    /**
     * @return System led color
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getSystemLed()
     */
    @Override
    public CmuIoLedColor getSystemLed()
    {
        return systemLed;
    }

    /**
     * @return Compressor led color
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getCompressorLed()
     */
    @Override
    public CmuIoLedColor getCompressorLed()
    {
        return compressorLed;
    }

    /**
     * @return Mics led color
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getMicsLed()
     */
    @Override
    public CmuIoLedColor getMicsLed()
    {
        return micsLed;
    }

    /**
     * @return true if buzzer is on, false if buzzer is off.
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getBuzzerOn()
     */
    @Override
    public boolean getBuzzerOn()
    {
        return buzzerOn;
    }

    @Override
    public boolean getAlarmOutputOn()
    {
        return alarmOutputOn;
    }

    /**
     * Map from the error number set by {@link #setErrorText(int, String)} to the buzzer state.
     * @return The buzzer on map.
     */
    @Override
    public Map<Integer, Boolean> getBuzzerOnMap()
    {
        // The internal map is returned, not a copy, so callers that change it change this action.
        return buzzerOnMap;
    }

    /**
     * Gets the severity level.
     * @return How bad is the error.
     */
    @Override
    public CmuAction.SeverityLevel getSeverityLevel()
    {
        return severityLevel;
    }

    /**
     * @return A vector with the target states.
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getSystemTargetStates()
     */
    @Override
    public Vector<StateType> getSystemTargetStates()
    {
        // Holds the single state given to the constructor. The internal vector itself is returned.
        return targetStates;
    }

    /**
     * @return The vector with the generated error texts of this action.
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#getErrorTexts()
     */
    @Override
    public Vector<ErrorText<EmailHeaderType>> getErrorTexts()
    {
        // The internal vector is returned, and it is replaced in content by each setErrorText
        // call.
        return errorTexts;
    }
    
    /**
     * @return TRUE if an email must be send.
     * @see ch.bruker.cmu.logic.feature.error.CmuActionIfc#sendEmail()
     */
    @Override
    public boolean sendEmail()
    {
        return sendEmail;
    }
}
