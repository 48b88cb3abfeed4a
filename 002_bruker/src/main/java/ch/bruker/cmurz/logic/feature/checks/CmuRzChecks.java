/*
 * Supervises an Rz system once per loop pass. Five component check features and the two state
 * machines RzRsFsm and RzHeFsm run first. Their per-state error sets and checks are then merged
 * into one CombinedAction, which sets the system state, three LEDs, the buzzer, the alarm output,
 * three error-text parameters and e-mail. The constructor builds the components and registers the
 * state, command, error-text and buzzer-enable parameters. initialize must run before loop,
 * because it fetches the hardware parameters and builds the per-state check sets. Each pass runs
 * check and then handleFinalAction, so wished state changes take effect at the end of the pass,
 * while currentSystemState, stateBeforePowerFailure and lastRunningAction carry over between
 * passes.
 */
package ch.bruker.cmurz.logic.feature.checks;

import static ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor.LED_GREEN;
import static ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor.LED_RED;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions.RzSystem;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzError;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemCommand;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;
import ch.bruker.cmu.hal.CcaCompressorCommandParameter;
import ch.bruker.cmu.hal.CmuIoBuzzerParameter;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.cmu.logic.feature.SystemStateTextParameter;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RzEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmu.logic.feature.error.ErrorText;
import ch.bruker.cmurz.logic.feature.checks.RzFeature.RzCheckFeatureEnum;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteBooleanEventParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteControlParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.hal.JacAlarmOutputParameter;
import ch.bruker.util.BUtil;
import ch.bruker.util.email.BooleanAndTime;
import ch.bruker.util.email.EmailSender;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * Implements algorithms to detect Rz system malfunctions and is responsible
 * for executing actions that allow to prevent serious malfunctions
 * 
 * This is the main feature implementing malfunction checks in the CMU for Rz
 * systems
 * 
 * 
 */
public final class CmuRzChecks extends AbstractFeature {

	/**
	 * Non-volatile protected flag, default true; when false, handleBuzzer can still switch the
	 * buzzer off but never switches it on.
	 */
	private BooleanParameter enableBuzzer;
	private final EmailSender emailSender;
	private final SystemStateTextParameter<CmuAction.RzEmailHeader> systemErrorText;
	private final SystemStateTextParameter<CmuAction.RzEmailHeader> heErrorText;
	private final SystemStateTextParameter<CmuAction.RzEmailHeader> rsErrorText;
	/**
	 * Maps an error number to the time in milliseconds when a mail was last sent for it;
	 * cleanEmailSentList drops an entry as soon as that error leaves the final action.
	 */
	private final Map<Integer, Long> emailSentList = new TreeMap<Integer, Long>();
	/**
	 * Looked up by error number in handleFinalAction, so every ErrorText number must be a valid
	 * index into this array.
	 */
	private final CmuPublicDefinitions.RzError[] errorTypeArray = CmuPublicDefinitions.RzError.values();
	/**
	 * Action of the latest OPERATION or INSTALLATION pass; while STOPPED a copy of it is shown, so
	 * the cause of the stop stays visible.
	 */
	private CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> lastRunningAction = new CombinedAction<RzCompoundState, CmuAction.RzEmailHeader>();
	/**
	 * Timestamp given to the "running ok" texts; reset by the run and install commands.
	 */
	private long firstRunningTime = System.currentTimeMillis();
	private final CmuAction<RzCompoundState, CmuAction.RzEmailHeader> stoppedByUserAction;
	private final CmuAction<RzCompoundState, CmuAction.RzEmailHeader> stoppedInstallationComplete;
	private final CmuAction<RzCompoundState, CmuAction.RzEmailHeader> cmuSendMailFailed;
	/**
	 * Result and time of the CMU's own last mail, compared in loop with the sender's test-mail
	 * result.
	 */
	private BooleanAndTime lastCmuSendMailSuccessful = new BooleanAndTime(true);
	/**
	 * Mail result of the previous pass, so the send failure text and log entry are produced only
	 * on the pass where failing starts.
	 */
	private boolean lastLastEmailSenderSuccessful = true;
	private JacAlarmOutputParameter jacAlarmOutput;
	private StringParameter systemName;
	private SimpleTimeDiscreteBooleanEventParameter micsSendMailFailed;
	private CmuIoLedParameter jumboLed;
	private CmuIoLedParameter micsLed;
	private CmuIoLedParameter compressorLed;
	private BooleanParameter buttonPushed;
	private CmuIoBuzzerParameter buzzer;
	private CcaCompressorCommandParameter compressorOnCommand;
	/**
	 * Error numbers that had the buzzer on in the last pass where the buzzer logic ran; a key
	 * missing here marks a new buzzer error.
	 */
	private Map<Integer, Boolean> lastBuzzerOnErrors;

