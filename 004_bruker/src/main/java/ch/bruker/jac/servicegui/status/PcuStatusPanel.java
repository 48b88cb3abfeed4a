/*
 * Builds the parameter layouts of the PCU status tab: the constructor creates a user view, a
 * service view and a developer view and assigns them to userView, serviceView and developerView,
 * fields this class does not declare and so takes from StatusPanel. Each view is a UIView made of
 * UIParamGroup objects, and each group holds an array of UIField widgets that name controller
 * parameters by string, such as PCU_CRP_VACUUM. The same parameter names recur across views, so a
 * renamed or removed parameter must be changed in every view that lists it. The developer view
 * takes one of two forms, chosen by the developerGui flag of the StatusTab passed in.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UIField;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UISafetyCalibParam;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * Tab for PCU parameters
 *
 */
public class PcuStatusPanel extends StatusPanel
{
	/**
	 * Version number that Java serialization records for this class. Deserializing data written
	 * under a different value fails with InvalidClassException, so leave it unchanged unless the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 537223247426859639L;

	/**
	 * All views are built eagerly in this one constructor, so every widget of every view is
	 * created once per panel, whether or not that view is ever selected. The statusTab argument is
	 * read directly for its developerGui flag rather than through a field. A null statusTab makes
	 * that read throw NullPointerException, unless the superclass constructor has already thrown.
	 */
	public PcuStatusPanel(StatusTab statusTab) {
		// Java requires the superclass constructor to run first. The view fields assigned below
		// are set only after it returns, so code run by StatusPanel's constructor sees none of
		// these views yet.
		super(statusTab);
		
		// User view, with seven groups. It is the only view whose fields carry tooltips, apart
		// from one cold refill flag in the reduced developer view. Its state machine buttons pair
		// PCU_PRODIGY_FSM_INTERNAL_STATE with PCU_PRODIGY_COMMAND, where the other views use
		// PCU_PRODIGY_SERVICE_COMMAND. The vacuum state gets null as its second name here, while
		// the service view names PCU_VACUUM_COMMAND. Each setToolTipText result is placed straight
		// into the UIField array, so it must return a UIField. Across all views no two groups
		// share their first two numbers. A group whose fourth number exceeds 1 is followed in its
		// column at least that many steps later: Analog Sensor Inputs 1,0 with 2 is followed by
		// Digital Inputs at 1,2.
		userView = new UIView(
				new UIParamGroup("Prodigy State Machine", 0, 0, 1, 1, new UIField[]{
						new UIEnumParam("PCU_PRODIGY_FSM_INTERNAL_STATE", "PCU_PRODIGY_COMMAND", UIEnumParam.DisplayType.BUTTONS)
							.setToolTipText("<html>Does the same as pressing the Touchscreen buttons.<br>"
									      + "Hint: Press Warmup to return from Error State to Warm State.<br>"
									      + "Hint: Press Cooldown during Cooldown or Cold State to restart the Cooldown.<br>"
									      + "Hint: You may press Refill in Cold or Warm State.</html>"),
						new UIBooleanParam("PCU_START_VACUUM_BUTTON")
							.setToolTipText("<html>Starts or stops to pump the Prodigy Probe vacuum, immediately or as soon as the warm state is reached.<br>"
									      + "Hint: For best vacuum results, press Cooldown while Pump CRP Vacuum in Warm State is still active.</html>"),
						new UIEnumParam("PCU_PUMP_TFL_STATE", "PCU_PUMP_TFL_COMMAND", UIEnumParam.DisplayType.BUTTONS)
						    .setToolTipText("<html>Guides you through pumping the Transferline.<br>"
						    		      + "Read the manual first. Inproper manipulation may damage the Transferline.<br>"
									      + "Hint: When you click Start/Next Step, allow 10 seconds for the instruction text to update.<br>"
									      + "Hint: If started by accident, the procedure aborts after 30 seconds.</html>"),
						new UINumericParam("PCU_PRODIGY_REMAINING_TIME")
							.setToolTipText("<html>Remaining Time for the actual operation such as a Cooldown. Same as displayed on the Touchscreen.</html>"),
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING")
							.setToolTipText("<html>Set how long the vacuum will be pumped before a Cooldown. The total Cooldown duration increases acordingly.<br>"
									      + "This setting is stored permanently. Changes also apply to the ongoing Cooldown until the Improve Vacuum state is completed.<br>"
									      + "Recommended pumping duration is minimum 8h and up to 48h if possible.<br>"
									      + "Hint: You might prefer to set a short Improve Vacuum Duration and to use the Pump CRP Vacuum in Warm State functions directly or with timers instead.<br>"
									      + "Hint: Highly insuficient vacuum will automatically extend the Improve Vacuum Duration. The resulting vacuum will still be poor, so better allow enough pumping time first hand.</html>"),
						new UINumericParam("PCU_PENNING_IMPROVE_VACUUM_LIMIT")
							.setToolTipText("<html>The set Improve Vacuum Duration hat must be reached before a Cooldown while in the Improve Vacuum state. The total Cooldown duration increases until this value is reached.<br>"
									      + "This setting is ignored, if neither S12 nor S40 are installed.<br>"
									      + "Default value is -4.3</html>"),
						new UINumericParam("PCU_PENNING_COLD_WARNING_LIMIT")
							.setToolTipText("<html>Sets the vacuum pressure that must be reached after Cooldown. If it is not reached, an error message is displayed.<br>"
									      + "This setting is ignored, if neither S12 nor S40 are installed.<br>"
									      + "Default value is -5.3</html>"),
						new UIEnumParam("PCU_PENNING_ENABLED_STATE", "PCU_PENNING_ENABLED_COMMAND", UIEnumParam.DisplayType.BUTTONS)
							.setToolTipText("<html>Allows to manually enable the S40 Tp Penning Sensor for 24 hours.<br>"
									      + "S40 will also be automatically enabled during Cooldown and Pump CRP Vacuum in Warm State.<br>"
									      + "When the Turbo Pump is not on speed, S40 returns infinity even if turned on.<br>"
									      + "This function is ignored, if S40 is not installed.</html>"),
						new UINumericParam("PCU_ESTIMATED_GAS_VOLUME")
				}), 
				new UIParamGroup("Vacuum State Machine", 0, 1, 1, 1, new UIField[]{
						new UIEnumParam("PCU_VACUUM_FSM_STATE", null)
				}),
				new UIParamGroup("Prodigy Configuration", 0, 2, 1, 1, new UIField[]{
						new UIEnumParam("PCU_TEMPERATURE_RANGE", "PCU_TEMPERATURE_RANGE"),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE_LIMIT_LOW"),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE_LIMIT_HIGH"),
						new UIBooleanParam("PCU_BACKUP_GAS_INSTALLED"),
						new UIBooleanParam("PCU_EXTERNAL_OPERATOR_SUPPLY"),
						new UINumericParam("PCU_BACKUP_GAS_TIME")
				}), 
				new UIParamGroup("Analog Sensor Inputs", 1, 0, 1, 2, new UIField[]{
						new UINumericParam("PCU_SIPHON_TEMPERATURE"),
						new UINumericParam("PCU_PREAMPLIFIER_TEMPERATURE"),
						new UINumericParam("PCU_CRP_VACUUM"),
						new UINumericParam("PCU_EXHAUST_TEMPERATURE"),
						new UINumericParam("PCU_BOTTOM_TEMPERATURE"),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE"),
						new UINumericParam("PCU_PARTIAL_LOAD_VACUUM"),
						new UINumericParam("PCU_DEWAR_PRESSURE4"),
						new UINumericParam("PCU_MAIN_GAS_PRESSURE"),
						new UINumericParam("PCU_BACKUP_GAS_PRESSURE"),
						new UINumericParam("PCU_PENNING_ANALOG")
				}), 
				new UIParamGroup("Valves", 2, 0, 1, 2, new UIField[]{
						new UIRadioBooleanParam("PCU_V0_PZERO"),
						new UIRadioBooleanParam("PCU_V1_PIDLE"),
						new UINumericParam("PCU_PWM_VALVE_UP"),
						new UINumericParam("PCU_PWM_VALVE_UP2"),
						new UINumericParam("PCU_PWM_VALVE_DOWN1"),
						new UINumericParam("PCU_PWM_VALVE_DOWN2"),
						new UIRadioBooleanParam("PCU_V6_OPERATOR"),
						new UIRadioBooleanParam("PCU_V8_EMERG_LIFT"),
						new UIRadioBooleanParam("PCU_V9_ACTIVE_WARMUP"),
						new UIRadioBooleanParam("PCU_V10_V11_VT_GAS_BISTABLE"),
						new UIRadioBooleanParam("PCU_V14_PARTIAL_LOAD")
				}), 
				new UIParamGroup("Digital Inputs", 1, 2, 1, 1, new UIField[]{
						new UIRadioBooleanParam("PCU_TP_ON_SPEED"),
						new UIRadioBooleanParam("PCU_TP_HIGH_POWER"),
						new UIRadioBooleanParam("PCU_TP_NO_ERROR")
				}),
				new UIParamGroup("Digital Outputs (Switches)", 2, 2, 1, 2, new UIField[]{
						new UIBooleanParam("PCU_DO_RP_ON"),
						new UIBooleanParam("PCU_DO_TP_ON"),
						new UIBooleanParam("PCU_DO_TP_RESET_ERROR_ON"),
						new UIBooleanParam("PCU_SAFE_DO_PREAMP_SUPPLY_OFF"),
						new UIBooleanParam("PCU_DO_ENABLE_BVT"),
						new UIBooleanParam("PCU_DO_SAMPLE_SUPPLY_ON")
				})
		);

