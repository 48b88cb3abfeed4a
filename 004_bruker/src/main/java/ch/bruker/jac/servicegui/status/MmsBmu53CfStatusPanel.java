/*
 * Builds the three parameter layouts this status panel can show, one per access level, and stores
 * them in the inherited userView, serviceView and developerView fields. Each layout is a UIView
 * made of titled UIParamGroup blocks, and each block holds UIField objects that name the device
 * parameters they display or edit. The constructor first calls the StatusPanel constructor. It
 * then builds three independent sets of second-adapter network controls and links each toggle to
 * the fields it governs. Only after that does it create the views, which embed set 0, 1 and 2
 * respectively. All of this runs once, inside the constructor.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions.UserLevel;
import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UICalibrationCurveLoadParam;
import ch.bruker.jac.servicegui.status.ui.UIConfigureMonitoringParam;
import ch.bruker.jac.servicegui.status.ui.UIControlBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UIField;
import ch.bruker.jac.servicegui.status.ui.UILabel;
import ch.bruker.jac.servicegui.status.ui.UILoadCompressorLimitsParam;
import ch.bruker.jac.servicegui.status.ui.UILoadMagnetChargingScriptParam;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIPasswordParam;
import ch.bruker.jac.servicegui.status.ui.UISpacer;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

/**
 * The class holds no logic of its own beyond the constructor: how fields are drawn, refreshed or
 * edited comes from StatusPanel and the ui classes. Here the code only decides which parameter
 * names appear at which access level and how they are grouped. Every field is created with its own
 * new expression, so the three views share no UIField object. Adding or removing a parameter for
 * one level therefore means editing that level's UIView, and the change does not carry over to the
 * other two.
 */
public class MmsBmu53CfStatusPanel extends StatusPanel {
	
	/**
	 * Explicit serialization version, which Java serialization uses instead of a value computed
	 * from the class structure.
	 */
	private static final long serialVersionUID = 537223247888859639L;

