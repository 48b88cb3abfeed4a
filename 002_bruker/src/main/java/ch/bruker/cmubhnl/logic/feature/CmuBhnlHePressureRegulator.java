/*
 * Runs a helium pressure control loop that drives one heater through a PWM duty output. The
 * constructor registers the tunable parameters in the configuration and builds a smoothed pressure
 * value from the raw pressure parameter. initialize then wires the PID controller to that smoothed
 * value and looks up the PWM output. It also initializes the altitude parameter. Calls must go
 * constructor, initialize, then loop, because loop uses fields that only initialize sets. On each
 * loop the code derives the power limit from the heater resistance, updates the filter, runs the
 * PID, clamps the power in mW and converts it to a duty percentage.
 */
package ch.bruker.cmubhnl.logic.feature;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.logic.parameterHistory.BooleanHistory;
import ch.bruker.jac.logic.parameterHistory.FloatHistory;
import ch.bruker.jac.logic.pidController.PIDControllerV2;

public final class CmuBhnlHePressureRegulator implements FeatureIfc {
	// inputs
	FloatParameter cmuHePressureUnfiltered;
	/**
	 * Number of upcoming loop cycles that copy the raw pressure straight into the filtered value
	 * instead of averaging; starts at 0, so filtering begins on the first cycle.
	 */
	int restartCmuHePressureFilteriCnt = 0;
	/**
	 * Registered as CMU_ALTITUDE in the constructor and initialized in initialize.
	 */
	AltitudeAboveSeaLevel altitude = new AltitudeAboveSeaLevel();

	// outputs
	FloatParameter cmuHePressureFiltered;
	/**
	 * Averaging weight N of the exponential filter in loop; larger values smooth more but respond
	 * more slowly.
	 */
	SimpleInt32Parameter cmuHePressureFilterConst;

	// pressure controller
	private BooleanHistory pco1Enabled;// enabled
	private FloatHistory pco1Setpoint;
	private FloatHistory pco1Kp;
	private FloatHistory pco1Ti;
	private FloatHistory pco1Td;
	private FloatHistory outputPower;
	/**
	 * Rewritten by loop from the heater resistance, so its default is only used until the first
	 * cycle.
	 */
	private FloatHistory pco1MaxOutput;
	private FloatHistory pco1MinOutput;
	/**
	 * Feeds both the power limit and the PWM duty conversion, so changing it moves both.
	 */
	private SimpleFloatParameter pco1HeaterResistance;
	private FloatParameter cmuPwmHeater1Regulation;
	/**
	 * Heater power in mW after clamping to the maximum; this is what getHeaterPower reports and
	 * what is converted to PWM.
	 */
	private FloatHistory cmuHeater1RegulationMilliWatt;
	PIDControllerV2  pressureController;

	public CmuBhnlHePressureRegulator(final Configuration config) {
		altitude.setLogHeaderInfo(CmuGuiGroupDefinitions.BhnlSettings.getGroupName(),                                                                                    
				CmuGuiGroupDefinitions.BhnlSettings.CMU_ALTITUDE.ordinal()); 
		config.addParameter("CMU_ALTITUDE",altitude, "Altitude", "m.a.s.l.");

		pco1Enabled = new BooleanHistory(new SimpleBooleanParameter(true, "enabled", "disabled", ParameterStorageClass.VOLATILE,
				ParameterAccessLevel.PAR_PROTECTED));
		pco1Enabled.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_ENABLED.ordinal());
		config.addParameter("CMU_CONTROLLER1_ENABLED", pco1Enabled.getParameter(), "HePCo enable", "");

		// Default is 1026.1 mbar; the accepted range is 700 to 1200.
		pco1Setpoint = new FloatHistory(
				new SimpleFloatParameter(1023.8f+2.3f, 700f, 1200f, 0.1f, ParameterStorageClass.NON_VOLATILE, ".1",
						ParameterAccessLevel.PAR_PROTECTED),2);
		pco1Setpoint.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_SETPOINT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER1_SETPOINT", pco1Setpoint.getParameter(), "HePCo setpoint", "mbar");

		pco1Kp = new FloatHistory(new SimpleFloatParameter(4f, 0f, 1000f, 0.1f, ParameterStorageClass.NON_VOLATILE, ".1",
				ParameterAccessLevel.PAR_PROTECTED));
		pco1Kp.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_P.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER1_P", pco1Kp.getParameter(), "HePCo P", "mW/mbar");

