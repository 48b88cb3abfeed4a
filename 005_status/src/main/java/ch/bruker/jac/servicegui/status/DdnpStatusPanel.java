/*
 * Builds the parameter layouts for a second status panel from nine titled groups. These cover
 * pressure readings and their sensor addresses, CAN gateway and serial-board settings, one Valves
 * output key, one digital input, twelve temperatures, a pump's network settings and state, and a
 * log level. The constructor passes the StatusTab to StatusPanel, then assigns the inherited
 * userView and serviceView to two UIView trees with the same groups, keys and arguments, and gives
 * developerView a UIView built with no groups. The two filled views are separate object graphs, so
 * a change meant for both has to be made twice.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

public class DdnpStatusPanel extends StatusPanel {

	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * of this class fail to deserialize.
	 */
	private static final long serialVersionUID = 4792803388242079358L;

	/**
	 * Uses the StatusTab only to forward it to StatusPanel; everything else is fixed data, so
	 * every instance ends up with identical views.
	 */
	public DdnpStatusPanel(final StatusTab statusTab) {
		// Must be the first statement, as Java requires, so the view fields are set only after the
		// StatusPanel part exists.
		super(statusTab);

		// The boolean flag follows a pattern: the seven live pressure keys take false, while their
		// seven SENSOR_ADDRESS keys take true, as do CAN_GATEWAY_PORT, VTI_PUMP_IP_ADDRESS,
		// VTI_PUMP_PORT and VTI_PUMP_REDUCED_SPEED_VALUE. CAN_GATEWAY_IP_ADDRESS and the MMS
		// temperatures use one-argument constructors. Each UIEnumParam repeats its key as the
		// second argument; DEBUG_LOG_LEVEL and SMCB_SERIAL_PORT_RS485 ask for DROPDOWN,
		// VTI_PUMP_STATUS asks for AUTO, and the eight RS232 settings pass no display type. Groups
		// are listed out of coordinate order, for example (1,0) before (0,1), and all nine
		// coordinate pairs differ.
		userView = new UIView(
				new UIParamGroup("Pressure sensors", 0, 0, 1, 1,
					new UINumericParam("P035_PROBE_VOLUME_PRESSURE", false),
					new UINumericParam("P101_AIRLOCK_PRESSURE", false),
					new UINumericParam("P033_FILTER_VOLUME_PRESSURE", false),
					new UINumericParam("P034_MAXWELL_VOLUME_PRESSURE", false),
					new UINumericParam("P102_HE_PRESSURE", false),
					new UINumericParam("P103_NITROGEN_PRESSURE", false),
					new UINumericParam("P201_SOLVENT_PRESSURE", false)
				),
				new UIParamGroup("Pressure sensor configuration", 1, 0, 1, 1,
					new UINumericParam("P035_PROBE_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P101_AIRLOCK_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P033_FILTER_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P034_MAXWELL_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P102_HE_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P103_NITROGEN_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P201_SOLVENT_PRESSURE_SENSOR_ADDRESS", true)
				),
				new UIParamGroup("CAN gateway configuration", 1, 1, 1, 1,
					new UIStringParam("CAN_GATEWAY_IP_ADDRESS"),
					new UINumericParam("CAN_GATEWAY_PORT", true)
				),
				new UIParamGroup("SM/3 controller board configuration", 1, 2, 1, 1,
					new UIEnumParam("SMCB_SERIAL_PORT_RS485", "SMCB_SERIAL_PORT_RS485", UIEnumParam.DisplayType.DROPDOWN),
					new UIEnumParam("SMCB_RS232_BAUDRATE_PORT1", "SMCB_RS232_BAUDRATE_PORT1"),
					new UIEnumParam("SMCB_RS232_DATABITS_PORT1", "SMCB_RS232_DATABITS_PORT1"),
					new UIEnumParam("SMCB_RS232_STOPBITS_PORT1", "SMCB_RS232_STOPBITS_PORT1"),
					new UIEnumParam("SMCB_RS232_PARITY_PORT1", "SMCB_RS232_PARITY_PORT1"),
					new UIEnumParam("SMCB_RS232_BAUDRATE_PORT2", "SMCB_RS232_BAUDRATE_PORT2"),
					new UIEnumParam("SMCB_RS232_DATABITS_PORT2", "SMCB_RS232_DATABITS_PORT2"),
					new UIEnumParam("SMCB_RS232_STOPBITS_PORT2", "SMCB_RS232_STOPBITS_PORT2"),
					new UIEnumParam("SMCB_RS232_PARITY_PORT2", "SMCB_RS232_PARITY_PORT2")
				),
				new UIParamGroup("Valves", 0, 1, 1, 1,
					new UIRadioBooleanParam("SMCB_DIG_OUT_0")
				),
				new UIParamGroup("Digital Inputs", 0, 2, 1, 1,
					new UIRadioBooleanParam("SMCB_DIG_IN_0")
				),
				new UIParamGroup("Temperatures (MMS IO BD)", 0, 3, 1, 1,
					new UINumericParam("MMS_T1"),
					new UINumericParam("MMS_T2"),
					new UINumericParam("MMS_T3"),
					new UINumericParam("MMS_T4"),
					new UINumericParam("MMS_T5"),
					new UINumericParam("MMS_T6"),
					new UINumericParam("MMS_T7"),
					new UINumericParam("MMS_T8"),
					new UINumericParam("MMS_TR1"),
					new UINumericParam("MMS_TR2"),
					new UINumericParam("MMS_TR3"),
					new UINumericParam("MMS_TR4")
				),
				new UIParamGroup("VTI pump", 1, 3, 1, 1,
					new UIStringParam("VTI_PUMP_IP_ADDRESS", true),
					new UINumericParam("VTI_PUMP_PORT", true),
					new UIEnumParam("VTI_PUMP_STATUS", "VTI_PUMP_STATUS", UIEnumParam.DisplayType.AUTO),
					new UIRadioBooleanParam("VTI_PUMP_SWITCH_ON"),
					new UIRadioBooleanParam("VTI_PUMP_ENABLE_BOOSTER"),
					new UIRadioBooleanParam("VTI_PUMP_REDUCE_SPEED"),
					new UINumericParam("VTI_PUMP_REDUCED_SPEED_VALUE", true)
				),
				new UIParamGroup("Logging", 2, 0, 1, 1,
					new UIEnumParam("DEBUG_LOG_LEVEL", "DEBUG_LOG_LEVEL", UIEnumParam.DisplayType.DROPDOWN)
				)
		);

		// Repeats the user view group for group and argument for argument, so this view shows
		// exactly what the user view shows; keeping them aligned means editing both blocks.
		serviceView = new UIView(
				new UIParamGroup("Pressure sensors", 0, 0, 1, 1,
					new UINumericParam("P035_PROBE_VOLUME_PRESSURE", false),
					new UINumericParam("P101_AIRLOCK_PRESSURE", false),
					new UINumericParam("P033_FILTER_VOLUME_PRESSURE", false),
					new UINumericParam("P034_MAXWELL_VOLUME_PRESSURE", false),
					new UINumericParam("P102_HE_PRESSURE", false),
					new UINumericParam("P103_NITROGEN_PRESSURE", false),
					new UINumericParam("P201_SOLVENT_PRESSURE", false)
				),
				new UIParamGroup("Pressure sensor configuration", 1, 0, 1, 1,
					new UINumericParam("P035_PROBE_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P101_AIRLOCK_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P033_FILTER_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P034_MAXWELL_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P102_HE_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P103_NITROGEN_PRESSURE_SENSOR_ADDRESS", true),
					new UINumericParam("P201_SOLVENT_PRESSURE_SENSOR_ADDRESS", true)
				),
				new UIParamGroup("CAN gateway configuration", 1, 1, 1, 1,
					new UIStringParam("CAN_GATEWAY_IP_ADDRESS"),
					new UINumericParam("CAN_GATEWAY_PORT", true)
				),
				new UIParamGroup("SM/3 controller board configuration", 1, 2, 1, 1,
					new UIEnumParam("SMCB_SERIAL_PORT_RS485", "SMCB_SERIAL_PORT_RS485", UIEnumParam.DisplayType.DROPDOWN),
					new UIEnumParam("SMCB_RS232_BAUDRATE_PORT1", "SMCB_RS232_BAUDRATE_PORT1"),
					new UIEnumParam("SMCB_RS232_DATABITS_PORT1", "SMCB_RS232_DATABITS_PORT1"),
					new UIEnumParam("SMCB_RS232_STOPBITS_PORT1", "SMCB_RS232_STOPBITS_PORT1"),
					new UIEnumParam("SMCB_RS232_PARITY_PORT1", "SMCB_RS232_PARITY_PORT1"),
					new UIEnumParam("SMCB_RS232_BAUDRATE_PORT2", "SMCB_RS232_BAUDRATE_PORT2"),
					new UIEnumParam("SMCB_RS232_DATABITS_PORT2", "SMCB_RS232_DATABITS_PORT2"),
					new UIEnumParam("SMCB_RS232_STOPBITS_PORT2", "SMCB_RS232_STOPBITS_PORT2"),
					new UIEnumParam("SMCB_RS232_PARITY_PORT2", "SMCB_RS232_PARITY_PORT2")
				),
				new UIParamGroup("Valves", 0, 1, 1, 1,
					new UIRadioBooleanParam("SMCB_DIG_OUT_0")
				),
				new UIParamGroup("Digital Inputs", 0, 2, 1, 1,
					new UIRadioBooleanParam("SMCB_DIG_IN_0")
				),
				new UIParamGroup("Temperatures (MMS IO BD)", 0, 3, 1, 1,
					new UINumericParam("MMS_T1"),
					new UINumericParam("MMS_T2"),
					new UINumericParam("MMS_T3"),
					new UINumericParam("MMS_T4"),
					new UINumericParam("MMS_T5"),
					new UINumericParam("MMS_T6"),
					new UINumericParam("MMS_T7"),
					new UINumericParam("MMS_T8"),
					new UINumericParam("MMS_TR1"),
					new UINumericParam("MMS_TR2"),
					new UINumericParam("MMS_TR3"),
					new UINumericParam("MMS_TR4")
				),
				new UIParamGroup("VTI pump", 1, 3, 1, 1,
					new UIStringParam("VTI_PUMP_IP_ADDRESS", true),
					new UINumericParam("VTI_PUMP_PORT", true),
					new UIEnumParam("VTI_PUMP_STATUS", "VTI_PUMP_STATUS", UIEnumParam.DisplayType.AUTO),
					new UIRadioBooleanParam("VTI_PUMP_SWITCH_ON"),
					new UIRadioBooleanParam("VTI_PUMP_ENABLE_BOOSTER"),
					new UIRadioBooleanParam("VTI_PUMP_REDUCE_SPEED"),
					new UINumericParam("VTI_PUMP_REDUCED_SPEED_VALUE", true)
				),
				new UIParamGroup("Logging", 2, 0, 1, 1,
					new UIEnumParam("DEBUG_LOG_LEVEL", "DEBUG_LOG_LEVEL", UIEnumParam.DisplayType.DROPDOWN)
				)
		);

		// Assigned an empty UIView rather than left unset, so developerView holds an object like
		// the other two fields, just one with no groups or parameters.
		developerView = new UIView();
	}
}
