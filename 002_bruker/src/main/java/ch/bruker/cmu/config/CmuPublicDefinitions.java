/*
 * Defines the shared vocabulary for CMU values: nested enums that tie each state, command, error
 * and compressor-type constant to a fixed int, and String constants whose values are key names.
 * Sections follow one after another: common keys first, then BNL, BHNL, RS, CF and RZ. Each
 * section pairs its own enums with keys for its state, error text, compressor type and limits, and
 * most sections also have command keys. Because this is an interface that extends
 * JacPublicDefinitions, code that implements or imports it sees these names next to the inherited
 * ones, and every String field is implicitly public static final. Nothing here holds mutable state
 * or has behaviour beyond the enum constructors.
 */
package ch.bruker.cmu.config;

import ch.bruker.jac.config.JacPublicDefinitions;

/**
 * Interface for public CMU variables.
 */
public interface CmuPublicDefinitions extends JacPublicDefinitions {

    /**
     * SensorState numbers run 0 to 3 in declaration order. Because the number is passed in
     * explicitly, reordering the constants would not change any of them, but two constants given
     * the same number could no longer be told apart by that number.
     */
    enum SensorState {
        OK(0),
        NO_ADAPTER_CONNECTION(1),
        NO_SENSOR_CONNECTION(2),
        NOT_AVAILABLE(3);

        /**
         * This is the int a constant stands for. Read this field rather than ordinal(), because in
         * several enums below the two differ; for example, every command enum starts at 1, not 0.
         */
        public final int value;

        SensorState(final int value) {
            this.value = value;
        }
    }

    /**
     * State of the helium level that the MICS writes: OK, measurement failed, measurement too old,
     * level below its limit.
     */
    enum HeLevelState {
        /**
         * OK is 0 here just as in SensorState, and MEAS_FAILED(1) shares its number with
         * NO_ADAPTER_CONNECTION(1). A bare int therefore means nothing until it is known which
         * enum it belongs to.
         */
        OK(0),
        MEAS_FAILED(1),
        TOO_OLD(2),
        BELOW_LIMIT(3);

        public final int value;

        HeLevelState(final int value) {
            this.value = value;
        }
    }

    /**
     * Unlike the key constants below, this literal is a value, not a copy of its own identifier.
     */
    String CMU_DEF_PUBLIC_INTERFACE_VERSION = "0.0.0";

    // ############################################# COMMON ##############################################

    String CMU_SOFTWARE_VERSION = "CMU_SOFTWARE_VERSION";
    /**
     * Each common key's literal matches its identifier character for character. Renaming the
     * identifier alone leaves the key unchanged, but editing the literal changes the key string
     * that every user of the constant passes on.
     */
    String CMU_N2_LEVEL = "CMU_N2_LEVEL";
    String CMU_N2_LEVEL_STATE = "CMU_N2_LEVEL_STATE";
    String CMU_N2_LEVEL_SENSOR_ACTIVE_LENGTH = "CMU_N2_LEVEL_SENSOR_ACTIVE_LENGTH";
    String CMU_ABSOLUTE_MINIMUM_N2_LEVEL = "CMU_ABSOLUTE_MINIMUM_N2_LEVEL";
    String CMU_MINIMUM_ALLOWED_N2_LEVEL = "CMU_MINIMUM_ALLOWED_N2_LEVEL";
    String CMU_BUZZER_ON = "CMU_BUZZER_ON";
    String CMU_CONTROLLER0_HEATER_TOTAL_W = "CMU_CONTROLLER0_HEATER_TOTAL_W";
    String CMU_CONTROLLER1_HEATER_TOTAL_MW = "CMU_CONTROLLER1_HEATER_TOTAL_MW";
    String CMU_CONTROLLER1_HEATER_MAX_MW = "CMU_CONTROLLER1_HEATER_MAX_MW";
    String CMU_N2PRESSURE = "CMU_N2PRESSURE";
    String CMU_N2PRESSURE_STATE = "CMU_N2PRESSURE_STATE";
    String CMU_PT100_TEMPERATURE0 = "CMU_PT100_TEMPERATURE0";
    String CMU_PT100_TEMPERATURE0_STATE = "CMU_PT100_TEMPERATURE0_STATE";
    String CMU_COMPRESSOR_FLOW = "CMU_COMPRESSOR_FLOW";
    String CMU_COMPRESSOR_FLOW_STATE = "CMU_COMPRESSOR_FLOW_STATE";
    String CMU_COMPRESSOR_TEMP = "CMU_COMPRESSOR_TEMP";
    String CMU_COMPRESSOR_ROOM_TEMP = "CMU_COMPRESSOR_ROOM_TEMP";
    String CMU_COMPRESSOR_ROOM_TEMP_OFFSET = "CMU_COMPRESSOR_ROOM_TEMP_OFFSET";
    String CMU_COMPRESSOR_ADA_VOLT = "CMU_COMPRESSOR_ADA_VOLT";
    String CMU_COMPRESSOR_ROOM_TEMP_STATE = "CMU_COMPRESSOR_ROOM_TEMP_STATE";
    String CMU_COMPRESSOR_TEMP_STATE = "CMU_COMPRESSOR_TEMP_STATE";
    String CMU_COMPRESSOR_STATE = "CMU_COMPRESSOR_STATE";
    String CMU_CCA_AVAILABLE = "CMU_CCA_AVAILABLE";
    String CMU_IO_BOARD_AVAILABLE = "CMU_IO_BOARD_AVAILABLE";
    String CMU_LN2_SENSOR_AVAILABLE = "CMU_LN2_SENSOR_AVAILABLE";
    String CMU_BSMS_AVAILABLE = "CMU_BSMS_AVAILABLE";
    String CMU_MICS_SEND_MAIL_FAILED = "CMU_MICS_SEND_MAIL_FAILED";
    String CMU_HE_LEVEL_STATE = "CMU_HE_LEVEL_STATE";
    String CMU_HE_LEVEL_STATE_BSMS = "CMU_HE_LEVEL_STATE_BSMS";
    String CMU_HE_LEVEL = "CMU_HE_LEVEL";
    String CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT = "CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT";
    String CMU_MINIUM_ALLOWED_HE_LEVEL = "CMU_MINIUM_ALLOWED_HE_LEVEL";
    String CMU_COMPRESSOR_WATER_LIMIT_CURVE_STATE = "CMU_COMPRESSOR_WATER_LIMIT_CURVE_STATE";

