/*
 * Sets up supervision of the Mag RS temperature sensor, helium pressure and heater power, and
 * hands out ready-built error trees for the current RS or He state. The constructor registers
 * limit, timeout and sensor-state parameters in the shared Configuration. initialize then looks
 * those parameters up by name and builds CmuError objects, which it nests into four
 * CmuDependentError trees: RS and He, each in a cooldown and a running variant. getRsChecks and
 * getHeChecks pick a tree by state, and loop keeps the disabled-sensor switch and the published
 * sensor states up to date. The constructor must run before initialize, and initialize before any
 * getter, loop or cmuConnectionMissing, because the error fields stay null until initialize.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmurz.logic.feature.DisabledTempSensor;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * Implements most of the normal checks which are performed, when the firmware is running the default application.
 */
public final class CmuRzIoBdChecks extends RzFeature
{
  /**
   * Timeout handed to errorCmuConnectionMissing. It is kept as a field, unlike the float limits,
   * because onBfbFirmwareDownload reads its value directly to derive a temporary timeout.
   */
  private SimpleInt32Parameter cmuConnectionMissingTimeout;
  /**
   * Driven by the CMU_IO_BOARD_AVAILABLE boolean check. The same object is the first entry of all
   * four top-level trees and is also queried by cmuConnectionMissing and setSensorStates, so
   * whatever it tracks is common to every tree.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorCmuConnectionMissing;

  /**
   * Timeout for the Mag RS minimum-temperature check. The limit it pairs with,
   * CMU_RZ_TEMPERATURE0_LIMIT_MIN, is only a constructor local and is fetched back from the
   * Configuration by name in initialize.
   */
  private SimpleInt32Parameter temperatureBelowLimitTimeout;
  /**
   * Compares CMU_PT100_TEMPERATURE0 against the minimum limit. It appears in both the cooldown and
   * the running RS temperature vectors, so one object serves both states.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorTemperatureBelowLimit;

  /**
   * Timeout for the running-state maximum-temperature check. It is registered with unit "s",
   * unlike the cooldown timeout below, which is registered with unit "h".
   */
  private SimpleInt32Parameter temperatureAboveLimitTimeout;
  /**
   * Hours-based timeout (key CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS, range up to 100000 instead of the
   * 1000 used by most seconds timeouts). It feeds only errorTemperatureAboveLimitCooldownTimeout.
   */
  private SimpleInt32Parameter temperatureAboveLimitTimeoutCooldown;
  /**
   * Maximum-temperature error used only in the running RS vector; during cooldown the hours-based
   * variant below takes its place.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorTemperatureAboveLimit;
  /**
   * Same temperature-versus-maximum comparison as errorTemperatureAboveLimit, but built with the
   * hours timeout and an extra 3600 argument, and placed only in the cooldown RS vector.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorTemperatureAboveLimitCooldownTimeout;

  /**
   * Timeout for the temperature-sensor-missing check, which tests CMU_PT100_TEMPERATURE0 with
   * ORDINARY_NUMBER instead of comparing it against a limit.
   */
  private SimpleInt32Parameter temperatureSensorMissingTimeout;
  /**
   * Besides sitting first in both RS temperature vectors, this error is read by setSensorStates to
   * choose between OK and NO_SENSOR_CONNECTION for magRsTempState.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorTemperatureSensorMissing;

  /**
   * Timeout for the heater-power minimum check. Its registered range reaches 60000, wider than the
   * 10000 of the maximum timeout.
   */
  private SimpleInt32Parameter heaterPowerBelowLimitTimeout;
  /**
   * Minimum heater-power error. It is only added to the running heater vector; the cooldown heater
   * vector holds just the maximum check.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorHeaterPowerBelowLimit;

  /**
   * Timeout for the heater-power maximum check, used in both cooldown and running He trees through
   * errorHeaterPowerAboveLimit.
   */
  private SimpleInt32Parameter heaterPowerAboveLimitTimeout;
  /**
   * Maximum heater-power error. The one object is added to both the cooldown and the running
   * heater vectors.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorHeaterPowerAboveLimit;

  /**
   * Timeout (first value 20) for the He pressure sensor missing check that leads to
   * RzHeState.ERROR.
   */
  private SimpleInt32Parameter hePressureSensorMissingTimeout;
  /**
   * Tests CMU_HE_PRESSURE with ORDINARY_NUMBER. It is the first entry of both He pressure vectors
   * and also decides hePressureState in setSensorStates.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorPressureSensorMissing;
  /**
   * Much longer timeout (first value 900, range up to 10000) for the second, system-level
   * sensor-missing error on the same pressure reading.
   */
  private SimpleInt32Parameter hePressureSensorMissingTimeoutOff;
  /**
   * Same ORDINARY_NUMBER check as errorPressureSensorMissing, but its action targets
   * RzSystemState.STOPPED with header RZ_OFF. It sits directly in the He error sets, outside the
   * pressure CmuDependentError, next to that dependent error.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorPressureSensorMissingOff;

  /**
   * Timeout (first value 30, the only 30 among these) for the normal He pressure minimum check.
   */
  private SimpleInt32Parameter hePressureBelowLimitTimeout;
  /**
   * Compares CMU_HE_PRESSURE against CMU_RZ_HE_PRESSURE_LIMIT_MIN and leads to RzHeState.ERROR. It
   * is paired with the Off variant in hePressureBelowLimitErrors.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorHePressureBelowLimit;
  /**
   * Timeout for the lower, system-stopping He pressure minimum check.
   */
  private SimpleInt32Parameter hePressureBelowLimitTimeoutOff;
  /**
   * Compares the same reading against the lower CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF and targets
   * RzSystemState.STOPPED with its own error code ERROR_HE_PRESSURE_TOO_LOW, distinct from
   * ERROR_HE_PRESSURE_LOW.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorHePressureBelowLimitOff;

  /**
   * Timeout shared by errorHePressureAboveLimit and errorHePressureAboveLimitCooldown; both errors
   * are built with this same parameter.
   */
  private SimpleInt32Parameter hePressureAboveLimitTimeout;
  /**
   * Running-state maximum-pressure error, with header HE_P_TOO_HIGH and target RzHeState.ERROR.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorHePressureAboveLimit;
  /**
   * Cooldown counterpart built with SeverityLevel.OK, no email header, a yellow first LED, a false
   * flag and an empty RzCompoundState. It is grouped with the hours-based timeout error in
   * hePressureAboveLimitErrorsCooldown.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorHePressureAboveLimitCooldown;
  /**
   * Hours-based He cooldown timeout (key CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS, first value 24), used
   * only by errorPressureAboveLimitCooldownTimeout.
   */
  private SimpleInt32Parameter hePressureAboveLimitTimeoutCooldown;
  /**
   * Same maximum-pressure comparison, escalated with PROBLEM severity and RzHeState.ERROR, built
   * with the hours timeout and the extra 3600 argument.
   */
  private CmuError< RzCompoundState, CmuAction.RzEmailHeader > errorPressureAboveLimitCooldownTimeout;

