/*
 * Builds the PCU status page as three fixed layouts of named parameters, one for each user level,
 * and hands them to the StatusPanel base class for display. The constructor first lets the base
 * class create empty views. It then replaces userView, serviceView and developerView with UIView
 * objects built from titled UIParamGroup sections, each holding boolean, numeric or enum
 * parameters keyed by string names and bound to one shared DataManager. Only after all three views
 * are built does it call reload(), which picks one of them by the tab's current level and lays it
 * out.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions.UserLevel;
import ch.bruker.jac.servicegui.DataManager;
import ch.bruker.jac.servicegui.status.UIEnumParam.DisplayType;

/**
 * Adds no methods of its own. Everything shown comes from the three view fields set in the
 * constructor, and switching level or refreshing values is done by the inherited reload() and
 * updateParams(Date).
 */
public class PcuStatusPanel extends StatusPanel{
		
	private static final long serialVersionUID = 537223247426859639L;

	/**
	 * Each parameter is built from a string key, the DataManager and a UserLevel. The same key,
	 * such as PCU_SIPHON_TEMPERATURE, appears once per view, so three separate objects are created
	 * for it, and a key renamed in one view is not renamed in the others.
	 */
	public PcuStatusPanel(StatusTab statusTab) {
		// Must run first: it sets all three view fields to empty UIView objects and points the
		// displayed view at the empty user view. The assignments below overwrite those fields, but
		// the displayed view still refers to the empty one until reload() runs.
		super(statusTab);
		
		// One DataManager, read from the tab's field, is passed to every parameter in all three
		// views, so they all draw on the same data source.
		DataManager dm = statusTab.dataManager;
		// Local aliases for the three levels. Each view below passes only its own alias to its
		// parameters, so every parameter in the user view gets USER, every one in the service view
		// gets SERVICE and every one in the developer view gets DEVELOPER.
		final UserLevel user = UserLevel.USER;
		final UserLevel service = UserLevel.SERVICE;
		final UserLevel developer = UserLevel.DEVELOPER; 
		
		// User view, with seven groups. The Prodigy state enum is paired with PCU_PRODIGY_COMMAND
		// and shown as buttons, while the vacuum state enum gets null as its second key; the other
		// two views pair it with PCU_VACUUM_COMMAND instead. The four integers after each group
		// title differ between views: Valves gets 2,0,1,2 here, 2,0,1,3 in the service view and
		// 1,0,1,1 in the developer view. Changing a group's numbers in one view therefore leaves
		// the others unchanged.
		this.userView = new UIView(
				new UIParamGroup("Prodigy State Machine",0,0,1,1,
						new UIEnumParam("PCU_PRODIGY_FSM_STATE", "PCU_PRODIGY_COMMAND", DisplayType.Buttons,dm, user),
						new UIBooleanParam("PCU_START_VACUUM_BUTTON",dm, user),
						new UIBooleanParam("PCU_START_TFL_VACUUM_BUTTON",dm, user),
						new UINumericParam("PCU_PRODIGY_REMAINING_TIME",dm, user),
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING",dm, user),
						new UIBooleanParam("PCU_DEBUG_MODE",dm, user)
				),
				new UIParamGroup("Vacuum State Machine",0,1,1,1,
						new UIEnumParam("PCU_VACUUM_FSM_STATE", null, dm, user)
				),
				new UIParamGroup("Prodigy Configuration",0,2,1,1,
						new UIEnumParam("PCU_TEMPERATURE_RANGE", "PCU_TEMPERATURE_RANGE", dm, user),
						new UIBooleanParam("PCU_BACKUP_GAS_INSTALLED",dm, user), 
						new UIBooleanParam("PCU_EXTERNAL_OPERATOR_SUPPLY",dm, user),
						new UINumericParam("PCU_BACKUP_GAS_TIME",dm, user)
				),
				new UIParamGroup("Analog Sensor Inputs",1,0,1,2,
						new UINumericParam("PCU_SIPHON_TEMPERATURE",	dm, user),
						new UINumericParam("PCU_PREAMPLIFIER_TEMPERATURE",dm, user),
						new UINumericParam("PCU_CRP_VACUUM",			dm, user),
						new UINumericParam("PCU_PARTIAL_LOAD_VACUUM",	dm, user),
						new UINumericParam("PCU_EXHAUST_TEMPERATURE",	dm, user),
						new UINumericParam("PCU_BOTTOM_TEMPERATURE",	dm, user),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE",	dm, user),
						new UINumericParam("PCU_MAIN_GAS_PRESSURE",		dm, user),
						new UINumericParam("PCU_BACKUP_GAS_PRESSURE",	dm, user),
						new UINumericParam("PCU_DEWAR_PRESSURE4",		dm, user)
				),
				new UIParamGroup("Valves",2,0,1,2,
						new UIBooleanParam("PCU_V0_PZERO",				dm, user),
						new UIBooleanParam("PCU_V1_PIDLE",				dm, user),
						new UINumericParam("PCU_PWM_VALVE_UP",			dm, user),
						new UINumericParam("PCU_PWM_VALVE_UP2",			dm, user),
						new UINumericParam("PCU_PWM_VALVE_DOWN1",		dm, user),
						new UINumericParam("PCU_PWM_VALVE_DOWN2",		dm, user),
						new UIBooleanParam("PCU_V6_OPERATOR",			dm, user),
						new UIBooleanParam("PCU_V8_EMERG_LIFT",			dm, user),
						new UIBooleanParam("PCU_V9_ACTIVE_WARMUP",		dm, user),
						new UIBooleanParam("PCU_V10_VT_AIR_ON",			dm, user),
						new UIBooleanParam("PCU_V11_VT_AIR_OFF",		dm, user),
						new UIBooleanParam("PCU_V14_PARTIAL_LOAD",		dm, user)
				),
				new UIParamGroup("Digital Inputs",1,2,1,1,
						new UIBooleanParam("PCU_TP_NO_ERROR",			dm, user),
						new UIBooleanParam("PCU_TP_HIGH_POWER",			dm, user),
						new UIBooleanParam("PCU_TP_ON_SPEED",			dm, user)
				),
				new UIParamGroup("Digital Outputs",2,2,1,2,
						new UIBooleanParam("PCU_DO_ENABLE_BVT",			dm, user),
						new UIBooleanParam("PCU_DO_SAMPLE_SUPPLY_ON",	dm, user),
						new UIBooleanParam("PCU_DO_PREAMP_SUPPLY_OFF",	dm, user),
						new UIBooleanParam("PCU_DO_RP_ON",				dm, user),
						new UIBooleanParam("PCU_DO_TP_ON",				dm, user)
				)
		);
		// Service view, with eleven groups. It keeps the user view's groups and adds the exhaust
		// and bottom heater controllers, the LN2 dewar pressure controller and duty counters. The
		// Prodigy state enum switches to PCU_PRODIGY_SERVICE_COMMAND and still uses buttons, and
		// detailed-state enums appear with null as their second key. Some enums, such as
		// PCU_TEMPERATURE_RANGE and PCU_DEWAR_PRESSURE_CO_STATE, pass the same key as both
		// arguments. Prodigy Configuration gains a UIPcuSafetyCalibParam, which takes no key
		// string. The three TURBOPUMP_ values in Digital Inputs are this view's only keys without
		// the PCU_ prefix.
		this.serviceView = new UIView(
				new UIParamGroup("Prodigy State Machine",0,0,1,1,
						new UIEnumParam("PCU_PRODIGY_FSM_STATE", "PCU_PRODIGY_SERVICE_COMMAND", DisplayType.Buttons, dm, service),
						new UIBooleanParam("PCU_START_VACUUM_BUTTON",dm, service),
						new UIBooleanParam("PCU_START_TFL_VACUUM_BUTTON",dm, service),
						new UIEnumParam("PCU_PRODIGY_FSM_DETAILED_STATE", null, dm, service),
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING",dm, service),
						new UINumericParam("PCU_PRODIGY_REMAINING_TIME",dm, service),
						new UIBooleanParam("PCU_DEBUG_MODE",dm, service),
						new UINumericParam("PCU_ESTIMATED_GAS_VOLUME",dm, service)
				),
				new UIParamGroup("Vacuum State Machine",0,1,1,1,
						new UIEnumParam("PCU_VACUUM_FSM_STATE","PCU_VACUUM_COMMAND", dm, service),
						new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null, dm, service)
				),
				new UIParamGroup("Prodigy Configuration",0,3,1,1,
						new UIEnumParam("PCU_TEMPERATURE_RANGE", "PCU_TEMPERATURE_RANGE", dm, service),
						new UIBooleanParam("PCU_BACKUP_GAS_INSTALLED",dm, service),
						new UIBooleanParam("PCU_EXTERNAL_OPERATOR_SUPPLY",dm, service),
						new UINumericParam("PCU_BACKUP_GAS_TIME",dm, service),
						new UIPcuSafetyCalibParam(dm, service)
				),
				new UIParamGroup("Exhaust Heater Temperature Controller",1,4,1,1,
						new UIBooleanParam("PCU_EXHAUST_TECO_ENABLED",	dm, service),
						new UINumericParam("PCU_EXHAUST_TECO_SETPOINT",	dm, service),
						new UINumericParam("PCU_EXHAUST_TECO_COMBINED_OUTPUT",	dm, service)
				),
				new UIParamGroup("Bottom Heater Temperature Controller",2,4,1,1,
						new UIBooleanParam("PCU_BOTTOM_TECO_ENABLED",	dm, service),
						new UINumericParam("PCU_BOTTOM_TECO_SETPOINT",	dm, service),
						new UINumericParam("PCU_PWM_BOTTOM_HEATER",		dm, service)
				),
				new UIParamGroup("LN2 Dewar Pressure Controller",0,4,1,1,
						new UIEnumParam("PCU_DEWAR_PRESSURE_CO_STATE","PCU_DEWAR_PRESSURE_CO_STATE",	dm, service),
						new UINumericParam("PCU_DEWAR_PRESSURE_CO_SETPOINT",	dm, service),
						new UINumericParam("PCU_DEWAR_PRESSURE_CO_OUTPUT",	dm, service)
				),
				new UIParamGroup("Analog Sensor Inputs",1,0,1,3,
						new UINumericParam("PCU_SIPHON_TEMPERATURE",	dm, service),
						new UINumericParam("PCU_PREAMPLIFIER_TEMPERATURE",dm, service),
						new UINumericParam("PCU_CRP_VACUUM",			dm, service),
						new UINumericParam("PCU_PARTIAL_LOAD_VACUUM",	dm, service),
						new UINumericParam("PCU_EXHAUST_TEMPERATURE",	dm, service),
						new UINumericParam("PCU_BOTTOM_TEMPERATURE",	dm, service),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE",	dm, service),
						new UINumericParam("PCU_MAIN_GAS_PRESSURE",	dm, service),
						new UINumericParam("PCU_BACKUP_GAS_PRESSURE",	dm, service),
						new UINumericParam("PCU_DEWAR_PRESSURE4",			dm, service)
				),
				new UIParamGroup("Valves",2,0,1,3,
						new UIBooleanParam("PCU_V0_PZERO",				dm, service),
						new UIBooleanParam("PCU_V1_PIDLE",				dm, service),
						new UINumericParam("PCU_PWM_VALVE_UP",			dm, service),
						new UINumericParam("PCU_PWM_VALVE_UP2",			dm, service),
						new UINumericParam("PCU_PWM_VALVE_DOWN1",			dm, service),
						new UINumericParam("PCU_PWM_VALVE_DOWN2",			dm, service),
						new UIBooleanParam("PCU_V6_OPERATOR",			dm, service),
						new UIBooleanParam("PCU_V8_EMERG_LIFT",			dm, service),
						new UIBooleanParam("PCU_V9_ACTIVE_WARMUP",		dm, service),
						new UIBooleanParam("PCU_V10_VT_AIR_ON",			dm, service),
						new UIBooleanParam("PCU_V11_VT_AIR_OFF",			dm, service),
						new UIBooleanParam("PCU_V14_PARTIAL_LOAD",		dm, service)
				),
				new UIParamGroup("Digital Inputs",1,3,1,1,
						new UIBooleanParam("PCU_TP_NO_ERROR",			dm, service),
						new UIBooleanParam("PCU_TP_HIGH_POWER",			dm, service),
						new UIBooleanParam("PCU_TP_ON_SPEED",			dm, service),
						new UINumericParam("TURBOPUMP_ACTUAL_SPEED",	dm, service),
						new UINumericParam("TURBOPUMP_DRV_POWER",		dm, service),
						new UINumericParam("TURBOPUMP_TEMP_MOTOR",		dm, service)
				),
				new UIParamGroup("Digital Outputs",2,3,1,1,
						new UIBooleanParam("PCU_DO_ENABLE_BVT",			dm, service),
						new UIBooleanParam("PCU_DO_SAMPLE_SUPPLY_ON",	dm, service),
						new UIBooleanParam("PCU_SAFE_DO_PREAMP_SUPPLY_OFF",			dm, service),
						new UIBooleanParam("PCU_DO_RP_ON",				dm, service),
						new UIBooleanParam("PCU_DO_TP_ON",				dm, service)
				),
				new UIParamGroup("Duty Counters",0,5,1,1,
						new UINumericParam("PCU_NEXT_SERVICE_DAYS",		dm, service),
						new UINumericParam("PCU_PRODIGY_DUTY_HOURS",	dm, service),
						new UINumericParam("PCU_PRODIGY_DUTY_CYCLES",	dm, service),
						new UINumericParam("PCU_TP_DUTY_HOURS",			dm, service),
						new UINumericParam("PCU_TP_DUTY_CYCLES",		dm, service),
						new UINumericParam("PCU_RP_DUTY_HOURS",			dm, service),
						new UINumericParam("PCU_RP_DUTY_CYCLES",		dm, service)
				)
		);
		
