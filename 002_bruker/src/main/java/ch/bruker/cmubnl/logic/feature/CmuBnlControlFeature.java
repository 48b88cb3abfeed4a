/*
 * Combines the BNL pressure regulator and the BNL checks into one feature, and builds the system
 * info text from board identification data. The constructor builds both sub-objects. initialize
 * sets logging and display options on shared parameters, parses the JAC BIS once, initializes both
 * sub-objects and starts a timer. After that, two paths run. loop, which is called from outside,
 * refreshes the parameter histories and runs the regulator. The timer task runs the checks and the
 * board info refresh. initialize must run before either path, because it fills the fields that
 * both of them use.
 */
package ch.bruker.cmubnl.logic.feature;

import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.cmubnl.logic.feature.checks.CmuBnlChecks;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacBis;
import ch.bruker.jac.config.JacBisParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SystemInfoParameter;
import ch.bruker.jac.hal.JacBfbBisParameter;
import ch.bruker.jac.logic.BTimer;
import ch.bruker.jac.logic.parameterHistory.ParameterHistory;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;
import ch.bruker.util.email.EmailSender;

import java.util.TimerTask;

public class CmuBnlControlFeature implements FeatureIfc {
	
	/**
	 * Counts runs of the timer task, so that updateSystemInfo can tell the startup phase from the
	 * periodic refreshes.
	 */
	private int timer = 0;
	
	/**
	 * Text blocks joined into the system info. The three board blocks stay null until they are
	 * first parsed or forced, and nothing is published until all three exist.
	 */
	private String jacBisInfo;
	private String cmuIoBisInfo;
	private String cmuCcaInfo;
	private String ln2SensorInfo;
	private SystemInfoParameter systemInfo;
	private JacBisParameter jacBis;
	private JacBfbBisParameter cmuIoBis;
	private JacBfbBisParameter cmuCcaBis;
	private JacBfbBisParameter ln2SensorBis;
	private Int32Parameter heaterPwmFrequency;
	
	CmuBnlPressureRegulator pressureRegulator;
	CmuBnlChecks bnlChecks;
	
	public CmuBnlControlFeature(Configuration config, EmailSender emailSender) {		
		pressureRegulator = new CmuBnlPressureRegulator(config);
		bnlChecks = new CmuBnlChecks(config, emailSender);
		heaterPwmFrequency = (Int32Parameter)config.getParameter("CMU_HEATER_PWM_FREQUENCY");
	}
	