    // #########################################################################################
    // ########################################## BNL ##########################################
    // #########################################################################################

    enum BnlSystemState {
        /**
         * POWER_FAILURE(3) is the highest BNL state. The RS enum below uses different numbers for
         * similar names, so state numbers must be decoded per system.
         */
        COOLDOWN(0),
        RUNNING(1),
        STOPPED(2),
        POWER_FAILURE(3);

        public final int value;

        BnlSystemState(final int value) {
            this.value = value;
        }
    }

    /**
     * RUN has ordinal 0 but value 1, so ordinal() gives the wrong number here. RUN=1 and STOP=2
     * happen to match RUNNING and STOPPED in BnlSystemState, but RS breaks this, where STOPPED is
     * 4, so a command number should never be compared with a state number.
     */
    enum BnlSystemCommand {
        RUN(1),
        STOP(2);

        public final int value;

        BnlSystemCommand(final int value) {
            this.value = value;
        }
    }

    /**
     * BNL errors are numbered 0 to 30 in declaration order, with NO_ERROR at 0. The same name
     * carries a different number in each system; for example, ERROR_COMPRESSOR_OFF is 14 here, 6
     * in RsError, 5 in CfError, 26 in BhnlError and 25 in RzError.
     */
    enum BnlError {
        NO_ERROR(0),
        ERROR_NO_HETER_POWER(1),
        WARNING_HEATER_POWER_TOO_LOW(2),
        ERROR_HEATER_POWER_TOO_HIGH(3),
        ERROR_PRESSURE_TOO_LOW(4),
        ERROR_PRESSURE_TOO_HIGH(5),
        ERROR_PRESSURE_QUENCH(6),
        WARNING_LN2_LEVEL_SENSOR_MISSING(7),
        WARNING_LN2_LEVEL_LOW(8),
        WARNING_TEMP_SENSOR_MISSING(9),
        ERROR_TEMP_TOO_LOW(10),
        ERROR_TEMP_TOO_HIGH(11),
        ERROR_COMPRESSOR_FLOW(12),
        ERROR_COMPRESSOR_TEMP(13),
        ERROR_COMPRESSOR_OFF(14),
        ERROR_CMU_CONNECTION_MISSING(15),
        ERROR_CCA_CONNECTION_MISSING(16),
        WARNING_LN2_LEVEL_SENSOR_CONNECTION_MISSING(17),
        WARNING_MICS_CONNECTION_MISSING(18),
        STOPPED_BY_USER(19),
        ERROR_NO_24V_POWER(20),
        WARNING_COMPRESSOR_FLOW_MISSING(21),
        WARNING_COMPRESSOR_TEMP_MISSING(22),
        ERROR_JAC_INTERNAL(23),
        ERROR_JAC_SENDMAIL(24),
        ERROR_HE_LEVEL(25),
        WARNING_COMPRESSOR_ROOM_TEMP_MISSING(26),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_LOW(27),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH(28),
        ERROR_LN2_LEVEL_TOO_LOW(29),
        /**
         * This is the highest BNL error number. A new constant needs an unused value; reusing 0 to
         * 30 would make two errors share one number.
         */
        ERROR_COMPRESSOR_WATER_CURVE(30);

        public final int value;

        BnlError(final int value) {
            this.value = value;
        }
    }

    /**
     * The five compressor-type enums in this file have the same two numbers but are distinct
     * types. Code holding one cannot pass it where another is expected, and has to go through
     * value instead.
     */
    enum CmuBnlCompressorType {
        WATER_COOLED(0),
        AIR_COOLED(1);

        public final int value;

        CmuBnlCompressorType(final int value) {
            this.value = value;
        }
    }

