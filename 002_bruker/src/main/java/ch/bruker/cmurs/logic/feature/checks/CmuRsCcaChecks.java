/*
 * Supervises the Cca (compressor adapter) by registering its configuration parameters, building
 * error checks over live adapter readings and keeping derived sensor-state parameters current. The
 * constructor registers three read-only sensor-state enums, the compressor type, and the timeouts
 * and limits for each check. initialize() then looks up the live readings by name and wraps each
 * in a CmuError. It groups them into CmuDependentError chains and a CmuErrorSet, nested under
 * cmuCcaErrors with the connection check listed first. Callers must construct, then initialize,
 * then call loop(); loop() and getChecks() dereference fields that only initialize() assigns.
 */
package ch.bruker.cmurs.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.hal.CcaCompressorWaterErrorLedParameter;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RsEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * Checks the validity of the values of the Cca (compressor adapter)
 * 
 */
public class CmuRsCcaChecks extends AbstractFeature
{
	//For compressor functions
	private CcaCompressorWaterErrorLedParameter compressorWaterErrorLed;
	/**
	 * Non-volatile enum limited to 0..1 ("water cooled" by default, or "air cooled"); each loop
	 * reads it to choose both which check groups are active and which sensor states are derived.
	 */
	private SimpleEnumParameter compressorType;
	/**
	 * Compressor type at the last reconfiguration; setCheckedErrors compares the current value
	 * against it so that the check set is rebuilt only when the type actually changes.
	 */
	private int lastCompressorType;

	// CCA connection check
	private SimpleInt32Parameter ccaConnectionMissingTimeout; 
	/**
	 * Connection check on the CMU_CCA_AVAILABLE flag; while it reports a problem, setSensorStates
	 * overrides the water and room states with NO_ADAPTER_CONNECTION and forces the compressor
	 * state off.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCcaConnectionMissing;
	
	// compressor off check
	private SimpleInt32Parameter errorCompressorOffTimeout; 
	/**
	 * Raised from the boolean CMU_COMPRESSOR_STATE parameter; it is the seed member of ccaErrors,
	 * so it stays in the set whatever the compressor type.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorOff;

	// compressor flow missing check
	private SimpleInt32Parameter errorCompressorFlowMissingTimeout; 
	/**
	 * ORDINARY_NUMBER check on the flow reading; it is used for the flow state, for the water LED,
	 * and as the first entry of the flow chain.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorFlowMissing;

	// compressor temp missing check
	private SimpleInt32Parameter errorCompressorTempMissingTimeout; 
	/**
	 * Same ORDINARY_NUMBER check as the flow one but on CMU_COMPRESSOR_TEMP; it also feeds the
	 * water LED and the water temperature state.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorTempMissing;
	
	// compressor room temp missing check
	private SimpleInt32Parameter errorCompressorRoomTempMissingTimeout; 
	/**
	 * Missing-sensor check on CMU_COMPRESSOR_ROOM_TEMP; its action keeps the system state RUNNING,
	 * whereas the above-limit room check switches it to ERROR.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorRoomTempMissing;
	/**
	 * Built with no action, timeout or text; it serves only as the head of the room temperature
	 * chain and as a branch in setSensorStates that reports NOT_AVAILABLE.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorRoomTempNotAvailable;

	// compressor flow min check
	private SimpleInt32Parameter errorCompressorFlowBelowLimitTimeout; 
	/**
	 * Compares flow with CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN using GREATER_EQUAL and a 0.05 margin;
	 * the second entry in the flow chain.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorFlowBelowLimit;
	
	// compressor temp max check
	private SimpleInt32Parameter errorCompressorWaterTempAboveLimitTimeout; 
	/**
	 * Compares water temperature with CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX using SMALLER_EQUAL and a
	 * 0.5 margin; the second entry in the temperature chain.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorWaterTempAboveLimit;

	// compressor room temp max check
	private SimpleInt32Parameter errorCompressorRoomTempAboveLimitTimeout; 
	/**
	 * The only room-temperature error whose action sets the cmu-problem flag to true; it is the
	 * last of the three room temperature chain entries.
	 */
	private CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errorCompressorRoomTempAboveLimit;

