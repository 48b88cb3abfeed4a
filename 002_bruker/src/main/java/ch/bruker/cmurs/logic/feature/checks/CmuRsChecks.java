/*
 * Runs the RS system state machine. Each loop it runs four sub-check features, applies user run
 * and stop commands, picks the check set for the current state and merges the actions of failing
 * checks into one combined action. handleFinalAction then turns that action into a state
 * transition through the stateTransitions table, LED colors, buzzer, alarm output, a system error
 * text and throttled e-mails. initialize must run after every feature has registered the
 * parameters it looks up, since it builds the per-state check sets that loop uses.
 * lastRunningAction carries wishes, notably a user stop, from one loop to the next.
 */
package ch.bruker.cmurs.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsError;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsSystemCommand;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.hal.CcaCompressorCommandParameter;
import ch.bruker.cmu.hal.CmuIoBuzzerParameter;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.cmu.logic.feature.SystemStateTextParameter;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RsEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmu.logic.feature.error.ErrorText;
import ch.bruker.cmurs.logic.feature.DisabledTempSensors;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteBooleanEventParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteControlParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.hal.JacAlarmOutputParameter;
import ch.bruker.util.BUtil;
import ch.bruker.util.email.BooleanAndTime;
import ch.bruker.util.email.EmailSender;

import java.util.TreeMap;
import java.util.Vector;

public class CmuRsChecks extends AbstractFeature {

    /**
     * Maps an error number to the System.currentTimeMillis() time its last e-mail was sent.
     * conditionalSendMail reads it to repeat a mail for a still-present error at most once per 24
     * hours, and cleanEmailSentList drops entries once the error leaves the final action.
     */
    private TreeMap<Integer, Long> emailSentList = new TreeMap<Integer, Long>();

    /**
     * Union of the checks from all state sets plus the CCA configuration-dependent errors, without
     * duplicates. check() calls resetIfUnused on each of them every time, so checks outside the
     * active set still see each loopId.
     */
    private Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> allTests;
    /**
     * Per-state check sets built in initialize; the cooldown error state reuses cooldownTests and
     * the error state reuses runningTests.
     */
    private CmuErrorSet<RsSystemState, RsEmailHeader> cooldownTests;
    private CmuErrorSet<RsSystemState, RsEmailHeader> runningTests;
    private CmuErrorSet<RsSystemState, RsEmailHeader> stoppedTests;
    private CmuErrorSet<RsSystemState, RsEmailHeader> powerFailureTests;

    /**
     * Action from the last loop that was not stopped, or from a power-failure loop holding a stop
     * request. In the stopped state a copy of it is merged into the final action, so its wishes
     * stay in force.
     */
    private CombinedAction<RsSystemState, RsEmailHeader> lastRunningAction = new CombinedAction<RsSystemState, RsEmailHeader>();

    /**
     * Timestamp shown with the "RS system running ok" text when no error is present; reset
     * whenever a run command is handled.
     */
    private long firstRunningTime = System.currentTimeMillis();

    /**
     * Added on a user stop command and built with RsSystemState.STOPPED, so doStateTransition
     * receives the stop wish.
     */
    private final CmuAction<RsSystemState, RsEmailHeader> stoppedByUserAction;
    /**
     * Added to the final action for as long as the latest known mail result is a failure. It is
     * built with RsSystemState.RUNNING, the same state doStateTransition assumes when no wish is
     * given.
     */
    private final CmuAction<RsSystemState, RsEmailHeader> cmuSendMailFailed;
    /**
     * Result and time of this class's own last mail attempt; starts as success.
     */
    private BooleanAndTime lastCmuSendMailSuccessful = new BooleanAndTime(true);
    /**
     * Mail result of the previous loop, used to log and set the error text only on the change from
     * success to failure.
     */
    private boolean lastLastEmailSenderSuccessful = true;

    private final EmailSender emailSender;
    private final SystemStateTextParameter<RsEmailHeader> systemErrorText;

    private DisabledTempSensors disabledTSensors;

    private JacAlarmOutputParameter jacAlarmOutput;
    private StringParameter systemName;

    /**
     * Event raised elsewhere when MICS failed to send a mail; read and reset once per
     * handleFinalAction call.
     */
    private SimpleTimeDiscreteBooleanEventParameter micsSendMailFailed;

