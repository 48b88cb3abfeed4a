/*
 * Builds three fixed layouts of named instrument parameters for one status panel: a user layout, a
 * service layout and a developer layout. All the behavior is in the constructor. It first hands
 * the StatusTab to the StatusPanel constructor, then assigns each inherited view field a UIView
 * made of titled UIParamGroup objects, each holding parameter widgets keyed by name strings.
 * Nothing is read, checked or computed here. The name strings, the four integers per group and the
 * flags go straight to the ui classes, which decide how each entry is shown and updated. The user
 * and service layouts repeat several groups, and each repeat is built from its own new objects.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UICalibrationCurveLoadParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UIField;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * Subclass of StatusPanel whose only content is the three views set in its constructor; it adds no
 * methods and no fields beyond the serialization id. Every parameter is named by a string literal,
 * so the compiler cannot catch a name that is misspelled or no longer matches. The same name may
 * appear in several views and even in differently titled groups. For example, DEBUG_LOG_LEVEL sits
 * both in the service view's Debug group and in the developer view's Logging group, so a change to
 * how that entry is built has to be made in both places.
 */
public class DdnpStatusPanel extends StatusPanel {
    /**
     * Java serialization compares this fixed value when an instance is read back, so the check
     * does not fall back to the default id the compiler derives from the class shape; changing it
     * makes earlier serialized forms of this class unreadable.
     */
    private static final long serialVersionUID = 4792803388242079358L;