	// CCA check sets
	CmuErrorSet<CmuPublicDefinitions.RsSystemState, RsEmailHeader> ccaErrors;
	/**
	 * Root of the check tree, returned by getChecks for every state except STOPPED.
	 */
	CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> cmuCcaErrors;
	/**
	 * Flow chain holding missing sensor, then below limit; setCheckedErrors adds it to ccaErrors
	 * only for water-cooled compressors.
	 */
	CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> ccaFlowErrors;
	/**
	 * Temperature chain holding missing sensor, then above limit; it is added and removed together
	 * with ccaFlowErrors.
	 */
	CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> ccaTempErrors;
	/**
	 * Room temperature chain; setCheckedErrors keeps it in ccaErrors only for air-cooled
	 * compressors.
	 */
	CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader> ccaRoomTempErrors;
	
	/**
	 * Published flow sensor state, rewritten on every loop; its 0..3 range matches the four labels
	 * "ok", "no conn.", "no sensor", "n.a.".
	 */
	private SimpleEnumParameter waterFlowState;
	private SimpleEnumParameter waterTempState;
	private SimpleEnumParameter roomTempState;
    /**
     * Fetched in initialize from a parameter registered elsewhere; setSensorStates writes false to
     * it while the adapter connection is missing.
     */
    private BooleanParameter compressorOnState;
	

