/*
 * Measures vacuum from four external sensor channels and runs the serial link to the compressor.
 * It also keeps a system-info text built from the JAC, CMU IO board and CMU CCA BIS parameters.
 * The constructor registers the raw and converted vacuum parameters, trims the vacuum sensor type
 * choices and creates the checks and the two reset-to-default parameters. initialize() then looks
 * up the other parameters it needs, builds both compressor protocol handlers and starts a timer.
 * Once a second, after a 5 s delay, the timer runs autonomosLoop(), which picks the serial
 * protocol, runs the matching handler and the checks, and refreshes the system info. initialize()
 * must run before loop() or autonomosLoop(), because the fields they read are only set there.
 */
package ch.bruker.cmucf.logic.feature;

import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.hal.CmuIoExternalSensorTypeParameter;
import ch.bruker.cmu.hal.CompressorRs232ComHandler;
import ch.bruker.cmu.hal.CompressorSerialComProtocolTypeParameter;
import ch.bruker.cmu.hal.ExternalSensorCurves;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.ResetToDefaultParameter;
import ch.bruker.cmu.logic.feature.comm.CryomechSMDPCompressorComm;
import ch.bruker.cmu.logic.feature.comm.SumitomoCompressorComm;
import ch.bruker.cmubnl.logic.feature.CmuBnlResetToDefalutParameter;
import ch.bruker.cmucf.logic.feature.checks.CmuCfChecks;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.FloatPrecision;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacBis;
import ch.bruker.jac.config.JacBisParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.jac.config.SystemInfoParameter;
import ch.bruker.jac.hal.JacBfbBisParameter;
import ch.bruker.jac.logic.BTimer;
import ch.bruker.jac.logic.monitoring.MonitoringXmlByteArrayParameter;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;
import ch.bruker.util.email.EmailSender;

import java.awt.Color;
import java.util.TimerTask;

/**
 * controlles communication with compressor
 */
public class CmuCfControlFeature extends AbstractFeature {
	
	/**
	 * Created in the constructor and initialized in initialize(). Its loop() runs on every
	 * autonomous tick, and firmware-download notices are passed on to it.
	 */
	CmuCfChecks cfChecks;

	
	/**
	 * autonomos loop counter (in seconds)
	 */
	private int timer = 0;
	
	
	/**
	 * Holds the limit parameters registered in setParametersToReset; it uses the CmuBnl subclass,
	 * while the timeouts reset uses the base class.
	 */
	ResetToDefaultParameter resetLimitsToDefault;
	ResetToDefaultParameter resetTimeoutsToDefault;

	
	
	/**
	 * jacBisInfo is set once in initialize() and is never null afterwards. The other two stay null
	 * until a parse or a forced fallback fills them, and system info is not published until both
	 * exist.
	 */
	private String jacBisInfo;
	private String cmuIoBisInfo;
	private String cmuCcaInfo;

	/**
	 * These four channels are converted and averaged into the raw vacuum value on every loop()
	 * call.
	 */
	private FloatParameter cmuExtSensor4;
	private FloatParameter cmuExtSensor3;
	private FloatParameter cmuExtSensor2;
	private FloatParameter cmuExtSensor1;
	private CmuIoExternalSensorTypeParameter externalSensorType;
	
	/**
	 * Receives the combined BIS text; its validity decides whether the early ticks keep retrying
	 * the update.
	 */
	private SystemInfoParameter systemInfo;
	
	/**
	 * Holds the average of the four channel values after the direct-volt curve, in volts.
	 */
	private FloatParameter cmuVacuumRaw;
	/**
	 * Holds the raw average after the curve of the selected sensor type, in mbar.
	 */
	private FloatParameter cmuVacuum;

	
	private JacBisParameter jacBis;
	private JacBfbBisParameter cmuIoBis;
	private JacBfbBisParameter cmuCcaBis;
	
	
	/**
	 * Set in autonomosLoop() from the on/off type. Its value chooses which protocol handler runs,
	 * and a change to it restarts both handlers.
	 */
	private CompressorSerialComProtocolTypeParameter compressorSerialComParameter1;
	private EnumParameter compressorOnOffTypeParameter1;
	/**
	 * Starts at UNKNOWN, so the first tick maps any other configured on/off type to a protocol. If
	 * the parameter itself holds UNKNOWN, no mapping runs and the serial type keeps its current
	 * value.
	 */
	private int lastCompressorOnOfftype = CmuDefinitions.CompressorOnOffType.UNKNOWN.value;

	
	
