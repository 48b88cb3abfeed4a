/*
 * Registers the supervision parameters for an IO board's nitrogen pressure, heater power and
 * temperature sensors, builds threshold checks on them, and returns trees of those checks that
 * depend on the system state. The constructor adds two read-only sensor-state enums and a series
 * of protected, non-volatile limits and timeouts to the Configuration. initialize then looks up
 * the limits by key, along with measurement parameters this class does not add, and wraps each
 * check in a CmuError together with a CmuAction and a timeout. On each call, getChecks groups the
 * same CmuError objects into new CmuDependentError and CmuErrorSet trees. loop turns two of the
 * errors into sensor-state values, so initialize must run before loop, getChecks,
 * cmuConnectionMissing or onBfbFirmwareDownload.
 */
package ch.bruker.cmubnl.logic.feature.checks;

import static ch.bruker.jac.config.Parameter.ParameterAccessLevel.PAR_PROTECTED;
import static ch.bruker.jac.config.Parameter.ParameterAccessLevel.PAR_READ_ONLY;
import static ch.bruker.jac.config.Parameter.ParameterLogType.EVENT_LOGGED;
import static ch.bruker.jac.config.Parameter.ParameterStorageClass.NON_VOLATILE;
import static ch.bruker.jac.config.Parameter.ParameterStorageClass.VOLATILE;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.CmuSupervision;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.Sensors;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

//! This class checks and generates errors for problems from the CMU BD using check and error objects
/*!
 *  This class creates instances of check and error objects that watch certain CMu parameters.
 */
public class CmuBnlIoBdChecks extends AbstractFeature {

    //! timeout for event ``CMU connection missing''
    private SimpleInt32Parameter cmuConnectionMissingTimeout;
    //! CMU connection missing error
    private CmuError<BnlSystemState, BnlEmailHeader> errorCmuConnectionMissing;

    //! timeout for no heater power check
    private SimpleInt32Parameter heaterPowerZeroTimeout;
    //! no heater power error
    private CmuError<BnlSystemState, BnlEmailHeader> errorNoHeaterPower;

    //! timeout for too low heater power check
    private SimpleInt32Parameter heaterPowerBelowLimitTimeout;
    //! heater power too low error
    private CmuError<BnlSystemState, BnlEmailHeader> errorHeaterPowerBelowLimit;

    //! timeout for too high heater power check
    private SimpleInt32Parameter heaterPowerAboveLimitTimeout;
    //! heater power too high error
    private CmuError<BnlSystemState, BnlEmailHeader> errorHeaterPowerAboveLimit;

    //! timeout for too low pressure check
    private SimpleInt32Parameter n2PressureBelowLimitTimeout;
    //! pressure too low error
    private CmuError<BnlSystemState, BnlEmailHeader> errorN2PressureBelowLimit;

    //! timeout for too high pressure check
    private SimpleInt32Parameter n2PressureAboveLimitTimeout;
    //! timeout for too high pressure check during cooldown
    private SimpleInt32Parameter n2PressureAboveLimitTimeoutCooldown;
    // pressures too high error during runnning
    private CmuError<BnlSystemState, BnlEmailHeader> errorN2PressureAboveLimit;
    // pressures too high error during cooldown, before the cooldown timeout is reached.
    private CmuError<BnlSystemState, BnlEmailHeader> errorN2PressureAboveLimitCooldown;
    // pressures too high error if the timeout is reached.
    private CmuError<BnlSystemState, BnlEmailHeader> errorN2PressureAboveLimitCooldownTimeout;

    //! timeout for quench check
    private SimpleInt32Parameter n2PressureQuenchTimeout;
    //! quench error
    private CmuError<BnlSystemState, BnlEmailHeader> errorN2PressureQuench;

    //! timeout for too low temperature check
    private SimpleInt32Parameter temperatureBelowLimitTimeout;
    //! temperature too low error
    private CmuError<BnlSystemState, BnlEmailHeader> errorTemperatureBelowLimit;

    //! timeout for too high temperature
    private SimpleInt32Parameter temperatureAboveLimitTimeout;
    //! temperature too high error
    private CmuError<BnlSystemState, BnlEmailHeader> errorTemperatureAboveLimit;

    //! timeout for the ``temperature sensor missing'' event
    private SimpleInt32Parameter temperatureSensorMissingTimeout;
    //! temperature sensor missing error
    private CmuError<BnlSystemState, BnlEmailHeader> errorTemperatureSensorMissing;

    /*! N2 pressure sensor state. The sensostate can be 
      \li ok
      \li no IO board connection
      \li no sensor connection
    */
    private SimpleEnumParameter n2PressureState =
        new SimpleEnumParameter(SensorState.NO_ADAPTER_CONNECTION.value,
                                0, 3,
                                new String[]{"ok", "no conn.", "no sensor", "n.a."},
                                VOLATILE,
                                "",
                                PAR_READ_ONLY);
    /*! Temperature probe state. The sensostate can be 
    ok
    no Io board connection
    no sensor connection
    */
    private SimpleEnumParameter coolerTempState;


    //! constructor
    public CmuBnlIoBdChecks(Configuration config){
        // AbstractFeature gets the Configuration first. Every parameter added below goes into this
        // config, and initialize expects to find the CMU_BNL_ limits by the same key strings in
        // the Configuration it is given.
        super(config);

        // n2PressureState is built at its declaration with NO_ADAPTER_CONNECTION as its starting
        // value, so it reports no connection until loop first runs. Its four labels match the 0 to
        // 3 range given to its constructor. This call files it for logging under the Sensors group
        // at the slot of CMU_N2_PRESSURE_STATE.
        n2PressureState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_N2_PRESSURE_STATE.ordinal());
        // Registered with an empty unit and read-only access. setSensorStates is the only code in
        // this class that writes it, through setValueAndUpdate, and it only ever writes
        // NO_ADAPTER_CONNECTION or OK.
        config.addParameter("CMU_N2PRESSURE_STATE", n2PressureState, "N2 pressure sensor state", "");