		// Developer view, with eleven groups listed in a different order from the other views. It
		// adds keys such as PCU_IO_BOARD_TEMPERATURE, PCU_RP_SUPPLY_STATUS_OK, the state-machine
		// counters and timers, and two more digital outputs. Its Prodigy state enum uses the
		// service command key but omits DisplayType.Buttons, the only one of the three views to do
		// so. Prodigy Configuration also holds PCU_DEWAR_CAPACITY and
		// PCU_LN2_SCALE_LOGGER_ENABLED.
		this.developerView = new UIView(
				new UIParamGroup("Analog Sensor Inputs",0,0,1,1,
						new UINumericParam("PCU_SIPHON_TEMPERATURE",	dm, developer),
						new UINumericParam("PCU_PREAMPLIFIER_TEMPERATURE",dm, developer),
						new UINumericParam("PCU_CRP_VACUUM",			dm, developer),
						new UINumericParam("PCU_PARTIAL_LOAD_VACUUM",	dm, developer),
						new UINumericParam("PCU_EXHAUST_TEMPERATURE",	dm, developer),
						new UINumericParam("PCU_BOTTOM_TEMPERATURE",	dm, developer),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE",	dm, developer),
						new UINumericParam("PCU_IO_BOARD_TEMPERATURE",	dm, developer),
						new UINumericParam("PCU_MAIN_GAS_PRESSURE",		dm, developer),
						new UINumericParam("PCU_BACKUP_GAS_PRESSURE",	dm, developer),
						new UINumericParam("PCU_DEWAR_PRESSURE4",		dm, developer)
				),
				new UIParamGroup("Digital Inputs",0,1,1,2,
						new UIBooleanParam("PCU_TP_NO_ERROR",			dm, developer),
						new UIBooleanParam("PCU_TP_HIGH_POWER",			dm, developer),
						new UIBooleanParam("PCU_TP_ON_SPEED",			dm, developer),
						new UIBooleanParam("PCU_RP_SUPPLY_STATUS_OK",	dm, developer),
						new UINumericParam("TURBOPUMP_ACTUAL_SPEED",	dm, developer),
						new UINumericParam("TURBOPUMP_DRV_POWER",		dm, developer),
						new UINumericParam("TURBOPUMP_TEMP_MOTOR",		dm, developer)
				),
				new UIParamGroup("LN2 Dewar Pressure Controller",2,4,1,1,
						new UIEnumParam("PCU_DEWAR_PRESSURE_CO_STATE","PCU_DEWAR_PRESSURE_CO_STATE",	dm, developer),
						new UINumericParam("PCU_DEWAR_PRESSURE_CO_SETPOINT",	dm, developer),
						new UINumericParam("PCU_DEWAR_PRESSURE_CO_OUTPUT",	dm, developer)
				),
				new UIParamGroup("Exhaust Heater Temperature Controller",0,3,1,1,
						new UIBooleanParam("PCU_EXHAUST_TECO_ENABLED",	dm, developer),
						new UINumericParam("PCU_EXHAUST_TECO_SETPOINT",	dm, developer),
						new UINumericParam("PCU_EXHAUST_TECO_COMBINED_OUTPUT",	dm, developer)
				),
				new UIParamGroup("Bottom Heater Temperature Controller",0,4,1,1,
						new UIBooleanParam("PCU_BOTTOM_TECO_ENABLED",	dm, developer),
						new UINumericParam("PCU_BOTTOM_TECO_SETPOINT",	dm, developer),
						new UINumericParam("PCU_PWM_BOTTOM_HEATER",		dm, developer)
				),
				new UIParamGroup("Valves",1,0,1,1,
						new UIBooleanParam("PCU_V0_PZERO",				dm, developer),
						new UIBooleanParam("PCU_V1_PIDLE",				dm, developer),
						new UINumericParam("PCU_PWM_VALVE_UP",			dm, developer),
						new UINumericParam("PCU_PWM_VALVE_UP2",			dm, developer),
						new UINumericParam("PCU_PWM_VALVE_DOWN1",		dm, developer),
						new UINumericParam("PCU_PWM_VALVE_DOWN2",		dm, developer),
						new UIBooleanParam("PCU_V6_OPERATOR",			dm, developer),
						new UIBooleanParam("PCU_V8_EMERG_LIFT",			dm, developer),
						new UIBooleanParam("PCU_V9_ACTIVE_WARMUP",		dm, developer),
						new UIBooleanParam("PCU_V10_VT_AIR_ON",			dm, developer),
						new UIBooleanParam("PCU_V11_VT_AIR_OFF",		dm, developer),
						new UIBooleanParam("PCU_V14_PARTIAL_LOAD",		dm, developer)
				),
				new UIParamGroup("Digital Outputs",1,1,1,2,
						new UIBooleanParam("PCU_DO_ENABLE_BVT",			dm, developer),
						new UIBooleanParam("PCU_DO_SAMPLE_SUPPLY_ON",	dm, developer),
						new UIBooleanParam("PCU_SAFE_DO_PREAMP_SUPPLY_OFF",			dm, developer),
						new UIBooleanParam("PCU_DO_RP_ON",				dm, developer),
						new UIBooleanParam("PCU_DO_TP_REM_PRIO_ON",		dm, developer),
						new UIBooleanParam("PCU_DO_TP_ON",				dm, developer),
						new UIBooleanParam("PCU_DO_TP_RESET_ERROR_ON",  dm, developer)
				),
				new UIParamGroup("Duty Counters",1,3,1,2,
						new UINumericParam("PCU_NEXT_SERVICE_DAYS",		dm, developer),
						new UINumericParam("PCU_PRODIGY_DUTY_HOURS",	dm, developer),
						new UINumericParam("PCU_PRODIGY_DUTY_CYCLES",	dm, developer),
						new UINumericParam("PCU_TP_DUTY_HOURS",			dm, developer),
						new UINumericParam("PCU_TP_DUTY_CYCLES",		dm, developer),
						new UINumericParam("PCU_RP_DUTY_HOURS",			dm, developer),
						new UINumericParam("PCU_RP_DUTY_CYCLES",		dm, developer)
				),
				new UIParamGroup("Prodigy State Machine",2,0,1,1,
						new UIEnumParam("PCU_PRODIGY_FSM_STATE", "PCU_PRODIGY_SERVICE_COMMAND", dm, developer),
						new UIEnumParam("PCU_PRODIGY_FSM_DETAILED_STATE", null, dm, developer),
						new UIBooleanParam("PCU_DEBUG_MODE",dm, developer),
						new UIBooleanParam("PCU_CRP_PRODUCTION_CHECKS",dm, developer),
						new UIBooleanParam("PCU_CONTINUE_PUMPING_AFTER_WARMUP",dm, developer),
						new UINumericParam("PCU_PRODIGY_FSM_COUNTER",	dm, developer),
						new UINumericParam("PCU_PRODIGY_FSM_TIMER",		dm, developer),
						new UINumericParam("PCU_ESTIMATED_GAS_VOLUME",	dm, developer),
						new UINumericParam("PCU_MINIMUM_PREAMPLIFIER_TEMPERATURE",dm, developer),
						new UINumericParam("PCU_MINIMUM_SIPHON_TEMPERATURE",dm, developer),
						new UINumericParam("PCU_SET_POINT_SIPHON_TEMPERATURE",dm, developer),
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING",dm, developer)
				),
				new UIParamGroup("Vacuum State Machine",2,1,1,2,
						new UIEnumParam("PCU_VACUUM_FSM_STATE","PCU_VACUUM_COMMAND",	dm, developer),
						new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null,			dm, developer),
						new UINumericParam("PCU_VACUUM_FSM_COUNTER",					dm, developer),
						new UINumericParam("PCU_VACUUM_FSM_TIMER",						dm, developer)
				),
				new UIParamGroup("Prodigy Configuration",2,3,1,1,
						new UIEnumParam("PCU_TEMPERATURE_RANGE", "PCU_TEMPERATURE_RANGE", dm, developer),
						new UIBooleanParam("PCU_BACKUP_GAS_INSTALLED",dm, developer),
						new UIBooleanParam("PCU_EXTERNAL_OPERATOR_SUPPLY",dm, developer),
						new UINumericParam("PCU_BACKUP_GAS_TIME",dm, developer),
						new UIPcuSafetyCalibParam(dm, developer),
						new UINumericParam("PCU_DEWAR_CAPACITY",dm, developer),
						new UIBooleanParam("PCU_LN2_SCALE_LOGGER_ENABLED",dm, developer)
				)
		);
		
		// Needed for anything to appear: the base constructor adds no components, and only
		// reload() switches the displayed view to the one matching the tab's level and builds the
		// scroll pane. The base constructor could not do this itself, as the views are filled only
		// after it returns.
		reload();
	}
}