	/**
	 * Both handlers are always created and share one COM handler, but each tick only the one
	 * matching the selected protocol runs its loop.
	 */
	private SumitomoCompressorComm sumitomoCompressorComm1;	
	private CryomechSMDPCompressorComm cryomechSMDPCompressorComm1;
	
	/**
	 * Constructor
	 */
	public CmuCfControlFeature(Configuration config, EmailSender emailSender) {
		super(config);
		
		
		// Starts at NaN and is read-only and volatile, so it shows no reading until loop() first
		// writes it.
		cmuVacuumRaw = new SensorValueFloatParameter(Float.NaN, 0.0f, 10.0f, 0.01f, Parameter.ParameterStorageClass.VOLATILE, "5.2", Parameter.ParameterAccessLevel.PAR_READ_ONLY);									
		cmuVacuumRaw.setDisplayedNameAndUnit("Raw vacuum", "V");
		cmuVacuumRaw.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.CMU_EXTERNAL_SENSOR_VALUE);
		cmuVacuumRaw.setDisplayedRange(1, 7);
		config.addParameter("CMU_VACUUM_RAW", cmuVacuumRaw);									

		// Uses exponent format "5.2e" because vacuum values span many decades, from 1e-9 upward.
		cmuVacuum = new SensorValueFloatParameter(Float.NaN, 1e-9f, 1e8f, 1e-9f, Parameter.ParameterStorageClass.VOLATILE, "5.2e", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		cmuVacuum.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.CMU_EXTERNAL_SENSOR_VALUE_MOD);
		cmuVacuum.setDefaultSelectedOnGui(true);
		cmuVacuum.setLogFloatPrecision(FloatPrecision.SINGLE);
		cmuVacuum.setDisplayedRange(1e-10f, 1);
		cmuVacuum.setDisplayedNameAndUnit("Vacuum", "mbar");
		config.addParameter("CMU_VACUUM", cmuVacuum);	
		
		
		
		/**
		 * Checking and Self Testing
		 */
		cfChecks = new CmuCfChecks(config, emailSender);

		
	  	
		/**
		 *  External Sensor Calculations
		 */
		externalSensorType = (CmuIoExternalSensorTypeParameter) config.getParameter("CMU_EXTERNAL_SENSOR_TYPE");
		externalSensorType.setDisplayedNameAndUnit("Vacuum sensor type", "");
		// After these calls only entries 2 and 4 remain, with the names given here. loop() maps
		// the PKR361 standard type to the PKR361 direct-volt curve and every other type to the
		// MKS972 direct-volt curve.
		externalSensorType.addEntry(2, "MKS972 MKS Standard");
		externalSensorType.addEntry(4, "Pfeiffer PKR361");
		externalSensorType.removeEntry(0);
		externalSensorType.removeEntry(1);
		externalSensorType.removeEntry(3);
		externalSensorType.setNewDefaultValue(CmuDefinitions.ExternalSensorType.VAC_SENS_MKS972_MKS_STANDARD.type);
		externalSensorType.setLogType(Parameter.ParameterLogType.EVENT_LOGGED);
		
		
				
