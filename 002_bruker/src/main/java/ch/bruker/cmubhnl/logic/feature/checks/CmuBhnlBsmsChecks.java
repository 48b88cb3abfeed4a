/*
 * Supervises the helium level reported over the BSMS connection. The constructor registers timeout
 * and percentage-threshold parameters in the Configuration. initialize then looks those parameters
 * and the live variables back up by name and wires each into a CmuError with its check, action and
 * delay. getSystemChecks hands the resulting errors out as one CmuDependentError for the STOPPED
 * and OPERATION states. The names registered in the constructor must match the names fetched in
 * initialize, so registration has to come first. On each loop, a lasting BSMS connection or ELCB
 * firmware problem resets the helium state and level variables, which in turn makes the helium
 * availability and state checks fail.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import static ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor.LED_GREEN;
import static ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor.LED_RED;
import static ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor.LED_YELLOW;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.CmuBhnlSupervision;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BhnlHeState;
import ch.bruker.cmu.hal.bsms.BsmsDef.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleInt32Check;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * Holds one CmuError per supervised condition; the errors are created in initialize, so
 * getSystemChecks, loop and bsmsConnectionOk depend on initialize having run first.
 */
public final class CmuBhnlBsmsChecks extends BhnlFeature
{
	// Parameters
	private SimpleInt32Parameter bsmsConnectionMissingTimeout = new SimpleInt32Parameter(900, 0, 100000, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED);

	// Errors
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorBsmsConnectionMissing; 
	
	// BSMS/variable checks variables
	private EnumParameter heLevelState;
	
//------------------------------------------------------------------------------------------------------------------------------	
	private FloatParameter heLevel;
	/**
	 * Together with errorBsmsConnectionMissing it decides in setSensorStates whether the helium
	 * variables are reset, and in bsmsConnectionOk whether the connection counts as usable.
	 */
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorElcbFirmware;
	
	
// BSMS/Variable checks variables
	// 1. Time since last He level measurement
	private SimpleInt32Parameter bsmsLastHeMeasTimeout; 
	/**
	 * Compares the measurement age with bsmsLastHeMeasTimeout, fetched back from the Configuration
	 * by name, and fires with zero delay.
	 */
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorTimeSinceLastHeLevelMeas;
	
	// 2. He level not available
	private SimpleInt32Parameter heLevelMissingTimeout; 
	/**
	 * Fires only after heLevelMissingTimeout seconds of the state reading not available, whereas
	 * errorHeLevelState, which shares its text and error code, fires at once on any state other
	 * than succeeded.
	 */
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeLevelMissing; 

	// 3. He level error
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeLevelState; 
	
	// 4. He level below optimum
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeLevelBelowOptimum;
	
	// 5. He Low
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeLevelLow;
	
	// 6. He too low
	private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorHeLevelTooLow;

		
//-------------------------------------------
//	Public
//-------------------------------------------
	public CmuBhnlBsmsChecks(
			final Configuration config)
	{
		// The parameters below are registered here rather than in initialize, because initialize
		// fetches the threshold and time-limit parameters back out of the same Configuration by
		// their names.
		super(config);
		
		// Parameters
		bsmsConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_BSMS_CONNECTION_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		// Default 900 s, range 0 to 100000 in steps of 1; stored non-volatile and passed to
		// errorBsmsConnectionMissing as its delay.
		config.addParameter("CMU_BHNL_BSMS_CONNECTION_MISSING_TIMEOUT", bsmsConnectionMissingTimeout, "BSMS connection timeout", "s");	
		
		
		// Default 4000 s; it delays errorHeLevelMissing only, not errorHeLevelState.
		heLevelMissingTimeout = new SimpleInt32Parameter(4000, 0, 100000, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED);
		heLevelMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_HE_LEVEL_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_HE_LEVEL_MISSING_TIMEOUT", heLevelMissingTimeout, "He level missing timeout", "s");	
		
		// Default 93600 s, which is 26 hours; the upper bound Integer.MAX_VALUE lets the limit
		// reach any int age value.
		bsmsLastHeMeasTimeout = new SimpleInt32Parameter(93600, 0, Integer.MAX_VALUE, 1, ParameterStorageClass.NON_VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED);
		bsmsLastHeMeasTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX", bsmsLastHeMeasTimeout, "BSMS he meas. max timeout", "s");
				
		// The three level thresholds are kept only as locals: their sole link to the checks is the
		// name string, so a renamed key breaks the lookup in initialize. Default 90 percent, range
		// 0 to 100 in 0.1 steps.
		FloatParameter heBelowOptimumLevel = new SimpleFloatParameter(90, 0, 100, (float) 0.1, ParameterStorageClass.NON_VOLATILE, ".1", ParameterAccessLevel.PAR_PROTECTED);
		heBelowOptimumLevel.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_HE_LEVEL_BELOW_OPTIMUM_LEVEL.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_HE_LEVEL_BELOW_OPTIMUM_LEVEL", heBelowOptimumLevel, "He below opt. level", "%");
		
		// Default 70 percent, read back by errorHeLevelLow.
		FloatParameter heLowLevel = new SimpleFloatParameter(70, 0, 100, (float) 0.1, ParameterStorageClass.NON_VOLATILE, ".1", ParameterAccessLevel.PAR_PROTECTED);
		heLowLevel.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_HE_LEVEL_LOW_LEVEL.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_HE_LEVEL_LOW_LEVEL", heLowLevel, "He low. level", "%");
		
		// Default 40 percent, the lowest of the three, read back by errorHeLevelTooLow.
		FloatParameter heTooLowLevel = new SimpleFloatParameter(40, 0, 100, (float) 0.1, ParameterStorageClass.NON_VOLATILE, ".1", ParameterAccessLevel.PAR_PROTECTED);
		heTooLowLevel.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuBhnlSupervision.CMU_BHNL_HE_LEVEL_TOO_LOW_LEVEL.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BHNL_HE_LEVEL_TOO_LOW_LEVEL", heTooLowLevel, "He too low. level", "%");		
	}

