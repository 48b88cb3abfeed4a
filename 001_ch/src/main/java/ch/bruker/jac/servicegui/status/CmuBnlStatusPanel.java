/*
 * Builds three fixed layouts of device parameters for a status panel, one for each user level
 * (user, service and developer). Each layout is a UIView made of titled UIParamGroup blocks, and
 * each block holds typed entries (enum, string, numeric, boolean, password) that name a parameter
 * and share one DataManager. All work happens in the constructor. The superclass is set up first,
 * then the three inherited view fields are filled, and reload() runs last. The user layout is a
 * reduced subset of the other two, and the developer layout mirrors the service layout except for
 * its email block.
 */
package ch.bruker.jac.servicegui.status;

import static ch.bruker.jac.config.JacPublicDefinitions.UserLevel.DEVELOPER;
import static ch.bruker.jac.config.JacPublicDefinitions.UserLevel.SERVICE;
import static ch.bruker.jac.config.JacPublicDefinitions.UserLevel.USER;

import ch.bruker.jac.servicegui.DataManager;

/**
 * Adds no fields or methods of its own. Its only job is to assign userView, serviceView and
 * developerView, which are inherited from StatusPanel because none of them is declared here. Any
 * other layout for the same panel type should follow the same pattern: super call, three
 * assignments, then reload().
 */
public class CmuBnlStatusPanel extends StatusPanel {

	/**
	 * Fixed serialization identifier, required because the class takes part in Java serialization
	 * through its Swing-style superclass chain. Changing the value makes instances serialized with
	 * the old value fail to deserialize against this class, so leave it alone unless that break is
	 * intended.
	 */
	private static final long serialVersionUID = 537223247888859639L;
	
