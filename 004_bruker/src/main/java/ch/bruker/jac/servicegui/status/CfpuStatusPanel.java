/*
 * Builds the three parameter layouts of the Cfpu status panel: a user view, a service view and a
 * developer view. Each layout is a UIView made of titled UIParamGroup objects, and each group
 * holds an array of UIField entries keyed by parameter-name strings such as FSM_STATE or VALVE_0.
 * All the work happens in the constructor. It first hands the parent tab to StatusPanel and then
 * assigns the inherited userView, serviceView and developerView fields. Each later view repeats
 * every group of the earlier one at the same position numbers, then adds parameters and groups and
 * changes some constructor arguments.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UIField;
import ch.bruker.jac.servicegui.status.ui.UILoadCompressorLimitsParam;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UISafeRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UISpacer;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * The Cfpu panel.
 */
public class CfpuStatusPanel extends StatusPanel {
    
    /**
     * Fixed serialization version id for this panel class. If it changes, instances serialized
     * under the old value fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 537223247426859639L;

    /**
     * Builds all three views eagerly, so each construction allocates a fresh set of UIField
     * objects. No field instance is shared between views, even where two views list the same
     * parameter name, such as P5_VACUUM. Parameters are named only by string literals, so the
     * compiler does not catch a misspelt name here. Renaming a parameter means editing every view
     * that lists it, which can be up to three places.
     */
    public CfpuStatusPanel(StatusTab parentTab)
    {
        // Java requires the superclass constructor to run first. Whatever StatusPanel does with
        // the tab therefore happens before this constructor assigns any of the three views.
        super(parentTab);
        
        // User view with five groups. The first two numbers of each group differ between groups.
        // In this view they are (0,0), (1,0), (2,0), (1,1) and (2,1), so the pair (0,1) is unused.
        // The last two numbers are 1 and 1 in every group of this class. No two groups in any one
        // view share a pair, so a new group should take a pair that view has not used yet.
        // FSM_STATE gets null as its second argument here, whereas the service and developer views
        // pass "FSM_CMD". SW_TP_ON and SW_TP_PENNING_ON take an extra false argument only in this
        // view. The other two switches use the one-argument constructor.
        userView = new UIView(
                            new UIParamGroup( "Pump Unit State Machine", 0, 0, 1, 1,
                                              new UIField[]{
                                                            new UIEnumParam( "FSM_STATE", null)
                                                            } ),
                            new UIParamGroup( "Analog Sensor Inputs", 1, 0, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "P5_VACUUM"),
                                                            new UINumericParam( "MAIN_GAS_PRESSURE")
                                                            } ),
                            new UIParamGroup( "Valves", 2, 0, 1, 1,
                                              new UIField[]{
                                                            new UIRadioBooleanParam( "VALVE_0" ),
                                                            new UIRadioBooleanParam( "VALVE_1" ),
                                                            new UIRadioBooleanParam( "VALVE_2" ),
                                                            new UIRadioBooleanParam( "VALVE_3" )
                                                            } ),
                            new UIParamGroup( "Digital Inputs", 1, 1, 1, 1,
                                              new UIField[]{
                                                            new UIRadioBooleanParam( "TP_ON_SPEED"),
                                                            new UIRadioBooleanParam( "TP_HIGH_POWER"),
                                                            new UIRadioBooleanParam( "TP_NO_ERROR")
                                                            } ),
                            new UIParamGroup( "Digital Outputs (Switches)", 2, 1, 1, 1,
                                              new UIField[]{
                                                            new UIBooleanParam( "SW_RP_ON"),
                                                            new UIBooleanParam( "SW_TP_ON", false),
                                                            new UIBooleanParam( "SW_TP_PENNING_ON", false),
                                                            new UIBooleanParam( "SW_TP_RESET_ERROR_ON")
                                                            } ));


        // Service view, which extends the user view to seven groups. It adds FSM_DET_STATE,
        // PARTIAL_LOAD_VACUUM and TP_VACUUM to the existing groups. It fills the free pair (0,1)
        // with a Configuration group and opens a third row with Duty Counters at (0,2), which
        // lists hours and cycles for TP, RP and PENNING. In Valves, VALVE_3 switches from
        // UIRadioBooleanParam to UISafeRadioBooleanParam, with a UISpacer(1, 0) placed before it
        // in the array. VALVE_0 to VALVE_2 keep the plain type. The five P5_LIM entries are built
        // with false, while MAIN_GAS_P_LIM uses the one-argument form. The switch group drops the
        // false arguments that the user view passes for SW_TP_ON and SW_TP_PENNING_ON.
        serviceView = new UIView( 
                            new UIParamGroup( "Pump Unit State Machine", 0, 0, 1, 1,
                                              new UIField[]{
                                                            new UIEnumParam( "FSM_STATE", "FSM_CMD"),
                                                            new UIEnumParam( "FSM_DET_STATE", null)
                                                              } ),
                            new UIParamGroup( "Analog Sensor Inputs", 1, 0, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "P5_VACUUM"),
                                                            new UINumericParam( "PARTIAL_LOAD_VACUUM"),
                                                            new UINumericParam( "TP_VACUUM"),
                                                            new UINumericParam( "MAIN_GAS_PRESSURE")
                                                              } ),
                            new UIParamGroup( "Valves", 2, 0, 1, 1,
                                              new UIField[]{
                                                            new UIRadioBooleanParam( "VALVE_0" ),
                                                            new UIRadioBooleanParam( "VALVE_1" ),
                                                            new UIRadioBooleanParam( "VALVE_2" ),
                                                            new UISpacer( 1, 0 ),
                                                            new UISafeRadioBooleanParam( "VALVE_3" )
                                                                } ),
                            new UIParamGroup( "Configuration", 0, 1, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "P5_LIM_TP_ENABLE", false),
                                                            new UINumericParam( "P5_LIM_TP_DISABLE", false),
                                                            new UINumericParam( "P5_LIM_VAC_LEAK", false),
                                                            new UINumericParam( "P5_LIM_VAC_OK", false),
                                                            new UINumericParam( "P5_LIM_HIGH_VAC", false),
                                                            new UINumericParam( "MAIN_GAS_P_LIM")
                                                                } ),
                            new UIParamGroup( "Digital Inputs", 1, 1, 1, 1,
                                              new UIField[]{
                                                            new UIRadioBooleanParam( "TP_ON_SPEED"),
                                                            new UIRadioBooleanParam( "TP_HIGH_POWER"),
                                                            new UIRadioBooleanParam( "TP_NO_ERROR")
                                                                } ),
                            new UIParamGroup( "Digital Outputs (Switches)", 2, 1, 1, 1,
                                              new UIField[]{
                                                            new UIBooleanParam( "SW_RP_ON"),
                                                            new UIBooleanParam( "SW_TP_ON"),
                                                            new UIBooleanParam( "SW_TP_PENNING_ON"),
                                                            new UIBooleanParam( "SW_TP_RESET_ERROR_ON")
                                                                } ),
                            new UIParamGroup( "Duty Counters", 0, 2, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "TP_DUTY_HOURS"),
                                                            new UINumericParam( "TP_DUTY_CYCLES"),
                                                            new UINumericParam( "RP_DUTY_HOURS"),
                                                            new UINumericParam( "RP_DUTY_CYCLES"),
                                                            new UINumericParam( "PENNING_DUTY_HOURS"),
                                                            new UINumericParam( "PENNING_DUTY_CYCLES")
                                                                } ) );
                

        // Developer view, which keeps all seven service groups at the same position numbers and
        // adds an eighth, Simulator, at (1,2) beside Duty Counters. The state machine group gains
        // FSM_COUNTER and FSM_TIMER. The analog group gains PCU_IO_BOARD_TEMPERATURE, giving five
        // entries against four in the service view. The five P5_LIM entries here use the
        // one-argument constructor instead of the false form the service view passes. The
        // Simulator group mixes field types: two numeric entries, a UILoadCompressorLimitsParam
        // that takes four parameter names, a boolean entry, and two UIEnumParam entries that pass
        // the same string as both arguments. When a parameter appears in both of the last two
        // views, a change to its field type or arguments has to be made in each of them
        // separately.
        developerView = new UIView( 
                            new UIParamGroup( "Pump Unit State Machine", 0, 0, 1, 1,
                                              new UIField[]{
                                                            new UIEnumParam( "FSM_STATE", "FSM_CMD"),
                                                            new UIEnumParam( "FSM_DET_STATE", null),
                                                            new UINumericParam( "FSM_COUNTER"),
                                                            new UINumericParam( "FSM_TIMER")
                                                                } ),
                            new UIParamGroup( "Analog Sensor Inputs", 1, 0, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "P5_VACUUM"),
                                                            new UINumericParam( "PARTIAL_LOAD_VACUUM"),
                                                            new UINumericParam( "TP_VACUUM"),
                                                            new UINumericParam( "MAIN_GAS_PRESSURE"),
                                                            new UINumericParam( "PCU_IO_BOARD_TEMPERATURE")
                                                                } ),
                            new UIParamGroup( "Valves", 2, 0, 1, 1,
                                              new UIField[]{
                                                            new UIRadioBooleanParam( "VALVE_0" ),
                                                            new UIRadioBooleanParam( "VALVE_1" ),
                                                            new UIRadioBooleanParam( "VALVE_2" ),
                                                            new UISpacer( 1, 0 ),
                                                            new UISafeRadioBooleanParam( "VALVE_3" )
                                                                } ),
                            new UIParamGroup( "Configuration", 0, 1, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "P5_LIM_TP_ENABLE"),
                                                            new UINumericParam( "P5_LIM_TP_DISABLE"),
                                                            new UINumericParam( "P5_LIM_VAC_LEAK"),
                                                            new UINumericParam( "P5_LIM_VAC_OK"),
                                                            new UINumericParam( "P5_LIM_HIGH_VAC"),
                                                            new UINumericParam( "MAIN_GAS_P_LIM")
                                                                } ),
                            new UIParamGroup( "Digital Inputs", 1, 1, 1, 1,
                                              new UIField[]{
                                                            new UIRadioBooleanParam( "TP_ON_SPEED"),
                                                            new UIRadioBooleanParam( "TP_HIGH_POWER"),
                                                            new UIRadioBooleanParam( "TP_NO_ERROR")
                                                                } ),
                            new UIParamGroup( "Digital Outputs (Switches)", 2, 1, 1, 1,
                                              new UIField[]{
                                                            new UIBooleanParam( "SW_RP_ON"),
                                                            new UIBooleanParam( "SW_TP_ON"),
                                                            new UIBooleanParam( "SW_TP_PENNING_ON"),
                                                            new UIBooleanParam( "SW_TP_RESET_ERROR_ON")
                                                                } ),
                            new UIParamGroup( "Duty Counters", 0, 2, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "TP_DUTY_HOURS"),
                                                            new UINumericParam( "TP_DUTY_CYCLES"),
                                                            new UINumericParam( "RP_DUTY_HOURS"),
                                                            new UINumericParam( "RP_DUTY_CYCLES"),
                                                            new UINumericParam( "PENNING_DUTY_HOURS"),
                                                            new UINumericParam( "PENNING_DUTY_CYCLES")
                                                                } ),
                            new UIParamGroup( "Simulator", 1, 2, 1, 1,
                                              new UIField[]{
                                                            new UINumericParam( "SIMULATION_SPEED"),
                                                            new UINumericParam( "SIMULATION_CYCLES"),
                                                            new UILoadCompressorLimitsParam( "SIMULATION_SPEED", "SIMULATION_SPEED", "SIMULATION_SPEED", "SIMULATION_SPEED" ),
                                                            new UIBooleanParam( "TURBOPUMP_LOG_COM_ERRORS"),
                                                            new UIEnumParam( "JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING", "JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING"),
                                                            new UIEnumParam( "JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING", "JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING")
                                                                } ));
        
    }

}
