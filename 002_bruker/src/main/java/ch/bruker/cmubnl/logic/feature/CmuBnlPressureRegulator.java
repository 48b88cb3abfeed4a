/*
 * Regulates the N2 pressure with a PID controller whose output is the total heater power, which is
 * then split over two heaters and turned into PWM values. The constructor creates the controller's
 * parameters and registers most of them with the configuration. It reads CMU_N2PRESSURE, so that
 * parameter must already exist. initialize builds the PID controller from the histories and looks
 * up the PWM and cooler temperature parameters, so it must run before loop. Each loop pass
 * recomputes the power limit, then runs or overrides the controller, then distributes the output.
 * getHeaterPower reports the resulting sum under the same lock.
 */
package ch.bruker.cmubnl.logic.feature;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.logic.parameterHistory.BooleanHistory;
import ch.bruker.jac.logic.parameterHistory.FloatHistory;
import ch.bruker.jac.logic.pidController.PIDControllerV2;

public class CmuBnlPressureRegulator implements FeatureIfc {
		
	private FloatHistory cmuN2Pressure;
	private FloatParameter cmuPwmHeater0Boost;
	private FloatParameter cmuPwmHeater0Regulation;
	
	 //Controller0 parameters
	 private BooleanHistory pco0Enabled = new BooleanHistory(new SimpleBooleanParameter(true, "enabled", "disabled", Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_PROTECTED));
	 private FloatHistory pco0Setpoint ;
	 private FloatHistory pco0Kp ;
	 private FloatHistory pco0Ti ;
	 private FloatHistory pco0Td ;
	 private FloatHistory outputPower;
	 /**
	  * These are not registered with the configuration here. loop keeps the maximum in step with
	  * the heater resistance.
	  */
	 private FloatHistory pco0MaxOutput ;
	 private FloatHistory pco0MinOutput ;
	 private SimpleFloatParameter pco0HeaterResistance ;
	 private FloatHistory cmuHeater0BoostWatt;
	 private FloatHistory cmuHeater0RegulationWatt;
	 
	 /**
	  * Null until initialize creates it, and loop calls it on every pass.
	  */
	 PIDControllerV2 pressureController;
	 
	 EnumParameter coolerTempState ;
	 FloatParameter coolerTemp ;
	 
