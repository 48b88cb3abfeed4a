/*
 * Runs the top-level supervision loop: each loop() call lets five sub-check features update,
 * applies any pending run or stop user command, then evaluates only the error set for the current
 * system state and merges the actions of failed checks into one combined action. That action
 * drives a table-based state machine over cooldown, running, stopped and power outage, along with
 * the LED colours, the buzzer, an alarm output, the system error text and rate-limited e-mails.
 * Several values carry over between loops: the last action seen while cooling down or running, the
 * state held before the last transition, the previous severity and the time of the last e-mail per
 * error number. The constructor registers this feature's parameters. initialize() then looks up
 * other features' parameters and builds the test sets, and it must run before loop().
 */
package ch.bruker.cmubnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemCommand;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.hal.CcaCompressorCommandParameter;
import ch.bruker.cmu.hal.CmuIoBuzzerParameter;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.cmu.logic.feature.SystemStateTextParameter;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmu.logic.feature.error.ErrorText;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.config.SimpleTimeDiscreteBooleanEventParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteControlParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.hal.JacAlarmOutputParameter;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BUtil;
import ch.bruker.util.email.BooleanAndTime;
import ch.bruker.util.email.EmailSender;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Owns the five sub-check features and forwards initialize, loop and firmware-download calls to
 * each of them before or instead of doing its own work.
 */
public class CmuBnlChecks extends AbstractFeature {

	//error number -> time the e-mail for it was last sent
	private TreeMap<Integer, Long> emailSentList = new TreeMap<Integer, Long> ();

	//test sets
	private Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> allTests;
	/**
	 * Built in initialize(), one set per system state; loop() checks only the set that matches the
	 * current state.
	 */
	private CmuErrorSet<BnlSystemState, BnlEmailHeader> cooldownTests;
	private CmuErrorSet<BnlSystemState, BnlEmailHeader> runningTests;
	private CmuErrorSet<BnlSystemState, BnlEmailHeader> stoppedTests;
	private CmuErrorSet<BnlSystemState, BnlEmailHeader> powerFailureTests;
	/**
	 * Action merged in the latest cooldown or running loop. While stopped it is copied and
	 * combined with the stopped checks, so a stop request raised while running keeps targeting the
	 * stopped state until a run command switches back to cooldown.
	 */
	private CombinedAction<BnlSystemState, BnlEmailHeader> lastRunningAction = new CombinedAction<BnlSystemState, BnlEmailHeader>();
	/**
	 * Also used as the time stamp of the "running ok" error text whenever no error text is active.
	 */
	private long firstRunningTime = System.currentTimeMillis(); //time of the last run command
	/**
	 * Targets the stopped state, which makes doStateTransition() pick STOP from cooldown, running
	 * or power outage.
	 */
	private final CmuAction<BnlSystemState, BnlEmailHeader> stoppedByUserAction;
	/**
	 * Targets the running state, so adding it never pushes the wished state above stopped or power
	 * outage; it only adds its error text and LED colours.
	 */
	private final CmuAction<BnlSystemState, BnlEmailHeader> cmuSendMailFailed;
	/**
	 * Result and time of the last e-mail sent by this class; loop() compares its time with the
	 * sender's last test mail, and the newer of the two decides whether sending counts as working.
	 */
	private BooleanAndTime lastCmuSendMailSuccessful = new BooleanAndTime(true);
	/**
	 * Lets the error text and log entry for a mail failure be written only on the loop where
	 * sending turns from working to failing, not on every loop.
	 */
	private boolean lastLastEmailSenderSuccessful = true;//previous value of e-mail sender successful

	//cooldown extension once N2 pressure is below set point
	private SimpleInt32Parameter cooldownExtension;
	/**
	 * Stays disabled except while a cooldown waits out its extension; each run command and every
	 * state transition disable it again.
	 */
	private BPeriodicalWatchdog cooldownExtensionCounter = null;

	//external variables
	private JacAlarmOutputParameter jacAlarmOutput;
	private StringParameter systemName;
	private SimpleTimeDiscreteBooleanEventParameter micsSendMailFailed;
	private CmuIoLedParameter jumboLed;
	private CmuIoLedParameter micsLed;
	private CmuIoLedParameter compressorLed;
	private BooleanParameter buttonPushed;
	private CmuIoBuzzerParameter buzzer;
	private CcaCompressorCommandParameter compressorOnCommand;
	private FloatParameter n2Pressure;
	private BooleanParameter pressureRegulatorOn;
	private FloatParameter n2PressureSetpoint;

