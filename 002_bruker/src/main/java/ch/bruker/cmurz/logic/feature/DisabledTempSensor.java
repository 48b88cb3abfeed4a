/*
 * Enum setting, stored non-volatile, that picks which RS temperature sensor to disable, if any:
 * index 0 "-", 1 CMU, 2 BSMS. The two query methods compare its value with the matching
 * CmuPublicDefinitions constant.
 */
package ch.bruker.cmurz.logic.feature;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;

public final class DisabledTempSensor extends SimpleEnumParameter {

	private static final long serialVersionUID = -6656271571495157628L;

	public DisabledTempSensor(Configuration config) {
		super(0, 0, 2, new String[] { "-", "CMU Mag RS temp.", "BSMS Mag RS temp." }, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		setLogHeaderInfo(CmuGuiGroupDefinitions.RzSettings.getGroupName(), CmuGuiGroupDefinitions.RzSettings.CMU_RZ_DISABLED_T_SENSOR.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
		// Other code must look this up by this exact key.
		config.addParameter("CMU_RZ_DISABLED_T_SENOSR", this, "Disabled temp. sensor", "");
	}
	
	public boolean cmuRzRsTempDisabled() {
		// True only for the CMU constant's value; every other value, including the other sensor's,
		// gives false.
		if (getValue() == CmuPublicDefinitions.RsTemperatureSensors.CMU_RS_TEMP.value) {
			return true;
		}
		return false;
	}

	public boolean bsmsRzRsTempDisabled() {
		if (getValue() == CmuPublicDefinitions.RsTemperatureSensors.BSMS_RS_TEMP.value) {
			return true;
		}
		return false;
	}
}
