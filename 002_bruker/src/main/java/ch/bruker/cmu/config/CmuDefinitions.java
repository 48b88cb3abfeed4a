/*
 * Declares the string keys that name CMU parameters, commands and readings, plus small enums that
 * map sensor, compressor and shield-sensor choices to integer codes. Apart from the interface
 * version, each key's value is the same text as its constant name, so a key seen in stored data or
 * a log names itself. The interface holds only constants and nested enums. Anything that
 * implements or references it also sees the keys inherited from its two parent interfaces. Only
 * one enum offers a lookup from its integer back to a constant, and that lookup returns null for a
 * code it does not know.
 */
package ch.bruker.cmu.config;

import ch.bruker.jac.config.JacDefinitions;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written on each constant change nothing. A key here with the same name as one in a parent
 * interface hides the inherited one. An unqualified name inherited from both parents and not
 * hidden here would be ambiguous and would not compile.
 */
public interface CmuDefinitions extends CmuPublicDefinitions, JacDefinitions {

    /**
     * CMU interfaces design version. The string is: X.Y.Z.
     */
    public static final String CMU_DEF_INTERFACE_VERSION = "0.0.0";

    /**
     * The string text, not the Java name, is what leaves this interface, so changing the text
     * changes the key that every user of the constant sends or looks up, while renaming the
     * constant alone does not.
     */
    public static final String CMU_IO_FIRMWARE_VERSION = "CMU_IO_FIRMWARE_VERSION";

    public static final String CMU_PT100_TEMPERATURE1 = "CMU_PT100_TEMPERATURE1";

    /**
     * Type of external sensor, see ExternalSensorType for valid values
     */
    public static final String CMU_EXTERNAL_SENSOR_TYPE = "CMU_EXTERNAL_SENSOR_TYPE";

    /**
     * Unfiltered version of CMU_HE_PRESSURE
     */
    public static final String CMU_HE_PRESSURE_UNFILTERED = "CMU_HE_PRESSURE_UNFILTERED";

    /**
     * Command to set LED color: 0=off 1=green 2=red 3=yellow
     */
    public static final String CMU_JUMBO_LED_COLOR = "CMU_JUMBO_LED_COLOR";

    /**
     * Command to set LED color: 0=off 1=green 2=red 3=yellow
     */
    public static final String CMU_MICS_LED_COLOR = "CMU_MICS_LED_COLOR";

    /**
     * Command to set LED color: 0=off 1=green 2=red 3=yellow
     */
    public static final String CMU_COMPRESSOR_LED_COLOR = "CMU_COMPRESSOR_LED_COLOR";

    public static final String CMU_CONTROLLER0_HEATER0_PWM = "CMU_CONTROLLER0_HEATER0_PWM";

    public static final String CMU_CONTROLLER0_HEATER0_W = "CMU_CONTROLLER0_HEATER0_W";

    public static final String CMU_CONTROLLER0_HEATER1_PWM = "CMU_CONTROLLER0_HEATER1_PWM";

    public static final String CMU_CONTROLLER0_HEATER1_W = "CMU_CONTROLLER0_HEATER1_W";

    public static final String CMU_CONTROLLER0_ENABLED = "CMU_CONTROLLER0_ENABLED";

    public static final String CMU_CONTROLLER0_P = "CMU_CONTROLLER0_P";

    public static final String CMU_CONTROLLER0_I = "CMU_CONTROLLER0_I";

    public static final String CMU_CONTROLLER0_D = "CMU_CONTROLLER0_D";

    public static final String CMU_CONTROLLER0_HEATER_RESISTANCE = "CMU_CONTROLLER0_HEATER_RESISTANCE";

    public static final String CMU_CONTROLLER0_SETPOINT = "CMU_CONTROLLER0_SETPOINT";

    /**
     * Controller 1 repeats controller 0's set with the index changed in both the constant name and
     * its text, so the keys of the two controllers never collide.
     */
    public static final String CMU_CONTROLLER1_HEATER0_PWM = "CMU_CONTROLLER1_HEATER0_PWM";

    public static final String CMU_CONTROLLER1_HEATER1_PWM = "CMU_CONTROLLER1_HEATER1_PWM";

