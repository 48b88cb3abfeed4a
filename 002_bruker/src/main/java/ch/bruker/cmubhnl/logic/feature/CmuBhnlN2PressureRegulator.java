/*
 * Runs a nitrogen pressure control loop that splits its heating demand across two heaters driven
 * by PWM duty outputs. The constructor registers the controller parameters and wraps the pressure
 * parameter, which must already exist in the configuration. initialize builds the PID controller
 * and looks up the two PWM outputs and a temperature sensor with its state. So initialize must run
 * before loop. Each loop derives the power limit from the heater resistance and forces zero power
 * while the sensor reports OK above 280; otherwise it runs the PID. It fills the regulation heater
 * first, gives any remainder to the boost heater, and converts each share to a duty percentage.
 */
package ch.bruker.cmubhnl.logic.feature;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.logic.parameterHistory.BooleanHistory;
import ch.bruker.jac.logic.parameterHistory.FloatHistory;
import ch.bruker.jac.logic.pidController.PIDControllerV2;

public class CmuBhnlN2PressureRegulator implements FeatureIfc {
	// inputs
	private FloatHistory cmuN2Pressure;

	// pressure controller
	private BooleanHistory pco0Enabled;// enabled
	/**
	 * Range is -200 to 200 mbar, with a default of 7.
	 */
	private FloatHistory pco0Setpoint;
	private FloatHistory pco0Kp;
	private FloatHistory pco0Ti;
	private FloatHistory pco0Td;
	private FloatHistory outputPower;
	/**
	 * Total limit for both heaters together; loop rewrites it, and each heater may take half.
	 */
	private FloatHistory pco0MaxOutput;
	private FloatHistory pco0MinOutput;
	/**
	 * Used both for the power limit and for converting watts to duty.
	 */
	private SimpleFloatParameter pco0HeaterResistance;
	private FloatParameter cmuPwmHeater0Regulation;
	/**
	 * Receives the duty for the second heater, which only gets power once the regulation heater is
	 * at its half-limit.
	 */
	private FloatParameter cmuPwmHeater0Boost;
	private FloatHistory cmuHeater0BoostWatt;
	/**
	 * Power in W assigned to the first heater, limited to half the total limit.
	 */
	private FloatHistory cmuHeater0RegulationWatt;
	PIDControllerV2 pressureController;
	
	/**
	 * Sensor state checked in loop; the 280 threshold only applies while this equals the OK state.
	 */
	EnumParameter coolerTempState;
	FloatParameter coolerTemp;

	public CmuBhnlN2PressureRegulator(Configuration config) {

		// ================================================================================
		// Controller 0: pressure controller parameters
		// ================================================================================
		pco0Enabled = new BooleanHistory(new SimpleBooleanParameter(true, "enabled", "disabled", ParameterStorageClass.VOLATILE,
				ParameterAccessLevel.PAR_PROTECTED));
		pco0Enabled.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_ENABLED.ordinal());
		config.addParameter("CMU_CONTROLLER0_ENABLED", pco0Enabled.getParameter(), "PCo enable", "");


		pco0Setpoint = new  FloatHistory(
				new SimpleFloatParameter(7f, -200f, 200f, 0.01f, ParameterStorageClass.NON_VOLATILE, ".2",ParameterAccessLevel.PAR_PROTECTED),2);
		pco0Setpoint.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_SETPOINT.ordinal(),ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_SETPOINT", pco0Setpoint.getParameter(), "PCo setpoint", "mbar");

		pco0Kp = new FloatHistory(new SimpleFloatParameter(4f, 0f, 100f, 0.001f, ParameterStorageClass.NON_VOLATILE, ".3",
				ParameterAccessLevel.PAR_PROTECTED));
		pco0Kp.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_P.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_P", pco0Kp.getParameter(), "PCo P", "W/mbar");