	//buzzer severity test
	private SeverityLevel severityLevel = SeverityLevel.OK;
	/**
	 * Severity of the previous loop; the buzzer is only switched on when the severity rises above
	 * this value.
	 */
	private SeverityLevel lastSeverityLevel = severityLevel;

	//system state transitions
	private SimpleEnumParameter systemState;
	/**
	 * State before the last transition done by doStateTransition(); the run command changes state
	 * without touching it. It decides where a power outage returns to and gates the buzzer.
	 */
	private int previousState;
	/**
	 * Each command is cleared with setToNoOperation() once handled, so it acts in exactly one
	 * loop.
	 */
	private SimpleTimeDiscreteControlParameter systemCommand;

	//e-mail 
	private final EmailSender emailSender;
	private final SystemStateTextParameter<BnlEmailHeader> systemErrorText;

	//sub checks
	private CmuBnlN2LevelChecks n2LevelChecks;
	private CmuBnlIoBdChecks cmuIoBdChecks;
	private CmuBnlCcaChecks cmuCcaChecks;
	private CmuBnlMicsChecks micsChecks;
	private CmuBnlPowerChecks powerChecks;

	//matrix describing state transitions, indexed [current state][wished state]
	private Transition stateTransitions[][] = {
			{Transition.NO_OP, Transition.NO_OP, Transition.STOP, Transition.POWER_OUT},
			{Transition.NO_OP, Transition.NO_OP, Transition.STOP, Transition.POWER_OUT},
			{Transition.COOLDOWN, Transition.COOLDOWN, Transition.NO_OP, Transition.POWER_OUT},
			{Transition.RETURN_TO_PREVIOUS_STATE, Transition.RETURN_TO_PREVIOUS_STATE, Transition.STOP, Transition.NO_OP}
	};


	/**
	 * Actions looked up in stateTransitions, whose rows (current state) and columns (wished state)
	 * follow the state texts: cooldown, running, stopped, power outage. For example, stopped with
	 * wish running gives COOLDOWN, and power outage with wish cooldown or running gives
	 * RETURN_TO_PREVIOUS_STATE.
	 */
	private enum Transition {
		NO_OP,
		COOLDOWN,
		RUN,
		STOP,
		POWER_OUT,
		RETURN_TO_PREVIOUS_STATE
	}