    public static final String CMU_CONTROLLER1_HEATER0_MW = "CMU_CONTROLLER1_HEATER0_MW";

    public static final String CMU_CONTROLLER1_HEATER1_W = "CMU_CONTROLLER1_HEATER1_W";

    public static final String CMU_CONTROLLER1_ENABLED = "CMU_CONTROLLER1_ENABLED";

    public static final String CMU_CONTROLLER1_P = "CMU_CONTROLLER1_P";

    public static final String CMU_CONTROLLER1_I = "CMU_CONTROLLER1_I";

    public static final String CMU_CONTROLLER1_D = "CMU_CONTROLLER1_D";

    public static final String CMU_CONTROLLER1_HEATER_RESISTANCE = "CMU_CONTROLLER1_HEATER_RESISTANCE";

    public static final String CMU_CONTROLLER1_SETPOINT = "CMU_CONTROLLER1_SETPOINT";

    public static final String CMU_BUTTON_PUSHED = "CMU_BUTTON_PUSHED";

    /**
     * Heater PWM frequency.
     */
    public static final String CMU_HEATER_PWM_FREQUENCY = "CMU_HEATER_PWM_FREQUENCY";

    /**
     * The I/O board, the CCA board and the LN2 sensor board each get the same trio of keys: a
     * firmware key, a download-progress key and a built in system test key.
     */
    public static final String CMU_IO_FIRMWARE = "CMU_IO_FIRMWARE";

    /**
     * Firmware download progress 0..100%
     */
    public static final String CMU_IO_FIRMWARE_DOWNLOAD_PROGRESS = "CMU_IO_FIRMWARE_DOWNLOAD_PROGRESS";

    /**
     * CMU-IO board built in system test progress, see JacInterface.TEST_...
     */
    public static final String CMU_IO_BOARD_BIS = "CMU_IO_BOARD_BIS";

    /**
     * Command to set the compressor state: Off, On, OnMinFan
     */
    public static final String CMU_COMPRESSOR_COMMAND = "CMU_COMPRESSOR_COMMAND";

    /**
     * Command to set LED color of compressor: 0=off 1=green 2=red 3=yellow
     */
    public static final String CMU_COMPRESSOR_FLOW_LED = "CMU_COMPRESSOR_FLOW_LED";

    public static final String CMU_CCA_FIRMWARE = "CMU_CCA_FIRMWARE";

    /**
     * Firmware download progress 0..100%
     */
    public static final String CMU_CCA_FIRMWARE_DOWNLOAD_PROGRESS = "CMU_CCA_FIRMWARE_DOWNLOAD_PROGRESS";

    /**
     * CCA board built in system test progress, see JacInterface.TEST_...
     */
    public static final String CMU_CCA_BIS = "CMU_CCA_BIS";

    /**
     * The built in system test key of this board follows the others' pattern but spells its text
     * as CMU_LN2_LEVEL_SENOSR_BIS, and that exact text is the key.
     */
    public static final String CMU_LN2_SENSOR_FIRMWARE = "CMU_LN2_SENSOR_FIRMWARE";

    /**
     * Firmware download progress 0..100%
     */
    public static final String CMU_LN2_SENSOR_FIRMWARE_DOWNLOAD_PROGRESS = "CMU_LN2_SENSOR_FIRMWARE_DOWNLOAD_PROGRESS";

    /*
     * LN2 sensor board built in system test progress, see JacInterface.TEST_...
     */
    public static final String CMU_LN2_LEVEL_SENOSR_BIS = "CMU_LN2_LEVEL_SENOSR_BIS";

    public static final String CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE = "CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE";

    /* Magnet local */
    // Heater Power Zero
    public static final String CMU_BNL_HEATER_POWER_ZERO_TIMEOUT = "CMU_BNL_HEATER_POWER_ZERO_TIMEOUT";

    // Heater Power Low Limits
    public static final String CMU_BNL_HEATER_POWER_LIMIT_MIN = "CMU_BNL_HEATER_POWER_LIMIT_MIN";

    /**
     * Both heater power limits pair a value key with a timeout key, while the zero-power case
     * above has only a timeout key.
     */
    public static final String CMU_BNL_HEATER_POWER_LIMIT_MIN_TIMEOUT = "CMU_BNL_HEATER_POWER_LIMIT_MIN_TIMEOUT";