	/**
	 * The statusTab argument supplies both the superclass setup and the DataManager used by every
	 * entry below. A null statusTab fails with a NullPointerException when its dataManager field
	 * is read, if the superclass constructor has not already thrown. Nothing here checks which
	 * level is active; all three views are always built.
	 */
	public CmuBnlStatusPanel(StatusTab statusTab) {
		// Java requires this call to come first. The view fields therefore do not yet hold the
		// layouts built below while the superclass constructor runs.
		super(statusTab);
		// Read once into a local and passed to every entry in all three views, so all of them talk
		// to the same DataManager instance. Switching one entry to a different manager would split
		// the panel's data source.
		DataManager dataManager = statusTab.dataManager;
		// User-level layout with five groups: System, Liquid N2 level, Inputs, Compressor and
		// Email configuration. Every entry passes USER. Compared with the service layout, it
		// leaves out the sensor and IO board availability flags, the button flag, and the Pressure
		// Controller, Limits and Timeouts groups. Its Compressor group keeps only the flow and
		// temperature states and values. Because the Pressure Controller group is absent, Email
		// configuration here uses 2,0 where the service layout uses 3,0, and Compressor uses 1,1
		// instead of 0,2. The first two numbers of each group are distinct pairs within a view, so
		// check them against UIParamGroup before moving a group. For UIEnumParam, the second
		// string names a second parameter. It is null for most entries and set only for the system
		// state, where it names the command parameter. The email entries pass an extra false
		// argument that the developer layout omits.
		userView = new UIView(
				new UIParamGroup("System",0,0,1,1,
		           new UIEnumParam("CMU_BNL_SYSTEM_STATE", "CMU_BNL_SYSTEM_COMMAND", dataManager, USER),
		           new UIStringParam("CMU_BNL_SYSTEM_ERROR_TEXT", dataManager, USER),
		           new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, USER),
		           new UINumericParam("JAC_FIRMWARE_DATE", dataManager, USER)
		        ),
				new UIParamGroup("Liquid N2 level",0,1,1,1, 
  		           new UIEnumParam("CMU_N2_LEVEL_STATE", null, dataManager, USER),
                    new UINumericParam("CMU_N2_LEVEL", dataManager, USER)
					),
				new UIParamGroup("Inputs",1,0,1,2,
                    new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager,USER),
                    new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager,USER),
                    new UIEnumParam("CMU_N2PRESSURE_STATE", null, dataManager,USER),
                    new UINumericParam("CMU_N2PRESSURE", dataManager, USER),
                    new UIBooleanParam("CMU_BUZZER_ON", dataManager,USER),
                    new UIEnumParam("CMU_HE_LEVEL_STATE", null, dataManager,USER)
				),
		        new UIParamGroup("Compressor",1,1,1,1,
		        	new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, USER),
		        	new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, USER),
		        	new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, USER),
		        	new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager,USER)
		        ),
		        new UIParamGroup("Email configuration",2,0,1,2,
		        	new UIStringParam("JAC_SYSTEM_NAME",false, dataManager, USER),
		        	new UIStringParam("JAC_EMAIL_SENDER_ADDRESS",false, dataManager, USER),
		        	new UIStringParam("JAC_EMAIL_OUTGOING_SERVER",false, dataManager, USER),
		        	new UINumericParam("JAC_EMAIL_PORT_NUMBER",false, dataManager, USER),
		        	new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME",false, dataManager, USER),
		        	new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD",false, dataManager, USER),
		        	new UIStringParam("JAC_EMAIL_ADDRESSES",false, dataManager, USER),
		        	new UIEnumParam("JAC_EMAIL_AUTHENTICATION", null, dataManager, USER),
		        	new UIBooleanParam("JAC_EMAIL_TEST", dataManager, USER)
		        ));
		// Service-level layout with eight groups, every entry passing SERVICE. It adds
		// CMU_LN2_SENSOR_AVAILABLE, CMU_IO_BOARD_AVAILABLE and CMU_BUTTON_PUSHED to the groups the
		// user sees. It also adds a Pressure Controller group holding the enable flag, the PID
		// gains, the setpoint and heater values, plus separate Limits and Timeouts groups.
		// CMU_N2PRESSURE is built twice, once under Inputs and once under Pressure Controller, as
		// two separate numeric entries on the same name and manager. The compressor type entry
		// names itself as its second parameter and passes an extra true argument; these are set
		// only on that entry.
		serviceView = new UIView(
				new UIParamGroup("System",0,0,1,1,
		           new UIEnumParam("CMU_BNL_SYSTEM_STATE", "CMU_BNL_SYSTEM_COMMAND", dataManager, SERVICE),
		           new UIStringParam("CMU_BNL_SYSTEM_ERROR_TEXT", dataManager, SERVICE),
		           new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, SERVICE),
		           new UINumericParam("JAC_FIRMWARE_DATE", dataManager, SERVICE)
		        ),
				new UIParamGroup("Liquid N2 level",0,1,1,1, 
    		           new UIBooleanParam("CMU_LN2_SENSOR_AVAILABLE", dataManager, SERVICE),
    		           new UIEnumParam("CMU_N2_LEVEL_STATE", null, dataManager, SERVICE),
                      new UINumericParam("CMU_N2_LEVEL", dataManager, SERVICE)
					),
				new UIParamGroup("Inputs",1,0,1,2,
						new UIBooleanParam("CMU_IO_BOARD_AVAILABLE", dataManager, SERVICE),
                      new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager,SERVICE),
                      new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager,SERVICE),
                      new UIEnumParam("CMU_N2PRESSURE_STATE", null, dataManager,SERVICE),
                      new UINumericParam("CMU_N2PRESSURE", dataManager, SERVICE),
                      new UIBooleanParam("CMU_BUTTON_PUSHED", dataManager,SERVICE),
                      new UIBooleanParam("CMU_BUZZER_ON", dataManager,SERVICE),
                      new UIEnumParam("CMU_HE_LEVEL_STATE", null, dataManager,SERVICE)
				),
				new UIParamGroup("Pressure Controller",2,0,1,2,
						new UIBooleanParam("CMU_CONTROLLER0_ENABLED", dataManager, SERVICE),
						new UINumericParam("CMU_N2PRESSURE", dataManager, SERVICE),
					new UINumericParam("CMU_CONTROLLER0_SETPOINT", dataManager, SERVICE),
					new UINumericParam("CMU_CONTROLLER0_P", dataManager, SERVICE),
					new UINumericParam("CMU_CONTROLLER0_I", dataManager, SERVICE),
					new UINumericParam("CMU_CONTROLLER0_D", dataManager, SERVICE),
					new UINumericParam("CMU_CONTROLLER0_HEATER_RESISTANCE", dataManager, SERVICE),
					new UINumericParam("CMU_CONTROLLER0_HEATER_TOTAL_W", dataManager, SERVICE)
				),
		        new UIParamGroup("Email configuration",3,0,1,2,
		        	new UIStringParam("JAC_SYSTEM_NAME",false, dataManager, SERVICE),
		        	new UIStringParam("JAC_EMAIL_SENDER_ADDRESS",false, dataManager, SERVICE),
		        	new UIStringParam("JAC_EMAIL_OUTGOING_SERVER",false, dataManager, SERVICE),
		        	new UINumericParam("JAC_EMAIL_PORT_NUMBER",false, dataManager, SERVICE),
		        	new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME",false, dataManager, SERVICE),
		        	new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD",false, dataManager, SERVICE),
		        	new UIStringParam("JAC_EMAIL_ADDRESSES",false, dataManager, SERVICE),
		        	new UIEnumParam("JAC_EMAIL_AUTHENTICATION", null, dataManager, SERVICE),
		        	new UIBooleanParam("JAC_EMAIL_TEST", dataManager, SERVICE)
		        ),
		        new UIParamGroup("Compressor",0,2,1,2,
		        	new UIEnumParam("CMU_BNL_COMPRESSOR_TYPE", "CMU_BNL_COMPRESSOR_TYPE", true, dataManager, SERVICE),
		        	new UIBooleanParam("CMU_CCA_AVAILABLE", dataManager, SERVICE),
		        	new UIBooleanParam("CMU_COMPRESSOR_COMMAND", dataManager, SERVICE),
		        	new UIBooleanParam("CMU_COMPRESSOR_STATE", dataManager, SERVICE),
		        	new UIBooleanParam("CMU_COMPRESSOR_FLOW_LED", dataManager, SERVICE),
		        	new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, SERVICE),
		        	new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, SERVICE),
		        	new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, SERVICE),
		        	new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager,SERVICE),
		        	new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, SERVICE),
		        	new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager,SERVICE)
		        ),
		        new UIParamGroup("Limits",1,2,1,1, 
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MIN", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MAX", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MIN", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MAX", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_QUENCH", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX", dataManager, SERVICE),
		          new UINumericParam("CMU_MINIMUM_ALLOWED_N2_LEVEL", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", dataManager,SERVICE)
    		),
		        new UIParamGroup("Timeouts",2,2,1,1, 
		          new UINumericParam("CMU_BNL_CMU_CONNECTION_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COOLDOWN_TIMEOUT_HOURS", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COOLDOWN_EXTENSION", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_HEATER_POWER_ZERO_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MIN_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MIN_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_LN2_CONNECTION_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_N2_LEVEL_LIMIT_MIN_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_CCA_CONNECTION_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_OFF_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_FLOW_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_TEMP_MISSING_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT", dataManager, SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", dataManager,SERVICE),
		          new UINumericParam("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", dataManager,SERVICE),
		          new UINumericParam("CMU_BNL_MICS_CONNECTION_MISSING_TIMEOUT", dataManager,SERVICE),
		          new UINumericParam("CMU_HE_LEVEL_STATE_MISSING_TIMEOUT", dataManager,SERVICE)
    		)
				);
		// Developer-level layout, with every entry passing DEVELOPER. Group by group, it repeats
		// the service layout's titles, numbers and parameter names. The only differences are in
		// Email configuration: those entries omit the false argument the other two layouts pass,
		// and JAC_EMAIL_AUTHENTICATION names itself as its second parameter instead of null. Edits
		// to the service layout usually need the same change here, or the two levels drift apart.
		developerView = new UIView(
				new UIParamGroup("System",0,0,1,1,
		           new UIEnumParam("CMU_BNL_SYSTEM_STATE", "CMU_BNL_SYSTEM_COMMAND", dataManager, DEVELOPER),
		           new UIStringParam("CMU_BNL_SYSTEM_ERROR_TEXT", dataManager, DEVELOPER),
		           new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, DEVELOPER),
		           new UINumericParam("JAC_FIRMWARE_DATE", dataManager, DEVELOPER)
		        ),
				new UIParamGroup("Liquid N2 level",0,1,1,1, 
				           new UIBooleanParam("CMU_LN2_SENSOR_AVAILABLE", dataManager, DEVELOPER),
				           new UIEnumParam("CMU_N2_LEVEL_STATE", null, dataManager, DEVELOPER),
                        new UINumericParam("CMU_N2_LEVEL", dataManager, DEVELOPER)
					),
				new UIParamGroup("Inputs",1,0,1,2,
						new UIBooleanParam("CMU_IO_BOARD_AVAILABLE", dataManager, DEVELOPER),
                        new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager,DEVELOPER),
                        new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager,DEVELOPER),
                        new UIEnumParam("CMU_N2PRESSURE_STATE", null, dataManager,DEVELOPER),
                        new UINumericParam("CMU_N2PRESSURE", dataManager, DEVELOPER),
                        new UIBooleanParam("CMU_BUTTON_PUSHED", dataManager,DEVELOPER),
                        new UIBooleanParam("CMU_BUZZER_ON", dataManager,DEVELOPER),
                        new UIEnumParam("CMU_HE_LEVEL_STATE", null, dataManager,DEVELOPER)
				),
				new UIParamGroup("Pressure Controller",2,0,1,2,
						new UIBooleanParam("CMU_CONTROLLER0_ENABLED", dataManager, DEVELOPER),
						new UINumericParam("CMU_N2PRESSURE", dataManager, DEVELOPER),
					new UINumericParam("CMU_CONTROLLER0_SETPOINT", dataManager, DEVELOPER),
					new UINumericParam("CMU_CONTROLLER0_P", dataManager, DEVELOPER),
					new UINumericParam("CMU_CONTROLLER0_I", dataManager, DEVELOPER),
					new UINumericParam("CMU_CONTROLLER0_D", dataManager, DEVELOPER),
					new UINumericParam("CMU_CONTROLLER0_HEATER_RESISTANCE", dataManager, DEVELOPER),
					new UINumericParam("CMU_CONTROLLER0_HEATER_TOTAL_W", dataManager, DEVELOPER)
				),
		        new UIParamGroup("Email configuration",3,0,1,2,
		        	new UIStringParam("JAC_SYSTEM_NAME",dataManager, DEVELOPER),
		        	new UIStringParam("JAC_EMAIL_SENDER_ADDRESS",dataManager, DEVELOPER),
		        	new UIStringParam("JAC_EMAIL_OUTGOING_SERVER",dataManager, DEVELOPER),
		        	new UINumericParam("JAC_EMAIL_PORT_NUMBER",dataManager, DEVELOPER),
		        	new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME",dataManager, DEVELOPER),
		        	new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD",dataManager, DEVELOPER),
		        	new UIStringParam("JAC_EMAIL_ADDRESSES",dataManager, DEVELOPER),
		        	new UIEnumParam("JAC_EMAIL_AUTHENTICATION", "JAC_EMAIL_AUTHENTICATION", dataManager, DEVELOPER),
		        	new UIBooleanParam("JAC_EMAIL_TEST", dataManager, DEVELOPER)
		        ),
		        new UIParamGroup("Compressor",0,2,1,2,
		        	new UIEnumParam("CMU_BNL_COMPRESSOR_TYPE", "CMU_BNL_COMPRESSOR_TYPE", true, dataManager, DEVELOPER),
		        	new UIBooleanParam("CMU_CCA_AVAILABLE", dataManager, DEVELOPER),
		        	new UIBooleanParam("CMU_COMPRESSOR_COMMAND", dataManager, DEVELOPER),
		        	new UIBooleanParam("CMU_COMPRESSOR_STATE", dataManager, DEVELOPER),
		        	new UIBooleanParam("CMU_COMPRESSOR_FLOW_LED", dataManager, DEVELOPER),
		        	new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, DEVELOPER),
		        	new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, DEVELOPER),
		        	new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, DEVELOPER),
		        	new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager,DEVELOPER),
		        	new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, DEVELOPER),
		        	new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager,DEVELOPER)
		        ),
		        new UIParamGroup("Limits",1,2,1,1, 
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MIN", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MAX", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MIN", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MAX", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_QUENCH", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX", dataManager, DEVELOPER),
		          new UINumericParam("CMU_MINIMUM_ALLOWED_N2_LEVEL", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", dataManager,DEVELOPER)
    		),
		        new UIParamGroup("Timeouts",2,2,1,1, 
		          new UINumericParam("CMU_BNL_CMU_CONNECTION_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COOLDOWN_TIMEOUT_HOURS", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COOLDOWN_EXTENSION", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_HEATER_POWER_ZERO_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MIN_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MIN_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_LN2_CONNECTION_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_N2_LEVEL_LIMIT_MIN_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_CCA_CONNECTION_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_OFF_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_FLOW_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_TEMP_MISSING_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT", dataManager, DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", dataManager,DEVELOPER),
		          new UINumericParam("CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", dataManager,DEVELOPER),
		          new UINumericParam("CMU_BNL_MICS_CONNECTION_MISSING_TIMEOUT", dataManager,DEVELOPER),
		          new UINumericParam("CMU_HE_LEVEL_STATE_MISSING_TIMEOUT", dataManager,DEVELOPER)
          )
				);
		// Last step, run only after all three view fields are assigned, so whatever reload() reads
		// from them sees the layouts just built. Moving this call above any of the assignments
		// would let it run against a view field that is not yet set by this constructor.
		reload();
	}

}
