/*
 * Registers six read-only volatile parameters for BSMS helium-level and radiation-shield data, and
 * defines two groups of BSMS property names. useProperties reads the helium group first and the
 * shield group second, each by the same index positions, and copies the values into the
 * parameters. When a group is null or reading it throws, that group's parameters fall back to
 * their defaults. The groups are handled in separate try blocks, so a failure in one group does
 * not affect the other.
 */
package ch.bruker.cmurz.logic;

import static ch.bruker.jac.config.Parameter.ParameterAccessLevel.PAR_READ_ONLY;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions.Sensors;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.hal.bsms.BsmsClient;
import ch.bruker.cmu.hal.bsms.BsmsDef.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;

import java.util.Vector;

/**
 * adapter that queries BSMS for data and writes it into configuration
 *
 */
public final class CmuRzBsmsClient extends BsmsClient {

	private FloatParameter heLevel;
	private EnumParameter heLevelState;
	private Int32Parameter timeSinceLastHeMeasurement;
	private FloatParameter shieldTemperature;
	private EnumParameter shieldTemperatureState;
	private FloatParameter minimumAllowedHeLevel;
	/**
	 * Array positions matter: in the helium group, 0 is the level, 1 the success state, 2 the time
	 * since measurement and 3 the minimum level; in the shield group, 0 is the availability flag
	 * and 1 the temperature.
	 */
	private Vector<String[]> params = new Vector<String[]>();

	public CmuRzBsmsClient(Configuration config) {
		super(config);
		params.add(new String[] { "HELEVEL", "HELEVELSUCCESS", "HELEVELTIMEMEAS", "HELOW" });
		params.add(new String[] { "MAG_REFRIG_MON_AVAIL", "MAG_RAD_SHIELD_TEMP" });

		// Defaults to NaN, so the level reads NaN until a successful measurement arrives; range is
		// 0 to 100 percent in steps of 0.1.
		heLevel = new SensorValueFloatParameter(Float.NaN, 0f, 100f, 0.1f, ParameterStorageClass.VOLATILE, "3.1",
				PAR_READ_ONLY);
		heLevel.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_HE_LEVEL.ordinal());

		config.addParameter("CMU_HE_LEVEL", heLevel, "BSMS He level", "%");

		timeSinceLastHeMeasurement = new SimpleInt32Parameter(0, 0, Integer.MAX_VALUE, 1,
				ParameterStorageClass.VOLATILE, "6", PAR_READ_ONLY);
		config.addParameter("CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT", timeSinceLastHeMeasurement,
				"BSMS time since last meas", "s");