    // HeaterPower High Limits
    public static final String CMU_BNL_HEATER_POWER_LIMIT_MAX = "CMU_BNL_HEATER_POWER_LIMIT_MAX";

    public static final String CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT = "CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT";

    // LN2 Pressure Limits
    public static final String CMU_BNL_N2PRESSURE_LIMIT_MIN_TIMEOUT = "CMU_BNL_N2PRESSURE_LIMIT_MIN_TIMEOUT";

    /**
     * For the N2 pressure minimum and maximum only timeout keys are declared here, while the
     * quench case below gets both a limit value key and a timeout key.
     */
    public static final String CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT = "CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT";

    // Cooldown timeout
    public static final String CMU_BNL_COOLDOWN_TIMEOUT_HOURS = "CMU_BNL_COOLDOWN_TIMEOUT_HOURS";

    // N2 Pressure Limit Quench
    public static final String CMU_BNL_N2PRESSURE_LIMIT_QUENCH = "CMU_BNL_N2PRESSURE_LIMIT_QUENCH";

    public static final String CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT = "CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT";

    // Temperature Sensors Limits
    public static final String CMU_BNL_TEMPERATURE_SENSOR_MISSING_TIMEOUT = "CMU_BNL_TEMPERATURE_SENSOR_MISSING_TIMEOUT";

    public static final String CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT = "CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT";

    public static final String CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX_TIMEOUT = "CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX_TIMEOUT";

    /**
     * The connection-missing timeouts get one key per connected unit. Each group below repeats
     * this pattern with its own prefix and its own set of units. This group covers CMU, CCA, LN2
     * and MICS, while RS leaves out LN2, RZ swaps it for BSMS, and BHNL has all five.
     */
    public static final String CMU_BNL_CMU_CONNECTION_MISSING_TIMEOUT = "CMU_BNL_CMU_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_BNL_CCA_CONNECTION_MISSING_TIMEOUT = "CMU_BNL_CCA_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_BNL_LN2_CONNECTION_MISSING_TIMEOUT = "CMU_BNL_LN2_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_BNL_MICS_CONNECTION_MISSING_TIMEOUT = "CMU_BNL_MICS_CONNECTION_MISSING_TIMEOUT";

    // N2 Level Limits
    public static final String CMU_BNL_N2_LEVEL_LIMIT_MIN_TIMEOUT = "CMU_BNL_N2_LEVEL_LIMIT_MIN_TIMEOUT";

    /**
     * The N2 level group keys a minimum-limit timeout and a sensor-missing timeout, and BHNL
     * repeats exactly this pair under its own prefix.
     */
    public static final String CMU_BNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT = "CMU_BNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT";

    // Compressor State Limits
    public static final String CMU_BNL_COMPRESSOR_OFF_TIMEOUT = "CMU_BNL_COMPRESSOR_OFF_TIMEOUT";

    // Compressor Flow Limits
    public static final String CMU_BNL_COMPRESSOR_FLOW_MISSING_TIMEOUT = "CMU_BNL_COMPRESSOR_FLOW_MISSING_TIMEOUT";

    /**
     * Compressor checks come as missing and limit timeouts per reading. This group keys only a
     * minimum-limit timeout for the compressor temperature, where RS and RZ key only a maximum and
     * BHNL keys both.
     */
    public static final String CMU_BNL_COMPRESSOR_TEMP_MISSING_TIMEOUT = "CMU_BNL_COMPRESSOR_TEMP_MISSING_TIMEOUT";

    public static final String CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT = "CMU_BNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT";

    public static final String CMU_BNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT = "CMU_BNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT";

    public static final String CMU_BNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT = "CMU_BNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT";

    public static final String CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT = "CMU_BNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT";

    // Cooldown Extension (in percent) Magnet local
    public static final String CMU_BNL_COOLDOWN_EXTENSION = "CMU_BNL_COOLDOWN_EXTENSION";

    /* RS / RZ local */
    // Limits and timeouts
    // RS / RZ CCA connection
    public static final String CMU_RS_CCA_CONNECTION_MISSING_TIMEOUT = "CMU_RS_CCA_CONNECTION_MISSING_TIMEOUT";

