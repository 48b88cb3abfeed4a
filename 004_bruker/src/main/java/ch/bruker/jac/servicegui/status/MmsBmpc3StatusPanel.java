/*
 * Describes, as data, which BMPC3, modem and CAN LCU parameters the status tab shows and how they
 * are grouped, with one layout for the user level and another for the developer level. The
 * constructor builds each layout as a UIView of titled UIParamGroup entries, and each entry is a
 * numeric, boolean, enum or string parameter named by a string. The StatusPanel superclass later
 * picks one of these views by the current user level in reload, binds it to the tab's source and
 * state, populates it once and then refreshes it from bus events.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions.UserLevel;
import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * Adds no behaviour of its own to StatusPanel and only assigns view fields that selectView reads.
 * Because useAlternate is not overridden, it stays false, so selectView never picks the
 * underscore-suffixed fields for this panel.
 */
public class MmsBmpc3StatusPanel extends StatusPanel {

	/**
	 * JPanel is Serializable, so a fixed serialVersionUID keeps the serialized identity of this
	 * class stable across recompiles.
	 */
	private static final long serialVersionUID = 537223247888859639L;

	/**
	 * StatusPanel's constructor only stores statusTab and does not call reload, so the views
	 * assigned below are in place before selectView first reads them. Each constructor call builds
	 * new UIView objects, so two panels of this type hold separate parameter objects.
	 */
	public MmsBmpc3StatusPanel(StatusTab statusTab) {
		// Stores statusTab for reload and the bus handlers; if it is null, reload returns at once
		// and the views built here are never bound.
		super(statusTab);

		UserLevel u = UserLevel.USER;
		UserLevel s = UserLevel.SERVICE;
		UserLevel d = UserLevel.DEVELOPER;
		UserLevel[] userLevels = { u, s, d };

		// The user layout has nine groups. Each group ends with the integers 1, 1, and no two
		// groups share their first pair of integers; for example, LCU is (4,0) and CAN LCU low
		// level is (4,1). Every Limits entry and every modem string passes true as an extra
		// argument, and every string passes 30 last. Measurements, Setpoints, Monitoring Mode, LCU
		// and Compressor entries pass only a name. BMPC3_VERSION is the only enum given a second
		// name and DROPDOWN display; the other enums pass null.
		this.userView = new UIView(
				new UIParamGroup("State", 0, 0, 1, 1,
						new UIEnumParam("BMPC3_OVERALL_SYSTEM_STATE", null),
						new UIEnumParam("BMPC3_VERSION", "BMPC3_VERSION", UIEnumParam.DisplayType.DROPDOWN),
						new UIEnumParam("BMPC3_MAGNET_STATE", null),
						new UIEnumParam("BMPC3_OVERALL_WARNING_LEVEL", null)
				),
				new UIParamGroup("Measurements", 1, 0, 1, 1,
						new UINumericParam("BMPC3_P1_HE_JT_PRESS"),
						new UINumericParam("BMPC3_P2_HE_PRESS"),
						new UINumericParam("BMPC3_P3_ATM_PRESS"),
						new UINumericParam("BMPC3_L1_HE_LEVEL"),
						new UINumericParam("BMPC3_L2_N2_LEVEL"),
						new UINumericParam("BMPC3_HEAT1_WATT"),
						new UINumericParam("BMPC3_T1"),
						new UINumericParam("BMPC3_T2"),
						new UINumericParam("BMPC3_T3"),
						new UINumericParam("BMPC3_COMPRESSOR_PRES_RETURN_1")
				),
				new UIParamGroup("Limits", 2, 0, 1, 1,
						new UINumericParam("BMPC3_HE_LEVEL_LIMIT_LOW", true),
						new UINumericParam("BMPC3_HE_LEVEL_LIMIT_CRITICAL", true),
						new UINumericParam("BMPC3_HE_LEVEL_TIMEOUT", true),
						new UINumericParam("BMPC3_HE_LEVEL_SENSOR_VALUE_TIMEOUT", true),
						new UINumericParam("BMPC3_HEAT1_WATT_MAX", true),
						new UINumericParam("BMPC3_HEAT1_WATT_OFFSET", true),
						new UINumericParam("BMPC3_HEAT1_WATT_HYTERESIS", true),
						new UINumericParam("BMPC3_T1_LAMBDA", true),
						new UINumericParam("BMPC3_T1_LAMBDA_NORMAL_FACTOR", true),
						new UINumericParam("BMPC3_T1_LAMBDA_CAUTION_FACTOR", true),
						new UINumericParam("BMPC3_T1_LAMBDA_WARNING_FACTOR", true),
						new UINumericParam("BMPC3_T1_LOW_NORMAL", true),
						new UINumericParam("BMPC3_T1_LOW_CAUTION", true),
						new UINumericParam("BMPC3_T1_LOW_WARNING", true),
						new UINumericParam("BMPC3_T1_LOW_HYSTERESIS", true),
						new UINumericParam("BMPC3_T1_WARNING_CAUTION_HYSTERESIS", true),
						new UINumericParam("BMPC3_T1_LOW_TIMEOUT", true),
						new UINumericParam("BMPC3_T1_SENSOR_DEFECT_SHORT_TIMEOUT", true),
						new UINumericParam("BMPC3_T1_SENSOR_DEFECT_LONG_TIMEOUT", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_BELOW_AMBIENT_TIMEOUT", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_BELOW_AMBIENT_OFFSET", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_BELOW_AMBIENT_HYSTERESIS", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_BELOW_AMBIENT_OFFSET_CRITICAL", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_BELOW_SETPOINT_TIMEOUT", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_BELOW_SETPOINT_OFFSET", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_ABOVE_SETPOINT_TIMEOUT", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_ABOVE_SETPOINT_OFFSET", true),
						new UINumericParam("BMPC3_BATH_PRESSURE_ABOVE_SETPOINT_HYSTERESIS", true)
				),
				new UIParamGroup("Setpoints", 3, 0, 1, 1,
						new UINumericParam("BMPC3_HE_PRESSURE_HEATER_SETPOINT"),
						new UINumericParam("BMPC3_HE_PRESSURE_APD_SETPOINT")
				),
				new UIParamGroup("Modem", 0, 2, 1, 1,
						new UIStringParam("MODEM_SMS_NAME1", true, 30),
						new UIStringParam("MODEM_EMAIL_ADDR1", true, 30),
						new UIStringParam("MODEM_SMS_PHONE_NR1", true, 30),
						new UIStringParam("MODEM_SMS_NAME2", true, 30),
						new UIStringParam("MODEM_EMAIL_ADDR2", true, 30),
						new UIStringParam("MODEM_SMS_PHONE_NR2", true, 30),
						new UIStringParam("MODEM_SMS_NAME3", true, 30),
						new UIStringParam("MODEM_EMAIL_ADDR3", true, 30),
						new UIStringParam("MODEM_SMS_PHONE_NR3", true, 30)
				),
				new UIParamGroup("LCU", 4, 0, 1, 1,
						new UIBooleanParam("BMPC3_PUMP1_IS_RUNNING"),
						new UIBooleanParam("BMPC3_PUMP2_IS_RUNNING"),
						new UIBooleanParam("BMPC3_PUMP1_STATUS"),
						new UIBooleanParam("BMPC3_PUMP2_STATUS"),
						new UIBooleanParam("BMPC3_PUMP1_IS_DEFAULT"),
						new UIBooleanParam("BMPC3_PUMP2_IS_DEFAULT"),
						new UINumericParam("BMPC3_PUMP1_TEMPERATURE"),
						new UINumericParam("BMPC3_PUMP2_TEMPERATURE"),
						new UIBooleanParam("BMPC3_VALVE1_STATUS"),
						new UIBooleanParam("BMPC3_VALVE2_STATUS"),
						new UIBooleanParam("BMPC3_VALVE3_STATUS")
				),
				new UIParamGroup("CAN LCU low level", 4, 1, 1, 1,
						new UIBooleanParam("PS1_STATE"),
						new UIBooleanParam("PS2_STATE"),
						new UIBooleanParam("PSRDN"),
						new UIBooleanParam("PSPSACB"),
						new UIBooleanParam("SW1_STATUS_AUTO_SWITCH"),
						new UIBooleanParam("AUTO24_V_AUTO"),
						new UIBooleanParam("AUTO24V_MANU"),
						new UIBooleanParam("AUTO_MANU"),
						new UIBooleanParam("SW2_STATUS_P1_SWITCH"),
						new UIBooleanParam("P1_STATE"),
						new UIBooleanParam("P1_STATUS"),
						new UIBooleanParam("SW3_STATUS_P2_SWITCH"),
						new UIBooleanParam("P2_STATE"),
						new UIBooleanParam("P2_STATUS"),
						new UIBooleanParam("SW4_STATUS_V1_SWITCH"),
						new UIBooleanParam("V1_STATE"),
						new UIBooleanParam("V1_OPEN"),
						new UIBooleanParam("V1_CLOSE"),
						new UIBooleanParam("SW5_STATUS_V2_SWITCH"),
						new UIBooleanParam("V2_STATE"),
						new UIBooleanParam("V2_OPEN"),
						new UIBooleanParam("V2_CLOSE"),
						new UIBooleanParam("SW6_STATUS_V3_SWITCH"),
						new UIBooleanParam("V3_STATE"),
						new UIBooleanParam("V3_OPEN"),
						new UIBooleanParam("V3_CLOSE"),
						new UIBooleanParam("FAN1_STATE"),
						new UIBooleanParam("FAN2_STATE"),
						new UIBooleanParam("FAN3_STATE"),
						new UIBooleanParam("CAN_24V")
				),
				new UIParamGroup("Compressor", 5, 0, 1, 1,
						new UIBooleanParam("BMPC3_COMPRESSOR_COMMAND_1"),
						new UIBooleanParam("BMPC3_COMPRESSOR_STATE_1"),
						new UIBooleanParam("BMPC3_COMPRESSOR_COMMAND_2")
				),
				new UIParamGroup("Monitoring Mode", 0, 1, 1, 1,
						new UINumericParam("BMPC3_MONITORING_MODE_REMNG_TIME"),
						new UINumericParam("BMPC3_MONITORING_MODE_TIMEOUT")
				)
		);

		// The developer layout has eight groups and differs from the user one in content.
		// Measurements use unprefixed names such as P1_HE_JT_PRESS plus I1_P_HE_RETURN_PRESSURE,
		// and State adds UPS_I3_MAIN_UPS_STATE. Modem and CAN LCU add boolean entries passed true,
		// such as SEND_SMS and CMD_P1. Only four Limits names appear in both views:
		// BMPC3_HE_LEVEL_LIMIT_LOW, BMPC3_HE_LEVEL_LIMIT_CRITICAL, BMPC3_HEAT1_WATT_MAX and
		// BMPC3_HEAT1_WATT_HYTERESIS. Setpoints, Compressor and Monitoring Mode list the same
		// names as the user view. Apart from Modem at (0,0), groups use pairs (1,0) to (1,6), and
		// the listing order does not follow them: Setpoints (1,3) comes before Limits (1,2).
		this.developerView = new UIView(
				new UIParamGroup("Modem", 0, 0, 1, 1,
						new UIStringParam("MODEM_SMS_NAME1", true, 30),
						new UIStringParam("MODEM_EMAIL_ADDR1", true, 30),
						new UIStringParam("MODEM_SMS_PHONE_NR1", true, 30),
						new UIStringParam("MODEM_SMS_NAME2", true, 30),
						new UIStringParam("MODEM_EMAIL_ADDR2", true, 30),
						new UIStringParam("MODEM_SMS_PHONE_NR2", true, 30),
						new UIStringParam("MODEM_SMS_NAME3", true, 30),
						new UIStringParam("MODEM_EMAIL_ADDR3", true, 30),
						new UIStringParam("MODEM_SMS_PHONE_NR3", true, 30),
						new UIBooleanParam("SEND_CONTACT_LIST", true),
						new UIBooleanParam("RESTART_MODEM", true),
						new UIBooleanParam("ADD_ALARM", true),
						new UIBooleanParam("SEND_MAIL", true),
						new UIBooleanParam("SEND_SMS", true)
				),
				new UIParamGroup("CAN LCU", 1, 0, 1, 1,
						new UIBooleanParam("PS1_STATE"),
						new UIBooleanParam("PSRDN"),
						new UIBooleanParam("PS2_STATE"),
						new UIBooleanParam("PSPSACB"),
						new UIBooleanParam("FAN1_STATE"),
						new UIBooleanParam("FAN2_STATE"),
						new UIBooleanParam("FAN3_STATE"),
						new UIBooleanParam("SW1_STATUS_AUTO_SWITCH"),
						new UIBooleanParam("AUTO24_V_AUTO"),
						new UIBooleanParam("AUTO24V_MANU"),
						new UIBooleanParam("AUTO_MANU"),
						new UIBooleanParam("SW2_STATUS_P1_SWITCH"),
						new UIBooleanParam("P1_STATE"),
						new UIBooleanParam("P1_STATUS"),
						new UIBooleanParam("SW3_STATUS_P2_SWITCH"),
						new UIBooleanParam("P2_STATE"),
						new UIBooleanParam("P2_STATUS"),
						new UIBooleanParam("SW4_STATUS_V1_SWITCH"),
						new UIBooleanParam("V1_STATE"),
						new UIBooleanParam("V1_OPEN"),
						new UIBooleanParam("V1_CLOSE"),
						new UIBooleanParam("SW5_STATUS_V2_SWITCH"),
						new UIBooleanParam("V2_STATE"),
						new UIBooleanParam("V2_OPEN"),
						new UIBooleanParam("V2_CLOSE"),
						new UIBooleanParam("SW6_STATUS_V3_SWITCH"),
						new UIBooleanParam("V3_STATE"),
						new UIBooleanParam("V3_OPEN"),
						new UIBooleanParam("V3_CLOSE"),
						new UIBooleanParam("CAN_24V"),
						new UIBooleanParam("CMD_AUTO_MANU", true),
						new UIBooleanParam("CMD_P1", true),
						new UIBooleanParam("CMD_P2", true),
						new UIBooleanParam("CMD_V1_SET", true),
						new UIBooleanParam("CMD_V2_SET", true),
						new UIBooleanParam("CMD_V3_SET", true)
				),
				new UIParamGroup("Measurements", 1, 1, 1, 1,
						new UINumericParam("P1_HE_JT_PRESS"),
						new UINumericParam("P2_HE_PRESS"),
						new UINumericParam("P3_ATM_PRESS"),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE")
				),
				new UIParamGroup("Setpoints", 1, 3, 1, 1,
						new UINumericParam("BMPC3_HE_PRESSURE_HEATER_SETPOINT"),
						new UINumericParam("BMPC3_HE_PRESSURE_APD_SETPOINT")
				),
				new UIParamGroup("Limits", 1, 2, 1, 1,
						new UINumericParam("T5_ROOM_HIGH", true),
						new UINumericParam("T5_ROOM_LOW", true),
						new UINumericParam("BMPC3_HE_PRESSURE_LIMIT_MIN_AMBIENT_THRESHOLD", true),
						new UINumericParam("BMPC3_HE_PRESSURE_LIMIT_MIN_SETPOINT_THRESHOLD", true),
						new UINumericParam("BMPC3_HE_PRESSURE_LIMIT_MIN_SETPOINT_THRESHOLD_20", true),
						new UINumericParam("BMPC3_HE_PRESSURE_LIMIT_MAX_SETPOINT_THRESHOLD", true),
						new UINumericParam("BMPC3_HE_JT_PRESSURE_LIMIT_MIN", true),
						new UINumericParam("BMPC3_HE_JT_PRESSURE_LIMIT_MAX", true),
						new UINumericParam("BMPC3_HE_JT_PRESSURE_LIMIT_MAX_2", true),
						new UINumericParam("BMPC3_ATM_LIMIT_MIN_THRESHOLD", true),
						new UINumericParam("BMPC3_HE_LEVEL_LIMIT_LOW", true),
						new UINumericParam("BMPC3_HE_LEVEL_LIMIT_CRITICAL", true),
						new UINumericParam("BMPC3_HEAT1_WATT_MAX", true),
						new UINumericParam("BMPC3_HEAT1_WATT_THRESHOLD", true),
						new UINumericParam("BMPC3_HEAT1_WATT_HYTERESIS", true),
						new UINumericParam("BMPC3_T5_MAX", true),
						new UINumericParam("BMPC3_T5_MAX_HYSTERESIS", true),
						new UINumericParam("BMPC3_T8_MAX", true),
						new UINumericParam("BMPC3_T8_MAX_HYTERESIS", true),
						new UINumericParam("BMPC3_T1_MAX_WARN", true),
						new UINumericParam("BMPC3_T1_MAX_ALARM", true),
						new UINumericParam("BMPC3_T2_MAX_WARN", true),
						new UINumericParam("BMPC3_T2_MAX_ALARM", true),
						new UINumericParam("BMPC3_S1_HE_FLOW_LIMIT_MIN", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_LOWER_LIMIT_SHI", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_2ND_LOWER_LIMIT_SHI", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_LOWER_LIMIT_CRYO", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_2ND_LOWER_LIMIT_CRYO", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_2ND_LOWER_LIMIT_CRYO_HYSTERESIS", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_LOWER_LIMIT_CRYO_HYSTERESIS", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_LOWER_LIMIT_SHI_HYSTERESIS", true),
						new UINumericParam("I1_P_HE_RETURN_PRESSURE_2ND_LOWER_LIMIT_SHI_HYSTERESIS", true),
						new UINumericParam("BMPC3_COMPR_H2O_LIMITS_MODEL_1", true),
						new UINumericParam("BMPC3_P2_HE_BELOW_AMBIENT_HYSTERESIS", true),
						new UINumericParam("P2_HE_BELOW_SET_HYSTERESIS", true),
						new UINumericParam("BMPC3_P2_HE_BELOW_SET20_HYSTERESIS", true),
						new UINumericParam("BMPC3_P2_HE_ABOVE_SET_HYSTERESIS", true),
						new UINumericParam("BMPC3_P1_HE_JT_LOW_HYSTERESIS", true),
						new UINumericParam("BMPC3_P1_HE_JT_HIGH_HYSTERESIS", true),
						new UINumericParam("BMPC3_P1_HE_JT_VERY_HIGH_HYSTERESIS", true),
						new UINumericParam("BMPC3_P3_ATM_HIGH_HYSTERESIS", true),
						new UINumericParam("BMPC3_P3_ATM_LOW_HYSTERESIS", true)
				),
				new UIParamGroup("Compressor", 1, 4, 1, 1,
						new UIBooleanParam("BMPC3_COMPRESSOR_COMMAND_1"),
						new UIBooleanParam("BMPC3_COMPRESSOR_STATE_1"),
						new UIBooleanParam("BMPC3_COMPRESSOR_COMMAND_2")
				),
				new UIParamGroup("State", 1, 5, 1, 1,
						new UIEnumParam("BMPC3_OVERALL_SYSTEM_STATE", null),
						new UIEnumParam("BMPC3_VERSION", "BMPC3_VERSION", UIEnumParam.DisplayType.DROPDOWN),
						new UIEnumParam("BMPC3_MAGNET_STATE", null),
						new UIEnumParam("BMPC3_OVERALL_WARNING_LEVEL", null),
						new UIEnumParam("UPS_I3_MAIN_UPS_STATE", null)
				),
				new UIParamGroup("Monitoring Mode", 1, 6, 1, 1,
						new UINumericParam("BMPC3_MONITORING_MODE_REMNG_TIME"),
						new UINumericParam("BMPC3_MONITORING_MODE_TIMEOUT")
				)
		);
	}

}
