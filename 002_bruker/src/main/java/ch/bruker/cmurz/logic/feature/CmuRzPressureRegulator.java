/*
 * Regulates the He pressure by heating: a PID controller compares a low-pass-filtered pressure
 * reading with a setpoint and drives a heater whose power is turned into a PWM value on every
 * cycle. The constructor registers the tunable values (altitude, enable, setpoint, gains, heater
 * resistance, filter constant) and the derived filtered pressure and heater power in the shared
 * Configuration. initialize wires PIDControllerV2 to those histories and looks up the PWM output.
 * loop then limits the output, filters the pressure, runs the controller and writes the heater mW
 * and PWM. The required order is constructor, initialize, then loop.
 */
package ch.bruker.cmurz.logic.feature;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.logic.parameterHistory.BooleanHistory;
import ch.bruker.jac.logic.parameterHistory.FloatHistory;
import ch.bruker.jac.logic.pidController.PIDControllerV2;

public final class CmuRzPressureRegulator implements FeatureIfc {

    private FloatHistory cmuHePressureFilteredHist;
    private FloatParameter cmuPwmHeater1Regulation;
    FloatParameter cmuHePressureUnfiltered;
	/**
	 * Loop cycles left in which the raw pressure is copied straight into the filtered value
	 * instead of being averaged.
	 */
	int restartCmuHePressureFilteriCnt = 0;
	AltitudeAboveSeaLevel altitude = new AltitudeAboveSeaLevel();
	FloatParameter cmuHePressureFiltered;
	SimpleInt32Parameter cmuHePressureFilterConst;

    private BooleanHistory pco1Enabled;
    private FloatHistory pco1Setpoint;
    private FloatHistory pco1Kp;
    private FloatHistory pco1Ti;
    private FloatHistory pco1Td;
    private FloatHistory outputPower;
    private FloatHistory pco1MaxOutput;
    private FloatHistory pco1MinOutput;
    private SimpleFloatParameter pco1HeaterResistance;
    private FloatHistory cmuHeater1RegulationMilliWatt;
    PIDControllerV2 pressureController;


    public CmuRzPressureRegulator(Configuration config) {

    	// altitude:
    	altitude.setLogHeaderInfo(CmuGuiGroupDefinitions.RzSettings.getGroupName(), CmuGuiGroupDefinitions.RzSettings.CMU_ALTITUDE.ordinal());
    	config.addParameter("CMU_ALTITUDE", altitude, "Altitude", "m.a.s.l.");

        // controller 1 enable
        pco1Enabled = new BooleanHistory(new SimpleBooleanParameter(true, "enabled", "disabled", Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_PROTECTED));
        pco1Enabled.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_ENABLED.ordinal());
        config.addParameter("CMU_CONTROLLER1_ENABLED", pco1Enabled.getParameter(), "HePCo enable", "");

        // controller 1 setpoint
        pco1Setpoint = new FloatHistory(new SimpleFloatParameter((float) 1026.1, 700, 1200, (float) 0.1, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED), 2);
        pco1Setpoint.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_SETPOINT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CONTROLLER1_SETPOINT", pco1Setpoint.getParameter(), "HePCo setpoint", "mbar");

        // =========== Controller 1 =======================