    // RS / RZ Compressor State Limits
    public static final String CMU_RS_COMPRESSOR_OFF_TIMEOUT = "CMU_RS_COMPRESSOR_OFF_TIMEOUT";

    // RS / RZ Compressor Flow Limits
    public static final String CMU_RS_COMPRESSOR_FLOW_MISSING_TIMEOUT = "CMU_RS_COMPRESSOR_FLOW_MISSING_TIMEOUT";

    /**
     * The RS compressor keys mirror the BNL ones, but the temperature limit is a maximum here
     * rather than a minimum.
     */
    public static final String CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT = "CMU_RS_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RS_COMPRESSOR_TEMP_MISSING_TIMEOUT = "CMU_RS_COMPRESSOR_TEMP_MISSING_TIMEOUT";

    public static final String CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT = "CMU_RS_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT";

    public static final String CMU_RS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT = "CMU_RS_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT";

    public static final String CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT = "CMU_RS_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT";

    public static final String CMU_RS_CMU_CONNECTION_MISSING_TIMEOUT = "CMU_RS_CMU_CONNECTION_MISSING_TIMEOUT";

    /**
     * The temperature-sensor missing timeout has one key for the group, while the limits below are
     * keyed per sensor index, 0 and 2.
     */
    public static final String CMU_RS_TEMPERATURE_SENSOR_MISSING_TIMEOUT = "CMU_RS_TEMPERATURE_SENSOR_MISSING_TIMEOUT";

    // RS / RZ Temperature Sensors Limits
    public static final String CMU_RS_TEMPERATURE0_LIMIT_MIN_TIMEOUT = "CMU_RS_TEMPERATURE0_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT = "CMU_RS_TEMPERATURE0_LIMIT_MAX_TIMEOUT";

    /**
     * The RZ group has no key with this same suffix. It splits the cooldown timeout into
     * CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS and CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS instead.
     */
    public static final String CMU_RS_COOLDOWN_TIMEOUT_HOURS = "CMU_RS_COOLDOWN_TIMEOUT_HOURS";

    public static final String CMU_RS_MICS_CONNECTION_MISSING_TIMEOUT = "CMU_RS_MICS_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_RS_TEMPERATURE2_MISSING_TIMEOUT = "CMU_RS_TEMPERATURE2_MISSING_TIMEOUT";

    public static final String CMU_RS_TEMPERATURE2_LIMIT_MIN_TIMEOUT = "CMU_RS_TEMPERATURE2_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RS_TEMPERATURE2_LIMIT_MAX_TIMEOUT = "CMU_RS_TEMPERATURE2_LIMIT_MAX_TIMEOUT";

    // RS / RZ CCA PTC Temperature Limits
    public static final String CMU_RS_PTC_TEMPERATURE_MISSING_TIMEOUT = "CMU_RS_PTC_TEMPERATURE_MISSING_TIMEOUT";

    /**
     * The PTC temperature gets the full trio of missing, minimum and maximum timeouts, like sensor
     * 2 above.
     */
    public static final String CMU_RS_PTC_TEMPERATURE_LIMIT_MIN_TIMEOUT = "CMU_RS_PTC_TEMPERATURE_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT = "CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT";

    /**
     * Unlike the group keys around it, this key carries no group prefix in its text.
     */
    public static final String CMU_HE_LEVEL_STATE_MISSING_TIMEOUT = "CMU_HE_LEVEL_STATE_MISSING_TIMEOUT";

    /**
     * Use BSMS server address for proxy used or not
     */
    public static final String CMU_USE_BSMS_PROXY_ADDRESS = "CMU_USE_BSMS_PROXY_ADDRESS";

    /**
     * Use a single fixed BSMS IP address for the corba server
     */
    public static final String CMU_USE_FIX_BSMS_ADDRESS = "CMU_USE_FIX_BSMS_ADDRESS";

    /**
     * Host IP address of proxy. Host running proxy.
     */
    public static final String CMU_BSMS_PROXY_HOST_IP = "CMU_BSMS_PROXY_HOST_IP";

    /**
     * Name of proxy process e.g hvlProxy
     */
    public static final String CMU_BSMS_PROXY_NAME = "CMU_BSMS_PROXY_NAME";