    /**
     * These are the BNL keys for state, command, error text and compressor type, paired with the
     * enums above by name only; nothing in the type system links a key to its enum.
     */
    String CMU_BNL_SYSTEM_STATE = "CMU_BNL_SYSTEM_STATE";
    String CMU_BNL_SYSTEM_COMMAND = "CMU_BNL_SYSTEM_COMMAND";
    String CMU_BNL_SYSTEM_ERROR_TEXT = "CMU_BNL_SYSTEM_ERROR_TEXT";
    String CMU_BNL_COMPRESSOR_TYPE = "CMU_BNL_COMPRESSOR_TYPE";

    /**
     * The limit keys come as MIN/MAX pairs per measured quantity. Pressure also has a separate
     * minimum key tied to the start of cooldown.
     */
    String CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN = "CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN";
    String CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX = "CMU_BNL_COMPRESSOR_TEMP_LIMIT_MAX";
    String CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX = "CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX";
    String CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MIN = "CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MIN";
    String CMU_BNL_N2PRESSURE_LIMIT_MIN = "CMU_BNL_N2PRESSURE_LIMIT_MIN";
    String CMU_BNL_N2PRESSURE_LIMIT_MAX = "CMU_BNL_N2PRESSURE_LIMIT_MAX";
    String CMU_BNL_N2PRESSURE_LIMIT_MIN_COOLDOWN_START = "CMU_BNL_N2PRESSURE_LIMIT_MIN_COOLDOWN_START";
    String CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN = "CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN";
    String CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX = "CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX";

    // #########################################################################################
    // ######################################### BHNL ##########################################
    // #########################################################################################

    /**
     * Error type enum value.
     */
    enum CmuBhnlErrorType {
        /**
         * This enum has no value field, unlike the others, so only its name or ordinal identifies
         * a constant, and reordering HE, N2 and BOTH changes those ordinals.
         */
        HE, // Error / warning is related to HE module.
        N2, // Error / warning is related to N2 module.
        BOTH // Error / warning is related to both modules.
    }

    /**
     * BHNL Error enum.
     */
    enum BhnlError {
        /**
         * Each BHNL error carries a number and a module tag, numbered 0 to 40 in order. For
         * example, WARNING_TEMP_SENSOR_MISSING(1) is tagged N2, ERROR_HEATER_POWER_TOO_HIGH(4) is
         * tagged HE, and NO_ERROR is tagged BOTH.
         */
        NO_ERROR(0, CmuBhnlErrorType.BOTH),
        WARNING_TEMP_SENSOR_MISSING(1, CmuBhnlErrorType.N2),
        ERROR_TEMP_TOO_LOW(2, CmuBhnlErrorType.N2),
        ERROR_TEMP_TOO_HIGH(3, CmuBhnlErrorType.N2),
        ERROR_HEATER_POWER_TOO_HIGH(4, CmuBhnlErrorType.HE),
        ERROR_HEATER_POWER_TOO_LOW(5, CmuBhnlErrorType.HE),
        ERROR_HEATER_DISCONNECTED(6, CmuBhnlErrorType.HE),
        ERROR_HEATER_SHORTED(7, CmuBhnlErrorType.HE),
        ERROR_HE_PRESSURE_TOO_LOW(8, CmuBhnlErrorType.HE),
        ERROR_HE_PRESSURE_LOW(9, CmuBhnlErrorType.HE),
        ERROR_HE_PRESSURE_TOO_HIGH(10, CmuBhnlErrorType.HE),
        ERROR_HE_PRESSURE_MISSING(11, CmuBhnlErrorType.HE),
        WARNING_BSMS_CONNECTION_MISSING(12, CmuBhnlErrorType.BOTH),
        ERROR_CMU_CONNECTION_MISSING(13, CmuBhnlErrorType.BOTH),
        ERROR_CCA_CONNECTION_MISSING(14, CmuBhnlErrorType.BOTH),
        WARNING_MICS_CONNECTION_MISSING(15, CmuBhnlErrorType.BOTH),
        ERROR_JAC_INTERNAL(16, CmuBhnlErrorType.BOTH),
        ERROR_JAC_SENDMAIL(17, CmuBhnlErrorType.BOTH),
        ERROR_NO_24V_POWER(18, CmuBhnlErrorType.BOTH),
        WARNING_COMPRESSOR_TEMP_MISSING(19, CmuBhnlErrorType.BOTH),
        ERROR_COMPRESSOR_TEMP(20, CmuBhnlErrorType.BOTH),
        WARNING_COMPRESSOR_FLOW_MISSING(21, CmuBhnlErrorType.BOTH),
        ERROR_COMPRESSOR_FLOW(22, CmuBhnlErrorType.BOTH),
        WARNING_COMPRESSOR_ROOM_TEMP_MISSING(23, CmuBhnlErrorType.BOTH),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_LOW(24, CmuBhnlErrorType.BOTH),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH(25, CmuBhnlErrorType.BOTH),
        ERROR_COMPRESSOR_OFF(26, CmuBhnlErrorType.BOTH),
        ERROR_ELCB_FIRMWARE_TOO_OLD(27, CmuBhnlErrorType.BOTH),
        /**
         * The second temperature sensor's warnings are tagged N2, like the first sensor's entries
         * at 1 to 3.
         */
        WARNING_TEMP_SENSOR2_MISSING(28, CmuBhnlErrorType.N2),
        WARNING_TEMP_SENSOR2_TOO_LOW(29, CmuBhnlErrorType.N2),
        WARNING_TEMP_SENSOR2_TOO_HIGH(30, CmuBhnlErrorType.N2),
        /**
         * These five HE level entries, 31 to 35, are tagged HE. The three grades BELOW_OPT, LOW
         * and TOO_LOW line up by name with the three CMU_BHNL_HE_LEVEL_* keys further down.
         */
        ERROR_HE_LEVEL_STATE(31, CmuBhnlErrorType.HE),
        ERROR_LAST_HE_MEAS_TOO_OLD(32, CmuBhnlErrorType.HE),
        WARNING_HE_LEVEL_BELOW_OPT(33, CmuBhnlErrorType.HE),
        ERROR_HE_LEVEL_LOW(34, CmuBhnlErrorType.HE),
        ERROR_HE_LEVEL_TOO_LOW(35, CmuBhnlErrorType.HE),
        STOPPED_BY_USER(36, CmuBhnlErrorType.BOTH),
        STOPPED_INSTALLATION_COMPLETE(37, CmuBhnlErrorType.BOTH),
        /**
         * The LN2 entries come last, at 38 to 40, after the STOPPED_* entries, and are tagged N2.
         * Their position is not grouped with the other N2 errors, so the numbers cannot be found
         * by grouping.
         */
        WARNING_LN2_LEVEL_SENSOR_CONNECTION_MISSING(38, CmuBhnlErrorType.N2),
        WARNING_LN2_LEVEL_SENSOR_MISSING(39, CmuBhnlErrorType.N2),
        ERROR_LN2_LEVEL_TOO_LOW(40, CmuBhnlErrorType.N2);