	private SeverityLevel severityLevel = SeverityLevel.OK;
	/**
	 * Only ever raised, in handleFinalAction, so it holds the highest severity seen so far.
	 */
	private SeverityLevel lastSeverityLevel = severityLevel;

	private SimpleEnumParameter systemState;
	private RzSystemState currentSystemState = RzSystemState.OPERATION;
	/**
	 * State to return to after POWER_FAILURE; setState never stores POWER_FAILURE here.
	 */
	private RzSystemState stateBeforePowerFailure = RzSystemState.OPERATION;
	private SimpleTimeDiscreteControlParameter systemCommand;

	private CmuRzIoBdChecks cmuIoBdChecks;
	private CmuRzCcaChecks cmuCcaChecks;
	private CmuRzMicsChecks micsChecks;
	private CmuRzPowerChecks powerChecks;
	private CmuRzBsmsChecks bsmsChecks;
	private Map<RzCheckFeatureEnum, RzFeature> components;

	private Map<RzSystemState, CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader>> stateChecks;
	private RzRsFsm rzRsFsm;
	private RzHeFsm rzHeFsm;

	private static enum Transition {
		NO_OP, INSTALL, RUN, STOP, POWER_OUT, AFTER_POWER_FAILURE
	}

	/**
	 * Row index is the current state's value and column index is the wished state's value. For
	 * example, row 0 with column 2 gives STOP, row 2 with column 0 gives RUN, and row 3 gives
	 * AFTER_POWER_FAILURE for columns 0 and 1. Every diagonal entry is NO_OP.
	 */
	private Transition[][] stateTransitions = {
			{ Transition.NO_OP, Transition.INSTALL, Transition.STOP, Transition.POWER_OUT },
			{ Transition.NO_OP, Transition.NO_OP, Transition.STOP, Transition.POWER_OUT },
			{ Transition.RUN, Transition.INSTALL, Transition.NO_OP, Transition.POWER_OUT },
			{ Transition.AFTER_POWER_FAILURE, Transition.AFTER_POWER_FAILURE, Transition.STOP, Transition.NO_OP } };