  /**
   * onConstruction
   * 
   */
	public CmuRsCcaChecks( Configuration config)
	{
		// The base class receives the configuration before any parameter is created or registered
		// here.
		super(config);
		
	    
		//Initialise the Compressor state variables
		waterFlowState  = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value, 0, 3,
  	  		new String[] {"ok", "no conn.", "no sensor", "n.a."},	Parameter.ParameterStorageClass.VOLATILE, "", 
  	  		Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		// Places the state in the Sensors GUI/log group at the position given by its enum ordinal.
		waterFlowState.setLogHeaderInfo(
  		  	CmuGuiGroupDefinitions.Sensors.getGroupName(),
  		  	CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_FLOW_STATE.ordinal());
		// Volatile and read-only, so this value is recomputed at run time and never persisted; the
		// starting value is NOT_AVAILABLE until the first loop.
		config.addParameter("CMU_COMPRESSOR_FLOW_STATE", waterFlowState, 
   	  		"Compr. water flow state", "");

	    // Built identically to waterFlowState; only its name, group ordinal and display label
	    // differ.
	    waterTempState  = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value, 0, 3,
  	  		new String[] {"ok", "no conn.", "no sensor", "n.a."},	Parameter.ParameterStorageClass.VOLATILE, "", 
  	  		Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		waterTempState.setLogHeaderInfo(
  		  	CmuGuiGroupDefinitions.Sensors.getGroupName(),
  		  	CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_TEMP_STATE.ordinal());
		config.addParameter("CMU_COMPRESSOR_TEMP_STATE", waterTempState, 
  				"Compr. water temp. state", "");

        // Third state of the same kind; unlike the water states, setSensorStates updates it for
        // every compressor type.
        roomTempState  = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value, 0, 3,
      	  		new String[] {"ok", "no conn.", "no sensor", "n.a."},	Parameter.ParameterStorageClass.VOLATILE, "", 
      	  		Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		roomTempState.setLogHeaderInfo(
      		  	CmuGuiGroupDefinitions.Sensors.getGroupName(),
      		  	CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_ROOM_TEMP_STATE.ordinal());
    	config.addParameter("CMU_COMPRESSOR_ROOM_TEMP_STATE", roomTempState, 
      				"Compr. room temp. state", "");
    	
		
		// Compressor type
		compressorType = 
			new SimpleEnumParameter(CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value, 0, 1,	 
					new String []{"water cooled", "air cooled"},
					Parameter.ParameterStorageClass.NON_VOLATILE,
					"",	Parameter.ParameterAccessLevel.PAR_PUBLIC);
		// Unlike the volatile sensor states, the type is logged with EVENT_LOGGED.
		compressorType.setLogHeaderInfo(
				CmuGuiGroupDefinitions.Compressor.getGroupName(), 
				CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_TYPE.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		// Stored non-volatile and publicly accessible, so the type survives restarts; a change
		// made at run time is picked up by setCheckedErrors on the next loop.
		config.addParameter(
				"CMU_RS_COMPRESSOR_TYPE", compressorType, // parameter definition
				"Compressor type", ""); // parameter display
		
		// CCA connection check
		ccaConnectionMissingTimeout =
			new SimpleInt32Parameter(15, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Timeout in seconds, default 15 within range 0..1000 in steps of 1; passed to the
		// connection CmuError and read again by onBfbFirmwareDownload.
		ccaConnectionMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_CCA_CONNECTION_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_CCA_CONNECTION_MISSING_TIMEOUT", ccaConnectionMissingTimeout, 
			"CCA connection timeout", "s");
		
		// Compressor off check
		errorCompressorOffTimeout =
			new SimpleInt32Parameter(15, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// The off check has the same 15 s default as the connection check, while both
		// missing-sensor timeouts default to 20 s.
		errorCompressorOffTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_OFF_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_OFF_TIMEOUT", errorCompressorOffTimeout, 
			"Compressor off timeout", "s");
		
		// Compressor flow (water) missing check
		errorCompressorFlowMissingTimeout =
			new SimpleInt32Parameter(20, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Missing-flow timeout with a default of 20 s; it is a protected, non-volatile parameter
		// like the other timeouts.
		errorCompressorFlowMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_FLOW_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_FLOW_MISSING_TIMEOUT", errorCompressorFlowMissingTimeout, 
			"Compr. water flow missing timeout", "s");
		
		// Compressor flow min check
		errorCompressorFlowBelowLimitTimeout =
			new SimpleInt32Parameter(15, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Below-limit timeout defaulting to 15 s, five seconds shorter than the missing-flow
		// timeout.
		errorCompressorFlowBelowLimitTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", errorCompressorFlowBelowLimitTimeout, 
			"Compr. water flow min. timeout", "s");
		// Held only in a local variable; initialize fetches it back by its registered name
		// "CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN", so that name and the lookup must stay identical.
		FloatParameter compressorFlowLimitMin =
			new SimpleFloatParameter(1.0f, 0, 1000.0f, 0.1f,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Default minimum flow is 1.0 l/min, range 0..1000 in steps of 0.1, shown with one decimal
		// (".1").
		compressorFlowLimitMin.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN", compressorFlowLimitMin, 
			"Compr. water flow min", "l/min");
		
		// Compressor temp (water) missing check
		errorCompressorTempMissingTimeout =
			new SimpleInt32Parameter(20, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Water temperature missing timeout, 20 s by default.
		errorCompressorTempMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_TEMP_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_TEMP_MISSING_TIMEOUT", errorCompressorTempMissingTimeout, 
			"Compr. water temp missing timeout", "s");
		
		// Compressor temp (water) max check
		errorCompressorWaterTempAboveLimitTimeout =
			new SimpleInt32Parameter(15, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Above-limit timeout for water temperature, 15 s by default.
		errorCompressorWaterTempAboveLimitTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT", errorCompressorWaterTempAboveLimitTimeout, 
			"Compr. water temp max. timeout", "s");
		// Default maximum water temperature 303.0 K, range 0..500 K in steps of 0.1; with the 0.5
		// margin the check compares readings against this value.
		FloatParameter compressorTempLimitMax =
			new SimpleFloatParameter(303.0f, 0, 500.0f, 0.1f,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorTempLimitMax.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		// Registered name looked up in initialize for the SMALLER_EQUAL water temperature check.
		config.addParameter(
			"CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX", compressorTempLimitMax, 
			"Compr. water temp. max", "K");
		
		// Compressor room temp missing check
		errorCompressorRoomTempMissingTimeout =
			new SimpleInt32Parameter(20, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Room temperature missing timeout, 20 s by default like the water sensor timeouts.
		errorCompressorRoomTempMissingTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", errorCompressorRoomTempMissingTimeout, 
			"Compr. room temp missing timeout", "s");
		
		// Compressor room temp max check
		errorCompressorRoomTempAboveLimitTimeout =
			new SimpleInt32Parameter(15, 0, 1000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"",	Parameter.ParameterAccessLevel.PAR_PROTECTED);
		// Room temperature above-limit timeout, 15 s by default.
		errorCompressorRoomTempAboveLimitTimeout.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter(
			"CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", errorCompressorRoomTempAboveLimitTimeout, 
			"Compr. room temp max. timeout", "s");
		// Default room temperature maximum is 313.0 K, ten kelvin above the water default, with a
		// wider range of 0..1000 K.
		FloatParameter compressorRoomTempLimitMax =
			new SimpleFloatParameter(313.0f, 0, 1000.0f, 0.1f,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		compressorRoomTempLimitMax.setLogHeaderInfo(
				CmuGuiGroupDefinitions.CmuRsSupervision.getGroupName(), 
				CmuGuiGroupDefinitions.CmuRsSupervision.CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		// Fetched by this name in initialize; renaming it here without changing the lookup would
		// break that lookup.
		config.addParameter(
			"CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", compressorRoomTempLimitMax, 
			"Compr. room temp. max", "K");
		
	}
	
	/**
	 * initialize
	 * 
	 */
	@Override
	public void initialize(Configuration config)
	{
		
		// Cast to BooleanParameter without a check; the parameter must already be registered under
		// this name with that type, which is why lookups happen here rather than in the
		// constructor.
		compressorOnState = (BooleanParameter)config.getParameter("CMU_COMPRESSOR_STATE");
		//For compressor functions
		compressorWaterErrorLed = 
			(CcaCompressorWaterErrorLedParameter)config.getParameter("CMU_COMPRESSOR_FLOW_LED");
	

		// CCA connection missing check
		errorCcaConnectionMissing = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleBooleanCheck(
				(BooleanParameter)config.getParameter("CMU_CCA_AVAILABLE")),
			new CmuAction(CmuAction.SeverityLevel.PROBLEM, RsEmailHeader.NO_CCA_CONN, 
				CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
				true, // cmu problem
				CmuPublicDefinitions.RsSystemState.ERROR),
			ccaConnectionMissingTimeout, 
			"CCA connection missing", 
			CmuPublicDefinitions.RsError.ERROR_CCA_CONNECTION_MISSING.value);
		
		// Compressor is off check
		errorCompressorOff = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleBooleanCheck(
				(BooleanParameter)config.getParameter("CMU_COMPRESSOR_STATE")),
			new CmuAction(CmuAction.SeverityLevel.PROBLEM, RsEmailHeader.COMPR_OFF, 
				CmuIoLedColor.LED_RED, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
				true, // cmu problem
				CmuPublicDefinitions.RsSystemState.ERROR),
			errorCompressorOffTimeout, 
			"Compressor off", 
			CmuPublicDefinitions.RsError.ERROR_COMPRESSOR_OFF.value);
		
		// Compressor water flow missing check
		errorCompressorFlowMissing = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleFloatCheck(
				(FloatParameter)config.getParameter("CMU_COMPRESSOR_FLOW"),
				ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
			new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.COMPR_NOT_OPTIMAL, 
				CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN,
				false, // cmu problem
				CmuPublicDefinitions.RsSystemState.RUNNING),
			errorCompressorFlowMissingTimeout, 
			"Compressor flow sensor missing", 
			CmuPublicDefinitions.RsError.WARNING_COMPRESSOR_FLOW_MISSING.value);
		
		// Compressor water flow below limit check
		errorCompressorFlowBelowLimit = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleFloatCheck(
				(FloatParameter)config.getParameter("CMU_COMPRESSOR_FLOW"),
				ErrorCheckIfc.OkOperation.GREATER_EQUAL,
				(FloatParameter)config.getParameter("CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN"), 0.05f),
			new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.COMPR_FLOW, 
				CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
				false, // cmu problem
				CmuPublicDefinitions.RsSystemState.ERROR),
			errorCompressorFlowBelowLimitTimeout, 
			"Compressor water flow below limit", 
			CmuPublicDefinitions.RsError.ERROR_COMPRESSOR_FLOW.value);
		