    /**
     * Port used by proxy
     */
    public static final String CMU_BSMS_PROXY_PORT = "CMU_BSMS_PROXY_PORT";

    /**
     * Real IP address of BSMS
     */
    public static final String CMU_BSMS_IP = "CMU_BSMS_IP";

    /**
     * corba server used by the BSMS started in list file
     */
    public static final String CMU_BSMS_CORBA_SERVER_NAME = "CMU_BSMS_CORBA_SERVER_NAME";

    /**
     * port used by corba server started in list file
     */
    public static final String CMU_BSMS_CORBA_SERVER_PORT = "CMU_BSMS_CORBA_SERVER_PORT";

    /* RZ */
    // RZ and BHNL only
    public static final String CMU_RZ_CCA_CONNECTION_MISSING_TIMEOUT = "CMU_RZ_CCA_CONNECTION_MISSING_TIMEOUT";

    /**
     * The RZ compressor keys match the RS set one for one, differing only in prefix.
     */
    public static final String CMU_RZ_COMPRESSOR_OFF_TIMEOUT = "CMU_RZ_COMPRESSOR_OFF_TIMEOUT";

    public static final String CMU_RZ_COMPRESSOR_FLOW_MISSING_TIMEOUT = "CMU_RZ_COMPRESSOR_FLOW_MISSING_TIMEOUT";

    public static final String CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT = "CMU_RZ_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RZ_COMPRESSOR_TEMP_MISSING_TIMEOUT = "CMU_RZ_COMPRESSOR_TEMP_MISSING_TIMEOUT";

    public static final String CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT = "CMU_RZ_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT";

    public static final String CMU_RZ_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT = "CMU_RZ_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT";

    public static final String CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT = "CMU_RZ_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT";

    public static final String CMU_RZ_CMU_CONNECTION_MISSING_TIMEOUT = "CMU_RZ_CMU_CONNECTION_MISSING_TIMEOUT";

    /**
     * This cooldown timeout key is declared under the RZ and BHNL heading, but no BHNL-prefixed
     * cooldown timeout key exists in this interface.
     */
    public static final String CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS = "CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS";

    // Only RZ
    public static final String CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS = "CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS";

    /**
     * RZ has a single cooldown extension key, like BNL, whereas BHNL has separate He and N2
     * extension keys further down.
     */
    public static final String CMU_RZ_COOLDOWN_EXTENSION = "CMU_RZ_COOLDOWN_EXTENSION";

    public static final String CMU_RZ_TEMPERATURE_SENSOR_MISSING_TIMEOUT = "CMU_RZ_TEMPERATURE_SENSOR_MISSING_TIMEOUT";

    public static final String CMU_RZ_TEMPERATURE0_LIMIT_MIN_TIMEOUT = "CMU_RZ_TEMPERATURE0_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT = "CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT";

    /**
     * The shield temperature keys here are tied to the BSMS connection and get missing, minimum
     * and maximum timeouts.
     */
    public static final String CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT = "CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_RZ_BSMS_SHIELD_TEMPERATURE_MISSING_TIMEOUT = "CMU_RZ_BSMS_SHIELD_TEMPERATURE_MISSING_TIMEOUT";

    public static final String CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN_TIMEOUT = "CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX_TIMEOUT = "CMU_RZ_BSMS_SHIELD_TEMPERATURE_LIMIT_MAX_TIMEOUT";

    public static final String CMU_RZ_MICS_CONNECTION_MISSING_TIMEOUT = "CMU_RZ_MICS_CONNECTION_MISSING_TIMEOUT";

    /**
     * This key sits inside the RZ block but carries no group prefix, so its text does not mark it
     * as RZ-only.
     */
    public static final String CMU_ELCB_FIRMWARE_OK = "CMU_ELCB_FIRMWARE_OK";

    // Only RZ
    public static final String CMU_RZ_HE_LEVEL_MISSING_TIMEOUT = "CMU_RZ_HE_LEVEL_MISSING_TIMEOUT";

    /**
     * Unlike most neighbours, this is a limit key rather than a timeout key. Only the RZ and BHNL
     * groups declare this measurement-age limit.
     */
    public static final String CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX = "CMU_RZ_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX";