		pco1Ti = new FloatHistory(new SimpleFloatParameter(60f, 0f, 1000f, 0.01f, ParameterStorageClass.NON_VOLATILE, ".1",
				ParameterAccessLevel.PAR_PROTECTED));
		pco1Ti.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_I.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER1_I", pco1Ti.getParameter(), "HePCo I", "s");

		pco1Td = new FloatHistory(new SimpleFloatParameter(2f, 0f, 100f, 0.01f, ParameterStorageClass.NON_VOLATILE, ".1",
				ParameterAccessLevel.PAR_PROTECTED));
		pco1Td.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_D.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER1_D", pco1Td.getParameter(), "HePCo D", "s");

		// Default 1225 mW equals the loop's limit at the default 470 Ohm: 576000 / 470 is about
		// 1225.5.
		pco1MaxOutput = new FloatHistory(
				new SimpleFloatParameter(1225f, 0f, 2000f, 0.0001f, ParameterStorageClass.VOLATILE, ".1",
						ParameterAccessLevel.PAR_PROTECTED));
		pco1MinOutput = new FloatHistory(
				new SimpleFloatParameter(0f, 0f, 2000f, 0.0001f, ParameterStorageClass.VOLATILE, ".1",
						ParameterAccessLevel.PAR_PROTECTED));