	/***************************************************************************
	* Function: initialize
	***************************************************************************/
	@Override
	public void initialize(
			final Configuration config)
	{
		// Variables
		heLevelState = (EnumParameter) config.getParameter("CMU_HE_LEVEL_STATE_BSMS");
		// Both variables are kept as fields because setSensorStates overwrites them when the BSMS
		// link or the ELCB firmware fails.
		heLevel = (FloatParameter) config.getParameter("CMU_HE_LEVEL");
		
		// The range 0 to 0 fixes this delay at zero, so every error given it reacts without
		// waiting; one instance is shared by the firmware, measurement age, state and all three
		// level errors.
		SimpleInt32Parameter immediateTimeoutConstantParameter = new SimpleInt32Parameter(0, 0, 0, 1, ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_PRIVATE);


		// Error checks
		// BSMS connection error
		errorBsmsConnectionMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new SimpleBooleanCheck(
						(BooleanParameter) config.getParameter("CMU_BSMS_AVAILABLE")),
				new CmuAction(
						CmuAction.SeverityLevel.SLIGHT_PROBLEM,
						CmuAction.BhnlEmailHeader.NO_BSMS_CONN, 
						LED_YELLOW, 
						LED_GREEN, 
						LED_GREEN, 
						true, 
						new BhnlCompoundState()),
				bsmsConnectionMissingTimeout, 
				"BSMS connection missing", 
				BhnlError.WARNING_BSMS_CONNECTION_MISSING.value);