		// Starts at NOT_AVAILABLE; the four labels cover the four values from -2 to 1.
		heLevelState = new SimpleEnumParameter(BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_NOT_AVAILABLE.value, -2, 1,
				new String[] { "cal. missing", "meas. failed", "not available", "ok" },
				ParameterStorageClass.VOLATILE, "", PAR_READ_ONLY);
		heLevelState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_HE_LEVEL_STATE.ordinal());

		config.addParameter("CMU_HE_LEVEL_STATE_BSMS", heLevelState, "BSMS He level state", "");

		shieldTemperature = new SensorValueFloatParameter(Float.NaN, 0.0f, 400.0f, 1f, ParameterStorageClass.VOLATILE,
				"3.1", PAR_READ_ONLY);
		shieldTemperature.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_RS_TEMPERATURE2.ordinal());

		config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE", shieldTemperature, "BSMS Mag RS temperature", "K");

		// Starts as NO_ADAPTER_CONNECTION, with four labels for the range 0 to 3.
		shieldTemperatureState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value, 0, 3,
				new String[] { "ok", "no conn.", "no sensor", "n.a." }, ParameterStorageClass.VOLATILE, "",
				PAR_READ_ONLY);
		shieldTemperatureState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_RS_TEMPERATURE2_STATE.ordinal());

		config.addParameter("CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE", shieldTemperatureState,
				"BSMS Mag RS temp. sensor state", "");

		// Unlike the level, the minimum defaults to 0 rather than NaN.
		minimumAllowedHeLevel = new SensorValueFloatParameter(0f, 0f, 100f, 0.1f, ParameterStorageClass.VOLATILE,
				"3.1", PAR_READ_ONLY);

		minimumAllowedHeLevel.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_MINIUM_ALLOWED_HE_LEVEL.ordinal());
		config.addParameter("CMU_MINIUM_ALLOWED_HE_LEVEL", minimumAllowedHeLevel, "BSMS min. all. He level", "%");

	}

	@Override
	protected void useProperties(Vector<BsmsPropertyExt[]> props) {

		try {
			BsmsPropertyExt[] heliumProps = props.get(0);
			if (heliumProps != null) {
				// Only a SUCCEEDED state lets the measured level through; any other state resets
				// the level to its NaN default, while the state, minimum and elapsed time are
				// still copied.
				int heState = heliumProps[1].value.LongVal();
				if (heState == BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY.BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCEEDED.value) {
					heLevel.setValue(heliumProps[0].value.FloatVal());
				} else {
					heLevel.setValue(heLevel.getDefaultValue());
				}
				heLevelState.setValue(heState);
				minimumAllowedHeLevel.setValue(heliumProps[3].value.FloatVal());
				timeSinceLastHeMeasurement.setValueBestEffort(heliumProps[2].value.LongVal());
			} else {
				// A null helium group resets all four helium parameters: the level to NaN, the
				// state to NOT_AVAILABLE, and the minimum and time to 0.
				heLevel.setValue(heLevel.getDefaultValue());
				heLevelState.setValue(heLevelState.getDefaultValue());
				minimumAllowedHeLevel.setValue(minimumAllowedHeLevel.getDefaultValue());
				timeSinceLastHeMeasurement.setValue(timeSinceLastHeMeasurement.getDefaultValue());
			}
		} catch (Exception e) {
			// Any exception, such as a group with fewer than four entries, gives the same reset as
			// a null group; the trace is printed and the shield block still runs.
			heLevel.setValue(heLevel.getDefaultValue());
			heLevelState.setValue(heLevelState.getDefaultValue());
			minimumAllowedHeLevel.setValue(minimumAllowedHeLevel.getDefaultValue());
			timeSinceLastHeMeasurement.setValue(timeSinceLastHeMeasurement.getDefaultValue());
			e.printStackTrace();
		}

		try {
			BsmsPropertyExt[] rsProps = props.get(1);
			if (rsProps != null) {
				float temp = rsProps[1].value.FloatVal();
				boolean state = rsProps[0].value.BooleanVal();
				// An adapter flag of false gives NO_ADAPTER_CONNECTION with NaN; a true flag with
				// a temperature of 0.001 or less, such as 0.0, gives NO_SENSOR_CONNECTION; a value
				// such as 45.2 is stored as OK.
				if (state) {
					if (temp > 0.001) {
						shieldTemperatureState.setValue(CmuPublicDefinitions.SensorState.OK.value);
						shieldTemperature.setValue(temp);
					} else {
						shieldTemperatureState
								.setValue(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
						shieldTemperature.setValue(shieldTemperature.getDefaultValue());
					}
				} else {
					shieldTemperatureState
							.setValue(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
					shieldTemperature.setValue(Float.NaN);
				}
			} else {
				// A null shield group gives NO_ADAPTER_CONNECTION and NaN, the same result as a
				// false adapter flag.
				shieldTemperatureState.setValue(shieldTemperatureState.getDefaultValue());
				shieldTemperature.setValue(shieldTemperature.getDefaultValue());
			}
		} catch (Exception e) {
			shieldTemperatureState.setValue(shieldTemperatureState.getDefaultValue());
			shieldTemperature.setValue(shieldTemperature.getDefaultValue());
			e.printStackTrace();
		}
	}

	@Override
	protected Vector<String[]> getParameterNames() {
		// Returns the same vector on each call, so any change made through it alters the groups
		// and their positions.
		return params;
	}

}
