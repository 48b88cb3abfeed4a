/*
 * Provides two protected, non-volatile selections, each naming one temperature sensor to treat as
 * disabled, and registers both in the configuration with RS settings log headers. This object is
 * the first selection, and a plain SimpleEnumParameter is the second. The three query methods
 * report whether either selection equals a sensor value from CmuPublicDefinitions.
 */
package ch.bruker.cmurs.logic.feature;

import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;

public class DisabledTempSensors extends SimpleEnumParameter{
	private static final long serialVersionUID = -6656271571495157628L;

	/**
	 * An alias of this, so both selections are read through matching fields in the query methods.
	 */
	private SimpleEnumParameter first = this;
	private SimpleEnumParameter second;
	
	public DisabledTempSensors(Configuration config) {
		super(0, 0, 3, new String[] { "-", "CMU Mag RS temp.", "BSMS Mag RS temp.", "BSMS Mag RS ptc temp." },
				Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		setLogHeaderInfo(CmuGuiGroupDefinitions.RsSettings.getGroupName(), CmuGuiGroupDefinitions.RsSettings.CMU_RS_DISABLED_T_SENSOR1.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_DISABLED_T_SENOSR_1", this, "Disabled Temp. Sensor 1", "");

		// Built with the same choices and storage as the first, but logged under its own header
		// entry.
		second = new SimpleEnumParameter(0, 0, 3, new String[] { "-", "CMU Mag RS temp.", "BSMS Mag RS temp.", "BSMS Mag RS ptc temp." },
				Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
		second.setLogHeaderInfo(CmuGuiGroupDefinitions.RsSettings.getGroupName(), CmuGuiGroupDefinitions.RsSettings.CMU_RS_DISABLED_T_SENSOR2.ordinal(),
				Parameter.ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_RS_DISABLED_T_SENOSR_2", second, "Disabled Temp. Sensor 2", "");
	}
	
	/**
	 * True if either slot names the CMU sensor; naming it in both slots gives the same answer as
	 * naming it in one.
	 */
	public boolean cmuRsTempDisabled() {
		if(first.getValue() == CmuPublicDefinitions.RsTemperatureSensors.CMU_RS_TEMP.value 
		|| second.getValue() == CmuPublicDefinitions.RsTemperatureSensors.CMU_RS_TEMP.value) {
			return true;
		} else {
			return false;
		}
	}

	public boolean bsmsRsTempDisabled() {
		if(first.getValue() == CmuPublicDefinitions.RsTemperatureSensors.BSMS_RS_TEMP.value
		|| second.getValue() == CmuPublicDefinitions.RsTemperatureSensors.BSMS_RS_TEMP.value) { 
			return true;
		} else {
			return false;
		}
	}

	public boolean bsmsPtcTempDisabled() {
		if(first.getValue() == CmuPublicDefinitions.RsTemperatureSensors.BSMS_PTC_TEMP.value 
		|| second.getValue() == CmuPublicDefinitions.RsTemperatureSensors.BSMS_PTC_TEMP.value) {
			return true;
		} else {
			return false;
		}
	}	
}
