/*
 * Builds the status panel for the CMU RS device by filling the three view fields inherited from
 * StatusPanel, one per user level, with groups of parameter widgets keyed by parameter names. The
 * constructor takes the DataManager from the owning StatusTab, hands it to every widget, and tags
 * each widget with the level of the view it sits in. It calls reload only after all three views
 * exist. The user view holds four groups, while the service and developer views each hold the same
 * seven groups (System, Inputs, Compressor, Email configuration, Limits, Timeouts, Settings) and
 * differ only in how the email widgets are built.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.DataManager;

/**
 * Adds no fields or methods besides the constructor, so everything this panel shows is fixed when
 * it is built. The three view fields it fills belong to StatusPanel.
 */
public class CmuRsStatusPanel extends StatusPanel {
    /**
     * Explicit serialization id: keeping this value unchanged keeps serialized forms of the class
     * compatible when the class is edited.
     */
    private static final long serialVersionUID = 537223247888859638L;

    /**
     * statusTab must not be null. Its dataManager field is read right after the superclass call,
     * so a null tab fails with a NullPointerException there at the latest.
     */
    public CmuRsStatusPanel(StatusTab statusTab) {
        // Java requires this call first in the constructor. The view fields assigned below are
        // StatusPanel's, so they are set only once that part of the object is constructed.
        super(statusTab);

        // This single DataManager instance is passed to every widget in all three views. Widgets
        // with the same parameter name at different levels are therefore bound to the same
        // instance.
        DataManager dataManager = statusTab.dataManager;
        // Each widget gets the level of the view it is placed in: ul for userView, s for
        // serviceView and d for developerView. Passing the wrong variable into a view would give
        // those widgets a level that differs from the view holding them.
        JacPublicDefinitions.UserLevel ul = JacPublicDefinitions.UserLevel.USER;
        final JacPublicDefinitions.UserLevel s = JacPublicDefinitions.UserLevel.SERVICE;
        final JacPublicDefinitions.UserLevel d = JacPublicDefinitions.UserLevel.DEVELOPER;

        // The user view has four groups. It leaves out the I/O board and button inputs, the
        // compressor type, command, state, CCA, flow LED and room temperature entries, and the
        // whole Limits, Timeouts and Settings groups. Its Inputs and Email configuration groups
        // pass 1,2 as their last two integers where the other views pass 1,1, and Compressor sits
        // at 0,1 instead of 2,0. The state enums pass null as their second name, and only
        // CMU_RS_SYSTEM_STATE is paired with another name, CMU_RS_SYSTEM_COMMAND. Every email
        // widget and the TEMPERATURE2 and PTC numerics also receive an extra false argument.
        userView = new UIView(new UIParamGroup("System", 0, 0, 1, 1,
                new UIEnumParam("CMU_RS_SYSTEM_STATE", "CMU_RS_SYSTEM_COMMAND", dataManager, ul),
                new UIStringParam("CMU_RS_SYSTEM_ERROR_TEXT", dataManager, ul),
                new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, ul),
                new UINumericParam("JAC_FIRMWARE_DATE", dataManager, ul)
        ),
                new UIParamGroup("Compressor", 0,1,1,1,
                        new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, ul),
                        new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, ul),
                        new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, ul),
                        new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager, ul)
                ),

                new UIParamGroup("Inputs", 2,0,1,2,
                        new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager, ul),
                        new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager, ul),
                        new UIBooleanParam("CMU_BUZZER_ON", dataManager, ul),
                        new UIEnumParam("CMU_RS_TEMPERATURE2_STATE", null, dataManager, ul),
                        new UINumericParam("CMU_RS_TEMPERATURE2", false, dataManager, ul),
                        new UIEnumParam("CMU_RS_PTC_TEMPERATURE_STATE", null, dataManager, ul),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE", false, dataManager, ul),
                        new UIEnumParam("CMU_HE_LEVEL_STATE", null, dataManager, ul)
                ),

                new UIParamGroup("Email configuration", 3,0,1,2,
                        new UIStringParam("JAC_SYSTEM_NAME", false, dataManager, ul),
                        new UIStringParam("JAC_EMAIL_SENDER_ADDRESS", false, dataManager, ul),
                        new UIStringParam("JAC_EMAIL_OUTGOING_SERVER", false, dataManager, ul),
                        new UINumericParam("JAC_EMAIL_PORT_NUMBER", false, dataManager, ul),
                        new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME", false, dataManager, ul),
                        new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD", false, dataManager, ul),
                        new UIStringParam("JAC_EMAIL_ADDRESSES", false, dataManager, ul),
                        new UIEnumParam("JAC_EMAIL_AUTHENTICATION", null, dataManager, ul),
                        new UIBooleanParam("JAC_EMAIL_TEST", dataManager, ul)
                )
        );

        // The service view has seven groups, and no two groups in it share the same first two
        // integers. Compared with the user view it adds the I/O board and button inputs and a
        // longer Compressor group. That group starts with CMU_RS_COMPRESSOR_TYPE, the only enum
        // here given the extra true argument, with its own name as second name. The view also adds
        // Limits (nine min/max values), Timeouts and a Settings group of two enums that likewise
        // pass their own name as second name. Its Email configuration group is built exactly like
        // the user view's, with false arguments and null for JAC_EMAIL_AUTHENTICATION.
        serviceView = new UIView(
                new UIParamGroup("System", 0, 0, 1, 1,
                        new UIEnumParam("CMU_RS_SYSTEM_STATE", "CMU_RS_SYSTEM_COMMAND", dataManager, s),
                        new UIStringParam("CMU_RS_SYSTEM_ERROR_TEXT", dataManager, s),
                        new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, s),
                        new UINumericParam("JAC_FIRMWARE_DATE", dataManager, s)
                ),

                new UIParamGroup("Inputs", 1,0,1,1,
                        new UIBooleanParam("CMU_IO_BOARD_AVAILABLE", dataManager, s),
                        new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager, s),
                        new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager, s),
                        new UIBooleanParam("CMU_BUTTON_PUSHED", dataManager, s),
                        new UIBooleanParam("CMU_BUZZER_ON", dataManager, s),
                        new UIEnumParam("CMU_RS_TEMPERATURE2_STATE", null, dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE2", false, dataManager, s),
                        new UIEnumParam("CMU_RS_PTC_TEMPERATURE_STATE", null, dataManager, s),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE", false, dataManager, s),
                        new UIEnumParam("CMU_HE_LEVEL_STATE", null, dataManager, s)

                ),

                new UIParamGroup("Compressor", 2,0,1,1,
                        new UIEnumParam("CMU_RS_COMPRESSOR_TYPE", "CMU_RS_COMPRESSOR_TYPE", true, dataManager, s),
                        new UIBooleanParam("CMU_CCA_AVAILABLE", dataManager, s),
                        new UIBooleanParam("CMU_COMPRESSOR_COMMAND", dataManager, s),
                        new UIBooleanParam("CMU_COMPRESSOR_STATE", dataManager, s),
                        new UIBooleanParam("CMU_COMPRESSOR_FLOW_LED", dataManager, s),
                        new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, s),
                        new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, s),
                        new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, s),
                        new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager, s),
                        new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, s),
                        new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager, s)
                ),

                new UIParamGroup("Email configuration", 3,0,1,1,
                        new UIStringParam("JAC_SYSTEM_NAME", false, dataManager, s),
                        new UIStringParam("JAC_EMAIL_SENDER_ADDRESS", false, dataManager, s),
                        new UIStringParam("JAC_EMAIL_OUTGOING_SERVER", false, dataManager, s),
                        new UINumericParam("JAC_EMAIL_PORT_NUMBER", false, dataManager, s),
                        new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME", false, dataManager, s),
                        new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD", false, dataManager, s),
                        new UIStringParam("JAC_EMAIL_ADDRESSES", false, dataManager, s),
                        new UIEnumParam("JAC_EMAIL_AUTHENTICATION", null, dataManager, s),
                        new UIBooleanParam("JAC_EMAIL_TEST", dataManager, s)
                ),

                new UIParamGroup("Limits", 0,1,1,1,
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MIN", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MAX", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MIN", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MAX", dataManager, s),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN", dataManager, s),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX", dataManager, s)
                  ),

                new UIParamGroup("Timeouts", 1,1,1,1,
                        new UINumericParam("CMU_RS_CMU_CONNECTION_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COOLDOWN_TIMEOUT_HOURS", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE_SENSOR_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MIN_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_CCA_CONNECTION_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_OFF_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_FLOW_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_TEMP_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_MICS_CONNECTION_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE2_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MIN_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MAX_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_MISSING_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT", dataManager, s),
                        new UINumericParam("CMU_HE_LEVEL_STATE_MISSING_TIMEOUT", dataManager, s)

                ),

                new UIParamGroup("Settings", 2,1,1,1,
                        new UIEnumParam("CMU_RS_DISABLED_T_SENOSR_1", "CMU_RS_DISABLED_T_SENOSR_1", dataManager, s),
                        new UIEnumParam("CMU_RS_DISABLED_T_SENOSR_2", "CMU_RS_DISABLED_T_SENOSR_2", dataManager, s)
                        ));

        // The developer view repeats the service view group by group, with the same titles,
        // integers and entries, all tagged with d. Only the Email configuration group differs: its
        // widgets are built without the false argument, and JAC_EMAIL_AUTHENTICATION gets its own
        // name as second name instead of null. Each view's entries are written out separately, so
        // a parameter added to one view appears in no other view until it is added there as well.
        developerView = new UIView(
                new UIParamGroup("System", 0,0,1,1,
                        new UIEnumParam("CMU_RS_SYSTEM_STATE", "CMU_RS_SYSTEM_COMMAND", dataManager, d),
                        new UIStringParam("CMU_RS_SYSTEM_ERROR_TEXT", dataManager, d),
                        new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, d),
                        new UINumericParam("JAC_FIRMWARE_DATE", dataManager, d)
                ),

                new UIParamGroup("Inputs", 1,0,1,1,
                        new UIBooleanParam("CMU_IO_BOARD_AVAILABLE", dataManager, d),
                        new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager, d),
                        new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager, d),
                        new UIBooleanParam("CMU_BUTTON_PUSHED", dataManager, d),
                        new UIBooleanParam("CMU_BUZZER_ON", dataManager, d),
                        new UIEnumParam("CMU_RS_TEMPERATURE2_STATE", null, dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE2", false, dataManager, d),
                        new UIEnumParam("CMU_RS_PTC_TEMPERATURE_STATE", null, dataManager, d),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE", false, dataManager, d),
                        new UIEnumParam("CMU_HE_LEVEL_STATE", null, dataManager, d)

                ),

                new UIParamGroup("Compressor", 2,0,1,1,
                        new UIEnumParam("CMU_RS_COMPRESSOR_TYPE", "CMU_RS_COMPRESSOR_TYPE", true, dataManager, d),
                        new UIBooleanParam("CMU_CCA_AVAILABLE", dataManager, d),
                        new UIBooleanParam("CMU_COMPRESSOR_COMMAND", dataManager, d),
                        new UIBooleanParam("CMU_COMPRESSOR_STATE", dataManager, d),
                        new UIBooleanParam("CMU_COMPRESSOR_FLOW_LED", dataManager, d),
                        new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, d),
                        new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, d),
                        new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, d),
                        new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager, d),
                        new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, d),
                        new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager, d)
                ),

                new UIParamGroup("Email configuration", 3,0,1,1,
                        new UIStringParam("JAC_SYSTEM_NAME", dataManager, d),
                        new UIStringParam("JAC_EMAIL_SENDER_ADDRESS", dataManager, d),
                        new UIStringParam("JAC_EMAIL_OUTGOING_SERVER", dataManager, d),
                        new UINumericParam("JAC_EMAIL_PORT_NUMBER", dataManager, d),
                        new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME", dataManager, d),
                        new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD", dataManager, d),
                        new UIStringParam("JAC_EMAIL_ADDRESSES", dataManager, d),
                        new UIEnumParam("JAC_EMAIL_AUTHENTICATION", "JAC_EMAIL_AUTHENTICATION", dataManager, d),
                        new UIBooleanParam("JAC_EMAIL_TEST", dataManager, d)
                ),

                new UIParamGroup("Limits", 0,1,1,1,
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MIN", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MAX", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MIN", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MAX", dataManager, d),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN", dataManager, d),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX", dataManager, d)
                        ),

                new UIParamGroup("Timeouts", 1,1,1,1,
                        new UINumericParam("CMU_RS_CMU_CONNECTION_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COOLDOWN_TIMEOUT_HOURS", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE_SENSOR_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MIN_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_CCA_CONNECTION_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_OFF_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_FLOW_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_TEMP_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_MICS_CONNECTION_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE2_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MIN_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_TEMPERATURE2_LIMIT_MAX_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_MISSING_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MIN_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT", dataManager, d),
                        new UINumericParam("CMU_HE_LEVEL_STATE_MISSING_TIMEOUT", dataManager, d)

                ),

                new UIParamGroup("Settings", 2,1,1,1,
                        new UIEnumParam("CMU_RS_DISABLED_T_SENOSR_1", "CMU_RS_DISABLED_T_SENOSR_1", dataManager, d),
                        new UIEnumParam("CMU_RS_DISABLED_T_SENOSR_2", "CMU_RS_DISABLED_T_SENOSR_2", dataManager, d)
                )
                );

        // Runs only after userView, serviceView and developerView are all assigned, so the
        // inherited reload works on the finished views. Calling it earlier would run it while some
        // of these fields are still unset.
        reload();

    }

}