  /**
   * RS temperature errors for cooldown, held in a CmuDependentError. setCheckedErrors adds it to,
   * or removes it from, cmuRsTempErrorsCooldownSet.
   */
  private CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader > cmuRsTempErrorsCooldown;
  /**
   * Running counterpart of cmuRsTempErrorsCooldown, toggled the same way in
   * cmuRsTempErrorsRunningSet.
   */
  private CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader > cmuRsTempErrorsRunning;

  /**
   * Top-level RS tree for cooldown, returned for COOLDOWN and COOLDOWN_ERROR. It also supplies the
   * check listing printed by setCheckedErrors.
   */
  private CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader > cmuIoRsErrorsCooldown;
  /**
   * Top-level RS tree for running, returned for RUNNING and ERROR.
   */
  private CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader > cmuIoRsErrorsRunning;

  /**
   * Wrapper set that lets the RS temperature group be switched off. The outer tree holds this set
   * rather than the dependent error itself, so removing the group from the set changes the tree
   * without rebuilding it.
   */
  private CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader > cmuRsTempErrorsCooldownSet;
  /**
   * Running counterpart of cmuRsTempErrorsCooldownSet.
   */
  private CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader > cmuRsTempErrorsRunningSet;

  /**
   * Top-level He tree for cooldown, returned by getHeChecks for COOLDOWN and COOLDOWN_ERROR.
   */
  private CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader > cmuIoHeErrorsCooldown;
  /**
   * Top-level He tree for running, returned by getHeChecks for RUNNING and ERROR.
   */
  private CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader > cmuIoHeErrorsRunning;

  /**
   * Obtained in initialize from the CMU_RZ_DISABLED_T_SENOSR key. Its cmuRzRsTempDisabled result
   * decides whether the RS temperature groups are part of the trees.
   */
  private DisabledTempSensor disabledTSensor;
  /**
   * Remembers the disabled flag from the previous setCheckedErrors pass, so the trees are rewired
   * and printed only when the flag changes.
   */
  boolean lastCmuRsTempDisabled;