	public CmuRzChecks(Configuration config, EmailSender emailSender) {
		super(config);
		cmuIoBdChecks = new CmuRzIoBdChecks(config);
		cmuCcaChecks = new CmuRzCcaChecks(config);
		micsChecks = new CmuRzMicsChecks(config);
		powerChecks = new CmuRzPowerChecks(config);
		bsmsChecks = new CmuRzBsmsChecks(config);

		// A HashMap, so initialize, loop and onBfbFirmwareDownload visit the components in an
		// order that need not match these puts.
		components = new HashMap<RzCheckFeatureEnum, RzFeature>();
		components.put(RzCheckFeatureEnum.CMU_IO, cmuIoBdChecks);
		components.put(RzCheckFeatureEnum.CMU_CCA, cmuCcaChecks);
		components.put(RzCheckFeatureEnum.MICS, micsChecks);
		components.put(RzCheckFeatureEnum.POWER, powerChecks);
		components.put(RzCheckFeatureEnum.BSMS, bsmsChecks);

		this.emailSender = emailSender;

		String[] states = { "operation", "installation", "stopped", "power outage" };
		// Read-only and volatile; only setState writes it, through setValueAndUpdate.
		systemState = new SimpleEnumParameter(RzSystemState.OPERATION.value, 0, 3, states,
				ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_READ_ONLY);
		systemState.setLogHeaderInfo(RzSystem.getGroupName(), RzSystem.CMU_RZ_SYSTEM_STATE.ordinal());

		config.addParameter("CMU_RZ_SYSTEM_STATE", systemState, "System state", "");

		String[] commands = { "run", "stop", "install" };
		// loop consumes each command with setToNoOperation after acting on it, so one write acts
		// on only one pass.
		systemCommand = new SimpleTimeDiscreteControlParameter(0, 1, 3, commands, ParameterStorageClass.VOLATILE, "",
				ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("CMU_RZ_SYSTEM_COMMAND", systemCommand, "System command", "");

		// Looked up by name, so REAL_TIME_GMT and TIME_ZONE must already be registered when this
		// constructor runs; all three text parameters share them.
		RealTimeGmtParameter realGmtTimeParameter = (RealTimeGmtParameter) config.getParameter("REAL_TIME_GMT");
		StringParameter timeZoneParameter = (StringParameter) config.getParameter("TIME_ZONE");
		systemErrorText = new SystemStateTextParameter<RzEmailHeader>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_RZ_SYSTEM_ERROR_TEXT", systemErrorText, "System state", "");

		heErrorText = new SystemStateTextParameter<RzEmailHeader>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_RZ_HE_ERROR_TEXT", heErrorText, "Helium state", "");

		rsErrorText = new SystemStateTextParameter<RzEmailHeader>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_RZ_RS_ERROR_TEXT", rsErrorText, "Refrigerated shield state", "");

		// Its target compound state is STOPPED, so the stop takes effect through doStateTransition
		// at the end of the pass that saw the command.
		stoppedByUserAction = new CmuAction<RzCompoundState, CmuAction.RzEmailHeader>(SeverityLevel.OK,
				RzEmailHeader.RZ_OFF, LED_RED, LED_GREEN, LED_GREEN, false, new RzCompoundState(
						RzSystemState.STOPPED));

		// Its error text is set only on the first failing pass, but loop adds the action on every
		// pass while mail keeps failing.
		cmuSendMailFailed = new CmuAction<RzCompoundState, CmuAction.RzEmailHeader>(SeverityLevel.OK,
				RzEmailHeader.RZ_EMAIL_PROBLEM, LED_GREEN, LED_GREEN, LED_GREEN, false,
				new RzCompoundState());

		stoppedInstallationComplete = new CmuAction<RzCompoundState, RzEmailHeader>(SeverityLevel.OK, LED_RED,
				LED_GREEN, LED_GREEN, false, new RzCompoundState(RzSystemState.STOPPED));

		enableBuzzer = new SimpleBooleanParameter(true, "enabled", "disabled", ParameterStorageClass.NON_VOLATILE,
				ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_BUZZER_ENABLE", enableBuzzer, "Buzzer enable", "");
		// Starts empty, so the first buzzer error that the buzzer logic sees counts as new.
		lastBuzzerOnErrors = new HashMap<Integer, Boolean>(1);

		rzRsFsm = new RzRsFsm(config);
		rzHeFsm = new RzHeFsm(config);

	}

	/**
	 * Executes initialization code
	 * 
	 * @param config
	 *            system configuration
	 */	
	@Override
	public void initialize(Configuration config) {
		// Components are initialized before they are asked for their per-state checks below.
		for (RzFeature comp : components.values()) {
			comp.initialize(config);
		}

		// These parameters are registered elsewhere; a missing one leaves the field null and
		// breaks loop, and a wrong type fails the cast here.
		micsSendMailFailed = (SimpleTimeDiscreteBooleanEventParameter) config.getParameter("CMU_MICS_SEND_MAIL_FAILED");
		jacAlarmOutput = (JacAlarmOutputParameter) config.getParameter("JAC_ALARM_OUTPUT");
		systemName = (StringParameter) config.getParameter("JAC_SYSTEM_NAME");
		jumboLed = (CmuIoLedParameter) config.getParameter("CMU_JUMBO_LED_COLOR");
		micsLed = (CmuIoLedParameter) config.getParameter("CMU_MICS_LED_COLOR");
		compressorLed = (CmuIoLedParameter) config.getParameter("CMU_COMPRESSOR_LED_COLOR");
		buzzer = (CmuIoBuzzerParameter) config.getParameter("CMU_BUZZER_ON");
		compressorOnCommand = (CcaCompressorCommandParameter) config.getParameter("CMU_COMPRESSOR_COMMAND");
		buttonPushed = (BooleanParameter) config.getParameter("CMU_BUTTON_PUSHED");

		// Generate one condition set for every system state and describe the situation
		stateChecks = new HashMap<RzSystemState, CmuErrorSet<RzCompoundState, RzEmailHeader>>();
		// Builds one error set per RzSystemState, each joining the checks that every component
		// declares for that state, and prints it for the log.
		for (RzSystemState state : RzSystemState.values()) {
			CmuErrorSet<RzCompoundState, RzEmailHeader> stateCheck = new CmuErrorSet<RzCompoundState, RzEmailHeader>();
			stateChecks.put(state, stateCheck);
			for (RzFeature check : components.values()) {
				stateCheck.add(check.getSystemChecks(state));
			}
			BUtil.println("System " + state.name() + " checks");
			BUtil.print(stateCheck.printChecks(""));
		}
		// The state machines get the component map only after the components have been
		// initialized.
		rzRsFsm.initialize(config, components);
		rzHeFsm.initialize(config, components);

		// set initial state
		setState(RzSystemState.OPERATION);
		
	}

	/**
	 * Pass counter handed to the error set and both state machines; check increments it once per
	 * call.
	 */
	private int loopId = 0;

	/** 
	* Runs the Rz CMU feature in loop (contains state transitions and error management)
	*/	
	@Override
	public void loop() {
		CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction = new CombinedAction<RzCompoundState, CmuAction.RzEmailHeader>();
		CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> currentAction = new CombinedAction<RzCompoundState, CmuAction.RzEmailHeader>();

		// Components and state machines are updated before the commands and checks of this pass
		// read them.
		for (RzFeature comp : components.values()) {
			comp.loop();
		}
		rzRsFsm.loop();
		rzHeFsm.loop();

		// User commands and He/RS errors.............................

		if (systemCommand.getValue() == RzSystemCommand.RUN.value) {
			// Run switches the compressor on and sets OPERATION directly instead of through the
			// transition table, and resets the running time.
			compressorOnCommand.setValue(true);
			setState(RzSystemState.OPERATION);
			systemCommand.setToNoOperation(RzSystemCommand.RUN.value);
			firstRunningTime = System.currentTimeMillis();
			BUtil.println("User command: run");
			CmuLogUtil.errorLog("User command: run");
		} else if (systemCommand.getValue() == RzSystemCommand.STOP.value) {
			// Stop does not change the state here; stoppedByUserAction asks for STOPPED, and the
			// table applies that in handleFinalAction.
			stoppedByUserAction.setErrorText(RzError.STOPPED_BY_USER.value, "Stopped by user");
			currentAction.addAction(stoppedByUserAction);
			systemCommand.setToNoOperation(RzSystemCommand.STOP.value);
			BUtil.println("User command: stop");
			CmuLogUtil.errorLog("User command: stop");
		} else if (systemCommand.getValue() == RzSystemCommand.INSTALL.value) {
			// Install works like run, but enters INSTALLATION.
			compressorOnCommand.setValue(true);
			setState(RzSystemState.INSTALLATION);
			systemCommand.setToNoOperation(RzSystemCommand.INSTALL.value);
			firstRunningTime = System.currentTimeMillis();
			BUtil.println("User command: install");
			CmuLogUtil.errorLog("User command: install");
		} else if (currentSystemState == RzSystemState.INSTALLATION && rzHeFsm.stopInstallation()) {
			compressorOnCommand.setValue(false);
			stoppedInstallationComplete.setErrorText(RzError.STOPPED_INSTALLATION_COMPLETE.value,
					"Stopped installation because pressure reached the lowest minimum");
			currentAction.addAction(stoppedInstallationComplete);
			BUtil.println("Installation: lowest minimum pressure reached");
			CmuLogUtil.errorLog("Installation: lowest minimum pressure reached");
		}

		// checks of actual system state......................
		currentAction.addAction(check(currentSystemState));

		// OPERATION and INSTALLATION keep the very same object as lastRunningAction, not a copy.
		if (currentSystemState == RzSystemState.OPERATION) {
			finalAction = currentAction;
			lastRunningAction = currentAction;
		} else if (currentSystemState == RzSystemState.INSTALLATION) {
			finalAction = currentAction;
			lastRunningAction = currentAction;
		} else if (currentSystemState == RzSystemState.STOPPED) {
			// Copied so that adding this pass's action leaves lastRunningAction unchanged across
			// stopped passes.
			finalAction = lastRunningAction.copy();
			finalAction.addAction(currentAction);
		} else if (currentSystemState == RzSystemState.POWER_FAILURE) {
			// During a power failure only this pass's action counts, and lastRunningAction is
			// kept.
			finalAction = currentAction; 
		}

		// Handle failed mail ................................

		boolean lastMailSenderSuccessful = lastCmuSendMailSuccessful.bool;

		// The newer result wins: the sender's test-mail result replaces the CMU's own result only
		// if it is later.
		if (emailSender.lastTesMailSucessful().time > lastCmuSendMailSuccessful.time) {
			lastMailSenderSuccessful = emailSender.lastTesMailSucessful().bool;
		}

		if (!lastMailSenderSuccessful) {

			if (lastLastEmailSenderSuccessful) {
				cmuSendMailFailed.setErrorText(RzError.ERROR_JAC_SENDMAIL.value, "Sending e-mail failed");
				CmuLogUtil.errorLog("CMU error: sending e-mail failed");
			}
			// The copy is needed because in OPERATION and INSTALLATION finalAction is
			// lastRunningAction; adding to it directly would store the mail failure and show it
			// again while stopped.
			finalAction = finalAction.copy();
			finalAction.addAction(cmuSendMailFailed);
		}

		lastLastEmailSenderSuccessful = lastMailSenderSuccessful;

		// End of checks .............................
		handleFinalAction(currentAction, finalAction);
	}

	/**
	 * Checks only the error set of the given state, then adds the two state machine checks whether
	 * or not that set passed. All three get the same loopId, which is then incremented, so each
	 * pass uses a new id.
	 */
	private CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> check(RzSystemState currentSystemState) {
		CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction = new CombinedAction<RzCompoundState, CmuAction.RzEmailHeader>();
		CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> checks = stateChecks.get(currentSystemState);
		checks.resetIfUnused(loopId);
		checks.update(loopId);
		if (!checks.check(loopId)) {
			finalAction.addAction(checks.getAction());
		}
		finalAction.addAction(rzRsFsm.check(loopId));
		finalAction.addAction(rzHeFsm.check(loopId));
		loopId++;
		return finalAction;
	}

	/**
	 * Applies the merged action: state transition first, then LEDs, error texts, mail, buzzer and
	 * alarm output. currentAction is used only to decide whether the CMU sends mail.
	 */
	private void handleFinalAction(CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> currentAction,
			CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction) {
		doStateTransition(finalAction.getSystemTargetStates());
		jumboLed.setValue(finalAction.getSystemLed().getValue());
		micsLed.setValue(finalAction.getMicsLed().getValue());
		compressorLed.setValue(finalAction.getCompressorLed().getValue());

		Vector<ErrorText<RzEmailHeader>> heTexts = new Vector<ErrorText<RzEmailHeader>>();
		Vector<ErrorText<RzEmailHeader>> rsTexts = new Vector<ErrorText<RzEmailHeader>>();

		// Each text goes to the HE list, the RS list or, for any other type, to both, while the
		// system text gets all of them.
		if (finalAction.getErrorTexts().size() > 0) {
			systemErrorText.setValue(finalAction.getErrorTexts());
			for (ErrorText<RzEmailHeader> e : finalAction.getErrorTexts()) {
				// For example, an error whose RzError entry has type HE reaches heErrorText only,
				// and its own "running ok" text is then replaced.
				switch (errorTypeArray[e.errorNumber].type) {
				case HE:
					heTexts.add(e);
					break;
				case RS:
					rsTexts.add(e);
					break;
				default:
					heTexts.add(e);
					rsTexts.add(e);
				}
			}
			heErrorText.setValue(heTexts);
			rsErrorText.setValue(rsTexts);
		} else { // no Errors
			// With no errors at all both lists stay empty, so all three parameters get their
			// "running ok" text stamped with firstRunningTime.
			systemErrorText.setValue(firstRunningTime, RzError.NO_ERROR.value,
					"Refrigeration system running ok", RzEmailHeader.SYSTEM_ALIVE);
		}

		if (heTexts.isEmpty()) {
			heErrorText.setValue(firstRunningTime, RzError.NO_ERROR.value,
					"Helium refrigeration system running ok", RzEmailHeader.SYSTEM_ALIVE);
		}

		if (rsTexts.isEmpty()) {
			rsErrorText.setValue(firstRunningTime, RzError.NO_ERROR.value,
					"Shield refrigeration system running ok", RzEmailHeader.SYSTEM_ALIVE);
		}

		// Cleaning before sending means an error that cleared and then came back is mailed at once
		// rather than after a day.
		cleanEmailSentList(finalAction);

		// The MICS failure event is read and reset on every pass, even when no mail follows.
		boolean micsFailedToSendMail = micsSendMailFailed.getAndResetTrueEvent();
		// The CMU mails only when MICS connection is missing, 24 V power is missing or MICS
		// reported a send failure. These are tested on currentAction, so errors carried over while
		// stopped do not trigger mail.
		if (currentAction.contains(RzError.WARNING_MICS_CONNECTION_MISSING.value)
				|| currentAction.contains(RzError.ERROR_NO_24V_POWER.value) || micsFailedToSendMail) {
			conditionalSendMail(finalAction, micsFailedToSendMail);
		}

		severityLevel = finalAction.getSeverityLevel();

		handleBuzzer(finalAction);

		// Only increases are printed, because lastSeverityLevel is never lowered.
		if (severityLevel.isMoreSevereThan(lastSeverityLevel)) {
			BUtil.println("SeverityLevel, old: " + lastSeverityLevel + " new: " + severityLevel);
			lastSeverityLevel = severityLevel;
		}

		// jac alarm output
		if (severityLevel.isMoreSevereThan(SeverityLevel.SLIGHT_PROBLEM)) {
			jacAlarmOutput.setValue(true);
		} else {
			jacAlarmOutput.setValue(false);
		}

		// The value is pushed out again only on passes where it changed.
		if (jacAlarmOutput.hasChangedValue())
			jacAlarmOutput.setValueAndUpdate(jacAlarmOutput.getValue());
	}

	/**
	 * Picks the wished state with the highest value, starting from OPERATION when no action asks
	 * for one. For example, targets with values 1 and 2 pick 2, which from row 0 of the table
	 * gives STOP.
	 */
	private void doStateTransition(Vector<RzCompoundState> wishedStates) {
		RzSystemState newSystemState = null;
		RzSystemState wishedState = RzSystemState.OPERATION;

		if (!wishedStates.isEmpty()) {
			for (RzCompoundState compoundState : wishedStates) {
				if (compoundState.systemState.value > wishedState.value) {
					wishedState = compoundState.systemState;
				}
			}
		}

		// Both state values are used as array indexes, so they must lie in 0 to 3.
		Transition transition = stateTransitions[currentSystemState.value][wishedState.value];

		switch (transition) {
		case NO_OP: // do nothing
			break;
		case INSTALL:
			newSystemState = RzSystemState.INSTALLATION;
			break;
		case RUN:
			compressorOnCommand.setValue(true);
			newSystemState = RzSystemState.OPERATION;
			break;
		case STOP:
			compressorOnCommand.setValue(false);
			newSystemState = RzSystemState.STOPPED;
			break;
		case POWER_OUT:
			newSystemState = RzSystemState.POWER_FAILURE;
			break;
		case AFTER_POWER_FAILURE:
			if (stateBeforePowerFailure == RzSystemState.OPERATION) {
				compressorOnCommand.setValue(true);
				newSystemState = RzSystemState.OPERATION;
			} else if (stateBeforePowerFailure == RzSystemState.INSTALLATION) {
				compressorOnCommand.setValue(true);
				newSystemState = RzSystemState.INSTALLATION;
			} else if (stateBeforePowerFailure == RzSystemState.STOPPED) {
				compressorOnCommand.setValue(false);
				newSystemState = RzSystemState.STOPPED;
			} else {
				BUtil.println("CmuRzChecks.doStateTransition() Error: transition from power failure to power failure");
			}
			break;
		default:
			BUtil.println("CmuRzChecks.doStateTransition(): unknown transition: " + transition);
			break;
		}

		// A real change goes through setState, which informs both state machines of the new state.
		// Otherwise they still get the wished states with the unchanged current state.
		if (transition != Transition.NO_OP) {
			setState(newSystemState, wishedStates);
		} else {
			rzRsFsm.doStateTransition(wishedStates, currentSystemState);
			rzHeFsm.doStateTransition(wishedStates, currentSystemState);
		}
	}

	/**
	 * Passes null wished states to the state machines; used by initialize and the user commands.
	 */
	private void setState(RzSystemState newSystemState) {
		setState(newSystemState, null);
	}

	private void setState(RzSystemState newSystemState, Vector<RzCompoundState> wishedStates) {
		BUtil.println("Rz system state transition from " + currentSystemState + " to " + newSystemState);

		// The parameter is updated before the fields so that it reflects the new state right away.
		systemState.setValueAndUpdate(newSystemState.value);

		// Leaving POWER_FAILURE keeps the state saved before the outage, so AFTER_POWER_FAILURE
		// can return to it.
		if (currentSystemState != RzSystemState.POWER_FAILURE) {
			stateBeforePowerFailure = currentSystemState;
		}
		currentSystemState = newSystemState;

		rzRsFsm.doStateTransition(wishedStates, newSystemState);
		rzHeFsm.doStateTransition(wishedStates, newSystemState);
	}

	/**
	 * For each error text except the send-mail error, mails at most once per error number per day
	 * while that error stays active. Each send updates lastCmuSendMailSuccessful, so the last send
	 * of the pass decides the result.
	 */
	private void conditionalSendMail(CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction,
			boolean micsFailedToSendMail) {
		for (ErrorText<RzEmailHeader> e : finalAction.getErrorTexts()) {
			boolean sendMail = false;

			// send-mail errors are not reported by e-mail
			if (e.errorNumber == RzError.ERROR_JAC_SENDMAIL.value)
				continue;

			Long time = emailSentList.get(e.errorNumber);
			if (time == null) {
				sendMail = true;
			} else {
				long l = time.longValue();
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; an error first mailed at time t is
				// mailed again on the first qualifying pass after t plus one day.
				if (System.currentTimeMillis() - l > 86400000L) { // 1 day
					sendMail = true;
				}
			}

			if (sendMail) {
				// The time is stored before sending, so a failed send is not retried within the
				// day unless the error clears first.
				emailSentList.put(e.errorNumber, System.currentTimeMillis());
				// A negative return from sendMail counts as failure, and any other value counts as
				// success.
				if (emailSender.sendMail(systemName.getValue() + ": " + e.getEmailHeader().toString(),
						getEmailContent(e.getEmailHeader(), micsFailedToSendMail), true, false) < 0) {
					lastCmuSendMailSuccessful = new BooleanAndTime(false);
				} else {
					lastCmuSendMailSuccessful = new BooleanAndTime(true);
				}
			}
		}
	}

	// Removes all error numbers that are not contained in the final action
	private void cleanEmailSentList(CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction) {
		// Keys are gathered first and removed afterwards, because removing from the TreeMap while
		// iterating its key set would throw ConcurrentModificationException.
		Vector<Integer> keysToRemove = new Vector<Integer>(1);
		for (Integer errorNumber : emailSentList.keySet()) {
			if (!finalAction.contains(errorNumber)) {
				keysToRemove.add(errorNumber);
			}
		}

		for (Integer errorNumber : keysToRemove) {
			emailSentList.remove(errorNumber);
		}
	}

	/**
	 * Builds an HTML body that declares iso-8859-1. The header names only the triggering error,
	 * while the body lists every current system error text.
	 */
	private String getEmailContent(RzEmailHeader emailHeader, boolean micsFailedToSendMail) {
		String text = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" " + "content=\"text/html; charset=iso-8859-1\">\n</head>\n"
				+ "<font face=\"Arial\">" + "<h4><b>Warning: " + emailHeader + "</b></h4><br>"
				+ "<h4>System: " + systemName.getValue() + "</h4><br>";

		if (micsFailedToSendMail) {
			text += "<h4>Message from CMU because MICS failed to send message</h4><br>";
		}

		// Uses the system error text set earlier in handleFinalAction in the same pass.
		text += systemErrorText.getValueEmailFormatted() + "<br>" + "<h6><i>[this is an automatically generated message]</i></h6>"
				+ "</font>" + "</html>";
		return text;
	}

	// Turns the buzzer off when the button is pushed or no buzzer error is active,
	// and turns it on when a new buzzer error occurred
	private void handleBuzzer(CombinedAction<RzCompoundState, CmuAction.RzEmailHeader> finalAction) {
		// The button always silences the buzzer, and with no buzzer error active a buzzer that is
		// on is switched off.
		if (buttonPushed.getValue()) {
			buzzer.setValueAndUpdate(false);

		} else if (!finalAction.getBuzzerOn()) {
			if (buzzer.getValue()) {
				buzzer.setValueAndUpdate(false);
			}
		}

		// Skipped during power failure, during installation or when disabled, so no new buzzer
		// error can sound then.
		if (enableBuzzer.getValue() && currentSystemState != RzSystemState.POWER_FAILURE
				&& currentSystemState != RzSystemState.INSTALLATION) {
			if (finalAction.getBuzzerOn()) {
				for (Map.Entry<Integer, Boolean> e : finalAction.getBuzzerOnMap().entrySet()) {
					// For example, last map {5} and current map {5, 7}: 7 is new, so the buzzer
					// turns on. If the button is pushed and the map stays {5, 7}, nothing is new
					// and it stays off.
					if (!lastBuzzerOnErrors.containsKey(e.getKey())) { // new buzzer on error
						buzzer.setValue(true);
						break;
					}
				}
			}
			// Stored only inside this branch, so errors that begin while the branch is skipped are
			// not recorded and sound as new once it runs again.
			lastBuzzerOnErrors = finalAction.getBuzzerOnMap();
		}
	}

	@Override
	public void onBfbFirmwareDownload() {
		// Forwarded to each component; this class itself does nothing else for the event.
		for (RzFeature comp : components.values()) {
			comp.onBfbFirmwareDownload();
		}
	}

}