		outputPower = new FloatHistory(
				new SimpleFloatParameter(0f, 0f, 2000f, 0.1f, ParameterStorageClass.VOLATILE, ".1",
						ParameterAccessLevel.PAR_PROTECTED));
		outputPower.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_HEATER_TOTAL_W.ordinal());
		config.addParameter("CMU_CONTROLLER1_HEATER_TOTAL_MW", outputPower.getParameter(), "HePCo total heater power", "mW");
		outputPower.getParameter().setDefaultSelectedOnGui(true);

		// The raw pressure parameter must already be registered before this constructor runs; a
		// null result fails on the next line, and a parameter of another type fails the cast.
		cmuHePressureUnfiltered = (FloatParameter)config.getParameter("CMU_HE_PRESSURE_UNFILTERED"); 
		// Takes its default, min and max from the raw parameter so both values share one range.
		cmuHePressureFiltered = new SensorValueFloatParameter(cmuHePressureUnfiltered.getDefaultValue(), cmuHePressureUnfiltered.getMin(), cmuHePressureUnfiltered.getMax(), 0.01f,
				ParameterStorageClass.VOLATILE, "5.2",
				ParameterAccessLevel.PAR_READ_ONLY);
		cmuHePressureFiltered.setDisplayedNameAndUnit("He Pressure", "mbar");
		cmuHePressureFiltered.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
				CmuGuiGroupDefinitions.Sensors.CMU_HE_PRESSURE_FILTERED.ordinal());
		cmuHePressureFiltered.setDefaultSelectedOnGui(true);
		cmuHePressureFiltered.setDisplayedRange(900, 1100);
		config.addParameter("CMU_HE_PRESSURE", cmuHePressureFiltered);

		// The PID reads this wrapper, so it regulates on the smoothed pressure and not the raw
		// one.
		cmuHePressureFilteredHist = new FloatHistory(cmuHePressureFiltered);

		// Default 10, range 1 to 100; with 1 the filter formula reduces to the raw value.
		cmuHePressureFilterConst = new SimpleInt32Parameter(10, 1, 100, 1, ParameterStorageClass.NON_VOLATILE, "", 
				ParameterAccessLevel.PAR_PROTECTED);
		cmuHePressureFilterConst.setDisplayedName("Filter constant");
		config.addParameter("CMU_HE_PRESSURE_FILTER_CONST", cmuHePressureFilterConst);
		
		pco1HeaterResistance = new SimpleFloatParameter(470, 0f, 1000f, 0.1f, ParameterStorageClass.NON_VOLATILE, ".1",
				ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_CONTROLLER1_HEATER_RESISTANCE", pco1HeaterResistance, "Heater resistance", "Ohm");

		FloatParameter cmuHeater1RegulationMilliWattParam = new SimpleFloatParameter(0, 0f, 2000f, 0.1f,
				ParameterStorageClass.VOLATILE, ".1", ParameterAccessLevel.PAR_PROTECTED);
		cmuHeater1RegulationMilliWattParam.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER1_0.getName() + " mW", "mW");
		cmuHeater1RegulationMilliWattParam.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
				CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_HEATER_0_W.ordinal());
		config.addParameter("CMU_CONTROLLER1_HEATER0_MW", cmuHeater1RegulationMilliWattParam);
		// The history wraps whatever the configuration returns under the name just registered.
		this.cmuHeater1RegulationMilliWatt = new FloatHistory((FloatParameter)config.getParameter("CMU_CONTROLLER1_HEATER0_MW"));

	}



	/**
	 * Must run after every parameter used here has been registered, and before the first loop.
	 */
	@Override
	public void initialize(final Configuration config) {

		// pressure controller
		pressureController = new PIDControllerV2(this.pco1Enabled, this.cmuHePressureFilteredHist, this.pco1Setpoint,
				this.outputPower,
				pco1Kp, pco1Ti, pco1Td,
				this.pco1MinOutput,
				this.pco1MaxOutput, null);

		altitude.initialize(config);
		
	 	// Fetched here rather than in the constructor; loop writes the duty to it.
	 	this.cmuPwmHeater1Regulation = (FloatParameter)config.getParameter("CMU_CONTROLLER1_HEATER0_PWM");
	}


	@Override
	public synchronized void loop() {
		//===== calculate constraints
		float maxPower;
		// changing the max power , based on the 24V power supply.
		maxPower = Math.min(24000, 576000/pco1HeaterResistance.getValue());
		// A 0.1 mW band around the current limit avoids rewriting it on every cycle when it is
		// already close.
		if((maxPower+0.1f) < pco1MaxOutput.getValue()||(maxPower-0.1f) > pco1MaxOutput.getValue() ) {
			pco1MaxOutput.setValueBestEffort(maxPower);
		}

		//===== Calculate filtered pressure (remove high frequent noise)
		float f = cmuHePressureFiltered.getValue();
		// A NaN or infinite value would otherwise persist forever through the averaging, so it
		// triggers a restart.
		if ((Float.isInfinite(f))||(Float.isNaN(f))) {
			restartCmuHePressureFilteriCnt = 2;
		}
		// During a restart, this cycle and the next copy the raw value, reseeding the filter from
		// a finite reading.
		if (restartCmuHePressureFilteriCnt > 0) {
			restartCmuHePressureFilteriCnt--;
			cmuHePressureFiltered.setValueAndUpdate(cmuHePressureUnfiltered.getValue());

		} else {
			// Exponential average (raw + (N-1) * filtered) / N; with N = 10, raw 1000 and filtered
			// 990 the result is (1000 + 9 * 990) / 10 = 991.
			cmuHePressureFiltered.setValueAndUpdate((float)(1./cmuHePressureFilterConst.getValue()*(cmuHePressureUnfiltered.getValue()+(cmuHePressureFilterConst.getValue()-1.0)*cmuHePressureFiltered.getValue())));
		}

		//===== calculate the controller output
		pressureController.calculateOutput();

		//===== limit the heater power to the maximum output
		float residualOutput = outputPower.getValue(); 
		float max = pco1MaxOutput.getValue();
		// Caps the demand at the current limit; for example a demand of 1300 mW with a limit of
		// 1225.5 mW is written as 1225.5 mW.
		this.cmuHeater1RegulationMilliWatt.getParameter().setValueBestEffort(Math.min(residualOutput, max));

		// PWM duty in percent of the full power at 24V
		this.cmuPwmHeater1Regulation.setValueBestEffort(this.cmuHeater1RegulationMilliWatt.getValue() * this.pco1HeaterResistance.getValue() * 1e2f / 576e3f);
	}

	@Override
	public void onBfbFirmwareDownload() {
	}


	
	/** This function return the heater power.
	 * @return power in mW. Between 0mW and pco1MaxOutput
	 */
	public synchronized float getHeaterPower(){
		// Synchronized with loop, so it waits while a cycle is running and returns the clamped
		// value it wrote.
		return this.cmuHeater1RegulationMilliWatt.getValue(); 
	}


	// inputs
	private FloatHistory cmuHePressureFilteredHist;
}
