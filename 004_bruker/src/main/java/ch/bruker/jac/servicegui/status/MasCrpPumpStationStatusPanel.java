/*
 * Builds the layouts of a pump station status panel by assigning three views inherited from
 * StatusPanel (userView, serviceView and developerView), each a list of titled parameter groups
 * whose fields are keyed by parameter name strings. All of the work happens in the constructor,
 * and the groups are written out in full for each view rather than shared. serviceView repeats
 * userView and adds one configuration field and a Duty Counters group. Which developerView gets
 * built depends on the developerGui flag of the StatusTab passed in: a full layout when it is set,
 * or a short counters-and-reset layout when it is not.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UIField;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * Adds no methods of its own; what it contributes is the three view layouts assigned in its
 * constructor.
 */
public class MasCrpPumpStationStatusPanel extends StatusPanel {
	/**
	 * Kept fixed so that serialized forms of this panel stay compatible; changing it makes
	 * instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 537223247426859639L;

	/**
	 * statusTab must not be null: it goes to the superclass and is dereferenced later for its
	 * developerGui flag, which throws NullPointerException on a null argument.
	 */
	public MasCrpPumpStationStatusPanel(StatusTab statusTab) {
		// Must run first, as Java requires. The views below are superclass fields and are only
		// assigned after it returns.
		super(statusTab);
		// Every group here builds fresh field objects with new, so the same parameter name appears
		// as an independent instance in each view. Changing a group in one view does not change it
		// in the others, and an edit has to be repeated in every view that lists it. Enum fields
		// that only show a value pass null as the second argument. PCU_PENNING_ENABLED_STATE
		// instead names a second parameter, PCU_PENNING_ENABLED_COMMAND, and asks for BUTTONS
		// display.
		userView = new UIView(
				// Common parameter groups, no condition
				new UIParamGroup("Prodigy State Machine", 0, 0, 1, 2, new UIField[] {
						new UIEnumParam("PS_STATE", null), new  UIBooleanParam("PCU_LOCAL_ON"),  new UIBooleanParam("PCU_REMOTE_ON"), new  UIBooleanParam("PS_MANUAL_MODE"),
				}),
				
				new UIParamGroup("Vacuum State Machine", 0, 1, 1, 1, new UIField[] {
						new UIEnumParam("PCU_VACUUM_FSM_STATE", null), 
						new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null), 
					}),
	  				
				new UIParamGroup("Prodigy Configuration", 0, 2, 1, 1, new UIField[] {
						new UIEnumParam("PCU_PENNING_ENABLED_STATE", "PCU_PENNING_ENABLED_COMMAND", UIEnumParam.DisplayType.BUTTONS),  
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING"), 
						new UINumericParam("PCU_PENNING_COOLDOWN_LIMIT"), 
						new UINumericParam("PCU_PENNING_ACQUISITION_LIMIT"), 
				}),
				
				// Pumps
				new UIParamGroup("Turbo Pump", 1, 0, 1, 2, new UIField[] {
						new UIRadioBooleanParam("PCU_DO_TP_ON"), new UIRadioBooleanParam("PCU_DO_TP_RESET_ERROR_ON"), 
						new UINumericParam("TURBOPUMP_ACTUAL_SPEED"), new UINumericParam("TURBOPUMP_DRV_POWER"), 
						new UIRadioBooleanParam("PCU_TP_ON_SPEED"), new UIRadioBooleanParam("PCU_TP_HIGH_POWER"), new UIRadioBooleanParam("PCU_TP_NO_ERROR"), 
				}),
				
				new UIParamGroup("Roughing Pump", 1, 2, 1, 2, new UIField[] {
						new UIRadioBooleanParam("RP_PUMP_ON"), new UIRadioBooleanParam("RP_STANDBY_ON"), 
						new UIRadioBooleanParam("PCU_DO_RP_ON"), new UIRadioBooleanParam("PCU_RP_SUPPLY_STATUS_OK"), 
						new UINumericParam("ROUGHINGPUMP_ACTUAL_SPEED"), new UINumericParam("ROUGHINGPUMP_DRV_POWER"), 
						new UIRadioBooleanParam("RP_RESET_ERROR"),  
				}),
				
				// Inputs
				new UIParamGroup("Sensor Inputs", 2, 0, 1, 1, new UIField[] {
						new UINumericParam("PCU_MAIN_GAS_PRESSURE"),  new UIBooleanParam("PCU_DO_TP_PENNING_ON"), 
						new UINumericParam("TURBOPUMP_PENNING"),
				}),
				
				new UIParamGroup("Valves", 2, 1, 1, 1, new UIField[] {
						new UIRadioBooleanParam("PCU_V8_VACUUM_VALVE"), 
						new UIRadioBooleanParam("RP_FLUSH_GAS_ON"),  
				}),
				
				new UIParamGroup("Digital Outputs (Switches)", 2, 2, 1, 1, new UIField[] {
						new UIBooleanParam("JAC_ALARM_OUTPUT"),  
				}));
		
