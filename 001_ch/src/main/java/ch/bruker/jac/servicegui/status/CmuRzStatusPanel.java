/*
 * Builds a status panel by declaring, once in the constructor, three fixed layouts of named
 * parameters: one for the USER level, one for SERVICE and one for DEVELOPER. Each layout is a
 * UIView of titled UIParamGroup blocks, and each block holds typed parameter widgets (enum,
 * numeric, string, boolean, password). All widgets share the single DataManager read from the
 * owning StatusTab. The views are stored in fields inherited from StatusPanel, and reload is
 * called only after all three are assigned. Nothing is computed here; behaviour comes from which
 * names, flags and level each widget gets.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.DataManager;

/**
 * Adds no fields or methods of its own beyond the constructor; its only job is to fill the
 * inherited userView, serviceView and developerView fields with layouts specific to this panel.
 */
public class CmuRzStatusPanel extends StatusPanel {

    public CmuRzStatusPanel(StatusTab statusTab) {
        // Java requires this call first. Any state the superclass sets up from statusTab is
        // therefore in place before the views below are built and before reload runs.
        super(statusTab);
        // Held in a local so the same DataManager instance goes to every widget in all three
        // views. A widget built with a different manager would be tied to different data from the
        // rest of the panel.
        DataManager dataManager = statusTab.dataManager;

        // User-level layout with four groups: System, Compressor, Inputs and Email configuration.
        // Every widget here gets UserLevel.USER. The four integers per group are System 0,0,1,1;
        // Compressor 0,1,1,1; Inputs 2,0,1,2; Email configuration 3,0,1,2. No group uses 1 as its
        // first number, and only Inputs and Email configuration have 2 as the last. Only
        // CMU_RZ_SYSTEM_STATE gets a second name (CMU_RZ_SYSTEM_COMMAND); every other enum passes
        // null there. The extra false flag appears on the shield temperature, pressure and level
        // readings and on every email entry except JAC_EMAIL_AUTHENTICATION and JAC_EMAIL_TEST.
        // Values shown here must also exist in the other views.
        userView = new UIView(
            new UIParamGroup("System", 0, 0, 1, 1,
                new UIEnumParam("CMU_RZ_SYSTEM_STATE", "CMU_RZ_SYSTEM_COMMAND", dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIEnumParam("CMU_RZ_HE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIEnumParam("CMU_RZ_RS_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("CMU_RZ_HE_ERROR_TEXT", dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("CMU_RZ_RS_ERROR_TEXT", dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("JAC_FIRMWARE_DATE", dataManager, JacPublicDefinitions.UserLevel.USER)),

            new UIParamGroup("Compressor", 0, 1, 1, 1,
                new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, JacPublicDefinitions.UserLevel.USER),

                new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager, JacPublicDefinitions.UserLevel.USER),

                new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager, JacPublicDefinitions.UserLevel.USER)),

            new UIParamGroup("Inputs", 2, 0, 1, 2,
                new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager, JacPublicDefinitions.UserLevel.USER),

                new UIEnumParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE", false, dataManager, JacPublicDefinitions.UserLevel.USER),

                new UIBooleanParam("CMU_BUZZER_ON", dataManager, JacPublicDefinitions.UserLevel.USER),

                new UIEnumParam("CMU_HE_PRESSURE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_HE_PRESSURE", false, dataManager, JacPublicDefinitions.UserLevel.USER),

                new UIEnumParam("CMU_HE_LEVEL_STATE_BSMS", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("CMU_HE_LEVEL", false, dataManager, JacPublicDefinitions.UserLevel.USER)),

            new UIParamGroup("Email configuration", 3, 0, 1, 2,
                new UIStringParam("JAC_SYSTEM_NAME", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("JAC_EMAIL_SENDER_ADDRESS", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("JAC_EMAIL_OUTGOING_SERVER", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UINumericParam("JAC_EMAIL_PORT_NUMBER", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIStringParam("JAC_EMAIL_ADDRESSES", false, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIEnumParam("JAC_EMAIL_AUTHENTICATION", null, dataManager, JacPublicDefinitions.UserLevel.USER),
                new UIBooleanParam("JAC_EMAIL_TEST", dataManager, JacPublicDefinitions.UserLevel.USER)
            )
        );

        // Service-level layout with eight groups: System, Inputs, Pressure Controller, Email
        // configuration, Compressor, Settings, Limits and Timeouts. Each widget gets
        // UserLevel.SERVICE. The first two integers per group take every pair from 0..3 by 0..1
        // exactly once, and the last two are 1,1 throughout. Unlike the user view, helium pressure
        // sits in Pressure Controller without CMU_HE_PRESSURE_STATE, and Inputs adds board, BSMS
        // and firmware flags. The email group keeps the same false flags and null enum command as
        // the user view. CMU_BUZZER_ENABLE also carries false here.
        serviceView = new UIView(
            new UIParamGroup("System", 0, 0, 1, 1,
                new UIEnumParam("CMU_RZ_SYSTEM_STATE", "CMU_RZ_SYSTEM_COMMAND", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_RZ_HE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_RZ_RS_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("CMU_RZ_HE_ERROR_TEXT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("CMU_RZ_RS_ERROR_TEXT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("JAC_FIRMWARE_DATE", dataManager, JacPublicDefinitions.UserLevel.SERVICE)),

            new UIParamGroup("Inputs", 1, 0, 1, 1,
                new UIBooleanParam("CMU_IO_BOARD_AVAILABLE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UIBooleanParam("CMU_BUZZER_ON", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UIBooleanParam("CMU_BSMS_AVAILABLE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_ELCB_FIRMWARE_OK", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_HE_LEVEL_STATE_BSMS", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_HE_LEVEL", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE)),

            new UIParamGroup("Pressure Controller", 2, 0, 1, 1,
                new UIBooleanParam("CMU_CONTROLLER1_ENABLED", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_HE_PRESSURE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_HE_PRESSURE_UNFILTERED", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_HE_PRESSURE_FILTER_CONST", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_CONTROLLER1_SETPOINT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_CONTROLLER1_P", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_CONTROLLER1_I", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_CONTROLLER1_D", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_CONTROLLER1_HEATER_RESISTANCE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_CONTROLLER1_HEATER_TOTAL_MW", dataManager, JacPublicDefinitions.UserLevel.SERVICE)
            ),

            new UIParamGroup("Email configuration", 3, 0, 1, 1,
                new UIStringParam("JAC_SYSTEM_NAME", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("JAC_EMAIL_SENDER_ADDRESS", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("JAC_EMAIL_OUTGOING_SERVER", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("JAC_EMAIL_PORT_NUMBER", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("JAC_EMAIL_ADDRESSES", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("JAC_EMAIL_AUTHENTICATION", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("JAC_EMAIL_TEST", dataManager, JacPublicDefinitions.UserLevel.SERVICE)
            ),

            new UIParamGroup("Compressor", 0, 1, 1, 1,
                new UIEnumParam("CMU_RZ_COMPRESSOR_TYPE", "CMU_RZ_COMPRESSOR_TYPE", true, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_CCA_AVAILABLE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_COMPRESSOR_COMMAND", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_COMPRESSOR_STATE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_COMPRESSOR_FLOW_LED", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager, JacPublicDefinitions.UserLevel.SERVICE)
            ),

            new UIParamGroup("Settings", 1, 1, 1, 1,
                new UINumericParam("CMU_ALTITUDE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_EXTERNAL_SENSOR_TYPE", "CMU_EXTERNAL_SENSOR_TYPE", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIEnumParam("CMU_RZ_DISABLED_T_SENOSR", "CMU_RZ_DISABLED_T_SENOSR", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_BUZZER_ENABLE", false, dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_USE_BSMS_PROXY_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIBooleanParam("CMU_USE_FIX_BSMS_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("CMU_BSMS_PROXY_HOST_IP", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("CMU_BSMS_PROXY_NAME", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_BSMS_PROXY_PORT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("CMU_BSMS_IP", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UIStringParam("CMU_BSMS_CORBA_SERVER_NAME", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_BSMS_CORBA_SERVER_PORT", dataManager, JacPublicDefinitions.UserLevel.SERVICE)
            )
            ,
            new UIParamGroup("Limits", 2, 1, 1, 1,
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UINumericParam("CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_LEVEL_LOW_LEVEL", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.SERVICE),

                new UINumericParam("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.SERVICE)
            ),
            new UIParamGroup("Timeouts", 3, 1, 1, 1,
                new UINumericParam("CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COOLDOWN_EXTENSION", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_CMU_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_TEMPERATURE_SENSOR_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT_OFF", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_CCA_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COMPRESSOR_OFF_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COMPRESSOR_FLOW_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COMPRESSOR_TEMP_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_MICS_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE),
                new UINumericParam("CMU_RZ_HE_LEVEL_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.SERVICE)
            )
        );

        // Developer-level layout using the same eight group titles and the same integer positions
        // as the service view. Each widget gets UserLevel.DEVELOPER. It differs from the service
        // view in a few places. The email entries and CMU_BUZZER_ENABLE omit the false flag, and
        // JAC_EMAIL_AUTHENTICATION gets itself as a second name instead of null. Limits adds
        // CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX, and Timeouts adds the two
        // CMU_RZ_COMPRESSOR_ROOM_TEMP timeouts. When a parameter is renamed or added, each view
        // that lists it must be edited, since the name is repeated as a separate string in every
        // view.
        developerView = new UIView(
            new UIParamGroup("System", 0, 0, 1, 1,
                new UIEnumParam("CMU_RZ_SYSTEM_STATE", "CMU_RZ_SYSTEM_COMMAND", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_RZ_HE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_RZ_RS_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("CMU_RZ_HE_ERROR_TEXT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("CMU_RZ_RS_ERROR_TEXT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("JAC_SECOND_IP_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("JAC_FIRMWARE_DATE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)),

            new UIParamGroup("Inputs", 1, 0, 1, 1,
                new UIBooleanParam("CMU_IO_BOARD_AVAILABLE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_PT100_TEMPERATURE0_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_PT100_TEMPERATURE0", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UIBooleanParam("CMU_BUZZER_ON", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UIBooleanParam("CMU_BSMS_AVAILABLE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_ELCB_FIRMWARE_OK", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE", false, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_HE_LEVEL_STATE_BSMS", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT", false, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_HE_LEVEL", false, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)),

            new UIParamGroup("Pressure Controller", 2, 0, 1, 1,
                new UIBooleanParam("CMU_CONTROLLER1_ENABLED", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_HE_PRESSURE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_HE_PRESSURE_UNFILTERED", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_HE_PRESSURE_FILTER_CONST", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_CONTROLLER1_SETPOINT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_CONTROLLER1_P", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_CONTROLLER1_I", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_CONTROLLER1_D", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_CONTROLLER1_HEATER_RESISTANCE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_CONTROLLER1_HEATER_TOTAL_MW", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)
            ),

            new UIParamGroup("Email configuration", 3, 0, 1, 1,
                new UIStringParam("JAC_SYSTEM_NAME", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("JAC_EMAIL_SENDER_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("JAC_EMAIL_OUTGOING_SERVER", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("JAC_EMAIL_PORT_NUMBER", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("JAC_EMAIL_ACCOUNT_USER_NAME", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIPasswordParam("JAC_EMAIL_ACCOUNT_USER_PASSWORD", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("JAC_EMAIL_ADDRESSES", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("JAC_EMAIL_AUTHENTICATION", "JAC_EMAIL_AUTHENTICATION", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("JAC_EMAIL_TEST", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)
            ),

            new UIParamGroup("Compressor", 0, 1, 1, 1,
                new UIEnumParam("CMU_RZ_COMPRESSOR_TYPE", "CMU_RZ_COMPRESSOR_TYPE", true, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_CCA_AVAILABLE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_COMPRESSOR_COMMAND", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_COMPRESSOR_STATE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_COMPRESSOR_FLOW_LED", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_COMPRESSOR_FLOW_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_COMPRESSOR_FLOW", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UIEnumParam("CMU_COMPRESSOR_TEMP_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_COMPRESSOR_TEMP", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UIEnumParam("CMU_COMPRESSOR_ROOM_TEMP_STATE", null, dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_COMPRESSOR_ROOM_TEMP", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)
            ),

            new UIParamGroup("Settings", 1, 1, 1, 1,
                new UINumericParam("CMU_ALTITUDE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_EXTERNAL_SENSOR_TYPE", "CMU_EXTERNAL_SENSOR_TYPE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIEnumParam("CMU_RZ_DISABLED_T_SENOSR", "CMU_RZ_DISABLED_T_SENOSR", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_BUZZER_ENABLE", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_USE_BSMS_PROXY_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIBooleanParam("CMU_USE_FIX_BSMS_ADDRESS", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("CMU_BSMS_PROXY_HOST_IP", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("CMU_BSMS_PROXY_NAME", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_BSMS_PROXY_PORT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("CMU_BSMS_IP", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UIStringParam("CMU_BSMS_CORBA_SERVER_NAME", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_BSMS_CORBA_SERVER_PORT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)
            ),

            new UIParamGroup("Limits", 2, 1, 1, 1,
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UINumericParam("CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_LEVEL_LOW_LEVEL", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),

                new UINumericParam("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)
            ),
            new UIParamGroup("Timeouts", 3, 1, 1, 1,
                new UINumericParam("CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COOLDOWN_EXTENSION", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_CMU_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_TEMPERATURE_SENSOR_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HEATER_POWER_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT_OFF", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_PRESSURE_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_CCA_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_OFF_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_FLOW_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_TEMP_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_MICS_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER),
                new UINumericParam("CMU_RZ_HE_LEVEL_MISSING_TIMEOUT", dataManager, JacPublicDefinitions.UserLevel.DEVELOPER)
            )
        );

        // Placed after the three assignments so that, whatever the inherited reload reads,
        // userView, serviceView and developerView already hold the layouts built above. Moving
        // this call earlier would let it run while those fields still hold whatever the superclass
        // constructor left in them.
        reload();
    }
}
