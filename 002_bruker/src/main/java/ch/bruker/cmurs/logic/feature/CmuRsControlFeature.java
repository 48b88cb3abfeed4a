/*
 * Adds RS-specific behaviour to the CMU controller: initialize passes the configuration to
 * CmuRsChecks, sets how several CMU parameters are logged, reads the JAC BIS once and starts a
 * background timer. Each tick of the timer calls autonomosLoop, which runs the checks and then
 * maintains the JAC_SYSTEM_INFO text. That text joins the parameter's default value with summaries
 * of the JAC, CMU IO board and CMU CCA BIS records. The parameter fields are assigned before the
 * timer is scheduled because every tick reads them.
 */
package ch.bruker.cmurs.logic.feature;

import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmurs.logic.feature.checks.CmuRsChecks;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.JacBis;
import ch.bruker.jac.config.JacBisParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SystemInfoParameter;
import ch.bruker.jac.hal.JacBfbBisParameter;
import ch.bruker.jac.logic.BTimer;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;
import ch.bruker.util.email.EmailSender;

import java.util.TimerTask;

public class CmuRsControlFeature extends AbstractFeature {
	CmuRsChecks rsChecks;

	/*
	 * counts autonomous loop calls (one per second) to schedule system info updates
	 */
	private int timer = 0;

	/**
	 * Summary blocks, each ending in a blank line so they can be joined one after another.
	 */
	private String jacBisInfo;
	private String cmuIoBisInfo;
	private String cmuCcaInfo;

	private SystemInfoParameter systemInfo;
	private JacBisParameter jacBis;
	private JacBfbBisParameter cmuIoBis;
	private JacBfbBisParameter cmuCcaBis;

	public CmuRsControlFeature(Configuration config, EmailSender emailSender) {
		super(config);
		rsChecks = new CmuRsChecks(config, emailSender);
	}

	@Override
	public void initialize(Configuration config) {
		BUtil.println("CmuRsControlFeature initialize");

		rsChecks.initialize(config);

		// Adjust default system configuration
		config.getParameter("CMU_PT100_TEMPERATURE0").setDisplayedName("CMU Mag RS temperature");
		config.getParameter("CMU_PT100_TEMPERATURE0")
				.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_PT100_TEMPERATURE0").setDefaultSelectedOnGui(true);
		config.getParameter("CMU_BUZZER_ON")
				.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_STATE")
				.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_FLOW")
				.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_TEMP")
				.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
		config.getParameter("CMU_COMPRESSOR_ROOM_TEMP")
				.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);

		systemInfo = (SystemInfoParameter) config
				.getParameter("JAC_SYSTEM_INFO");

		jacBis = (JacBisParameter) config.getParameter("JAC_BIS");
		try {
			// Parsed only once here; if parsing fails, the raw value is stored instead, so the
			// summary still gets a JAC part.
			JacBis jacBisParsed = new JacBis(jacBis.getValue().getBytes());
			jacBisInfo = "Jac: " + jacBisParsed.productionGroup.getProductID() + " " + jacBisParsed.nameGroup.getName() + "\n";
			jacBisInfo += "ECL: " + jacBisParsed.productionGroup.getECL() + "\n";
			jacBisInfo += "Serial Number: " + jacBisParsed.productionGroup.getSerialNumber() + "\n\n";
		} catch (Exception e) {
			jacBisInfo = "Invalid JAC Bis:\n" + jacBis.getValue() + "\n\n";
		}
		
		cmuIoBis  = (JacBfbBisParameter) config.getParameter("CMU_IO_BOARD_BIS");
		cmuCcaBis = (JacBfbBisParameter) config.getParameter("CMU_CCA_BIS");
		
		// run the autonomous loop once a second
		BTimer timer = new BTimer("CmuRsControlFeature Check", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Exceptions are caught and printed inside the task instead of being thrown out of
				// run().
				try {
					autonomosLoop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 5000, 1000);
		
	}

	/**
	 * Left empty; the periodic work runs from the timer in autonomosLoop.
	 */
	@Override
	public synchronized void loop() {

	}

	public void autonomosLoop() {
		rsChecks.loop();
		
		updateSystemInfo();
	}
	
	/* 
	 * Retries the system info until valid during the first 80 calls,
	 * forces it once at call 80, then checks for changes once an hour
	 */
	private void updateSystemInfo() {
		// Calls 1 to 80 retry without forcing while the info is invalid, and call 81 (timer == 80)
		// forces a rebuild if it is still invalid. After that, timer hits 3600, 7200 and so on, so
		// a change-driven rebuild runs every 3600 calls, about hourly at one call per second.
		if(timer < 80 ){
			timer++;
			if(!systemInfo.isValid()) {
				updateSystemInfo(false,false);
			}
		} else if (timer == 80) {
			timer++;
			if(!systemInfo.isValid()) {
				updateSystemInfo(true,false);
			}
		} else {
			timer++;
			if (timer % 3600 == 0) { // once an hour check for update of systemInfo
				updateSystemInfo(false,true);
			}
		}
	}

	private void updateSystemInfo(boolean forceUpdate, boolean forceUpdateIfChange) {
		boolean change = false;
		
		// A board is parsed again when its value changed or when the update is forced.
		if(cmuIoBis.hasChangedValue() || forceUpdate) {
			change = true;
			try {
				Bis cmuIoBisParsed = new Bis(cmuIoBis.getValue().getBytes());
				cmuIoBisInfo = "CMU IO Board: " + cmuIoBisParsed.productionGroup.getProductID() + " " + cmuIoBisParsed.nameGroup.getName() + "\n";
				cmuIoBisInfo += "ECL: " + cmuIoBisParsed.productionGroup.getECL() + "\n";
				cmuIoBisInfo += "Serial Number: " + cmuIoBisParsed.productionGroup.getSerialNumber() + "\n\n";
			} catch (Exception e) {
				// With neither flag set, a parse failure returns at once, so nothing is published
				// and the CCA block is not reached on this call.
				if(!forceUpdate && !forceUpdateIfChange) return;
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
				if(!forceUpdate && !forceUpdateIfChange) return;
				cmuCcaInfo = "Invalid CMU CCA Bis:\n" + cmuCcaBis.getValue() + "\n\n";
			}
		}
		
		// Publishing waits until both board summaries exist; until then systemInfo is not written.
		if(change && cmuIoBisInfo != null && cmuCcaInfo != null) {
			String info = systemInfo.getDefaultValue() + "\n\n";
			info += jacBisInfo;
			info += cmuIoBisInfo;
			info += cmuCcaInfo;
			System.out.println(info);
			systemInfo.setValidValue(info);
		}		
	}

	@Override
	public void onBfbFirmwareDownload() {
		rsChecks.onBfbFirmwareDownload();
	}
}
