/*
 * Supervises values that arrive from the BSMS side: the Mag RS temperature 2, the He level and its
 * measurement state, the BSMS connection and the ELCB firmware. The constructor registers timeouts
 * and limits, and initialize reads them back by key and pairs each check with an action in a
 * CmuError. The get methods return these errors as ordered chains, chosen by system state or by RS
 * state. Call the constructor first, then initialize, then loop and the get methods, because all
 * of them use objects built in the earlier steps. loop regroups the temperature errors from the
 * disabled-sensor flags and resets BSMS-fed values while the connection or firmware error reports
 * a problem.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzHeState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzRsState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;
import ch.bruker.cmu.hal.bsms.BsmsDef;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleInt32Check;
import ch.bruker.cmu.logic.feature.checks.SimpleStateCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RzEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmurz.logic.feature.DisabledTempSensor;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

public final class CmuRzBsmsChecks extends RzFeature {
    /**
     * Created as a field rather than in the constructor body. The constructor registers it under
     * CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT with unit s, and initialize passes it as the timeout
     * of errorBsmsConnectionMissing.
     */
    private SimpleInt32Parameter bsmsConnectionMissingTimeout = new SimpleInt32Parameter(900 , 0 , 100000 , 1 ,
            Parameter.ParameterStorageClass.NON_VOLATILE   ,
            ""   , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;

    /**
     * Heads every chain the get methods build. It is also read by setSensorStates and
     * bsmsConnectionOk.
     */
    private CmuError<RzCompoundState, RzEmailHeader> errorBsmsConnectionMissing;

    /**
     * heLevelState, heLevel and rsTemp2State are looked up in initialize. setSensorStates
     * overwrites them while the connection or firmware error reports a problem.
     */
    private EnumParameter heLevelState ;
    private FloatParameter heLevel;
    private SimpleFloatParameter rsTemperature2 ;
    private SimpleEnumParameter rsTemp2State ;
    private SimpleInt32Parameter rsTemperature2MissingTimeout;
    private CmuError<RzCompoundState, RzEmailHeader> errorMagRsTemperature2Missing;

    private SimpleInt32Parameter rsTemperature2BelowLimitTimeout;
    private CmuError<RzCompoundState, RzEmailHeader> errorMagRsTemperature2BelowLimit;

    private SimpleInt32Parameter rsTemperature2AboveLimitTimeout;
    private CmuError<RzCompoundState, RzEmailHeader> errorMagRsTemperature2AboveLimit ;

    /**
     * Holds the same comparison as errorMagRsTemperature2AboveLimit but a different action and
     * timeout. setCheckedErrors adds it to the cooldown temperature group only for one combination
     * of the disabled-sensor flags.
     */
    private CmuError<RzCompoundState, RzEmailHeader> errorMagRsTemperature2AboveLimitCooldownTimeout ;
    private CmuError<RzCompoundState, RzEmailHeader> errorElcbFirmware ;

    private SimpleInt32Parameter bsmsLastHeMeasTimeout ;
    private CmuError<RzCompoundState, RzEmailHeader> errorTimeSinceLastHeLevelMeas ;

    private SimpleInt32Parameter heLevelMissingTimeout ;
    private CmuError<RzCompoundState, RzEmailHeader> errorHeLevelMissing ;
    private CmuError<RzCompoundState, RzEmailHeader> errorHeLevelState;

    private CmuError<RzCompoundState, RzEmailHeader> errorHeLevelBelowOptimum ;
    private CmuError<RzCompoundState, RzEmailHeader> errorHeLevelLow ;
    private CmuError<RzCompoundState, RzEmailHeader> errorHeLevelTooLow ;

    /**
     * Source of both disabled flags that setCheckedErrors compares against the two last... fields
     * below.
     */
    private DisabledTempSensor disabledTSensor;

    /**
     * Flags seen at the previous setCheckedErrors run. A difference from the current flags is what
     * triggers regrouping, so they must only be updated after the regrouping for that flag is
     * done.
     */
    boolean lastBsmsRsTempDisabled;
    boolean lastCmuRsTempDisabled;

    /**
     * Missing, below-limit and above-limit errors, in that order. This group sits inside
     * runningRsBsmsErrors only while the BSMS RS temperature sensor is not disabled.
     */
    private CmuDependentError<RzCompoundState, RzEmailHeader> runningTemperature2SensorErrors ;
    /**
     * Placed as the last entry of every running chain built by getRsRunningChecks.
     * setCheckedErrors changes its content at runtime, so the field object must not be replaced.
     */
    private CmuErrorSet<RzCompoundState, RzEmailHeader> runningRsBsmsErrors ;

    /**
     * Holds missing and below-limit errors, and the cooldown-timeout error at lowest priority when
     * the flags call for it. It never holds errorMagRsTemperature2AboveLimit.
     */
    private CmuDependentError<RzCompoundState, RzEmailHeader> cooldownTemperature2SensorErrors;
    private CmuErrorSet<RzCompoundState, RzEmailHeader> cooldownRsBsmsErrors ;

    /**
     * Registers eleven parameters. Each first gets its log header from the CmuRzSupervision group
     * with its own ordinal and EVENT_LOGGED, then is added to the configuration with a key, a
     * label and a unit. initialize depends on the keys used here.
     */
    public CmuRzBsmsChecks(Configuration config) {
        super(config);
        bsmsConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED) ;
        config.addParameter("CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT", bsmsConnectionMissingTimeout, "BSMS connection timeout", "s");

        // The configuration key and the log ordinal use different names. Only the key is looked up
        // elsewhere.
        rsTemperature2MissingTimeout = new SimpleInt32Parameter(20  , 0 , 100000 , 1 ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ""  , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        rsTemperature2MissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE2_MISSING_TIMEOUT.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_MISSING_TIMEOUT", rsTemperature2MissingTimeout, "BSMS Mag RS temp. missing timeout", "s");

        // Kept only as a local. initialize fetches it back through the key
        // CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN, so both strings must stay identical.
        final FloatParameter rsTemperature2LimitMin = new SimpleFloatParameter(60 , 0  , 1000 , 0.1f ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ".1" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        rsTemperature2LimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE2_LIMIT_MIN.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN", rsTemperature2LimitMin, "BSMS Mag RS temp. min", "K");

        rsTemperature2BelowLimitTimeout = new SimpleInt32Parameter(20  , 0 , 100000 , 1 ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                "" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        rsTemperature2BelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE2_LIMIT_MIN_TIMEOUT.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN_TIMEOUT", rsTemperature2BelowLimitTimeout, "BSMS Mag RS temp. min timeout", "s");

        // Like the minimum, it is reachable only through its key, which initialize reads twice:
        // once for the above-limit error and once for the cooldown-timeout error.
        final FloatParameter rsTemperature2LimitMax = new SimpleFloatParameter(110 , 0  , 1000 , 0.1f ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ".1" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        rsTemperature2LimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE2_LIMIT_MAX.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX", rsTemperature2LimitMax, "BSMS Mag RS temp. max", "K");

        rsTemperature2AboveLimitTimeout = new SimpleInt32Parameter(20  , 0 , 100000 , 1 ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                "" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        rsTemperature2AboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE2_LIMIT_MAX_TIMEOUT.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX_TIMEOUT", rsTemperature2AboveLimitTimeout, "BSMS Mag RS temp. max timeout", "s");

        heLevelMissingTimeout = new SimpleInt32Parameter(4000 , 0  , 100000 , 1 ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                "" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        heLevelMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HE_LEVEL_MISSING_TIMEOUT.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_HE_LEVEL_MISSING_TIMEOUT", heLevelMissingTimeout, "He level missing timeout", "s");

        // Its upper bound argument is Integer.MAX_VALUE instead of the 100000 used by the other
        // timeouts, and its first argument, 93600, is itself above 100000. initialize reads it
        // back by key as the limit for the time since the last He measurement.
        bsmsLastHeMeasTimeout = new SimpleInt32Parameter(93600, 0  , Integer.MAX_VALUE , 1 ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ""  , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        bsmsLastHeMeasTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX", bsmsLastHeMeasTimeout, "BSMS he meas. max timeout", "s");

        // Three He level thresholds in %, with first arguments 85, 70 and 40. Each is fetched by
        // key in initialize and compared against CMU_HE_LEVEL in its own error.
        final FloatParameter heBelowOptimumLevel = new SimpleFloatParameter(85 , 0  , 100 , 0.1f ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ".1" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        heBelowOptimumLevel.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL", heBelowOptimumLevel, "He below opt. level", "%");

        final FloatParameter heLowLevel = new SimpleFloatParameter(70 , 0  , 100 , 0.1f ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ".1" , Parameter.ParameterAccessLevel.PAR_PROTECTED) ;
        heLowLevel.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HE_LEVEL_LOW_LEVEL.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_HE_LEVEL_LOW_LEVEL", heLowLevel, "He low. level", "%");

        final FloatParameter heTooLowLevel = new SimpleFloatParameter(40 , 0  , 100 , 0.1f ,
                Parameter.ParameterStorageClass.NON_VOLATILE   ,
                ".1" , Parameter.ParameterAccessLevel.PAR_PROTECTED);
        heTooLowLevel.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName() , CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL.ordinal() , Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL", heTooLowLevel, "He too low. level", "%");
    }


    /**
     * Looks up the parameters the checks read and builds every CmuError and the two temperature
     * groups. It ends by forcing setCheckedErrors so the RS sets receive their initial content.
     */
    @Override
    public void initialize(Configuration config)
    {
        // Each cast throws ClassCastException if the parameter under that key has another type.
        // Keys here must match the ones this class and the rest of the configuration register.
        heLevelState = (EnumParameter)config.getParameter("CMU_HE_LEVEL_STATE_BSMS");
        heLevel = (FloatParameter) config.getParameter("CMU_HE_LEVEL") ;
        rsTemp2State = (SimpleEnumParameter) config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE") ;
        rsTemperature2 = (SimpleFloatParameter) config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE") ;
        disabledTSensor = (DisabledTempSensor) config.getParameter("CMU_RZ_DISABLED_T_SENOSR") ;

        // Fixed at zero, since its range is 0 to 0. It is passed where the other errors take their
        // configured timeout. One instance is shared by the firmware, measurement-age, He state
        // and three He level errors.
        final SimpleInt32Parameter immediateTimeoutConstantParameter = new SimpleInt32Parameter(0   , 0  , 0 , 1 ,
                Parameter.ParameterStorageClass.VOLATILE   ,
                "" , Parameter.ParameterAccessLevel.PAR_PRIVATE) ;

        // Checks CMU_BSMS_AVAILABLE with bsmsConnectionMissingTimeout. Like the too-low He error,
        // it passes true in the action's boolean slot.
        errorBsmsConnectionMissing = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter)config.getParameter("CMU_BSMS_AVAILABLE")) ,
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM , RzEmailHeader.NO_BSMS_CONN , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN , true , new RzCompoundState()) ,
                bsmsConnectionMissingTimeout , "BSMS connection missing" ,
                CmuPublicDefinitions.RzError.WARNING_BSMS_CONNECTION_MISSING.value) ;

        // Uses severity OK and an RzCompoundState built from RzRsState.RUNNING. The below- and
        // above-limit errors use RzRsState.ERROR instead.
        errorMagRsTemperature2Missing = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleStateCheck(rsTemp2State) ,
                new CmuAction(CmuAction.SeverityLevel.OK , RzEmailHeader.CHECK_SYSTEM , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN , false, new RzCompoundState(RzRsState.RUNNING)) ,
                rsTemperature2MissingTimeout , "BSMS Mag RS temperature sensor missing" ,
                CmuPublicDefinitions.RzError.WARNING_TEMP_SENSOR2_MISSING.value) ;

        // OK while the temperature is greater than or equal to LIMIT_MIN. Take limits holding 60
        // and 110, the constructor's first arguments. A reading of 55 then fails this check and
        // passes the above-limit check, while 120 does the opposite.
        errorMagRsTemperature2BelowLimit = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleFloatCheck(rsTemperature2 , ErrorCheckIfc.OkOperation.GREATER_EQUAL , (FloatParameter)config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN"), 1) ,
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM , RzEmailHeader.CALL_BRUKER , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN , false,  new RzCompoundState(RzRsState.ERROR)) ,
                rsTemperature2BelowLimitTimeout , "BSMS Mag RS temperature below limit" ,
                CmuPublicDefinitions.RzError.WARNING_TEMP_SENSOR2_TOO_LOW.value) ;

        // Same sensor with SMALLER_EQUAL against LIMIT_MAX. The severity is PROBLEM, where the
        // below-limit error uses SLIGHT_PROBLEM.
        errorMagRsTemperature2AboveLimit  = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleFloatCheck(rsTemperature2 , ErrorCheckIfc.OkOperation.SMALLER_EQUAL , (FloatParameter)config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX"), 1) ,
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.CALL_BRUKER , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN , false,  new RzCompoundState(RzRsState.ERROR)) ,
                rsTemperature2AboveLimitTimeout , "BSMS Mag RS temperature above limit" ,
                CmuPublicDefinitions.RzError.WARNING_TEMP_SENSOR2_TOO_HIGH.value) ;

        // Same comparison as the error above, but with a red first LED and ERROR_TEMP_TOO_HIGH.
        // Its timeout comes from CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS, a parameter not registered
        // here, passed with the extra argument 3600, the number of seconds in an hour.
        errorMagRsTemperature2AboveLimitCooldownTimeout  = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleFloatCheck(rsTemperature2 , ErrorCheckIfc.OkOperation.SMALLER_EQUAL , (FloatParameter)config.getParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX"), 1) ,
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.CALL_BRUKER , CmuIoLedColor.LED_RED , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN , false,  new RzCompoundState(RzRsState.ERROR)) ,
                (Int32Parameter) config.getParameter("CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS"), 3600,
                "Cooldown timeout, BSMS Mag RS temperature still above limit" ,
                CmuPublicDefinitions.RzError.ERROR_TEMP_TOO_HIGH.value) ;

        // Reads CMU_ELCB_FIRMWARE_OK with an extra true argument to the check. It uses the shared
        // zero timeout.
        errorElcbFirmware  = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_ELCB_FIRMWARE_OK"), true),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.CHECK_SYSTEM , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        false,  new RzCompoundState()) ,
                immediateTimeoutConstantParameter , "ELCB firmware too old" ,
                CmuPublicDefinitions.RzError.ERROR_ELCB_FIRMWARE_TOO_OLD.value) ;

        // OK while CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT is smaller than or equal to the limit
        // registered in the constructor. With the limit at 93600, a value of 93601 fails.
        errorTimeSinceLastHeLevelMeas = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleInt32Check((Int32Parameter) config.getParameter("CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT") ,
                        ErrorCheckIfc.OkOperation.SMALLER_EQUAL , (Int32Parameter) config.getParameter("CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX"), 0) ,
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.HE_MEAS_FAILED , CmuIoLedColor.LED_RED , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        false,  new RzCompoundState()) ,
                immediateTimeoutConstantParameter , "Last helium measurement lies too far back" ,
                CmuPublicDefinitions.RzError.ERROR_LAST_HE_MEAS_TOO_OLD.value) ;

        // Local check used only by errorHeLevelMissing. It reads the He level measurement state
        // given to its constructor.
        class HeLevelAvailableCheck implements ErrorCheckIfc {
            private final EnumParameter state;

            public HeLevelAvailableCheck(EnumParameter state) {
                this.state = state;
            }

            @Override
            public boolean checkOk(ErrorState lastState) {
                // Passes for every state except NOT_AVAILABLE, so a failed but present measurement
                // still counts as available here.
                if (state.getValue() != ch.bruker.cmu.hal.bsms.BsmsDef.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_NOT_AVAILABLE.value) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public String getExactReason() {
                // The reason text quotes the parameter's own description of its current value.
                return "State: \"" + state.getSpecificValueDescription(state.getValue()) + "\"";
            }

            @Override
            public String getCheckString() {
                return "Check: Helium level available";
            }
        }

        // Waits for heLevelMissingTimeout. errorHeLevelState reacts to the same state parameter
        // with the zero timeout.
        errorHeLevelMissing = new CmuError<RzCompoundState, RzEmailHeader>(
                new HeLevelAvailableCheck((EnumParameter)config.getParameter("CMU_HE_LEVEL_STATE_BSMS")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.HE_MEAS_FAILED , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        false,  new RzCompoundState(RzHeState.RUNNING)) ,
                heLevelMissingTimeout , "He level misssing" ,
                CmuPublicDefinitions.RzError.ERROR_HE_LEVEL_STATE.value) ;

        // Stricter counterpart of HeLevelAvailableCheck. A state that is neither SUCCEEDED nor
        // NOT_AVAILABLE fails here but passes the availability check, and NOT_AVAILABLE fails
        // both.
        class HeLevelStateCheck implements ErrorCheckIfc {
            private final EnumParameter state;

            public HeLevelStateCheck(EnumParameter state) {
                this.state = state;
            }

            @Override
            public boolean checkOk(ErrorState lastState) {
                // Passes only for SUCCEEDED; any other state value fails.
                if (state.getValue() == ch.bruker.cmu.hal.bsms.BsmsDef.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCEEDED.value) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public String getExactReason() {
                return "State: \"" + state.getSpecificValueDescription(state.getValue()) + "\"";
            }

            @Override
            public String getCheckString() {
                return "Check: Helium level";
            }
        }

        errorHeLevelState = new CmuError<RzCompoundState, RzEmailHeader>(
                new HeLevelStateCheck((EnumParameter)config.getParameter("CMU_HE_LEVEL_STATE_BSMS")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.HE_MEAS_FAILED , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        false,  new RzCompoundState(RzHeState.RUNNING)) ,
                immediateTimeoutConstantParameter , "He level not ok" ,
                CmuPublicDefinitions.RzError.ERROR_HE_LEVEL_STATE.value) ;

        // The three level errors differ only in threshold, severity, email header and LED. Take
        // thresholds holding 85, 70 and 40. A level of 60 fails below-optimum and low but passes
        // too-low, and 30 fails all three.
        errorHeLevelBelowOptimum = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleFloatCheck(((FloatParameter) config.getParameter("CMU_HE_LEVEL")) , ErrorCheckIfc.OkOperation.GREATER_EQUAL ,
                        (FloatParameter)config.getParameter("CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL"), 1),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM , RzEmailHeader.HE_LEVEL_BELOW_OPT , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        false,  new RzCompoundState()) ,
                immediateTimeoutConstantParameter , "Helium level below optimum" ,
                CmuPublicDefinitions.RzError.WARNING_HE_LEVEL_BELOW_OPT.value) ;

        errorHeLevelLow = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleFloatCheck(((FloatParameter) config.getParameter("CMU_HE_LEVEL")) , ErrorCheckIfc.OkOperation.GREATER_EQUAL ,
                        (FloatParameter)config.getParameter("CMU_RZ_HE_LEVEL_LOW_LEVEL"), 1),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM , RzEmailHeader.HE_LEVEL_LOW , CmuIoLedColor.LED_YELLOW , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        false,  new RzCompoundState()) ,
                immediateTimeoutConstantParameter , "Helium level low" ,
                CmuPublicDefinitions.RzError.ERROR_HE_LEVEL_LOW.value ) ;

        // This is the only level error with SEVERE_PROBLEM, a red first LED and true in the
        // action's boolean slot.
        errorHeLevelTooLow  = new CmuError<RzCompoundState, RzEmailHeader>(
                new SimpleFloatCheck(((FloatParameter) config.getParameter("CMU_HE_LEVEL")) , ErrorCheckIfc.OkOperation.GREATER_EQUAL ,
                        (FloatParameter)config.getParameter("CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL"), 1),
                new CmuAction(CmuAction.SeverityLevel.SEVERE_PROBLEM , RzEmailHeader.HE_LEVEL_TOO_LOW , CmuIoLedColor.LED_RED , CmuIoLedColor.LED_GREEN , CmuIoLedColor.LED_GREEN ,
                        true,  new RzCompoundState()) ,
                immediateTimeoutConstantParameter , "Helium level too low" ,
                CmuPublicDefinitions.RzError.ERROR_HE_LEVEL_TOO_LOW.value) ;

        // The order of add calls sets the order of the vector handed to CmuDependentError. The
        // missing error comes before the below-limit error.
        Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader> > cooldownTemperature2SensorErrorPriorityVector = new Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>>();
        cooldownTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2Missing);
        cooldownTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2BelowLimit);
        // errorMagRsTemperature2AboveLimitCooldownTimeout will be added here
        cooldownTemperature2SensorErrors = new CmuDependentError<RzCompoundState, RzEmailHeader>(cooldownTemperature2SensorErrorPriorityVector) ;

        // Same first two entries as the cooldown group, plus the above-limit error last.
        Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader> > runningTemperature2SensorErrorPriorityVector = new Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>>();
        runningTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2Missing);
        runningTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2BelowLimit);
        runningTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2AboveLimit);
        runningTemperature2SensorErrors = new CmuDependentError<RzCompoundState, RzEmailHeader>(runningTemperature2SensorErrorPriorityVector) ;

        // Both sets start without temperature groups. The forced setCheckedErrors call at the end
        // of initialize adds them.
        cooldownRsBsmsErrors = new CmuErrorSet<RzCompoundState, RzEmailHeader>(null);
        runningRsBsmsErrors = new CmuErrorSet<RzCompoundState, RzEmailHeader>(null);

        // Copied from the sensor just before the forced call. Without force, no flag would differ
        // and neither set would be filled.
        lastCmuRsTempDisabled = disabledTSensor.cmuRzRsTempDisabled();
        lastBsmsRsTempDisabled = disabledTSensor.bsmsRzRsTempDisabled();

        setCheckedErrors(true);
    }

    /**
     * Returns the He chain for OPERATION and STOPPED. Every other state yields null.
     */
    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getSystemChecks(RzSystemState state) {
        CmuErrorIfc<RzCompoundState, RzEmailHeader> errors = null ;
        switch (state)
        {
            case OPERATION:
            case STOPPED:
                errors = getHeLevelChecks() ;
                break ;

            // No checks in these states; the method returns null.
            case INSTALLATION:
            case POWER_FAILURE:
                break ;

            // Unlisted states are printed and also yield null.
            default:
                BUtil.println("BsmsChecks.getSystemChecks(): undefined state: " +  state) ;
                break ;
        }
        return errors ;
    }

    /**
     * Builds a new vector, set and CmuDependentError on each call. The contained CmuError objects
     * are the same fields every time.
     */
    private CmuErrorIfc<RzCompoundState, RzEmailHeader> getHeLevelChecks()
    {
        // RS independed
        Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>> heErrorPriorityVector = new Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>>();
        // Connection and firmware errors come first, then He availability, state and measurement
        // age. The level set comes last.
        heErrorPriorityVector.add(errorBsmsConnectionMissing);
        heErrorPriorityVector.add(errorElcbFirmware) ;
        heErrorPriorityVector.add(errorHeLevelMissing);
        heErrorPriorityVector.add(errorHeLevelState);
        heErrorPriorityVector.add(errorTimeSinceLastHeLevelMeas);
        // Groups the three level thresholds as one entry, ordered too-low, low, below-optimum.
        CmuErrorSet<RzCompoundState, RzEmailHeader> heLevelErrors = new CmuErrorSet<RzCompoundState, RzEmailHeader>();
        heLevelErrors.add(errorHeLevelTooLow);
        heLevelErrors.add(errorHeLevelLow);
        heLevelErrors.add(errorHeLevelBelowOptimum) ;
        heErrorPriorityVector.add(heLevelErrors);

        CmuDependentError<RzCompoundState, RzEmailHeader> heErrors = new CmuDependentError<RzCompoundState, RzEmailHeader>(heErrorPriorityVector);

        return heErrors ;
    }

    /**
     * Selects the chain by RS state. IDLE and unlisted states return null, and unlisted ones are
     * also printed.
     */
    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getRsChecks(RzRsState state)
    {
        CmuErrorIfc<RzCompoundState, RzEmailHeader>  errors = null ;
        switch (state)
        {
            case IDLE:
                break ;

            case COOLDOWN_ERROR:
            case COOLDOWN:
                errors = getRsCooldownChecks() ;
                break ;

            case RUNNING:
            case ERROR:
                errors = getRsRunningChecks() ;
                break ;

            default:
                BUtil.println("BsmsChecks.getRsChecks(): undefined state: " +  state) ;
                break ;
        }
        return errors ;
    }

    /**
     * Returns null for every He state.
     */
    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getHeChecks(RzHeState state)
    {
        return null ;
    }

    /**
     * Builds a new chain on each call from connection error, firmware error and the shared
     * cooldownRsBsmsErrors field. Whatever setCheckedErrors has put into that set appears at the
     * end.
     */
    private CmuErrorIfc<RzCompoundState, RzEmailHeader> getRsCooldownChecks()
    {
        CmuDependentError<RzCompoundState, RzEmailHeader> cooldownRsErrors;

        Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader> > cooldowRsErrorPriorityVector = new Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>>();
        cooldowRsErrorPriorityVector.add(errorBsmsConnectionMissing);
        cooldowRsErrorPriorityVector.add(errorElcbFirmware) ;
        cooldowRsErrorPriorityVector.add(cooldownRsBsmsErrors);

        cooldownRsErrors = new CmuDependentError<RzCompoundState, RzEmailHeader>(cooldowRsErrorPriorityVector);

        return cooldownRsErrors;
    }

    /**
     * Same layout as the cooldown chain, but ending with the runningRsBsmsErrors field.
     */
    private CmuErrorIfc<RzCompoundState, RzEmailHeader> getRsRunningChecks()
    {
        Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader> > runningRsErrorPriorityVector = new Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>>();
        runningRsErrorPriorityVector.add(errorBsmsConnectionMissing);
        runningRsErrorPriorityVector.add(errorElcbFirmware) ;
        runningRsErrorPriorityVector.add(runningRsBsmsErrors) ;
        CmuDependentError<RzCompoundState, RzEmailHeader> allRunningRsErrors = new CmuDependentError<RzCompoundState, RzEmailHeader>(runningRsErrorPriorityVector);
        return allRunningRsErrors ;
    }

    /**
     * Left empty; nothing here reacts to a firmware download.
     */
    @Override
    public void onBfbFirmwareDownload() {
    }

    /**
     * Regroups the temperature errors before resetting sensor values, on each loop pass. Passing
     * false means regrouping happens only when a disabled flag changed.
     */
    @Override
    public void loop() {
        setCheckedErrors(false);

        setSensorStates();
    }

    /**
     * Overwrites three BSMS-fed values while the connection or firmware error reports a problem
     * through hasProblemIndependentOfCheck. Nothing is written when neither does.
     */
    private void setSensorStates() {

        if (errorBsmsConnectionMissing.hasProblemIndependentOfCheck() || errorElcbFirmware.hasProblemIndependentOfCheck()) {
            rsTemp2State.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
            // Setting NOT_AVAILABLE makes both HeLevelAvailableCheck and HeLevelStateCheck fail on
            // their next evaluation.
            heLevelState.setValueAndUpdate(BsmsDef.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_NOT_AVAILABLE.value);
            // The level falls back to the parameter's default, which then feeds the three level
            // checks.
            heLevel.setValueAndUpdate(heLevel.getDefaultValue());
        }
    }

    /**
     * Maintains two levels of grouping. The cooldown temperature group gains or loses the
     * cooldown-timeout error, and both RS sets gain or lose their whole temperature group. force
     * is true only from initialize.
     */
    private void setCheckedErrors(boolean force) {
        boolean cmuRsTempDisabled = disabledTSensor.cmuRzRsTempDisabled();
        boolean bsmsRsTempDisabled = disabledTSensor.bsmsRzRsTempDisabled();

        // Runs when either flag changed, so a change to the BSMS flag alone also re-evaluates the
        // cooldown-timeout entry.
        if (cmuRsTempDisabled != lastCmuRsTempDisabled || bsmsRsTempDisabled != lastBsmsRsTempDisabled || force) {
            // The cooldown-timeout error is present only when the CMU flag is true and the BSMS
            // flag is false. CMU true with BSMS true removes it, and CMU false removes it whatever
            // the BSMS flag is.
            if (cmuRsTempDisabled) {
                if (bsmsRsTempDisabled) {
                    cooldownTemperature2SensorErrors.remove(errorMagRsTemperature2AboveLimitCooldownTimeout);
                } else {
                    cooldownTemperature2SensorErrors.addLowestPriority(errorMagRsTemperature2AboveLimitCooldownTimeout);
                }
            } else {
                cooldownTemperature2SensorErrors.remove(errorMagRsTemperature2AboveLimitCooldownTimeout);
            }

            // Only the CMU flag is stored here. lastBsmsRsTempDisabled must stay unchanged so the
            // block below still sees a BSMS change and regroups the RS sets.
            if (cmuRsTempDisabled != lastCmuRsTempDisabled) {
                BUtil.println("Cooldown BSMS Rs checks:");
                BUtil.print(cooldownRsBsmsErrors.printChecks(""));
                BUtil.println("Running BSMS Rs checks:");
                BUtil.print(runningRsBsmsErrors.printChecks(""));

                lastCmuRsTempDisabled = cmuRsTempDisabled;
            }
        }

        // Runs on a BSMS flag change or when forced. It moves whole temperature groups in or out
        // of both RS sets, then prints both sets.
        if (bsmsRsTempDisabled != lastBsmsRsTempDisabled || force) {
            BUtil.println("BSMS Mag RS temp. sensor disabled: " + bsmsRsTempDisabled);
            // With the BSMS sensor disabled, neither the cooldown nor the running RS chain carries
            // any temperature 2 error.
            if (bsmsRsTempDisabled) {
                cooldownRsBsmsErrors.remove(cooldownTemperature2SensorErrors);
                runningRsBsmsErrors.remove(runningTemperature2SensorErrors);
            } else {
                cooldownRsBsmsErrors.add(cooldownTemperature2SensorErrors);
                runningRsBsmsErrors.add(runningTemperature2SensorErrors);
            }

            BUtil.println("Cooldown BSMS Rs checks:");
            BUtil.print(cooldownRsBsmsErrors.printChecks(""));
            BUtil.println("Running BSMS Rs checks:");
            BUtil.print(runningRsBsmsErrors.printChecks(""));

            // Updated last, after both the cooldown-timeout entry and the RS sets reflect the new
            // flag.
            lastBsmsRsTempDisabled = bsmsRsTempDisabled;
        }
    }

    /**
     * Returns true only when neither the connection nor the firmware error reports a problem. It
     * uses hasProblem, not the hasProblemIndependentOfCheck calls used by setSensorStates.
     */
    public boolean bsmsConnectionOk() {
        if (!(errorBsmsConnectionMissing.hasProblem() || errorElcbFirmware.hasProblem())) {
            return true;
        } else {
            return false;
        }
    }

}