    /**
     * State, value and maximum limit of the PT100 channel 0 sensor; read only in cooldown to
     * decide when running may start.
     */
    EnumParameter magRsTempState;
    FloatParameter magRsTemperature;
    FloatParameter magRsTemperatureLimitMax;

    /**
     * Same trio for the channel 2 sensor; it only counts while micsChecks reports the MICS
     * connection as ok.
     */
    EnumParameter bsmsMagRsTempState;
    FloatParameter bsmsMagRsTemperature;
    FloatParameter bsmsMagRsTemperatureLimitMax;

    /**
     * Same trio for the PTC sensor, also dependent on the MICS connection.
     */
    EnumParameter bsmsPtcTempState;
    FloatParameter bsmsPtcTemperature;
    FloatParameter bsmsPtcTemperatureLimitMax;

    // for combined actions
    private CmuIoLedParameter jumboLed;
    private CmuIoLedParameter micsLed;
    private CmuIoLedParameter compressorLed;
    private BooleanParameter buttonPushed;
    private CmuIoBuzzerParameter buzzer;
    private CcaCompressorCommandParameter compressorOnCommand;

    /**
     * Severity of the latest final action. lastSeverityLevel keeps the value from the last loop
     * outside cooldown, and a rise between the two is what switches the buzzer on.
     */
    private SeverityLevel severityLevel = SeverityLevel.OK;
    private SeverityLevel lastSeverityLevel = severityLevel;

    // for state transitions
    private SimpleEnumParameter systemState;
    /**
     * State held before the last real transition; used to resume after a power failure and to keep
     * the buzzer quiet after leaving power failure.
     */
    private int previousState;
    /**
     * Run or stop command. After handling, setToNoOperation is called with the handled value so
     * that each command acts only once.
     */
    private SimpleTimeDiscreteControlParameter systemCommand;

    /**
     * Sub-check features that supply the per-state check lists. loop runs them before any state
     * logic.
     */
    private CmuRsIoBdChecks cmuIoBdChecks;
    private CmuRsCcaChecks cmuCcaChecks;
    private CmuRsMicsChecks micsChecks;
    private CmuRsPowerChecks powerChecks;

    /**
     * Actions the stateTransitions table can ask for. Rows and columns follow the order in the row
     * comments: cooldown, running, cooldown error, error, stopped, power outage. Example: in error
     * (row 3), no wishes select column running, which gives COOLDOWN, so clearing errors passes
     * back through cooldown with the compressor on. From power outage, any wish below stopped
     * gives RETURN_TO_PREVIOUS_STATE.
     */
    private enum Transition {
        NO_OP, COOLDOWN, RUN, CD_ERROR, ERROR, STOP, POWER_OUT, RETURN_TO_PREVIOUS_STATE
    };

    // First index is the current state, second index the wished state.
    private Transition[][] stateTransitions = {
            {Transition.NO_OP, Transition.NO_OP, Transition.CD_ERROR, Transition.CD_ERROR, Transition.STOP, Transition.POWER_OUT}, //cooldown
            {Transition.NO_OP, Transition.NO_OP, Transition.CD_ERROR, Transition.ERROR, Transition.STOP, Transition.POWER_OUT}, //runnning
            {Transition.COOLDOWN, Transition.COOLDOWN, Transition.NO_OP, Transition.NO_OP, Transition.STOP, Transition.POWER_OUT}, //cooldown error
            {Transition.COOLDOWN, Transition.COOLDOWN, Transition.CD_ERROR, Transition.NO_OP, Transition.STOP, Transition.POWER_OUT}, //error
            {Transition.COOLDOWN, Transition.COOLDOWN, Transition.NO_OP, Transition.NO_OP, Transition.NO_OP, Transition.POWER_OUT}, // stop
            {Transition.RETURN_TO_PREVIOUS_STATE, Transition.RETURN_TO_PREVIOUS_STATE, Transition.RETURN_TO_PREVIOUS_STATE, Transition.RETURN_TO_PREVIOUS_STATE, Transition.STOP, Transition.NO_OP} // powerfailure
    };

    /**
     * Counter handed to each check's update, check and resetIfUnused. check() advances it by one
     * per call, and loop calls check() once per cycle in the known states.
     */
    private int loopId = 0;

