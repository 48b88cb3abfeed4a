/*
 * Supervises a group of MICS-side sensors for the RS system. It registers configuration parameters
 * for two temperature readings, their sensor states, limits and timeouts, plus a helium level
 * state, and wraps each condition in a CmuError made of a check, an action and a timeout. The
 * constructor only registers parameters; initialize must run next, because it looks the limit
 * parameters and disabled-sensor flags back up by name and builds all errors and groups.
 * setCheckedErrors runs once forced from initialize and then on every loop call, keeping the
 * shared cooldown and running error sets in step with the disabled-sensor flags. getChecks then
 * builds a priority chain per system state, with the MICS connection error first in each chain it
 * returns.
 */
package ch.bruker.cmurs.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.HeLevelState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsError;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.MicsConnectedCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleStateCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RsEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.ErrorState;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.cmurs.logic.feature.DisabledTempSensors;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.MicsRealTimeGmtParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * Keeps every error object as a field so that all chains returned from getChecks, and
 * micsConnectionOk, share the same instances.
 */
public class CmuRsMicsChecks extends AbstractFeature
{
	/**
	 * Defaults to 900 s within 0..100000 in steps of 1, stored non-volatile and protected; it is
	 * the timeout handed to errorMicsConnectionMissing.
	 */
	private SimpleInt32Parameter micsConnectionMissingTimeout = new SimpleInt32Parameter(900, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
	/**
	 * Built in initialize from the MICS GMT time parameter; it heads every chain getChecks
	 * returns, and its hasProblem result backs micsConnectionOk.
	 */
	private CmuError<RsSystemState,RsEmailHeader> errorMicsConnectionMissing;
	
	// temperature sensor 2 
	private SimpleFloatParameter rsTemperature2;
	/**
	 * Written through the configuration under CMU_RS_TEMPERATURE2_STATE; a SimpleStateCheck on it
	 * drives the missing-sensor error, so this state, not the temperature value, decides that
	 * error.
	 */
	private SimpleEnumParameter rsTemp2State;
	/**
	 * The three int timeouts of this group are registered with 180 s defaults, and each belongs to
	 * the error declared right after it.
	 */
	private SimpleInt32Parameter rsTemperature2MissingTimeout;
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsTemperature2Missing;
	private SimpleInt32Parameter rsTemperature2BelowLimitTimeout;  
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsTemperature2BelowLimit;
	private SimpleInt32Parameter rsTemperature2AboveLimitTimeout;  
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsTemperature2AboveLimit;
	// the error to be used during cooldown
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsTemperature2AboveLimitCooldownTimeout;  

	// PTC temperature sensor 
	private SimpleFloatParameter rsPtcTemperature;
	/**
	 * Same layout as the temperature 2 group, fed from CMU_RS_PTC_TEMPERATURE_STATE and the PTC
	 * limits.
	 */
	private SimpleEnumParameter rsPtcTempState;
	private SimpleInt32Parameter rsPtcTemperatureMissingTimeout;
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsPtcTemperatureMissing;
	private SimpleInt32Parameter rsPtcTemperatureBelowLimitTimeout;  
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsPtcTemperatureBelowLimit;
	private SimpleInt32Parameter rsPtcTemperatureAboveLimitTimeout;  
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsPtcTemperatureAboveLimit;
	// the error to be used during cooldown
	private CmuError<RsSystemState,RsEmailHeader> errorMagRsPtcTemperatureAboveLimitCooldownTimeout;  

	// helium level sensor
	private SimpleEnumParameter heLevelState;
	/**
	 * Serves as the timeout of errorHeLevel, whose check looks at heLevelState only.
	 */
	private SimpleInt32Parameter heLevelStateMissingTimeout;
	private CmuError<RsSystemState,RsEmailHeader> errorHeLevel;

	/**
	 * Looked up in initialize and read on every loop call; its three flags decide which
	 * temperature groups and which cooldown above-limit error are active.
	 */
	private DisabledTempSensors disabledTSensors;
	
	// last seen disabled states, used to detect changes
	boolean lastBsmsRsTempDisabled;
	/**
	 * These last-seen flags are seeded in initialize from disabledTSensors, so setCheckedErrors
	 * reacts only to later changes; each is updated only inside the branch that handles it.
	 */
	boolean lastBsmsPtcTempDisabled;
	boolean lastCmuRsTempDisabled;
	
	// the list of errors for the the two different modes:
	private CmuDependentError<RsSystemState,RsEmailHeader> runningTemperature2SensorErrors;
	private CmuDependentError<RsSystemState,RsEmailHeader> runningPtcTemperatureSensorErrors;
	/**
	 * Starts empty; setCheckedErrors adds or removes the running sensor groups and
	 * getRunningChecks adds errorHeLevel.
	 */
	private CmuErrorSet<RsSystemState,RsEmailHeader> runningMicsErrors;                 
	private CmuDependentError<RsSystemState,RsEmailHeader> cooldownTemperature2SensorErrors; 
	private CmuDependentError<RsSystemState,RsEmailHeader> cooldownPtcTemperatureSensorErrors;             
	/**
	 * Cooldown counterpart of runningMicsErrors, filled by setCheckedErrors and getCooldownChecks.
	 */
	private CmuErrorSet<RsSystemState,RsEmailHeader> cooldownMicsErrors;                 

	/**
	 * Registers every parameter of this feature under a fixed name with its log group, description
	 * and unit; no error objects exist yet, so nothing here may use them.
	 */
	public CmuRsMicsChecks(Configuration config)
	{
		super(config);
		
		// Only the supervision limits and timeouts pass EVENT_LOGGED; the measured values and
		// states in the Sensors group use the two-argument form.
		micsConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_MICS_CONNECTION_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_MICS_CONNECTION_MISSING_TIMEOUT", micsConnectionMissingTimeout, "MICS connection timeout", "s");
		
		// Starts at NaN and is volatile, so it holds no reading until a value is written; the
		// range is 0..400 K.
		rsTemperature2 = new SimpleFloatParameter(Float.NaN, 0, 400, 1, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		rsTemperature2.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_RS_TEMPERATURE2.ordinal());
		config.addParameter("CMU_RS_TEMPERATURE2", rsTemperature2, "BSMS Mag RS temperature", "K");
		
		// Starts at the NO_ADAPTER_CONNECTION value, so the sensor counts as not connected until
		// its state is written; the enum spans 0..3 with one label per value.
		rsTemp2State = new SimpleEnumParameter(SensorState.NO_ADAPTER_CONNECTION.value, 0,3, new String[]{"ok", "no conn.", "no sensor", "n.a."}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		rsTemp2State.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_RS_TEMPERATURE2_STATE.ordinal());
		config.addParameter("CMU_RS_TEMPERATURE2_STATE", rsTemp2State, "BSMS Mag RS temp. sensor state", "");
		
		rsTemperature2MissingTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsTemperature2MissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE2_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_TEMPERATURE2_MISSING_TIMEOUT", rsTemperature2MissingTimeout, "BSMS Mag RS temp. missing timeout", "s");

		// Kept only as a local: initialize fetches it again from config by this name for the
		// below-limit check, so renaming the key means changing both places.
		FloatParameter rsTemperature2LimitMin = new SimpleFloatParameter(45, 0, 400, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsTemperature2LimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE2_LIMIT_MIN.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_TEMPERATURE2_LIMIT_MIN", rsTemperature2LimitMin, "BSMS Mag RS temp. min", "K");
		rsTemperature2BelowLimitTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsTemperature2BelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE2_LIMIT_MIN_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_TEMPERATURE2_LIMIT_MIN_TIMEOUT", rsTemperature2BelowLimitTimeout, "BSMS Mag RS temp. min timeout", "s");
		
		// With the defaults the band is 45..90 K in 0.1 steps; a reading of 91 K fails the
		// above-limit check while exactly 90 K passes, since SMALLER_EQUAL is the OK condition.
		FloatParameter rsTemperature2LimitMax = new SimpleFloatParameter(90, 0, 400, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsTemperature2LimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE2_LIMIT_MAX.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_TEMPERATURE2_LIMIT_MAX", rsTemperature2LimitMax, "BSMS Mag RS temp. max", "K");
		rsTemperature2AboveLimitTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsTemperature2AboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_TEMPERATURE2_LIMIT_MAX_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_TEMPERATURE2_LIMIT_MAX_TIMEOUT", rsTemperature2AboveLimitTimeout, "BSMS Mag RS temp. max timeout", "s");
		
		// PTC temperature sensor 
		rsPtcTemperature = new SimpleFloatParameter(Float.NaN, 0, 400, 1, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		// Mirrors the temperature 2 registration: NaN start value, 0..400 K, volatile.
		rsPtcTemperature.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_RS_PTC_TEMPERATURE.ordinal());
		config.addParameter("CMU_RS_PTC_TEMPERATURE", rsPtcTemperature, "BSMS Mag RS ptc temperature", "K");
		
		rsPtcTempState = new SimpleEnumParameter(SensorState.NO_ADAPTER_CONNECTION.value, 0,3, new String[]{"ok", "no conn.", "no sensor", "n.a."}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		rsPtcTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_RS_PTC_TEMPERATURE_STATE.ordinal());
		config.addParameter("CMU_RS_PTC_TEMPERATURE_STATE", rsPtcTempState, "BSMS Mag RS ptc temp. sensor state", "");
		
		rsPtcTemperatureMissingTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsPtcTemperatureMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_PTC_TEMPERATURE_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_PTC_TEMPERATURE_MISSING_TIMEOUT", rsPtcTemperatureMissingTimeout, "BSMS Mag RS ptc temp. missing timeout", "s");

		FloatParameter rsPtcTemperatureLimitMin = new SimpleFloatParameter(45, 0, 400, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsPtcTemperatureLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_PTC_TEMPERATURE_LIMIT_MIN.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN", rsPtcTemperatureLimitMin, "BSMS Mag RS ptc temp. min", "K");
		rsPtcTemperatureBelowLimitTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsPtcTemperatureBelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_PTC_TEMPERATURE_LIMIT_MIN_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN_TIMEOUT", rsPtcTemperatureBelowLimitTimeout, "BSMS Mag RS ptc temp. min timeout", "s");
		
		FloatParameter rsPtcTemperatureLimitMax = new SimpleFloatParameter(90, 0, 400, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsPtcTemperatureLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_PTC_TEMPERATURE_LIMIT_MAX.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX", rsPtcTemperatureLimitMax, "BSMS Mag RS ptc temp. max", "K");
		rsPtcTemperatureAboveLimitTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		rsPtcTemperatureAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT", rsPtcTemperatureAboveLimitTimeout, "BSMS Mag RS ptc temp. max timeout", "s");
		
		// helium level sensor
		heLevelState = new SimpleEnumParameter(HeLevelState.OK.value, 0,3, new String[]{"ok", "meas. failed", "too old", "below limit"}, Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		// Starts at the OK value, unlike the temperature states, so HeLevelCheck reports OK until
		// another state is written.
		heLevelState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_HE_LEVEL_STATE.ordinal());
		config.addParameter("CMU_HE_LEVEL_STATE", heLevelState, "BSMS Helium level state", "");
		
		// Timeout of errorHeLevel, 180 s by default.
		heLevelStateMissingTimeout = new SimpleInt32Parameter(180, 0, 100000, 1,Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		heLevelStateMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRsSupervision.CMU_HE_LEVEL_STATE_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_HE_LEVEL_STATE_MISSING_TIMEOUT", heLevelStateMissingTimeout, "BSMS He level state missing timeout", "s");		
	}
	
	@Override
	public void initialize(Configuration config) 
	{
		// Fetched by name and cast; a parameter of another type under this name makes the cast
		// throw ClassCastException, and initialize stops before any error exists.
		disabledTSensors = (DisabledTempSensors) config.getParameter("CMU_RS_DISABLED_T_SENOSR_1");
	
		// The check watches the MICS GMT time parameter, and micsConnectionMissingTimeout is the
		// timeout; this one instance is placed first in the cooldown, running and stopped chains.
		errorMicsConnectionMissing = new CmuError<RsSystemState,RsEmailHeader>(
				new MicsConnectedCheck(	(MicsRealTimeGmtParameter) config.getParameter("JAC_MICS_GMT_TIME"), false), 
				new CmuAction(SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.MICS_OFF, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_RED, true, RsSystemState.RUNNING), 
				micsConnectionMissingTimeout, "MICS connection missing", RsError.WARNING_MICS_CONNECTION_MISSING.value);

		// limits for the temperature
		errorMagRsTemperature2Missing = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleStateCheck(rsTemp2State), 
				new CmuAction(SeverityLevel.OK, RsEmailHeader.CHECK_SYSTEM, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.RUNNING), 
				rsTemperature2MissingTimeout, "BSMS Mag RS temperature sensor missing", RsError.WARNING_TEMP_SENSOR2_MISSING.value);

		// OK while the reading is at or above CMU_RS_TEMPERATURE2_LIMIT_MIN; with the default 45 K
		// a reading of 44.9 K fails, and the failure is timed against
		// rsTemperature2BelowLimitTimeout.
		errorMagRsTemperature2BelowLimit = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleFloatCheck(rsTemperature2, OkOperation.GREATER_EQUAL, (FloatParameter) config.getParameter("CMU_RS_TEMPERATURE2_LIMIT_MIN"),1), 
				new CmuAction(SeverityLevel.OK, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.ERROR), 
				rsTemperature2BelowLimitTimeout,"BSMS Mag RS temperature below limit", RsError.WARNING_TEMP_SENSOR2_TOO_LOW.value);

		// Used only in the running group. During cooldown the copy built next takes its place;
		// that copy uses CMU_RS_COOLDOWN_TIMEOUT_HOURS with a factor of 3600, the number of
		// seconds in an hour, so a setting of 4 gives 14400.
		errorMagRsTemperature2AboveLimit = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleFloatCheck(rsTemperature2, OkOperation.SMALLER_EQUAL, (FloatParameter) config.getParameter("CMU_RS_TEMPERATURE2_LIMIT_MAX"),1), 
				new CmuAction(SeverityLevel.OK, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.ERROR), 
				rsTemperature2AboveLimitTimeout,"BSMS Mag RS temperature above limit", RsError.WARNING_TEMP_SENSOR2_TOO_HIGH.value);

		// this is a clone of the above error, but is only added during the cooldown procedure (do not use errorMagRsTemperature2AboveLimit during cooldown!)
		errorMagRsTemperature2AboveLimitCooldownTimeout = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleFloatCheck(rsTemperature2, OkOperation.SMALLER_EQUAL, (FloatParameter) config.getParameter("CMU_RS_TEMPERATURE2_LIMIT_MAX"),1), 
				new CmuAction(SeverityLevel.PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.ERROR), 
				// the timeout is the cooldown timeout (given in hours)
				(Int32Parameter) config.getParameter("CMU_RS_COOLDOWN_TIMEOUT_HOURS"),3600,"BSMS Mag RS temperature above limit", RsError.ERROR_TEMP_TOO_HIGH.value);

		// PTC counterpart of errorMagRsTemperature2Missing, driven by rsPtcTempState.
		errorMagRsPtcTemperatureMissing = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleStateCheck(rsPtcTempState), 
				new CmuAction(SeverityLevel.OK, RsEmailHeader.CHECK_SYSTEM, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.RUNNING), 
				rsPtcTemperatureMissingTimeout, "BSMS Mag RS ptc temperature sensor missing", RsError.WARNING_PTC_TEMP_SENSOR_MISSING.value);

		// OK while the PTC reading is at or above CMU_RS_PTC_TEMPERATURE_LIMIT_MIN, 45 K by
		// default.
		errorMagRsPtcTemperatureBelowLimit = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleFloatCheck(rsPtcTemperature, OkOperation.GREATER_EQUAL, (FloatParameter) config.getParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN"),1), 
				new CmuAction(SeverityLevel.OK, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.ERROR), 
				rsPtcTemperatureBelowLimitTimeout,"BSMS Mag RS ptc temperature below limit", RsError.WARNING_PTC_TEMP_SENSOR_TOO_LOW.value);

		// Running mode only, like the temperature 2 above-limit error; cooldown uses the copy with
		// the cooldown-hours timeout.
		errorMagRsPtcTemperatureAboveLimit = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleFloatCheck(rsPtcTemperature, OkOperation.SMALLER_EQUAL, (FloatParameter) config.getParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX"),1), 
				new CmuAction(SeverityLevel.OK, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.ERROR), 
				rsPtcTemperatureAboveLimitTimeout,"BSMS Mag RS ptc temperature above limit", RsError.WARNING_PTC_TEMP_SENSOR_TOO_HIGH.value);

		// this is a clone of the above error, but is only added during the cooldown procedure (do not use errorMagRsPtcTemperatureAboveLimit during cooldown!)
		errorMagRsPtcTemperatureAboveLimitCooldownTimeout = new CmuError<RsSystemState,RsEmailHeader>(
				new SimpleFloatCheck(rsPtcTemperature, OkOperation.SMALLER_EQUAL, (FloatParameter) config.getParameter("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX"),1), 
				new CmuAction(SeverityLevel.PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.ERROR), 
				// the timeout is the cooldown timeout (given in hours)
				(Int32Parameter) config.getParameter("CMU_RS_COOLDOWN_TIMEOUT_HOURS"),3600,"BSMS Mag RS ptc temperature above limit", RsError.ERROR_TEMP_TOO_HIGH.value);
		
		// Local class. It is OK only when the state parameter equals the OK value, so each of the
		// other three states fails; it keeps no history and ignores lastState.
		class HeLevelCheck implements ErrorCheckIfc
		{
			private final EnumParameter state;
			public HeLevelCheck(EnumParameter state) { this.state =state; }

			@Override
			public boolean checkOk(ErrorState lastState)
			{
				if (state.getValue() == HeLevelState.OK.value) return true;
				else return false;
			}
			/**
			 * Returns an empty reason; the fixed text from getCheckString is the only description
			 * this check gives.
			 */
			@Override
			public String getExactReason() {return "";}
			@Override
			public String getCheckString()
			{
				return "Check: Helium level";
			}
		}

		// Helium Level
		errorHeLevel = new CmuError<RsSystemState,RsEmailHeader>(
				new HeLevelCheck(heLevelState), 
				new CmuAction(SeverityLevel.SEVERE_PROBLEM, RsEmailHeader.HE_LEVEL_NOT_OK, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, RsSystemState.RUNNING), 
				heLevelStateMissingTimeout, "He level not ok", RsError.ERROR_HE_LEVEL.value);

		// Here the errors are added to two different vectors (cooling down and running):
		
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> cooldownTemperature2SensorErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		// Missing is added before below limit. No above-limit error goes here, because that slot
		// is left to setCheckedErrors.
		cooldownTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2Missing);
		cooldownTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2BelowLimit);
		cooldownTemperature2SensorErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(cooldownTemperature2SensorErrorPriorityVector);

