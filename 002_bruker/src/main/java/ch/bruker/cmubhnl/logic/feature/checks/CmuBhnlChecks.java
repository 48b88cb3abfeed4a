package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlSystemCommand;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlSystemState;
import ch.bruker.cmu.hal.CcaCompressorCommandParameter;
import ch.bruker.cmu.hal.CmuIoBuzzerParameter;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.cmu.logic.feature.SystemStateTextParameter;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BhnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmu.logic.feature.error.ErrorText;
import ch.bruker.cmubhnl.logic.feature.checks.BhnlFeature.BhnlCheckFeatureEnum;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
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
 * <p>Der CmuBhnlChecks überwacht die Helium- und Stickstoffkühlung der BHNL, die Verbindung zur MICS
 * und die 24V-Versorgungsspannung.</p>
 * 
 * <p>Er führt den Systemzustand (operation, installation, stopped, power outage), steuert die
 * Leuchtdioden, den Buzzer und den Alarmausgang und versendet Fehlermeldungen per E-Mail.</p>
 */
public final class CmuBhnlChecks extends AbstractFeature {
//-------- enums
	private enum Transition {NO_OP, INSTALL, RUN, STOP, POWER_OUT, AFTER_POWER_FAILURE}
	
//-------- fields
	private BooleanParameter enableBuzzer;
	private final EmailSender emailSender;
	//========== diagnosis
	private final SystemStateTextParameter<BhnlEmailHeader> systemErrorText, heErrorText, n2ErrorText;
	/**
	 * Error number to the time its last mail was sent. Entries are removed once the error is gone.
	 */
	private final Map<Integer, Long> emailSentList = new TreeMap<>();     // last sent time
	private final BhnlError[] errorTypeArray = BhnlError.values();
	private CombinedAction<BhnlCompoundState, BhnlEmailHeader> lastRunningAction = new CombinedAction<>();    // bei Stopped System wird 'lastRunningAction + currentAction' benötigt
	private long firstRunningTime = System.currentTimeMillis();    // time after running again (including system startup and after installation restart)
	private final CmuAction<BhnlCompoundState, BhnlEmailHeader> stoppedByUserAction, stoppedInstallationComplete, cmuSendMailFailed;
	private BooleanAndTime lastCmuSendMailSuccessful = new BooleanAndTime(true);
	/**
	 * Mail state of the previous loop, used to detect the change to failing.
	 */
	private boolean lastLastEmailSenderSuccessful = true;
	private JacAlarmOutputParameter jacAlarmOutput;
	private StringParameter systemName;
	private SimpleTimeDiscreteBooleanEventParameter micsSendMailFailed;
	
	//========== LED's and Buzzer
	private CmuIoLedParameter jumboLed, micsLed, compressorLed;
	private BooleanParameter buttonPushed;
	private CmuIoBuzzerParameter buzzer;
	private CcaCompressorCommandParameter compressorOnCommand;
	/**
	 * Buzzer-on errors of the last evaluated loop. Only keys not in here sound the buzzer.
	 */
	private Map<Integer, Boolean> lastBuzzerOnErrors;

	//========== fields for the CmuBhnl-System
	private CmuAction.SeverityLevel severityLevel = CmuAction.SeverityLevel.OK;
	private CmuAction.SeverityLevel lastSeverityLevel = severityLevel;
	private SimpleEnumParameter systemState;    // OPERATION, INSTALLATION, STOPPED, POWER_FAILURE
	private BhnlSystemState currentSystemState = BhnlSystemState.OPERATION;
	/**
	 * Restored by the AFTER_POWER_FAILURE transition.
	 */
	private BhnlSystemState stateBeforePowerFailure = BhnlSystemState.OPERATION;
	private SimpleTimeDiscreteControlParameter systemCommand;       // run/stop/install command
	
	//========== check/action data-structures
	private Map<BhnlCheckFeatureEnum, BhnlFeature> components;
	private Map<BhnlSystemState, CmuErrorSet<BhnlCompoundState, BhnlEmailHeader>> stateChecks;

