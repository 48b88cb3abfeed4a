/*
 * Builds three parameter layouts for one status panel: a short user view, a wider service view and
 * a developer view. Each layout is a UIView of titled UIParamGroup blocks, and each block holds
 * parameter widgets named by string keys. All the work happens in the constructor, which first
 * hands the StatusTab to StatusPanel and then assigns the inherited userView, serviceView and
 * developerView fields. Every key in the user view reappears in the service view, and every key in
 * the service view reappears in the developer view.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UILoadCompressorLimitsParam;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

public class CfpuStatusPanel extends StatusPanel {

	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * of this class fail to deserialize.
	 */
	private static final long serialVersionUID = 537223247426859639L;

	public CfpuStatusPanel(final StatusTab statusTab) {
		// Must be the first statement, as Java requires, so the view fields below are assigned
		// only after the StatusPanel part has been set up with the tab.
		super(statusTab);

		// FSM_STATE is passed with null here where the other views pass FSM_CMD, and SW_TP_ON and
		// SW_TP_PENNING_ON carry an explicit false flag that the other views omit, so these
		// entries are built differently from their service and developer counterparts. Within each
		// view no two groups share the same first two integers, for example (0,0), (1,0), (2,0),
		// (1,1) and (2,1) here.
		userView = new UIView(
				new UIParamGroup("Pump Unit State Machine", 0, 0, 1, 1,
					new UIEnumParam("FSM_STATE", null)
				),
				new UIParamGroup("Analog Sensor Inputs", 1, 0, 1, 1,
					new UINumericParam("P5_VACUUM"),
					new UINumericParam("MAIN_GAS_PRESSURE")
				),
				new UIParamGroup("Valves", 2, 0, 1, 1,
					new UIRadioBooleanParam("VALVE_1"),
					new UIRadioBooleanParam("VALVE_2"),
					new UIRadioBooleanParam("VALVE_3")
				),
				new UIParamGroup("Digital Inputs", 1, 1, 1, 1,
					new UIRadioBooleanParam("TP_ON_SPEED"),
					new UIRadioBooleanParam("TP_HIGH_POWER"),
					new UIRadioBooleanParam("TP_NO_ERROR")
				),
				new UIParamGroup("Digital Outputs (Switches)", 2, 1, 1, 1,
					new UIBooleanParam("SW_RP_ON"),
					new UIBooleanParam("SW_TP_ON", false),
					new UIBooleanParam("SW_TP_PENNING_ON", false),
					new UIBooleanParam("SW_TP_RESET_ERROR_ON")
				)
		);

		// Adds FSM_DET_STATE, two more vacuum readings, a Configuration group at (0,1) and a Duty
		// Counters group at (0,2). The five P5_LIM keys get a false flag here, while
		// MAIN_GAS_P_LIM and all six developer-view copies use the one-argument constructor.
		serviceView = new UIView(
				new UIParamGroup("Pump Unit State Machine", 0, 0, 1, 1,
					new UIEnumParam("FSM_STATE", "FSM_CMD"),
					new UIEnumParam("FSM_DET_STATE", null)
				),
				new UIParamGroup("Analog Sensor Inputs", 1, 0, 1, 1,
					new UINumericParam("P5_VACUUM"),
					new UINumericParam("PARTIAL_LOAD_VACUUM"),
					new UINumericParam("TP_VACUUM"),
					new UINumericParam("MAIN_GAS_PRESSURE")
				),
				new UIParamGroup("Valves", 2, 0, 1, 1,
					new UIRadioBooleanParam("VALVE_1"),
					new UIRadioBooleanParam("VALVE_2"),
					new UIRadioBooleanParam("VALVE_3")
				),
				new UIParamGroup("Configuration", 0, 1, 1, 1,
					new UINumericParam("P5_LIM_TP_ENABLE", false),
					new UINumericParam("P5_LIM_TP_DISABLE", false),
					new UINumericParam("P5_LIM_VAC_LEAK", false),
					new UINumericParam("P5_LIM_VAC_OK", false),
					new UINumericParam("P5_LIM_HIGH_VAC", false),
					new UINumericParam("MAIN_GAS_P_LIM")
				),
				new UIParamGroup("Digital Inputs", 1, 1, 1, 1,
					new UIRadioBooleanParam("TP_ON_SPEED"),
					new UIRadioBooleanParam("TP_HIGH_POWER"),
					new UIRadioBooleanParam("TP_NO_ERROR")
				),
				new UIParamGroup("Digital Outputs (Switches)", 2, 1, 1, 1,
					new UIBooleanParam("SW_RP_ON"),
					new UIBooleanParam("SW_TP_ON"),
					new UIBooleanParam("SW_TP_PENNING_ON"),
					new UIBooleanParam("SW_TP_RESET_ERROR_ON")
				),
				new UIParamGroup("Duty Counters", 0, 2, 1, 1,
					new UINumericParam("TP_DUTY_HOURS"),
					new UINumericParam("TP_DUTY_CYCLES"),
					new UINumericParam("RP_DUTY_HOURS"),
					new UINumericParam("RP_DUTY_CYCLES"),
					new UINumericParam("PENNING_DUTY_HOURS"),
					new UINumericParam("PENNING_DUTY_CYCLES")
				)
		);

		// Takes the service view and adds FSM_COUNTER, FSM_TIMER, PCU_IO_BOARD_TEMPERATURE and a
		// Simulator group at (1,2). The two logging enums pass the same key as both arguments,
		// unlike the FSM_STATE and FSM_CMD pair. Every group is rebuilt with new objects rather
		// than shared with serviceView, so an edit to one view's group does not carry over to the
		// other.
		developerView = new UIView(
				new UIParamGroup("Pump Unit State Machine", 0, 0, 1, 1,
					new UIEnumParam("FSM_STATE", "FSM_CMD"),
					new UIEnumParam("FSM_DET_STATE", null),
					new UINumericParam("FSM_COUNTER"),
					new UINumericParam("FSM_TIMER")
				),
				new UIParamGroup("Analog Sensor Inputs", 1, 0, 1, 1,
					new UINumericParam("P5_VACUUM"),
					new UINumericParam("PARTIAL_LOAD_VACUUM"),
					new UINumericParam("TP_VACUUM"),
					new UINumericParam("MAIN_GAS_PRESSURE"),
					new UINumericParam("PCU_IO_BOARD_TEMPERATURE")
				),
				new UIParamGroup("Valves", 2, 0, 1, 1,
					new UIRadioBooleanParam("VALVE_1"),
					new UIRadioBooleanParam("VALVE_2"),
					new UIRadioBooleanParam("VALVE_3")
				),
				new UIParamGroup("Configuration", 0, 1, 1, 1,
					new UINumericParam("P5_LIM_TP_ENABLE"),
					new UINumericParam("P5_LIM_TP_DISABLE"),
					new UINumericParam("P5_LIM_VAC_LEAK"),
					new UINumericParam("P5_LIM_VAC_OK"),
					new UINumericParam("P5_LIM_HIGH_VAC"),
					new UINumericParam("MAIN_GAS_P_LIM")
				),
				new UIParamGroup("Digital Inputs", 1, 1, 1, 1,
					new UIRadioBooleanParam("TP_ON_SPEED"),
					new UIRadioBooleanParam("TP_HIGH_POWER"),
					new UIRadioBooleanParam("TP_NO_ERROR")
				),
				new UIParamGroup("Digital Outputs (Switches)", 2, 1, 1, 1,
					new UIBooleanParam("SW_RP_ON"),
					new UIBooleanParam("SW_TP_ON"),
					new UIBooleanParam("SW_TP_PENNING_ON"),
					new UIBooleanParam("SW_TP_RESET_ERROR_ON")
				),
				new UIParamGroup("Duty Counters", 0, 2, 1, 1,
					new UINumericParam("TP_DUTY_HOURS"),
					new UINumericParam("TP_DUTY_CYCLES"),
					new UINumericParam("RP_DUTY_HOURS"),
					new UINumericParam("RP_DUTY_CYCLES"),
					new UINumericParam("PENNING_DUTY_HOURS"),
					new UINumericParam("PENNING_DUTY_CYCLES")
				),
				new UIParamGroup("Simulator", 1, 2, 1, 1,
					new UINumericParam("SIMULATION_SPEED"),
					new UINumericParam("SIMULATION_CYCLES"),
					new UILoadCompressorLimitsParam("SIMULATION_SPEED", "SIMULATION_SPEED", "SIMULATION_SPEED", "SIMULATION_SPEED"),
					new UIBooleanParam("TURBOPUMP_LOG_COM_ERRORS"),
					new UIEnumParam("JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING", "JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING"),
					new UIEnumParam("JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING", "JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING")
				)
		);
	}

}