        // Built with the same arguments as n2PressureState, but inside the constructor rather than
        // at the field declaration. Both states therefore start as NO_ADAPTER_CONNECTION, volatile
        // and read-only.
        coolerTempState =
            new SimpleEnumParameter(SensorState.NO_ADAPTER_CONNECTION.value,
                                    0, 3,
                                    new String[]{"ok", "no conn.", "no sensor", "n.a."},
                                    VOLATILE,
                                    "",
                                    PAR_READ_ONLY);
        // Its log slot CMU_PT100_TEMPERATURE0_STATE pairs it with the CMU_PT100_TEMPERATURE0
        // measurement that the three temperature errors read in initialize.
        coolerTempState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_PT100_TEMPERATURE0_STATE.ordinal());
        // Unlike the pressure state, this one can also become NO_SENSOR_CONNECTION in
        // setSensorStates, when errorTemperatureSensorMissing reports a problem and the board
        // connection is fine.
        config.addParameter("CMU_PT100_TEMPERATURE0_STATE", coolerTempState, "Cooler temp. sensor state", "");


        // =====================
        cmuConnectionMissingTimeout =
            new SimpleInt32Parameter(20, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Each timeout below is handled the same way: it is built protected and non-volatile,
        // given a CmuSupervision log slot with EVENT_LOGGED, and registered under a key. The
        // leading numbers read as start value, lower bound, upper bound and step, here 20 within 0
        // to 1000. onBfbFirmwareDownload also reads this value and raises it to at least 60 on the
        // error alone.
        cmuConnectionMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                 CmuSupervision.CMU_BNL_CMU_CONNECTION_MISSING_TIMEOUT.ordinal(),
                 EVENT_LOGGED);
        // The field itself is handed to errorCmuConnectionMissing in initialize, so this key
        // string is not what links the two. Only the configuration uses it.
        config.addParameter("CMU_BNL_CMU_CONNECTION_MISSING_TIMEOUT", cmuConnectionMissingTimeout, "CMU connection timeout", "s");

        // =====================
        heaterPowerZeroTimeout =
            new SimpleInt32Parameter(3600, 0, 100000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // The no-power timeout starts at 3600 s and can rise to 100000. Most timeouts in this
        // class stop at 1000.
        heaterPowerZeroTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                CmuSupervision.CMU_BNL_HEATER_POWER_ZERO_TIMEOUT.ordinal(),
                                                EVENT_LOGGED);
        // This is the timeout for errorNoHeaterPower. That error's threshold is not a registered
        // parameter but a constant created locally in initialize.
        config.addParameter("CMU_BNL_HEATER_POWER_ZERO_TIMEOUT", heaterPowerZeroTimeout, "Heater power zero timeout", "s");


        // The limits are locals, not fields. After registration they can only be reached through
        // config, and initialize fetches this one again as CMU_BNL_HEATER_POWER_LIMIT_MIN. Its
        // default is 5 W, within 0 to 1000 in steps of 0.1.
        FloatParameter heaterPowerLimitMin = new SimpleFloatParameter(5.f,
                                                                      0.f, 1000.f, 0.1f,
                                                                      NON_VOLATILE,
                                                                      ".1",
                                                                      PAR_PROTECTED);
        // The log slot is chosen by the ordinal of a CmuSupervision constant. The order of that
        // enum therefore decides where each parameter lands in the log header.
        heaterPowerLimitMin.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                             CmuSupervision.CMU_BNL_HEATER_POWER_LIMIT_MIN.ordinal(),
                                             EVENT_LOGGED);
        // Used as the lower bound on CMU_CONTROLLER0_HEATER_TOTAL_W in errorHeaterPowerBelowLimit.
        // This key and the lookup in initialize are tied only by the string, so renaming one
        // requires renaming the other.
        config.addParameter("CMU_BNL_HEATER_POWER_LIMIT_MIN", heaterPowerLimitMin, "Heater power min.", "W");

        // =====================
        heaterPowerBelowLimitTimeout =
            new SimpleInt32Parameter(7200, 0, 60000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Allows 0 to 60000 s with a default of 7200, the longest default of any timeout here.
        heaterPowerBelowLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                      CmuSupervision.CMU_BNL_HEATER_POWER_LIMIT_MIN_TIMEOUT.ordinal(),
                                                      EVENT_LOGGED);
        // Governs errorHeaterPowerBelowLimit. That is the only heater error whose action is
        // SLIGHT_PROBLEM with a yellow LED, a false flag and RUNNING as target state. The other
        // two heater errors use PROBLEM, red and STOPPED.
        config.addParameter("CMU_BNL_HEATER_POWER_LIMIT_MIN_TIMEOUT", heaterPowerBelowLimitTimeout, "Heater power min. timeout", "s");


        // =======
        FloatParameter heaterPowerLimitMax = new SimpleFloatParameter(40.f,
                                                                      0.f, 1000.f, 0.1f,
                                                                      NON_VOLATILE,
                                                                      ".1",
                                                                      PAR_PROTECTED);
        // The default maximum is 40 W against a default minimum of 5 W. Nothing in this class
        // relates the two limits to each other when either is changed.
        heaterPowerLimitMax.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                             CmuSupervision.CMU_BNL_HEATER_POWER_LIMIT_MAX.ordinal(),
                                             EVENT_LOGGED);
        // Looked up by errorHeaterPowerAboveLimit, which is also the only heater error that
        // getCooldownChecks puts in the cooldown tree.
        config.addParameter("CMU_BNL_HEATER_POWER_LIMIT_MAX", heaterPowerLimitMax, "Heater power max.", "W");


        // Default 2 s, the smallest default timeout in this class, compared with 3600 and 7200 for
        // the zero-power and below-limit errors that read the same heater measurement.
        heaterPowerAboveLimitTimeout =
            new SimpleInt32Parameter(2, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Logged under CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT, the slot that sits next to the
        // limit it belongs to.
        heaterPowerAboveLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                      CmuSupervision.CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT.ordinal(),
                                                      EVENT_LOGGED);
        // Passed directly as a field to errorHeaterPowerAboveLimit, so its key is not looked up
        // again.
        config.addParameter("CMU_BNL_HEATER_POWER_LIMIT_MAX_TIMEOUT", heaterPowerAboveLimitTimeout, "Heater power max. timeout", "s");


        // =======
        FloatParameter n2PressureLimitMin = new SimpleFloatParameter(2.f,
                                                                     -100.f, 100.f, 0.1f,
                                                                     NON_VOLATILE,
                                                                     ".1",
                                                                     PAR_PROTECTED);
        // The pressure limits accept -100 to 100 mbar, so negative values are allowed. The heater
        // and temperature limits start at 0. The default minimum is 2 mbar.
        n2PressureLimitMin.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                             CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_MIN.ordinal(),
                                             EVENT_LOGGED);
        // Read back by errorN2PressureBelowLimit as the GREATER_EQUAL bound on CMU_N2PRESSURE.
        // That error appears in both the running and the cooldown pressure groups.
        config.addParameter("CMU_BNL_N2PRESSURE_LIMIT_MIN", n2PressureLimitMin, "N2 pressure min.", "mbar");


        // Default 30 s within 0 to 1000. It governs errorN2PressureBelowLimit in both RUNNING and
        // COOLDOWN, because the same error object is used in both trees.
        n2PressureBelowLimitTimeout =
            new SimpleInt32Parameter(30, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Logged with EVENT_LOGGED like every supervision parameter here, so edits to it are
        // recorded as events.
        n2PressureBelowLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                     CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_MIN_TIMEOUT.ordinal(),
                                                     EVENT_LOGGED);
        // The key carries LIMIT_MIN_TIMEOUT, the same suffix pattern the heater and temperature
        // timeouts use.
        config.addParameter("CMU_BNL_N2PRESSURE_LIMIT_MIN_TIMEOUT", n2PressureBelowLimitTimeout, "N2 pressure min. timeout", "s");

        // =======
        FloatParameter n2PressureLimitMax = new SimpleFloatParameter(9.f,
                                                                     -100.f, 100.f, 0.1f,
                                                                     NON_VOLATILE,
                                                                     ".1",
                                                                     PAR_PROTECTED);
        // The default maximum is 9 mbar. initialize looks this one limit up for three errors: the
        // running above-limit error and both cooldown above-limit errors.
        n2PressureLimitMax.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                            CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_MAX.ordinal(),
                                            EVENT_LOGGED);
        // A change to this key's value moves the threshold for all three above-limit errors at
        // once.
        config.addParameter("CMU_BNL_N2PRESSURE_LIMIT_MAX", n2PressureLimitMax, "N2 pressure max.", "mbar");



        // Default 20 s. It is handed to errorN2PressureAboveLimit and also to
        // errorN2PressureAboveLimitCooldown, so changing it affects RUNNING and COOLDOWN alike.
        n2PressureAboveLimitTimeout =
            new SimpleInt32Parameter(20, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Its log slot CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT matches the config key, unlike the
        // cooldown timeout that follows.
        n2PressureAboveLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                     CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT.ordinal(),
                                                     EVENT_LOGGED);
        // Registered in seconds, like all the timeouts except the cooldown one below.
        config.addParameter("CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT", n2PressureAboveLimitTimeout, "N2 pressure max. timeout", "s");

        // Default 4 within 0 to 100000. Its log slot is named ...MAX_TIMEOUT_COOLDOWN, but its
        // config key is CMU_BNL_COOLDOWN_TIMEOUT_HOURS and its unit is h, while every other
        // timeout here is in s.
        n2PressureAboveLimitTimeoutCooldown =
            new SimpleInt32Parameter(4, 0, 100000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // The log slot name and the config key differ. Code that looks for this parameter by key
        // must use CMU_BNL_COOLDOWN_TIMEOUT_HOURS.
        n2PressureAboveLimitTimeoutCooldown.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                             CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_MAX_TIMEOUT_COOLDOWN.ordinal(),
                                                             EVENT_LOGGED);
        // Only errorN2PressureAboveLimitCooldownTimeout receives this parameter. It uses the
        // CmuError constructor with the extra argument 3600, which no other error here passes.
        config.addParameter("CMU_BNL_COOLDOWN_TIMEOUT_HOURS", n2PressureAboveLimitTimeoutCooldown, "Cooldown timeout", "h");


        // =======
        FloatParameter n2PressureLimitQuench = new SimpleFloatParameter(220.f,
                                                                        0.f, 250.f, 0.1f,
                                                                        NON_VOLATILE,
                                                                        ".1",
                                                                        PAR_PROTECTED);
        // The quench limit defaults to 220 mbar within 0 to 250. With the default limits, a
        // reading above 220 also exceeds the 9 mbar maximum, so it fails both SMALLER_EQUAL
        // comparisons.
        n2PressureLimitQuench.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                               CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_QUENCH.ordinal(),
                                               EVENT_LOGGED);
        // The only limit here used with FATAL severity, through errorN2PressureQuench.
        config.addParameter("CMU_BNL_N2PRESSURE_LIMIT_QUENCH", n2PressureLimitQuench, "N2 pressure quench", "mbar");



        // Default 5 s within 0 to 1000. It is handed to errorN2PressureQuench, which is the first
        // entry in both the running and the cooldown pressure groups.
        n2PressureQuenchTimeout =
            new SimpleInt32Parameter(5, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Logged next to the quench limit under CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT.
        n2PressureQuenchTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                 CmuSupervision.CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT.ordinal(),
                                                 EVENT_LOGGED);
        // The field is used directly by the quench error, so this key is only for the
        // configuration.
        config.addParameter("CMU_BNL_N2PRESSURE_LIMIT_QUENCH_TIMEOUT", n2PressureQuenchTimeout, "N2 pressure quench timeout", "s");


        // =======
        FloatParameter temperatureLimitMin = new SimpleFloatParameter(73.f,
                                                                      0.f, 500.f, 0.1f,
                                                                      NON_VOLATILE,
                                                                      ".1",
                                                                      PAR_PROTECTED);
        // The temperature limits are in K, with a default minimum of 73 and a default maximum of
        // 80, 7 K apart. The minimum allows 0 to 500, the maximum 0 to 1000.
        temperatureLimitMin.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                             CmuSupervision.CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN.ordinal(),
                                             EVENT_LOGGED);
        // Read back in initialize as the GREATER_EQUAL bound on CMU_PT100_TEMPERATURE0 with a
        // hysteresis of 1.
        config.addParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN", temperatureLimitMin, "Temperature min.", "K");


        // Default 20 s. It governs errorTemperatureBelowLimit, which is checked in both RUNNING
        // and COOLDOWN.
        temperatureBelowLimitTimeout =
            new SimpleInt32Parameter(20, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Logged under CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT, next to the limit it belongs
        // to.
        temperatureBelowLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                      CmuSupervision.CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT.ordinal(),
                                                      EVENT_LOGGED);
        // The unit is s, like every timeout except the cooldown one.
        config.addParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN_TIMEOUT", temperatureBelowLimitTimeout, "Temperature min. timeout", "s");

        // =======
        FloatParameter temperatureLimitMax = new SimpleFloatParameter(80.f,
                                                                      0.f, 1000.f, 0.1f,
                                                                      NON_VOLATILE,
                                                                      ".1",
                                                                      PAR_PROTECTED);
        // The default is 80 K. This limit is looked up only by errorTemperatureAboveLimit, which
        // getCooldownChecks leaves out.
        temperatureLimitMax.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                             CmuSupervision.CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX.ordinal(),
                                             EVENT_LOGGED);
        // Read back as the SMALLER_EQUAL bound on CMU_PT100_TEMPERATURE0, also with a hysteresis
        // of 1.
        config.addParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX", temperatureLimitMax, "Temperature max.", "K");


        // Default 20 s. It only applies in RUNNING, because the above-limit temperature error is
        // missing from the cooldown tree.
        temperatureAboveLimitTimeout =
            new SimpleInt32Parameter(20, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // Logged in the slot after the maximum temperature limit.
        temperatureAboveLimitTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                      CmuSupervision.CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX_TIMEOUT.ordinal(),
                                                      EVENT_LOGGED);
        // Passed directly as a field, so this key string only matters to the configuration.
        config.addParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX_TIMEOUT", temperatureAboveLimitTimeout, "Temperature max. timeout", "s");


        // Default 20 s. This is the timeout for errorTemperatureSensorMissing, whose state also
        // drives coolerTempState in setSensorStates.
        temperatureSensorMissingTimeout =
            new SimpleInt32Parameter(20, 0, 1000, 1, NON_VOLATILE, "", PAR_PROTECTED);
        // The last CmuSupervision slot assigned in this constructor.
        temperatureSensorMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
                                                         CmuSupervision.CMU_BNL_TEMPERATURE_SENSOR_MISSING_TIMEOUT.ordinal(),
                                                         EVENT_LOGGED);
        // There is no limit to go with this timeout. The sensor-missing check uses ORDINARY_NUMBER
        // on the measurement instead of a bound.
        config.addParameter("CMU_BNL_TEMPERATURE_SENSOR_MISSING_TIMEOUT", temperatureSensorMissingTimeout, "Temperature sensor missing timeout", "s");



    }   // end of constructor

    // --------------------------------------------------------------------------------------------------------------

    //! initialize
    /*!
      This method creates instances for each check and error.
    */
    @Override
    public void initialize(Configuration config) {

        //
        // error CMU connection missing
        //------------------------------
        errorCmuConnectionMissing =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_IO_BOARD_AVAILABLE")),
                                                         // corresponding action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_CMU,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         cmuConnectionMissingTimeout,
                                                         "CMU connection missing",
                                                         BnlError.ERROR_CMU_CONNECTION_MISSING.value);

        //
        // error no heater power
        //-----------------------
        SimpleFloatParameter noHeaterPowerLimitConst =
            new SimpleFloatParameter(0.01f,
                                     0.f, 1.f, 0.01f,
                                     VOLATILE,
                                     ".2",
                                     PAR_READ_ONLY);
        // Each error pairs a check with a CmuAction, a timeout parameter, a text and a BnlError
        // code. The no-power check compares total heater power, GREATER_EQUAL, with a local
        // constant of 0.01 that is never added to config, with a hysteresis of 0.1. The casts
        // throw ClassCastException if a key holds another parameter type. The measurement keys
        // read here are not added by this constructor, so they must already be in config when
        // initialize runs.
        errorNoHeaterPower =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_CONTROLLER0_HEATER_TOTAL_W"),
                                                                              // function to be evaluated
                                                                              OkOperation.GREATER_EQUAL,
                                                                              // minimal heater power
                                                                              noHeaterPowerLimitConst,
                                                                              // hysteresis
                                                                              0.1f),
                                                         // corresponding CMU action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         heaterPowerZeroTimeout,
                                                         "No heater power",
                                                         BnlError.ERROR_NO_HETER_POWER.value);

        //
        // error heater power below limit
        //--------------------------------
        errorHeaterPowerBelowLimit =
            new CmuError<BnlSystemState, BnlEmailHeader>(
            // error check
            new SimpleFloatCheck(
                                 // parameter to be checked
                                 (FloatParameter) config.getParameter("CMU_CONTROLLER0_HEATER_TOTAL_W"),
                                 // function to be evaluated
                                 OkOperation.GREATER_EQUAL,
                                 // low heater power limit
                                 (FloatParameter) config.getParameter("CMU_BNL_HEATER_POWER_LIMIT_MIN"),
                                 // hysteresis
                                 0.5f),
            // corresponding CMU action
            new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,
                          CmuAction.BnlEmailHeader.CALL_BRUKER,
                          CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
                          BnlSystemState.RUNNING),
                                                         // timeout
                         heaterPowerBelowLimitTimeout,
            "Heater power below limit",
            BnlError.WARNING_HEATER_POWER_TOO_LOW.value);

        //
        // error heater power above limit
        //--------------------------------
        errorHeaterPowerAboveLimit =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_CONTROLLER0_HEATER_TOTAL_W"),
                                                                              // function to be evaluated
                                                                              OkOperation.SMALLER_EQUAL,
                                                                              // high heater power limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_HEATER_POWER_LIMIT_MAX"),
                                                                              // hysteresis
                                                                              0.5f),
                                                         // corresponding action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         heaterPowerAboveLimitTimeout,
                                                         "Heater power above limit",
                                                         BnlError.ERROR_HEATER_POWER_TOO_HIGH.value);

        //
        // error N2 pressure below limit
        //-------------------------------
        errorN2PressureBelowLimit =
            new CmuError<BnlSystemState, BnlEmailHeader>
            (
             // error check
             new SimpleFloatCheck
             (
              // parameter to be checked
              (FloatParameter) config.getParameter("CMU_N2PRESSURE"),
              // function to be evaluated
              OkOperation.GREATER_EQUAL,
              // low pressure limit
              (FloatParameter) config.getParameter("CMU_BNL_N2PRESSURE_LIMIT_MIN"),
              // hysteresis
              0.5f
             ),
             // corresponding CMU action
             new CmuAction
             (
              CmuAction.SeverityLevel.PROBLEM,
              CmuAction.BnlEmailHeader.CHECK_SYSTEM,
              CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
              BnlSystemState.STOPPED
             ),
             // timeout
             n2PressureBelowLimitTimeout,
             "N2 pressure below limit",
             BnlError.ERROR_PRESSURE_TOO_LOW.value
            );

        //
        // error N2 pressure above limit
        //------------------------------
        errorN2PressureAboveLimit =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_N2PRESSURE"),
                                                                              // function to be evaluated
                                                                              OkOperation.SMALLER_EQUAL,
                                                                              // high pressure limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_N2PRESSURE_LIMIT_MAX"),
                                                                              // hysteresis
                                                                              0.5f),
                                                         // corresponding action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         n2PressureAboveLimitTimeout,
                                                         "N2 pressure above limit",
                                                         BnlError.ERROR_PRESSURE_TOO_HIGH.value);

        //
        // error N2 pressure above limit during cooldown
        //------------------------------
        errorN2PressureAboveLimitCooldown =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_N2PRESSURE"),
                                                                              // function to be evaluated
                                                                              OkOperation.SMALLER_EQUAL,
                                                                              // high pressure limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_N2PRESSURE_LIMIT_MAX"),
                                                                              // hysteresis
                                                                              0.5f),
                                                         // corresponding action
                                                         new CmuAction(CmuAction.SeverityLevel.OK,
                                                                       CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
                                                                       BnlSystemState.RUNNING),
                                                         // timeout
                                                         n2PressureAboveLimitTimeout,
                                                         "N2 pressure above limit (cooldown)",
                                                         BnlError.ERROR_PRESSURE_TOO_HIGH.value);

        //
        // error N2 pressure above limit during cooldown above limit for a specified amount of time
        //-----------------------------------------------------------------------------------------
        errorN2PressureAboveLimitCooldownTimeout =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_N2PRESSURE"),
                                                                              // function to be evaluated
                                                                              OkOperation.SMALLER_EQUAL,
                                                                              // high pressure limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_N2PRESSURE_LIMIT_MAX"),
                                                                              // hysteresis
                                                                              0.5f),
                                                         // corresponding action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         n2PressureAboveLimitTimeoutCooldown,
                                                         3600,
                                                         "Cooldown timeout, N2 pressure still above limit",
                                                         BnlError.ERROR_PRESSURE_TOO_HIGH.value);



        //
        // error N2 pressure quench
        //-------------------------------
        errorN2PressureQuench =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_N2PRESSURE"),
                                                                              // function to be evaluated
                                                                              OkOperation.SMALLER_EQUAL,
                                                                              // quench pressure limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_N2PRESSURE_LIMIT_QUENCH"),
                                                                              // hysteresis
                                                                              10.f),
                                                         // corresponding action
                                                         new CmuAction(CmuAction.SeverityLevel.FATAL,
                                                                       CmuAction.BnlEmailHeader.QUENCH,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         n2PressureQuenchTimeout,
                                                         "Quench detected",
                                                         BnlError.ERROR_PRESSURE_QUENCH.value);

        //
        // error temperature sensor missing
        //---------------------------------
        errorTemperatureSensorMissing =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                              // function to be evaluated
                                                                              OkOperation.ORDINARY_NUMBER
                                                                              ),
                                                         // corresponding CMU action
                                                         new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
                                                                       BnlSystemState.RUNNING),
                                                         // timeout
                                                         temperatureSensorMissingTimeout,
                                                         "Temperature sensor missing",
                                                         BnlError.WARNING_TEMP_SENSOR_MISSING.value);


        //
        // error temperature below limit
        //-------------------------------
        errorTemperatureBelowLimit =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                              // function to be evaluated
                                                                              OkOperation.GREATER_EQUAL,
                                                                              // low temperature limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MIN"),
                                                                              // hysteresis
                                                                              1.f),
                                                         // corresponding CMU action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         temperatureBelowLimitTimeout,
                                                         "Temperature below limit",
                                                         BnlError.ERROR_TEMP_TOO_LOW.value);

        //
        // error temperature above limit
        //-------------------------------
        errorTemperatureAboveLimit =
            new CmuError<BnlSystemState, BnlEmailHeader>(
                                                         // error check
                                                         new SimpleFloatCheck(
                                                                              // parameter to be checked
                                                                              (FloatParameter) config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                              // function to be evaluated
                                                                              OkOperation.SMALLER_EQUAL,
                                                                              // high temperature limit
                                                                              (FloatParameter) config.getParameter("CMU_BNL_TEMPERATURE_SENSOR_LIMIT_MAX"),
                                                                              // hysteresis
                                                                              1.f),
                                                         // corresponding CMU action
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.BnlEmailHeader.CHECK_SYSTEM,
                                                                       CmuIoLedColor.LED_RED, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true,
                                                                       BnlSystemState.STOPPED),
                                                         // timeout
                                                         temperatureAboveLimitTimeout,
                                                         "Temperature above limit",
                                                         BnlError.ERROR_TEMP_TOO_HIGH.value);
    }

    // -------------------------------------------------------------------------------------------------------------------------

    //! getChecks
    /*!
      Based on the CMU system state (#CmuPublicDefinitions.BnlSystemState) specific checks and errors are returned.
      This is used by the CMU controller to go through the error list and generate errors with their assigned colors
      on the LEDs.
      \param aSystemState : the CMU IO system state (#CmuPublicDefinitions.BnlSystemState)
      \return \c CmuError for the CMU CPU to decide for the correct LED color and alarm signal
    */
    public CmuErrorIfc<BnlSystemState, BnlEmailHeader> getChecks(BnlSystemState aSystemState) {

        // Starts as null, so every state other than RUNNING and COOLDOWN returns null. Callers
        // must treat null as having no checks.
        CmuErrorIfc<BnlSystemState, BnlEmailHeader> errors = null;

        // A null aSystemState throws NullPointerException here, before any case is reached.
        switch (aSystemState) {

        // STOPPED still goes through a helper, but that helper returns null, so the outcome
        // matches POWER_FAILURE.
        case STOPPED:
            // The result of getStoppedChecks is passed on unchanged.
            errors = getStoppedChecks();
            break;

        // Each call builds new grouping objects around the same CmuError fields. Any state kept
        // inside those errors carries across calls and across the RUNNING and COOLDOWN trees.
        case RUNNING:
            // Returns the connection-first tree that getRunningChecks builds.
            errors = getRunningChecks();
            break;

        // COOLDOWN uses a reduced tree with cooldown-specific pressure errors.
        case COOLDOWN:
            // Returns the connection-first tree that getCooldownChecks builds.
            errors = getCooldownChecks();
            break;

        // Leaves errors at null without printing anything, unlike the default branch.
        case POWER_FAILURE:
            // no checks for this state
            break;

        // Any BnlSystemState not listed above lands here. It prints a message and returns null
        // instead of throwing.
        default:
            // Output goes through BUtil.println. The name in the message is not this class's own
            // name, so searching the log for it will not match CmuBnlIoBdChecks.
            BUtil.println("CmuIoBdChecks.getChecks(): undefined state: " + aSystemState);
        }

        // Null for STOPPED, POWER_FAILURE and unlisted states; otherwise the root of a freshly
        // built tree.
        return errors;
    }  // end of getChecks()

    // -------------------------------------------------------------------------------------------------------------------------

    //! getStoppedChecks
    /*!
      Returns the list of checks when the system state is stopped.
      \return all checks when the system state is stopped (empty for this)
    */
    private CmuErrorIfc<BnlSystemState, BnlEmailHeader> getStoppedChecks() {
        // Returning null rather than an empty group means getChecks gives the same answer for
        // STOPPED and for POWER_FAILURE.
        return null;
    }  // end of getStoppedChecks()

    // -------------------------------------------------------------------------------------------------------------------------

    //! getRunningChecks
    /*!
      Returns the list of checks when the system state is running.
      \return all checks when the system state is running
    */
    private CmuErrorIfc<BnlSystemState, BnlEmailHeader> getRunningChecks() {

        // Running tree: three CmuDependentError groups for temperature, heater power and pressure
        // are joined in a CmuErrorSet, and that set sits second, behind the connection error, in
        // an outer CmuDependentError. Each CmuDependentError receives its Vector in the order of
        // the add calls.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> runningTemperatureSensorErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // errorTemperatureSensorMissing uses ORDINARY_NUMBER with no limit or hysteresis. Its
        // action is SLIGHT_PROBLEM, yellow LED, false flag, target RUNNING.
        runningTemperatureSensorErrorPriorityVector.add(errorTemperatureSensorMissing);  // highest priority
        // Below-limit and above-limit both read CMU_PT100_TEMPERATURE0 with a hysteresis of 1.
        // Both use PROBLEM, red LED, a true flag and target STOPPED.
        runningTemperatureSensorErrorPriorityVector.add(errorTemperatureBelowLimit);
        // Present only in the running tree. getCooldownChecks leaves this error out.
        runningTemperatureSensorErrorPriorityVector.add(errorTemperatureAboveLimit);     // lowest priority
        CmuDependentError<BnlSystemState, BnlEmailHeader> runningTemperatureSensorErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(runningTemperatureSensorErrorPriorityVector);

        // Heater group: all three errors read CMU_CONTROLLER0_HEATER_TOTAL_W.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> runningHeaterPowerErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // With the default bounds of 0.01, 5 and 40 W, a reading of 3 W passes the no-power
        // comparison (3 >= 0.01) but fails the below-limit one (3 >= 5 is false), before
        // hysteresis is taken into account.
        runningHeaterPowerErrorPriorityVector.add(errorNoHeaterPower);
        // This error is SLIGHT_PROBLEM with a yellow LED and target RUNNING, while its two
        // neighbours in this group are PROBLEM with red and STOPPED.
        runningHeaterPowerErrorPriorityVector.add(errorHeaterPowerBelowLimit);
        // Checks heater power SMALLER_EQUAL to the 40 W default, with a hysteresis of 0.5.
        runningHeaterPowerErrorPriorityVector.add(errorHeaterPowerAboveLimit);
        CmuDependentError<BnlSystemState, BnlEmailHeader> runningHeaterPowerErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(runningHeaterPowerErrorPriorityVector);

        // Pressure group: all three errors read CMU_N2PRESSURE.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> runningN2PressureErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // errorN2PressureQuench is the only error built with FATAL severity. It uses the QUENCH
        // email header and a hysteresis of 10 against the quench limit.
        runningN2PressureErrorPriorityVector.add(errorN2PressureQuench);
        // The running above-limit error uses PROBLEM, red, STOPPED and the 20 s default timeout.
        // getCooldownChecks swaps it for the cooldown variant.
        runningN2PressureErrorPriorityVector.add(errorN2PressureAboveLimit);

        // Below-limit sits last in the group, with hysteresis 0.5 against the 2 mbar default
        // minimum. The same object also ends the cooldown pressure group.
        runningN2PressureErrorPriorityVector.add(errorN2PressureBelowLimit);
        // The group's order is quench, above-limit, below-limit, as added.
        CmuDependentError<BnlSystemState, BnlEmailHeader> runningN2PressureErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(runningN2PressureErrorPriorityVector);

        // The CmuErrorSet starts from the heater group passed to its constructor. The pressure and
        // temperature groups are added to it, so the three groups sit together in a set instead of
        // in a CmuDependentError.
        CmuErrorSet<BnlSystemState, BnlEmailHeader> runningCmuIoErrors = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(runningHeaterPowerErrors);
        // Adds the pressure group to the set next to the heater group.
        runningCmuIoErrors.add(runningN2PressureErrors);
        // Adds the temperature group as the third member of the set.
        runningCmuIoErrors.add(runningTemperatureSensorErrors);

        // The outer group puts the connection error first and the whole sensor set second.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> runningCmuIoBoardErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // errorCmuConnectionMissing is a SimpleBooleanCheck on CMU_IO_BOARD_AVAILABLE, with
        // PROBLEM, the CHECK_CMU header, red LED and target STOPPED. The same object heads the
        // cooldown tree as well.
        runningCmuIoBoardErrorPriorityVector.add(errorCmuConnectionMissing);
        // The set is added as one entry, so the outer group sees two members however many errors
        // the set contains.
        runningCmuIoBoardErrorPriorityVector.add(runningCmuIoErrors);
        // Wraps the two-member Vector as the root of the running tree.
        CmuDependentError<BnlSystemState, BnlEmailHeader> runningCmuIoBoardErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(runningCmuIoBoardErrorPriorityVector);

        // The caller receives this single CmuErrorIfc root.
        return runningCmuIoBoardErrors;
    }  // end of getRunningChecks()

    // -------------------------------------------------------------------------------------------------------------------------

    //! getCooldownChecks
    /*!
      Returns the list of checks when the system state is cooldown.
      \return all checks when the system state is cooldown
    */
    private CmuErrorIfc<BnlSystemState, BnlEmailHeader> getCooldownChecks() {

        // Cooldown temperature group: same as running, but without the above-limit error.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> cooldownTemperatureSensorErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // The sensor-missing error is shared with the running tree, so its state persists when the
        // system moves between RUNNING and COOLDOWN.
        cooldownTemperatureSensorErrorPriorityVector.add(errorTemperatureSensorMissing);  // highest priority
        // errorTemperatureBelowLimit is the only temperature limit checked during cooldown.
        cooldownTemperatureSensorErrorPriorityVector.add(errorTemperatureBelowLimit);
        // Like the other groups, this CmuDependentError receives its entries in the order they
        // were added.
        CmuDependentError<BnlSystemState, BnlEmailHeader> cooldownTemperatureSensorErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(cooldownTemperatureSensorErrorPriorityVector);

        // Cooldown pressure group: same shape as in RUNNING, with the cooldown above-limit error
        // in the middle.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> cooldownN2PressureErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // The quench error is the same object as in RUNNING, so the FATAL quench check stays
        // active during cooldown.
        cooldownN2PressureErrorPriorityVector.add(errorN2PressureQuench);
        // errorN2PressureAboveLimitCooldown runs the same comparison as the running above-limit
        // error against the same maximum and 20 s timeout. Its action is SeverityLevel.OK with a
        // yellow LED, a false flag, target RUNNING, and no email header argument.
        cooldownN2PressureErrorPriorityVector.add(errorN2PressureAboveLimitCooldown);
        // The same below-limit error object as in RUNNING.
        cooldownN2PressureErrorPriorityVector.add(errorN2PressureBelowLimit);
        // Wraps the three pressure errors in the order added.
        CmuDependentError<BnlSystemState, BnlEmailHeader> cooldownN2PressureErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(cooldownN2PressureErrorPriorityVector);

        // In cooldown the set is seeded with errorHeaterPowerAboveLimit alone. The no-power and
        // below-limit heater errors are not part of this tree.
        CmuErrorSet<BnlSystemState, BnlEmailHeader> cooldownCmuIoErrors = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(errorHeaterPowerAboveLimit);
        // Adds the pressure group next to the heater error.
        cooldownCmuIoErrors.add(cooldownN2PressureErrors);
        // errorN2PressureAboveLimitCooldownTimeout is added to the set directly, outside the
        // pressure group. It uses the same SMALLER_EQUAL comparison against the same maximum, but
        // takes the hours parameter and the extra 3600 argument as its timeout, with PROBLEM, red
        // and STOPPED.
        cooldownCmuIoErrors.add(errorN2PressureAboveLimitCooldownTimeout);
        // The temperature group is the last member of the set.
        cooldownCmuIoErrors.add(cooldownTemperatureSensorErrors);

        // As in RUNNING, the connection error comes first and the combined set second.
        Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> cooldownCmuIoBoardErrorPriorityVector =
            new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
        // The same connection error object as in the running tree.
        cooldownCmuIoBoardErrorPriorityVector.add(errorCmuConnectionMissing);
        // Adds the cooldown set as the second member of the outer group.
        cooldownCmuIoBoardErrorPriorityVector.add(cooldownCmuIoErrors);
        // Wraps the two-member Vector as the root of the cooldown tree.
        CmuDependentError<BnlSystemState, BnlEmailHeader> cooldownCmuIoBoardErrors =
            new CmuDependentError<BnlSystemState, BnlEmailHeader>(cooldownCmuIoBoardErrorPriorityVector);

        // Returns the cooldown tree root to getChecks.
        return cooldownCmuIoBoardErrors;
    }  // end of getCooldownChecks()

    // -------------------------------------------------------------------------------------------------------------------------

    //! cmuConnectionMissing
    /*!
      \return \b true if the CMU IO board is not available
    */
    public boolean cmuConnectionMissing(){
        // Returns the same status that setSensorStates uses for its first branch. Called before
        // initialize, this throws NullPointerException because the field is still null.
        return errorCmuConnectionMissing.hasProblemIndependentOfCheck();
    }

    // -------------------------------------------------------------------------------------------------------------------------

    //! override the abstract method loop
    /*!
      Simple assignment of the sensor states.
    */
    @Override
    public void loop() {
        // Only refreshes the two sensor-state parameters, so a loop call before initialize fails
        // on the still-null error fields.
        setSensorStates();
    }  // end of loop()

    // -------------------------------------------------------------------------------------------------------------------------

    //! set sensor parameters \c CMU_N2PRESSURE_STATE, and \c CMU_PT100_TEMPERATURE0_STATE
    private void setSensorStates() {

        // A connection problem takes precedence: both sensors report NO_ADAPTER_CONNECTION, and
        // the temperature-sensor error is not consulted.
        if (errorCmuConnectionMissing.hasProblemIndependentOfCheck()) {
            // setValueAndUpdate is called on every pass, even when the value has not changed.
            n2PressureState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
            // The cooler state follows the connection state first, whatever the temperature sensor
            // shows.
            coolerTempState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
        } else {
            // With the board reachable, the pressure state is set to OK. This method never gives
            // it NO_SENSOR_CONNECTION.
            n2PressureState.setValueAndUpdate(SensorState.OK.value);
            // Only the temperature sensor can report NO_SENSOR_CONNECTION, and only while the
            // connection error has no problem.
            if (errorTemperatureSensorMissing.hasProblemIndependentOfCheck()) {
                // The label for this value in coolerTempState is "no sensor".
                coolerTempState.setValueAndUpdate(SensorState.NO_SENSOR_CONNECTION.value);
            } else {
                // Both the connection error and the sensor-missing error report no problem, so the
                // cooler sensor is OK.
                coolerTempState.setValueAndUpdate(SensorState.OK.value);
            }
        }

    }  // end of setSensorStates()

    // -------------------------------------------------------------------------------------------------------------------------

    @Override
    //! override the virtual method onBfbFirmwareDownload, set timeout of the CMU connection
    /*!
      When the firmware upload is running, do not allow too shot timeouts, the upload itself might take longer than the timeout!
    */
    public void onBfbFirmwareDownload(){
        // The temporary timeout is the larger of the configured value and 60. With the default of
        // 20 it becomes 60; a configured 120 stays 120. The registered parameter keeps its value,
        // and how long the temporary timeout lasts is up to CmuError.
        errorCmuConnectionMissing.setTemporaryTimeout(Math.max(cmuConnectionMissingTimeout.getValue(), 60));
    }
}  // end of class CmuBnlIoBdChecks