		pco0Ti = new FloatHistory(new SimpleFloatParameter(60f, 0f, 1000f, 0.01f, ParameterStorageClass.NON_VOLATILE, ".2",
				ParameterAccessLevel.PAR_PROTECTED));
		pco0Ti.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_I.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_I", pco0Ti.getParameter(), "PCo I", "s");

		pco0Td = new FloatHistory(new SimpleFloatParameter(2f, 0f, 100f, 0.01f, ParameterStorageClass.NON_VOLATILE, ".2", 
				ParameterAccessLevel.PAR_PROTECTED));
		pco0Td.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_D.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_D", pco0Td.getParameter(), "PCo D", "s");

		// Default 48 W matches the loop's value at the default 23 Ohm: 576 / 23 is about 25.04,
		// capped to 24, then doubled.
		pco0MaxOutput = new FloatHistory(new SimpleFloatParameter(48f, 0f, 1000f, 0.1f, ParameterStorageClass.VOLATILE, ".1", 
				ParameterAccessLevel.PAR_PROTECTED));
		pco0MinOutput = new FloatHistory(new SimpleFloatParameter(0f, 0f, 1000f, 0.1f, ParameterStorageClass.VOLATILE, ".2", 
				ParameterAccessLevel.PAR_PROTECTED));

		// The PID writes the total demand in W here, in a range of 0 to 60.
		outputPower = new FloatHistory(new SimpleFloatParameter(0f, 0f, 60f, 0.1f, ParameterStorageClass.VOLATILE, ".1", 
				ParameterAccessLevel.PAR_PROTECTED));
		outputPower.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_TOTAL_W.ordinal());
		config.addParameter("CMU_CONTROLLER0_HEATER_TOTAL_W", outputPower.getParameter(), "PCo total heater power", "W");
		outputPower.getParameter().setDefaultSelectedOnGui(true);

		// Needs the pressure parameter to be registered earlier; a null result or a parameter of
		// another type fails here.
		cmuN2Pressure =  new FloatHistory((FloatParameter) config.getParameter("CMU_N2PRESSURE"));

		pco0HeaterResistance = new SimpleFloatParameter(23f, 0f, 1000f, 0.1f, ParameterStorageClass.NON_VOLATILE, ".1", 
				ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_CONTROLLER0_HEATER_RESISTANCE", pco0HeaterResistance, "Heater resistance", "Ohm");

		// Boost share in W; loop sets it to whatever the regulation heater cannot take.
		FloatParameter cmuHeater0BoostWattParam = new SimpleFloatParameter(0, 0f, 30f, 0.1f, ParameterStorageClass.VOLATILE, "2.1", ParameterAccessLevel.PAR_PROTECTED);
		cmuHeater0BoostWattParam.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER0_1.getName() + " W", "W");
		cmuHeater0BoostWattParam.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_1_W.ordinal());
		config.addParameter("CMU_CONTROLLER0_HEATER1_W", cmuHeater0BoostWattParam);
		this.cmuHeater0BoostWatt =  new FloatHistory(cmuHeater0BoostWattParam);

		FloatParameter cmuHeater0RegulationWattParam = new SimpleFloatParameter(0, 0f, 30f, 0.1f, ParameterStorageClass.VOLATILE, "2.1", 
				ParameterAccessLevel.PAR_PROTECTED);
		cmuHeater0RegulationWattParam.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER0_0.getName() + " W", "W");
		cmuHeater0RegulationWattParam.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
				CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_0_W.ordinal());
		config.addParameter("CMU_CONTROLLER0_HEATER0_W", cmuHeater0RegulationWattParam);
		// The history wraps whatever the configuration returns under the name just registered.
		this.cmuHeater0RegulationWatt =  new FloatHistory((FloatParameter)config.getParameter("CMU_CONTROLLER0_HEATER0_W"));
	}

	/**
	 * Needs the PWM parameters and the PT100 temperature and state parameters to be registered
	 * already; loop uses all of them.
	 */
	@Override
	public void initialize(final Configuration config) {

		// pressure controller
		pressureController = new PIDControllerV2(this.pco0Enabled, this.cmuN2Pressure, this.pco0Setpoint, this.outputPower,
				pco0Kp, pco0Ti, pco0Td,
				this.pco0MinOutput, this.pco0MaxOutput, null);
		// Both PWM outputs are looked up here and are only valid after initialize.
		this.cmuPwmHeater0Boost = (FloatParameter)config.getParameter("CMU_CONTROLLER0_HEATER1_PWM");
		this.cmuPwmHeater0Regulation = (FloatParameter)config.getParameter("CMU_CONTROLLER0_HEATER0_PWM");
		
		this.coolerTempState =(EnumParameter)config.getParameter("CMU_PT100_TEMPERATURE0_STATE");
		this.coolerTemp =(FloatParameter)config.getParameter("CMU_PT100_TEMPERATURE0");
	}


	@Override
	public synchronized void loop() {
		//===== calculate constraints
		float maxPower;
		// two heaters in parallel, each limited by the 24V power supply
		maxPower =(2.0f*Math.min(24.0f, 576.0f / pco0HeaterResistance.getValue() ));
		// The limit is 2 * min(24, 576 / R) W; at 23 Ohm that is 48 W. It is only rewritten when
		// it moves outside a 0.1 W band around the stored value.
		if(((maxPower+0.1f) < pco0MaxOutput.getValue()) || ((maxPower-0.1f) > pco0MaxOutput.getValue() )) {
			pco0MaxOutput.setValueBestEffort(maxPower);
		}

		//===== no heating while the cooler temperature is valid and above 280, otherwise run the controller
		if ((coolerTempState.getValue() == CmuPublicDefinitions.SensorState.OK.value)
				&& (coolerTemp.getValue()> 280.)) {
			// The PID is skipped on this cycle, so the demand stays at zero until the condition
			// clears.
			outputPower.setValueBestEffort(0.0f);
		}
		else {
			// Updates outputPower from the pressure, setpoint and current limits.
			pressureController.calculateOutput();
		}

		//===== split the power between the regulation and the boost heater
		float residualOutput = outputPower.getValue();
		// Each heater gets at most half the total limit, for example 24 W of the 48 W default.
		float max = pco0MaxOutput.getValue()/2.0f;
		// The regulation heater is filled first; for a 30 W demand with a 24 W cap it gets 24 W.
		this.cmuHeater0RegulationWatt.getParameter().setValueBestEffort(Math.min(residualOutput, max));
		// Reads back the value stored after the write, so the boost gets what is left beyond that
		// value, never below 0; for the 30 W example that is 6 W.
		residualOutput = Math.max(residualOutput -this.cmuHeater0RegulationWatt.getParameter().getValue(), 0); 
		// The boost share is capped at the same half-limit, so a demand above the total limit is
		// not fully delivered.
		this.cmuHeater0BoostWatt.getParameter().setValueBestEffort(Math.min(residualOutput, max));
		
		// Duty in percent is W * R * 100 / 576 (576 is 24 V squared); 24 W at 23 Ohm gives about
		// 95.8 %.
		this.cmuPwmHeater0Regulation.setValueBestEffort(this.cmuHeater0RegulationWatt.getValue() * this.pco0HeaterResistance.getValue() * 1e2f / 576e0f);
		this.cmuPwmHeater0Boost.setValueBestEffort(this.cmuHeater0BoostWatt.getValue() * this.pco0HeaterResistance.getValue() * 1e2f / 576e0f);
	}


	@Override
	public void onBfbFirmwareDownload() {
	}

	
	/** calculates the heater power.
	 * @return	combined power of the regulation and the boost heater in W.
	 */
	public synchronized float getHeaterPower(){
		// Synchronized with loop, so both shares come from the same completed cycle; the sum is in
		// W.
		return this.cmuHeater0BoostWatt.getValue()+this.cmuHeater0RegulationWatt.getValue(); 
	}
}