    /**
     * REAL_TIME_GMT and TIME_ZONE must already be registered in config when this runs, because the
     * error-text parameter is built from them here.
     */
    public CmuRsChecks(Configuration config, EmailSender emailSender) {
        super(config);

        cmuIoBdChecks = new CmuRsIoBdChecks(config);
        cmuCcaChecks = new CmuRsCcaChecks(config);
        micsChecks = new CmuRsMicsChecks(config);
        powerChecks = new CmuRsPowerChecks(config);

        this.emailSender = emailSender;

        String [] states = {"cooldown", "running", "cooldown error", "error", "stopped", "power outage"};
        // Starts at cooldown, read-only and volatile. Its range 0..5 matches the six labels and
        // the size of stateTransitions, which doStateTransition indexes directly with this value.
        systemState =  new SimpleEnumParameter(RsSystemState.COOLDOWN.value, 0, states.length - 1, states, ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
        systemState.setLogHeaderInfo(CmuGuiGroupDefinitions.RsSystem.getGroupName(), CmuGuiGroupDefinitions.RsSystem.CMU_RS_SYSTEM_STATE.ordinal());
        config.addParameter("CMU_RS_SYSTEM_STATE", systemState, "System state", "");

        String [] commands = {"run", "stop"};
        // Public and volatile, so a user can write "run" or "stop", and the value does not survive
        // a restart.
        systemCommand = new SimpleTimeDiscreteControlParameter(0, 1, 2, commands, ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_PUBLIC);
        config.addParameter("CMU_RS_SYSTEM_COMMAND", systemCommand, "System command", "");

        RealTimeGmtParameter realGmtTimeParameter = (RealTimeGmtParameter) config.getParameter("REAL_TIME_GMT");
        StringParameter timeZoneParameter = (StringParameter) config.getParameter("TIME_ZONE");
        systemErrorText = new SystemStateTextParameter<RsEmailHeader>(realGmtTimeParameter, timeZoneParameter);
        config.addParameter("CMU_RS_SYSTEM_ERROR_TEXT", systemErrorText, "System state", "");

        disabledTSensors = new DisabledTempSensors(config);

        stoppedByUserAction = new CmuAction<RsSystemState, RsEmailHeader>(SeverityLevel.OK, RsEmailHeader.RS_OFF, CmuIoLedColor.LED_RED,CmuIoLedColor.LED_GREEN,CmuIoLedColor.LED_GREEN, false, RsSystemState.STOPPED);
        cmuSendMailFailed = new CmuAction<CmuPublicDefinitions.RsSystemState, CmuAction.RsEmailHeader>(SeverityLevel.OK, RsEmailHeader.RS_EMAIL_PROBLEM, CmuIoLedColor.LED_GREEN,CmuIoLedColor.LED_GREEN,CmuIoLedColor.LED_GREEN, false, RsSystemState.RUNNING);
    }

    @Override
    public void initialize(Configuration config) {

        // The sub-checks initialize first so their check lists exist before getChecks is called
        // below.
        cmuIoBdChecks.initialize(config);
        cmuCcaChecks.initialize(config);
        micsChecks.initialize(config);
        powerChecks.initialize(config);

        // These parameters are registered by other features and are only looked up here, not in
        // the constructor.
        micsSendMailFailed = (SimpleTimeDiscreteBooleanEventParameter) config.getParameter("CMU_MICS_SEND_MAIL_FAILED");
        jacAlarmOutput = (JacAlarmOutputParameter) config.getParameter("JAC_ALARM_OUTPUT");
        systemName = (StringParameter) config.getParameter("JAC_SYSTEM_NAME");
        magRsTempState = (EnumParameter) config.getParameter("CMU_PT100_TEMPERATURE0_STATE");
        magRsTemperature = (FloatParameter) config.getParameter("CMU_PT100_TEMPERATURE0");
        magRsTemperatureLimitMax = (FloatParameter) config.getParameter("CMU_RS_TEMPERATURE0_LIMIT_MAX");

        bsmsMagRsTempState = (EnumParameter) config.getParameter("CMU_RS_TEMPERATURE2_STATE");
        bsmsMagRsTemperature = (FloatParameter) config.getParameter("CMU_RS_TEMPERATURE2");
        bsmsMagRsTemperatureLimitMax = (FloatParameter) config.getParameter("CMU_RS_TEMPERATURE2_LIMIT_MAX");

        bsmsPtcTempState = (EnumParameter) config.getParameter("CMU_RS_PTC_TEMPERATURE_STATE");
        bsmsPtcTemperature = (FloatParameter) config.getParameter("CMU_RS_PTC_TEMPERATURE");
        bsmsPtcTemperatureLimitMax = (FloatParameter) config.getParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX");


        jumboLed = (CmuIoLedParameter) config.getParameter("CMU_JUMBO_LED_COLOR");

        micsLed = (CmuIoLedParameter) config.getParameter("CMU_MICS_LED_COLOR");

        compressorLed = (CmuIoLedParameter) config.getParameter("CMU_COMPRESSOR_LED_COLOR");

        buzzer = (CmuIoBuzzerParameter) config.getParameter("CMU_BUZZER_ON");

        compressorOnCommand = (CcaCompressorCommandParameter) config.getParameter("CMU_COMPRESSOR_COMMAND");

        buttonPushed = (BooleanParameter) config.getParameter("CMU_BUTTON_PUSHED");

        // Each state set merges the four sub-checks' lists for that state. The power failure set
        // below uses only powerChecks.
        cooldownTests = new CmuErrorSet<RsSystemState, CmuAction.RsEmailHeader>(cmuIoBdChecks.getChecks(RsSystemState.COOLDOWN));    
        cooldownTests.add(cmuCcaChecks.getChecks(RsSystemState.COOLDOWN));
        cooldownTests.add(micsChecks.getChecks(RsSystemState.COOLDOWN));
        cooldownTests.add(powerChecks.getChecks(RsSystemState.COOLDOWN));


        BUtil.println("Cooldown checks");
        BUtil.print(cooldownTests.printChecks(""));

        runningTests = new CmuErrorSet<RsSystemState, CmuAction.RsEmailHeader>(cmuIoBdChecks.getChecks(RsSystemState.RUNNING));
        runningTests.add(cmuCcaChecks.getChecks(RsSystemState.RUNNING));
        runningTests.add(micsChecks.getChecks(RsSystemState.RUNNING));
        runningTests.add(powerChecks.getChecks(RsSystemState.RUNNING));

        BUtil.println("Running checks");
        BUtil.print(runningTests.printChecks(""));

        stoppedTests = new CmuErrorSet<RsSystemState, CmuAction.RsEmailHeader>(cmuIoBdChecks.getChecks(RsSystemState.STOPPED));
        stoppedTests.add(cmuCcaChecks.getChecks(RsSystemState.STOPPED));
        stoppedTests.add(micsChecks.getChecks(RsSystemState.STOPPED));
        stoppedTests.add(powerChecks.getChecks(RsSystemState.STOPPED));

        BUtil.println("Stopped checks");
        BUtil.print(stoppedTests.printChecks(""));

        powerFailureTests = new CmuErrorSet<RsSystemState, CmuAction.RsEmailHeader>(powerChecks.getChecks(RsSystemState.POWER_FAILURE));

        BUtil.println("Power failure checks");
        BUtil.print(powerFailureTests.printChecks(""));


        BUtil.println("Cooldown error checks = cooldown checks");
        BUtil.println("Error checks = running checks");


        // Builds a duplicate-free union using Vector.contains, which relies on equals, so a check
        // shared by several sets is reset only once per call. The configuration-dependent CCA
        // errors belong to no state set but are added so they are reset when unused.
        allTests = new Vector<CmuErrorIfc<RsSystemState,RsEmailHeader>>();
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e : cooldownTests.getAllCmuErrors()) {
            if (allTests.contains(e) == false) {
                allTests.add(e);
            }
        }
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e : runningTests.getAllCmuErrors()) {
            if (allTests.contains(e) == false) {
                allTests.add(e);
            }
        }
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e : stoppedTests.getAllCmuErrors()) {
            if (allTests.contains(e) == false) {
                allTests.add(e);
            }
        }
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e : powerFailureTests.getAllCmuErrors()) {
            if (allTests.contains(e) == false) {
                allTests.add(e);
            }
        }
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e : cmuCcaChecks.getConfigurationDependentErrors()) {
            if (allTests.contains(e) == false) {
                allTests.add(e);
            }
        }
    }

    @Override
    public void loop() {
        // finalAction drives all outputs, while currentAction holds only this loop's check
        // results. In most states both end up as the same object.
        CombinedAction<RsSystemState, RsEmailHeader> finalAction = new CombinedAction<RsSystemState, CmuAction.RsEmailHeader>();
        CombinedAction<RsSystemState, RsEmailHeader> currentAction = new CombinedAction<RsSystemState, RsEmailHeader>();

        cmuIoBdChecks.loop();
        cmuCcaChecks.loop();
        micsChecks.loop();
        powerChecks.loop();


        // Commands exclude the cooldown exit test below, so a loop that handles a command never
        // leaves cooldown. A run command turns the compressor on, sets cooldown directly and
        // restarts firstRunningTime.
        if (systemCommand.getValue() == RsSystemCommand.RUN.value) {
            compressorOnCommand.setValue(true);
            systemState.setValueAndUpdate(RsSystemState.COOLDOWN.value);
            systemCommand.setToNoOperation(RsSystemCommand.RUN.value);
            firstRunningTime = System.currentTimeMillis();
            BUtil.println("User command: run");
            CmuLogUtil.errorLog("User command: run");
        } else if (systemCommand.getValue() == RsSystemCommand.STOP.value) {
            stoppedByUserAction.setErrorText(RsError.STOPPED_BY_USER.value, "Stopped by user");
            currentAction.addAction(stoppedByUserAction);
            systemCommand.setToNoOperation(RsSystemCommand.STOP.value);
            BUtil.println("User command: stop");
            CmuLogUtil.errorLog("User command: stop");
        } else if (systemState.getValue() == RsSystemState.COOLDOWN.value) {

            boolean cmuMagRsTempValid = (!disabledTSensors.cmuRsTempDisabled() && (magRsTempState.getValue() == SensorState.OK.value));
            boolean bsmsMagRsTempValid = (!disabledTSensors.bsmsRsTempDisabled() && micsChecks.micsConnectionOk() && (bsmsMagRsTempState.getValue() == SensorState.OK.value));
            boolean bsmsPtcTempValid = (!disabledTSensors.bsmsPtcTempDisabled() && micsChecks.micsConnectionOk() && (bsmsPtcTempState.getValue() == SensorState.OK.value));
            boolean run = true;
            if (cmuMagRsTempValid && (magRsTemperature.getValue() > magRsTemperatureLimitMax.getValue() - 5.f)) {
                run = false;
            }
            if (bsmsMagRsTempValid && (bsmsMagRsTemperature.getValue() > bsmsMagRsTemperatureLimitMax.getValue() - 5.f)) {
                run = false;
            }
            if (bsmsPtcTempValid && (bsmsPtcTemperature.getValue() > bsmsPtcTemperatureLimitMax.getValue() - 5.f)) {
                run = false;
            }


            // The state is set before the dispatch below, so runningTests already run in this same
            // loop.
            if ((cmuMagRsTempValid ||  bsmsMagRsTempValid || bsmsPtcTempValid) && run) {
                systemState.setValueAndUpdate(RsSystemState.RUNNING.value);

                String s = "New state: running";
                if (cmuMagRsTempValid) {
                    s += "; CMU Mag RS temp.: " + magRsTemperature.getValue();
                }
                if (bsmsMagRsTempValid) {
                    s += "; BSMS Mag RS temp.: " + bsmsMagRsTemperature.getValue();
                }
                if (bsmsPtcTempValid) {
                    s += "; BSMS ptc temp.: " + bsmsPtcTemperature.getValue();
                }
                BUtil.println(s);

            }
        }

        // In every state except stopped and power failure, currentAction also becomes finalAction
        // and lastRunningAction, so all three refer to one object until a copy is made.
        int state = systemState.getValue();
        if (state == RsSystemState.RUNNING.value) {
            currentAction.addAction(check(runningTests));
            finalAction = currentAction;
            lastRunningAction = currentAction;
        } else if (state == RsSystemState.COOLDOWN.value) {
            currentAction.addAction(check(cooldownTests));
            finalAction = currentAction;
            lastRunningAction = currentAction;
        } else if (state == RsSystemState.COOLDOWN_ERROR.value) {
            currentAction.addAction(check(cooldownTests));
            finalAction = currentAction;
            lastRunningAction = currentAction;
        } else if (state == RsSystemState.ERROR.value) {
            // TODO: determine action
            currentAction.addAction(check(runningTests));      
            finalAction = currentAction;
            lastRunningAction = currentAction;
        } else if (state == RsSystemState.STOPPED.value) {
            // TODO: determine action
            currentAction.addAction(check(stoppedTests));   
            // The remembered wishes are merged into a copy, so lastRunningAction stays unchanged.
            // Without the remembered stop wish, an empty wish would select COOLDOWN from the
            // stopped row.
            finalAction = lastRunningAction.copy();
            finalAction.addAction(currentAction);

        } else if (state == RsSystemState.POWER_FAILURE.value) {
            currentAction.addAction(check(powerFailureTests));   
            // lastRunningAction is not updated during a power failure, except to keep a stop
            // request so that the following stopped loops still hold the stop wish.
            if (currentAction.contains(RsError.STOPPED_BY_USER.value)) {
                lastRunningAction = currentAction;
            }
            // Only the power checks drive this state. Once they no longer wish power outage, an
            // empty wish selects RETURN_TO_PREVIOUS_STATE.
            finalAction = currentAction;
        }

        // check for email-sending Problems:
        boolean lastMailSenderSuccessful = lastCmuSendMailSuccessful.bool;
        // The sender's own test result replaces this class's last result only when its time is
        // later, so the newer of the two results decides.
        if (emailSender.lastTesMailSucessful().time > lastCmuSendMailSuccessful.time) {
            lastMailSenderSuccessful = emailSender.lastTesMailSucessful().bool;
        }
        // The mail-failure action is added to a copy because finalAction may be the same object as
        // currentAction and lastRunningAction. Adding to it directly would carry the failure into
        // later loops' remembered wishes and into the mail triggers.
        if (lastMailSenderSuccessful == false) {
            if (lastLastEmailSenderSuccessful == true) {
                cmuSendMailFailed.setErrorText(RsError.ERROR_JAC_SENDMAIL.value, "Sending e-mail failed");
                CmuLogUtil.errorLog("CMU error: sending e-mail failed");
            }
            finalAction = finalAction.copy();
            finalAction.addAction(cmuSendMailFailed);
        }
        lastLastEmailSenderSuccessful = lastMailSenderSuccessful;

        // handleFinalAction gets currentAction to decide which errors trigger mails, and
        // finalAction to set the outputs.
        handleFinalAction(currentAction, finalAction);
    }

    /**
     * Evaluates one check set and returns the merged actions of the checks that fail.
     */
    private CombinedAction<RsSystemState, RsEmailHeader> check(CmuErrorSet<RsSystemState, RsEmailHeader> checks) {
        CombinedAction<RsSystemState, RsEmailHeader> finalAction = new CombinedAction<RsSystemState, RsEmailHeader>();

        // Each check is updated and then evaluated with the same loopId. A check whose check()
        // returns false adds its action to the result.
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e: checks.getErrorSet()) {
            e.update(loopId);
            if (e.check(loopId) == false) {
                finalAction.addAction(e.getAction());
            }
        }
        // Runs over every known check, not just the active set, so checks from other states are
        // reset when they were not used in this loop.
        for (CmuErrorIfc<RsSystemState, RsEmailHeader> e: allTests) {
            e.resetIfUnused(loopId);
        }
        ++loopId;
        return finalAction;
    }

    /**
     * The transition comes first so the later steps see the new state. The error text is set
     * before any mail is sent, so getEmailContent formats this loop's errors.
     */
    private void handleFinalAction(CombinedAction<RsSystemState, RsEmailHeader> currentAction, CombinedAction<RsSystemState, RsEmailHeader> finalAction) {

        // handle state transitions:
        doStateTransition(finalAction.getSystemTargetStates());


        // set LEDs:
        jumboLed.setValue(finalAction.getSystemLed().getValue());
        micsLed.setValue(finalAction.getMicsLed().getValue());
        compressorLed.setValue(finalAction.getCompressorLed().getValue());

        // set buzzer
        if (buttonPushed.getValue()) {
            // A button press silences the buzzer at once. Otherwise this block only switches the
            // buzzer off when the action no longer wants it; switching it on happens further
            // below.
            buzzer.setValueAndUpdate(false); // switch off at next cycle
        } else if (finalAction.getBuzzerOn() == false) {
            buzzer.setValue(false);
        }

        // set error Text:
        if (finalAction.getErrorTexts().size() > 0) {
            systemErrorText.setValue(finalAction.getErrorTexts());
        } else {
            systemErrorText.setValue(firstRunningTime, RsError.NO_ERROR.value, "RS system running ok", RsEmailHeader.SYSTEM_ALIVE);
        }

        // handle email problems:
        cleanEmailSentList(finalAction);
        // Read exactly once per call, since reading resets the event.
        boolean micsFailedToSendMail = micsSendMailFailed.getAndResetTrueEvent();
        // Mails go out only when this loop's own checks report a missing MICS connection or no 24V
        // power, or when MICS reported a failed mail. Every error text in finalAction is then
        // considered for sending.
        if (    currentAction.contains(RsError.WARNING_MICS_CONNECTION_MISSING.value)
                || currentAction.contains(RsError.ERROR_NO_24V_POWER.value)
                || micsFailedToSendMail) {
            conditionalSendMail(finalAction, micsFailedToSendMail);
        }

        // calculate if buzzer has to be switched on:
        severityLevel = finalAction.getSeverityLevel();

        // During either cooldown state the buzzer is never switched on and lastSeverityLevel is
        // kept. The first loop after cooldown therefore compares against the level held before
        // cooldown began.
        if ((systemState.getValue() == RsSystemState.COOLDOWN.value) || (systemState.getValue() == RsSystemState.COOLDOWN_ERROR.value)) {
            // currently just ignore buzzer commands during cool down          
        } else {
            if (severityLevel.isMoreSevereThan(lastSeverityLevel)) {
                // A rise in severity sounds the buzzer unless the previous state was power failure
                // and the system has since left it. Example: moving from power failure to stopped
                // with a new error stays silent.
                if ((previousState != RsSystemState.POWER_FAILURE.value) || (systemState.getValue() == RsSystemState.POWER_FAILURE.value)) { 
                    BUtil.println("SeverityLevel, old: " + lastSeverityLevel + " new: " + severityLevel);
                    buzzer.setValue(finalAction.getBuzzerOn());
                }
            }
            lastSeverityLevel = severityLevel;
        }

        // set JAC alarm output
        if (severityLevel.isMoreSevereThan(SeverityLevel.SLIGHT_PROBLEM)) {
            jacAlarmOutput.setValue(true);
        } else {
            jacAlarmOutput.setValue(false);
        }
        // setValueAndUpdate is only called when the value actually changed.
        if (jacAlarmOutput.hasChangedValue()) {
            jacAlarmOutput.setValueAndUpdate(jacAlarmOutput.getValue());
        }
    }

    /**
     * Applies the stateTransitions entry for the current state and the strongest wished state.
     */
    private void doStateTransition(Vector<RsSystemState> wishedStates) {
        int lastState = systemState.getValue();
        int wishedStateInt;
        Transition transition;
        // The highest state value among the wishes wins, and no wishes count as running. Example:
        // in running, the wishes {error, stopped} select the stopped column, which gives STOP.
        if (wishedStates.isEmpty() == false) {
            wishedStateInt = 0;
            for (RsSystemState state : wishedStates) {
                if (state.value > wishedStateInt) {
                    wishedStateInt = state.value;
                }
            }
        } else {
            wishedStateInt = RsSystemState.RUNNING.value;
        }

        switch (transition = stateTransitions[lastState][wishedStateInt]) {
        case NO_OP: 
            break;
        case COOLDOWN: 
            compressorOnCommand.setValue(true);            
            systemState.setValueAndUpdate(RsSystemState.COOLDOWN.value);
            break;
        case RUN: 
            systemState.setValueAndUpdate(RsSystemState.RUNNING.value);
            break;
        case CD_ERROR: 
            systemState.setValueAndUpdate(RsSystemState.COOLDOWN_ERROR.value);
            break;
        case ERROR: 
            systemState.setValueAndUpdate(RsSystemState.ERROR.value);
            break;
        case STOP: 
            compressorOnCommand.setValue(false);
            systemState.setValueAndUpdate(RsSystemState.STOPPED.value);
            break;
        case POWER_OUT: 
            systemState.setValueAndUpdate(RsSystemState.POWER_FAILURE.value);
            break;
        // Cooldown is resumed after any of the four operating states, with the compressor on, and
        // stopped is resumed with the compressor off.
        case RETURN_TO_PREVIOUS_STATE: 
            if ((previousState == RsSystemState.RUNNING.value) || (previousState == RsSystemState.COOLDOWN.value) || (previousState == RsSystemState.ERROR.value) || (previousState == RsSystemState.COOLDOWN_ERROR.value)) {
                compressorOnCommand.setValue(true);            
                systemState.setValueAndUpdate(RsSystemState.COOLDOWN.value);
            } else if (previousState == RsSystemState.STOPPED.value) {
                compressorOnCommand.setValue(false);
                systemState.setValueAndUpdate(RsSystemState.STOPPED.value);
            }  else {
                // return to same state=> do nothing:
                BUtil.println("CmuRsChecks.doStateTransition() Error: transition from power failure to power failure");
            }
            break;
        default: 
            BUtil.println("CmuRsChecks.doStateTransition(): unknown transition: " + stateTransitions[systemState.getValue()][wishedStateInt]);
        }

        // previousState only changes on a real transition. After a return from power failure it
        // therefore holds power failure, which the buzzer rule in handleFinalAction checks.
        if (transition != Transition.NO_OP) {
            previousState = lastState;
            BUtil.println("Rs system state transition from " + RsSystemState.values()[lastState] +" to " + RsSystemState.values()[systemState.getValue()]); 
        }       
    }

    /**
     * Sends at most one mail per error text, throttled per error number through emailSentList.
     */
    private void conditionalSendMail(CombinedAction<RsSystemState, RsEmailHeader> finalAction, boolean micsFailedToSendMail) {

        for (ErrorText<RsEmailHeader> e: finalAction.getErrorTexts()) {
            boolean sendMail = false;

            // Error texts numbered ERROR_JAC_SENDMAIL never send a mail.
            if (e.errorNumber != RsError.ERROR_JAC_SENDMAIL.value) {
                Long time = emailSentList.get(e.errorNumber);
                if (time == null) {
                    sendMail = true;
                } else {
                    long l = time.longValue();
                    // 24 * 3600 * 1000 is 86,400,000 ms, which fits in int. Example: an error
                    // mailed at time t and still present at t plus 23 hours sends nothing, while
                    // at t plus 25 hours it mails again.
                    if (System.currentTimeMillis() - l > 24 * 3600 * 1000) {
                        sendMail = true;
                    }
                }
            }
            if (sendMail) {
                // The timestamp is recorded before sending, so a failed send is not retried for 24
                // hours unless the error first clears.
                emailSentList.put(e.errorNumber, System.currentTimeMillis());
                // The subject is the system name plus the header. A negative result counts as a
                // failure and makes loop add the mail-failure action from the next cycle on.
                if (emailSender.sendMail(systemName.getValue() + ": " + e.getEmailHeader().toString(),getEmailContent(e.getEmailHeader(), micsFailedToSendMail), true, false) < 0) {
                    // sending failed : send only a warning
                    lastCmuSendMailSuccessful = new BooleanAndTime(false);
                } else {
                    lastCmuSendMailSuccessful = new BooleanAndTime(true);
                } 
            }
        }

    }


    /**
     * Keys are collected first and removed afterwards, since removing from the TreeMap while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private void cleanEmailSentList( CombinedAction<RsSystemState, RsEmailHeader> finalAction) {
        // clean old errors, so that new error of same type will be reported
        Vector<Integer>  keysToRemove = new Vector<Integer>(1);

        for (Integer errorNumber: emailSentList.keySet()) {
            if (finalAction.contains(errorNumber) == false) {
                keysToRemove.add(errorNumber);
            }
        }

        for (Integer errorNumber: keysToRemove) {
            emailSentList.remove(errorNumber);
        }
    }

    /**
     * Builds an HTML body declared as iso-8859-1. Its error list comes from systemErrorText, which
     * handleFinalAction set earlier in the same call.
     */
    private String getEmailContent(RsEmailHeader emailHeader, boolean micsFailedToSendMail) {
        String text = "<html>\n"
                + "<head>\n"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n"
                + "</head>\n"
                + "<font face=\"Arial\"><h4><b>Warning: " + emailHeader + "</b></h4><br>"
                + "<h4>System: " + systemName.getValue() + "</h4><br>";

        if (micsFailedToSendMail) {
            text += "<h4>Message from CMU because MICS failed to send message</h4><br>";
        }
        text += systemErrorText.getValueEmailFormatted() + "<br>"
                + "<h6><i>[this is an automatically generated message]</i></h6>"
                + "</font>"
                + "</html>";
        return text;
    }

    @Override
    public void onBfbFirmwareDownload() {
        // Forwards the firmware-download notice to all four sub-checks; this class keeps no
        // firmware-related state of its own.
        cmuIoBdChecks.onBfbFirmwareDownload();
        cmuCcaChecks.onBfbFirmwareDownload();
        powerChecks.onBfbFirmwareDownload();
        micsChecks.onBfbFirmwareDownload();
    }

}