	/**
	 * Receives the tab that hosts this panel and uses it twice: it is passed to StatusPanel, and
	 * its state.mode.isInteractive flag picks the colour of the caution label in each network
	 * adapter group. All three views are fully built before the constructor returns, so callers
	 * never see a panel with only some views set.
	 */
	public MmsBmu53CfStatusPanel(StatusTab statusTab) {
		// Java requires this call first. Everything below runs on the already-built base panel,
		// including the getFont() calls that derive the bold section labels and the
		// statusTab.state.mode lookups.
		super(statusTab);
		
		// Local names for the three UserLevel constants, gathered just below in the order user,
		// service, developer.
		final UserLevel user = UserLevel.USER;
		final UserLevel service = UserLevel.SERVICE;
		final UserLevel developer = UserLevel.DEVELOPER;
		// The order user, service, developer is the same order that indices 0, 1 and 2 of the
		// second-adapter arrays follow when they are placed into userView, serviceView and
		// developerView.
		final UserLevel[] userLevels = new UserLevel[] {user, service, developer};

		// One DHCP/static toggle per view: slot 0 ends up in userView, slot 1 in serviceView and
		// slot 2 in developerView. Keeping separate instances means each toggle's dependency list
		// holds only fields of its own view. A single shared toggle would place one object into
		// three groups, and its dependents would be the fields of only one set.
		UIControlBooleanParam[] jacSecondIpAddressStaticDhcpParam = new UIControlBooleanParam[3];
		// Text fields for the second adapter's static address, one per view slot. Each is a
		// dependent of the DHCP/static toggle at the same index.
		UIStringParam[] jacSecondIpAddressStatic = new UIStringParam[3];
		// Subnet mask text fields, one per view slot, also controlled by the DHCP/static toggle at
		// the same index.
		UIStringParam[] jacSecondIpAddressStaticSubnetMask = new UIStringParam[3];
		// Gateway text fields, one per view slot. They are the last plain field in the DHCP/static
		// toggle's dependency list.
		UIStringParam[] jacSecondIpAddressStaticGateway = new UIStringParam[3];
		// Per-view toggles for using static DNS servers. Each one sits in the middle of a
		// two-level chain: it is a dependent of the DHCP/static toggle at its index, and it in
		// turn owns the two DNS fields at that index.
		UIControlBooleanParam[] jacSecondIpAddressUseStaticDns = new UIControlBooleanParam[3];
		// Primary DNS text fields, one per view slot. They are controlled directly only by the
		// static-DNS toggle at the same index.
		UIStringParam[] jacSecondIpAddressStaticDns = new UIStringParam[3];
		// Alternate DNS text fields, one per view slot. They pair with the primary DNS fields in
		// the static-DNS toggle's dependency list.
		UIStringParam[] jacSecondIpAddressStaticAlternateDns = new UIStringParam[3];
		
		// The arrays above have a fixed length of 3, while this bound comes from
		// UserLevel.values(), so the loop relies on that enum having exactly three constants. With
		// three, iterations 0, 1 and 2 fill every slot that the views below read. Each iteration
		// creates a complete, independent set of seven controls and wires them, so no object links
		// across indices.
		for (int i = 0; i < UserLevel.values().length; i++) {
			
			// second IP address DHCP/static config
			jacSecondIpAddressStaticDhcpParam[i] = new UIControlBooleanParam("JAC_SECOND_IP_ADDRESS_USE_DHCP", true, "static", UIField.DisplayMode.HIDDEN);
			// Built from the parameter name alone. It gets no dependents of its own and is linked
			// only through the DHCP/static toggle's list a few lines down.
			jacSecondIpAddressStatic[i] = new UIStringParam("JAC_SECOND_IP_ADDRESS_STATIC");
			// Same pattern as the static address: a plain string field tied to one parameter name
			// and governed by the toggle at index i.
			jacSecondIpAddressStaticSubnetMask[i] = new UIStringParam("JAC_SECOND_IP_ADDRESS_SUBNET_MASK_STATIC");
			// Third plain field of the static configuration. It goes into the toggle's list after
			// the address and subnet mask.
			jacSecondIpAddressStaticGateway[i] = new UIStringParam("JAC_SECOND_IP_ADDRESS_GATEWAY_STATIC");
			{
				// The surrounding braces only group the DNS statements; every object still goes
				// into slot i, so iteration 1 fills the service view's DNS controls. The arguments
				// follow the same shape as the DHCP/static toggle: true, a state word, and
				// DisplayMode.HIDDEN. What those mean for the dependents is decided inside
				// UIControlBooleanParam.
				jacSecondIpAddressUseStaticDns[i] = new UIControlBooleanParam("JAC_SECOND_IP_ADDRESS_USE_STATIC_DNS", true, "enabled", UIField.DisplayMode.HIDDEN);
				// Primary DNS field for slot i. It has no dependency link of its own.
				jacSecondIpAddressStaticDns[i] = new UIStringParam("JAC_SECOND_IP_ADDRESS_STATIC_DNS");
				// Alternate DNS field for slot i, controlled together with the primary DNS field.
				jacSecondIpAddressStaticAlternateDns[i] = new UIStringParam("JAC_SECOND_IP_ADDRESS_STATIC_ALTERNATE_DNS");
			}
			{
				// A fresh Vector is made on every iteration so that each toggle owns its own list.
				// If one list were reused across iterations, toggle i would also collect the
				// fields built for the other views.
				Vector<UIField> controlledDhcpStaticControls = new Vector<UIField>();
				// Static address first. The list order is the order in which the fields are handed
				// to setDependentUIFields.
				controlledDhcpStaticControls.add(jacSecondIpAddressStatic[i]);
				// Subnet mask, governed by the same toggle as the address.
				controlledDhcpStaticControls.add(jacSecondIpAddressStaticSubnetMask[i]);
				// Gateway, also governed by the DHCP/static toggle at index i.
				controlledDhcpStaticControls.add(jacSecondIpAddressStaticGateway[i]);
				// The nested DNS toggle is itself a dependent, so whatever the DHCP/static toggle
				// does to its dependents also reaches this control. The two DNS fields are not in
				// this list and depend on it only indirectly.
				controlledDhcpStaticControls.add(jacSecondIpAddressUseStaticDns[i]);
				// Attaches the four fields to this slot's DHCP/static toggle. This must happen
				// after all four are created for index i; otherwise the Vector would hold nulls
				// from the still-empty array slots.
				jacSecondIpAddressStaticDhcpParam[i].setDependentUIFields(controlledDhcpStaticControls);
				
				// A separate list for the second level of the chain, again new on every iteration
				// so that slot i's static-DNS toggle controls only its own view's DNS fields.
				Vector<UIField> controlledDnsControls = new Vector<UIField>();
				controlledDnsControls.add(jacSecondIpAddressStaticDns[i]);
				controlledDnsControls.add(jacSecondIpAddressStaticAlternateDns[i]);
				// Completes the chain for slot i: the DHCP/static toggle reaches the DNS fields
				// only through this nested toggle. Both links are set before any view is built, so
				// each set enters its group already wired.
				jacSecondIpAddressUseStaticDns[i].setDependentUIFields(controlledDnsControls);
			}
			
		}
	
		// Access-level view for ordinary users, made of eight groups with the fewest fields. It is
		// the only view where MMS_BMU_MODE gets null as its second argument instead of a name plus
		// DROPDOWN, and where JAC_SYSTEM_NAME sits inside the WAN configuration group rather than
		// Settings. The caution label is red when statusTab.state.mode.isInteractive is true and
		// black otherwise, and it embeds control set 0. The auto cooling group writes through
		// MMS_AC_FSM_COMMAND and MMS_ACA_CTRL_COMMAND, which differ from the service and developer
		// command names.
		userView = new UIView(

			(new UIParamGroup("System", 0, 0, 1, 1, new UIField[] {
					new UINumericParam("JAC_FIRMWARE_DATE"),
					new UIEnumParam("MMS_BMU_MODE", null),
					new UIEnumParam("MMS_ALARM_LEVEL", null),
					new UIStringParam("MMS_ERROR_TEXT"),
					new UIBooleanParam("MMS_BO_BUTTON_PUSHED", "Buzzer off"),
					new UIConfigureMonitoringParam("MMS_REMOTE_MON_ENA"),
					new UIStringParam("MMS_RM_LAST_CONTACT", false,28),
	                new UIBooleanParam("MMS_RM_SEND_DATA", "Send data"),
					new UINumericParam("MMS_NEXT_SERVICE_DAYS")
			})),

			(new UIParamGroup("Compressor", 0, 2, 1, 3, new UIField[] {
					new UINumericParam("MMS_COMPRESSOR_FLOW_1"),
					new UINumericParam("MMS_COMPRESSOR_TEMP_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_1"),
					new UINumericParam("COMPRESSOR_TEMP_DISCHARGE_1"),
					new UINumericParam("COMPRESSOR_TEMP_WATER_OUT_1"),
					new UINumericParam("COMPRESSOR_TEMP_WATER_IN_1"),
					new UINumericParam("COMPRESSOR_TEMP_OIL_1"),
					new UINumericParam("COMPRESSOR_PRES_RETURN_1"),
					new UINumericParam("COMPRESSOR_PRES_SUPPLY_1"),
					new UINumericParam("COMPRESSOR_OP_HRS_1"),
					new UILabel("Sumitomo only:"),
					new UIStringParam("COMPRESSOR_FW_VERSION_1")
			})),

			(new UIParamGroup("Sensors & Digital Inputs", 1, 0, 1, 2, new UIField[] {
					new UINumericParam("MMS_P1_HEPRESS_FILT"),
					new UINumericParam("MMS_BAT_CHARGE"),
					new UIBooleanParam("MMS_S6_FIELD_DET"),
					new UIBooleanParam("MMS_MAGNET_CN"),
					new UIBooleanParam("MMS_WARNING_LAMP_CN")
			})),
			
			(new UIParamGroup("Remote Alarm", 1, 2, 1, 1, new UIField[] {
					new UIBooleanParam("JAC_ALARM_OUTPUT"),
					new UIEnumParam("MMS_REM_ALARM_TEST", "MMS_REM_ALARM_TEST"),
			})),
			
			(new UIParamGroup("WAN configuration**", 2, 0, 1, 2, new UIField[] {
					new UIStringParam("JAC_SYSTEM_NAME", 15),
					new UIBooleanParam("MMS_REMOTE_MON_ENA_WAN"),
	                new UIBooleanParam("MMS_SEND_EMAIL_WAN"),
	                new UIStringParam("JAC_EMAIL_SENDER_ADDRESS"),
	                new UIStringParam("JAC_EMAIL_ADDRESSES"),
	                new UIStringParam("JAC_EMAIL_OUTGOING_SERVER"),
	                new UINumericParam("JAC_EMAIL_PORT_NUMBER"),
	                new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME"),
	                new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD"),
	                new UIEnumParam("JAC_EMAIL_AUTHENTICATION", "JAC_EMAIL_AUTHENTICATION"),
	                new UIEnumParam("MMS_EMAIL_TEST_RESULT", "MMS_EMAIL_TEST_CMD")
			})),
			
			(new UIParamGroup("WAN adapter IP address configuration**", 3, 0, 1, 2, new UIField[] {
					new UILabel("CAUTION: Improper settings may cause serious trouble in your network!", statusTab.state.mode.isInteractive ? Color.RED : Color.BLACK),
					new UIStringParam("JAC_SECOND_IP_ADDRESS", 15),
					jacSecondIpAddressStaticDhcpParam[0],
					jacSecondIpAddressStatic[0],
					jacSecondIpAddressStaticSubnetMask[0],
					jacSecondIpAddressStaticGateway[0],
					jacSecondIpAddressUseStaticDns[0],
					jacSecondIpAddressStaticDns[0],
					jacSecondIpAddressStaticAlternateDns[0]
			})),

			(new UIParamGroup("Http Proxy (For Remote Monitoring)", 2, 2, 1, 2,new UIField[] {
					new UIBooleanParam("MMS_PROXY_SERV_ENA"),
					new UIStringParam("MMS_PROXY_SERV_HOST"),
					new UINumericParam("MMS_PROXY_SERV_PORT"),
					new UIBooleanParam("MMS_PROXY_SERV_AUTH_ENA"),
					new UIStringParam("MMS_PROXY_USER_NAME"),
					new UIPasswordParam("MMS_PROXY_USER_PASSWORD")
			})),

			(new UIParamGroup("Auto cooling option", 3, 2, 1, 1, new UIField[] {
					new UIEnumParam("MMS_AC_FSM_STATE", "MMS_AC_FSM_COMMAND", true),  // user: supervize cooling process
					new UIEnumParam("MMS_ACA_FSM_STATE", "MMS_ACA_CTRL_COMMAND", true),  // user: supervize turbo pump control
			})));
		
		// Service-level view of eleven groups. It adds Quench, the full compressor block, Limits,
		// Error Modes and Settings to the user groups, and it embeds control set 1. In Limits,
		// UILoadCompressorLimitsParam names the same four shift parameters that are listed right
		// after it as their own fields, so renaming one means changing both places. Those numeric
		// fields take false as a second argument, unlike the developer view. Some error modes here
		// get null instead of a second name, for example MMS_QB_PRESSED_MODE_READ. The auto
		// cooling group uses MMS_AC_SERVICE_FSM_COMMAND and gives two fields a fallbackLabel.
		serviceView = new UIView(

			(new UIParamGroup("System", 0,0, 1, 1, new UIField[] {
					new UINumericParam("JAC_FIRMWARE_DATE"),
					new UIEnumParam("MMS_BMU_MODE", "MMS_BMU_MODE", UIEnumParam.DisplayType.DROPDOWN),
					new UIEnumParam("MMS_ALARM_LEVEL", null),
					new UIStringParam("MMS_ERROR_TEXT"),
					new UIBooleanParam("MMS_BO_BUTTON_PUSHED", "Buzzer off"),
					new UIConfigureMonitoringParam("MMS_REMOTE_MON_ENA"),
					new UIStringParam("MMS_RM_LAST_CONTACT", false,28),
	                new UIBooleanParam("MMS_RM_SEND_DATA", "Send data"),
					new UINumericParam("MMS_NEXT_SERVICE_DAYS")
			})),

			(new UIParamGroup("Quench", 0, 1, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_QUENCH_HEATER_CN"),
					new UIEnumParam("MMS_QUENCH_MODE", "MMS_QUENCH_MODE"),
					new UINumericParam("MMS_QUENCH_INT")
			})),

			(new UIParamGroup("Compressor", 0, 2, 1, 2, new UIField[] {
					new UIEnumParam("MMS_COMPRESSOR_TYPE_1", null, true),              // "live display" field for the compressor type currently used in firmware
					new UIBooleanParam("MMS_CCA2_AVAILABLE_1"),
					new UIBooleanParam("MMS_COMPRESSOR_COMMAND_1"),
					new UIBooleanParam("MMS_COMPRESSOR_STATE_1"),
					new UINumericParam("MMS_COMPRESSOR_FLOW_1"),
					new UINumericParam("MMS_COMPRESSOR_TEMP_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_1"),
					new UINumericParam("MMS_COMPRESSOR_ADA_VOLT_1"),
					new UIEnumParam("COMPRESSOR_ONOFF_TYPE_1", null),
					new UIEnumParam("COMPRESSOR_SERIAL_COM_TYPE_1", "COMPRESSOR_SERIAL_COM_TYPE_1"),
					new UIEnumParam("COMPRESSOR_BAUDRATE_1", "COMPRESSOR_BAUDRATE_1"),
					new UINumericParam("COMPRESSOR_TEMP_DISCHARGE_1"),
					new UINumericParam("COMPRESSOR_TEMP_WATER_OUT_1"),
					new UINumericParam("COMPRESSOR_TEMP_WATER_IN_1"),
					new UINumericParam("COMPRESSOR_TEMP_OIL_1"),
					new UINumericParam("COMPRESSOR_PRES_RETURN_1"),
					new UINumericParam("COMPRESSOR_PRES_SUPPLY_1"),
					new UINumericParam("COMPRESSOR_OP_HRS_1"),
					new UIBooleanParam("COMPRESSOR_ON_STATE_DIG_1"),
					new UINumericParam("COMPRESSOR_ALARM_DIG_1"),
					new UILabel("Sumitomo only:"),
					new UIStringParam("COMPRESSOR_FW_VERSION_1"),
					new UIEnumParam("COMPRESSOR_STATE_DIG_1", null),
					new UIBooleanParam("COMPRESSOR_SOLENOID_ON_STATE_DIG_1")
			})),

			(new UIParamGroup("Limits", 0, 4, 1, 1, new UIField[] {
					new UILoadCompressorLimitsParam("MMS_COMPR_H2O_LIMITS_XML_1",
							"MMS_COMPR_H2O_LIMITS_MODEL_1",
							"MMS_COMPRESSOR_FLOW_1",
							"MMS_COMPRESSOR_TEMP_1",
							"MMS_COMPR_H2O_LIMIT1_FLOW_LOW_SHIFT_1",
							"MMS_COMPR_H2O_LIMIT1_FLOW_HIGH_SHIFT_1",
							"MMS_COMPR_H2O_LIMIT1_TEMP_LOW_SHIFT_1",
							"MMS_COMPR_H2O_LIMIT1_TEMP_HIGH_SHIFT_1",
							true,
							true),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_FLOW_LOW_SHIFT_1", false),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_FLOW_HIGH_SHIFT_1", false),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_TEMP_LOW_SHIFT_1", false),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_TEMP_HIGH_SHIFT_1", false),
					new UINumericParam("MMS_COMPRESSOR_TEMP_LIMIT_MIN_1", false),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_1", false),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_1", false),
					new UINumericParam("MMS_HE_PRESSURE_LIMIT_MAX", false),
					new UINumericParam("MMS_SHIELD_T1_LIMIT_HIGH", false),
					new UINumericParam("MMS_SHIELD_T2_LIMIT_HIGH", false),
					new UINumericParam("MMS_MAGNET_T7_LIMIT_HIGH", false),
					new UINumericParam("MMS_MAGNET_T8_LIMIT_HIGH", false),
					new UINumericParam("MMS_HEBOT_P6_LIMIT_LOW", false),
					new UINumericParam("MMS_HEBOT_P6_LIMIT_EMPTY", false),
					new UINumericParam("MMS_BATTERY_LOW_LEVEL", false),
					new UINumericParam("MMS_BATTERY_CRITICAL_LEVEL", false),
					new UINumericParam("MMS_NEXT_SERVICE_WARN_TIME", false),
					
					// auto cooling option
					new UILabel("Auto cooling option").setFont(getFont().deriveFont(Font.BOLD)),
					
					new UINumericParam("MMS_AC_P1_LIM_EMPTY_NECK"),
					
					new UINumericParam("MMS_AC_TIMEOUT_CLEAR_NECK"),
					
					new UINumericParam("MMS_AC_P1_LIM_MIN_HE_BOTTLE_NECK"),
					new UINumericParam("MMS_AC_P1_LIM_MAX_HE_BOTTLE_NECK"),
					new UINumericParam("MMS_AC_P1_LIM_EMPTY_BOT"),
					
					new UINumericParam("MMS_AC_P5_LIM_TP_ENABLE"),
					new UINumericParam("MMS_AC_P5_LIM_TP_DISABLE"),
					new UINumericParam("MMS_AC_P5_LIM_VAC_OK_CD"),
					new UINumericParam("MMS_AC_P5_LIM_HIGH_VAC"),
					
					new UINumericParam("MMS_AC_T78_LIM_COLD"),
					new UINumericParam("MMS_AC_T78_LIM_WARM"),
					new UINumericParam("MMS_AC_T78_LIM_PUMPING"),
					new UINumericParam("MMS_AC_T78_LIM_CRYO_VAC"),
					new UINumericParam("MMS_AC_T78_LIM_HE_LIQ_COMPL"),
					new UINumericParam("MMS_AC_T78_LIM_CD_HE_LIQ"),
					new UINumericParam("MMS_AC_T78_LIM_FEED_HE"),
					new UINumericParam("MMS_AC_T78_LIM_CHARGING"),
					new UINumericParam("MMS_AC_T78_LIM_OPERATION"),
					
					new UINumericParam("MMS_AC_T7T8_DELTA_LIMIT_LOW_T"),
					new UINumericParam("MMS_AC_T7T8_DELTA_LIMIT_HIGH_T"),
					
					new UINumericParam("MMS_AC_P5_LIM_VAC_LEAK"),
					
					new UINumericParam("MMS_AC_HE_PRESSURE_LOW_LIMIT"),
					
					new UINumericParam("MMS_AC_T78_LIM_CD_RATE"),
					
					new UINumericParam("MMS_AC_TIMEOUT_CD_HE_LIQ"),
					new UINumericParam("MMS_AC_TIMEOUT_CD_PUMP_VAC"),
					new UINumericParam("MMS_AC_TIMEOUT_CD_FOR_CH"),
					new UINumericParam("MMS_AC_TIMEOUT_CLEAR_NECK"),
					new UINumericParam("MMS_AC_TIMEOUT_COLD_BE_CH"),
					new UINumericParam("MMS_AC_TIMEOUT_PUMP_VAC_RP"),
					new UINumericParam("MMS_AC_TIMEOUT_PUMP_VAC"),
					new UINumericParam("MMS_AC_TIMEOUT_COLD_FEED_HE"),
					new UINumericParam("MMS_AC_TIMEOUT_COLD_CD_HE_LIQ"),
					
					new UINumericParam("MMS_SHIELD_T_HIGH_TIMEOUT_TOS")
			})),

			(new UIParamGroup("Error Modes", 1, 4, 1, 1, new UIField[] {
					new UIEnumParam("MMS_IO_CONNECTION_MISSING_MODE_READ", "MMS_IO_CONNECTION_MISSING_MODE"),
					new UIEnumParam("MMS_SHIELD_T1_MIS_MODE_READ", "MMS_SHIELD_T1_MIS_MODE"),
					new UIEnumParam("MMS_SHIELD_T1_HIGH_MODE_READ", "MMS_SHIELD_T1_HIGH_MODE"),
					new UIEnumParam("MMS_SHIELD_T2_MIS_MODE_READ", "MMS_SHIELD_T2_MIS_MODE"),
					new UIEnumParam("MMS_SHIELD_T2_HIGH_MODE_READ", "MMS_SHIELD_T2_HIGH_MODE"),
					new UIEnumParam("MMS_MAGNET_T7_MIS_MODE_READ", "MMS_MAGNET_T7_MIS_MODE"),
					new UIEnumParam("MMS_MAGNET_T7_HIGH_MODE_READ", "MMS_MAGNET_T7_HIGH_MODE"),
					new UIEnumParam("MMS_MAGNET_T8_MIS_MODE_READ", "MMS_MAGNET_T8_MIS_MODE"),
					new UIEnumParam("MMS_MAGNET_T8_HIGH_MODE_READ", "MMS_MAGNET_T8_HIGH_MODE"),
					new UIEnumParam("MMS_HE_BOT_CN_MODE_READ", "MMS_HE_BOT_CN_MODE"),
					new UIEnumParam("MMS_HEBOT_P6_MIS_MODE_READ", "MMS_HEBOT_P6_MIS_MODE"),
					new UIEnumParam("MMS_HEBOT_P6_LOW_MODE_READ", "MMS_HEBOT_P6_LOW_MODE"),
					new UIEnumParam("MMS_HEBOT_P6_EMPTY_MODE_READ", "MMS_HEBOT_P6_EMPTY_MODE"),
					new UIEnumParam("MMS_MAGNET_CN_MISSING_MODE_READ", "MMS_MAGNET_CN_MISSING_MODE"),
					new UIEnumParam("MMS_HE_PRESSURE_MISSING_MODE_READ", "MMS_HE_PRESSURE_MISSING_MODE"),
					new UIEnumParam("MMS_HE_PRESSURE_MISSING_COFF_MODE_READ", "MMS_HE_PRESSURE_MISSING_COFF_MODE"),
					new UIEnumParam("MMS_HE_PRESSURE_LIMIT_MAX_MODE_READ", "MMS_HE_PRESSURE_LIMIT_MAX_MODE"),
					new UIEnumParam("MMS_QB_PRESSED_MODE_READ", null),
					new UIEnumParam("MMS_QB_DEFECTIVE_MODE_READ", null),
					new UIEnumParam("MMS_QH_TOO_OLD_MODE_READ", null),
					new UIEnumParam("MMS_QH_DEFECTIVE_MODE_READ", null),
					new UIEnumParam("MMS_QB_R1_MIS_MODE_READ", null),
					new UIEnumParam("MMS_QB_R2_MIS_MODE_READ", "MMS_QB_R2_MIS_MODE"),
					new UIEnumParam("MMS_QB_CHASSIS_MIS_MODE_READ", null),
					new UIEnumParam("MMS_BAT_MIS_MODE_READ", null),
					new UIEnumParam("MMS_BAT_NOT_OPT_MODE_READ", null),
					new UIEnumParam("MMS_BAT_LOW_MODE_READ", null),
					new UIEnumParam("MMS_BAT_EMPTY_MODE_READ", null),
					new UIEnumParam("MMS_VAC_BF_CN_MODE_READ", "MMS_VAC_BF_CN_MODE"),
					new UIEnumParam("MMS_MAG_NO_FIELD_MODE_READ", "MMS_MAG_NO_FIELD_MODE"),
					new UIEnumParam("MMS_VENT_STATE_MODE_READ", "MMS_VENT_STATE_MODE"),
					new UIEnumParam("MMS_WARNING_LAMP_CN_MODE_READ", "MMS_WARNING_LAMP_CN_MODE"),
					new UIEnumParam("MMS_ROUTER_CONN_MISS_MODE_READ", "MMS_ROUTER_CONN_MISS_MODE"),
					new UIEnumParam("MMS_HMI_CONN_MISS_MODE_READ", "MMS_HMI_CONN_MISS_MODE"),
					new UIEnumParam("MMS_CCA_CONNECTION_MISSING_MODE_1_READ", "MMS_CCA_CONNECTION_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_CONTROL_MODE_1_READ", "MMS_COMPRESSOR_CONTROL_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_COM_MODE_1_READ", "MMS_COMPRESSOR_COM_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_OFF_MODE_1_READ", "MMS_COMPRESSOR_OFF_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_FLOW_MISSING_MODE_1_READ", "MMS_COMPRESSOR_FLOW_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_TEMP_MISSING_MODE_1_READ", "MMS_COMPRESSOR_TEMP_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_TEMP_LIMIT_MIN_MODE_1_READ", "MMS_COMPRESSOR_TEMP_LIMIT_MIN_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_APPROVED_RANGE_MODE_1_READ", "MMS_COMPRESSOR_APPROVED_RANGE_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_APPROVED_RANGE_LONG_MODE_1_READ", "MMS_COMPRESSOR_APPROVED_RANGE_LONG_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_OPERATIVE_RANGE_MODE_1_READ", "MMS_COMPRESSOR_OPERATIVE_RANGE_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_ROOM_TEMP_MISSING_MODE_1_READ", "MMS_COMPRESSOR_ROOM_TEMP_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_MODE_1_READ", "MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_MODE_1_READ", "MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_MODE_1"),
					new UIEnumParam("MMS_GET_TIME_FAILED_MODE_READ", "MMS_GET_TIME_FAILED_MODE"),
					new UIEnumParam("MMS_DIRECT_RM_SEND_FAILED_MODE_READ", "MMS_DIRECT_RM_SEND_FAILED_MODE"),
					new UIEnumParam("MMS_NEXT_SERVICE_MODE_READ", "MMS_NEXT_SERVICE_MODE"),
	                new UIEnumParam("MMS_DIRECT_EMAIL_SEND_FAILED_MODE_READ", "MMS_DIRECT_EMAIL_SEND_FAILED_MODE"),
	                
	                // auto cooling errors
	                new UILabel("Auto cooling option").setFont(getFont().deriveFont(Font.BOLD)),
	                new UIEnumParam("MMS_AC_HE_P_OO_RANGE_MODE_READ", "MMS_AC_HE_P_OO_RANGE_MODE"),
	                new UIEnumParam("MMS_AC_TIMEOUT_CD_HE_LIQ_MODE_READ", "MMS_AC_TIMEOUT_CD_HE_LIQ_MODE"),
	                new UIEnumParam("MMS_AC_T7T8_DELTA_MODE_READ", "MMS_AC_T7T8_DELTA_MODE"),
	                new UIEnumParam("MMS_AC_VAC_MISSING_MODE_READ", "MMS_AC_VAC_MISSING_MODE"),
	                new UIEnumParam("MMS_AC_VAC_LEAK_MODE_READ", "MMS_AC_VAC_LEAK_MODE"),
	                new UIEnumParam("MMS_AC_HE_PRESSURE_LOW_LIMIT_MODE_READ", "MMS_AC_HE_PRESSURE_LOW_LIMIT_MODE"),
	                new UIEnumParam("MMS_AC_TIMEOUT_CD_PUMP_VAC_MODE_READ", "MMS_AC_TIMEOUT_CD_PUMP_VAC_MODE"),
	                new UIEnumParam("MMS_AC_CD_TOO_SLOW_MODE_READ", "MMS_AC_CD_TOO_SLOW_MODE"),
	                new UIEnumParam("MMS_AC_TIMEOUT_CD_FOR_CH_MODE_READ", "MMS_AC_TIMEOUT_CD_FOR_CH_MODE"),
	                new UIEnumParam("MMS_AC_ACA_ERROR_MODE_READ", "MMS_AC_ACA_ERROR_MODE"),
			})),            
			
			(new UIParamGroup("Sensors & Digital Inputs", 1, 0, 1, 3, new UIField[] {
					new UINumericParam("MMS_T1"),
					new UINumericParam("MMS_T2"),
					new UINumericParam("MMS_T7"),
					new UINumericParam("MMS_T7_OHM"),
					new UINumericParam("MMS_T8"),
					new UINumericParam("MMS_T8_OHM"),
					new UINumericParam("MMS_P1_HEPRESS_FILT"),
					new UINumericParam("MMS_BAT_CHARGE"),
					new UINumericParam("MMS_P5_VACUUM"),
					new UINumericParam("MMS_P6_HE_BOTTLE"),
					new UIBooleanParam("MMS_QUENCH_STARTED"),
					new UIBooleanParam("MMS_QUENCH_ON_STATE"),
					new UIBooleanParam("MMS_QUENCH_CN"),
					new UIBooleanParam("MMS_QUENCH_R1_CN"),
					new UIBooleanParam("MMS_QUENCH_R2_CN"),
					new UIBooleanParam("MMS_QUENCH_TG_CN"),
					new UIBooleanParam("MMS_QUENCH_R1_TG_CN"),
					new UIBooleanParam("MMS_QUENCH_R2_TG_CN"),
					new UIBooleanParam("MMS_QUENCH_TEST_RESISTORS_CN"),
					new UIBooleanParam("MMS_QUENCH_HEATER_CN"),
					new UIBooleanParam("MMS_S6_FIELD_DET"),
					new UIBooleanParam("MMS_MAGNET_CN"),
					new UIBooleanParam("MMS_HE_BOTTLE_CN"),
					new UIBooleanParam("MMS_VACUUM_CN"),
					new UIBooleanParam("MMS_5V_BATTERY_GOOD"),
					new UIBooleanParam("MMS_WARNING_LAMP_CN")
			})),

			(new UIParamGroup("Settings*", 1,3, 1, 1, new UIField[] {
					new UIStringParam("JAC_SYSTEM_NAME", 15),
					new UIEnumParam("MANUAL_TIME_ZONE", "MANUAL_TIME_ZONE"),
					new UIEnumParam("MMS_COMPR_H2O_LIMITS_MODEL_1", "MMS_COMPR_H2O_LIMITS_MODEL_1", true),  // Current selected xml model parameters
					new UINumericParam("MMS_COMPR_H2O_LIMITS_XML_DATE_1"),                                  // Date of the current selected xml model parameters
					new UIBooleanParam("JAC_ALARM_OUTPUT"),
					new UIEnumParam("MMS_REM_ALARM_TEST", "MMS_REM_ALARM_TEST"),
					new UIEnumParam("MMS_COMPRESSOR_MANUFACT", "MMS_COMPRESSOR_MANUFACT"),
					new UIBooleanParam("MMS_SHIM_IRON_HEAT"),
					new UIBooleanParam("MMS_HEBOT_PRESENT"),
					new UIStringParam("MMS_NTP_TIME_SERVERS"),
					new UIStringParam("MMS_HTTP_TIME_SERVERS"),
					new UICalibrationCurveLoadParam("MMS_T7_CURVE", "MMS_T7_LOADED_CURVE", ".340"),
					new UICalibrationCurveLoadParam("MMS_T8_CURVE", "MMS_T8_LOADED_CURVE", ".340")
			})),
			
			(new UIParamGroup("WAN configuration**", 2,0, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_REMOTE_MON_ENA_WAN"),
                    new UIBooleanParam("MMS_SEND_EMAIL_WAN"),
                    new UIStringParam("JAC_EMAIL_SENDER_ADDRESS"),
                    new UIStringParam("JAC_EMAIL_ADDRESSES"),
                    new UIStringParam("JAC_EMAIL_OUTGOING_SERVER"),
                    new UINumericParam("JAC_EMAIL_PORT_NUMBER"),
                    new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME"),
                    new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD"),
                    new UIEnumParam("JAC_EMAIL_AUTHENTICATION", "JAC_EMAIL_AUTHENTICATION"),
                    new UIEnumParam("MMS_EMAIL_TEST_RESULT", "MMS_EMAIL_TEST_CMD")
			})),
			
			(new UIParamGroup("WAN adapter IP address configuration**", 2, 1, 1, 1, new UIField[] {
					new UILabel("CAUTION: Improper settings may cause serious trouble in your network!", statusTab.state.mode.isInteractive ? Color.RED : Color.BLACK),
					new UIStringParam("JAC_SECOND_IP_ADDRESS", 15),
					jacSecondIpAddressStaticDhcpParam[1],
					jacSecondIpAddressStatic[1],
					jacSecondIpAddressStaticSubnetMask[1],
					jacSecondIpAddressStaticGateway[1],
					jacSecondIpAddressUseStaticDns[1],
					jacSecondIpAddressStaticDns[1],
					jacSecondIpAddressStaticAlternateDns[1]
			})),

			(new UIParamGroup("Http Proxy (For Remote Monitoring)", 2, 2, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_PROXY_SERV_ENA"),
					new UIStringParam("MMS_PROXY_SERV_HOST"),
					new UINumericParam("MMS_PROXY_SERV_PORT"),
					new UIBooleanParam("MMS_PROXY_SERV_AUTH_ENA"),
					new UIStringParam("MMS_PROXY_USER_NAME"),
					new UIPasswordParam("MMS_PROXY_USER_PASSWORD")
			})),
			(new UIParamGroup("Auto cooling option", 2, 3, 1, 1, new UIField[] {
					new UIEnumParam("MMS_AC_AC_OPTION", "MMS_AC_AC_OPTION", true), 
					new UIEnumParam("MMS_AC_FSM_STATE", "MMS_AC_SERVICE_FSM_COMMAND", true),
					new UIEnumParam("MMS_AC_T78_SEL_READ", "MMS_AC_T78_SEL", true).fallbackLabel("T7/T8 selection"),  
					new UIBooleanParam("MMS_AC_DISA_COMPR"),
					new UIBooleanParam("MMS_AC_ACA_CONNECTED"),  
					new UIEnumParam("MMS_ACA_FSM_STATE", "MMS_ACA_CTRL_COMMAND", true),  // service: supervize turbo pump control
                    new UIBooleanParam("MMS_ACA_SW_TP_ON").fallbackLabel("Turbo pump"),
                    new UILoadMagnetChargingScriptParam("MMS_ACAC_CHARGING_SCRIPT_XML", true),
                    new UINumericParam("MMS_ACAC_MPS_LAST_MAIN_CURRENT")
			})));
		
		// Developer-level view of fourteen groups, the widest of the three, embedding control set
		// 2. Relative to the service view, it adds a Timeouts group whose entries follow the Error
		// Modes names with _TIMEOUT in place of _MODE. It also adds UPS and fan inputs, modem
		// variants of the send-failure modes, and the Modem configuration and Developer groups.
		// Every error mode here gets a second name. MMS_NEXT_SERVICE_DAYS moves from System into
		// Limits. Limits fields omit the false argument, and turbo pump control uses
		// MMS_ACA_FSM_CMD. The UISpacer entries only separate rows in the Timeouts group.
		developerView = new UIView(
			(new UIParamGroup("System", 0, 0, 1, 1, new UIField[] {
					new UINumericParam("JAC_FIRMWARE_DATE"),
					new UIEnumParam("MMS_BMU_MODE", "MMS_BMU_MODE", UIEnumParam.DisplayType.DROPDOWN),
					new UIEnumParam("MMS_ALARM_LEVEL", null),
					new UIStringParam("MMS_ERROR_TEXT"),
					new UIBooleanParam("MMS_BO_BUTTON_PUSHED", "Buzzer off"),
					new UIConfigureMonitoringParam("MMS_REMOTE_MON_ENA"),
					new UIStringParam("MMS_RM_LAST_CONTACT", false, 28),
	                new UIBooleanParam("MMS_RM_SEND_DATA", "Send data")
			})),
			(new UIParamGroup("Quench", 0, 1, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_QUENCH_HEATER_CN"),
					new UIEnumParam("MMS_QUENCH_MODE", "MMS_QUENCH_MODE"),
					new UINumericParam("MMS_QUENCH_INT")
			})),
			(new UIParamGroup("Compressor", 0, 2, 1, 3, new UIField[] {
					new UIEnumParam("MMS_COMPRESSOR_TYPE_1", null, true),              // "live display" field for the compressor type currently used in firmware
					new UIBooleanParam("MMS_CCA2_AVAILABLE_1"),
					new UIBooleanParam("MMS_COMPRESSOR_COMMAND_1"),
					new UIBooleanParam("MMS_COMPRESSOR_STATE_1"),
					new UINumericParam("MMS_COMPRESSOR_FLOW_1"),
					new UINumericParam("MMS_COMPRESSOR_TEMP_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_1"),
					new UINumericParam("MMS_COMPRESSOR_ADA_VOLT_1"),
					new UIEnumParam("COMPRESSOR_ONOFF_TYPE_1", null),
					new UIEnumParam("COMPRESSOR_SERIAL_COM_TYPE_1", "COMPRESSOR_SERIAL_COM_TYPE_1"),
					new UIEnumParam("COMPRESSOR_BAUDRATE_1", "COMPRESSOR_BAUDRATE_1"),
					new UINumericParam("COMPRESSOR_TEMP_DISCHARGE_1"),
					new UINumericParam("COMPRESSOR_TEMP_WATER_OUT_1"),
					new UINumericParam("COMPRESSOR_TEMP_WATER_IN_1"),
					new UINumericParam("COMPRESSOR_TEMP_OIL_1"),
					new UINumericParam("COMPRESSOR_PRES_RETURN_1"),
					new UINumericParam("COMPRESSOR_PRES_SUPPLY_1"),
					new UINumericParam("COMPRESSOR_OP_HRS_1"),
					new UIBooleanParam("COMPRESSOR_ON_STATE_DIG_1"),
					new UINumericParam("COMPRESSOR_ALARM_DIG_1"),
					new UILabel("Sumitomo only:"),
					new UIStringParam("COMPRESSOR_FW_VERSION_1"),
					new UIEnumParam("COMPRESSOR_STATE_DIG_1", null),
					new UIBooleanParam("COMPRESSOR_SOLENOID_ON_STATE_DIG_1"),
			})),
			(new UIParamGroup("Limits", 0, 5, 1, 1, new UIField[] {
					new UILoadCompressorLimitsParam("MMS_COMPR_H2O_LIMITS_XML_1",
							"MMS_COMPR_H2O_LIMITS_MODEL_1",
							"MMS_COMPRESSOR_FLOW_1",
							"MMS_COMPRESSOR_TEMP_1",
							"MMS_COMPR_H2O_LIMIT1_FLOW_LOW_SHIFT_1",
							"MMS_COMPR_H2O_LIMIT1_FLOW_HIGH_SHIFT_1",
							"MMS_COMPR_H2O_LIMIT1_TEMP_LOW_SHIFT_1",
							"MMS_COMPR_H2O_LIMIT1_TEMP_HIGH_SHIFT_1",
							true,
							true),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_FLOW_LOW_SHIFT_1"),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_FLOW_HIGH_SHIFT_1"),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_TEMP_LOW_SHIFT_1"),
					new UINumericParam("MMS_COMPR_H2O_LIMIT1_TEMP_HIGH_SHIFT_1"),
					new UINumericParam("MMS_COMPRESSOR_TEMP_LIMIT_MIN_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_1"),
					new UINumericParam("MMS_HE_PRESSURE_LIMIT_MAX"),
					new UINumericParam("MMS_SHIELD_T1_LIMIT_HIGH"),
					new UINumericParam("MMS_SHIELD_T2_LIMIT_HIGH"),
					new UINumericParam("MMS_MAGNET_T7_LIMIT_HIGH"),
					new UINumericParam("MMS_MAGNET_T8_LIMIT_HIGH"),
					new UINumericParam("MMS_HEBOT_P6_LIMIT_LOW"),
					new UINumericParam("MMS_HEBOT_P6_LIMIT_EMPTY"),
					new UINumericParam("MMS_BATTERY_LOW_LEVEL"),
					new UINumericParam("MMS_BATTERY_CRITICAL_LEVEL"),
					new UINumericParam("MMS_NEXT_SERVICE_WARN_TIME"),
					new UINumericParam("MMS_NEXT_SERVICE_DAYS"),
					
					// auto cooling option
					new UILabel("Auto cooling option").setFont(getFont().deriveFont(Font.BOLD)),
					
					new UINumericParam("MMS_AC_P1_LIM_EMPTY_NECK"),
					
					new UINumericParam("MMS_AC_P1_LIM_MIN_HE_BOTTLE_NECK"),
					new UINumericParam("MMS_AC_P1_LIM_MAX_HE_BOTTLE_NECK"),
					new UINumericParam("MMS_AC_P1_LIM_EMPTY_BOT"),
					
					new UINumericParam("MMS_AC_P5_LIM_TP_ENABLE"),
					new UINumericParam("MMS_AC_P5_LIM_TP_DISABLE"),
					new UINumericParam("MMS_AC_P5_LIM_VAC_OK_CD"),
					new UINumericParam("MMS_AC_P5_LIM_HIGH_VAC"),
					
					new UINumericParam("MMS_AC_T78_LIM_COLD"),
					new UINumericParam("MMS_AC_T78_LIM_WARM"),
					new UINumericParam("MMS_AC_T78_LIM_PUMPING"),
					new UINumericParam("MMS_AC_T78_LIM_CRYO_VAC"),
					new UINumericParam("MMS_AC_T78_LIM_HE_LIQ_COMPL"),
					new UINumericParam("MMS_AC_T78_LIM_CD_HE_LIQ"),
					new UINumericParam("MMS_AC_T78_LIM_FEED_HE"),
					new UINumericParam("MMS_AC_T78_LIM_CHARGING"),
					new UINumericParam("MMS_AC_T78_LIM_OPERATION"),
					
					new UINumericParam("MMS_AC_T7T8_DELTA_LIMIT_LOW_T"),
					new UINumericParam("MMS_AC_T7T8_DELTA_LIMIT_HIGH_T"),
					
					new UINumericParam("MMS_AC_P5_LIM_VAC_LEAK"),
					
					new UINumericParam("MMS_AC_HE_PRESSURE_LOW_LIMIT"),
					
					new UINumericParam("MMS_AC_T78_LIM_CD_RATE"),

			})),
			(new UIParamGroup("Timeouts", 1, 5, 1, 1, new UIField[] {
					new UINumericParam("MMS_IO_CONNECTION_MISSING_TIMEOUT"),
					new UINumericParam("MMS_SHIELD_T1_MIS_TIMEOUT"),
					new UINumericParam("MMS_SHIELD_T1_HIGH_TIMEOUT"),
					new UINumericParam("MMS_SHIELD_T2_MIS_TIMEOUT"),
					new UINumericParam("MMS_SHIELD_T2_HIGH_TIMEOUT"),
					new UINumericParam("MMS_MAGNET_T7_MIS_TIMEOUT"),
					new UINumericParam("MMS_MAGNET_T7_HIGH_TIMEOUT"),
					new UINumericParam("MMS_MAGNET_T8_MIS_TIMEOUT"),
					new UINumericParam("MMS_MAGNET_T8_HIGH_TIMEOUT"),
					new UINumericParam("MMS_HE_BOT_CN_TIMEOUT"),
					new UINumericParam("MMS_HEBOT_P6_MIS_TIMEOUT"),
					new UINumericParam("MMS_HEBOT_P6_LOW_TIMEOUT"),
					new UINumericParam("MMS_HEBOT_P6_EMPTY_TIMEOUT"),
					new UINumericParam("MMS_MAGNET_CN_MISSING_TIMEOUT"),
					new UINumericParam("MMS_HE_PRESSURE_MISSING_TIMEOUT"),
					new UINumericParam("MMS_HE_PRESSURE_MISSING_COFF_TIMEOUT"),
					new UINumericParam("MMS_HE_PRESSURE_LIMIT_MAX_TIMEOUT"),
					new UINumericParam("MMS_QB_PRESSED_TIMEOUT"),
					new UINumericParam("MMS_QB_DEFECTIVE_TIMEOUT"),
					new UINumericParam("MMS_QH_TOO_OLD_TIMEOUT"),
					new UINumericParam("MMS_QH_DEFECTIVE_TIMEOUT"),
					new UINumericParam("MMS_QB_R1_MIS_TIMEOUT"),
					new UINumericParam("MMS_QB_R2_MIS_TIMEOUT"),
					new UINumericParam("MMS_QB_CHASSIS_MIS_TIMEOUT"),
					new UINumericParam("MMS_BAT_MIS_TIMEOUT"),
					new UINumericParam("MMS_BAT_NOT_OPT_TIMEOUT"),
					new UINumericParam("MMS_BAT_LOW_CH_TIMEOUT"),
					new UINumericParam("MMS_BAT_EMPTY_TIMEOUT"),
					new UINumericParam("MMS_VAC_BF_CN_TIMEOUT"),
					new UINumericParam("MMS_MAG_NO_FIELD_TIMEOUT"),
					new UINumericParam("MMS_VENT_STATE_TIMEOUT"),
					new UINumericParam("MMS_WARNING_LAMP_CN_TIMEOUT"),
					new UINumericParam("MMS_ROUTER_CONN_MISS_TIMEOUT"),
					new UINumericParam("MMS_HMI_CONN_MISS_TIMEOUT"),
					new UINumericParam("MMS_CCA_CONNECTION_MISSING_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_CONTROL_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_COM_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_OFF_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_FLOW_MISSING_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_TEMP_MISSING_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_APPROVED_RANGE_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_APPROVED_RANGE_LONG_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_OPERATIVE_RANGE_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_TIMEOUT_1"),
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT_1"),
					new UINumericParam("MMS_GET_TIME_FAILED_TIMEOUT"),
					new UINumericParam("MMS_DIRECT_RM_SEND_FAILED_TIMEOUT"),
					new UINumericParam("MMS_MODEM_RM_SEND_FAILED_TIMEOUT"),
					new UINumericParam("MMS_NEXT_SERVICE_TIMEOUT"),
	                
					// auto cooling timeouts
					new UISpacer(2, 0),
					new UILabel("Auto cooling option").setFont(getFont().deriveFont(Font.BOLD)),
					new UINumericParam("MMS_AC_HE_P_OO_RANGE_TIMEOUT"),
					new UINumericParam("MMS_AC_TIMEOUT_CD_HE_LIQ"),
					new UINumericParam("MMS_AC_T7T8_DELTA_TIMEOUT"),
					new UINumericParam("MMS_AC_VAC_MISSING_TIMEOUT"),
					new UINumericParam("MMS_AC_VAC_LEAK_TIMEOUT"),
					new UINumericParam("MMS_HE_PRESSURE_LIMIT_MIN_TIMEOUT"),
					
					new UINumericParam("MMS_AC_TIMEOUT_CD_PUMP_VAC"),
					new UISpacer(1, 0),
					new UINumericParam("MMS_AC_TIMEOUT_CD_FOR_CH"),
					new UINumericParam("MMS_AC_TIMEOUT_CLEAR_NECK"),
					new UINumericParam("MMS_AC_TIMEOUT_COLD_BE_CH"),
					new UINumericParam("MMS_AC_TIMEOUT_PUMP_VAC_RP"),
					new UINumericParam("MMS_AC_TIMEOUT_PUMP_VAC"),
					new UINumericParam("MMS_AC_TIMEOUT_COLD_FEED_HE"),
					new UINumericParam("MMS_AC_TIMEOUT_COLD_CD_HE_LIQ"),
					
					new UINumericParam("MMS_SHIELD_T_HIGH_TIMEOUT_TOS")
			})),
			(new UIParamGroup("Error Modes", 2, 5, 1, 1, new UIField[] {
					new UIEnumParam("MMS_IO_CONNECTION_MISSING_MODE_READ", "MMS_IO_CONNECTION_MISSING_MODE"),
					new UIEnumParam("MMS_SHIELD_T1_MIS_MODE_READ", "MMS_SHIELD_T1_MIS_MODE"),
					new UIEnumParam("MMS_SHIELD_T1_HIGH_MODE_READ", "MMS_SHIELD_T1_HIGH_MODE"),
					new UIEnumParam("MMS_SHIELD_T2_MIS_MODE_READ", "MMS_SHIELD_T2_MIS_MODE"),
					new UIEnumParam("MMS_SHIELD_T2_HIGH_MODE_READ", "MMS_SHIELD_T2_HIGH_MODE"),
					new UIEnumParam("MMS_MAGNET_T7_MIS_MODE_READ", "MMS_MAGNET_T7_MIS_MODE"),
					new UIEnumParam("MMS_MAGNET_T7_HIGH_MODE_READ", "MMS_MAGNET_T7_HIGH_MODE"),
					new UIEnumParam("MMS_MAGNET_T8_MIS_MODE_READ", "MMS_MAGNET_T8_MIS_MODE"),
					new UIEnumParam("MMS_MAGNET_T8_HIGH_MODE_READ", "MMS_MAGNET_T8_HIGH_MODE"),
					new UIEnumParam("MMS_HE_BOT_CN_MODE_READ", "MMS_HE_BOT_CN_MODE"),
					new UIEnumParam("MMS_HEBOT_P6_MIS_MODE_READ", "MMS_HEBOT_P6_MIS_MODE"),
					new UIEnumParam("MMS_HEBOT_P6_LOW_MODE_READ", "MMS_HEBOT_P6_LOW_MODE"),
					new UIEnumParam("MMS_HEBOT_P6_EMPTY_MODE_READ", "MMS_HEBOT_P6_EMPTY_MODE"),
					new UIEnumParam("MMS_MAGNET_CN_MISSING_MODE_READ", "MMS_MAGNET_CN_MISSING_MODE"),
					new UIEnumParam("MMS_HE_PRESSURE_MISSING_MODE_READ", "MMS_HE_PRESSURE_MISSING_MODE"),
					new UIEnumParam("MMS_HE_PRESSURE_MISSING_COFF_MODE_READ", "MMS_HE_PRESSURE_MISSING_COFF_MODE"),
					new UIEnumParam("MMS_HE_PRESSURE_LIMIT_MAX_MODE_READ", "MMS_HE_PRESSURE_LIMIT_MAX_MODE"),
					new UIEnumParam("MMS_QB_PRESSED_MODE_READ", "MMS_QB_PRESSED_MODE"),
					new UIEnumParam("MMS_QB_DEFECTIVE_MODE_READ", "MMS_QB_DEFECTIVE_MODE"),
					new UIEnumParam("MMS_QH_TOO_OLD_MODE_READ", "MMS_QH_TOO_OLD_MODE"),
					new UIEnumParam("MMS_QH_DEFECTIVE_MODE_READ", "MMS_QH_DEFECTIVE_MODE"),
					new UIEnumParam("MMS_QB_R1_MIS_MODE_READ", "MMS_QB_R1_MIS_MODE"),
					new UIEnumParam("MMS_QB_R2_MIS_MODE_READ", "MMS_QB_R2_MIS_MODE"),
					new UIEnumParam("MMS_QB_CHASSIS_MIS_MODE_READ", "MMS_QB_CHASSIS_MIS_MODE"),
					new UIEnumParam("MMS_BAT_MIS_MODE_READ", "MMS_BAT_MIS_MODE"),
					new UIEnumParam("MMS_BAT_NOT_OPT_MODE_READ", "MMS_BAT_NOT_OPT_MODE"),
					new UIEnumParam("MMS_BAT_LOW_MODE_READ", "MMS_BAT_LOW_MODE"),
					new UIEnumParam("MMS_BAT_EMPTY_MODE_READ", "MMS_BAT_EMPTY_MODE"),
					new UIEnumParam("MMS_VAC_BF_CN_MODE_READ", "MMS_VAC_BF_CN_MODE"),
					new UIEnumParam("MMS_MAG_NO_FIELD_MODE_READ", "MMS_MAG_NO_FIELD_MODE"),
					new UIEnumParam("MMS_VENT_STATE_MODE_READ", "MMS_VENT_STATE_MODE"),
					new UIEnumParam("MMS_WARNING_LAMP_CN_MODE_READ", "MMS_WARNING_LAMP_CN_MODE"),
					new UIEnumParam("MMS_ROUTER_CONN_MISS_MODE_READ", "MMS_ROUTER_CONN_MISS_MODE"),
					new UIEnumParam("MMS_HMI_CONN_MISS_MODE_READ", "MMS_HMI_CONN_MISS_MODE"),
					new UIEnumParam("MMS_CCA_CONNECTION_MISSING_MODE_1_READ", "MMS_CCA_CONNECTION_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_CONTROL_MODE_1_READ", "MMS_COMPRESSOR_CONTROL_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_COM_MODE_1_READ", "MMS_COMPRESSOR_COM_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_OFF_MODE_1_READ", "MMS_COMPRESSOR_OFF_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_FLOW_MISSING_MODE_1_READ", "MMS_COMPRESSOR_FLOW_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_TEMP_MISSING_MODE_1_READ", "MMS_COMPRESSOR_TEMP_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_TEMP_LIMIT_MIN_MODE_1_READ", "MMS_COMPRESSOR_TEMP_LIMIT_MIN_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_APPROVED_RANGE_MODE_1_READ", "MMS_COMPRESSOR_APPROVED_RANGE_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_APPROVED_RANGE_LONG_MODE_1_READ", "MMS_COMPRESSOR_APPROVED_RANGE_LONG_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_OPERATIVE_RANGE_MODE_1_READ", "MMS_COMPRESSOR_OPERATIVE_RANGE_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_ROOM_TEMP_MISSING_MODE_1_READ", "MMS_COMPRESSOR_ROOM_TEMP_MISSING_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_MODE_1_READ", "MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN_MODE_1"),
					new UIEnumParam("MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_MODE_1_READ", "MMS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_MODE_1"),
					new UIEnumParam("MMS_GET_TIME_FAILED_MODE_READ", "MMS_GET_TIME_FAILED_MODE"),
					new UIEnumParam("MMS_DIRECT_RM_SEND_FAILED_MODE_READ", "MMS_DIRECT_RM_SEND_FAILED_MODE"),
					new UIEnumParam("MMS_MODEM_RM_SEND_FAILED_MODE_READ", "MMS_MODEM_RM_SEND_FAILED_MODE"),
					new UIEnumParam("MMS_NEXT_SERVICE_MODE_READ", "MMS_NEXT_SERVICE_MODE"),
	                new UIEnumParam("MMS_DIRECT_EMAIL_SEND_FAILED_MODE_READ", "MMS_DIRECT_EMAIL_SEND_FAILED_MODE"),
	                new UIEnumParam("MMS_MODEM_EMAIL_SEND_FAILED_MODE_READ", "MMS_MODEM_EMAIL_SEND_FAILED_MODE"),
	                
	                // auto cooling errors
	                new UILabel("Auto cooling option").setFont(getFont().deriveFont(Font.BOLD)),
	                new UIEnumParam("MMS_AC_HE_P_OO_RANGE_MODE_READ", "MMS_AC_HE_P_OO_RANGE_MODE"),
	                new UIEnumParam("MMS_AC_TIMEOUT_CD_HE_LIQ_MODE_READ", "MMS_AC_TIMEOUT_CD_HE_LIQ_MODE"),
	                new UIEnumParam("MMS_AC_T7T8_DELTA_MODE_READ", "MMS_AC_T7T8_DELTA_MODE"),
	                new UIEnumParam("MMS_AC_VAC_MISSING_MODE_READ", "MMS_AC_VAC_MISSING_MODE"),
	                new UIEnumParam("MMS_AC_VAC_LEAK_MODE_READ", "MMS_AC_VAC_LEAK_MODE"),
	                new UIEnumParam("MMS_AC_HE_PRESSURE_LOW_LIMIT_MODE_READ", "MMS_AC_HE_PRESSURE_LOW_LIMIT_MODE"),
	                new UIEnumParam("MMS_AC_TIMEOUT_CD_PUMP_VAC_MODE_READ", "MMS_AC_TIMEOUT_CD_PUMP_VAC_MODE"),
	                new UIEnumParam("MMS_AC_CD_TOO_SLOW_MODE_READ", "MMS_AC_CD_TOO_SLOW_MODE"),
	                new UIEnumParam("MMS_AC_TIMEOUT_CD_FOR_CH_MODE_READ", "MMS_AC_TIMEOUT_CD_FOR_CH_MODE"),
	                new UIEnumParam("MMS_AC_ACA_ERROR_MODE_READ", "MMS_AC_ACA_ERROR_MODE"),
			})),            
			(new UIParamGroup("Sensors & Digital Inputs", 1, 0, 1, 3, new UIField[] {
					new UINumericParam("MMS_T1"),
					new UINumericParam("MMS_T2"),
					new UINumericParam("MMS_T7"),
					new UINumericParam("MMS_T7_OHM"),
					new UINumericParam("MMS_T8"),
					new UINumericParam("MMS_T8_OHM"),
					new UINumericParam("MMS_P1_HEPRESS_FILT"),
					new UINumericParam("MMS_BAT_CHARGE"),
					new UINumericParam("MMS_P5_VACUUM"),
					new UINumericParam("MMS_P6_HE_BOTTLE"),
					new UIBooleanParam("MMS_QUENCH_STARTED"),
					new UIBooleanParam("MMS_QUENCH_ON_STATE"),
					new UIBooleanParam("MMS_QUENCH_CN"),
					new UIBooleanParam("MMS_QUENCH_R1_CN"),
					new UIBooleanParam("MMS_QUENCH_R2_CN"),
					new UIBooleanParam("MMS_QUENCH_TG_CN"),
					new UIBooleanParam("MMS_QUENCH_R1_TG_CN"),
					new UIBooleanParam("MMS_QUENCH_R2_TG_CN"),
					new UIBooleanParam("MMS_QUENCH_TEST_RESISTORS_CN"),
					new UIBooleanParam("MMS_QUENCH_HEATER_CN"),
					new UIBooleanParam("MMS_MAIN_UPS_LOW_BAT"),
					new UIBooleanParam("MMS_MAIN_UPS_BYPASS_ACTIVE"),
					new UIBooleanParam("MMS_MAIN_UPS_ALARM"),
					new UIBooleanParam("MMS_MAIN_UPS_MAINS_FAILURE"),
					new UIBooleanParam("MMS_SECOND_UPS_LOW_BATTERY"),
					new UIBooleanParam("MMS_SECOND_UPS_USING_BATTERY"),
					new UIBooleanParam("MMS_S6_FIELD_DET"),
					new UIBooleanParam("MMS_MAGNET_CN"),
					new UIBooleanParam("MMS_HE_BOTTLE_CN"),
					new UIBooleanParam("MMS_VACUUM_CN"),
					new UIBooleanParam("MMS_FAN1"),
					new UIBooleanParam("MMS_FAN2"),
					new UIBooleanParam("MMS_5V_BATTERY_GOOD"),
					new UIBooleanParam("MMS_WARNING_LAMP_CN")
			})),

			(new UIParamGroup("Settings*", 1,3, 1, 2, new UIField[] {
					new UINumericParam("MMS_HE_BOTTLE_U"),
					new UINumericParam("MMS_HE_BOTTLE_I"),
					new UIStringParam("JAC_SYSTEM_NAME", 15),
					new UIEnumParam("MANUAL_TIME_ZONE", "MANUAL_TIME_ZONE"),
					new UIEnumParam("MMS_COMPR_H2O_LIMITS_MODEL_1", "MMS_COMPR_H2O_LIMITS_MODEL_1", true),  // Current selected xml model parameters
					new UINumericParam("MMS_COMPR_H2O_LIMITS_XML_DATE_1"),                                  // Date of the current selected xml model parameters
					new UINumericParam("MMS_COMPRESSOR_ROOM_TEMP_1_OFFSET"),  
					new UIBooleanParam("MMS_FAN1_ON_CMD"),
					new UIBooleanParam("MMS_FAN2_ON_CMD"),
					new UINumericParam("MMS_EMAIL_SHORT_RESEND_INT"),
					new UINumericParam("MMS_EMAIL_WARNING_HIGH_RESEND_INT"),
					new UINumericParam("MMS_EMAIL_WARNING_LOW_RESEND_INT"),
					new UIBooleanParam("JAC_ALARM_OUTPUT"),
					new UIEnumParam("MMS_REM_ALARM_TEST", "MMS_REM_ALARM_TEST"),
					new UIEnumParam("MMS_COMPRESSOR_MANUFACT", "MMS_COMPRESSOR_MANUFACT"),
					new UIBooleanParam("MMS_SHIM_IRON_HEAT"),
					new UIBooleanParam("MMS_HEBOT_PRESENT"),
					new UIStringParam("MMS_NTP_TIME_SERVERS"),
					new UIStringParam("MMS_HTTP_TIME_SERVERS"),
					new UICalibrationCurveLoadParam("MMS_T7_CURVE", "MMS_T7_LOADED_CURVE", ".340"),
					new UICalibrationCurveLoadParam("MMS_T8_CURVE", "MMS_T8_LOADED_CURVE", ".340"),
					new UIEnumParam("MMS_T7_SELECTED_CURVE", "MMS_T7_SELECTED_CURVE"),
					new UIEnumParam("MMS_T8_SELECTED_CURVE", "MMS_T8_SELECTED_CURVE")
			})),
			(new UIParamGroup("WAN configuration**", 2,0, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_REMOTE_MON_ENA_WAN"),
                    new UIBooleanParam("MMS_SEND_EMAIL_WAN"),
                    new UIStringParam("JAC_EMAIL_SENDER_ADDRESS"),
                    new UIStringParam("JAC_EMAIL_ADDRESSES"),
                    new UIStringParam("JAC_EMAIL_OUTGOING_SERVER"),
                    new UINumericParam("JAC_EMAIL_PORT_NUMBER"),
                    new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME"),
                    new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD"),
                    new UIEnumParam("JAC_EMAIL_AUTHENTICATION", "JAC_EMAIL_AUTHENTICATION"),
                    new UIEnumParam("MMS_EMAIL_TEST_RESULT", "MMS_EMAIL_TEST_CMD")
			})),
			(new UIParamGroup("WAN adapter IP address configuration**", 2, 1, 1, 1, new UIField[] {
					new UILabel("CAUTION: Improper settings may cause serious trouble in your network!", statusTab.state.mode.isInteractive ? Color.RED : Color.BLACK),
					new UIStringParam("JAC_SECOND_IP_ADDRESS", 15),
					jacSecondIpAddressStaticDhcpParam[2],
					jacSecondIpAddressStatic[2],
					jacSecondIpAddressStaticSubnetMask[2],
					jacSecondIpAddressStaticGateway[2],
					jacSecondIpAddressUseStaticDns[2],
					jacSecondIpAddressStaticDns[2],
					jacSecondIpAddressStaticAlternateDns[2]
			})),
			(new UIParamGroup("Http Proxy (For Remote Monitoring)", 2, 2, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_PROXY_SERV_ENA"),
					new UIStringParam("MMS_PROXY_SERV_HOST"),
					new UINumericParam("MMS_PROXY_SERV_PORT"),
					new UIBooleanParam("MMS_PROXY_SERV_AUTH_ENA"),
					new UIStringParam("MMS_PROXY_USER_NAME"),
					new UIPasswordParam("MMS_PROXY_USER_PASSWORD")
			})),
			(new UIParamGroup("Auto cooling option", 2, 3, 1, 1, new UIField[] {
					new UIEnumParam("MMS_AC_AC_OPTION", "MMS_AC_AC_OPTION", true), 
					new UIEnumParam("MMS_AC_FSM_STATE", "MMS_AC_SERVICE_FSM_COMMAND", true),
					new UIEnumParam("MMS_AC_T78_SEL_READ", "MMS_AC_T78_SEL", true),  
					new UIBooleanParam("MMS_AC_DISA_COMPR"),
					new UIBooleanParam("MMS_AC_ACA_CONNECTED"),  
					new UIEnumParam("MMS_ACA_FSM_STATE", "MMS_ACA_FSM_CMD", true),  // developer: supervize turbo pump control
                    new UIBooleanParam("MMS_ACA_SW_TP_ON"),
                    new UILoadMagnetChargingScriptParam("MMS_ACAC_CHARGING_SCRIPT_XML", true),
                    new UINumericParam("MMS_ACAC_MPS_LAST_MAIN_CURRENT")
			})),
			(new UIParamGroup("Modem configuration", 3, 0, 1, 1, new UIField[] {
					new UIBooleanParam("MMS_MODEM_OPTION"),
                    new UIBooleanParam("MMS_SEND_SMS"),
                    new UIStringParam("MMS_PHONE_NUMBERS"),
                    new UIStringParam("MMS_MODEM_SMTP_FROM"),
                    new UIStringParam("MMS_MODEM_SMTP_SERVER")
			})),
			(new UIParamGroup("Developer", 3, 1, 1, 1, new UIField[] {
					new UIEnumParam("JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING","JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING"),
					new UIEnumParam("JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING","JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING"),
					new UIBooleanParam("MMS_BUZZER_ENABLE"),
					new UINumericParam("SERVICE_EXPIRATION_TIME")
			})));	    	    
	}
	
}