  // Sensor states
  private SimpleEnumParameter hePressureState;
  /**
   * Published RS sensor state, readable only and not stored across restarts. Its labels line up
   * with the four SensorState values used in setSensorStates. It starts at NO_ADAPTER_CONNECTION
   * and keeps that value until the first loop call writes it.
   */
  private SimpleEnumParameter magRsTempState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value,
                                                                       0,
                                                                       3,
                                                                       new String[] { "ok",
                                                                                      "no conn.",
                                                                                      "no sensor",
                                                                                      "n.a." },
                                                                       Parameter.ParameterStorageClass.VOLATILE,
                                                                       "",
                                                                       Parameter.ParameterAccessLevel.PAR_READ_ONLY);

  /**
   * Only registers parameters; no error objects exist yet. Every key registered here that
   * initialize looks up must be spelled identically in both places, or the lookup in initialize
   * will not find it.
   */
  public CmuRzIoBdChecks(Configuration config)
  {
    // The parent constructor receives the same Configuration before any parameter is added here.
    super(config);

    // Passes the ordinal of the Sensors enum constant, so reordering that enum changes the value
    // given to the log header.
    magRsTempState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                    CmuGuiGroupDefinitions.Sensors.CMU_PT100_TEMPERATURE0_STATE.ordinal());
    // Registers the field initialised at declaration; hePressureState below is instead built here
    // in the constructor, with the same arguments.
    config.addParameter("CMU_PT100_TEMPERATURE0_STATE", magRsTempState, "CMU Mag RS temp. sensor state", "");

    // Same four labels and starting value as magRsTempState, so both states read
    // NO_ADAPTER_CONNECTION until setSensorStates first runs.
    hePressureState = new SimpleEnumParameter(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value,
                                              0,
                                              3,
                                              new String[] { "ok",
                                                             "no conn.",
                                                             "no sensor",
                                                             "n.a." },
                                              Parameter.ParameterStorageClass.VOLATILE,
                                              "",
                                              Parameter.ParameterAccessLevel.PAR_READ_ONLY);
    hePressureState.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                     CmuGuiGroupDefinitions.Sensors.CMU_HE_PRESSURE_STATE.ordinal());
    // Registered under CMU_HE_PRESSURE_STATE; setSensorStates is its only writer in this class.
    config.addParameter("CMU_HE_PRESSURE_STATE", hePressureState, "He pressure sensor state", "");

    // Connection-missing timeout, first value 120 and unit "s". onBfbFirmwareDownload raises
    // anything below 60 up to 60 for its temporary timeout.
    cmuConnectionMissingTimeout = new SimpleInt32Parameter(120,
                                                           0,
                                                           1000,
                                                           1,
                                                           Parameter.ParameterStorageClass.NON_VOLATILE,
                                                           "",
                                                           Parameter.ParameterAccessLevel.PAR_PROTECTED);
    // Unlike the two state enums, the supervision parameters are registered with EVENT_LOGGED as
    // their log type.
    cmuConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                 CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_CMU_CONNECTION_MISSING_TIMEOUT.ordinal(),
                                                 Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_CMU_CONNECTION_MISSING_TIMEOUT", cmuConnectionMissingTimeout, "CMU connection timeout", "s");

    // Held only as a local; after addParameter the Configuration is the sole holder, and
    // initialize retrieves it by the key CMU_RZ_TEMPERATURE0_LIMIT_MIN and casts it back to
    // FloatParameter.
    FloatParameter temperatureLimitMin = new SimpleFloatParameter(60.0f,
                                                                  0.0f,
                                                                  1000.0f,
                                                                  0.1f,
                                                                  Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                  ".1",
                                                                  Parameter.ParameterAccessLevel.PAR_PROTECTED);
    temperatureLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                         CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE0_LIMIT_MIN.ordinal(),
                                         Parameter.ParameterLogType.EVENT_LOGGED);
    // The unit is K. With the first values 60 and 110 below, a reading of 80 K lies between the
    // minimum and maximum limits.
    config.addParameter("CMU_RZ_TEMPERATURE0_LIMIT_MIN", temperatureLimitMin, "CMU Mag RS temp. min.", "K");

    // Seconds timeout for the minimum-temperature error; the value 20 recurs for most of the
    // shorter timeouts in this constructor.
    temperatureBelowLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    temperatureBelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                  CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE0_LIMIT_MIN_TIMEOUT.ordinal(),
                                                  Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_TEMPERATURE0_LIMIT_MIN_TIMEOUT", temperatureBelowLimitTimeout, "CMU Mag RS temp. min. timeout", "s");

    // Maximum limit, read by both errorTemperatureAboveLimit and
    // errorTemperatureAboveLimitCooldownTimeout, so changing it moves the threshold in both the
    // running and the cooldown tree.
    FloatParameter temperatureLimitMax = new SimpleFloatParameter(110.0f,
                                                                  0.0f,
                                                                  1000.0f,
                                                                  0.1f,
                                                                  Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                  ".1",
                                                                  Parameter.ParameterAccessLevel.PAR_PROTECTED);
    temperatureLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                         CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE0_LIMIT_MAX.ordinal(),
                                         Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_TEMPERATURE0_LIMIT_MAX", temperatureLimitMax, "CMU Mag RS temp. max.", "K");

    temperatureAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    temperatureAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                  CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT.ordinal(),
                                                  Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT", temperatureAboveLimitTimeout, "CMU Mag RS temp. max. timeout", "s");

    // Hours value for the RS cooldown timeout (first value 72). Its range of up to 100000 matches
    // the He cooldown timeout registered later.
    temperatureAboveLimitTimeoutCooldown = new SimpleInt32Parameter(72,
                                                                    0,
                                                                    100000,
                                                                    1,
                                                                    Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                    "",
                                                                    Parameter.ParameterAccessLevel.PAR_PROTECTED);
    temperatureAboveLimitTimeoutCooldown.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                          CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT_COOLDOWN.ordinal(),
                                                          Parameter.ParameterLogType.EVENT_LOGGED);
    // The configuration key says HOURS, while the log header constant is
    // CMU_RZ_TEMPERATURE0_LIMIT_MAX_TIMEOUT_COOLDOWN; searches for this parameter need both names.
    config.addParameter("CMU_RZ_RS_COOLDOWN_TIMEOUT_HOURS", temperatureAboveLimitTimeoutCooldown, "Rs cooldown timeout", "h");

    temperatureSensorMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    temperatureSensorMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                     CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_TEMPERATURE0_MISSING_TIMEOUT.ordinal(),
                                                     Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_TEMPERATURE_SENSOR_MISSING_TIMEOUT", temperatureSensorMissingTimeout, "CMU Mag RS temp. missing timeout", "s");

    // Heater power is handled in mW. With first values 50 and 1000, a reading of 500 mW sits
    // between both heater limits.
    FloatParameter heaterPowerLimitMin = new SimpleFloatParameter(50.0f,
                                                                  0.0f,
                                                                  10000.0f,
                                                                  1.0f,
                                                                  Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                  ".0",
                                                                  Parameter.ParameterAccessLevel.PAR_PROTECTED);
    heaterPowerLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                         CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEATER_POWER_LIMIT_MIN.ordinal(),
                                         Parameter.ParameterLogType.EVENT_LOGGED);
    // The minimum limit is read only by errorHeaterPowerBelowLimit, which appears only in the
    // running He tree, so it has no effect during cooldown.
    config.addParameter("CMU_RZ_HEATER_POWER_LIMIT_MIN", heaterPowerLimitMin, "Heater power min.", "mW");

    // The range reaches 60000, the widest seconds range registered here.
    heaterPowerBelowLimitTimeout = new SimpleInt32Parameter(20,
                                                            0,
                                                            60000,
                                                            1,
                                                            Parameter.ParameterStorageClass.NON_VOLATILE,
                                                            "",
                                                            Parameter.ParameterAccessLevel.PAR_PROTECTED);
    heaterPowerBelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                  CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEATER_POWER_LIMIT_MIN_TIMEOUT.ordinal(),
                                                  Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HEATER_POWER_LIMIT_MIN_TIMEOUT", heaterPowerBelowLimitTimeout, "Heater power min. timeout", "s");

    // The maximum limit serves errorHeaterPowerAboveLimit, which is added to both the cooldown and
    // the running heater vectors.
    FloatParameter heaterPowerLimitMax = new SimpleFloatParameter(1000.0f,
                                                                  0.0f,
                                                                  10000.0f,
                                                                  1.0f,
                                                                  Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                  ".0",
                                                                  Parameter.ParameterAccessLevel.PAR_PROTECTED);
    heaterPowerLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                         CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEATER_POWER_LIMIT_MAX.ordinal(),
                                         Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HEATER_POWER_LIMIT_MAX", heaterPowerLimitMax, "Heater power max.", "mW");

    heaterPowerAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 10000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    heaterPowerAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                  CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEATER_POWER_LIMIT_MAX_TIMEOUT.ordinal(),
                                                  Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HEATER_POWER_LIMIT_MAX_TIMEOUT", heaterPowerAboveLimitTimeout, "Heater power max. timeout", "s");

    // Short timeout for the He-state sensor-missing error; the separate Off timeout below is
    // registered with 900.
    hePressureSensorMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureSensorMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                    CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_MISSING_TIMEOUT.ordinal(),
                                                    Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT", hePressureSensorMissingTimeout, "He pressure sensor missing timeout", "s");

    // Feeds errorPressureSensorMissingOff, the system-stopping variant of the same sensor check.
    hePressureSensorMissingTimeoutOff = new SimpleInt32Parameter(900, 0, 10000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureSensorMissingTimeoutOff.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                       CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_MISSING_TIMEOUT_OFF.ordinal(),
                                                       Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_MISSING_TIMEOUT_OFF", hePressureSensorMissingTimeoutOff, "He pressure sensor missing timeout off", "s");

    // Lowest pressure limit (first value 926.1 mbar), below the normal minimum of 956.1 and the
    // maximum of 1096.1. A reading of 940 mbar is under the normal minimum but above this one, so
    // under GREATER_EQUAL only errorHePressureBelowLimit's comparison is unmet.
    FloatParameter hePressureLimitMinOff = new SimpleFloatParameter(926.1f,
                                                                    0.0f,
                                                                    2000.0f,
                                                                    1.0f,
                                                                    Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                    ".0",
                                                                    Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureLimitMinOff.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                           CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MIN_OFF.ordinal(),
                                           Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF", hePressureLimitMinOff, "He pressure min. off", "mbar");

    // Timeout for the lowest-limit error, which targets RzSystemState.STOPPED instead of the He
    // state.
    hePressureBelowLimitTimeoutOff = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureBelowLimitTimeoutOff.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                    CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MIN_OFF_TIMEOUT.ordinal(),
                                                    Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF_TIMEOUT", hePressureBelowLimitTimeoutOff, "He pressure min. off timeout", "s");

    // Normal minimum pressure, fetched by name in initialize for errorHePressureBelowLimit.
    FloatParameter hePressureLimitMin = new SimpleFloatParameter(956.1f,
                                                                 0.0f,
                                                                 2000.0f,
                                                                 1.0f,
                                                                 Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                 ".0",
                                                                 Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureLimitMin.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                        CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MIN.ordinal(),
                                        Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN", hePressureLimitMin, "He pressure min.", "mbar");

    // Its first value of 30 differs from the 20 used by the matching Off and maximum timeouts.
    hePressureBelowLimitTimeout = new SimpleInt32Parameter(30, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureBelowLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                 CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MIN_TIMEOUT.ordinal(),
                                                 Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN_TIMEOUT", hePressureBelowLimitTimeout, "He pressure min. timeout", "s");

    // Maximum pressure, shared by three errors in initialize: the running one, the cooldown
    // OK-severity one and the hours-based cooldown timeout one.
    FloatParameter hePressureLimitMax = new SimpleFloatParameter(1096.1f,
                                                                 0.0f,
                                                                 2000.0f,
                                                                 1.0f,
                                                                 Parameter.ParameterStorageClass.NON_VOLATILE,
                                                                 ".0",
                                                                 Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureLimitMax.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                        CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MAX.ordinal(),
                                        Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_LIMIT_MAX", hePressureLimitMax, "He pressure max.", "mbar");

    hePressureAboveLimitTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureAboveLimitTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                 CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MAX_TIMEOUT.ordinal(),
                                                 Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_PRESSURE_LIMIT_MAX_TIMEOUT", hePressureAboveLimitTimeout, "He pressure max. timeout", "s");

    // Hours-based He cooldown timeout, registered with unit "h" and consumed only by
    // errorPressureAboveLimitCooldownTimeout.
    hePressureAboveLimitTimeoutCooldown = new SimpleInt32Parameter(24, 0, 100000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    hePressureAboveLimitTimeoutCooldown.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(),
                                                         CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_HEPRESSURE_LIMIT_MAX_TIMEOUT_COOLDOWN.ordinal(),
                                                         Parameter.ParameterLogType.EVENT_LOGGED);
    config.addParameter("CMU_RZ_HE_COOLDOWN_TIMEOUT_HOURS", hePressureAboveLimitTimeoutCooldown, "He cooldown timeout", "h");
  }

  /**
   * Builds every error object and the four trees, then forces setCheckedErrors once. It casts
   * lookups for keys this class does not register (CMU_IO_BOARD_AVAILABLE, CMU_PT100_TEMPERATURE0,
   * CMU_HE_PRESSURE, CMU_CONTROLLER1_HEATER_TOTAL_MW and the disabled-sensor key), so the
   * Configuration must already hold them under the cast types; a wrong type throws
   * ClassCastException.
   */
  @Override
  public void initialize(Configuration config)
  {
    // Disabled temp sensors feature
    disabledTSensor = (DisabledTempSensor)config.getParameter("CMU_RZ_DISABLED_T_SENOSR");

    // Communication
    errorCmuConnectionMissing = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleBooleanCheck((BooleanParameter)config.getParameter("CMU_IO_BOARD_AVAILABLE")),
                                                                new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                              CmuAction.RzEmailHeader.NO_CMU_CONN,
                                                                              CmuIoLedColor.LED_RED,
                                                                              CmuIoLedColor.LED_GREEN,
                                                                              CmuIoLedColor.LED_GREEN,
                                                                              true,
                                                                              new RzCompoundState(CmuPublicDefinitions.RzSystemState.STOPPED)),
                                                                              cmuConnectionMissingTimeout,
                                                                              "CMU connection missing",
                                                                              CmuPublicDefinitions.RzError.ERROR_CMU_CONNECTION_MISSING.value);

    // CMU RS temperature sensor
    errorTemperatureSensorMissing = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                                                 ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                                                                           new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM,
                                                                                         CmuAction.RzEmailHeader.CALL_BRUKER,
                                                                                         CmuIoLedColor.LED_YELLOW,
                                                                                         CmuIoLedColor.LED_GREEN,
                                                                                         CmuIoLedColor.LED_GREEN,
                                                                                         false,
                                                                                         new RzCompoundState(CmuPublicDefinitions.RzRsState.RUNNING)),
                                                                           temperatureSensorMissingTimeout,
                                                                           "CMU Mag RS temperature sensor missing",
                                                                           CmuPublicDefinitions.RzError.WARNING_TEMP_SENSOR_MISSING.value);

    // Checks the temperature reading with GREATER_EQUAL against the registered minimum and an
    // extra 1.0f; the temperature checks use 1.0f, while pressure and heater checks use 0.5f.
    errorTemperatureBelowLimit = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                                            ErrorCheckIfc.OkOperation.GREATER_EQUAL,
                                                                                            (FloatParameter)config.getParameter("CMU_RZ_TEMPERATURE0_LIMIT_MIN"),
                                                                                            1.0f),
                                                                      new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                    CmuAction.RzEmailHeader.CALL_BRUKER,
                                                                                    CmuIoLedColor.LED_RED,
                                                                                    CmuIoLedColor.LED_GREEN,
                                                                                    CmuIoLedColor.LED_GREEN,
                                                                                    true,
                                                                                    new RzCompoundState(CmuPublicDefinitions.RzRsState.ERROR)),
                                                                      temperatureBelowLimitTimeout,
                                                                      "CMU Mag RS temperature below limit",
                                                                      CmuPublicDefinitions.RzError.ERROR_TEMP_TOO_LOW.value);

    // SMALLER_EQUAL against the maximum. This error is only placed in the running RS vector, at
    // its last position.
    errorTemperatureAboveLimit = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                                            ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                                                                                            (FloatParameter)config.getParameter("CMU_RZ_TEMPERATURE0_LIMIT_MAX"),
                                                                                            1.0f),
                                                                       new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                     CmuAction.RzEmailHeader.CALL_BRUKER,
                                                                                     CmuIoLedColor.LED_RED,
                                                                                     CmuIoLedColor.LED_GREEN,
                                                                                     CmuIoLedColor.LED_GREEN,
                                                                                     true,
                                                                                     new RzCompoundState(CmuPublicDefinitions.RzRsState.ERROR)),
                                                                       temperatureAboveLimitTimeout,
                                                                       "CMU Mag RS temperature above limit",
                                                                       CmuPublicDefinitions.RzError.ERROR_TEMP_TOO_HIGH.value);

    // Differs from errorTemperatureAboveLimit only in the hours timeout parameter, the extra 3600
    // argument and its message; it keeps the same error code ERROR_TEMP_TOO_HIGH.
    errorTemperatureAboveLimitCooldownTimeout = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_PT100_TEMPERATURE0"),
                                                                                                    ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                                                                                                    (FloatParameter)config.getParameter("CMU_RZ_TEMPERATURE0_LIMIT_MAX"),
                                                                                                    1.0f),
                                                                              new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                            CmuAction.RzEmailHeader.CALL_BRUKER,
                                                                                            CmuIoLedColor.LED_RED,
                                                                                            CmuIoLedColor.LED_GREEN,
                                                                                            CmuIoLedColor.LED_GREEN,
                                                                                            true,
                                                                                            new RzCompoundState(CmuPublicDefinitions.RzRsState.ERROR)),
                                                                              temperatureAboveLimitTimeoutCooldown,
                                                                              3600,
                                                                              "Cooldown timeout, CMU Mag RS temperature still above limit",
                                                                              CmuPublicDefinitions.RzError.ERROR_TEMP_TOO_HIGH.value);

    // He pressure
    errorPressureSensorMissing = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
                                                               ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.RzEmailHeader.HE_P_MISSING,
                                                                       CmuIoLedColor.LED_RED,
                                                                       CmuIoLedColor.LED_GREEN,
                                                                       CmuIoLedColor.LED_GREEN,
                                                                       true,
                                                                       new RzCompoundState(CmuPublicDefinitions.RzHeState.ERROR)),
                                                         hePressureSensorMissingTimeout,
                                                         "Helium pressure sensor missing",
                                                         CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_MISSING.value);

    // Built with a false flag and header RZ_OFF, stopping the system rather than setting the He
    // state.
    errorPressureSensorMissingOff = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
        ErrorCheckIfc.OkOperation.ORDINARY_NUMBER),
                                                            new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                          CmuAction.RzEmailHeader.RZ_OFF,
                                                                          CmuIoLedColor.LED_RED,
                                                                          CmuIoLedColor.LED_GREEN,
                                                                          CmuIoLedColor.LED_GREEN,
                                                                          false,
                                                                          new RzCompoundState(CmuPublicDefinitions.RzSystemState.STOPPED)),
                                                            hePressureSensorMissingTimeoutOff,
                                                            "Helium pressure sensor missing too long",
                                                            CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_MISSING.value); // No new error code

    // GREATER_EQUAL against the normal minimum, leading to RzHeState.ERROR with header
    // CALL_BRUKER.
    errorHePressureBelowLimit = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
                                                                                           ErrorCheckIfc.OkOperation.GREATER_EQUAL,
                                                                                           (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN"),
                                                                                           0.5f),
                                                                     new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                   CmuAction.RzEmailHeader.CALL_BRUKER,
                                                                                   CmuIoLedColor.LED_RED,
                                                                                   CmuIoLedColor.LED_GREEN,
                                                                                   CmuIoLedColor.LED_GREEN,
                                                                                   true,
                                                                                   new RzCompoundState(CmuPublicDefinitions.RzHeState.ERROR)),
                                                                     hePressureBelowLimitTimeout,
                                                                     "Helium pressure below limit",
                                                                     CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_LOW.value);

    // Same comparison against the lower Off limit, leading to RzSystemState.STOPPED; it is added
    // to hePressureBelowLimitErrors before errorHePressureBelowLimit.
    errorHePressureBelowLimitOff = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
                                                                                              ErrorCheckIfc.OkOperation.GREATER_EQUAL,
                                                                                              (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF"),
                                                                                              0.5f),
                                                                        new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                      CmuAction.RzEmailHeader.RZ_OFF,
                                                                                      CmuIoLedColor.LED_RED,
                                                                                      CmuIoLedColor.LED_GREEN,
                                                                                      CmuIoLedColor.LED_GREEN,
                                                                                      true,
                                                                                      new RzCompoundState(CmuPublicDefinitions.RzSystemState.STOPPED)),
                                                                        hePressureBelowLimitTimeoutOff,
                                                                        "Helium pressure below lowest limit",
                                                                        CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_TOO_LOW.value);

    // Running-only maximum-pressure error; the cooldown tree uses the two errors below instead.
    errorHePressureAboveLimit = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
                                                                                           ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                                                                                           (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MAX"),
                                                                                           0.5f),
                                                                     new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                   CmuAction.RzEmailHeader.HE_P_TOO_HIGH,
                                                                                   CmuIoLedColor.LED_RED,
                                                                                   CmuIoLedColor.LED_GREEN,
                                                                                   CmuIoLedColor.LED_GREEN,
                                                                                   true,
                                                                                   new RzCompoundState(CmuPublicDefinitions.RzHeState.ERROR)),
                                                                     hePressureAboveLimitTimeout,
                                                                     "Helium pressure above limit",
                                                                     CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_TOO_HIGH.value);

    // Same comparison and timeout parameter as errorHePressureAboveLimit, but its CmuAction uses
    // the constructor form without an email header and sets no target state.
    errorHePressureAboveLimitCooldown = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
                                                                                                  ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                                                                                                  (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MAX"),
                                                                                                  0.5f),
                                                                            new CmuAction(CmuAction.SeverityLevel.OK,
                                                                                          CmuIoLedColor.LED_YELLOW,
                                                                                          CmuIoLedColor.LED_GREEN,
                                                                                          CmuIoLedColor.LED_GREEN,
                                                                                          false,
                                                                                          new RzCompoundState()),
                                                                            hePressureAboveLimitTimeout,
                                                                            "He pressure above limit (cooldown)",
                                                                            CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_TOO_HIGH.value);

    // The escalated cooldown variant, reusing the HE_P_TOO_HIGH header and error code of the
    // running maximum-pressure error.
    errorPressureAboveLimitCooldownTimeout = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_HE_PRESSURE"),
                                                                                                      ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                                                                                                      (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MAX"),
                                                                                                      0.5f),
                                                                                new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                                              CmuAction.RzEmailHeader.HE_P_TOO_HIGH,
                                                                                              CmuIoLedColor.LED_RED,
                                                                                              CmuIoLedColor.LED_GREEN,
                                                                                              CmuIoLedColor.LED_GREEN,
                                                                                              true,
                                                                                              new RzCompoundState(CmuPublicDefinitions.RzHeState.ERROR)),
                                                                                hePressureAboveLimitTimeoutCooldown,
                                                                                3600,
                                                                                "Cooldown timeout, Helium pressure still above limit",
                                                                                CmuPublicDefinitions.RzError.ERROR_HE_PRESSURE_TOO_HIGH.value);

    // Heater power
    errorHeaterPowerBelowLimit = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_CONTROLLER1_HEATER_TOTAL_MW"),
                                                                               ErrorCheckIfc.OkOperation.GREATER_EQUAL,
                                                                               (FloatParameter)config.getParameter("CMU_RZ_HEATER_POWER_LIMIT_MIN"),
                                                                               0.5f),
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.RzEmailHeader.HEATER_P_LOW,
                                                                       CmuIoLedColor.LED_RED,
                                                                       CmuIoLedColor.LED_GREEN,
                                                                       CmuIoLedColor.LED_GREEN,
                                                                       true,
                                                                       new RzCompoundState(CmuPublicDefinitions.RzHeState.ERROR)),
                                                         heaterPowerBelowLimitTimeout,
                                                         "Heater power below limit",
                                                         CmuPublicDefinitions.RzError.ERROR_HEATER_POWER_TOO_LOW.value);

    // Heater maximum error; its action sets RzHeState.ERROR like the pressure errors, which is why
    // it lives in the He trees.
    errorHeaterPowerAboveLimit = new CmuError<RzCompoundState, CmuAction.RzEmailHeader >(new SimpleFloatCheck((FloatParameter)config.getParameter("CMU_CONTROLLER1_HEATER_TOTAL_MW"),
                                                                               ErrorCheckIfc.OkOperation.SMALLER_EQUAL,
                                                                               (FloatParameter)config.getParameter("CMU_RZ_HEATER_POWER_LIMIT_MAX"),
                                                                               0.5f),
                                                         new CmuAction(CmuAction.SeverityLevel.PROBLEM,
                                                                       CmuAction.RzEmailHeader.HEATER_P_HIGH,
                                                                       CmuIoLedColor.LED_RED,
                                                                       CmuIoLedColor.LED_GREEN,
                                                                       CmuIoLedColor.LED_GREEN,
                                                                       true,
                                                                       new RzCompoundState(CmuPublicDefinitions.RzHeState.ERROR)),
                                                         heaterPowerAboveLimitTimeout,
                                                         "Heater power above limit",
                                                         CmuPublicDefinitions.RzError.ERROR_HEATER_POWER_TOO_HIGH.value);

    // Temp sensor issues with RS checks
    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioTempErrorPriorityVectorCooldown = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Order matters here: the vector order is what CmuDependentError receives, with sensor-missing
    // first, then the minimum check, then the cooldown-specific maximum check.
    ioTempErrorPriorityVectorCooldown.add(errorTemperatureSensorMissing);
    ioTempErrorPriorityVectorCooldown.add(errorTemperatureBelowLimit);
    ioTempErrorPriorityVectorCooldown.add(errorTemperatureAboveLimitCooldownTimeout);
    // The three temperature errors become one dependent group, then wrapped in a set so
    // setCheckedErrors can detach the whole group at once.
    cmuRsTempErrorsCooldown = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioTempErrorPriorityVectorCooldown);
    // The set starts out holding the group, so the RS temperature checks are active until
    // setCheckedErrors removes them.
    cmuRsTempErrorsCooldownSet = new CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader >(cmuRsTempErrorsCooldown);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioTempErrorPriorityVectorRunning = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Same first two entries as the cooldown vector; only the third, the maximum check, differs
    // between the two states.
    ioTempErrorPriorityVectorRunning.add(errorTemperatureSensorMissing);
    ioTempErrorPriorityVectorRunning.add(errorTemperatureBelowLimit);
    ioTempErrorPriorityVectorRunning.add(errorTemperatureAboveLimit);
    cmuRsTempErrorsRunning = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioTempErrorPriorityVectorRunning);
    // Running wrapper set; setCheckedErrors toggles it in step with the cooldown set.
    cmuRsTempErrorsRunningSet = new CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader >(cmuRsTempErrorsRunning);

    // Put everything together
    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioRsErrorPriorityVectorCooldown = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Connection-missing goes first, ahead of the temperature set, so it leads the RS cooldown
    // tree.
    ioRsErrorPriorityVectorCooldown.add(errorCmuConnectionMissing);
    // The set is added, not cmuRsTempErrorsCooldown directly; that indirection is what lets
    // removing the group from the set take effect here.
    ioRsErrorPriorityVectorCooldown.add(cmuRsTempErrorsCooldownSet);
    cmuIoRsErrorsCooldown = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioRsErrorPriorityVectorCooldown);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > iorsErrorPriorityVectorRunning = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Running RS tree, built with the same shape as the cooldown one: connection first, then the
    // wrapper set.
    iorsErrorPriorityVectorRunning.add(errorCmuConnectionMissing);
    iorsErrorPriorityVectorRunning.add(cmuRsTempErrorsRunningSet);
    cmuIoRsErrorsRunning = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(iorsErrorPriorityVectorRunning);

    // Pressure checks in cooldown state
    CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader > hePressureAboveLimitErrorsCooldown = new CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader >();
    // Both maximum-pressure cooldown errors are grouped in one set, so this group occupies a
    // single slot in the pressure vector below.
    hePressureAboveLimitErrorsCooldown.add(errorPressureAboveLimitCooldownTimeout);
    hePressureAboveLimitErrorsCooldown.add(errorHePressureAboveLimitCooldown);

    // This below-limit set is built once and added to both the cooldown and the running pressure
    // vectors.
    CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader > hePressureBelowLimitErrors = new CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader >();
    hePressureBelowLimitErrors.add(errorHePressureBelowLimitOff); // Stop rz
    // The normal-minimum error follows the Off variant in the set.
    hePressureBelowLimitErrors.add(errorHePressureBelowLimit);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioHePressureErrorPriorityVectorCooldown = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Sensor-missing heads the cooldown pressure vector, followed by the maximum set and the
    // minimum set.
    ioHePressureErrorPriorityVectorCooldown.add(errorPressureSensorMissing);
    ioHePressureErrorPriorityVectorCooldown.add(hePressureAboveLimitErrorsCooldown);
    ioHePressureErrorPriorityVectorCooldown.add(hePressureBelowLimitErrors);
    // Kept as a local; it is reachable only through heErrorsCooldown and cmuIoHeErrorsCooldown.
    CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> cmuIoHePressureErrorsCooldown = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioHePressureErrorPriorityVectorCooldown);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioHpErrorPriorityVectorCooldown = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // During cooldown only the heater maximum is supervised; errorHeaterPowerBelowLimit is not
    // added here.
    ioHpErrorPriorityVectorCooldown.add(errorHeaterPowerAboveLimit);
    CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> cmuIoHpErrorsCooldown = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioHpErrorPriorityVectorCooldown);

    // Put everything together
    CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> heErrorsCooldown = new CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader >();
    // The long-timeout sensor-missing error is a direct member of this set, beside the pressure
    // and heater groups rather than inside the pressure vector.
    heErrorsCooldown.add(errorPressureSensorMissingOff);
    heErrorsCooldown.add(cmuIoHePressureErrorsCooldown);
    // Pressure and heater groups share one set, so neither dependent error is ordered before the
    // other in this tree.
    heErrorsCooldown.add(cmuIoHpErrorsCooldown);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioHeErrorPriorityVectorCooldown = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // As in the RS trees, connection-missing is the first entry of the He cooldown tree.
    ioHeErrorPriorityVectorCooldown.add(errorCmuConnectionMissing);
    ioHeErrorPriorityVectorCooldown.add(heErrorsCooldown);
    // Stored in a field so getCooldownHeChecks can return it; the inner groups exist only through
    // this reference.
    cmuIoHeErrorsCooldown = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioHeErrorPriorityVectorCooldown);

    // Pressure checks in running state
    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioHePressunreErrorPriorityVectorRunning = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Running pressure vector: the single running maximum-pressure error replaces the cooldown
    // maximum set, and the shared minimum set follows.
    ioHePressunreErrorPriorityVectorRunning.add(errorPressureSensorMissing);
    ioHePressunreErrorPriorityVectorRunning.add(errorHePressureAboveLimit);
    ioHePressunreErrorPriorityVectorRunning.add(hePressureBelowLimitErrors);
    CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> cmuIoHePressureErrorsRunning = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioHePressunreErrorPriorityVectorRunning);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioHpErrorPriorityVectorRunning = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Running heater vector holds both the maximum and the minimum heater checks, the maximum
    // first.
    ioHpErrorPriorityVectorRunning.add(errorHeaterPowerAboveLimit);
    ioHpErrorPriorityVectorRunning.add(errorHeaterPowerBelowLimit);
    CmuDependentError<RzCompoundState, CmuAction.RzEmailHeader> cmuIoHpErrorsRunning = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioHpErrorPriorityVectorRunning);

    // Put everything together
    CmuErrorSet<RzCompoundState, CmuAction.RzEmailHeader> heErrorsRunning = new CmuErrorSet< RzCompoundState, CmuAction.RzEmailHeader >();
    // Same set layout as heErrorsCooldown, with the running pressure and heater groups swapped in.
    heErrorsRunning.add(errorPressureSensorMissingOff);
    heErrorsRunning.add(cmuIoHePressureErrorsRunning);
    heErrorsRunning.add(cmuIoHpErrorsRunning);

    Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > > ioHeErrorPriorityVectorRunning = new Vector< CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > >();
    // Connection-missing again comes first, ahead of the running He set.
    ioHeErrorPriorityVectorRunning.add(errorCmuConnectionMissing);
    ioHeErrorPriorityVectorRunning.add(heErrorsRunning);
    // Stored for getRunningHeChecks.
    cmuIoHeErrorsRunning = new CmuDependentError< RzCompoundState, CmuAction.RzEmailHeader >(ioHeErrorPriorityVectorRunning);

    // Seeding lastCmuRsTempDisabled with the current value means a non-forced call would see no
    // change, which is why the next call forces the update.
    lastCmuRsTempDisabled = disabledTSensor.cmuRzRsTempDisabled();

    // Forcing applies the current disabled flag to both wrapper sets and prints the RS check
    // listing once at startup, even when the flag has not changed.
    setCheckedErrors(true);
  }

  /**
   * @see ch.bruker.cmurz.logic.feature.checks.RzFeature#getRsChecks(ch.bruker.cmu.config.CmuPublicDefinitions.RzRsState)
   */
  @Override
  public CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getRsChecks(CmuPublicDefinitions.RzRsState state)
  {
    // Stays null for IDLE and for any state not listed in the switch, so callers receive null when
    // no checks apply.
    CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > errors = null;

    // Maps RS states onto two trees: COOLDOWN_ERROR uses the cooldown tree, and ERROR uses the
    // running tree.
    switch (state)
    {
    // IDLE returns null without printing; only an unlisted state is reported.
    case IDLE:
      break;
    case COOLDOWN:
    case COOLDOWN_ERROR:
      errors = getCooldownRsChecks();
      break;
    case RUNNING:
    case ERROR:
      errors = getRunningRsChecks();
      break;
    // A state not listed above is printed and still yields null rather than throwing.
    default:
      BUtil.println("CmuIoBdChecks.getRsChecks(): undefined state: " + state);
      break;
    }

    return errors;
  }

  /**
   * @see ch.bruker.cmurz.logic.feature.checks.RzFeature#getHeChecks(ch.bruker.cmu.config.CmuPublicDefinitions.RzHeState)
   */
  @Override
  public CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getHeChecks(CmuPublicDefinitions.RzHeState state)
  {
    // Same mapping as getRsChecks, but over RzHeState and the He trees, with the same null result
    // for IDLE and unlisted states.
    CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > errors = null;

    // COOLDOWN and COOLDOWN_ERROR select the cooldown He tree; RUNNING and ERROR select the
    // running one.
    switch (state)
    {
    case IDLE:
      break;
    case COOLDOWN:
    case COOLDOWN_ERROR:
      errors = getCooldownHeChecks();
      break;
    case RUNNING:
    case ERROR:
      errors = getRunningHeChecks();
      break;
    // Unlisted He states are printed and return null.
    default:
      BUtil.println("CmuIoBdChecks.getHeChecks(): undefined state: " + state);
      break;
    }

    return errors;
  }

  /**
   * @see ch.bruker.cmurz.logic.feature.checks.RzFeature#getSystemChecks(ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState)
   */
  @Override
  public CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getSystemChecks(CmuPublicDefinitions.RzSystemState state)
  {
    // This class supplies no system-level tree; errors that target RzSystemState.STOPPED are
    // reached through the RS and He trees instead.
    return null;
  }

  /**
   * Check conditions for cooldown.
   * @return device the checks for the device within the cooldown state
   */
  private CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getCooldownRsChecks()
  {
    // Returns the field set in initialize, so calling it earlier yields null.
    return cmuIoRsErrorsCooldown;
  }

  /**
   * Check conditions for running.
   * @return a device the checks for the device within the running state
   */
  private CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getRunningRsChecks()
  {
    // Returns the running RS tree, whose temperature group may be detached by setCheckedErrors.
    return cmuIoRsErrorsRunning;
  }

  /**
   * Cooldown He tree, containing the connection check, the long-timeout sensor check, the pressure
   * group and the heater maximum check.
   */
  private CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getCooldownHeChecks()
  {
    return cmuIoHeErrorsCooldown;
  }

  /**
   * Running He tree, which differs from the cooldown one by its pressure maximum handling and its
   * additional heater minimum check.
   */
  private CmuErrorIfc< RzCompoundState, CmuAction.RzEmailHeader > getRunningHeChecks()
  {
    return cmuIoHeErrorsRunning;
  }

  /**
   * Reports the connection-missing error's problem status through hasProblemIndependentOfCheck,
   * the same query setSensorStates uses. Calling it before initialize throws NullPointerException
   * because the field is still null.
   */
  public boolean cmuConnectionMissing()
  {
    return errorCmuConnectionMissing.hasProblemIndependentOfCheck();
  }

  /**
   * @see ch.bruker.cmurz.logic.feature.checks.RzFeature#loop()
   */
  @Override
  public void loop()
  {
    // Reconciles the disabled-sensor flag first and refreshes the published states second; the
    // non-forced call only rewires when the flag has changed since the last pass.
    setCheckedErrors(false);
    setSensorStates();
  }

  /**
   * Writes both state enums on every call. A missing connection overrides both sensor states;
   * otherwise each sensor state follows its own sensor-missing error.
   */
  private void setSensorStates()
  {
    // When the connection is missing, both states become NO_ADAPTER_CONNECTION and the
    // sensor-missing errors are not consulted.
    if (errorCmuConnectionMissing.hasProblemIndependentOfCheck())
    {
      magRsTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
      hePressureState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_ADAPTER_CONNECTION.value);
    }
    else
    {
      // For example, with the connection present and the temperature sensor-missing error
      // reporting a problem, magRsTempState becomes NO_SENSOR_CONNECTION while hePressureState is
      // still decided separately below.
      if (errorTemperatureSensorMissing.hasProblemIndependentOfCheck())
      {
        magRsTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
      }
      else
      {
        magRsTempState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
      }

      // Pressure state is decided independently of the temperature result, so the two states can
      // differ.
      if (errorPressureSensorMissing.hasProblemIndependentOfCheck())
      {
        hePressureState.setValueAndUpdate(CmuPublicDefinitions.SensorState.NO_SENSOR_CONNECTION.value);
      }
      else
      {
        hePressureState.setValueAndUpdate(CmuPublicDefinitions.SensorState.OK.value);
      }
    }
  }

  /**
   * Attaches or detaches the RS temperature groups according to DisabledTempSensor. With force
   * false, this happens only when the flag differs from lastCmuRsTempDisabled.
   */
  private void setCheckedErrors(boolean force)
  {
    // Read fresh on each call, so a change to the disabled-sensor setting takes effect at the next
    // loop.
    boolean cmuRsTempDisabled = disabledTSensor.cmuRzRsTempDisabled();

    // For example, if the flag was false and now reads true, the condition holds and the groups
    // are removed; on the next loop both values are true and nothing is done.
    if (cmuRsTempDisabled != lastCmuRsTempDisabled || force)
    {
      BUtil.println("CMU Rz Mag RS temp. sensor disabled: " + cmuRsTempDisabled);

      // Only the temperature groups leave the wrapper sets; errorCmuConnectionMissing stays in the
      // RS trees, so connection loss is still reported.
      if (cmuRsTempDisabled) // Ignore mag rs temp. sensor problems
      {
        cmuRsTempErrorsCooldownSet.remove(cmuRsTempErrorsCooldown);
        cmuRsTempErrorsRunningSet.remove(cmuRsTempErrorsRunning);
      }
      else
      {
        // Re-enabling puts the same group objects back into their wrapper sets, so no error
        // objects are rebuilt.
        cmuRsTempErrorsCooldownSet.add(cmuRsTempErrorsCooldown);
        cmuRsTempErrorsRunningSet.add(cmuRsTempErrorsRunning);
      }

      // Prints the resulting cooldown and running RS trees after each change; the He trees are not
      // printed because they are not affected.
      BUtil.println("Cmu io bd cooldown rs checks:");
      BUtil.print(cmuIoRsErrorsCooldown.printChecks(""));
      BUtil.println("Cmu io bd running rs checks:");
      BUtil.print(cmuIoRsErrorsRunning.printChecks(""));

      // Recorded last, so the next non-forced call compares against the state just applied.
      lastCmuRsTempDisabled = cmuRsTempDisabled;
    }
  }

  /**
   * @see ch.bruker.cmurz.logic.feature.checks.RzFeature#onBfbFirmwareDownload()
   */
  @Override
  public void onBfbFirmwareDownload()
  {
    // Raises the connection timeout to at least 60 for the temporary setting: a configured 120
    // stays 120, while 20 or 0 becomes 60.
    errorCmuConnectionMissing.setTemporaryTimeout(Math.max(cmuConnectionMissingTimeout.getValue(), 60));
  }

}
