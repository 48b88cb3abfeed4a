/*
 * Combines the IO board, CCA, MICS and power check components into one supervisor that decides the
 * system state and drives LEDs, error text, e-mails, buzzer and alarm output. The constructor
 * registers the state, error-text and buzzer-enable parameters. initialize must run before loop,
 * because it looks up the remaining parameters and builds one merged error set per system state.
 * Each loop runs the components, evaluates the error set of the current state, adds an e-mail
 * failure action if needed, and applies the combined result. The current state chosen at the end
 * of one loop decides which error set is evaluated in the next.
 */
package ch.bruker.cmucf.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.hal.CmuIoBuzzerParameter;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.cmu.logic.feature.SystemStateTextParameter;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.CombinedAction;
import ch.bruker.cmu.logic.feature.error.ErrorText;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteBooleanEventParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.jac.hal.JacAlarmOutputParameter;
import ch.bruker.util.BUtil;
import ch.bruker.util.email.BooleanAndTime;
import ch.bruker.util.email.EmailSender;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class CmuCfChecks extends AbstractFeature
{
	/**
	 * Maps an error number to the time in milliseconds when its last mail was sent. An entry is
	 * dropped once the error is no longer active, so an error that comes back is mailed again at
	 * once; while it stays active it is mailed at most once per day.
	 */
	private final Map<Integer, Long> emailSentList = new TreeMap<Integer, Long>();
	/**
	 * Start of the current error-free stretch. It is reset to now on every loop that has error
	 * texts and is shown as the time in the "running ok" text.
	 */
	private long firstRunningTime = System.currentTimeMillis();
	private final EmailSender emailSender;
	
	private final SystemStateTextParameter<CmuAction.CfEmailHeader> systemErrorText;
	private final CmuAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> cmuSendMailFailed;
	/**
	 * Result and time of the last mail sent by this class. loop compares it with the sender's last
	 * test mail, and the newer of the two decides whether sending works.
	 */
	private BooleanAndTime lastCmuSendMailSuccessful = new BooleanAndTime(true);
	/**
	 * Verdict of the previous loop, so the error text and the log entry are written only when
	 * sending changes from working to failing.
	 */
	private boolean lastLastEmailSenderSuccessful = true;
	private JacAlarmOutputParameter jacAlarmOutput;
	private StringParameter systemName;
	private SimpleTimeDiscreteBooleanEventParameter micsSendMailFailed;
	private CmuIoLedParameter jumboLed, micsLed, compressorLed;
	private BooleanParameter buttonPushed;
	private CmuIoBuzzerParameter buzzer;
	private BooleanParameter enableBuzzer;
	/**
	 * Buzzer-on errors seen in the last loop where the buzzer was enabled and the state was not
	 * POWER_FAILURE. Errors already in this map do not switch the buzzer on again.
	 */
	private Map<Integer, Boolean> lastBuzzerOnErrors;
	private SimpleEnumParameter systemState; 
	/**
	 * Selects which error set check evaluates. It is changed only through setState.
	 */
	private CmuPublicDefinitions.CfSystemState currentSystemState = CmuPublicDefinitions.CfSystemState.RUNNING;
	
	private CmuCfIoBdChecks cmuIoBdChecks;
	private CmuCfCcaChecks cmuCcaChecks;
	private CmuCfMicsChecks micsChecks;
	private CmuCfPowerChecks powerChecks;
	private Map<CfFeature.CfCheckFeatureEnum, CfFeature> components;
	
	/**
	 * One merged error set per system state, filled in initialize.
	 */
	private Map<CmuPublicDefinitions.CfSystemState, CmuErrorSet<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> stateChecks;

	public CmuCfChecks(Configuration config, final EmailSender emailSender)
	{
		super(config);
		cmuIoBdChecks = new CmuCfIoBdChecks(config);
		cmuCcaChecks = new CmuCfCcaChecks(config);
		micsChecks = new CmuCfMicsChecks(config);
		powerChecks = new CmuCfPowerChecks(config);
		components = new HashMap<CfFeature.CfCheckFeatureEnum, CfFeature>();
		components.put(CfFeature.CfCheckFeatureEnum.CMU_IO, cmuIoBdChecks);
		components.put(CfFeature.CfCheckFeatureEnum.CMU_CCA, cmuCcaChecks);
		components.put(CfFeature.CfCheckFeatureEnum.MICS, micsChecks);
		components.put(CfFeature.CfCheckFeatureEnum.POWER, powerChecks);		
		this.emailSender = emailSender;
		// Three labels for the values 0 to 2 that setState writes from CfSystemState.value.
		final String[] states = new String[]{"running", "error", "power outage"};
		systemState = new SimpleEnumParameter(CmuPublicDefinitions.CfSystemState.RUNNING.value, 0, 2, states, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		systemState.setLogHeaderInfo(CmuGuiGroupDefinitions.CfSystem.CMU_CF_SYSTEM_STATE);
		config.addParameter("CMU_CF_SYSTEM_STATE", systemState, "System state", "");

		// These parameters are read in the constructor, not in initialize, so they must already be
		// registered in config at this point.
		final RealTimeGmtParameter realGmtTimeParameter = (RealTimeGmtParameter) config.getParameter("REAL_TIME_GMT");
		final StringParameter timeZoneParameter = (StringParameter) config.getParameter("TIME_ZONE");
		this.systemErrorText = new SystemStateTextParameter<CmuAction.CfEmailHeader>(realGmtTimeParameter, timeZoneParameter);
		config.addParameter("CMU_CF_SYSTEM_ERROR_TEXT", systemErrorText, "System state", "");
		// Keeps all LEDs green and the buzzer and alarm off, but targets ERROR, so a mail failure
		// changes the state without any visual or audible alarm.
		this.cmuSendMailFailed = new CmuAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(CmuAction.CfEmailHeader.CF_EMAIL_PROBLEM, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.OFF, CmuPublicDefinitions.CfSystemState.ERROR);
		enableBuzzer = new SimpleBooleanParameter(true, "enabled", "disabled", Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_BUZZER_ENABLE", enableBuzzer, "Buzzer enable", "");
		lastBuzzerOnErrors = new HashMap<Integer, Boolean>(1);
	}

	@Override
	public void initialize(Configuration config)
	{
		// Components are initialized first, because getChecks below relies on their parameters.
		for(CfFeature comp : components.values())
			comp.initialize(config);
		micsSendMailFailed = (SimpleTimeDiscreteBooleanEventParameter) config.getParameter("CMU_MICS_SEND_MAIL_FAILED");
		jacAlarmOutput = (JacAlarmOutputParameter) config.getParameter("JAC_ALARM_OUTPUT");
		systemName = (StringParameter) config.getParameter("JAC_SYSTEM_NAME");
		jumboLed = (CmuIoLedParameter) config.getParameter("CMU_JUMBO_LED_COLOR");
		micsLed = (CmuIoLedParameter) config.getParameter("CMU_MICS_LED_COLOR");
		compressorLed = (CmuIoLedParameter) config.getParameter("CMU_COMPRESSOR_LED_COLOR");
		buzzer = (CmuIoBuzzerParameter) config.getParameter("CMU_BUZZER_ON");
		buttonPushed = (BooleanParameter) config.getParameter("CMU_BUTTON_PUSHED");
		
		stateChecks = new HashMap<CmuPublicDefinitions.CfSystemState, CmuErrorSet<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>>();
		// For every state, the checks of all four components are merged into one set and printed.
		for(final CmuPublicDefinitions.CfSystemState state : CmuPublicDefinitions.CfSystemState.values())
		{
			final CmuErrorSet<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> stateCheck = new CmuErrorSet<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>();
			stateChecks.put(state, stateCheck);
			for(CfFeature check  : components.values())
				stateCheck.add(check.getChecks(state));
			
			BUtil.println("System " + state.name() + " checks");
			BUtil.print(stateCheck.printChecks(""));
		}

		// The field already starts as RUNNING, so on a first call this neither logs nor writes the
		// parameter.
		setState(CmuPublicDefinitions.CfSystemState.RUNNING);
	}

	@Override
	public void loop()
	{
		final CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> finalAction = new CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>();
		for(final CfFeature comp : components.values())
		{
			// Components run before the checks so that the checks see values from this loop.
			comp.loop();
		}
		
		finalAction.addAction(this.check(this.currentSystemState));
		
		// check functionality of email sender, i.e. if it can connect to an email server
		boolean lastMailSenderSuccessful = lastCmuSendMailSuccessful.bool;
		if(emailSender.lastTesMailSucessful().time > lastCmuSendMailSuccessful.time)
			lastMailSenderSuccessful = emailSender.lastTesMailSucessful().bool;
		final boolean emailProblem = !lastMailSenderSuccessful;
		if(emailProblem)
		{
			if(lastLastEmailSenderSuccessful)
			{
				cmuSendMailFailed.setErrorText(CmuPublicDefinitions.CfError.ERROR_JAC_SENDMAIL.value, "Sending e-mail failed");
				CmuLogUtil.errorLog("CMU error: sending e-mail failed");
			}
			// Added on every failing loop, not only at the first one, so doStateTransition keeps
			// the state at ERROR until sending works again.
			finalAction.addAction(cmuSendMailFailed);
		}
		lastLastEmailSenderSuccessful = lastMailSenderSuccessful;
		
		this.handleFinalAction(finalAction);
	}
	
	private int loopId = 0;
	/**
	 * Passes the same loopId to the error set's resetIfUnused, update and check, then advances it,
	 * so each call gets a distinct id.
	 */
	private CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> check(CmuPublicDefinitions.CfSystemState currentSystemState)
	{
		final CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> finalAction = new CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>();
		// Never null after initialize, because initialize builds a set for every enum value.
		final CmuErrorSet<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> checks = stateChecks.get(currentSystemState);
		checks.resetIfUnused(loopId);
		checks.update(loopId);
		if(!checks.check(loopId))
			finalAction.addAction(checks.getAction());
		loopId++;

		return finalAction;
	}

	private void handleFinalAction(CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> finalAction)
	{
		// The state is updated first, because handleBuzzer reads currentSystemState.
		this.doStateTransition(finalAction.getSystemTargetStates());
		
		this.jumboLed.setValue(finalAction.getSystemLed().getValue());
		this.micsLed.setValue(finalAction.getMicsLed().getValue());
		this.compressorLed.setValue(finalAction.getCompressorLed().getValue());
		
		if(finalAction.getErrorTexts().size() > 0)
		{
			this.systemErrorText.setValue(finalAction.getErrorTexts());
			this.firstRunningTime = System.currentTimeMillis();
		}
		else
			this.systemErrorText.setValue(this.firstRunningTime, CmuPublicDefinitions.CfError.NO_ERROR.value, "Refrigeration system running ok", CmuAction.CfEmailHeader.SYSTEM_ALIVE);
			
		// Runs before conditionalSendMail so that cleared errors lose their timestamp before any
		// sending is decided.
		this.cleanEmailSentList(finalAction);

		// Read on every loop, not only inside the condition, so the event is consumed even when no
		// mail is sent.
		final boolean micsFailedToSendMail = this.micsSendMailFailed.getAndResetTrueEvent();
		// Mails are sent only when the MICS connection is missing, when 24 V power is lost, or
		// when MICS reported a failed send. Otherwise, errors are only shown locally.
		if(this.micsChecks.isMicsConnectionMissing() || finalAction.contains(CmuPublicDefinitions.CfError.ERROR_NO_24V_POWER.value) || micsFailedToSendMail)
			this.conditionalSendMail(finalAction, micsFailedToSendMail);

		this.handleBuzzer(finalAction);

		this.jacAlarmOutput.setValue(finalAction.getAlarmOutputOn());
		// The alarm output is pushed to hardware only when its value changed.
		if(this.jacAlarmOutput.hasChangedValue())
		{
			BUtil.println("Alarm output, new: " + this.jacAlarmOutput.getValue());
			this.jacAlarmOutput.setValueAndUpdate(this.jacAlarmOutput.getValue());
		}
	}
	
	private void doStateTransition(final Vector<CmuPublicDefinitions.CfSystemState> wishedStates)
	{
		// The wish with the largest value wins, and an empty list gives RUNNING. For example,
		// ERROR together with POWER_FAILURE yields whichever of the two has the larger value.
		CmuPublicDefinitions.CfSystemState newSystemState = CmuPublicDefinitions.CfSystemState.RUNNING;
		if(!wishedStates.isEmpty())
		{
			for(CmuPublicDefinitions.CfSystemState state : wishedStates)
				if(state.value > newSystemState.value)
					newSystemState = state;
		}
		setState(newSystemState);
	}

	private void setState(CmuPublicDefinitions.CfSystemState newSystemState)
	{
		// Logs and writes the parameter only on a real change.
		if(currentSystemState != newSystemState)
		{
			BUtil.println("Cf system state transition from " + currentSystemState + " to " + newSystemState);
			systemState.setValueAndUpdate(newSystemState.value);
			currentSystemState = newSystemState;
		}
	}
	
	private void conditionalSendMail(CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> finalAction, boolean micsFailedToSendMail)
	{
		for(ErrorText<CmuAction.CfEmailHeader> e : finalAction.getErrorTexts())
		{
			boolean sendMail = false;
			if(e.errorNumber == CmuPublicDefinitions.CfError.ERROR_JAC_SENDMAIL.value)
				sendMail = false; // always false, to avoid sending "sending of email failed" emails
			else
			{
				final Long time = emailSentList.get(e.errorNumber);
				if(time == null)
					sendMail = true;
				else
				{
					// 24*60*60*1000 is 86,400,000 ms, which fits in an int.
					if(System.currentTimeMillis()-time > 24*60*60*1000) // 1 day
					sendMail = true;
				}
			}
			
			if(sendMail)
			{
				// The time is recorded before sending, so a failed send is not retried for this
				// error until a day passes or the error clears.
				emailSentList.put(e.errorNumber, System.currentTimeMillis());
				// A negative return from sendMail counts as failure and becomes the newest own
				// result that loop compares.
				if(emailSender.sendMail(systemName.getValue() + ": " + e.getEmailHeader().toString(), getEmailContent(e.getEmailHeader(), micsFailedToSendMail), true, false) < 0)
					lastCmuSendMailSuccessful = new BooleanAndTime(false);
				else
					lastCmuSendMailSuccessful = new BooleanAndTime(true);
			}
		}
	}
	
	private void cleanEmailSentList(CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> finalAction)
	{
		final Vector<Integer> keysToRemove = new Vector<Integer>(1);
		// Keys are collected first and removed afterwards, because removing from the TreeMap while
		// iterating its keySet would throw ConcurrentModificationException.
		for(Integer errorNumber : emailSentList.keySet())
		{
			if(!finalAction.contains(errorNumber))
				keysToRemove.add(errorNumber);
		}
		for(Integer errorNumber : keysToRemove)
			emailSentList.remove(errorNumber);
	}

	private String getEmailContent(CmuAction.CfEmailHeader emailHeader, boolean micsFailedToSendMail)
	{
		// HTML body declared as iso-8859-1. It holds the header, the system name, an optional MICS
		// note and the current error text.
		String text = "<html>\n" +
				"<head>\n" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n" +
				"</head>\n"+
				"<font face=\"Arial\"><h4><b>Warning: " + emailHeader + "</b></h4><br>" +
				"<h4>System: " + systemName.getValue() + "</h4><br>";
		if(micsFailedToSendMail)
			text += "<h4>Message from CMU because MICS failed to send message</h4><br>";

		text += this.systemErrorText.getValueEmailFormatted() +
				"<br>" +
				"<h6><i>[this is an automatically generated message]</i></h6>" +
				"</font>" +
				"</html>";
		return text;
	}

	/**
	 * Turn on/off buzzer if needed
	 * Does not turn on buzzer for errors which already are set in last loop().
	 * @param finalAction
	 */
	private void handleBuzzer(CombinedAction<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> finalAction)
	{
		// A pushed button always wins. Otherwise the buzzer is switched off once no action asks
		// for it.
		if(buttonPushed.getValue()) // always turn off buzzer if button was pushed
			buzzer.setValueAndUpdate(false);
		else if(!finalAction.getBuzzerOn() && buzzer.getValue()) // turn off buzzer, if no longer needed
			buzzer.setValueAndUpdate(false);
		// When the buzzer is disabled or the state is POWER_FAILURE, the buzzer is never switched
		// on and lastBuzzerOnErrors keeps its old content.
		if(enableBuzzer.getValue() && currentSystemState != CmuPublicDefinitions.CfSystemState.POWER_FAILURE) // set buzzer if needed
		{
			// check if a new buzzer error appeared (as opposed to previous loops),
			// this approach avoids turning on immediately a buzzer when a button is pushed to silence it
			if(finalAction.getBuzzerOn())
			for(Map.Entry<Integer, Boolean> e: finalAction.getBuzzerOnMap().entrySet())
			{
				// Only an error number that was absent from the previous map turns the buzzer on,
				// so silencing it with the button lasts until a new error appears.
				if(!lastBuzzerOnErrors.containsKey(e.getKey()))
				{
					buzzer.setValue(true); // turn on buzzer again
					break;
				}
			}
			lastBuzzerOnErrors = finalAction.getBuzzerOnMap();
		}
	}

	@Override
	public void onBfbFirmwareDownload()
	{
		// Forwards the firmware-download event to every component.
		for(CfFeature comp : components.values())
			comp.onBfbFirmwareDownload();
	}
}