    // RZ Heater Power
    public static final String CMU_RZ_HEATER_POWER_LIMIT_MIN_TIMEOUT = "CMU_RZ_HEATER_POWER_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RZ_HEATER_POWER_LIMIT_MAX_TIMEOUT = "CMU_RZ_HEATER_POWER_LIMIT_MAX_TIMEOUT";

    // RZ Pressure
    public static final String CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT = "CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT";

    /**
     * The keys ending in OFF form a second pressure set beside the plain ones. In the OFF set the
     * minimum has both a value key and a timeout key, while the plain set has only timeout keys
     * for its minimum and maximum.
     */
    public static final String CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT_OFF = "CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT_OFF";

    public static final String CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF = "CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF";

    public static final String CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF_TIMEOUT = "CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF_TIMEOUT";

    public static final String CMU_RZ_HE_PRESSURE_LIMIT_MIN_TIMEOUT = "CMU_RZ_HE_PRESSURE_LIMIT_MIN_TIMEOUT";

    public static final String CMU_RZ_HE_PRESSURE_LIMIT_MAX_TIMEOUT = "CMU_RZ_HE_PRESSURE_LIMIT_MAX_TIMEOUT";

    /**
     * These three keys have no group prefix and sit between the RZ and BHNL blocks.
     */
    public static final String CMU_ALTITUDE = "CMU_ALTITUDE";

    public static final String CMU_HE_PRESSURE_FILTER_CONST = "CMU_HE_PRESSURE_FILTER_CONST";

    public static final String CMU_BUZZER_ENABLE = "CMU_BUZZER_ENABLE";

    // BHNL
    public static final String CMU_BHNL_CMU_CONNECTION_MISSING_TIMEOUT = "CMU_BHNL_CMU_CONNECTION_MISSING_TIMEOUT";

    /**
     * The BHNL connection keys cover five units, the widest set of any group here.
     */
    public static final String CMU_BHNL_CCA_CONNECTION_MISSING_TIMEOUT = "CMU_BHNL_CCA_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_BHNL_LN2_CONNECTION_MISSING_TIMEOUT = "CMU_BHNL_LN2_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_BHNL_MICS_CONNECTION_MISSING_TIMEOUT = "CMU_BHNL_MICS_CONNECTION_MISSING_TIMEOUT";

    public static final String CMU_BHNL_BSMS_CONNECTION_MISSING_TIMEOUT = "CMU_BHNL_BSMS_CONNECTION_MISSING_TIMEOUT";

    // N2 Level Limits
    public static final String CMU_BHNL_N2_LEVEL_LIMIT_MIN_TIMEOUT = "CMU_BHNL_N2_LEVEL_LIMIT_MIN_TIMEOUT";

    public static final String CMU_BHNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT = "CMU_BHNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT";

    // Compressor State Limits
    public static final String CMU_BHNL_COMPRESSOR_OFF_TIMEOUT = "CMU_BHNL_COMPRESSOR_OFF_TIMEOUT";

    // Compressor Flow Limits
    public static final String CMU_BHNL_COMPRESSOR_FLOW_MISSING_TIMEOUT = "CMU_BHNL_COMPRESSOR_FLOW_MISSING_TIMEOUT";

    public static final String CMU_BHNL_COMPRESSOR_TEMP_MISSING_TIMEOUT = "CMU_BHNL_COMPRESSOR_TEMP_MISSING_TIMEOUT";

    public static final String CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT = "CMU_BHNL_COMPRESSOR_FLOW_LIMIT_MIN_TIMEOUT";

    public static final String CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT = "CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MIN_TIMEOUT";

    public static final String CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT = "CMU_BHNL_COMPRESSOR_TEMP_LIMIT_MAX_TIMEOUT";

    public static final String CMU_BHNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT = "CMU_BHNL_COMPRESSOR_ROOM_TEMP_MISSING_TIMEOUT";

    public static final String CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT = "CMU_BHNL_COMPRESSOR_ROOM_TEMP_LIMIT_MAX_TIMEOUT";

    /**
     * BHNL keeps separate He and N2 cooldown extension keys where BNL and RZ each have one.
     */
    public static final String CMU_BHNL_HE_COOLDOWN_EXTENSION = "CMU_BHNL_HE_COOLDOWN_EXTENSION";