		// Matches userView group for group, with two additions. Prodigy Configuration gets
		// PCU_SHOW_HMI_SERVICE_TAB as a fifth field (userView has four). A Duty Counters group
		// with nine numeric fields is added, placed with the arguments 0, 3, 1, 1.
		serviceView = new UIView(
				// Common parameter groups, no condition
				new UIParamGroup("Prodigy State Machine", 0, 0, 1, 2, new UIField[] {
						new UIEnumParam("PS_STATE", null), new  UIBooleanParam("PCU_LOCAL_ON"),  new UIBooleanParam("PCU_REMOTE_ON"), new  UIBooleanParam("PS_MANUAL_MODE"),
				}),
				
				new UIParamGroup("Vacuum State Machine", 0, 1, 1, 1, new UIField[] {
						new UIEnumParam("PCU_VACUUM_FSM_STATE", null), 
						new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null), 
					}),
	  				
				new UIParamGroup("Prodigy Configuration", 0, 2, 1, 1, new UIField[] {
						new UIEnumParam("PCU_PENNING_ENABLED_STATE", "PCU_PENNING_ENABLED_COMMAND", UIEnumParam.DisplayType.BUTTONS),  
						new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING"), 
						new UINumericParam("PCU_PENNING_COOLDOWN_LIMIT"), 
						new UINumericParam("PCU_PENNING_ACQUISITION_LIMIT"), 
						new UIRadioBooleanParam("PCU_SHOW_HMI_SERVICE_TAB"), 
				}),
				
				// Pumps
				new UIParamGroup("Turbo Pump", 1, 0, 1, 2, new UIField[] {
						new UIRadioBooleanParam("PCU_DO_TP_ON"), new UIRadioBooleanParam("PCU_DO_TP_RESET_ERROR_ON"), 
						new UINumericParam("TURBOPUMP_ACTUAL_SPEED"), new UINumericParam("TURBOPUMP_DRV_POWER"), 
						new UIRadioBooleanParam("PCU_TP_ON_SPEED"), new UIRadioBooleanParam("PCU_TP_HIGH_POWER"), new UIRadioBooleanParam("PCU_TP_NO_ERROR"), 
				}),
				
				new UIParamGroup("Roughing Pump", 1, 2, 1, 2, new UIField[] {
						new UIRadioBooleanParam("RP_PUMP_ON"), new UIRadioBooleanParam("RP_STANDBY_ON"), 
						new UIRadioBooleanParam("PCU_DO_RP_ON"), new UIRadioBooleanParam("PCU_RP_SUPPLY_STATUS_OK"), 
						new UINumericParam("ROUGHINGPUMP_ACTUAL_SPEED"), new UINumericParam("ROUGHINGPUMP_DRV_POWER"), 
						new UIRadioBooleanParam("RP_RESET_ERROR"),  
				}),
				
				// Inputs
				new UIParamGroup("Sensor Inputs", 2, 0, 1, 1, new UIField[] {
						new UINumericParam("PCU_MAIN_GAS_PRESSURE"),  new UIBooleanParam("PCU_DO_TP_PENNING_ON"), 
						new UINumericParam("TURBOPUMP_PENNING"),
				}),
				