		// Compressor water temp missing check
		errorCompressorTempMissing = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleFloatCheck(
				(FloatParameter)config.getParameter("CMU_COMPRESSOR_TEMP"),
				ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
			new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.COMPR_NOT_OPTIMAL, 
				CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN,
				false, // cmu problem
				CmuPublicDefinitions.RsSystemState.RUNNING),
			errorCompressorTempMissingTimeout, 
			"Compressor water temp. sensor missing", 
			CmuPublicDefinitions.RsError.WARNING_COMPRESSOR_TEMP_MISSING.value);
		
		// Compressor water temp above limit check
		errorCompressorWaterTempAboveLimit = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleFloatCheck(
				(FloatParameter)config.getParameter("CMU_COMPRESSOR_TEMP"),
				ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
				(FloatParameter)config.getParameter("CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX"), 0.5f),
			new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.COMPR_TEMP, 
				CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
				false, // cmu problem
				CmuPublicDefinitions.RsSystemState.ERROR),
			errorCompressorWaterTempAboveLimitTimeout, 
			"Compressor water temp. above limit", 
			CmuPublicDefinitions.RsError.ERROR_COMPRESSOR_TEMP.value);
		
		// Compressor room temp not available check
		errorCompressorRoomTempNotAvailable = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleBooleanCheck(
					(BooleanParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE"), true),
				null); // no specific action on error
		
		// Compressor room temp missing check
		errorCompressorRoomTempMissing = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleFloatCheck(
				(FloatParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
				ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
			new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.COMPR_NOT_OPTIMAL, 
				CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN,
				false, // cmu problem
				CmuPublicDefinitions.RsSystemState.RUNNING),
			errorCompressorRoomTempMissingTimeout, 
			"Compressor room temp. sensor missing", 
			CmuPublicDefinitions.RsError.WARNING_COMPRESSOR_ROOM_TEMP_MISSING.value);
		
		// Compressor room temp above limit check
		errorCompressorRoomTempAboveLimit = new CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(
			new SimpleFloatCheck(
				(FloatParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP"),
				ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
				(FloatParameter)config.getParameter("CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX"), 0.5f),
			new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RsEmailHeader.COMPR_ROOM_TEMP, 
				CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN,
				true, // cmu problem
				CmuPublicDefinitions.RsSystemState.ERROR),
			errorCompressorRoomTempAboveLimitTimeout, 
			"Compressor room temp. above limit", 
			CmuPublicDefinitions.RsError.ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH.value);

		// CCA error set			
		Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>> ccaFlowErrorPriorityVector = 
			new Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>>();
		// Order of insertion is the order CmuDependentError receives: missing sensor before below
		// limit.
		ccaFlowErrorPriorityVector.add(errorCompressorFlowMissing);
		ccaFlowErrorPriorityVector.add(errorCompressorFlowBelowLimit);
		ccaFlowErrors = new CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(ccaFlowErrorPriorityVector);
		Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>> ccaTempErrorPriorityVector = 
			new Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>>();
		// The temperature chain uses the same ordering as the flow chain: missing sensor first,
		// then above limit.
		ccaTempErrorPriorityVector.add(errorCompressorTempMissing);
		ccaTempErrorPriorityVector.add(errorCompressorWaterTempAboveLimit);
		ccaTempErrors = new CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(ccaTempErrorPriorityVector);
		Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>> ccaRoomTempErrorPriorityVector = 
				new Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>>();
		// The not-available gate is inserted first, then the missing sensor, then the above-limit
		// check.
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempNotAvailable);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempMissing);
		ccaRoomTempErrorPriorityVector.add(errorCompressorRoomTempAboveLimit);
		ccaRoomTempErrors = new CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(ccaRoomTempErrorPriorityVector);
		// ccaErrors starts with the off check and then receives all three chains; the forced
		// setCheckedErrors call at the end of this method trims it to the groups that match the
		// current type.
		ccaErrors = new CmuErrorSet<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(errorCompressorOff);
		ccaErrors.add(ccaFlowErrors);
		ccaErrors.add(ccaTempErrors);
		ccaErrors.add(ccaRoomTempErrors);

		// Error vector
		Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>> ccaErrorPriorityVector = 
			new Vector<CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader>>();
		// Connection check first and the whole compressor set second, both passed as one ordered
		// vector to the root CmuDependentError.
		ccaErrorPriorityVector.add(errorCcaConnectionMissing);
		ccaErrorPriorityVector.add(ccaErrors);
		cmuCcaErrors = new CmuDependentError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>(ccaErrorPriorityVector);
		
		// Set CCA error sets according to actual compressor type
		lastCompressorType = compressorType.getValue();
		setCheckedErrors(true);
	}
	
	/**
	 * Gets the applicable CCA check according to the system state 
	 * 
	 */
	public CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader> getChecks(CmuPublicDefinitions.RsSystemState state)
	{
		// Initialised to null so that the STOPPED case needs no separate return path.
		CmuErrorIfc<CmuPublicDefinitions.RsSystemState, RsEmailHeader> errors = null;
		switch(state)
		{
		// In STOPPED no CCA check tree is returned (null), so callers must handle a null result.
		case STOPPED:
			errors = null;
			break;
		default:
			// Every other state, including ERROR and RUNNING, gets the same full tree.
			errors = cmuCcaErrors;
		}
		return errors;
	}
	
	/**
	 * Loop
	 * 
	 */
	@Override
	public void loop()
	{
		//...Set the checked errors
		setCheckedErrors(false);
		
		//...Set the compressor power and state variables
		setSensorStates();
		
		//...Drive the compressor error LED's
		if (compressorType.getValue() == CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value)
		{
			// Lit when either water sensor reports missing; for an air-cooled type this block is
			// skipped, so the LED keeps whatever value it had last.
			if (errorCompressorFlowMissing.hasProblemIndependentOfCheck() || 
				errorCompressorTempMissing.hasProblemIndependentOfCheck())
			{						             
				compressorWaterErrorLed.setValue(true);
			}         
			else
			{
				compressorWaterErrorLed.setValue(false);
			}	   
		}
	}
	
	/**
	 * Set Compressor Power and State variables to either 'ok' or the specific error which caused the issue
	 * 
	 */
	private void setSensorStates()
	{
		// Read once so that every branch below compares the same value within this call.
		int type = compressorType.getValue();

		// For air-cooled compressors both water states are forced to NOT_AVAILABLE regardless of
		// any water check result.
		if (type == CmuPublicDefinitions.CmuRsCompressorType.AIR_COOLED.value)
		{
			// Water parameters irrelevant
			waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
			waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
		}	   
		else if (type == CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value)
		{
			// A missing adapter overrides both water states with NO_ADAPTER_CONNECTION, because
			// the individual sensor checks cannot tell a lost adapter from a lost sensor.
			if (errorCcaConnectionMissing.hasProblemIndependentOfCheck())
			{
				waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
				waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
			}
			else
			{
				// With the adapter present, flow and temperature are judged separately, so one
				// state can read NO_SENSOR_CONNECTION while the other reads OK.
				if (errorCompressorFlowMissing.hasProblemIndependentOfCheck())
				{
					waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				}
				else
				{
					waterFlowState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}
				if (errorCompressorTempMissing.hasProblemIndependentOfCheck())
				{
					waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
				}
				else
				{
					waterTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
				}
			}
		}
		else // Unknown compressor type
		{
			// A type outside both known values leaves the water states untouched and only prints a
			// message; this repeats every loop while the type stays unknown.
			BUtil.println("CmuCcaChecks.setSensorStates(): " + 
					"Unknown compressor type: " + compressorType.getValue());
		}
		
		// Room temp can be evaluated independent of compressor type
		// In case the compressor adapter is disconnected, the compressor state is set to off
		if (errorCcaConnectionMissing.hasProblemIndependentOfCheck())
		{
			// Written only when it is currently true, so an already false state is not updated
			// again each loop.
			if (compressorOnState.getValue() == true) compressorOnState.setValueAndUpdate(false);
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
		}
		else if (errorCompressorRoomTempNotAvailable.hasProblemIndependentOfCheck())
		{
			// The not-available check is tested before the missing-sensor check, so NOT_AVAILABLE
			// wins when both report a problem.
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NOT_AVAILABLE.value);
		}
		else if (errorCompressorRoomTempMissing.hasProblemIndependentOfCheck())
		{
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
		}
		else
		{
			// OK is reached only when the connection, availability and missing-sensor checks all
			// report no problem.
			roomTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
		}
	}
	
    /**
     * Configures the checks according to the compressor type
     */
    private void setCheckedErrors(boolean force)
    {
    	// force is true only from initialize; loop passes false, so otherwise the body runs just
    	// on a type change.
    	int type = compressorType.getValue();
    	if (type != lastCompressorType || force)
    	{
    		BUtil.println("Compressor type is: " + compressorType.getValue());
    		// For air-cooled the water flow and temperature chains leave ccaErrors and the room
    		// temperature chain joins it.
    		if (type == CmuPublicDefinitions.CmuRsCompressorType.AIR_COOLED.value)
    		{
    			// Change the check set
    	        ccaErrors.remove(ccaFlowErrors);
    	        ccaErrors.remove(ccaTempErrors);
    	        ccaErrors.add(ccaRoomTempErrors);
    		}	   
    		else if (type == CmuPublicDefinitions.CmuRsCompressorType.WATER_COOLED.value)
    		{
    			// Change the check set
    	        ccaErrors.add(ccaFlowErrors);
    	        ccaErrors.add(ccaTempErrors);
    	        ccaErrors.remove(ccaRoomTempErrors);
    		}
    		else // Unknown compressor type
    		{
    			// For an unknown type the set keeps its previous groups; lastCompressorType is
    			// still updated below, so this message appears only once per change.
    			BUtil.println("CmuCcaChecks.setCheckedErrors(): " + 
    					"Unknown compressor type: " + compressorType.getValue());
    		}
    		// Display the new check set
    		BUtil.println("New cca checks:");
    		// Prints the resulting check set by passing an empty prefix to printChecks.
    		BUtil.print(ccaErrors.printChecks(""));
    		
    		lastCompressorType = type;
    	}
    }
  
	/**
	 * get a list of the water flow and water temperature errors
	 */
	public Vector<CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>> getConfigurationDependentErrors()
	{
		// Builds a new Vector on each call, holding the four water-related errors in the order
		// flow missing, flow below limit, temperature missing, temperature above limit; none of
		// the room or connection errors are included.
		Vector<CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>> errors =
				new Vector<CmuError<CmuPublicDefinitions.RsSystemState, RsEmailHeader>>();
		errors.add(errorCompressorFlowMissing);
		errors.add(errorCompressorFlowBelowLimit);
		errors.add(errorCompressorTempMissing);
		errors.add(errorCompressorWaterTempAboveLimit);
		return errors;
	}
	
	/**
	 * After firmware download, the CCA connection timeout is temporarily raised to at least 60 s.
	 */
	@Override
	public void onBfbFirmwareDownload()
	{
		// Raises the connection timeout to at least 60 s: a configured 15 s becomes 60 s, while 90
		// s stays 90 s.
		errorCcaConnectionMissing.setTemporaryTimeout(Math.max(ccaConnectionMissingTimeout.getValue(), 60));
	}
}