	 public CmuBnlPressureRegulator(Configuration config) {	
		pco0Enabled.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_ENABLED.ordinal());
		config.addParameter("CMU_CONTROLLER0_ENABLED", pco0Enabled.getParameter(), "PCo enable", "");
		pco0Setpoint = new FloatHistory(new SimpleFloatParameter(7.0f, -200, 200, 0.01f, Parameter.ParameterStorageClass.NON_VOLATILE, ".2", Parameter.ParameterAccessLevel.PAR_PROTECTED), 2);
		pco0Setpoint.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_SETPOINT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_SETPOINT", pco0Setpoint.getParameter(), "PCo setpoint", "mbar");
		pco0Kp = new FloatHistory(new SimpleFloatParameter(4.0f, 0, 100, 0.001f, Parameter.ParameterStorageClass.NON_VOLATILE, ".3", Parameter.ParameterAccessLevel.PAR_PROTECTED));
		pco0Kp.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_P.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_P", pco0Kp.getParameter(), "PCo P", "W/mbar");
		pco0Ti = new FloatHistory(new SimpleFloatParameter(60.0f, 0, 1000, 0.01f, Parameter.ParameterStorageClass.NON_VOLATILE, ".2", Parameter.ParameterAccessLevel.PAR_PROTECTED));
		pco0Ti.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_I.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_I", pco0Ti.getParameter(), "PCo I", "s");
		pco0Td = new FloatHistory(new SimpleFloatParameter(2.0f, 0, 100, 0.01f, Parameter.ParameterStorageClass.NON_VOLATILE, ".2", Parameter.ParameterAccessLevel.PAR_PROTECTED));
		pco0Td.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_D.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_CONTROLLER0_D", pco0Td.getParameter(), "PCo D", "s");
		// The default of 48 W equals the limit that loop computes for the default 23 Ohm
		// resistance: 576/23 is about 25.0, which is capped at 24 and then doubled.
		pco0MaxOutput = new FloatHistory(new SimpleFloatParameter(48.0f, 0, 1000, 0.1f, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
		pco0MinOutput = new FloatHistory(new SimpleFloatParameter(0.0f, 0, 1000, 0.1f, Parameter.ParameterStorageClass.VOLATILE, ".2", Parameter.ParameterAccessLevel.PAR_PROTECTED));
		// Total PID output, with a range of 0 to 60 W. loop splits it between the two heater watt
		// parameters.
		outputPower = new FloatHistory(new SimpleFloatParameter(0, 0, 60, 0.1f, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
		outputPower.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_TOTAL_W.ordinal());
		config.addParameter("CMU_CONTROLLER0_HEATER_TOTAL_W", outputPower.getParameter(), "PCo total heater power", "W");
		outputPower.getParameter().setDefaultSelectedOnGui(true);
		
		cmuN2Pressure = new FloatHistory((FloatParameter)config.getParameter("CMU_N2PRESSURE"));
		
		// The heater resistance feeds both the power limit and the watt-to-PWM conversion in loop.
		pco0HeaterResistance = new SimpleFloatParameter(23.0f, 0, 1000, 0.1f, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		config.addParameter("CMU_CONTROLLER0_HEATER_RESISTANCE", pco0HeaterResistance, "Heater resistance", "Ohm");
		
		// Each heater watt parameter accepts 0 to 30 W. loop writes at most half the maximum
		// output into each one.
		FloatParameter cmuHeater0BoostWattParam = new SimpleFloatParameter(0, 0, 30, 0.1f, Parameter.ParameterStorageClass.VOLATILE, "2.1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		cmuHeater0BoostWattParam.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER0_1.getName() + " W", "W");
		cmuHeater0BoostWattParam.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_1_W.ordinal());
		config.addParameter("CMU_CONTROLLER0_HEATER1_W", cmuHeater0BoostWattParam);
		cmuHeater0BoostWatt = new FloatHistory(cmuHeater0BoostWattParam);
		
		FloatParameter cmuHeater0RegulationWattParam = new SimpleFloatParameter(0, 0, 30, 0.1f, Parameter.ParameterStorageClass.VOLATILE, "2.1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		cmuHeater0RegulationWattParam.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER0_0.getName() + " W", "W");
		cmuHeater0RegulationWattParam.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(), CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_0_W.ordinal());
		config.addParameter("CMU_CONTROLLER0_HEATER0_W", cmuHeater0RegulationWattParam);
		cmuHeater0RegulationWatt = new FloatHistory((FloatParameter)config.getParameter("CMU_CONTROLLER0_HEATER0_W"));
	}
	
	
	@Override
	public void initialize(Configuration config) {
		pressureController = new PIDControllerV2(pco0Enabled, cmuN2Pressure, pco0Setpoint, outputPower, pco0Kp, pco0Ti, pco0Td, pco0MinOutput, pco0MaxOutput, null);
		cmuPwmHeater0Boost = (FloatParameter)config.getParameter("CMU_CONTROLLER0_HEATER1_PWM");
		cmuPwmHeater0Regulation = (FloatParameter)config.getParameter("CMU_CONTROLLER0_HEATER0_PWM");
		
		coolerTempState = (EnumParameter)config.getParameter("CMU_PT100_TEMPERATURE0_STATE");
		coolerTemp = (FloatParameter)config.getParameter("CMU_PT100_TEMPERATURE0");
	}

	@Override
	public synchronized void loop() {
		// two heaters, each limited by the supply voltage (576 = 24V squared) and to 24 W
		float maxPower = 2*Math.min(576.0f/pco0HeaterResistance.getValue(), 24.0f);
		// The limit is rewritten only when it differs by more than 0.1 W. For 30 Ohm, maxPower is
		// 2 × 576/30 = 38.4. A resistance of 0 gives float infinity, which the 24 W cap turns into
		// 48.
		if(maxPower+0.1f < pco0MaxOutput.getValue() || maxPower-0.1f > pco0MaxOutput.getValue()) {
			pco0MaxOutput.setValueBestEffort(maxPower);
		}
		
		// While the cooler sensor reports OK and reads above 280, the output is forced to 0 and
		// the PID does not run. In any other sensor state, the PID stays in control.
		if(coolerTempState.getValue() == CmuPublicDefinitions.SensorState.OK.value && coolerTemp.getValue() > 280) {
			outputPower.setValueBestEffort(0f);
		} else {
			pressureController.calculateOutput();
		}
		
		// The regulation heater is filled first, then the boost heater, each up to half the limit.
		// With a 48 W limit and 30 W of output, regulation gets 24, 6 remain, and boost gets 6.
		// With 10 W of output, boost gets 0.
		float residualOutput = outputPower.getValue();
		float max = pco0MaxOutput.getValue()/2;
		
		cmuHeater0RegulationWatt.getParameter().setValueBestEffort(Math.min(residualOutput, max));
		// Subtracts the value read back from the parameter rather than the requested one, so the
		// boost heater gets whatever the regulation heater did not take.
		residualOutput = Math.max(residualOutput - cmuHeater0RegulationWatt.getParameter().getValue(), 0);
		cmuHeater0BoostWatt.getParameter().setValueBestEffort(Math.min(residualOutput, max));
		
		// Converts watts into a PWM percentage of the full-on power 576/R. For example, 24 W at 23
		// Ohm gives 24 × 23 × 100 / 576 ≈ 95.8.
		cmuPwmHeater0Regulation.setValueBestEffort(cmuHeater0RegulationWatt.getValue()*pco0HeaterResistance.getValue()*100/576.0f);
		cmuPwmHeater0Boost.setValueBestEffort(cmuHeater0BoostWatt.getValue()*pco0HeaterResistance.getValue()*100/576.0f);
	}
	
	/**
	 * Synchronized with loop, so both watt values come from the same pass.
	 */
	public synchronized float getHeaterPower() {
		return cmuHeater0BoostWatt.getValue() + cmuHeater0RegulationWatt.getValue();
	}

	@Override
	public void onBfbFirmwareDownload() {
	}

}