		// ELCB firmware error
		errorElcbFirmware = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new SimpleBooleanCheck(
						(BooleanParameter) config.getParameter("CMU_ELCB_FIRMWARE_OK"), true),
				new CmuAction(
						CmuAction.SeverityLevel.PROBLEM,
						CmuAction.BhnlEmailHeader.CHECK_SYSTEM, 
						LED_YELLOW, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState()),
				immediateTimeoutConstantParameter, 
				"ELCB firmware too old", 
				BhnlError.ERROR_ELCB_FIRMWARE_TOO_OLD.value);
		
		//Helium measurement failed error
		errorTimeSinceLastHeLevelMeas = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new SimpleInt32Check(
						(Int32Parameter) config.getParameter("CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT"),
						OkOperation.SMALLER_EQUAL, 
						(Int32Parameter) config.getParameter("CMU_BHNL_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX"), 
						0),
				new CmuAction(
						CmuAction.SeverityLevel.PROBLEM, 
						CmuAction.BhnlEmailHeader.HE_MEAS_FAILED, 
						LED_RED, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState()),
				immediateTimeoutConstantParameter, 
				"Last helium measurement lies too far back", 
				BhnlError.ERROR_LAST_HE_MEAS_TOO_OLD.value);
		
		// Local check that is ok while the BSMS state is anything other than not available; it
		// captures its own state parameter rather than the heLevelState field, though both come
		// from the same name.
		class HeLevelAvailableCheck implements ErrorCheckIfc
		{
			private final EnumParameter state;
			public HeLevelAvailableCheck (final EnumParameter state)
			{
				this.state = state;
			}
			
			@Override
			public boolean checkOk(ErrorState lastState)
			{
				// Any value other than not available counts as ok, so a measurement that reports
				// some other unsuccessful state passes here and is left to HeLevelStateCheck.
				if (state.getValue() != BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_NOT_AVAILABLE.value)
					return true;
				else
					return false;
			}
			@Override
			public String getExactReason()
			{
				// Reports the current state through the parameter's own text for that value, read
				// again at the time of the call.
				return "State: \"" + state.getSpecificValueDescription(state.getValue()) + "\"";
			}
			
			@Override
			public String getCheckString()
			{
				return "Check: Helium level available";
			}
		}
		
		// Uses heLevelMissingTimeout so a briefly missing reading does not raise it; its action
		// carries BhnlHeState.RUNNING in the compound state.
		errorHeLevelMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new HeLevelAvailableCheck(
						(EnumParameter) config.getParameter("CMU_HE_LEVEL_STATE_BSMS")),
				new CmuAction(
						CmuAction.SeverityLevel.PROBLEM, 
						CmuAction.BhnlEmailHeader.HE_MEAS_FAILED, 
						LED_RED, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState(BhnlHeState.RUNNING)),
				heLevelMissingTimeout, 
				"He level not ok", 
				BhnlError.ERROR_HE_LEVEL_STATE.value);
		
		// Stricter than HeLevelAvailableCheck: ok solely when the state equals succeeded.
		class HeLevelStateCheck implements ErrorCheckIfc
		{
			private final EnumParameter state;
			public HeLevelStateCheck (final EnumParameter state)
			{
				this.state = state;
			}
			
			@Override
			public boolean checkOk(ErrorState lastState)
			{
				// Not available also fails here, so while the reading is missing this error can
				// fire at zero delay long before errorHeLevelMissing's timeout runs out.
				if (state.getValue() == BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCEEDED.value)
					return true;
				else
					return false;
			}
			
			@Override
			public String getExactReason()
			{
				return "State: \"" + state.getSpecificValueDescription(state.getValue()) + "\"";
			}
			
			@Override
			public String getCheckString()
			{
				return "Check: Helium level";
			}
		}
		
		// Shares its message and BhnlError code with errorHeLevelMissing, so the two differ only
		// in their check and their delay.
		errorHeLevelState = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new HeLevelStateCheck(
						(EnumParameter) config.getParameter("CMU_HE_LEVEL_STATE_BSMS")),
				new CmuAction(
						CmuAction.SeverityLevel.PROBLEM, 
						CmuAction.BhnlEmailHeader.HE_MEAS_FAILED, 
						LED_RED, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState(BhnlHeState.RUNNING)),
				immediateTimeoutConstantParameter, 
				"He level not ok", 
				BhnlError.ERROR_HE_LEVEL_STATE.value);
		
		// The three level errors differ in threshold name, severity, e-mail header and LED. With
		// GREATER_EQUAL as the ok operation and the default thresholds, a level of 65 percent
		// fails this check (65 < 90) and errorHeLevelLow (65 < 70) but passes errorHeLevelTooLow
		// (65 >= 40).
		errorHeLevelBelowOptimum = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_HE_LEVEL"),
						OkOperation.GREATER_EQUAL, 
						(FloatParameter) config.getParameter("CMU_BHNL_HE_LEVEL_BELOW_OPTIMUM_LEVEL"), 
						1.f),
				new CmuAction(
						CmuAction.SeverityLevel.SLIGHT_PROBLEM, 
						CmuAction.BhnlEmailHeader.HE_LEVEL_BELOW_OPT, 
						LED_YELLOW, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState()),
				immediateTimeoutConstantParameter, 
				"Helium level below optimum", 
				BhnlError.WARNING_HE_LEVEL_BELOW_OPT.value);
		
		// Severity PROBLEM with a yellow LED, between the slight below-optimum warning and the
		// severe too-low error.
		errorHeLevelLow = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_HE_LEVEL"),
						OkOperation.GREATER_EQUAL, 
						(FloatParameter) config.getParameter("CMU_BHNL_HE_LEVEL_LOW_LEVEL"), 
						1.f),
				new CmuAction(
						CmuAction.SeverityLevel.PROBLEM, 
						CmuAction.BhnlEmailHeader.HE_LEVEL_LOW, 
						LED_YELLOW, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState()),
				immediateTimeoutConstantParameter, 
				"Helium level low", 
				BhnlError.ERROR_HE_LEVEL_LOW.value);
		
		// The only SEVERE_PROBLEM in this feature, signalled with the red LED.
		errorHeLevelTooLow = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
				new SimpleFloatCheck(
						(FloatParameter) config.getParameter("CMU_HE_LEVEL"),
						OkOperation.GREATER_EQUAL, 
						(FloatParameter) config.getParameter("CMU_BHNL_HE_LEVEL_TOO_LOW_LEVEL"), 
						1.f),
				new CmuAction(
						CmuAction.SeverityLevel.SEVERE_PROBLEM, 
						CmuAction.BhnlEmailHeader.HE_LEVEL_TOO_LOW, 
						LED_RED, 
						LED_GREEN, 
						LED_GREEN, 
						false, 
						new BhnlCompoundState()),
				immediateTimeoutConstantParameter, 
				"Helium level too low", 
				BhnlError.ERROR_HE_LEVEL_TOO_LOW.value);
		
	}

	/***************************************************************************
	* Function: getSystemChecks
	***************************************************************************/
	@Override
	public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getSystemChecks(
			final CmuPublicDefinitions.BhnlSystemState systemState)
	{	
		// Stays null for INSTALLATION, POWER_FAILURE and unknown states, so this feature adds no
		// system checks there.
		CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> errors = null;
		switch(systemState)
		{
			case STOPPED:
			case OPERATION:
			{
				// Builds a fresh CmuDependentError on every call from the error objects created in
				// initialize.
				errors = getHeLevelChecks();
			} break;
			case INSTALLATION:
			case POWER_FAILURE:
			{
			} break;
			default: 
			{
				// Logs instead of throwing; the caller still receives null.
				BUtil.println("BsmsChecks.getSystemChecks(): undefined state: " + systemState);
			} break;
		};
		return errors;
	}
	
	/**
	 * Groups all errors into one CmuDependentError; the order of the adds is the order handed to
	 * it.
	 */
	private CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getHeLevelChecks()
	{ 
		// Set error priority
		Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> > heErrorPriorityVector = new Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> > ();
		// Connection and firmware come ahead of the helium checks; a failure in either also forces
		// the helium state to not available through setSensorStates.
		heErrorPriorityVector.add(errorBsmsConnectionMissing);
		heErrorPriorityVector.add(errorElcbFirmware);
		heErrorPriorityVector.add(errorHeLevelMissing);
		heErrorPriorityVector.add(errorHeLevelState);
		heErrorPriorityVector.add(errorTimeSinceLastHeLevelMeas);
		
		// The level errors are bundled in a CmuErrorSet, most severe first, and the set takes the
		// last place in the vector, after every connection, firmware and state error.
		CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader> heLevelErrors = new CmuErrorSet<BhnlCompoundState, CmuAction.BhnlEmailHeader>();
		heLevelErrors.add(errorHeLevelTooLow);
		heLevelErrors.add(errorHeLevelLow);
		heLevelErrors.add(errorHeLevelBelowOptimum);
		
		heErrorPriorityVector.add(heLevelErrors);
		
		// Set dependent error
		CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> heErrors = new CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(heErrorPriorityVector);
		return heErrors;
	}
	
	/***************************************************************************
	* Function: getN2Checks
	***************************************************************************/
	@Override
	public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getN2Checks(
			final CmuPublicDefinitions.BhnlN2State n2State)
	{
		// Supplies no N2 checks for any state.
		return null;
	}

	/***************************************************************************
	* Function: getHeChecks
	***************************************************************************/
	@Override
	public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getHeChecks(
			final CmuPublicDefinitions.BhnlHeState heState)
	{
		// Supplies no checks by helium state; the helium level checks come only through
		// getSystemChecks.
		return null;		
	}	
	
	/***************************************************************************
	* Function: loop
	***************************************************************************/
	@Override
	public void loop()
	{

		// Runs on every loop cycle, so the reset in setSensorStates is repeated for as long as the
		// problem lasts.
		setSensorStates();
	}

	/**
	 * Tests hasProblemIndependentOfCheck, not hasProblem as bsmsConnectionOk does.
	 */
	private void setSensorStates()
	{
		// Check connection to BSMS
		if (errorBsmsConnectionMissing.hasProblemIndependentOfCheck() || errorElcbFirmware.hasProblemIndependentOfCheck())
		{
			//Set variables to default values
			heLevelState.setValueAndUpdate(BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_NOT_AVAILABLE.value); 
			// Puts the level back to its configured default so no stale BSMS value is kept;
			// together with the not available state set above, this makes HeLevelAvailableCheck
			// and HeLevelStateCheck fail.
			heLevel.setValueAndUpdate(heLevel.getDefaultValue()); 
		}		
	}
	
	/***************************************************************************
	* Function: onBfbFirmwareDownload
	***************************************************************************/
	@Override
	public void onBfbFirmwareDownload()
	{

	}
	
	/***************************************************************************
	* Function: bsmsConnectionOk
	***************************************************************************/
	public boolean bsmsConnectionOk()
	{
		// True only when neither the connection error nor the firmware error reports a problem;
		// either one alone makes it false.
		if (!errorBsmsConnectionMissing.hasProblem() && !errorElcbFirmware.hasProblem())
			return true;
		else 
			return false;
	}
}