        pco1Kp = new FloatHistory(new SimpleFloatParameter((float) 4, 0, 1000f, (float) 0.1, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
        pco1Kp.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_P.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CONTROLLER1_P", pco1Kp.getParameter(), "HePCo P", "mW/mbar");

        pco1Ti = new FloatHistory(new SimpleFloatParameter((float) 60, 0, 1000f, (float) 0.01, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
        pco1Ti.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_I.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CONTROLLER1_I", pco1Ti.getParameter(), "HePCo I", "s");

        pco1Td = new FloatHistory(new SimpleFloatParameter((float) 2, 0, 100f, (float) 0.01, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
        pco1Td.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_D.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CONTROLLER1_D", pco1Td.getParameter(), "HePCo D", "s");

        // These limits are volatile and are not registered here. loop resets the max from the
        // heater resistance whenever the two differ, so the 0.25 * 4900 = 1225 default lasts only
        // until the first loop.
        pco1MaxOutput = new FloatHistory(new SimpleFloatParameter((float) (0.25 * 4900.), 0, 2000, (float) 0.0001, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
        pco1MinOutput = new FloatHistory(new SimpleFloatParameter((float) 0, 0, 2000, (float) 0.0001, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));

        outputPower = new FloatHistory(new SimpleFloatParameter(0, 0, 2000, (float) 0.1, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED));
        outputPower.getParameter().setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_HEATER_TOTAL_W.ordinal());
        config.addParameter("CMU_CONTROLLER1_HEATER_TOTAL_MW", outputPower.getParameter(), "HePCo total heater power", "mW");
        outputPower.getParameter().setDefaultSelectedOnGui(true);


        // read out parameter of pressure sensor and add filtered value to config
        cmuHePressureUnfiltered = (FloatParameter) config.getParameter("CMU_HE_PRESSURE_UNFILTERED");
        // The filtered value takes its default, min and max from the raw reading, so both share
        // one range.
        cmuHePressureFiltered = new SensorValueFloatParameter((float) cmuHePressureUnfiltered.getDefaultValue(), (float) cmuHePressureUnfiltered.getMin(), (float) cmuHePressureUnfiltered.getMax(), (float) 0.01, Parameter.ParameterStorageClass.VOLATILE, "5.2", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        
        cmuHePressureFiltered.setDisplayedNameAndUnit("He Pressure", "mbar");
        cmuHePressureFiltered.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(), CmuGuiGroupDefinitions.Sensors.CMU_HE_PRESSURE_FILTERED.ordinal());
        cmuHePressureFiltered.setDefaultSelectedOnGui(true);
        cmuHePressureFiltered.setDisplayedRange(900, 1100);
        config.addParameter("CMU_HE_PRESSURE", cmuHePressureFiltered);

        // history of the filtered pressure, used as the controller's process value
        cmuHePressureFilteredHist = new FloatHistory(cmuHePressureFiltered);
        
        // pressure filter constant and configuration
        cmuHePressureFilterConst = new SimpleInt32Parameter(10, 1, 100, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        cmuHePressureFilterConst.setDisplayedName("Filter constant");
        config.addParameter("CMU_HE_PRESSURE_FILTER_CONST", cmuHePressureFilterConst);

        // The resistance sets both the power limit and the mW-to-PWM scaling in loop; the default
        // of 470 gives a limit of 576000 / 470 ≈ 1225.5 mW.
        pco1HeaterResistance = new SimpleFloatParameter(470, 0, 1000f, (float) 0.1, Parameter.ParameterStorageClass.NON_VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        config.addParameter("CMU_CONTROLLER1_HEATER_RESISTANCE", pco1HeaterResistance, "Heater resistance", "Ohm");
        FloatParameter cmuHeater1RegulationMilliWattParam = new SimpleFloatParameter(0, 0, 2000, (float) 0.1, Parameter.ParameterStorageClass.VOLATILE, ".1", Parameter.ParameterAccessLevel.PAR_PROTECTED);
        cmuHeater1RegulationMilliWattParam.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER1_0.getName() + " mW", "mW");
        cmuHeater1RegulationMilliWattParam.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(), CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_HEATER_0_W.ordinal());
        config.addParameter("CMU_CONTROLLER1_HEATER0_MW", cmuHeater1RegulationMilliWattParam);
        cmuHeater1RegulationMilliWatt = new FloatHistory((FloatParameter) config.getParameter("CMU_CONTROLLER1_HEATER0_MW"));
    }

    @Override
    public void initialize(Configuration config) {

        // The controller reads the enable flag, filtered pressure, setpoint, gains and limits
        // through these histories and writes its result into outputPower.
        pressureController = new PIDControllerV2(pco1Enabled, cmuHePressureFilteredHist, pco1Setpoint, outputPower, pco1Kp, pco1Ti, pco1Td, pco1MinOutput, pco1MaxOutput, null);
        altitude.initialize(config);
        // Another feature must register this key before initialize runs. loop depends on
        // initialize, because pressureController and this field stay null until then.
        cmuPwmHeater1Regulation = (FloatParameter) config.getParameter("CMU_CONTROLLER1_HEATER0_PWM");
    }

    @Override
    public void onBfbFirmwareDownload() {
    }

    @Override
    public synchronized void loop() {
        // Example: R = 470 gives min(24000, 1225.5) = 1225.5. R = 0 gives infinity from the
        // division, so the 24000 cap applies.
        float maxPower = Math.min(24000f, 576000f / pco1HeaterResistance.getValue());
        // The 0.1 mW band skips the write when the limit is already close. With R = 470 and the
        // 1225 default, the 0.53 gap causes one write.
        if (maxPower + 0.1f < pco1MaxOutput.getValue() || maxPower - 0.1f > pco1MaxOutput.getValue()) {
            pco1MaxOutput.setValueBestEffort(maxPower);
        }
        float X = cmuHePressureFiltered.getValue();
        // A NaN or infinite value would stay in the running average forever, so the filter is
        // reseeded from the raw reading.
        if (java.lang.Float.isInfinite(X) || java.lang.Float.isNaN(X)) {
        	restartCmuHePressureFilteriCnt = 2;
        }
        // The counter is set to 2 and drops to 1 in the same cycle, then to 0 in the next, so the
        // raw value is copied for two cycles before averaging resumes.
        if (restartCmuHePressureFilteriCnt > 0) {
			restartCmuHePressureFilteriCnt--;
			cmuHePressureFiltered.setValueAndUpdate(cmuHePressureUnfiltered.getValue());
        } else {

            // The running average is new = (raw + (N-1) * old) / N. For N = 10, raw 1000 and old
            // 990: (1000 + 8910) / 10 = 991. N = 1 passes the raw value through.
            cmuHePressureFiltered.setValueAndUpdate((float) ((1.0/(float)cmuHePressureFilterConst.getValue()) * (cmuHePressureUnfiltered.getValue() + ((float)cmuHePressureFilterConst.getValue()-1.0) * (cmuHePressureFiltered.getValue()))));
        }
        pressureController.calculateOutput();
        float residualOutput = outputPower.getValue();
        float max = pco1MaxOutput.getValue();
        // The heater power is capped at the limit computed in this cycle.
        cmuHeater1RegulationMilliWatt.getParameter().setValueBestEffort(Math.min(residualOutput, max));

        // The conversion is mW * R * 100 / 576000. With R = 470, the 1225.5 mW limit gives 1225.5
        // * 470 * 100 / 576000 ≈ 100.
        cmuPwmHeater1Regulation.setValueBestEffort(cmuHeater1RegulationMilliWatt.getValue() * pco1HeaterResistance.getValue() * 100f / 576000f);
    }

    /**
     * This method uses the same lock as loop, so it never reads the heater power partway through a
     * cycle.
     */
    public synchronized float getHeaterPower() {
        return cmuHeater1RegulationMilliWatt.getValue();
    }
}