        public final int value;
        /**
         * This is the module tag given in the constructor; it lets a caller tell whether an error
         * concerns the HE module, the N2 module or both.
         */
        public final CmuBhnlErrorType type;

        BhnlError(final int value, final CmuBhnlErrorType type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * Compressor type enum value.
     */
    enum CmuBhnlCompressorType {
        WATER_COOLED(0),
        AIR_COOLED(1);

        public final int value;

        CmuBhnlCompressorType(final int value) {
            this.value = value;
        }
    }

    /**
     * System's state enum class.
     *
     * BHNL specific enum.
     */
    enum BhnlSystemState {
        /**
         * BHNL states and commands use separate number spaces. INSTALLATION is state 1, but
         * INSTALL is command 3, and command 1 is RUN, so a stored state of 1 means installation,
         * not run.
         */
        OPERATION(0),
        INSTALLATION(1),
        STOPPED(2),
        POWER_FAILURE(3);

        public final int value;

        BhnlSystemState(final int value) {
            this.value = value;
        }
    }

    /**
     * System's command enum class.
     *
     * BHNL specific enum.
     */
    enum BhnlSystemCommand {
        /**
         * Commands start at 1, so RUN has ordinal 0 but value 1; INSTALL(3) has no counterpart in
         * BnlSystemCommand.
         */
        RUN(1),
        STOP(2),
        INSTALL(3);


        public final int value;

        BhnlSystemCommand(final int value) {
            this.value = value;
        }
    }

    /**
     * N2 module's state enum class.
     *
     * BHNL specific enum.
     */
    enum BhnlN2State {
        /**
         * BhnlN2State and BhnlHeState use identical numbers 0 to 4 but are separate types, so a
         * value of 2 is RUNNING in either one.
         */
        IDLE(0),
        COOLDOWN(1),
        RUNNING(2),
        COOLDOWN_ERROR(3),
        ERROR(4);

        public final int value;

        BhnlN2State(final int value) {
            this.value = value;
        }
    }

    /**
     * HE module's state enum class.
     *
     * BHNL specific enum.
     */
    enum BhnlHeState {
        IDLE(0),
        COOLDOWN(1),
        RUNNING(2),
        COOLDOWN_ERROR(3),
        ERROR(4);

        public final int value;

        BhnlHeState(final int value) {
            this.value = value;
        }
    }

    /**
     * Three error-text keys exist here, for system, HE and N2, next to three per-module state
     * keys; the HE and N2 names parallel the tags in CmuBhnlErrorType.
     */
    String CMU_BHNL_SYSTEM_STATE = "CMU_BHNL_SYSTEM_STATE";
    String CMU_BHNL_N2_STATE = "CMU_BHNL_N2_STATE";
    String CMU_BHNL_HE_STATE = "CMU_BHNL_HE_STATE";
    String CMU_BHNL_SYSTEM_COMMAND = "CMU_BHNL_SYSTEM_COMMAND";
    String CMU_BHNL_SYSTEM_ERROR_TEXT = "CMU_BHNL_SYSTEM_ERROR_TEXT";
    String CMU_BHNL_HE_ERROR_TEXT = "CMU_BHNL_HE_ERROR_TEXT";
    String CMU_BHNL_N2_ERROR_TEXT = "CMU_BHNL_N2_ERROR_TEXT";
    String CMU_BHNL_COMPRESSOR_TYPE = "CMU_BHNL_COMPRESSOR_TYPE";

    /**
     * These are the BHNL compressor limit keys, with the same suffixes as their BNL, RS, CF and RZ
     * counterparts but each with its own section prefix, so every system has separate limit
     * entries.
     */
    String CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN = "CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN";
    String CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX = "CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX";
    String CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX = "CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX";
    String CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MIN = "CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MIN";

    String CMU_BHNL_HE_LEVEL_BELOW_OPTIMUM_LEVEL = "CMU_BHNL_HE_LEVEL_BELOW_OPTIMUM_LEVEL";
    String CMU_BHNL_HE_LEVEL_LOW_LEVEL = "CMU_BHNL_HE_LEVEL_LOW_LEVEL";
    String CMU_BHNL_HE_LEVEL_TOO_LOW_LEVEL = "CMU_BHNL_HE_LEVEL_TOO_LOW_LEVEL";

    // #########################################################################################
    // ######################################### RS ############################################
    // #########################################################################################

    enum RsSystemState {
        /**
         * RS has six states, more than BNL. STOPPED is 4 here against 2 in BnlSystemState, and
         * RUNNING is 1 in both.
         */
        COOLDOWN(0),
        RUNNING(1),
        COOLDOWN_ERROR(2),
        ERROR(3),
        STOPPED(4),
        POWER_FAILURE(5);

        public final int value;

        RsSystemState(final int value) {
            this.value = value;
        }
    }

    /**
     * STOP is 2 here while the STOPPED state is 4, so comparing command and state numbers fails
     * for RS.
     */
    enum RsSystemCommand {
        RUN(1),
        STOP(2);

        public final int value;

        RsSystemCommand(final int value) {
            this.value = value;
        }
    }

    /**
     * RS errors are numbered 0 to 26 in declaration order. ERROR_COMPRESSOR_FLOW is 4 here but 12
     * in BnlError.
     */
    enum RsError {
        NO_ERROR(0),
        WARNING_TEMP_SENSOR_MISSING(1),
        ERROR_TEMP_TOO_LOW(2),
        ERROR_TEMP_TOO_HIGH(3),
        ERROR_COMPRESSOR_FLOW(4),
        ERROR_COMPRESSOR_TEMP(5),
        ERROR_COMPRESSOR_OFF(6),
        ERROR_CMU_CONNECTION_MISSING(7),
        ERROR_CCA_CONNECTION_MISSING(8),
        WARNING_MICS_CONNECTION_MISSING(9),
        STOPPED_BY_USER(10),
        ERROR_NO_24V_POWER(11),
        WARNING_COMPRESSOR_FLOW_MISSING(12),
        WARNING_COMPRESSOR_TEMP_MISSING(13),
        ERROR_JAC_INTERNAL(14),
        WARNING_TEMP_SENSOR2_MISSING(15),
        WARNING_TEMP_SENSOR2_TOO_LOW(16),
        WARNING_TEMP_SENSOR2_TOO_HIGH(17),
        /**
         * The PTC sensor's three warnings, 18 to 20, follow the second sensor's three, 15 to 17,
         * in the same missing / too low / too high order.
         */
        WARNING_PTC_TEMP_SENSOR_MISSING(18),
        WARNING_PTC_TEMP_SENSOR_TOO_LOW(19),
        WARNING_PTC_TEMP_SENSOR_TOO_HIGH(20),
        ERROR_JAC_SENDMAIL(21),
        ERROR_HE_LEVEL(22),
        WARNING_COMPRESSOR_ROOM_TEMP_MISSING(23),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_LOW(24),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH(25),
        ERROR_COMPRESSOR_WATER_CURVE(26);

        public final int value;

        RsError(final int value) {
            this.value = value;
        }
    }

    enum CmuRsCompressorType {
        WATER_COOLED(0),
        AIR_COOLED(1);

        public final int value;

        CmuRsCompressorType(final int value) {
            this.value = value;
        }
    }

    /**
     * Different temperature sensors that could be specified for the RS module in the system.
     */
    enum RsTemperatureSensors {
        /**
         * NONE takes 0, so only values 1 to 3 name an actual sensor.
         */
        NONE(0),
        CMU_RS_TEMP(1), // Temperature sensor connected to the CMU
        BSMS_RS_TEMP(2), // Temperature sensor connected to the BSMS
        BSMS_PTC_TEMP(3); // PTC temperature sensor connected to the BSMS

        public final int value;

        RsTemperatureSensors(final int value) {
            this.value = value;
        }
    }

    /**
     * The RS keys follow the BNL pattern: state, command, error text and compressor type.
     */
    String CMU_RS_SYSTEM_STATE = "CMU_RS_SYSTEM_STATE";
    String CMU_RS_SYSTEM_COMMAND = "CMU_RS_SYSTEM_COMMAND";
    String CMU_RS_SYSTEM_ERROR_TEXT = "CMU_RS_SYSTEM_ERROR_TEXT";
    String CMU_RS_COMPRESSOR_TYPE = "CMU_RS_COMPRESSOR_TYPE";

    String CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN = "CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN";
    String CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX = "CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX";
    String CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX = "CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX";
    String CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN = "CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MIN";

    /**
     * TEMPERATURE0 has only limit keys in this section, while TEMPERATURE2 and the PTC sensor each
     * get a value key, a state key and a MIN/MAX pair.
     */
    String CMU_RS_TEMPERATURE0_LIMIT_MIN = "CMU_RS_TEMPERATURE0_LIMIT_MIN";
    String CMU_RS_TEMPERATURE0_LIMIT_MAX = "CMU_RS_TEMPERATURE0_LIMIT_MAX";
    String CMU_RS_TEMPERATURE2 = "CMU_RS_TEMPERATURE2";
    String CMU_RS_TEMPERATURE2_STATE = "CMU_RS_TEMPERATURE2_STATE";
    String CMU_RS_TEMPERATURE2_LIMIT_MIN = "CMU_RS_TEMPERATURE2_LIMIT_MIN";
    String CMU_RS_TEMPERATURE2_LIMIT_MAX = "CMU_RS_TEMPERATURE2_LIMIT_MAX";
    String CMU_RS_PTC_TEMPERATURE = "CMU_RS_PTC_TEMPERATURE";
    String CMU_RS_PTC_TEMPERATURE_STATE = "CMU_RS_PTC_TEMPERATURE_STATE";
    String CMU_RS_PTC_TEMPERATURE_LIMIT_MIN = "CMU_RS_PTC_TEMPERATURE_LIMIT_MIN";
    String CMU_RS_PTC_TEMPERATURE_LIMIT_MAX = "CMU_RS_PTC_TEMPERATURE_LIMIT_MAX";
    /**
     * These are two separate keys, numbered 1 and 2, for disabled temperature sensors in RS; RZ
     * below has a single such key.
     */
    String CMU_RS_DISABLED_T_SENOSR_1 = "CMU_RS_DISABLED_T_SENOSR_1";
    String CMU_RS_DISABLED_T_SENOSR_2 = "CMU_RS_DISABLED_T_SENOSR_2";

    // #########################################################################################
    // ######################################### CF ############################################
    // #########################################################################################

    enum CfSystemState {
        /**
         * CF has only three states and no cooldown. RUNNING is 0 here but 1 in BnlSystemState and
         * RsSystemState.
         */
        RUNNING(0),
        ERROR(1),
        POWER_FAILURE(2);

        public final int value;

        CfSystemState(final int value) {
            this.value = value;
        }
    }

    /**
     * CF errors are numbered 0 to 17 in order, with the vacuum entries at 15 and 17. No command
     * enum exists for CF.
     */
    enum CfError {
        NO_ERROR(0),
        WARNING_COMPRESSOR_FLOW_MISSING(1),
        ERROR_COMPRESSOR_FLOW(2),
        WARNING_COMPRESSOR_TEMP_MISSING(3),
        ERROR_COMPRESSOR_TEMP(4),
        ERROR_COMPRESSOR_OFF(5),
        WARNING_COMPRESSOR_ROOM_TEMP_MISSING(6),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_LOW(7),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH(8),
        ERROR_CMU_CONNECTION_MISSING(9),
        ERROR_CCA_CONNECTION_MISSING(10),
        WARNING_MICS_CONNECTION_MISSING(11),
        ERROR_NO_24V_POWER(12),
        ERROR_JAC_INTERNAL(13),
        ERROR_JAC_SENDMAIL(14),
        ERROR_VAC_SENSOR_MISSING(15),
        ERROR_COMPRESSOR_WATER_CURVE(16),
        ERROR_VAC_PRESS_TOO_HIGH(17);

        public final int value;

        CfError(final int value) {
            this.value = value;
        }
    }

    enum CmuCfCompressorType {
        WATER_COOLED(0),
        AIR_COOLED(1);

        public final int value;

        CmuCfCompressorType(final int value) {
            this.value = value;
        }
    }

    /**
     * CF has keys for state, error text and compressor type, but no command key, matching the lack
     * of a CF command enum.
     */
    String CMU_CF_SYSTEM_STATE = "CMU_CF_SYSTEM_STATE";
    String CMU_CF_SYSTEM_ERROR_TEXT = "CMU_CF_SYSTEM_ERROR_TEXT";
    String CMU_CF_COMPRESSOR_TYPE = "CMU_CF_COMPRESSOR_TYPE";

    String CMU_CF_COMPRESSOR_FLOW_LIMIT_MIN = "CMU_CF_COMPRESSOR_FLOW_LIMIT_MIN";
    String CMU_CF_COMPRESSOR_TEMP_LIMIT_MAX = "CMU_CF_COMPRESSOR_TEMP_LIMIT_MAX";
    String CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX = "CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MAX";
    String CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN = "CMU_CF_COMPRESSOR_ROOM_TEMP_LIMIT_MIN";

    /**
     * The vacuum reading and state keys carry no CF_ segment, unlike the vacuum limit key just
     * below.
     */
    String CMU_VACUUM   = "CMU_VACUUM";
    String CMU_VACUUM_STATE = "CMU_VACUUM_STATE";

    String CMU_CF_VACUUM_LIMIT_MAX = "CMU_CF_VACUUM_LIMIT_MAX";

    // #########################################################################################
    // ######################################### RZ ############################################
    // #########################################################################################

    /**
     * Error type enum value.
     */
    enum CmuRzErrorType {
        /**
         * RZ uses RS where BHNL uses N2, so BHNL and RZ error tags are different types even for
         * the shared HE and BOTH names.
         */
        HE, // Error / warning is related to HE module.
        RS, // Error / warning is related to RS module.
        BOTH // Error / warning is related to both modules.
    }

    /**
     * Compressor type enum value.
     */
    enum CmuRzCompressorType {
        WATER_COOLED(0),
        AIR_COOLED(1);

        public final int value;

        CmuRzCompressorType(final int value) {
            this.value = value;
        }
    }

    /**
     * Possible errors of the device.
     *
     * RZ specific enum.
     */
    enum RzError {
        /**
         * RZ errors have the same names and numbers as BhnlError from 0 to 24, then shift. For
         * example, 25 is ERROR_COMPRESSOR_OFF here but ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH in
         * BhnlError, so the two tables are not interchangeable.
         */
        NO_ERROR(0, CmuRzErrorType.BOTH),
        WARNING_TEMP_SENSOR_MISSING(1, CmuRzErrorType.RS),
        ERROR_TEMP_TOO_LOW(2, CmuRzErrorType.RS),
        ERROR_TEMP_TOO_HIGH(3, CmuRzErrorType.RS),
        ERROR_HEATER_POWER_TOO_HIGH(4, CmuRzErrorType.HE),
        ERROR_HEATER_POWER_TOO_LOW(5, CmuRzErrorType.HE),
        ERROR_HEATER_DISCONNECTED(6, CmuRzErrorType.HE),
        ERROR_HEATER_SHORTED(7, CmuRzErrorType.HE),
        ERROR_HE_PRESSURE_TOO_LOW(8, CmuRzErrorType.HE),
        ERROR_HE_PRESSURE_LOW(9, CmuRzErrorType.HE),
        ERROR_HE_PRESSURE_TOO_HIGH(10, CmuRzErrorType.HE),
        ERROR_HE_PRESSURE_MISSING(11, CmuRzErrorType.HE),
        WARNING_BSMS_CONNECTION_MISSING(12, CmuRzErrorType.BOTH),
        ERROR_CMU_CONNECTION_MISSING(13, CmuRzErrorType.BOTH),
        ERROR_CCA_CONNECTION_MISSING(14, CmuRzErrorType.BOTH),
        WARNING_MICS_CONNECTION_MISSING(15, CmuRzErrorType.BOTH),
        ERROR_JAC_INTERNAL(16, CmuRzErrorType.BOTH),
        ERROR_JAC_SENDMAIL(17, CmuRzErrorType.BOTH),
        ERROR_NO_24V_POWER(18, CmuRzErrorType.BOTH),
        WARNING_COMPRESSOR_TEMP_MISSING(19, CmuRzErrorType.BOTH),
        ERROR_COMPRESSOR_TEMP(20, CmuRzErrorType.BOTH),
        WARNING_COMPRESSOR_FLOW_MISSING(21, CmuRzErrorType.BOTH),
        ERROR_COMPRESSOR_FLOW(22, CmuRzErrorType.BOTH),
        WARNING_COMPRESSOR_ROOM_TEMP_MISSING(23, CmuRzErrorType.BOTH),
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_LOW(24, CmuRzErrorType.BOTH),
        ERROR_COMPRESSOR_OFF(25, CmuRzErrorType.BOTH),
        ERROR_ELCB_FIRMWARE_TOO_OLD(26, CmuRzErrorType.BOTH),
        WARNING_TEMP_SENSOR2_MISSING(27, CmuRzErrorType.RS),
        WARNING_TEMP_SENSOR2_TOO_LOW(28, CmuRzErrorType.RS),
        WARNING_TEMP_SENSOR2_TOO_HIGH(29, CmuRzErrorType.RS),
        ERROR_HE_LEVEL_STATE(30, CmuRzErrorType.HE),
        ERROR_LAST_HE_MEAS_TOO_OLD(31, CmuRzErrorType.HE),
        WARNING_HE_LEVEL_BELOW_OPT(32, CmuRzErrorType.HE),
        ERROR_HE_LEVEL_LOW(33, CmuRzErrorType.HE),
        ERROR_HE_LEVEL_TOO_LOW(34, CmuRzErrorType.HE),
        STOPPED_BY_USER(35, CmuRzErrorType.BOTH),
        STOPPED_INSTALLATION_COMPLETE(36, CmuRzErrorType.BOTH),
        /**
         * This entry sits at 37, apart from the other compressor room-temperature entries at 23
         * and 24, so numbers cannot be inferred from grouping by name.
         */
        ERROR_COMPRESSOR_ROOM_TEMP_TOO_HIGH(37, CmuRzErrorType.BOTH),
        ERROR_COMPRESSOR_WATER_CURVE(38, CmuRzErrorType.BOTH);

        public final int value;
        public final CmuRzErrorType type;

        RzError(final int value, final CmuRzErrorType type) {
            this.value = value;
            this.type = type;
        }

    }

    /**
     * Possible states for the complete device.
     *
     * RZ specific enum.
     */
    enum RzSystemState {
        /**
         * SWEEP(4) is the state RZ adds over BhnlSystemState; 0 to 3 keep the same names and
         * numbers as BHNL.
         */
        OPERATION(0),
        INSTALLATION(1),
        STOPPED(2),
        POWER_FAILURE(3),
        SWEEP(4);

        public final int value;

        RzSystemState(final int value) {
            this.value = value;
        }
    }

    /**
     * Possible commands from user / CMC to the device.
     *
     * RZ specific enum.
     */
    enum RzSystemCommand {
        /**
         * SWEEP is 4 both as a command and as a state, but RUN is command 1 while state 1 is
         * INSTALLATION, so the match at 4 does not extend to other numbers.
         */
        RUN(1),
        STOP(2),
        INSTALL(3),
        SWEEP(4);


        public final int value;

        RzSystemCommand(final int value) {
            this.value = value;
        }
    }

    /**
     * Possible states for the RS module alone.
     *
     * RZ specific enum.
     */
    enum RzRsState {
        /**
         * RS-module states use the same 0 to 4 numbering as the BHNL module states.
         */
        IDLE(0),
        COOLDOWN(1),
        RUNNING(2),
        COOLDOWN_ERROR(3),
        ERROR(4);

        public final int value;

        RzRsState(final int value) {
            this.value = value;
        }
    }

    /**
     * Possible states for the HE module alone.
     *
     * RZ specific enum.
     */
    enum RzHeState {
        /**
         * The HE module in RZ adds two sweep states, 5 and 6, after the shared 0 to 4.
         */
        IDLE(0),
        COOLDOWN(1),
        RUNNING(2),
        COOLDOWN_ERROR(3),
        ERROR(4),
        SWEEP(5),
        SWEEP_ERRORR(6);


        public final int value;

        RzHeState(final int value) {
            this.value = value;
        }
    }

    /**
     * The RZ keys mirror BHNL's, with per-module state and error-text keys, RS in place of N2.
     */
    String CMU_RZ_SYSTEM_STATE = "CMU_RZ_SYSTEM_STATE";
    String CMU_RZ_RS_STATE = "CMU_RZ_RS_STATE";
    String CMU_RZ_HE_STATE = "CMU_RZ_HE_STATE";
    String CMU_RZ_SYSTEM_COMMAND = "CMU_RZ_SYSTEM_COMMAND";
    String CMU_RZ_SYSTEM_ERROR_TEXT = "CMU_RZ_SYSTEM_ERROR_TEXT";
    String CMU_RZ_HE_ERROR_TEXT = "CMU_RZ_HE_ERROR_TEXT";
    String CMU_RZ_RS_ERROR_TEXT = "CMU_RZ_RS_ERROR_TEXT";
    String CMU_RZ_COMPRESSOR_TYPE = "CMU_RZ_COMPRESSOR_TYPE";

    String CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN = "CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN";
    String CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX = "CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX";
    String CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX = "CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX";
    String CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MIN = "CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MIN";

    String CMU_RZ_TEMPERATURE0_LIMIT_MIN = "CMU_RZ_TEMPERATURE0_LIMIT_MIN";
    String CMU_RZ_TEMPERATURE0_LIMIT_MAX = "CMU_RZ_TEMPERATURE0_LIMIT_MAX";

    /**
     * The BSMS shield temperature has a value key, a state key and a MIN/MAX pair, like the RS
     * sensors above.
     */
    String CMU_RZ_BSMS_SHIELD_TEMPERATURE = "CMU_RZ_BSMS_SHIELD_TEMPERATURE";
    String CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE = "CMU_RZ_BSMS_SHIELD_TEMPERATURE_STATE";
    String CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN = "CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN";
    String CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX = "CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX";
    String CMU_RZ_DISABLED_T_SENOSR = "CMU_RZ_DISABLED_T_SENOSR";


    /**
     * These are the RZ heater power limits, one minimum and one maximum key.
     */
    String CMU_RZ_HEATER_POWER_LIMIT_MIN = "CMU_RZ_HEATER_POWER_LIMIT_MIN";
    String CMU_RZ_HEATER_POWER_LIMIT_MAX = "CMU_RZ_HEATER_POWER_LIMIT_MAX";

    /**
     * The HE pressure value and state keys have no RZ_ segment, while the limit keys next to them
     * do.
     */
    String CMU_HE_PRESSURE_STATE = "CMU_HE_PRESSURE_STATE";
    String CMU_HE_PRESSURE = "CMU_HE_PRESSURE";
    String CMU_RZ_HE_PRESSURE_LIMIT_MIN = "CMU_RZ_HE_PRESSURE_LIMIT_MIN";
    String CMU_RZ_HE_PRESSURE_LIMIT_MAX = "CMU_RZ_HE_PRESSURE_LIMIT_MAX";

    /**
     * These three HE level keys match by name the grades in RzError 32 to 34, as the BHNL keys do
     * for BhnlError.
     */
    String CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL = "CMU_RZ_HE_LEVEL_BELOW_OPTIMUM_LEVEL";
    String CMU_RZ_HE_LEVEL_LOW_LEVEL = "CMU_RZ_HE_LEVEL_LOW_LEVEL";
    String CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL = "CMU_RZ_HE_LEVEL_TOO_LOW_LEVEL";

}