	/**
	 * Creates the sub-checks and registers this feature's own parameters; the time and time zone
	 * parameters it reads must already be registered when this runs.
	 */
	public CmuBnlChecks(Configuration config, EmailSender emailSender) {
		super(config);
		n2LevelChecks = new CmuBnlN2LevelChecks(config);
		cmuIoBdChecks = new CmuBnlIoBdChecks(config);
		cmuCcaChecks = new CmuBnlCcaChecks(config);
		micsChecks = new CmuBnlMicsChecks(config);
		powerChecks = new CmuBnlPowerChecks(config);

		this.emailSender = emailSender;

		//System state parameter
		String stateText[] = {"cooldown", "running", "stopped", "power outage"};
		// Volatile and read-only, so every start begins in cooldown; the range 0..3 matches the
		// four texts, and the value indexes the transition matrix.
		systemState = new SimpleEnumParameter(BnlSystemState.COOLDOWN.value, 0, 3, stateText, ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
		systemState.setLogHeaderInfo(CmuGuiGroupDefinitions.System.getGroupName(), CmuGuiGroupDefinitions.System.CMU_BNL_SYSTEM_STATE.ordinal());
		config.addParameter("CMU_BNL_SYSTEM_STATE", systemState, "System state", "");

		//System command parameter
		String commands[] = {"run", "stop"};
		systemCommand = new SimpleTimeDiscreteControlParameter(0, 1, 2, commands, ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("CMU_BNL_SYSTEM_COMMAND", systemCommand, "System command", "");

		//system error text
		RealTimeGmtParameter realGmtTimeParameter = (RealTimeGmtParameter) config.getParameter("REAL_TIME_GMT");
		StringParameter timeZoneParameter = (StringParameter) config.getParameter("TIME_ZONE");
		systemErrorText = new SystemStateTextParameter<BnlEmailHeader>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_BNL_SYSTEM_ERROR_TEXT", systemErrorText, "System state", "");

		//Stop by user
		stoppedByUserAction = new CmuAction<BnlSystemState, BnlEmailHeader>(SeverityLevel.OK, BnlEmailHeader.BNL_OFF, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, BnlSystemState.STOPPED);

		//Mail problem
		cmuSendMailFailed = new CmuAction<BnlSystemState, BnlEmailHeader>(SeverityLevel.OK, BnlEmailHeader.BNL_EMAIL_PROBLEM, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING);

		// Default 1000, range 0..65000, kept across restarts; used as the watchdog timeout for the
		// wait that starts once N2 pressure first falls below its set point during cooldown.
		cooldownExtension = new SimpleInt32Parameter(1000, 0, 65000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		cooldownExtension.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuSupervision.CMU_BNL_COOLDOWN_EXTENSION.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_COOLDOWN_EXTENSION", cooldownExtension, "Cooldown extension", "s");
	}

	@Override
	public void initialize(Configuration config) {
		// Sub-checks are initialized before their getChecks() results are collected further down.
		n2LevelChecks.initialize(config);
		cmuIoBdChecks.initialize(config);
		cmuCcaChecks.initialize(config);
		micsChecks.initialize(config);
		powerChecks.initialize(config);
		micsSendMailFailed = (SimpleTimeDiscreteBooleanEventParameter) config.getParameter("CMU_MICS_SEND_MAIL_FAILED");
		jacAlarmOutput = (JacAlarmOutputParameter) config.getParameter("JAC_ALARM_OUTPUT");
		systemName = (StringParameter) config.getParameter("JAC_SYSTEM_NAME");
		// The watchdog takes the value at this moment, but loop() overwrites its timeout before
		// every count, so later edits still apply.
		cooldownExtensionCounter = new BPeriodicalWatchdog(cooldownExtension.getValue());		
		cooldownExtensionCounter.disable();

		//parameters from other features
		jumboLed = (CmuIoLedParameter) config.getParameter("CMU_JUMBO_LED_COLOR");
		micsLed = (CmuIoLedParameter) config.getParameter("CMU_MICS_LED_COLOR");
		compressorLed = (CmuIoLedParameter) config.getParameter("CMU_COMPRESSOR_LED_COLOR");
		buzzer = (CmuIoBuzzerParameter) config.getParameter("CMU_BUZZER_ON");
		compressorOnCommand = (CcaCompressorCommandParameter) config.getParameter("CMU_COMPRESSOR_COMMAND");
		buttonPushed = (BooleanParameter) config.getParameter("CMU_BUTTON_PUSHED");

		pressureRegulatorOn = (BooleanParameter) config.getParameter("CMU_CONTROLLER0_ENABLED");
		n2Pressure = (FloatParameter) config.getParameter("CMU_N2PRESSURE");
		n2PressureSetpoint = (FloatParameter) config.getParameter("CMU_CONTROLLER0_SETPOINT");

		//test lists
		cooldownTests = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(cmuIoBdChecks.getChecks(BnlSystemState.COOLDOWN));
		cooldownTests.add(n2LevelChecks.getChecks(BnlSystemState.COOLDOWN));
		cooldownTests.add(cmuCcaChecks.getChecks(BnlSystemState.COOLDOWN));
		cooldownTests.add(micsChecks.getChecks(BnlSystemState.COOLDOWN));
		cooldownTests.add(powerChecks.getChecks(BnlSystemState.COOLDOWN));
		BUtil.println("Cooldown checks");
		BUtil.print(cooldownTests.printChecks(""));

		runningTests = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(cmuIoBdChecks.getChecks(BnlSystemState.RUNNING));
		runningTests.add(n2LevelChecks.getChecks(BnlSystemState.RUNNING));
		runningTests.add(cmuCcaChecks.getChecks(BnlSystemState.RUNNING));
		runningTests.add(micsChecks.getChecks(BnlSystemState.RUNNING));
		runningTests.add(powerChecks.getChecks(BnlSystemState.RUNNING));
		BUtil.println("Running checks");
		BUtil.print(runningTests.printChecks(""));

		stoppedTests = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(cmuIoBdChecks.getChecks(BnlSystemState.STOPPED));
		stoppedTests.add(n2LevelChecks.getChecks(BnlSystemState.STOPPED));
		stoppedTests.add(cmuCcaChecks.getChecks(BnlSystemState.STOPPED));
		stoppedTests.add(micsChecks.getChecks(BnlSystemState.STOPPED));
		stoppedTests.add(powerChecks.getChecks(BnlSystemState.STOPPED));
		BUtil.println("Stopped checks");
		BUtil.print(stoppedTests.printChecks(""));

		powerFailureTests = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(powerChecks.getChecks(BnlSystemState.POWER_FAILURE));
		BUtil.println("Power failure checks");
		BUtil.print(powerFailureTests.printChecks(""));

		//collect all the tests
		allTests = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : cooldownTests.getAllCmuErrors()) {
			if (!allTests.contains(e)) allTests.add(e);
		}
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : runningTests.getAllCmuErrors()) {
			if (!allTests.contains(e)) allTests.add(e);
		}
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : stoppedTests.getAllCmuErrors()) {
			if (!allTests.contains(e)) allTests.add(e);
		}
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : powerFailureTests.getAllCmuErrors()) {
			if (!allTests.contains(e)) allTests.add(e);
		}
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : cmuCcaChecks.getConfigurationDependentErrors()) {
			if (!allTests.contains(e)) allTests.add(e);
		}
	}

	/**
	 * Incremented once per check() call and passed to each error's update, check and
	 * resetIfUnused.
	 */
	private int loopId = 0;

	@Override
	public void loop() {
		// currentAction holds only this loop's results; finalAction may also carry the held
		// running action and the mail failure, and drives the outputs.
		CombinedAction<BnlSystemState, BnlEmailHeader> finalAction = new CombinedAction<BnlSystemState, BnlEmailHeader>();
		CombinedAction<BnlSystemState, BnlEmailHeader> currentAction = new CombinedAction<BnlSystemState, BnlEmailHeader>();

		//check features
		n2LevelChecks.loop();
		cmuIoBdChecks.loop();
		cmuCcaChecks.loop();
		micsChecks.loop();
		powerChecks.loop();


		//Check user run or stop command, set correct state if run is requested
		if (systemCommand.getValue() == BnlSystemCommand.RUN.value) {
			pressureRegulatorOn.setValueAndUpdate(true);
			compressorOnCommand.setValue(true);
			cooldownExtensionCounter.disable();
			// Sets cooldown directly instead of using the matrix, so previousState is left
			// unchanged; the cooldown tests run later in this same loop.
			systemState.setValueAndUpdate(BnlSystemState.COOLDOWN.value);
			systemCommand.setToNoOperation(BnlSystemCommand.RUN.value);
			firstRunningTime = System.currentTimeMillis();
			BUtil.println("User command: run"); 
			CmuLogUtil.errorLog("User command: run");
		} else if (systemCommand.getValue() == BnlSystemCommand.STOP.value) {
			// The state is not changed here. The action's stopped target is resolved in
			// doStateTransition(), which also turns the compressor and pressure regulator off.
			stoppedByUserAction.setErrorText(BnlError.STOPPED_BY_USER.value, "Stopped by user");
			currentAction.addAction(stoppedByUserAction);
			systemCommand.setToNoOperation(BnlSystemCommand.STOP.value);
			BUtil.println("User command: stop");
			CmuLogUtil.errorLog("User command: stop");
		} else if (systemState.getValue() == BnlSystemState.COOLDOWN.value && !cmuIoBdChecks.cmuConnectionMissing()) {
			// Starts the extension only once; after that it keeps running even if the pressure
			// rises above the set point again.
			if (n2Pressure.getValue() < n2PressureSetpoint.getValue() && cooldownExtensionCounter.isEnabled() == false) {
				cooldownExtensionCounter.enable();
				BUtil.println("New state: cooldown extension; n2 pressure: " + n2Pressure.getValue());
			}
			if (cooldownExtensionCounter.isEnabled()) {
				cooldownExtensionCounter.setTimeoutPeriods(cooldownExtension.getValue());
				// A false result means the watchdog has run out, which ends the extension and
				// moves cooldown to running.
				if (cooldownExtensionCounter.countAndCheck() == false) {
					systemState.setValueAndUpdate(BnlSystemState.RUNNING.value);
					BUtil.println("New state: running; n2 pressure: " + n2Pressure.getValue());
				}
			}
		}

		//do tests depending on system state
		int state = systemState.getValue();
		if (state == BnlSystemState.RUNNING.value) {
			currentAction.addAction(check(runningTests));
			// finalAction, currentAction and lastRunningAction are now the same object until the
			// mail check replaces finalAction with a copy.
			finalAction = currentAction;
			lastRunningAction = currentAction;
		}
		else if (state == BnlSystemState.COOLDOWN.value) {
			currentAction.addAction(check(cooldownTests));
			finalAction = currentAction;
			lastRunningAction = currentAction;
		}
		else if (state == BnlSystemState.STOPPED.value) {
			currentAction.addAction(check(stoppedTests));
			// Copying keeps the stopped checks' actions out of lastRunningAction; without it they
			// would pile up in it on every stopped loop.
			finalAction = lastRunningAction.copy();
			finalAction.addAction(currentAction);
		}
		else if (state == BnlSystemState.POWER_FAILURE.value) {
			currentAction.addAction(check(powerFailureTests));
			// lastRunningAction is left untouched, so it is still there once the outage ends.
			finalAction = currentAction;
		}

		//check email sending
		boolean lastMailSenderSuccessful = lastCmuSendMailSuccessful.bool;
		// The sender's own test-mail result is used only when it is newer than this class's last
		// sending result.
		if (emailSender.lastTesMailSucessful().time > lastCmuSendMailSuccessful.time) {
			lastMailSenderSuccessful = emailSender.lastTesMailSucessful().bool;
		}
		if (lastMailSenderSuccessful == false) {
			if (lastLastEmailSenderSuccessful) {
				cmuSendMailFailed.setErrorText(BnlError.ERROR_JAC_SENDMAIL.value, "Sending e-mail failed");
				CmuLogUtil.errorLog("CMU error: sending e-mail failed");
			}
			// Copying keeps the mail failure out of currentAction and lastRunningAction, which may
			// be the same object as finalAction.
			finalAction = finalAction.copy();
			finalAction.addAction(cmuSendMailFailed);
		}
		lastLastEmailSenderSuccessful = lastMailSenderSuccessful;

		//this does all the output on leds, buzzer, etc
		handleFinalAction(currentAction, finalAction);
	}


	/**
	 * Updates and checks each error in the given set and merges the actions of those whose check
	 * fails; an empty set gives an empty action.
	 */
	private CombinedAction<BnlSystemState, BnlEmailHeader> check(CmuErrorSet<BnlSystemState, BnlEmailHeader> checks) {
		CombinedAction<BnlSystemState, BnlEmailHeader> finalAction = new CombinedAction<BnlSystemState, BnlEmailHeader>();
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : checks.getErrorSet()) {
			e.update(loopId);
			if (e.check(loopId) == false) {
				finalAction.addAction(e.getAction());
			}
		}
		for (CmuErrorIfc<BnlSystemState, BnlEmailHeader> e : allTests) {
			e.resetIfUnused(loopId);
		}
		loopId++;
		return finalAction;
	}

	/**
	 * Applies one loop's result: state transition first, so the buzzer condition below sees the
	 * new state, then LEDs, buzzer, error text, e-mail and alarm output.
	 */
	private void handleFinalAction(CombinedAction<BnlSystemState, BnlEmailHeader> currentAction, CombinedAction<BnlSystemState, BnlEmailHeader> finalAction) {
		//do state transition
		doStateTransition(finalAction.getSystemTargetStates());

		//LED output
		jumboLed.setValue(finalAction.getSystemLed().getValue());
		micsLed.setValue(finalAction.getMicsLed().getValue());
		compressorLed.setValue(finalAction.getCompressorLed().getValue());

		//Buzzer output
		if (buttonPushed.getValue()) {
			buzzer.setValueAndUpdate(false);
		} else if (finalAction.getBuzzerOn() == false) {
			buzzer.setValue(false);
		}

		//Error text
		if (finalAction.getErrorTexts().size() > 0) {
			systemErrorText.setValue(finalAction.getErrorTexts());
		} else {
			systemErrorText.setValue(firstRunningTime, BnlError.NO_ERROR.value, "BNL system running ok", BnlEmailHeader.SYSTEM_ALIVE);
		}
		// Runs before sending, so an error that vanished and came back is mailed again at once
		// instead of waiting a day.
		cleanEmailSentList(finalAction);//check if an error disappeared, and remove it from the list

		//e-mail
		boolean micsFailedToSendMail = micsSendMailFailed.getAndResetTrueEvent();
		// Mail is only triggered by errors raised in this loop's checks or by the MICS
		// mail-failure event, but it then reports every error text in finalAction.
		if (currentAction.contains(BnlError.WARNING_MICS_CONNECTION_MISSING.value) ||
				currentAction.contains(BnlError.ERROR_NO_24V_POWER.value) ||
				micsFailedToSendMail) {
			conditionalSendMail(finalAction, micsFailedToSendMail);
		}

		//Buzzer and jac alarm output
		severityLevel = finalAction.getSeverityLevel();
		// The buzzer sounds only when severity rises, and not while the previous state is power
		// outage unless the system is still in one.
		if (severityLevel.isMoreSevereThan(lastSeverityLevel) && 
				(previousState != BnlSystemState.POWER_FAILURE.value || systemState.getValue() == BnlSystemState.POWER_FAILURE.value) ) {
			BUtil.println("SeverityLevel, old: " + lastSeverityLevel + " new: " + severityLevel);
			buzzer.setValue(finalAction.getBuzzerOn());
		}

		// The alarm is on for any severity above a slight problem.
		if (severityLevel.isMoreSevereThan(SeverityLevel.SLIGHT_PROBLEM)) {
			jacAlarmOutput.setValue(true);
		} else {
			jacAlarmOutput.setValue(false);
		}
		lastSeverityLevel = severityLevel;
		// Pushes the alarm value only when it changed.
		if (jacAlarmOutput.hasChangedValue()) {
			jacAlarmOutput.setValueAndUpdate(jacAlarmOutput.getValue());
		}
	}

	/**
	 * Picks the highest wished state from all failed checks and applies the matrix entry. For
	 * example, running with wishes {stopped, running} gives stopped, and matrix[running][stopped]
	 * is STOP.
	 */
	private void doStateTransition(Vector<BnlSystemState> wishedStates) {
		//Find highest order state from system checks
		int lastState = systemState.getValue();
		int wishedStateInt = 0;
		if (!wishedStates.isEmpty()) {
			for (BnlSystemState state : wishedStates) {
				if (state.value > wishedStateInt) {
					wishedStateInt = state.value;
				}
			}
		} else {
			// With no failed check the wish is running, so cooldown and running stay put, stopped
			// switches to cooldown, and power outage returns to its previous state.
			wishedStateInt = BnlSystemState.RUNNING.value;
		}

		//do transition
		Transition transition = stateTransitions[lastState][wishedStateInt];
		switch (transition) {
		case NO_OP: {
			break;
		}
		case COOLDOWN: {
			compressorOnCommand.setValue(true);
			pressureRegulatorOn.setValueAndUpdate(true);
			systemState.setValueAndUpdate(BnlSystemState.COOLDOWN.value);
			break;
		}
		case RUN: {
			systemState.setValueAndUpdate(BnlSystemState.RUNNING.value);
			break;
		}
		case STOP: {
			compressorOnCommand.setValue(false);
			pressureRegulatorOn.setValueAndUpdate(false);
			systemState.setValueAndUpdate(BnlSystemState.STOPPED.value);
			break;
		}
		case POWER_OUT: {
			systemState.setValueAndUpdate(BnlSystemState.POWER_FAILURE.value);
			break;
		}
		case RETURN_TO_PREVIOUS_STATE: {
			// After an outage, a system that was running or cooling down restarts in cooldown,
			// with the compressor and regulator switched on again.
			if (previousState == BnlSystemState.RUNNING.value || previousState == BnlSystemState.COOLDOWN.value) {
				compressorOnCommand.setValue(true);
				pressureRegulatorOn.setValueAndUpdate(true);
				systemState.setValueAndUpdate(BnlSystemState.COOLDOWN.value);
			} else if (previousState == BnlSystemState.STOPPED.value) {
				compressorOnCommand.setValue(false);
				pressureRegulatorOn.setValueAndUpdate(false);
				systemState.setValueAndUpdate(BnlSystemState.STOPPED.value);
			} else {
				BUtil.println("CmuBnlChecks.doStateTransition() Error: transition from power failure to power failure");
			}
			break;
		}
		default:
			BUtil.println("CmuBnlChecks.doStateTransition(): unknown transition: " + stateTransitions[systemState.getValue()][wishedStateInt]);
		}
		// Any real transition stops a pending cooldown extension and records the state it came
		// from.
		if (transition != Transition.NO_OP) {
			cooldownExtensionCounter.disable();
			previousState = lastState;
			BUtil.println("Bnl system state transition from " + BnlSystemState.values()[lastState] + " to " + BnlSystemState.values()[systemState.getValue()]);
		}
	}

	/**
	 * Sends one mail per error text unless that error number was mailed within the last day. The
	 * mail-failure error is never mailed.
	 */
	private void conditionalSendMail(CombinedAction<BnlSystemState, BnlEmailHeader> finalAction, boolean micsFailedToSendMail) {
		//this will give only one message per error number every 24 hours
		for (ErrorText<BnlEmailHeader> e : finalAction.getErrorTexts()) {
			boolean sendMail = false;
			if (e.errorNumber == BnlError.ERROR_JAC_SENDMAIL.value) {
				//sending mail didn't work, so don't waste time on sending the e-mail about it
			} else {
				Long time = emailSentList.get(e.errorNumber);
				if (time == null) {
					sendMail = true;
				} else {
					long sentTime = time;
					// 86400 * 1000 = 86,400,000 ms; for example, a mail sent 23 hours ago is not
					// sent again.
					if (System.currentTimeMillis() - sentTime > (86400 * 1000)) { //one day
						sendMail = true;
					}
				}
			}
			//send the mail
			if (sendMail) {
				// Recorded before sending, so a failed send is not retried until a day has passed
				// or the error clears.
				emailSentList.put(e.errorNumber, System.currentTimeMillis());
				// A negative return from sendMail counts as a failed send for the next loop's mail
				// check.
				if (emailSender.sendMail(systemName.getValue() + ": " + e.getEmailHeader().toString(), getEmailContent(e.getEmailHeader(), micsFailedToSendMail), true, false) < 0) {
					lastCmuSendMailSuccessful = new BooleanAndTime(false);
				} else {
					lastCmuSendMailSuccessful = new BooleanAndTime(true);
				}
			}
		}
	}

	private void cleanEmailSentList (CombinedAction<BnlSystemState, BnlEmailHeader> finalAction) {
		//check if an error disappeared, and remove it from the list
		Vector<Integer> keysToRemove = new Vector<Integer>(1);
		for (Integer errorNumber : emailSentList.keySet()) {
			if (finalAction.contains(errorNumber) == false) {
				keysToRemove.add(errorNumber);
			}
		}
		for (Integer errorNumber : keysToRemove) {
			emailSentList.remove(errorNumber);
		}
	}

	/**
	 * Builds an HTML body from the header, the system name and the current system error text, with
	 * an extra line when the CMU sends in place of MICS.
	 */
	private String getEmailContent(BnlEmailHeader emailHeader, boolean micsFailedToSendMail) {
		String text = "<html>\n" + 
				"<head>\n" + 
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n" + 
				"</head>\n" + 
				"<font face=\"Arial\"><h4><b>Warning: " + emailHeader + "</b></h4><br>" +
				"<h4>System: " + systemName.getValue() + "</h4><br>";

		if (micsFailedToSendMail) {
			text += "<h4>Message from CMU because MICS failed to send message</h4><br>";
		}

		text += systemErrorText.getValueEmailFormatted() + "<br>" +
				"<h6><i>[this is an automatically generated message]" + 
				"</i></h6>" +
				"</font>" +
				"</html>";

		return text;
	}

	@Override
	public void onBfbFirmwareDownload() {
		cmuIoBdChecks.onBfbFirmwareDownload();
		cmuCcaChecks.onBfbFirmwareDownload();
		powerChecks.onBfbFirmwareDownload();
		micsChecks.onBfbFirmwareDownload();
		n2LevelChecks.onBfbFirmwareDownload();
	}


}