	@Override
	public void initialize(Configuration config) {	
		BUtil.println("CmuBnlControlFeature initialize");
		config.getParameter("CMU_PT100_TEMPERATURE0").setDisplayedName("Cooler temperature");
		config.getParameter("CMU_PT100_TEMPERATURE0").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		FloatParameter n2P = (FloatParameter)config.getParameter("CMU_N2PRESSURE");
		n2P.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		n2P.setDefaultSelectedOnGui(true);		
		n2P.setDisplayedRange(0.0f, 20.0f);
		
		config.getParameter("CMU_CONTROLLER0_HEATER1_PWM").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_CONTROLLER0_HEATER0_PWM").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_BUZZER_ON").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);		
		
		config.getParameter("CMU_COMPRESSOR_STATE").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);		
		config.getParameter("CMU_COMPRESSOR_FLOW").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_N2_LEVEL").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_ROOM_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		
		systemInfo = (SystemInfoParameter)config.getParameter("JAC_SYSTEM_INFO");
		
		jacBis = (JacBisParameter)config.getParameter("JAC_BIS");
		try {
			// The JAC BIS is parsed only here. If parsing throws, the raw parameter value is kept,
			// so the system info still has a JAC block.
			JacBis jacBisParsed = new JacBis(jacBis.getValue().getBytes());
			jacBisInfo = "Jac: " + jacBisParsed.productionGroup.getProductID() + " " + jacBisParsed.nameGroup.getName() + "\n"; 
			jacBisInfo += "ECL: " + jacBisParsed.productionGroup.getECL() + "\n";  			
			jacBisInfo += "Serial Number: " + jacBisParsed.productionGroup.getSerialNumber() + "\n\n";
		} catch (Exception e) {
			jacBisInfo = "Invalid JAC Bis:\n" + jacBis.getValue() + "\n\n";
		}
		
		cmuIoBis = (JacBfbBisParameter)config.getParameter("CMU_IO_BOARD_BIS");
		cmuCcaBis = (JacBfbBisParameter)config.getParameter("CMU_CCA_BIS");
		ln2SensorBis = (JacBfbBisParameter)config.getParameter("CMU_LN2_LEVEL_SENOSR_BIS");
		
		pressureRegulator.initialize(config);	
		bnlChecks.initialize(config);
		
		// Sets the heater PWM frequency parameter to a fixed 50 on every initialize, after both
		// sub-objects are initialized.
		heaterPwmFrequency.setValue(50);
		
		// The task first runs 5000 ms after scheduling and then every 1000 ms, calling
		// autonomosLoop each time.
		BTimer timer = new BTimer("CmuBnlControlFeature Check", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Exceptions are printed and swallowed inside run, so none of them leaves the
				// task.
				try {
					autonomosLoop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}, 5000, 1000);
	}

	@Override
	public synchronized void loop() {
		ParameterHistory.updateAllHistories();
		pressureRegulator.loop();
	}
	
	/**
	 * Runs on the timer thread once per scheduled run: the checks first, then the board info
	 * refresh.
	 */
	public void autonomosLoop() {
		bnlChecks.loop();
		updateSystemInfo();
	}
	
	// polls the board info during startup, afterwards refreshes it every 3600 ticks
	private void updateSystemInfo() {
		// Runs 1 to 80 retry a plain parse while the info is invalid. Run 81 forces one update if
		// the info is still invalid. After that, the periodic call fires whenever the counter is a
		// multiple of 3600, for example at 3600 and 7200.
		if(timer < 80) {
			++timer;
			if(!systemInfo.isValid()) {
				updateSystemInfo(false, false);
			}
		} else if (timer == 80) {
			++timer;
			if(!systemInfo.isValid()) {
				updateSystemInfo(true, false);
			}
		} else {
			++timer;
			if (timer % 3600 == 0) {
				updateSystemInfo(false, true);
			}
		}
	}
	
	/**
	 * A plain retry whose parse fails returns early, so the later boards are not checked and
	 * nothing is published on that tick. forceUpdate reparses every board. forceUpdateIfChange
	 * alone reparses only boards that report a changed value, and a failed parse then stores the
	 * raw text.
	 */
	private void updateSystemInfo(boolean forceUpdate, boolean forceUpdateIfChange) {
		boolean change = false;		
		if(cmuIoBis.hasChangedValue() || forceUpdate) {
			change = true;
			try {
				Bis cmuIoBisParsed = new Bis(cmuIoBis.getValue().getBytes());
				cmuIoBisInfo = "CMU IO Board: " + cmuIoBisParsed.productionGroup.getProductID() + " " + cmuIoBisParsed.nameGroup.getName() + "\n"; 
				cmuIoBisInfo += "ECL: " + cmuIoBisParsed.productionGroup.getECL() + "\n";  			
				cmuIoBisInfo += "Serial Number: " + cmuIoBisParsed.productionGroup.getSerialNumber() + "\n\n";
			} catch (Exception e) {
				if(!forceUpdate && !forceUpdateIfChange)
					return;
				cmuIoBisInfo = "Invalid CMU IO Board Bis:\n" + cmuIoBis.getValue() + "\n\n";
			}
		}
		
		if(cmuCcaBis.hasChangedValue() || forceUpdate) {
			change = true;
			try {
				Bis cmuCcaBisParsed = new Bis(cmuCcaBis.getValue().getBytes());
				cmuCcaInfo = "CMU CCA: " + cmuCcaBisParsed.productionGroup.getProductID() + " " + cmuCcaBisParsed.nameGroup.getName() + "\n"; 
				cmuCcaInfo += "ECL: " + cmuCcaBisParsed.productionGroup.getECL() + "\n";  			
				cmuCcaInfo += "Serial Number: " + cmuCcaBisParsed.productionGroup.getSerialNumber() + "\n\n";
			} catch (Exception e) {
				// On a plain retry, keep the old text and try again on a later tick. Forced and
				// periodic calls store the raw text.
				if(!forceUpdate && !forceUpdateIfChange)
					return;
				cmuCcaInfo = "Invalid CMU CCA Bis:\n" + cmuCcaBis.getValue() + "\n\n";
			}
		}
		
		if(ln2SensorBis.hasChangedValue() || forceUpdate) {
			change = true;
			try {
				Bis ln2SensorBisParsed = new Bis(ln2SensorBis.getValue().getBytes());
				ln2SensorInfo = "Ln2 Level Sensor: " + ln2SensorBisParsed.productionGroup.getProductID() + " " + ln2SensorBisParsed.nameGroup.getName() + "\n"; 
				ln2SensorInfo += "ECL: " + ln2SensorBisParsed.productionGroup.getECL() + "\n";  			
				ln2SensorInfo += "Serial Number: " + ln2SensorBisParsed.productionGroup.getSerialNumber() + "\n\n";
			} catch (Exception e) {
				if(!forceUpdate && !forceUpdateIfChange)
					return;
				ln2SensorInfo = "Invalid Ln2 Level Sensor Bis:\n" + ln2SensorBis.getValue() + "\n\n";
			}
		}
		
		// Publishes only when some board was processed and all three board texts exist. For
		// example, if the CCA never parses on plain retries, nothing is published until the forced
		// run stores its raw text.
		if(change && cmuIoBisInfo != null && cmuCcaInfo != null && ln2SensorInfo != null) {
			String info = systemInfo.getDefaultValue() + "\n\n";
			info += jacBisInfo;
			info += cmuIoBisInfo;
			info += cmuCcaInfo;
			info += ln2SensorInfo;
			System.out.println(info);
			systemInfo.setValidValue(info);
		}
	}

	@Override
	public void onBfbFirmwareDownload() {
		// Forwards the firmware download event to both sub-objects.
		pressureRegulator.onBfbFirmwareDownload();
		bnlChecks.onBfbFirmwareDownload();
	}
}