		// Service view, with thirteen groups. It repeats every group title of the user view,
		// without tooltips, and adds the dewar pressure and heater controller, duty counter and
		// refill groups. It also adds the detailed state enums PCU_PRODIGY_FSM_DETAILED_STATE and
		// PCU_VACUUM_FSM_DETAILED_STATE, each with null as the second name. The digital outputs
		// that the user view builds as UIBooleanParam appear here as UIRadioBooleanParam, under
		// the same names. Prodigy Configuration starts at 0,3 here instead of 0,2, and no group in
		// this view starts at second number 2. Columns 1 and 2 are taken there by Analog Sensor
		// Inputs and Valves, which both start at row 0 with a fourth number of 2.
		serviceView = new UIView(
				new UIParamGroup("Prodigy State Machine", 0, 0, 1, 1, new UIField[]{
						new UIEnumParam("PCU_PRODIGY_FSM_INTERNAL_STATE", "PCU_PRODIGY_SERVICE_COMMAND", UIEnumParam.DisplayType.BUTTONS),
						new UIBooleanParam("PCU_START_VACUUM_BUTTON"),	
						new UIEnumParam("PCU_PUMP_TFL_STATE", "PCU_PUMP_TFL_COMMAND", UIEnumParam.DisplayType.BUTTONS),
						new UIEnumParam("PCU_PRODIGY_FSM_DETAILED_STATE", null),
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING"),
						new UINumericParam("PCU_PENNING_IMPROVE_VACUUM_LIMIT"),
						new UINumericParam("PCU_PENNING_COLD_WARNING_LIMIT"),
						new UIEnumParam("PCU_PENNING_ENABLED_STATE", "PCU_PENNING_ENABLED_COMMAND", UIEnumParam.DisplayType.BUTTONS),
						new UINumericParam("PCU_PRODIGY_REMAINING_TIME"),
						new UINumericParam("PCU_ESTIMATED_GAS_VOLUME")
				}), 
				new UIParamGroup("Vacuum State Machine", 0, 1, 1, 1, new UIField[]{
						new UIEnumParam("PCU_VACUUM_FSM_STATE", "PCU_VACUUM_COMMAND"),
						new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null)
				}),
				new UIParamGroup("Analog Sensor Inputs", 1, 0, 1, 2, new UIField[]{
						new UINumericParam("PCU_SIPHON_TEMPERATURE"),
						new UINumericParam("PCU_PREAMPLIFIER_TEMPERATURE"),
						new UINumericParam("PCU_CRP_VACUUM"),
						new UINumericParam("PCU_EXHAUST_TEMPERATURE"),
						new UINumericParam("PCU_BOTTOM_TEMPERATURE"),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE"),
						new UINumericParam("PCU_PARTIAL_LOAD_VACUUM"),
						new UINumericParam("PCU_DEWAR_PRESSURE4"),
						new UINumericParam("PCU_MAIN_GAS_PRESSURE"),
						new UINumericParam("PCU_BACKUP_GAS_PRESSURE"),
						new UINumericParam("PCU_PENNING_ANALOG")
				}), 
				new UIParamGroup("Valves", 2, 0, 1, 2, new UIField[]{
						new UIRadioBooleanParam("PCU_V0_PZERO"),
						new UIRadioBooleanParam("PCU_V1_PIDLE"),
						new UINumericParam("PCU_PWM_VALVE_UP"),
						new UINumericParam("PCU_PWM_VALVE_UP2"),
						new UINumericParam("PCU_PWM_VALVE_DOWN1"),
						new UINumericParam("PCU_PWM_VALVE_DOWN2"),
						new UIRadioBooleanParam("PCU_V6_OPERATOR"),
						new UIRadioBooleanParam("PCU_V8_EMERG_LIFT"),
						new UIRadioBooleanParam("PCU_V9_ACTIVE_WARMUP"),
						new UIRadioBooleanParam("PCU_V10_V11_VT_GAS_BISTABLE"),
						new UIRadioBooleanParam("PCU_V14_PARTIAL_LOAD")
				}), 
				new UIParamGroup("Prodigy Configuration", 0, 3, 1, 1, new UIField[]{
						new UIEnumParam("PCU_TEMPERATURE_RANGE", "PCU_TEMPERATURE_RANGE"),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE_LIMIT_LOW"),
						new UINumericParam("PCU_SAMPLE_TEMPERATURE_LIMIT_HIGH"),
						new UIBooleanParam("PCU_BACKUP_GAS_INSTALLED"),
						new UIBooleanParam("PCU_EXTERNAL_OPERATOR_SUPPLY"),
						new UINumericParam("PCU_BACKUP_GAS_TIME"),
						new UIBooleanParam("PCU_ANALOG_PENNING_INSTALLED"),
						new UIBooleanParam("TURBOPUMP_PENNING_INSTALLED"),
						new UISafetyCalibParam("PCU_HEATER_SAFETY_TEMP_CAL"),
						new UIEnumParam("PCU_V5_PUP2_INSTALLED", "PCU_V5_PUP2_INSTALLED")
				}), 
				new UIParamGroup("Digital Inputs", 1, 3, 1, 1, new UIField[]{
						new UIRadioBooleanParam("PCU_TP_ON_SPEED"),
						new UIRadioBooleanParam("PCU_TP_HIGH_POWER"),
						new UIRadioBooleanParam("PCU_TP_NO_ERROR"),
						new UINumericParam("TURBOPUMP_ACTUAL_SPEED"),
						new UINumericParam("TURBOPUMP_DRV_POWER"),
						new UINumericParam("TURBOPUMP_TEMP_MOTOR"),
						new UIRadioBooleanParam("PCU_TFL_CONNECTED")
				}),
				new UIParamGroup("Digital Outputs (Switches)", 2, 3, 1, 1, new UIField[]{
						new UIRadioBooleanParam("PCU_DO_ENABLE_BVT"),
						new UIRadioBooleanParam("PCU_DO_SAMPLE_SUPPLY_ON"),
						new UIRadioBooleanParam("PCU_SAFE_DO_PREAMP_SUPPLY_OFF"),
						new UIRadioBooleanParam("PCU_DO_RP_ON"),
						new UIRadioBooleanParam("PCU_DO_TP_ON"),
						new UIRadioBooleanParam("PCU_DO_TP_RESET_ERROR_ON")
				}),
				new UIParamGroup("LN2 Dewar Pressure Controller", 0, 4, 1, 1, new UIField[]{
						new UIEnumParam("PCU_DEWAR_PRESSURE_CO_STATE", "PCU_DEWAR_PRESSURE_CO_STATE"),
						new UINumericParam("PCU_DEWAR_PRESSURE_CO_SETPOINT"),
						new UINumericParam("PCU_DEWAR_PRESSURE_CO_OUTPUT")
				}),
				new UIParamGroup("Exhaust Heater Temperature Controller", 1, 4, 1, 1, new UIField[]{
						new UIBooleanParam("PCU_EXHAUST_TECO_ENABLED"),
						new UINumericParam("PCU_EXHAUST_TECO_SETPOINT"),
						new UINumericParam("PCU_EXHAUST_TECO_COMBINED_OUTPUT")
				}),
				new UIParamGroup("Bottom Heater Temperature Controller", 2, 4, 1, 1, new UIField[]{
						new UIBooleanParam("PCU_BOTTOM_TECO_ENABLED"),
						new UINumericParam("PCU_BOTTOM_TECO_SETPOINT"),
						new UINumericParam("PCU_PWM_BOTTOM_HEATER")
				}),
				new UIParamGroup("Duty Counters", 0, 5, 1, 1, new UIField[]{
						new UINumericParam("PCU_NEXT_SERVICE_DAYS"),
						new UINumericParam("PCU_PRODIGY_DUTY_HOURS"),
						new UINumericParam("PCU_PRODIGY_DUTY_CYCLES"),
						new UINumericParam("PCU_TP_DUTY_HOURS"),
						new UINumericParam("PCU_TP_DUTY_CYCLES"),
						new UINumericParam("PCU_RP_DUTY_HOURS"),
						new UINumericParam("PCU_RP_DUTY_CYCLES"),
						new UINumericParam("PCU_PENNING_DUTY_HOURS"),
						new UINumericParam("PCU_PENNING_DUTY_CYCLES")
				}),
				new UIParamGroup("Nonstop Refill", 1, 5, 1, 1, new UIField[]{
					new UIBooleanParam("PCU_READ_COLD_REFILL_INSTALLED"),
					new UINumericParam("PCU_COLD_REFILL_COMPLETE_PRESSURE_DOD_LIMIT"),
					new UIRadioBooleanParam("PCU_SAFE_V7_COLD_REFILL_LIQ_IN"),
					new UIRadioBooleanParam("PCU_SAFE_V12_COLD_REFILL_GAS_OUT_1"),
					new UIRadioBooleanParam("PCU_SAFE_V13_COLD_REFILL_GAS_OUT_2")
				}),
				new UIParamGroup("Controlled Warm Refill", 2, 5, 1, 1, new UIField[]{
						new UIBooleanParam("PCU_CONTROLLED_REFILL_ENABLED"),
						new UINumericParam("PCU_CONTROLLED_REFILL_COMPLETE_PRESSURE_DOD_LIMIT"),
						new UINumericParam("PCU_CONTROLLED_REFILL_COMPLETE_PRESSURE_SETPOINT")
				})
		);

		// Chooses the full developer layout below when the StatusTab was created with developerGui
		// set. Otherwise the reduced layout further down is used. The flag is read at construction
		// only, so changing it later does not rebuild this panel.
		if (statusTab.developerGui) {
			// Full developer view, with fifteen groups. It is the only view holding the Simulation
			// and Developer groups, the UIStringParam for PCU_LN2_SCALE_LOGGER_IP, and raw
			// counters and timers such as PCU_PRODIGY_FSM_COUNTER and PCU_VACUUM_FSM_TIMER. Both
			// PCU_PRODIGY_FSM_INTERNAL_STATE and PCU_PRODIGY_FSM_STATE are tied to
			// PCU_PRODIGY_SERVICE_COMMAND and use the two-argument UIEnumParam form without
			// DisplayType.BUTTONS, so they get whatever display that form defaults to. In the
			// vacuum group, PCU_VACUUM_COMMAND and PCU_VACUUM_FSM_STATE each pass the same name
			// twice. Prodigy Configuration at 1,2 with fourth number 3 is followed in column 1 by
			// Controlled Warm Refill at 1,5.
			developerView = new UIView(
					new UIParamGroup("Prodigy State Machine", 0, 0, 1, 1, new UIField[]{
							new UIEnumParam("PCU_PRODIGY_FSM_INTERNAL_STATE", "PCU_PRODIGY_SERVICE_COMMAND"),
							new UIEnumParam("PCU_PRODIGY_FSM_STATE", "PCU_PRODIGY_SERVICE_COMMAND"),
							new UIEnumParam("PCU_PRODIGY_FSM_DETAILED_STATE", null),
							new UIBooleanParam("PCU_START_VACUUM_BUTTON"),
							new UIEnumParam("PCU_PUMP_TFL_STATE", "PCU_PUMP_TFL_COMMAND", UIEnumParam.DisplayType.BUTTONS),		
							new UIBooleanParam("PCU_DEBUG_MODE"),
							new UIBooleanParam("PCU_CRP_ENDTEST"),
							new UIBooleanParam("PCU_CRP_PRODUCTION"),
							new UIBooleanParam("PCU_CONTINUE_PUMPING_AFTER_WARMUP"),
							new UINumericParam("PCU_PRODIGY_FSM_COUNTER"),
							new UINumericParam("PCU_PRODIGY_FSM_TIMER"),
							new UINumericParam("PCU_ESTIMATED_GAS_VOLUME"),
							new UINumericParam("PCU_MINIMUM_PREAMPLIFIER_TEMPERATURE"),
							new UINumericParam("PCU_MINIMUM_SIPHON_TEMPERATURE"),
							new UINumericParam("PCU_SET_POINT_SIPHON_TEMPERATURE"),
							new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING"),
							new UINumericParam("PCU_PENNING_IMPROVE_VACUUM_LIMIT"),
						    new UINumericParam("PCU_PENNING_COLD_WARNING_LIMIT"),
							new UIBooleanParam("PCU_DRY_FILL_CRP_AFTER_WARMUP")
					}), 
					new UIParamGroup("Analog Sensor Inputs", 1, 0, 1, 1, new UIField[]{
							new UINumericParam("PCU_SIPHON_TEMPERATURE"),
							new UINumericParam("PCU_PREAMPLIFIER_TEMPERATURE"),
							new UINumericParam("PCU_CRP_VACUUM"),
							new UINumericParam("PCU_EXHAUST_TEMPERATURE"),
							new UINumericParam("PCU_BOTTOM_TEMPERATURE"),
							new UINumericParam("PCU_SAMPLE_TEMPERATURE"),
							new UINumericParam("PCU_PARTIAL_LOAD_VACUUM"),
							new UINumericParam("PCU_DEWAR_PRESSURE4"),
							new UINumericParam("PCU_MAIN_GAS_PRESSURE"),
							new UINumericParam("PCU_BACKUP_GAS_PRESSURE"),
							new UINumericParam("PCU_IO_BOARD_TEMPERATURE"),
							new UINumericParam("PCU_PENNING_ANALOG")
					}), 
					new UIParamGroup("Valves", 2, 0, 1, 1, new UIField[]{
							new UIRadioBooleanParam("PCU_V0_PZERO"),
							new UIRadioBooleanParam("PCU_V1_PIDLE"),
							new UINumericParam("PCU_PWM_VALVE_UP"),
							new UINumericParam("PCU_PWM_VALVE_UP2"),
							new UINumericParam("PCU_PWM_VALVE_DOWN1"),
							new UINumericParam("PCU_PWM_VALVE_DOWN2"),
							new UIRadioBooleanParam("PCU_V6_OPERATOR"),
							new UIRadioBooleanParam("PCU_V8_EMERG_LIFT"),
							new UIRadioBooleanParam("PCU_V9_ACTIVE_WARMUP"),
							new UIRadioBooleanParam("PCU_V10_V11_VT_GAS_BISTABLE"),
							new UIRadioBooleanParam("PCU_V14_PARTIAL_LOAD")
					}),
					new UIParamGroup("Vacuum State Machine", 0, 1, 1, 1, new UIField[]{
							new UIEnumParam("PCU_VACUUM_COMMAND", "PCU_VACUUM_COMMAND"),
							new UIEnumParam("PCU_VACUUM_FSM_STATE", "PCU_VACUUM_FSM_STATE"),
							new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null),
							new UINumericParam("PCU_VACUUM_FSM_COUNTER"),
							new UINumericParam("PCU_VACUUM_FSM_TIMER")
					}), 
					new UIParamGroup("Digital Inputs", 1, 1, 1, 1, new UIField[]{
							new UINumericParam("TURBOPUMP_ACTUAL_SPEED"),
							new UIRadioBooleanParam("PCU_TP_ON_SPEED"),
							new UIRadioBooleanParam("PCU_TP_HIGH_POWER"),
							new UIRadioBooleanParam("PCU_TP_NO_ERROR"),
							new UIRadioBooleanParam("PCU_RP_SUPPLY_STATUS_OK"),
							new UINumericParam("TURBOPUMP_DRV_POWER"),
							new UINumericParam("TURBOPUMP_TEMP_MOTOR"),
							new UIRadioBooleanParam("PCU_TFL_CONNECTED")
					}),
					new UIParamGroup("Digital Outputs (Switches)", 2, 1, 1, 1, new UIField[]{
							new UIRadioBooleanParam("PCU_DO_RP_ON"),
							new UIRadioBooleanParam("PCU_DO_TP_ON"),
							new UIRadioBooleanParam("PCU_DO_TP_REM_PRIO_ON"),
							new UIRadioBooleanParam("PCU_DO_TP_RESET_ERROR_ON"),
							new UIRadioBooleanParam("PCU_DO_ENABLE_BVT"),
							new UIRadioBooleanParam("PCU_DO_SAMPLE_SUPPLY_ON"),
							new UIRadioBooleanParam("PCU_SAFE_DO_PREAMP_SUPPLY_OFF"),
							new UIBooleanParam("PCU_DO_TP_PENNING_ON")
					}),
					new UIParamGroup("LN2 Dewar Pressure Controller", 0, 2, 1, 1, new UIField[]{
							new UIEnumParam("PCU_DEWAR_PRESSURE_CO_STATE", "PCU_DEWAR_PRESSURE_CO_STATE"),
							new UINumericParam("PCU_DEWAR_PRESSURE_CO_SETPOINT"),
							new UINumericParam("PCU_DEWAR_PRESSURE_CO_OUTPUT")
					}),
					new UIParamGroup("Exhaust Heater Temperature Controller", 0, 3, 1, 1, new UIField[]{
							new UIBooleanParam("PCU_EXHAUST_TECO_ENABLED"),
							new UINumericParam("PCU_EXHAUST_TECO_SETPOINT"),
							new UINumericParam("PCU_EXHAUST_TECO_COMBINED_OUTPUT")
					}),
					new UIParamGroup("Bottom Heater Temperature Controller", 0, 4, 1, 1, new UIField[]{
							new UIBooleanParam("PCU_BOTTOM_TECO_ENABLED"),
							new UINumericParam("PCU_BOTTOM_TECO_SETPOINT"),
							new UINumericParam("PCU_PWM_BOTTOM_HEATER")
					}),
					new UIParamGroup("Prodigy Configuration", 1, 2, 1, 3, new UIField[]{
							new UIBooleanParam("JAC_USB_FLASH_WRITING"),
							new UIBooleanParam("PCU_STATE_MACHINES_ENABLED"),
							new UIEnumParam("PCU_TEMPERATURE_RANGE", "PCU_TEMPERATURE_RANGE"),
							new UINumericParam("PCU_SAMPLE_TEMPERATURE_LIMIT_LOW"),
							new UINumericParam("PCU_SAMPLE_TEMPERATURE_LIMIT_HIGH"),
							new UIBooleanParam("PCU_BACKUP_GAS_INSTALLED"),
							new UIBooleanParam("PCU_EXTERNAL_OPERATOR_SUPPLY"),
							new UINumericParam("PCU_BACKUP_GAS_TIME"),
							new UIBooleanParam("PCU_ANALOG_PENNING_INSTALLED"),
							new UIBooleanParam("TURBOPUMP_PENNING_INSTALLED"),
							new UISafetyCalibParam("PCU_HEATER_SAFETY_TEMP_CAL"),
							new UINumericParam("PCU_DEWAR_CAPACITY"),
							new UIStringParam("PCU_LN2_SCALE_LOGGER_IP")
					}),
					new UIParamGroup("Duty Counters", 2, 2, 1, 3, new UIField[]{
							new UINumericParam("PCU_NEXT_SERVICE_DAYS"),
							new UINumericParam("PCU_PRODIGY_DUTY_HOURS"),
							new UINumericParam("PCU_PRODIGY_DUTY_CYCLES"),
							new UINumericParam("PCU_TP_DUTY_HOURS"),
							new UINumericParam("PCU_TP_DUTY_CYCLES"),
							new UINumericParam("PCU_RP_DUTY_HOURS"),
							new UINumericParam("PCU_RP_DUTY_CYCLES"),
							new UINumericParam("PCU_PENNING_DUTY_HOURS"),
							new UINumericParam("PCU_PENNING_DUTY_CYCLES"),
							new UIEnumParam("PCU_RESET_NEXT_SERVICE_TIME_STATE", "PCU_RESET_NEXT_SERVICE_TIME_COMMAND", UIEnumParam.DisplayType.BUTTONS)
					}), 
					new UIParamGroup("Nonstop Refill", 0, 5, 1, 1, new UIField[]{
							new UIBooleanParam("PCU_READ_COLD_REFILL_INSTALLED"),
							new UIBooleanParam("PCU_COLD_REFILL_INSTALLED"),
							new UINumericParam("PCU_COLD_REFILL_COMPLETE_PRESSURE_DOD_LIMIT"),
							new UIRadioBooleanParam("PCU_SAFE_V7_COLD_REFILL_LIQ_IN"),
							new UIRadioBooleanParam("PCU_SAFE_V12_COLD_REFILL_GAS_OUT_1"),
							new UIRadioBooleanParam("PCU_SAFE_V13_COLD_REFILL_GAS_OUT_2")
					}),
					new UIParamGroup("Controlled Warm Refill", 1, 5, 1, 1, new UIField[]{
							new UIBooleanParam("PCU_CONTROLLED_REFILL_ENABLED"),
							new UINumericParam("PCU_CONTROLLED_REFILL_COMPLETE_PRESSURE_DOD_LIMIT"),
							new UINumericParam("PCU_CONTROLLED_REFILL_COMPLETE_PRESSURE_SETPOINT")
					}),
					new UIParamGroup("Simulation", 2, 5, 1, 1, new UIField[]{
							new UINumericParam("SIMULATION_SPEED"),
							new UINumericParam("SIMULATION_CYCLES")
					}), 
					new UIParamGroup("Developer", 0, 6, 1, 1, new UIField[]{
							new UIEnumParam("JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING", "JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING"),
							new UIEnumParam("JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING", "JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING")
					})
			);
		} 
		
		// This condition is the exact negation of the one above. Nothing between the two reads of
		// developerGui changes it here, so exactly one of the two branches assigns developerView,
		// and the panel never leaves the constructor without one.
		if (!statusTab.developerGui) {
			// Reduced developer view, with three groups side by side at 0,0, 1,0 and 2,0. The duty
			// counters here use the UINumericParam form with a second false argument, which
			// appears nowhere else in this panel. The reset-next-service button, debug mode and
			// dry fill flags are moved into Prodigy Configuration. The trailing comma after the
			// last duty counter is legal in a Java array initializer and adds no element. The
			// nonstop refill group mixes the cold refill flag, which has its own tooltip, with the
			// controlled warm refill settings that the other views keep in a separate group.
			developerView = new UIView(
					new UIParamGroup("Duty Counters", 0, 0, 1, 1, new UIField[]{
						new UINumericParam("PCU_NEXT_SERVICE_DAYS", false),
						new UINumericParam("PCU_PRODIGY_DUTY_HOURS", false),
						new UINumericParam("PCU_PRODIGY_DUTY_CYCLES", false),
						new UINumericParam("PCU_TP_DUTY_HOURS", false),
						new UINumericParam("PCU_TP_DUTY_CYCLES", false),
						new UINumericParam("PCU_RP_DUTY_HOURS", false),
						new UINumericParam("PCU_RP_DUTY_CYCLES", false),
						new UINumericParam("PCU_PENNING_DUTY_HOURS", false),
						new UINumericParam("PCU_PENNING_DUTY_CYCLES", false),
					}), 
					new UIParamGroup("Prodigy Configuration", 1, 0, 1, 1, new UIField[]{
						new UIEnumParam("PCU_RESET_NEXT_SERVICE_TIME_STATE", "PCU_RESET_NEXT_SERVICE_TIME_COMMAND", UIEnumParam.DisplayType.BUTTONS),
						new UIBooleanParam("PCU_DEBUG_MODE"),
						new UIBooleanParam("PCU_DRY_FILL_CRP_AFTER_WARMUP")
					}),
					new UIParamGroup("Nonstop Refill", 2, 0, 1, 1, new UIField[]{
						new UIBooleanParam("PCU_COLD_REFILL_INSTALLED")
								.setToolTipText("<html>Defines the installation of the cold refill feature <br>"
										+ "for old Prodigy hardware (Z127228 PCU IO BD).</html>"),
						new UIBooleanParam("PCU_CONTROLLED_REFILL_ENABLED"),
						new UINumericParam("PCU_CONTROLLED_REFILL_COMPLETE_PRESSURE_SETPOINT"),
						new UINumericParam("PCU_CONTROLLED_REFILL_COMPLETE_PRESSURE_DOD_LIMIT")
					})
			);
		}

	}
}