		// Both reset parameters start empty; the parameters they reset are registered in
		// initialize() through setParametersToReset.
		resetLimitsToDefault = new CmuBnlResetToDefalutParameter(Parameter.ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_RESET_LIMITS_TO_DEFAULT", resetLimitsToDefault, "Reset Limits to default", ""); 

		resetTimeoutsToDefault = new ResetToDefaultParameter(Parameter.ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_RESET_TIMEOUTS_TO_DEFAULT", resetTimeoutsToDefault, "Reset Timeouts to default", ""); 

	}
	
	@Override
	public void initialize(Configuration config) {
		BUtil.println("CmuCfControlFeature initialize");

		// Looks up the CMU_CF_* limit and timeout parameters by name, so they must already be in
		// the configuration when initialize() runs.
		setParametersToReset(config);

		cfChecks.initialize(config);
				
		// for external vacuum sensor calculations
	  	cmuExtSensor1 = (FloatParameter) config.getParameter("CMU_EXTERNAL_SENSOR_1");
		cmuExtSensor2 = (FloatParameter) config.getParameter("CMU_EXTERNAL_SENSOR_2");
		cmuExtSensor3 = (FloatParameter) config.getParameter("CMU_EXTERNAL_SENSOR_3");
		cmuExtSensor4 = (FloatParameter) config.getParameter("CMU_EXTERNAL_SENSOR_4");
	
		// Periodically logged parameters are sampled into the log over time, unlike the
		// event-logged sensor type.
		config.getParameter("CMU_BUZZER_ON").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_STATE").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		
		config.getParameter("CMU_COMPRESSOR_FLOW").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_FLOW").setDefaultSelectedOnGui(true);
		config.getParameter("CMU_COMPRESSOR_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_TEMP").setDefaultSelectedOnGui(true);
		config.getParameter("CMU_COMPRESSOR_ROOM_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		
		// The raw and converted vacuum share one green so that the GUI shows them as one sensor.
		config.getParameter("CMU_COMPRESSOR_TEMP").setGuiColor(new Color(0x6666ff));
		config.getParameter("CMU_COMPRESSOR_FLOW").setGuiColor(new Color(0x33ff00));
		config.getParameter("CMU_COMPRESSOR_ROOM_TEMP").setGuiColor(new Color(0xffcc00));
		
		config.getParameter("CMU_COMPRESSOR_STATE").setGuiColor(new Color(0xff9900));
		config.getParameter("CMU_VACUUM").setGuiColor(new Color(0x009900));
		config.getParameter("CMU_VACUUM_RAW").setGuiColor(new Color(0x009900));
		config.getParameter("CMU_COMPRESSOR_PRES_SUPPLY").setGuiColor(new Color(0xff9900));
		config.getParameter("CMU_COMPRESSOR_PRES_RETURN").setGuiColor(new Color(0x33ccff));
		
		
		/**
		 * read interesting bis
		 */
		systemInfo = (SystemInfoParameter) config.getParameter("JAC_SYSTEM_INFO");
		
		
		/**
		 * Communication with compressor
		 */
		sumitomoCompressorComm1 = new SumitomoCompressorComm(config);
	  	cryomechSMDPCompressorComm1 = new CryomechSMDPCompressorComm(config);
		// The serial protocol type is rewritten by autonomosLoop() whenever the on/off type
		// changes.
		compressorSerialComParameter1 = (CompressorSerialComProtocolTypeParameter) config.getParameter("CMU_COMPRESSOR_SERIAL_COM_TYPE");
		compressorSerialComParameter1.logParameters(true);
		// Both handlers use the same CMU_COMPRESSOR_COM_HANDLER; only the Cryomech multidrop
		// handler also takes the compressor address.
		sumitomoCompressorComm1.intitialize((CompressorRs232ComHandler) config.getParameter("CMU_COMPRESSOR_COM_HANDLER"));
		cryomechSMDPCompressorComm1.intitialize((CompressorRs232ComHandler) config.getParameter("CMU_COMPRESSOR_COM_HANDLER"), (Int32Parameter) config.getParameter("CMU_COMPRESSOR_ADDRESS"));

		compressorOnOffTypeParameter1 = (EnumParameter) config.getParameter("CMU_COMPRESSOR_ONOFF_TYPE");


		
	  	/**
	  	 * BIS Parameter
	  	 */
      	jacBis = (JacBisParameter) config.getParameter("JAC_BIS"); 
    	// The JAC BIS is parsed only once. On any parse exception the raw value is kept as text,
    	// so the system info still contains something for the JAC.
    	try{
	  		JacBis jacBisParsed = new JacBis(jacBis.getValue().getBytes());
	      	jacBisInfo = "Jac: " + jacBisParsed.productionGroup.getProductID() + " " + jacBisParsed.nameGroup.getName() + "\n";
	      	jacBisInfo += "ECL: " + jacBisParsed.productionGroup.getECL() + "\n";
	      	jacBisInfo += "Serial Number: " + jacBisParsed.productionGroup.getSerialNumber() + "\n\n";
	    } catch (Exception e){
	      	jacBisInfo = "Invalid JAC Bis:\n" + jacBis.getValue() + "\n\n";	    	
	    }
		
		
		/**
		 * CMU bis parameters, parsed in updateSystemInfo
		 */
	  	cmuIoBis = (JacBfbBisParameter) config.getParameter("CMU_IO_BOARD_BIS");
	  	// These two are parsed later in updateSystemInfo, either when their change flag is set or
	  	// when an update is forced.
	  	cmuCcaBis = (JacBfbBisParameter) config.getParameter("CMU_CCA_BIS");

		
		
		// Blacklisted parameters are left out of the remote monitoring set.
		MonitoringXmlByteArrayParameter param = (MonitoringXmlByteArrayParameter) config.getParameter("MONITORING_PARAMETERS_XML");
		setRemoteMonitoringParams(param);
		
		// setup autonomos timer loop
		BTimer timer = new BTimer("CmuCfControlFeature Check", true );
		// The first run is after 5000 ms, then every 1000 ms, so the timer field counts roughly
		// seconds. Exceptions are caught here so they do not escape the task's run method. This
		// local BTimer hides the int field of the same name.
		timer.schedule( new TimerTask(){
			@Override
			public void run(){
				try{
					autonomosLoop();
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
	    }, 5000, 1000);

	}


	private void setRemoteMonitoringParams(MonitoringXmlByteArrayParameter param) {
		param.blacklist("JAC_CURRENT_PICS");
		param.blacklist("CMU_BSMS_AVAILABLE");
		param.blacklist("CMU_BUTTON_PUSHED");
		param.blacklist("CMU_SET_N2_LEVEL_FILTERED_T0");
	}

	
	
	
	/**
	 * Chooses the direct-volt curve that matches the sensor family, converts each channel,
	 * averages the four, and converts that average with the selected type's curve. Because it is
	 * synchronized, two calls on this object never overlap.
	 */
	@Override
	public synchronized void loop() {
		// calculate vacuum
		CmuDefinitions.ExternalSensorType sensorType = externalSensorType.getExternalSensorType();
		CmuDefinitions.ExternalSensorType rawValueSensorTpe = CmuDefinitions.ExternalSensorType.VAC_SENS_MKS972_VOLT_DIRECT;
		if (sensorType == CmuDefinitions.ExternalSensorType.VAC_SENS_PKR361_STANDARD) {
			rawValueSensorTpe = CmuDefinitions.ExternalSensorType.VAC_SENS_PKR361_VOLT_DIRECT;
		}
		
		// Example: channel values that convert to 2.0, 2.1, 1.9 and 2.0 give 8.0 / 4 = 2.0. One
		// NaN channel makes the whole average NaN, as float addition carries NaN through.
		float vacuumRaw = (ExternalSensorCurves.getValue(cmuExtSensor1.getValue(), rawValueSensorTpe) + ExternalSensorCurves.getValue(cmuExtSensor2.getValue(), rawValueSensorTpe)
						 + ExternalSensorCurves.getValue(cmuExtSensor3.getValue(), rawValueSensorTpe) + ExternalSensorCurves.getValue(cmuExtSensor4.getValue(), rawValueSensorTpe)) / 4.0f; 

		
		cmuVacuumRaw.setValueAndUpdate(vacuumRaw);
		// Converts the value stored in cmuVacuumRaw rather than the local vacuumRaw.
		cmuVacuum.setValueAndUpdate(ExternalSensorCurves.getValue(cmuVacuumRaw.getValue(), sensorType));
	}

	
	/**
	 * Runs once a second from the timer thread, in this order: protocol mapping, handler restart,
	 * the active handler's loop, the checks, then the system-info schedule.
	 */
	public void autonomosLoop() {
		// The protocol is only rewritten when the on/off type changes, so a protocol set some
		// other way stays in place until the next type change.
		if (lastCompressorOnOfftype != compressorOnOffTypeParameter1.getValue()) {
			lastCompressorOnOfftype = compressorOnOffTypeParameter1.getValue();
			if (lastCompressorOnOfftype == CmuDefinitions.CompressorOnOffType.SUMITOMO_F70.value) {
				compressorSerialComParameter1.setValueAndUpdate(CmuDefinitions.CompressorSerialComProtocol.SUMITOMO.value);
			} 	
			else if (lastCompressorOnOfftype == CmuDefinitions.CompressorOnOffType.CRYOMECH.value) {
				compressorSerialComParameter1.setValueAndUpdate(CmuDefinitions.CompressorSerialComProtocol.CRYOMECH_SYCON_MULTIDROP.value);
			} 					
			else {
				compressorSerialComParameter1.setValueAndUpdate(CmuDefinitions.CompressorSerialComProtocol.NO_COM.value);
			}
		}
		
		/**
		 * restart compressor control if serial communication changed
		 */
		if (compressorSerialComParameter1.hasChangedValue()) {
			// Both handlers restart whatever the new protocol is. Clearing the change flag
			// afterwards stops the next tick from restarting them again.
			sumitomoCompressorComm1.restart();
			cryomechSMDPCompressorComm1.restart();
		
			compressorSerialComParameter1.resetParametersToDefault();
			compressorSerialComParameter1.clearChange();
		}
		
		
		// An unknown protocol value prints its message on every tick until the value changes.
		int com = compressorSerialComParameter1.getValue();
		if (com == CmuDefinitions.CompressorSerialComProtocol.SUMITOMO.value) {
			sumitomoCompressorComm1.loop();
		} else if (com == CmuDefinitions.CompressorSerialComProtocol.CRYOMECH_SYCON_MULTIDROP.value) {		
			cryomechSMDPCompressorComm1.loop();
		} else if (com != CmuDefinitions.CompressorSerialComProtocol.NO_COM.value) {
			BUtil.println("Unknown compressor protocol selected: " + com);
		}	

		// The checks run on every tick, after the compressor handler, whichever protocol is
		// selected.
		cfChecks.loop();
		
		/**
		 * read interesting BIS only from time to time
		 */
		updateSystemInfo();
	}
	
	
	/**
	 * Ticks 0 to 79 retry a non-forced update while system info is invalid, and tick 80 forces one
	 * if it is still invalid. After that, an update with forceUpdateIfChange runs whenever timer
	 * is a multiple of 3600. Example: timer 3600 triggers an update and becomes 3601. Timer 0 goes
	 * through the first branch, so the hourly branch never sees 0.
	 */
	private void updateSystemInfo() {
		
		if (timer < 80) {
			timer++;
			
			if (!systemInfo.isValid()) {
				updateSystemInfo(false, false);
			}
		} else if (timer == 80) {
			timer++;
			
			if (!systemInfo.isValid()) {
				updateSystemInfo(true, false);
			}
		} else if (timer % 3600 == 0) {	// every hour
			timer++;
			updateSystemInfo(false, true);
		} else {
			timer++;
		}
		
	}
	
	/**
	 * Reparses each board BIS whose change flag is set, or every board when forced. The flag is
	 * cleared before parsing, so a failed parse is not retried until the value changes again or a
	 * forced call comes. Only if something was reparsed and both board texts exist does it publish
	 * the default info, the JAC, IO and CCA texts together.
	 */
	private void updateSystemInfo(boolean forceUpdate, boolean forceUpdateIfChange) {
		
		boolean change = false;
	  	if (cmuIoBis.hasChangedValue() || forceUpdate) {
	  		cmuIoBis.clearChange();
	  		
	  		change = true;
	  		try {
				Bis cmuIoBisParsed = new Bis(cmuIoBis.getValue().getBytes());
			  	cmuIoBisInfo = "CMU IO Board: " + cmuIoBisParsed.productionGroup.getProductID() + " " + cmuIoBisParsed.nameGroup.getName() + "\n";
			  	cmuIoBisInfo += "ECL: " + cmuIoBisParsed.productionGroup.getECL() + "\n";
			  	cmuIoBisInfo += "Serial Number: " + cmuIoBisParsed.productionGroup.getSerialNumber() + "\n\n";
	     	} catch (Exception e){
	     		// On a non-forced failure it returns early, which also skips checking the CCA BIS
	     		// on this call.
	     		if (forceUpdate || forceUpdateIfChange) {
	     			cmuIoBisInfo = "Invalid CMU IO Board Bis:\n" + cmuIoBis.getValue() + "\n\n";	    	     			
	     		} else {
	     			return;
	     		}
		    }
		}
	  	
	  	if (cmuCcaBis.hasChangedValue() || forceUpdate) {
	  		cmuCcaBis.clearChange();
	  		
	  		change = true;
	  		try {
	  			Bis cmuCcaBisParsed = new Bis(cmuCcaBis.getValue().getBytes());
	  			cmuCcaInfo ="CMU CCA: " + cmuCcaBisParsed.productionGroup.getProductID() + " " + cmuCcaBisParsed.nameGroup.getName() + "\n";
	  			cmuCcaInfo += "ECL: " + cmuCcaBisParsed.productionGroup.getECL() + "\n";
	  			cmuCcaInfo += "Serial Number: " + cmuCcaBisParsed.productionGroup.getSerialNumber() + "\n\n";
	  		} catch (Exception e) {
	  			// Like the IO board, the raw CCA text is written on a forced or hourly call. On
	  			// any other call a CCA parse failure returns before publishing, leaving the
	  			// previous system info in place.
	  			if (forceUpdate || forceUpdateIfChange) {
	  				cmuCcaInfo = "Invalid CMU CCA Bis:\n" + cmuCcaBis.getValue() + "\n\n";
	  			} else {
	  				return;
	  			}
	     	} 
	    }
	  	
	  	// Requiring both texts means a board that has never parsed or fallen back keeps the system
	  	// info unpublished.
	  	if (change && (cmuIoBisInfo != null) && (cmuCcaInfo != null)) {
		  	String info = systemInfo.getDefaultValue() + "\n\n";
		  	info += jacBisInfo;
		  	info += cmuIoBisInfo;
		  	info += cmuCcaInfo;
	
		  	System.out.println(info);
		  	systemInfo.setValidValue(info);
	  	}
	  	
	}
	
	/**
	 * Each name must resolve in the configuration; what registerParameterForReset does with the
	 * result is up to ResetToDefaultParameter.
	 */
	private void setParametersToReset(Configuration config) {
		resetLimitsToDefault.registerParameterForReset(config.getParameter("CMU_CF_VACUUM_LIMIT_MAX"));

		resetLimitsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN"));
		resetLimitsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX"));
			
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_CMU_CONNECTION_MISSING_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_VACUUM_MISSING_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_VACUUM_LIMIT_MAX_TIMEOUT"));
		
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_CCA_CONNECTION_MISSING_TIMEOUT"));

		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_OFF_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_FLOW_MISSING_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_TEMP_MISSING_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_COMPRESSOR_FLOW_TEMP_LIMIT_TIMEOUT"));
		
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_TIMEOUT"));
		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT"));

		resetTimeoutsToDefault.registerParameterForReset(config.getParameter("CMU_CF_MICS_CONNECTION_MISSING_TIMEOUT"));

	}
	
	/**
	 * The firmware-download notice is only passed on to the checks; the compressor handlers are
	 * not told.
	 */
	@Override
	public void onBfbFirmwareDownload() {
		cfChecks.onBfbFirmwareDownload();	
	}
	
}