		// Same composition for the PTC sensor.
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> cooldownPtcTemperatureSensorErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		cooldownPtcTemperatureSensorErrorPriorityVector.add(errorMagRsPtcTemperatureMissing);
		cooldownPtcTemperatureSensorErrorPriorityVector.add(errorMagRsPtcTemperatureBelowLimit);
		cooldownPtcTemperatureSensorErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(cooldownPtcTemperatureSensorErrorPriorityVector);

		// these are all the error collected in one vector to make the prioritization 
		// this collects all the errors that are about the mics types (but not the connection to the mics)
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> runningTemperature2SensorErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		// Running order is missing, below limit, above limit; the missing and below-limit
		// instances are the same objects already placed in the cooldown group.
		runningTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2Missing);
		runningTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2BelowLimit);
		runningTemperature2SensorErrorPriorityVector.add(errorMagRsTemperature2AboveLimit);
		runningTemperature2SensorErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(runningTemperature2SensorErrorPriorityVector);

		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> runningPtcTemperatureSensorErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		runningPtcTemperatureSensorErrorPriorityVector.add(errorMagRsPtcTemperatureMissing);
		runningPtcTemperatureSensorErrorPriorityVector.add(errorMagRsPtcTemperatureBelowLimit);
		runningPtcTemperatureSensorErrorPriorityVector.add(errorMagRsPtcTemperatureAboveLimit);			
		runningPtcTemperatureSensorErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(runningPtcTemperatureSensorErrorPriorityVector);

		// these are all the cooldown error collected in one vector to make the prioritization 
		cooldownMicsErrors = new CmuErrorSet<RsSystemState,RsEmailHeader>(null);
		
		// these are all the running error collected in one vector to make the prioritization 
		runningMicsErrors = new CmuErrorSet<RsSystemState,RsEmailHeader>(null);
	
		// Seeded from the current flags before the forced pass, so the first loop call sees no
		// change and repeats nothing.
		lastCmuRsTempDisabled =  disabledTSensors.cmuRsTempDisabled();
		lastBsmsRsTempDisabled = disabledTSensors.bsmsRsTempDisabled();
		lastBsmsPtcTempDisabled = disabledTSensors.bsmsPtcTempDisabled();

		// force = true runs the temperature 2 and PTC blocks once, filling the sets for the
		// current flags even though nothing changed.
		setCheckedErrors(true);
	}		
	
	/**
	 * Builds a new top-level chain on each call from the shared error instances; the result is
	 * null for POWER_FAILURE and for any state not listed.
	 */
	public CmuErrorIfc<RsSystemState, RsEmailHeader> getChecks(RsSystemState state) 
	{
		CmuErrorIfc<RsSystemState, RsEmailHeader> errors = null;
		switch (state)
		{
		// No checks at all in power failure, so errors stays null.
		case POWER_FAILURE:
		break;
		case COOLDOWN:
		case COOLDOWN_ERROR:
			errors = getCooldownChecks();
			break;
		case RUNNING:		
		case ERROR:		
			errors = getRunningChecks();
			break;
		case STOPPED:
			errors = getStoppedChecks();
			break;
		default:
			// Unknown states are only logged, and the caller still receives null.
			BUtil.println("CmuIoBdChecks.getChecks(): undefined state: " + state);
		}
		return errors;
	}

	/**
	 * Adds errorHeLevel to the shared cooldown set and wraps the connection error and that set in
	 * a new dependent error, connection first.
	 */
	private CmuErrorIfc<RsSystemState,RsEmailHeader> getCooldownChecks() 
	{
		// Each call repeats this add on the same shared set.
		cooldownMicsErrors.add(errorHeLevel);
		
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> cooldowErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		cooldowErrorPriorityVector.add(errorMicsConnectionMissing);
		cooldowErrorPriorityVector.add(cooldownMicsErrors);
		// The connection error comes ahead of the whole sensor set.
		CmuErrorIfc<RsSystemState,RsEmailHeader> cooldownErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(cooldowErrorPriorityVector); 
		
		return cooldownErrors;
	}

	/**
	 * Running counterpart of getCooldownChecks; the ERROR state shares this chain.
	 */
	private CmuErrorIfc<RsSystemState,RsEmailHeader> getRunningChecks()
	{		
		runningMicsErrors.add(errorHeLevel);
		
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> runningCmuIoBoardErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		runningCmuIoBoardErrorPriorityVector.add(errorMicsConnectionMissing);
		runningCmuIoBoardErrorPriorityVector.add(runningMicsErrors);
		CmuErrorIfc<RsSystemState,RsEmailHeader> allRunningMicsErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(runningCmuIoBoardErrorPriorityVector); 

		return allRunningMicsErrors;
	}
	
	/**
	 * Stopped mode skips the temperature groups entirely: only the connection and helium level
	 * errors are chained, in that order.
	 */
	private CmuErrorIfc<RsSystemState,RsEmailHeader> getStoppedChecks() 
	{
		// for stopped mode we do not need all the checks
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> stoppedErrorPriorityVector = new Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>>();
		stoppedErrorPriorityVector.add(errorMicsConnectionMissing);
		stoppedErrorPriorityVector.add(errorHeLevel);
		CmuErrorIfc<RsSystemState,RsEmailHeader> stoppedErrors = new CmuDependentError<RsSystemState,RsEmailHeader>(stoppedErrorPriorityVector); 
		
		return stoppedErrors;
	}

	/**
	 * Passes force = false, so setCheckedErrors acts only on flags that changed since the last
	 * call.
	 */
	@Override
	public void loop()
	{
		setCheckedErrors(false);
	}

	/**
	 * Compares the three current disabled flags with the last-seen ones and rewires the shared
	 * groups: first the routing of the cooldown above-limit errors, then the temperature 2 groups,
	 * then the PTC groups. Each later block has its own change test, so one flag change updates
	 * only the sets tied to it, though any change reroutes the cooldown errors.
	 */
	private void setCheckedErrors(boolean force)
	{
		boolean cmuRsTempDisabled = disabledTSensors.cmuRsTempDisabled();
		boolean bsmsRsTempDisabled = disabledTSensors.bsmsRsTempDisabled();
		boolean bsmsPtcTempDisabled = disabledTSensors.bsmsPtcTempDisabled();
		
		// Any of the three flags triggers this block, because the routing below depends on both
		// cmuRsTempDisabled and bsmsRsTempDisabled; the last-seen BSMS values are still the old
		// ones here, since they are updated only in the blocks further down.
		if (cmuRsTempDisabled != lastCmuRsTempDisabled || bsmsPtcTempDisabled != lastBsmsPtcTempDisabled || bsmsRsTempDisabled != lastBsmsRsTempDisabled || force)
		{
			// note: the magnet rs temperature has priority during cooldown
			if (cmuRsTempDisabled)
			{
				// Example: cmu true and BSMS RS true puts the cooldown above-limit check on the
				// PTC group; cmu true and BSMS RS false puts it on the temperature 2 group and
				// removes the PTC copy.
				if (bsmsRsTempDisabled)
				{
					cooldownTemperature2SensorErrors.remove(this.errorMagRsTemperature2AboveLimitCooldownTimeout);
					// --> add it to the lower priority (PTC)
					cooldownPtcTemperatureSensorErrors.addLowestPriority(this.errorMagRsPtcTemperatureAboveLimitCooldownTimeout);
				}
				else // BSMS Mag RS temp. sensor is enabled
				{
					// When cmuRsTempDisabled is true, exactly one group carries a cooldown
					// above-limit error; each branch removes the other copy, so switching
					// bsmsRsTempDisabled moves it rather than duplicating it.
					cooldownTemperature2SensorErrors.addLowestPriority(this.errorMagRsTemperature2AboveLimitCooldownTimeout);
					cooldownPtcTemperatureSensorErrors.remove(this.errorMagRsPtcTemperatureAboveLimitCooldownTimeout);
				}
			}
			else
			{
				// not used -> remove from both
				cooldownTemperature2SensorErrors.remove(this.errorMagRsTemperature2AboveLimitCooldownTimeout);
				cooldownPtcTemperatureSensorErrors.remove(this.errorMagRsPtcTemperatureAboveLimitCooldownTimeout);
			}

			// Prints only when the cmu flag itself changed; in the forced pass from initialize it
			// is unchanged, so nothing prints here.
			if (cmuRsTempDisabled != lastCmuRsTempDisabled)
			{
				BUtil.println("Cooldown MICS checks:");
				BUtil.print(cooldownMicsErrors.printChecks(""));
				BUtil.println("Running MICS checks:");
				BUtil.print(runningMicsErrors.printChecks(""));
			
				// Only this block updates lastCmuRsTempDisabled, so a cmu change keeps being
				// detected until it is recorded here.
				lastCmuRsTempDisabled = cmuRsTempDisabled;
			}
		}

		// Adds or removes the whole temperature 2 group in both mode sets at once, so a disabled
		// sensor raises none of its missing or limit errors in cooldown or running.
		if (bsmsRsTempDisabled != lastBsmsRsTempDisabled || force)
		{
			BUtil.println("BSMS Mag RS temp. sensor disabled: " + bsmsRsTempDisabled);

			if (bsmsRsTempDisabled)
			{
				cooldownMicsErrors.remove(cooldownTemperature2SensorErrors);
				runningMicsErrors.remove(runningTemperature2SensorErrors);
			}
			else
			{
				cooldownMicsErrors.add(cooldownTemperature2SensorErrors);
				runningMicsErrors.add(runningTemperature2SensorErrors);
			}
			// Both sets are printed after each change, so the log shows which checks are now
			// active.
			BUtil.println("Cooldown MICS checks:");
			BUtil.print(cooldownMicsErrors.printChecks(""));
			BUtil.println("Running MICS checks:");
			BUtil.print(runningMicsErrors.printChecks(""));

			// Recorded only after the routing block above has compared the new value with the old
			// one.
			lastBsmsRsTempDisabled = bsmsRsTempDisabled;
		}		

		// Same handling for the PTC sensor, independent of the temperature 2 flag.
		if (bsmsPtcTempDisabled != lastBsmsPtcTempDisabled || force)
		{
			BUtil.println("BSMS PTC temp. sensor disabled: " + bsmsPtcTempDisabled);

			if (bsmsPtcTempDisabled)
			{
				cooldownMicsErrors.remove(cooldownPtcTemperatureSensorErrors);
				runningMicsErrors.remove(runningPtcTemperatureSensorErrors);
			}
			else
			{
				cooldownMicsErrors.add(cooldownPtcTemperatureSensorErrors);
				runningMicsErrors.add(runningPtcTemperatureSensorErrors);
			}
			BUtil.println("Cooldown MICS checks:");
			BUtil.print(cooldownMicsErrors.printChecks(""));
			BUtil.println("Running MICS checks:");
			BUtil.print(runningMicsErrors.printChecks(""));

			lastBsmsPtcTempDisabled = bsmsPtcTempDisabled;
		}
	}

	/**
	 * Nothing to do on a firmware download.
	 */
	@Override
	public void onBfbFirmwareDownload() {
	}

	/**
	 * True when the connection error reports no problem; before initialize has run the field is
	 * null and this call throws NullPointerException.
	 */
	public boolean micsConnectionOk() 
	{
		return !this.errorMicsConnectionMissing.hasProblem();
		
	}

}