	//==========  
	private BhnlN2Fsm bhnlN2Fsm;
	private BhnlHeFsm bhnlHeFsm;
	private CmuBhnlIoBdChecks cmuIoBdChecks;
	private CmuBhnlCcaChecks cmuCcaChecks;
	private CmuBhnlN2LevelChecks cmuN2LevelChecks;
	private CmuBhnlMicsChecks micsChecks;
	private CmuBhnlPowerChecks powerChecks;
	private CmuBhnlBsmsChecks bsmsChecks;
	
	// global state transition diagram
	private Transition[][] stateTransitions = {   // next state (row-index: current state, column-index: wished state)
					{ Transition.NO_OP,               Transition.INSTALL,             Transition.STOP,  Transition.POWER_OUT},                      // OPERATION
					{ Transition.NO_OP,               Transition.NO_OP,               Transition.STOP,  Transition.POWER_OUT},                      // INSTALLATION
					{ Transition.RUN,                 Transition.INSTALL,             Transition.NO_OP, Transition.POWER_OUT},                      // STOPPED
					{ Transition.AFTER_POWER_FAILURE, Transition.AFTER_POWER_FAILURE, Transition.STOP,  Transition.NO_OP} };						// POWER_FAILURE	
	private int loopId = 0;    // id of the current check loop

//==========  constructor and initialization
	/**
	 * constructor
	 * 
	 * @param config: Configuration
	 */
	public CmuBhnlChecks(final Configuration config, final EmailSender emailSender) {
		super(config);
		
		//======= create check modules
		cmuIoBdChecks = new CmuBhnlIoBdChecks(config);
		cmuCcaChecks = new CmuBhnlCcaChecks(config);
		cmuN2LevelChecks = new CmuBhnlN2LevelChecks(config);
		micsChecks = new CmuBhnlMicsChecks(config);
		powerChecks = new CmuBhnlPowerChecks(config);
		bsmsChecks = new CmuBhnlBsmsChecks(config);
		
		//======= publish check modules
		components = new HashMap<>();
		components.put(BhnlFeature.BhnlCheckFeatureEnum.CMU_IO, cmuIoBdChecks);
		components.put(BhnlFeature.BhnlCheckFeatureEnum.CMU_CCA, cmuCcaChecks);
		components.put(BhnlFeature.BhnlCheckFeatureEnum.N2_LEVEL, cmuN2LevelChecks);
		components.put(BhnlFeature.BhnlCheckFeatureEnum.MICS, micsChecks);
		components.put(BhnlFeature.BhnlCheckFeatureEnum.POWER, powerChecks);
		components.put(BhnlFeature.BhnlCheckFeatureEnum.BSMS, bsmsChecks);
		
		//======= diagnosis
		this.emailSender = emailSender;
		
		//======= system state
		final String[] states = {"operation", "installation", "stopped", "power outage"};
		// Range 0..3 matches the four names and the BhnlSystemState values.
		systemState = new SimpleEnumParameter(BhnlSystemState.OPERATION.value, 0, 3, states, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		systemState.setLogHeaderInfo(CmuGuiGroupDefinitions.BhnlSystem.getGroupName(), CmuGuiGroupDefinitions.BhnlSystem.CMU_BHNL_SYSTEM_STATE.ordinal());
		config.addParameter("CMU_BHNL_SYSTEM_STATE", systemState, "System state", "");
		//----------
		final String[] commands = {"run", "stop", "install"};
		systemCommand = new SimpleTimeDiscreteControlParameter(0, 1, 3, commands, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("CMU_BHNL_SYSTEM_COMMAND", systemCommand, "System command", "");
		//----------
		final RealTimeGmtParameter realGmtTimeParameter = (RealTimeGmtParameter)config.getParameter("REAL_TIME_GMT");
		final StringParameter timeZoneParameter = (StringParameter)config.getParameter("TIME_ZONE");
		//----------
		systemErrorText = new SystemStateTextParameter<>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_BHNL_SYSTEM_ERROR_TEXT", systemErrorText, "System state", "");
		//----------
		heErrorText = new SystemStateTextParameter<>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_BHNL_HE_ERROR_TEXT", heErrorText, "Helium state", "");
		//----------
		n2ErrorText = new SystemStateTextParameter<>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_BHNL_N2_ERROR_TEXT", n2ErrorText, "Nitrogen state", "");
		
		//======= predefined actions
		stoppedByUserAction = new CmuAction<>(CmuAction.SeverityLevel.OK, BhnlEmailHeader.BHNL_OFF, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new BhnlCompoundState(BhnlSystemState.STOPPED));
		cmuSendMailFailed = new CmuAction<>(CmuAction.SeverityLevel.OK, BhnlEmailHeader.BHNL_EMAIL_PROBLEM, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new BhnlCompoundState());
		// Unlike the other predefined actions, this one has no email header.
		stoppedInstallationComplete = new CmuAction<>(CmuAction.SeverityLevel.OK, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new BhnlCompoundState(BhnlSystemState.STOPPED));

		//======= buzzer
		enableBuzzer = new SimpleBooleanParameter(true, "enabled", "disabled", Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_BUZZER_ENABLE", enableBuzzer, "Buzzer enable", "");
		lastBuzzerOnErrors = new HashMap<>(1);  // looks if a new error occurs in order to set the Buzzer
	
		//======= CCA control (He and N2 cooling stages)
		bhnlN2Fsm = new BhnlN2Fsm(config);
		bhnlHeFsm = new BhnlHeFsm(config);
	}

	/**
	 * initialize
	 * 
	 * @param config Configuration
	 */
	@Override
	public void initialize(final Configuration config) {
		//========= initialize all check modules
		for (BhnlFeature comp : components.values()) {
			comp.initialize(config);
		}

		//========= get external parameters
		micsSendMailFailed = (SimpleTimeDiscreteBooleanEventParameter)config.getParameter("CMU_MICS_SEND_MAIL_FAILED");
		jacAlarmOutput = (JacAlarmOutputParameter)config.getParameter("JAC_ALARM_OUTPUT");
		systemName = (StringParameter)config.getParameter("JAC_SYSTEM_NAME");
		jumboLed = (CmuIoLedParameter)config.getParameter("CMU_JUMBO_LED_COLOR");
		micsLed = (CmuIoLedParameter)config.getParameter("CMU_MICS_LED_COLOR");
		compressorLed = (CmuIoLedParameter)config.getParameter("CMU_COMPRESSOR_LED_COLOR");
		buzzer = (CmuIoBuzzerParameter)config.getParameter("CMU_BUZZER_ON");
		compressorOnCommand = (CcaCompressorCommandParameter)config.getParameter("CMU_COMPRESSOR_COMMAND");
		buttonPushed  = (BooleanParameter)config.getParameter("CMU_BUTTON_PUSHED");  // push Button on the front-panel

		//========= setup system-checks data-structure
		stateChecks = new HashMap<>();
		for (final BhnlSystemState state : BhnlSystemState.values()) {
			final CmuErrorSet<BhnlCompoundState, BhnlEmailHeader> stateCheck = new CmuErrorSet<>();
			stateChecks.put(state, stateCheck);
			// Each state's check set combines the checks every module supplies for that state. The
			// modules must be initialized first.
			for (final BhnlFeature check : components.values()) {
				stateCheck.add(check.getSystemChecks(state));
			}
			BUtil.println("System "+state.name()+" checks");
			BUtil.print(stateCheck.printChecks(""));
		}
		
		//========= initialize N/He state machines
		bhnlN2Fsm.initialize(config, components);
		bhnlHeFsm.initialize(config, components);

		//========= initialize the refrigeration system
		setState(BhnlSystemState.OPERATION);   // start in operation
	}

	@Override
	public void loop() {
		CombinedAction<BhnlCompoundState, BhnlEmailHeader> finalAction = new CombinedAction<>();  // check action + severity mechanism
		final CombinedAction<BhnlCompoundState, BhnlEmailHeader> currentAction = new CombinedAction<>();  // current check action

		//--------- loop all modules
		for (BhnlFeature comp : components.values()) {
			comp.loop();
		}
		
		//--------- verify state machines
		bhnlN2Fsm.loop();
		bhnlHeFsm.loop();

		//=========  user command: run
		if (systemCommand.getValue() == BhnlSystemCommand.RUN.value) {
			compressorOnCommand.setValue(true);
			// The run command bypasses the transition table, so it also leaves STOPPED and
			// POWER_FAILURE directly. The compressor is commanded on before the state changes.
			setState(BhnlSystemState.OPERATION);     		//  this command resets any error state
			// Consumes the command, so it acts in one loop only. Only one command is handled per
			// loop, and the installation setpoint check is skipped in that loop.
			systemCommand.setToNoOperation(BhnlSystemCommand.RUN.value);
			// Timestamp shown with the "running ok" texts while no error is present.
			firstRunningTime = System.currentTimeMillis();
			BUtil.println("User command: run");
			CmuLogUtil.errorLog("User command: run");
		} 
		
		//=========  user command: stop
		else if (systemCommand.getValue() == BhnlSystemCommand.STOP.value) {
			stoppedByUserAction.setErrorText(BhnlError.STOPPED_BY_USER.value, "Stopped by user");
			// Stop does not change state here. The STOPPED target of this action goes through the
			// transition table in handleFinalAction(), which also switches the compressor off.
			currentAction.addAction(stoppedByUserAction);
			systemCommand.setToNoOperation(BhnlSystemCommand.STOP.value);
			BUtil.println("User command: stop");
			CmuLogUtil.errorLog("User command: stop");
		} 
		
		//=========  user command: install
		else if (systemCommand.getValue() == BhnlSystemCommand.INSTALL.value) {
			compressorOnCommand.setValue(true);
			setState(BhnlSystemState.INSTALLATION);
			systemCommand.setToNoOperation(BhnlSystemCommand.INSTALL.value);
			firstRunningTime = System.currentTimeMillis();
			BUtil.println("User command: install");
			CmuLogUtil.errorLog("User command: install");
		} 
	
		//=========  installation: check if set-point is reached
		else if (currentSystemState == BhnlSystemState.INSTALLATION) {
			// verify helium stage
			if (bhnlHeFsm.stopInstallation()) { 
				compressorOnCommand.setValue(false);
				stoppedInstallationComplete.setErrorText(BhnlError.STOPPED_INSTALLATION_COMPLETE.value, "Stopped installation because pressure reached the setpoint");
				currentAction.addAction(stoppedInstallationComplete);
				BUtil.println("Installation: setpoint reached");
				CmuLogUtil.errorLog("Installation: setpoint reached");
			}
		}

		//=========  perform error-checks of the current systemState
		currentAction.addAction(check(currentSystemState));

		//--------- determine the final action
		if (currentSystemState == BhnlSystemState.OPERATION) {
			finalAction = currentAction;
			// Holds the same object, not a copy. A STOPPED target added here, by the user stop or
			// by reaching the installation setpoint, is replayed in every STOPPED loop, so the
			// wished state stays STOPPED. Without it the table would map an empty wish (OPERATION)
			// to RUN and restart the system.
			lastRunningAction = currentAction;
		} 
		else if (currentSystemState == BhnlSystemState.INSTALLATION) {
			finalAction = currentAction;
			lastRunningAction = currentAction;
		} 
		else if (currentSystemState == BhnlSystemState.STOPPED) {
			// following is needed because STOPPED may have been set by another manner than the user
			finalAction = lastRunningAction.copy();
			finalAction.addAction(currentAction);
		} 
		else if (currentSystemState == BhnlSystemState.POWER_FAILURE) {
			finalAction = currentAction;
		} 

		//=========  can we send e-mails ?
		boolean cmuSendMail = lastCmuSendMailSuccessful.bool;
		// get latest message of the email sender
		if (emailSender.lastTesMailSucessful().time > lastCmuSendMailSuccessful.time) {
			cmuSendMail = emailSender.lastTesMailSucessful().bool;
		}
		if (!cmuSendMail) {   // problem sending mail
			// Error text and log only on the change from working to failing, not in every failing
			// loop.
			if (lastLastEmailSenderSuccessful) {
				cmuSendMailFailed.setErrorText(BhnlError.ERROR_JAC_SENDMAIL.value, "Sending e-mail failed");
				CmuLogUtil.errorLog("CMU error: sending e-mail failed");
			}
			// Added in every loop while mail fails, so the error stays in the final action and its
			// emailSentList entry is kept.
			finalAction = finalAction.copy();
			finalAction.addAction(cmuSendMailFailed);
		}
		lastLastEmailSenderSuccessful = cmuSendMail;
		
		//--------- handle the final action
		handleFinalAction(currentAction, finalAction);
	}

	/**
	 * performs all the checks of one cycle
	 * 
	 * @param currentSystemState BhnlSystemState
	 * @return CombinedAction<BhnlCompoundState, BhnlEmailHeader>
	 */
	private CombinedAction<BhnlCompoundState, BhnlEmailHeader> check(final BhnlSystemState currentSystemState) {
		//===== 1. Perform the basic BHNL-checks of the current system state
		CombinedAction<BhnlCompoundState, BhnlEmailHeader> finalAction = new CombinedAction<>();
		final CmuErrorSet<BhnlCompoundState, BhnlEmailHeader> checks = stateChecks.get(currentSystemState);

		// Only the set of the current state runs each loop. loopId, incremented on every call of
		// check(), tells each set which loop it is in.
		checks.resetIfUnused(loopId);
		checks.update(loopId);
		if (!checks.check(loopId)) {
			finalAction.addAction(checks.getAction());																	
		}														
		//===== 2. Verify state machines
		finalAction.addAction(bhnlN2Fsm.check(loopId));
		finalAction.addAction(bhnlHeFsm.check(loopId));
		
		loopId++;
		return finalAction;
	}

	/**
	 * Handle the final Action
	 * 
	 * @param currentAction CombinedAction<BhnlCompoundState, BhnlEmailHeader>
	 * @param finalAction CombinedAction<BhnlCompoundState, BhnlEmailHeader>
	 */
	private void handleFinalAction(final CombinedAction<BhnlCompoundState, BhnlEmailHeader> currentAction, final CombinedAction<BhnlCompoundState, BhnlEmailHeader> finalAction) {
		//===== 1. Determine wished state and perform transition
		doStateTransition(finalAction.getSystemTargetStates());
		//===== 2. Set LEDs
		jumboLed.setValue(finalAction.getSystemLed().getValue());
		micsLed.setValue(finalAction.getMicsLed().getValue());
		compressorLed.setValue(finalAction.getCompressorLed().getValue());
		//===== Diagnosis: Final Action: Update the error-strings
		final Vector<ErrorText<BhnlEmailHeader>> heTexts = new Vector<>();
		final Vector<ErrorText<BhnlEmailHeader>> n2Texts = new Vector<>();
		if (finalAction.getErrorTexts().size() > 0) {
			systemErrorText.setValue(finalAction.getErrorTexts());
			for (final ErrorText<BhnlEmailHeader> e: finalAction.getErrorTexts()) {
				// Uses errorNumber as an index into BhnlError.values(), so error numbers must
				// equal the BhnlError ordinals. Types other than HE and N2 go into both lists.
				switch(errorTypeArray[e.errorNumber].type) {
				case HE: heTexts.add(e); break;
				case N2: n2Texts.add(e); break;
				default: heTexts.add(e); n2Texts.add(e); break;  // BOTH
				}				
			}
			heErrorText.setValue(heTexts);
			n2ErrorText.setValue(n2Texts);
		} 
		else {
			systemErrorText.setValue(firstRunningTime, BhnlError.NO_ERROR.value, "Refrigeration system running ok", BhnlEmailHeader.SYSTEM_ALIVE);
		}
		// Runs even when errors exist. If none of them concern helium, the helium text still
		// reports running ok, stamped with firstRunningTime.
		if (heTexts.isEmpty()) {
			heErrorText.setValue(firstRunningTime, BhnlError.NO_ERROR.value, "Helium refrigeration system running ok", BhnlEmailHeader.SYSTEM_ALIVE);						
		}
		if (n2Texts.isEmpty()) {
			n2ErrorText.setValue(firstRunningTime, BhnlError.NO_ERROR.value, "Shield refrigeration system running ok", BhnlEmailHeader.SYSTEM_ALIVE);						
		}
	
		//===== 3. Remove old alarms
		cleanEmailSentList(finalAction);
		
		//===== 4. Send Alarm Mail(s)
		final boolean micsFailedToSendMail = micsSendMailFailed.getAndResetTrueEvent();
		// Mail is sent from here only when MICS cannot send it itself: its connection is missing,
		// 24V power is off, or MICS reported a failed send. All error texts of the final action
		// are then considered.
		if (currentAction.contains(BhnlError.WARNING_MICS_CONNECTION_MISSING.value) || 
				currentAction.contains(BhnlError.ERROR_NO_24V_POWER.value) || 
				micsFailedToSendMail) {
			conditionalSendMail(finalAction, micsFailedToSendMail);
		}
		severityLevel = finalAction.getSeverityLevel();
		
		//===== 5. Handle the Buzzer
		handleBuzzer(finalAction);
		
		//===== 6. Set the global alarm output
		if (severityLevel.isMoreSevereThan(lastSeverityLevel)) {    // log this state transition
			BUtil.println("SeverityLevel, old: "+lastSeverityLevel+" new: "+severityLevel);
			// Updated only on escalation, so only increases are logged and lastSeverityLevel never
			// decreases.
			lastSeverityLevel = severityLevel; 
		}
		// Alarm output is on only for levels above SLIGHT_PROBLEM.
		if (severityLevel.isMoreSevereThan(CmuAction.SeverityLevel.SLIGHT_PROBLEM)) {
			jacAlarmOutput.setValue(true);
		} else {
			jacAlarmOutput.setValue(false);
		}
		// Pushes the output only when its value changed.
		if (jacAlarmOutput.hasChangedValue()) {
			jacAlarmOutput.setValueAndUpdate(jacAlarmOutput.getValue());
		}
	}
	
	/**
	 * State-transition
	 * 
	 * @param wishedStates Vector<BhnlCompoundState>
	 */
	private void doStateTransition(final Vector<BhnlCompoundState> wishedStates) {
		BhnlSystemState newSystemState  = null;

		// determine the wished state
		BhnlSystemState wishedState = BhnlSystemState.OPERATION;
		if (!wishedStates.isEmpty()) {
			for (final BhnlCompoundState compoundState : wishedStates) {
				// The highest value wins, so POWER_FAILURE overrides STOPPED, which overrides
				// INSTALLATION. With no compound states the wish stays OPERATION.
				if (compoundState.systemState.value > wishedState.value) {
					wishedState = compoundState.systemState;
				}
			}
		}

		// state transition
		Transition transition = stateTransitions[currentSystemState.value][wishedState.value];
		switch (transition) {
		case NO_OP: break;
		case STOP: 
			compressorOnCommand.setValue(false);
			newSystemState = BhnlSystemState.STOPPED;
			break;
		case INSTALL: 
			newSystemState = BhnlSystemState.INSTALLATION;
			break;
		case RUN: 
			compressorOnCommand.setValue(true);
			newSystemState = BhnlSystemState.OPERATION;
			break;
		case POWER_OUT: 
			newSystemState = BhnlSystemState.POWER_FAILURE;
			break;
		case AFTER_POWER_FAILURE: 
			// note: stateBeforePowerFailure may not be BhnlSystemState.POWER_FAILURE
			if (stateBeforePowerFailure == BhnlSystemState.OPERATION) {  
				compressorOnCommand.setValue(true);
				newSystemState = BhnlSystemState.OPERATION;
			} else if (stateBeforePowerFailure == BhnlSystemState.INSTALLATION) { 
				compressorOnCommand.setValue(true);
				newSystemState = BhnlSystemState.INSTALLATION;
			} else if (stateBeforePowerFailure == BhnlSystemState.STOPPED) {   
				compressorOnCommand.setValue(false);
				newSystemState = BhnlSystemState.STOPPED;
			} else {
				// Not reachable by the table: stateBeforePowerFailure is never assigned
				// POWER_FAILURE.
				BUtil.println("CmuBhnlChecks.doStateTransition() Error: transition from power failure to power failure");
			}
			break;
		default:
			BUtil.println("CmuBhnlChecks.doStateTransition(): unknown transition: "+transition);
			break;
		}

		if (transition != Transition.NO_OP) {
			// setState() also runs both FSM transitions with the wished states. The else branch
			// must do it itself, so the FSMs transition exactly once per loop.
			setState(newSystemState, wishedStates);   // doStateTransition() of the state-machines is delegated to setState()
		} else {   // no system state change: only the state machines perform their transitions
			bhnlN2Fsm.doStateTransition(wishedStates, currentSystemState);
			bhnlHeFsm.doStateTransition(wishedStates, currentSystemState);
		}
	}

	/**
	 * 
	 * @param newSystemState BhnlSystemState
	 */
	private void setState(final BhnlSystemState newSystemState) {
		// Used for user commands and startup. The FSMs then receive null as the wished states.
		setState(newSystemState, null);
	}
	
	/**
	 * 
	 * @param newSystemState BhnlSystemState
	 * @param wishedStates Vector<BhnlCompoundState>
	 */
	private void setState(final BhnlSystemState newSystemState, final Vector<BhnlCompoundState> wishedStates) {
		BUtil.println("Bhnl system state transition from "+currentSystemState +" to "+ newSystemState);
		systemState.setValueAndUpdate(newSystemState.value);
		if (currentSystemState != BhnlSystemState.POWER_FAILURE) {
			// Only a state other than POWER_FAILURE is remembered. After several power failures
			// the state to restore is still the one that was active before the first one.
			stateBeforePowerFailure = currentSystemState;
		}
		currentSystemState = newSystemState;

		//------ perform doTransition of helium and nitrogen
		bhnlN2Fsm.doStateTransition(wishedStates, newSystemState);
		bhnlHeFsm.doStateTransition(wishedStates, newSystemState);
	}

	/**
	 * send email only for errors that have occured for the first time or that are older than one day
	 * 
	 * @param finalAction CombinedAction<BhnlCompoundState, BhnlEmailHeader>
	 * @param micsFailedToSendMail boolean
	 */
	private void conditionalSendMail(final CombinedAction<BhnlCompoundState, BhnlEmailHeader> finalAction, final boolean micsFailedToSendMail) {
		//=== only those that have occured for the first time or that old are sent
		for (ErrorText<BhnlEmailHeader> e : finalAction.getErrorTexts()) {
			boolean sendMail = false;
			// The mail-failure error is never mailed itself.
			if (e.errorNumber != BhnlError.ERROR_JAC_SENDMAIL.value) {
				final Long time = emailSentList.get(e.errorNumber);
				if (time == null) { 
					sendMail = true; 
				} else {
					long lastSentTime = time.longValue();
					long actualTime = System.currentTimeMillis();
					// 24*60*60*1000 = 86,400,000 ms, one day, which fits in int. A persisting
					// error is mailed again at most once a day.
					if (actualTime - lastSentTime > 24*60*60*1000) {
						sendMail = true;
					}
				}
			}
			if (sendMail) {
				// The time is recorded before sending. A failed send is therefore not retried for
				// the same error until a day has passed or the error has cleared.
				emailSentList.put(e.errorNumber, System.currentTimeMillis());
				// send e-mail			
				if (emailSender.sendMail(systemName.getValue()+": "+e.getEmailHeader().toString(), getEmailContent(e.getEmailHeader(), micsFailedToSendMail), true, false) < 0) {
					lastCmuSendMailSuccessful = new BooleanAndTime(false);
				} else {
					lastCmuSendMailSuccessful = new BooleanAndTime(true);
				}
			}
		}
	}
	
	/**
	 * removes all entries from the list that are not contained in the final Action
	 * 
	 * @param finalAction CombinedAction<BhnlCompoundState, BhnlEmailHeader> 
	 */
	private void cleanEmailSentList(final CombinedAction<BhnlCompoundState, BhnlEmailHeader> finalAction) {
		final Vector<Integer> keysToRemove = new Vector<>(1);
		// Errors absent from the final action lose their entry, so an error that clears and comes
		// back is mailed again at once.
		for (Integer errorNumber : emailSentList.keySet()) {
			if (!finalAction.contains(errorNumber)) {
				keysToRemove.add(errorNumber);
			}
		}
		// Removing while iterating the TreeMap key set would throw
		// ConcurrentModificationException.
		for (Integer errorNumber : keysToRemove) {   // remove after iterating over the key set
			emailSentList.remove(errorNumber);
		}
	}
	
	/**
	 * 
	 * @param emailHeader BhnlEmailHeader
	 * @param micsFailedToSendMail boolean
	 * @return String
	 */
	private String getEmailContent(BhnlEmailHeader emailHeader, boolean micsFailedToSendMail) {   // considers the case if MICS was not able to send the mail => this CMU app sends it
		String text = "<html>\n"+
					"<head>\n"+
					"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n"+
					"</head>\n"+
					"<font face=\"Arial\">"+
					"<h4><b>Warning: "+emailHeader+"</b></h4><br>"+
					"<h4>System: "+systemName.getValue()+"</h4><br>";
		if (micsFailedToSendMail) {
			text += "<h4>Message from CMU because MICS failed to send message</h4><br>";
		}		
		text += systemErrorText.getValueEmailFormatted()+
		    	"<br>"+
				"<h6><i>[this is an automatically generated message]</i></h6>"+
				"</font>"+
				"</html>";
		return text;
	}
	
	/**
	 * 
	 * @param finalAction CombinedAction<BhnlCompoundState, BhnlEmailHeader>
	 */
	private void handleBuzzer(final CombinedAction<BhnlCompoundState, BhnlEmailHeader> finalAction) {
		//=== switch off buzzer when button was pushed
		if (buttonPushed.getValue()) {    
			// A button push silences the buzzer whatever errors are active. It also goes off once
			// no buzzer-on error is left.
			buzzer.setValueAndUpdate(false);
		} else if (!finalAction.getBuzzerOn() && buzzer.getValue()) {
			buzzer.setValueAndUpdate(false);
		}
		//=== on buzzer:  only set buzzer when a new error occurs
		if (enableBuzzer.getValue()) {
			// In POWER_FAILURE and INSTALLATION, and while the buzzer is disabled,
			// lastBuzzerOnErrors is not updated. Errors that arose then sound once the state is
			// left, if they are still present.
			if (currentSystemState != BhnlSystemState.POWER_FAILURE && currentSystemState != BhnlSystemState.INSTALLATION) {
				if (finalAction.getBuzzerOn()) {
					for (Map.Entry<Integer,Boolean> e : finalAction.getBuzzerOnMap().entrySet()) {  // new error occured ?
						// Sounds only for an error key absent in the previous loop, so a
						// persisting error does not re-sound it after a button push.
						if (!lastBuzzerOnErrors.containsKey(e.getKey())) {  // new key ?
							buzzer.setValue(true);
							break;
						}
					}
				}
				lastBuzzerOnErrors = finalAction.getBuzzerOnMap();    // only attend changed errors; that the same error does not re-activate the Buzzer
			}
		}
	}
	
	@Override
	public void onBfbFirmwareDownload() {
		for (BhnlFeature comp : components.values()) {
			comp.onBfbFirmwareDownload();
		}
	}
}