    /**
     * Builds all three views eagerly on every construction, so each panel instance gets its own
     * set of group and parameter objects and no widget object is shared between views or panels.
     * The statusTab argument is used only by the superclass constructor; this constructor does
     * nothing else with it.
     */
    public DdnpStatusPanel(StatusTab statusTab) {
        // Java requires this call first, and the three view fields are assigned only after it
        // returns, so anything the superclass constructor does runs before userView, serviceView
        // and developerView hold the objects built below.
        super(statusTab);
        // Six groups, each given a title and four integers. The leading pair of integers differs
        // for every group in this view, and Valves is the only group whose last integer is 2
        // rather than 1, matching its 27 entries against 9 pressures. Every pressure entry passes
        // false as its flag. Temperature entries use the one-argument UINumericParam constructor,
        // and a UICalibrationCurveLoadParam with the same ".340" argument follows each _OHM entry,
        // for T053, T056, T061 and T751 only. In both helium groups the entries flagged true come
        // before the enum and those flagged false come after it.
        userView = new UIView(
        		new UIParamGroup("Pressure sensors",0,0,1,1,
        				new UINumericParam("P035_PROBE_VOLUME_PRESS",false),
        				new UINumericParam("P101_AIRLOCK_PRESS",false),
        				new UINumericParam("P033_FILTER_VOLUME_PRESS",false),
        				new UINumericParam("P034_MAXWELL_VOLUME_PRESS",false), 
        				new UINumericParam("P038_COOLING_CYCLE_PRESS",false),
        				new UINumericParam("P039_PROBE_BUFFER_VOLUME_PRESS",false),
        				new UINumericParam("P102_HE_PRESS",false),
        				new UINumericParam("P103_NITROGEN_PRESS",false),
        				new UINumericParam("P201_SOLVENT_PRESS",false)),
        		new UIParamGroup("Valves",0,1,1,2,
        				new UIRadioBooleanParam("V002_CUT_OFF_FILTER_VALVE"),
        				new UIRadioBooleanParam("V004_PROBE_AUX_CONNECTION_VALVE"),
        				new UIRadioBooleanParam("V005_PROBE_BUFFER_VALVE"),
        				new UIRadioBooleanParam("V006_VTI_AUX_CONNECTION_VALVE"),
        				new UIRadioBooleanParam("V007_VTI_BYPASS_VALVE"),
        				new UIRadioBooleanParam("V008_VTI_BUFFER_VALVE"),
        				new UIRadioBooleanParam("V009_VTI_PUMP_FILTER_AUX_CONNECTION_VALVE"),
        				new UIRadioBooleanParam("V010_MAXWELL_AUX_CONNECTION_VALVE"),
        				new UIRadioBooleanParam("V011_HELIUM_GAS_SUPPLY_VALVE"),
        				new UIRadioBooleanParam("V013_AUX_PUMP_CUT_OFF_HIGH_VACUUM_VALVE"),
        				new UIRadioBooleanParam("V014_MAIN_VACUUM_VALVE"),
        				new UIRadioBooleanParam("V016_MAIN_PUMP_EXHAUST_VALVE"),
        				new UIRadioBooleanParam("V017_AUX_PUMP_CUT_OFF_LOW_VACUUM_VALVE"),
        				new UIRadioBooleanParam("V101_AIRLOCK_OUT_VALVE"),
        				new UIRadioBooleanParam("V102_AIRLOCK_FLUSH_PUMP_VALVE"),
        				new UIRadioBooleanParam("V103_AIRLOCK_CHAMBER_LOCK_VALVE"),
        				new UIRadioBooleanParam("V105_SAMPLE_STICK_LIFT_UP_VALVE"),
        				new UIRadioBooleanParam("V106_SAMPLE_STICK_LIFT_DOWN_VALVE"),
        				new UIRadioBooleanParam("V107_AIRLCOK_HE_SHUT_OFF_VALVE"),
        				new UIRadioBooleanParam("V108_AIRLOCK_MEMBRANE_PUMP_SHUT_OFF_VALVE"),
        				new UIRadioBooleanParam("V109_AIRLOCK_IN_VALVE"),
        				new UIRadioBooleanParam("V201_HE_HIGH_PRESSURE_VALVE"),
        				new UIRadioBooleanParam("V202_SOLVENT_RELEASE_VALVE"),
        				new UIRadioBooleanParam("V203_HE_LOW_PRESSURE_FLUSH_SOLVENT_LOADING_VALVE"),
        				new UIRadioBooleanParam("V206_TOGGLE_HE_FLUSH_N2_FLUSH_VALVE"),
        				new UIRadioBooleanParam("V207_LOW_PRESSURE_FLUSH_VALVE"),
        				new UIRadioBooleanParam("V301_OUT_PATH_SHUT_OFF_BALL_VALVE")
        				),
        				new UIParamGroup("Temperatures (MMS IO BD)",1,1,1,1,
            			  new UINumericParam("T053_TEMPS_MX_BODEN"),
            			  new UINumericParam("T053_OHM"),
          				  new UICalibrationCurveLoadParam("T053_CURVE","T053_LOADED_CURVE",".340"),
            			  new UINumericParam("T054_TEMPS_RS_DECKEL"),
            			  new UINumericParam("T056_TEMPS_NEEDLE_VALVE"), 
            			  new UINumericParam("T056_OHM"),
        				  new UICalibrationCurveLoadParam("T056_CURVE","T056_LOADED_CURVE",".340"),
            			  new UINumericParam("T061_TEMPS_MAGNET_BODEN"),
            			  new UINumericParam("T061_OHM"),
        				  new UICalibrationCurveLoadParam("T061_CURVE","T061_LOADED_CURVE",".340"),
            			  new UINumericParam("T063_OUTER_VTI_VOL_TEMP"),
            			  new UINumericParam("T064_TEMPS_VTI_KONTAKTIERUNG"),
            			  new UINumericParam("T065_INNER_VTI_VOL_TEMP"),
            			  new UINumericParam("T066_TEMPS_CURRENT_LEAD_TOP"),
                		  new UINumericParam("T751_MICROWAVE_CAN"),
                		  new UINumericParam("T751_OHM"),
          				  new UICalibrationCurveLoadParam("T751_CURVE","T751_LOADED_CURVE",".340")),
            			new UIParamGroup("Helium level",1,2,1,1,
            	          new UINumericParam("MMS_HE_MEAS_I_CONFIG", true),
            	          new UINumericParam("MMS_HE_MEAS_R_CONFIG", true),
            	          new UINumericParam("MMS_HE_MEAS_PULSE_LEN", true),
            	          new UINumericParam("MMS_HELEV_N_INT", true),
            	  		  new UIEnumParam("MMS_HELEV_MODE","MMS_HELEV_CMD_USER",UIEnumParam.DisplayType.BUTTONS),
            	          new UINumericParam("MMS_L1_HE_LEVEL", false),
            	          new UINumericParam("MMS_HE_MEAS_CURR", false)
        	          ),
        	          
        	          new UIParamGroup("VTI pump",2,1,1,1,
        	        	new UIEnumParam("VTI_PUMP_STATUS","VTI_PUMP_CONTROL", UIEnumParam.DisplayType.BUTTONS),
        	        	new UIEnumParam("VTI_PUMP_SPEED_STATUS","VTI_PUMP_SPEED_CONTROL", UIEnumParam.DisplayType.DROPDOWN),
        	        	new UIRadioBooleanParam("VTI_PUMP_ENABLE_BOOSTER")
        	          ),
          		  
            	  	  new UIParamGroup("Helium level VTI",2,2,1,1,
                 		new UINumericParam("VTI_SCW_HE_LM_MEAS_I_CONFIG", true),
                 		new UINumericParam("VTI_SCW_HE_LM_MEAS_R_CONFIG", true),
                 		new UINumericParam("VTI_SCW_HE_LM_MEAS_PULSE_LEN", true),
                 		new UINumericParam("VTI_SCW_HE_LM_MEAS_INT", true),
                 		new UIEnumParam("VTI_SCW_HE_LM_MEAS_MODE","VTI_SCW_HE_LM_MEAS_MODE", UIEnumParam.DisplayType.BUTTONS),
                 		new UINumericParam("VTI_SCW_HE_LM_LEVEL", false),
                 		new UINumericParam("VTI_SCW_HE_LM_MEAS_CURR", false),
                 		new UINumericParam("VTI_SCW_HE_LM_MEAS_VOLT", false)
        	          )        			
        	);
        
        // Eleven groups that include every group title of the user view. Pressure sensors, Valves,
        // Temperatures and both helium groups are rebuilt here with the same entries in the same
        // order, so an edit to one of those lists must be repeated in the user view to keep the
        // two alike. The VTI pump group is the exception: it adds an IP address string and a port,
        // both flagged true, ahead of the same three pump controls. It also sits at 0,4 here but
        // at 2,1 in the user view. As in the user view, the leading integer pair of every group is
        // distinct.
        serviceView = new UIView(
            		new UIParamGroup("Pressure sensors",0,0,1,1,
            				new UINumericParam("P035_PROBE_VOLUME_PRESS",false),
            				new UINumericParam("P101_AIRLOCK_PRESS",false),
            				new UINumericParam("P033_FILTER_VOLUME_PRESS",false),
            				new UINumericParam("P034_MAXWELL_VOLUME_PRESS",false), 
            				new UINumericParam("P038_COOLING_CYCLE_PRESS",false),
            				new UINumericParam("P039_PROBE_BUFFER_VOLUME_PRESS",false),
            				new UINumericParam("P102_HE_PRESS",false),
            				new UINumericParam("P103_NITROGEN_PRESS",false),
            				new UINumericParam("P201_SOLVENT_PRESS",false)),
            		new UIParamGroup("Pressure sensor configuration",1,0,1,1,
            				new UINumericParam("P035_PROBE_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P101_AIRLOCK_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P033_FILTER_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P034_MAXWELL_VOLUME_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P038_COOLING_CYCLE_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P039_PROBE_BUFFER_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P102_HE_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P103_NITROGEN_PRESSURE_SENSOR_ADDRESS", true),
            				new UINumericParam("P201_SOLVENT_PRESSURE_SENSOR_ADDRESS", true)),
            		new UIParamGroup("Valves", 0, 1, 1, 2,
            				new UIRadioBooleanParam("V002_CUT_OFF_FILTER_VALVE"),
            				new UIRadioBooleanParam("V004_PROBE_AUX_CONNECTION_VALVE"),
            				new UIRadioBooleanParam("V005_PROBE_BUFFER_VALVE"),
            				new UIRadioBooleanParam("V006_VTI_AUX_CONNECTION_VALVE"),
            				new UIRadioBooleanParam("V007_VTI_BYPASS_VALVE"),
            				new UIRadioBooleanParam("V008_VTI_BUFFER_VALVE"),
            				new UIRadioBooleanParam("V009_VTI_PUMP_FILTER_AUX_CONNECTION_VALVE"),
            				new UIRadioBooleanParam("V010_MAXWELL_AUX_CONNECTION_VALVE"),
            				new UIRadioBooleanParam("V011_HELIUM_GAS_SUPPLY_VALVE"),
            				new UIRadioBooleanParam("V013_AUX_PUMP_CUT_OFF_HIGH_VACUUM_VALVE"),
            				new UIRadioBooleanParam("V014_MAIN_VACUUM_VALVE"),
            				new UIRadioBooleanParam("V016_MAIN_PUMP_EXHAUST_VALVE"),
            				new UIRadioBooleanParam("V017_AUX_PUMP_CUT_OFF_LOW_VACUUM_VALVE"),
            				new UIRadioBooleanParam("V101_AIRLOCK_OUT_VALVE"),
            				new UIRadioBooleanParam("V102_AIRLOCK_FLUSH_PUMP_VALVE"),
            				new UIRadioBooleanParam("V103_AIRLOCK_CHAMBER_LOCK_VALVE"),
            				new UIRadioBooleanParam("V105_SAMPLE_STICK_LIFT_UP_VALVE"),
            				new UIRadioBooleanParam("V106_SAMPLE_STICK_LIFT_DOWN_VALVE"),
            				new UIRadioBooleanParam("V107_AIRLCOK_HE_SHUT_OFF_VALVE"),
            				new UIRadioBooleanParam("V108_AIRLOCK_MEMBRANE_PUMP_SHUT_OFF_VALVE"),
            				new UIRadioBooleanParam("V109_AIRLOCK_IN_VALVE"),
            				new UIRadioBooleanParam("V201_HE_HIGH_PRESSURE_VALVE"),
            				new UIRadioBooleanParam("V202_SOLVENT_RELEASE_VALVE"),
            				new UIRadioBooleanParam("V203_HE_LOW_PRESSURE_FLUSH_SOLVENT_LOADING_VALVE"),
            				new UIRadioBooleanParam("V206_TOGGLE_HE_FLUSH_N2_FLUSH_VALVE"),
            				new UIRadioBooleanParam("V207_LOW_PRESSURE_FLUSH_VALVE"),
            				new UIRadioBooleanParam("V301_OUT_PATH_SHUT_OFF_BALL_VALVE")
            				),
            		new UIParamGroup("VTI pump",0,4,1,1,
            			new UIStringParam("VTI_PUMP_IP_ADDRESS", true),
            			new UINumericParam("VTI_PUMP_PORT", true),
            			new UIEnumParam("VTI_PUMP_STATUS","VTI_PUMP_CONTROL", UIEnumParam.DisplayType.BUTTONS),
            			new UIEnumParam("VTI_PUMP_SPEED_STATUS","VTI_PUMP_SPEED_CONTROL", UIEnumParam.DisplayType.DROPDOWN),
            			new UIRadioBooleanParam("VTI_PUMP_ENABLE_BOOSTER")            			
            		),
            		
        			new UIParamGroup("Temperatures (MMS IO BD)",1,1,1,1,
                			  new UINumericParam("T053_TEMPS_MX_BODEN"),
                			  new UINumericParam("T053_OHM"),
              				  new UICalibrationCurveLoadParam("T053_CURVE","T053_LOADED_CURVE",".340"),
                			  new UINumericParam("T054_TEMPS_RS_DECKEL"),
                			  new UINumericParam("T056_TEMPS_NEEDLE_VALVE"), 
                			  new UINumericParam("T056_OHM"),
            				  new UICalibrationCurveLoadParam("T056_CURVE","T056_LOADED_CURVE",".340"),
                			  new UINumericParam("T061_TEMPS_MAGNET_BODEN"),
                			  new UINumericParam("T061_OHM"),
            				  new UICalibrationCurveLoadParam("T061_CURVE","T061_LOADED_CURVE",".340"),
                			  new UINumericParam("T063_OUTER_VTI_VOL_TEMP"),
                			  new UINumericParam("T064_TEMPS_VTI_KONTAKTIERUNG"),
                			  new UINumericParam("T065_INNER_VTI_VOL_TEMP"),
                			  new UINumericParam("T066_TEMPS_CURRENT_LEAD_TOP"),
                    		  new UINumericParam("T751_MICROWAVE_CAN"),
                    		  new UINumericParam("T751_OHM"),
              				  new UICalibrationCurveLoadParam("T751_CURVE","T751_LOADED_CURVE",".340")),
            		
            	  	// DEBUG LEVEL AND ALPHA CONNECT STATUS
            	  	new UIParamGroup("Debug", 2, 0, 1, 1,
                            new UIEnumParam("DEBUG_LOG_LEVEL","DEBUG_LOG_LEVEL", UIEnumParam.DisplayType.DROPDOWN),
                            
                            new UIBooleanParam("DDNP_ALPHA_CONN_SET_ACTIVE", true),
                            new UIBooleanParam("DDNP_ALPHA_CONNECTED", false)
                    	),
        			
        			// LHE - SAMPLE VOLUME
        			new UIParamGroup("Helium level sample volume",2,1,1,1,
        	        		  new UINumericParam("SAMPLE_VOL_LVD_HE_LM_NO_PREMEAS_PULSES", true),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_PREMEAS_I_CONFIG", true),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_PREMEAS_ON_TIME", true),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_PREMEAS_OFF_TIME", true),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_MEAS_I_CONFIG", true),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_R_THR_CONFIG", true),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_MEAS_INT", true),
                		  	  new UIEnumParam("SAMPLE_VOL_LVD_HE_LM_MEAS_MODE","SAMPLE_VOL_LVD_HE_LM_MEAS_MODE",UIEnumParam.DisplayType.BUTTONS),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_LEVEL", false),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_MEAS_CURR_L1", false),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_MEAS_VOLT_L1", false),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_MEAS_CURR_L2", false),
                              new UINumericParam("SAMPLE_VOL_LVD_HE_LM_MEAS_VOLT_L2", false)
            	          ),
            			
            			new UIParamGroup("Helium level",1,2,1,1,
	            	          new UINumericParam("MMS_HE_MEAS_I_CONFIG", true),
	            	          new UINumericParam("MMS_HE_MEAS_R_CONFIG", true),
	            	          new UINumericParam("MMS_HE_MEAS_PULSE_LEN", true),
	            	          new UINumericParam("MMS_HELEV_N_INT", true),
	            	  		  new UIEnumParam("MMS_HELEV_MODE","MMS_HELEV_CMD_USER",UIEnumParam.DisplayType.BUTTONS),
	            	          new UINumericParam("MMS_L1_HE_LEVEL", false),
	            	          new UINumericParam("MMS_HE_MEAS_CURR", false)
        	          	),
            	  
                		new UIParamGroup("Inner VTI heater controller",1,4,1,1,
         	            	new UIRadioBooleanParam("INNER_VTI_VOL_TECO_ENABLED"),
         	            	new UINumericParam("INNER_VTI_VOL_TECO_SETPOINT", true),
         	            	new UINumericParam("H085_INNER_VTI_VOL_HEATER_RES", true),
         	            	new UINumericParam("H085_INNER_VTI_VOL_HEATER_MAX_PWR", true),
         	            	new UINumericParam("H085_INNER_VTI_VOL_HEATER_MIN_PWR", true),
         	            	new UINumericParam("INNER_VTI_VOL_TECO_KP", true),
         	            	new UINumericParam("INNER_VTI_VOL_TECO_TI", true),
         	            	new UINumericParam("INNER_VTI_VOL_TECO_TD", true),
         	            	new UINumericParam("H085_INNER_VTI_VOL_HEATER_PWR", false)
         	            ),
                		new UIParamGroup("Outer VTI heater controller",2,4,1,1,
            	            	new UIRadioBooleanParam("OUTER_VTI_VOL_TECO_ENABLED"),
            	            	new UINumericParam("OUTER_VTI_VOL_TECO_SETPOINT", true),
            	            	new UINumericParam("H083_OUTER_VTI_VOL_HEATER_RES", true),
            	            	new UINumericParam("H083_OUTER_VTI_VOL_HEATER_MAX_PWR", true),
            	            	new UINumericParam("H083_OUTER_VTI_VOL_HEATER_MIN_PWR", true),
            	            	new UINumericParam("OUTER_VTI_VOL_TECO_KP", true),
            	            	new UINumericParam("OUTER_VTI_VOL_TECO_TI", true),
            	            	new UINumericParam("OUTER_VTI_VOL_TECO_TD", true),
            	            	new UINumericParam("H083_OUTER_VTI_VOL_HEATER_PWR", false)
            	          ),        			
          		  
                	  	new UIParamGroup("Helium level VTI",2,2,1,1,
           	            		new UINumericParam("VTI_SCW_HE_LM_MEAS_I_CONFIG", true),
           	            		new UINumericParam("VTI_SCW_HE_LM_MEAS_R_CONFIG", true),
           	            		new UINumericParam("VTI_SCW_HE_LM_MEAS_PULSE_LEN", true),
           	            		new UINumericParam("VTI_SCW_HE_LM_MEAS_INT", true),
           	            		new UIEnumParam("VTI_SCW_HE_LM_MEAS_MODE","VTI_SCW_HE_LM_MEAS_MODE", UIEnumParam.DisplayType.BUTTONS),
           	            		new UINumericParam("VTI_SCW_HE_LM_LEVEL", false),
           	            		new UINumericParam("VTI_SCW_HE_LM_MEAS_CURR", false),
           	            		new UINumericParam("VTI_SCW_HE_LM_MEAS_VOLT", false)
                	          )        			
        	);
        
        // Six groups, none of which repeats a user-view title. Most enums here use the
        // two-argument UIEnumParam constructor with the same name twice and no DisplayType, while
        // the RS485 port and the two enums of the Maxwell group pass one explicitly; how the
        // shorter form is displayed is left to UIEnumParam. The two port blocks in each of the IO
        // CTRL BD and SMCB groups list baud rate, data bits, stop bits and parity in the same
        // order for port 1 and port 2. The CAN gateway address uses the one-argument UIStringParam
        // form, unlike the flagged VTI pump address in the service view.
        developerView = new UIView(
            		new UIParamGroup("Digital Inputs",0,3,1,1,
               			new UIRadioBooleanParam("SMCB_DIG_IN_0")
               		),
        			new UIParamGroup("CAN gateway configuration",1,1,1,1,
                   		new UIStringParam("CAN_GATEWAY_IP_ADDRESS"),
                   		new UINumericParam("CAN_GATEWAY_PORT", true)
                   	),    
                   	new UIParamGroup("DDNP IO CTRL BD configuration",1,2,1,1,
                   		new UIEnumParam("IOCTRLBD_SERIAL_PORT_RS485","IOCTRLBD_SERIAL_PORT_RS485", UIEnumParam.DisplayType.DROPDOWN),
                   		new UIEnumParam("IOCTRLBD_RS232_BAUDRATE_PORT1","IOCTRLBD_RS232_BAUDRATE_PORT1"),
         				new UIEnumParam("IOCTRLBD_RS232_DATABITS_PORT1","IOCTRLBD_RS232_DATABITS_PORT1"),
         				new UIEnumParam("IOCTRLBD_RS232_STOPBITS_PORT1","IOCTRLBD_RS232_STOPBITS_PORT1"),
         				new UIEnumParam("IOCTRLBD_RS232_PARITY_PORT1","IOCTRLBD_RS232_PARITY_PORT1"),
         				new UIEnumParam("IOCTRLBD_RS232_BAUDRATE_PORT2","IOCTRLBD_RS232_BAUDRATE_PORT2"),
         				new UIEnumParam("IOCTRLBD_RS232_DATABITS_PORT2","IOCTRLBD_RS232_DATABITS_PORT2"),
         				new UIEnumParam("IOCTRLBD_RS232_STOPBITS_PORT2","IOCTRLBD_RS232_STOPBITS_PORT2"),
         				new UIEnumParam("IOCTRLBD_RS232_PARITY_PORT2","IOCTRLBD_RS232_PARITY_PORT2")
         			),
         			new UIParamGroup("SMCB configuration",1,3,1,1,
         				new UIEnumParam("SMCB_RS232_BAUDRATE_PORT1","SMCB_RS232_BAUDRATE_PORT1"),
         				new UIEnumParam("SMCB_RS232_DATABITS_PORT1","SMCB_RS232_DATABITS_PORT1"),
         				new UIEnumParam("SMCB_RS232_STOPBITS_PORT1","SMCB_RS232_STOPBITS_PORT1"),
         				new UIEnumParam("SMCB_RS232_PARITY_PORT1","SMCB_RS232_PARITY_PORT1"),
         				new UIEnumParam("SMCB_RS232_BAUDRATE_PORT2","SMCB_RS232_BAUDRATE_PORT2"),
         				new UIEnumParam("SMCB_RS232_DATABITS_PORT2","SMCB_RS232_DATABITS_PORT2"),
         				new UIEnumParam("SMCB_RS232_STOPBITS_PORT2","SMCB_RS232_STOPBITS_PORT2"),
         				new UIEnumParam("SMCB_RS232_PARITY_PORT2","SMCB_RS232_PARITY_PORT2")
			    	),
         			new UIParamGroup("Maxwell",1,4,1,1, 
            				new UIEnumParam("VTI_PRESSURE_CTRL_POWER_ON","VTI_PRESSURE_CTRL_POWER_CONTROL", UIEnumParam.DisplayType.BUTTONS),
	            	  	  	new UINumericParam("VTI_PRESSURE_SETPOINT", true),
	            	  	  	new UINumericParam("P031_VTI_PRESSURE", false),
	            	  	  	new UINumericParam("V001_VTI_VALVE_APERTURE", false),
	            	  	  	new UIEnumParam("V001_VTI_PRESSURE_CTRL_VALVE","V001_VTI_PRESSURE_CTRL_VALVE", UIEnumParam.DisplayType.BUTTONS),
	            	  	  	new UINumericParam("MAXWELL_FLOW_CTRL_DEVICE_ADDRESS", true),
	            	  	  	new UINumericParam("MAXWELL_FLOW_CTRL_SETPOINT", true),
	            	  	  	new UINumericParam("MAXWELL_FLOW_CTRL_FLOW_RATE", false)
	            	),
	            	new UIParamGroup("Logging",2,0,1,1,
	                   	new UIEnumParam("DEBUG_LOG_LEVEL","DEBUG_LOG_LEVEL", UIEnumParam.DisplayType.DROPDOWN)
	                ));
    }
   
}