    public static final String CMU_BHNL_N2_COOLDOWN_EXTENSION = "CMU_BHNL_N2_COOLDOWN_EXTENSION";

    // Only BHNL
    public static final String CMU_BHNL_HE_LEVEL_MISSING_TIMEOUT = "CMU_BHNL_HE_LEVEL_MISSING_TIMEOUT";

    /**
     * This is the last key. With the RZ twin above, only these two groups declare the He level age
     * limit.
     */
    public static final String CMU_BHNL_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX = "CMU_BHNL_HE_LEVEL_TIME_SINCE_MEASUREMENT_LIMIT_MAX";

    /**
     * Sensor types used on CMU interface
     */
    public enum ExternalSensorType {
        // ID, voltage (or current) interface
        PRESS_SENS_KELLER_PAA_33X_700MB_TO_1200MB_MA(0, false),
        // vacuum gauges (CMU-CF): the voltage as it is, or converted to the pressure
        VAC_SENS_MKS972_VOLT_DIRECT(1, true),
        /**
         * IDs run 0 to 4 in declaration order, so each ID equals its constant's ordinal. A new
         * sensor type must be appended with the next ID, 5. Inserting one mid-list would shift the
         * ordinals after it and break the ID-to-ordinal mapping the field comment relies on.
         */
        VAC_SENS_MKS972_MKS_STANDARD(2, true),
        VAC_SENS_PKR361_VOLT_DIRECT(3, true),
        VAC_SENS_PKR361_STANDARD(4, true);

        /**
         * This is the numeric ID of the sensor type. CmuIoExternalSensorTypeParameter takes a
         * stored ID as the ordinal, so the IDs follow the declaration order.
         */
        public final int type;
        /**
         * This flag is true for IDs 1 to 4 and false only for ID 0.
         */
        public final boolean ifcTypeVoltage;

        /**
         * Enum constructors are private, and each constant calls this one once when the enum is
         * initialised. Both fields are final, so a constant's ID and flag never change afterwards.
         */
        private ExternalSensorType(int type, boolean ifcTypeVoltage) {
            this.type = type;
            this.ifcTypeVoltage = ifcTypeVoltage;
        }
    }

    /**
     * How a CMU-CF compressor is switched on and off, and so which serial protocol it speaks
     */
    public enum CompressorOnOffType {
        /**
         * Values 0 to 2 equal the ordinals, but this enum has no lookup from value to constant, so
         * turning a stored value back into a constant needs a mapping kept outside it.
         */
        UNKNOWN(0),
        SUMITOMO_F70(1),
        CRYOMECH(2);

        public final int value;

        private CompressorOnOffType(int value) {
            this.value = value;
        }
    }

    /**
     * Serial protocol of a CMU-CF compressor behind the CCA2's RS232 tunnel
     */
    public enum CompressorSerialComProtocol {
        /**
         * Unlike the on/off enum, the lookup below matches on the value field, so reordering these
         * constants does not change lookup results. Giving two constants the same value would make
         * the later one unreachable through the lookup.
         */
        NO_COM(0),
        SUMITOMO(1),
        CRYOMECH_SYCON_MULTIDROP(2);

        public final int value;

        private CompressorSerialComProtocol(int value) {
            this.value = value;
        }

        /**
         * @return the protocol of that value, null for an unknown value
         */
        public static CompressorSerialComProtocol getCompressorSerialCom(int value) {
            // values() returns a new array on each call, so every lookup allocates a fresh array
            // and scans it linearly. Example: 2 returns the third constant, while 3 or -1 match
            // nothing and fall through to null.
            for (CompressorSerialComProtocol protocol : values()) {
                if (protocol.value == value) {
                    return protocol;
                }
            }
            // Callers must check for null before using the result, for example before reading its
            // value field, or they get a NullPointerException.
            return null;
        }
    }

    /**
     * RZ/RS shield temperature sensor mode
     */
    public enum RzShieldTemperatureSensors {
        /**
         * There are three modes coded 0, 1 and 2 in declaration order. Like the compressor on/off
         * enum, this one has no value-to-constant lookup.
         */
        NONE(0), CMU_RS_TEMP(1), BSMS_RS_TEMP(2);

        public final int value;

        private RzShieldTemperatureSensors(int value) {
            this.value = value;
        }
    }
}