				new UIParamGroup("Valves", 2, 1, 1, 1, new UIField[] {
						new UIRadioBooleanParam("PCU_V8_VACUUM_VALVE"), 
						new UIRadioBooleanParam("RP_FLUSH_GAS_ON"),  
				}),
				
				new UIParamGroup("Digital Outputs (Switches)", 2, 2, 1, 1, new UIField[] {
						new UIBooleanParam("JAC_ALARM_OUTPUT"),  
				}),
				
				// Counter
				new UIParamGroup("Duty Counters", 0, 3, 1, 1, new UIField[] {
						new UINumericParam("PCU_NEXT_SERVICE_DAYS"), 
						new UINumericParam("PCU_PRODIGY_DUTY_HOURS"), 
						new UINumericParam("PCU_PRODIGY_DUTY_CYCLES"), 
						
						new UINumericParam("PCU_TP_DUTY_HOURS"), 
						new UINumericParam("PCU_TP_DUTY_CYCLES"), 
						
						new UINumericParam("PCU_RP_DUTY_HOURS"), 
						new UINumericParam("PCU_RP_DUTY_CYCLES"), 
						
						new UINumericParam("PCU_PENNING_DUTY_HOURS"), 
						new UINumericParam("PCU_PENNING_DUTY_CYCLES"), 
				}));

		
		// Read once per branch at construction time, so the layout chosen here is fixed for the
		// life of the panel.
		if(statusTab.developerGui) {
			// The richest layout, extending serviceView group by group. Vacuum State Machine grows
			// from 2 to 4 fields with the FSM counter and timer. Prodigy Configuration grows from
			// 5 to 8 fields with three booleans. A Simulation group is added. Duty Counters ends
			// with the reset-service-time enum, so it grows from 9 to 10 fields.
			developerView = new UIView(
					new UIParamGroup("Prodigy State Machine", 0, 0, 1, 2, new UIField[] {
							new UIEnumParam("PS_STATE", null), new  UIBooleanParam("PCU_LOCAL_ON"),  new UIBooleanParam("PCU_REMOTE_ON"), new  UIBooleanParam("PS_MANUAL_MODE"),
					}),
					
					new UIParamGroup("Vacuum State Machine", 0, 1, 1, 1, new UIField[] {
							new UIEnumParam("PCU_VACUUM_FSM_STATE", null), 
							new UIEnumParam("PCU_VACUUM_FSM_DETAILED_STATE", null), 
							new UINumericParam("PCU_VACUUM_FSM_COUNTER"), 
							new UINumericParam("PCU_VACUUM_FSM_TIMER"), 
						}),
		  				
					new UIParamGroup("Prodigy Configuration", 0, 2, 1, 1, new UIField[] {
							new UIEnumParam("PCU_PENNING_ENABLED_STATE", "PCU_PENNING_ENABLED_COMMAND", UIEnumParam.DisplayType.BUTTONS),  
							new UINumericParam("PCU_IMPROVE_VACUUM_DURATION_SETTING"), 
							new UINumericParam("PCU_PENNING_COOLDOWN_LIMIT"), 
							new UINumericParam("PCU_PENNING_ACQUISITION_LIMIT"), 
							new UIRadioBooleanParam("PCU_SHOW_HMI_SERVICE_TAB"),  
							new UIBooleanParam("JAC_USB_FLASH_WRITING"),  
							new UIBooleanParam("PCU_STATE_MACHINES_ENABLED"), 
							new UIBooleanParam("TURBOPUMP_PENNING_INSTALLED"),
					}),
					
					// Pumps
					new UIParamGroup("Turbo Pump", 1, 0, 1, 2, new UIField[] {
							new UIRadioBooleanParam("PCU_DO_TP_ON"), new UIRadioBooleanParam("PCU_DO_TP_RESET_ERROR_ON"), 
							new UINumericParam("TURBOPUMP_ACTUAL_SPEED"), new UINumericParam("TURBOPUMP_DRV_POWER"), 
							new UIRadioBooleanParam("PCU_TP_ON_SPEED"), new UIRadioBooleanParam("PCU_TP_HIGH_POWER"), new UIRadioBooleanParam("PCU_TP_NO_ERROR"), 
					}),
					
					new UIParamGroup("Roughing Pump", 1, 2, 1, 2, new UIField[] {
							new UIRadioBooleanParam("RP_PUMP_ON"), new UIRadioBooleanParam("RP_STANDBY_ON"), 
							new UIRadioBooleanParam("PCU_DO_RP_ON"), new UIRadioBooleanParam("PCU_RP_SUPPLY_STATUS_OK"), 
							new UINumericParam("ROUGHINGPUMP_ACTUAL_SPEED"), new UINumericParam("ROUGHINGPUMP_DRV_POWER"), 
							new UIRadioBooleanParam("RP_RESET_ERROR"),  
					}),
					
					// Inputs
					new UIParamGroup("Sensor Inputs", 2, 0, 1, 1, new UIField[] {
							new UINumericParam("PCU_MAIN_GAS_PRESSURE"),  new UIBooleanParam("PCU_DO_TP_PENNING_ON"), 
							new UINumericParam("TURBOPUMP_PENNING"), 
					}),
					
					new UIParamGroup("Valves", 2, 1, 1, 1, new UIField[] {
							new UIRadioBooleanParam("PCU_V8_VACUUM_VALVE"), 
							new UIRadioBooleanParam("RP_FLUSH_GAS_ON"),  
					}),
					
					new UIParamGroup("Digital Outputs (Switches)", 2, 2, 1, 1, new UIField[] {
							new UIBooleanParam("JAC_ALARM_OUTPUT"),  
					}),
					
					new UIParamGroup("Simulation", 2, 2, 1, 1, new UIField[] {
							new UINumericParam("SIMULATION_SPEED"), new UINumericParam("SIMULATION_CYCLES"), 
					}),
					
					// Counter
					new UIParamGroup("Duty Counters", 0, 3, 1, 1, new UIField[] {
							new UINumericParam("PCU_NEXT_SERVICE_DAYS"), 
							new UINumericParam("PCU_PRODIGY_DUTY_HOURS"), 
							new UINumericParam("PCU_PRODIGY_DUTY_CYCLES"), 
							
							new UINumericParam("PCU_TP_DUTY_HOURS"), 
							new UINumericParam("PCU_TP_DUTY_CYCLES"), 
							
							new UINumericParam("PCU_RP_DUTY_HOURS"), 
							new UINumericParam("PCU_RP_DUTY_CYCLES"), 
							
							new UINumericParam("PCU_PENNING_DUTY_HOURS"), 
							new UINumericParam("PCU_PENNING_DUTY_CYCLES"), 
							
							new UIEnumParam("PCU_RESET_NEXT_SERVICE_TIME_STATE", "PCU_RESET_NEXT_SERVICE_TIME_COMMAND", UIEnumParam.DisplayType.BUTTONS), 
					}));

		}
		
		// This condition is the negation of the one above, so exactly one of the two branches
		// assigns developerView for any flag value, and developerView is never left unassigned by
		// this constructor.
		if(!statusTab.developerGui) {
			// The short layout has just two groups. The nine counters come first, each built with
			// a second argument of false, unlike every other view, which uses the one-argument
			// form. Then comes the reset-service-time enum with its command parameter and BUTTONS
			// display. Here that enum sits alone in a group titled Prodigy Configuration, rather
			// than at the end of Duty Counters as in the full developer layout.
			developerView = new UIView(
							new UIParamGroup("Duty Counters", 0, 0, 1, 1, new UIField[] {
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
							
							new UIParamGroup("Prodigy Configuration", 1, 0, 1, 1, new UIField[] {
									new UIEnumParam("PCU_RESET_NEXT_SERVICE_TIME_STATE", "PCU_RESET_NEXT_SERVICE_TIME_COMMAND", UIEnumParam.DisplayType.BUTTONS),  
							}));
		}
	}

}
