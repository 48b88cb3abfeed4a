/*
 * Publishes, in a shared Configuration, the parameters that mirror three bus boards: an IO board
 * with temperature, pressure and external inputs, a button, heater PWM, buzzer and LEDs; a CCA
 * board with compressor water flow, temperatures, on state, command and flow LED; and an LN2 level
 * sensor. It also holds each board's node while the board is attached. The added methods store the
 * node, bind the BIS and firmware parameters and push the current output values. The removed
 * methods clear the node and reset readings to their NaN or false defaults. Telegram handlers
 * write values only while the matching connected flag is set, and they raise the availability
 * parameter on the first accepted telegram. Every public method is synchronized on this instance,
 * so attach, detach and reception never interleave.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.BfbFirmwareEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificRs232TunnelIfc;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessage;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorPropertyId;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorValue;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputState;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStateEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SensorValueFloatParameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.hal.JacBfbBisParameter;
import ch.bruker.jac.logic.BoardConnectedBooleanParameter;
import ch.bruker.util.com.ComDeviceEnum;

import java.util.TreeMap;

/**
 * Acts as both the IO board's input-state listener and the NodeHolderIfc that is passed as this to
 * the output parameters and to the compressor serial handler, so they can reach the boards through
 * the synchronized getters below.
 */
public final class HardwareAbstraction
  implements CmuIoInputStateEventHandlerIfc, NodeHolderIfc
{
  /**
   * Each node field is null until its added method runs and goes back to null on removal; the
   * getters return it as it stands.
   */
  private SpecificCmuIoNodeIfc specificCmuIoNodeIfc = null;
  private SpecificCmuCcaNodeIfc specificCmuCcaNodeIfc = null;
  private SpecificBfbSensorNodeIfc specificLn2SensorNodeIfc = null;
  /**
   * The compressor's serial line behind a CCA2 board.
   */
  private CompressorRs232ComHandler compressorComHandler;
  /**
   * The raw values of the CMU IO board's four external inputs (CMU-CF: the vacuum gauges).
   */
  private final SensorValueFloatParameter[] externalSensors = new SensorValueFloatParameter[4];
  /**
   * Writes the download progress of the CMU IO board's firmware.
   */
  private BfbFirmwareEventHandlerIfc cmuIoFirmwareProgressHandler;

  /**
   * BIS parameters are bound to a node in the added methods and unbound in the removed methods;
   * their value is read from the node once, at attach time.
   */
  private JacBfbBisParameter cmuIoBis;
  private JacBfbBisParameter cmuCcaBis;
  private JacBfbBisParameter ln2SensorBis;

  /** cmu io firmware parameter */
  private ch.bruker.jac.hal.BfbFirmwareParameter cmuIoFirmware;

  /** cmu temperature sensors */
  private SensorValueFloatParameter cmuTemperature0;
  private SensorValueFloatParameter cmuTemperature1;
  /** cmu N2 pressure sensor */
  private SensorValueFloatParameter cmuN2Pressure;
  /** cmu close loop He pressure sensor */
  private SensorValueFloatParameter cmuHePressure;
  /** mapping of external sensor curves */
  private ExternalSensorCurves externalSensorCurves;
  /** Cmu button signal */
  private SimpleBooleanParameter cmuButtonPushed;
  /** CMU buzzer */
  private CmuIoBuzzerParameter buzzerOn;
  /** external sensor type misused for HE curve selection*/
  private CmuIoExternalSensorTypeParameter externalSensorType;
  /** frequency of pwm to control the heaters, single value is used for all heaters */
  private CmuIoHeaterPwmFrequencyParameter heaterPwmFrequency;
  
  /** compressor on off control */
  private CcaCompressorCommandParameter compressorOnCommand;
  /** compressor on off state */
  private SimpleBooleanParameter compressorOnState;
  /** compressor flow led, true for alarm, false for none */
  private CcaCompressorWaterErrorLedParameter compressorFlowLed;
  /** compressor */
  private SensorValueFloatParameter compressorFlow;
  private SensorValueFloatParameter compressorTemp;
  private SensorValueFloatParameter compressorRoomTemp;
  private SimpleBooleanParameter compressorRoomTempAvailable;
  
  /** LN2 level sensor parameters */
  private SensorValueFloatParameter ln2LevelPercent;
  /** Board available parameters */
  private SimpleBooleanParameter cmuIoBoardAvailable;
  /**
   * Each connected flag gates the telegram handlers for its board. It is set by the added method,
   * whatever node was passed, and cleared by the removed method, unlike the availability
   * parameter, which turns true only when a telegram arrives.
   */
  private boolean cmuIoBoardConnected;
  private SimpleBooleanParameter cmuCcaAvailable;
  private boolean cmuCcaConnected;
  private SimpleBooleanParameter ln2SensorAvailable;
  private boolean ln2SensorConnected;
  
  /**
   * Builds every parameter and registers it under a fixed key, with display name, unit and log
   * group position. ExternalSensorCurves is set up last because it needs the already created
   * cmuHePressure parameter.
   */
  public HardwareAbstraction(Configuration config)
  {
    // *** node available parameter ***************************************************************************************
    BooleanParameter bsmsAvailable = new SimpleBooleanParameter(false, "available", "not available",
                                                                ParameterStorageClass.VOLATILE,
                                                                ParameterAccessLevel.PAR_READ_ONLY);
    // The configuration holds the only reference to this parameter; nothing in this class changes
    // it from false afterwards.
    config.addParameter("CMU_BSMS_AVAILABLE", bsmsAvailable, "BSMS available", "");

    // *** firmware *******************************************************************************************************
    cmuIoFirmware = new ch.bruker.jac.hal.BfbFirmwareParameter();
    cmuIoFirmware.setDisplayedNameAndUnit("Cmu Io Board Firmware", "");
    config.addParameter("CMU_IO_FIRMWARE", cmuIoFirmware);
    // The download progress is kept as a percentage from 0 to 100 in steps of 1 and is read-only
    // for users.
    SimpleFloatParameter cmuIoFirmwareProgress = new SimpleFloatParameter(0.0f, 0.0f, 100.0f, 1.0f,
                                                                          ParameterStorageClass.VOLATILE, "5.1",
                                                                          ParameterAccessLevel.PAR_READ_ONLY);
    cmuIoFirmwareProgress.setDisplayedNameAndUnit("Cmu Io Board Firmware Download Progress", "%");
    config.addParameter("CMU_IO_FIRMWARE_DOWNLOAD_PROGRESS", cmuIoFirmwareProgress);
    // The handler ignores the state and error reason and multiplies the progress by 100. A
    // reported 0.42, for example, shows as 42 in the 0 to 100 range.
    cmuIoFirmwareProgressHandler = (state, progress, errorReason) -> cmuIoFirmwareProgress.setValueAndUpdate(progress * 100);
    // *** bis *******************************************************************************************************
    cmuIoBis = new JacBfbBisParameter();
    cmuIoBis.setDisplayedNameAndUnit("Cmu Io Board Bis", "");
    config.addParameter("CMU_IO_BOARD_BIS", cmuIoBis);

    // *** temperature sensors ********************************************************************************************
    cmuTemperature0 = new SensorValueFloatParameter(Float.NaN, 0.0f, 400.0f, 0.1f,
                                                    ParameterStorageClass.VOLATILE, "5.1",
                                                    ParameterAccessLevel.PAR_READ_ONLY);
    // Starts as NaN, which is also its default, so the reading stays NaN until the first accepted
    // telegram and returns to NaN when the board is removed.
    cmuTemperature0.setDisplayedNameAndUnit(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0.getName(),
                                            CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0.getUnit());
    cmuTemperature0.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                     CmuGuiGroupDefinitions.Sensors.CMU_PT100_TEMPERATURE0.ordinal());
    cmuTemperature0.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_PT100_TEMPERATURE0", cmuTemperature0);

    // Set up like the first temperature sensor, with the same 0 to 400 range, NaN default and its
    // own log position.
    cmuTemperature1 = new SensorValueFloatParameter(Float.NaN, 0.0f, 400.0f, 0.1f,
                                                  ParameterStorageClass.VOLATILE, "5.1",
                                                  ParameterAccessLevel.PAR_READ_ONLY);
    cmuTemperature1.setDisplayedNameAndUnit(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1.getName(),
                                          CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1.getUnit());
    cmuTemperature1.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                   CmuGuiGroupDefinitions.Sensors.CMU_PT100_TEMPERATURE1.ordinal());
    cmuTemperature1.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_PT100_TEMPERATURE1", cmuTemperature1);
    
    // *** pressure sensors  **********************************************************************************************
    cmuN2Pressure = new SensorValueFloatParameter(Float.NaN, -250.0f, 250.0f, 0.1f,
                                                  ParameterStorageClass.VOLATILE, "5.1",
                                                  ParameterAccessLevel.PAR_READ_ONLY);
    // The range runs from -250 to 250, so negative readings are accepted.
    cmuN2Pressure.setDisplayedNameAndUnit(CmuIoInputStatePropertyId.N2_PRESSURE.getName(),
                                          CmuIoInputStatePropertyId.N2_PRESSURE.getUnit());
    cmuN2Pressure.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                   CmuGuiGroupDefinitions.Sensors.CMU_N2_PRESSURE.ordinal());
    cmuN2Pressure.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_N2PRESSURE", cmuN2Pressure);
    // cmuIoInputStateReceived never writes this parameter directly. It is registered in
    // externalSensorCurves at the end of the constructor and is fed from the raw first external
    // input through the selected sensor type.
    cmuHePressure = new SensorValueFloatParameter(Float.NaN, 0.0f, 2000.0f, 0.1f,
                                                  ParameterStorageClass.VOLATILE, "5.1",
                                                  ParameterAccessLevel.PAR_READ_ONLY);
    cmuHePressure.setDisplayedNameAndUnit("He Pressure, unfiltered", "mbar");
    cmuHePressure.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                   CmuGuiGroupDefinitions.Sensors.CMU_EXTERNAL_SENSOR_VALUE.ordinal());
    cmuHePressure.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_HE_PRESSURE_UNFILTERED", cmuHePressure);

    // *** misc cmu io  ***************************************************************************************************
    cmuButtonPushed = new SimpleBooleanParameter(false,
                                                 "yes", "no",
                                                 ParameterStorageClass.VOLATILE,
                                                 ParameterAccessLevel.PAR_READ_ONLY);
    // Read-only mirror of the button flag in each IO telegram; it is not reset when the board is
    // removed.
    cmuButtonPushed.setDisplayedNameAndUnit("Button pushed", "");
    cmuButtonPushed.setLogHeaderInfo(CmuGuiGroupDefinitions.MiscCmuIo.getGroupName(),
                                     CmuGuiGroupDefinitions.MiscCmuIo.CMU_BUTTON_PUSHED.ordinal());
    cmuButtonPushed.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_BUTTON_PUSHED", cmuButtonPushed);

    // *** heaters  *******************************************************************************************************
    // controller 0
    CmuIoPwmFloatParameter cmuPwmHeater0Boost = new CmuIoPwmFloatParameter(0.0f, 0.0f, 100.0f, 1.0f,
                                                                            ParameterStorageClass.VOLATILE, "5.1",
                                                                            ParameterAccessLevel.PAR_PRIVATE,
                                                                            CmuIoPwmPropertyId.CMU_PWM_HEATER0_1,
                                                                            this);
    // The heater PWM parameters are locals, reachable afterwards only through the configuration.
    // Each carries its PWM property id and this holder, so a change can be sent to the IO board
    // that is attached at that moment.
    cmuPwmHeater0Boost.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER0_1.getName() + " %",
                                               CmuIoPwmPropertyId.CMU_PWM_HEATER0_1.getUnit());
    cmuPwmHeater0Boost.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
                                        CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_1_PWM.ordinal());
    cmuPwmHeater0Boost.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_CONTROLLER0_HEATER1_PWM", cmuPwmHeater0Boost);

    // The regulation output of controller 0 is PWM property HEATER0_0, and the boost output is
    // HEATER0_1. The key suffixes HEATER0 and HEATER1 follow that index.
    CmuIoPwmFloatParameter cmuPwmHeater0Regulation = new CmuIoPwmFloatParameter(0.0f, 0.0f, 100.0f, 1.0f,
                                                                                ParameterStorageClass.VOLATILE, "5.1",
                                                                                ParameterAccessLevel.PAR_PRIVATE,
                                                                                CmuIoPwmPropertyId.CMU_PWM_HEATER0_0,
                                                                                this);
    cmuPwmHeater0Regulation.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER0_0.getName() + " %",
                                                    CmuIoPwmPropertyId.CMU_PWM_HEATER0_0.getUnit());
    cmuPwmHeater0Regulation.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller0.getGroupName(),
                                             CmuGuiGroupDefinitions.Controller0.CMU_CONTROLLER0_HEATER_0_PWM.ordinal());
    cmuPwmHeater0Regulation.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_CONTROLLER0_HEATER0_PWM", cmuPwmHeater0Regulation);

    // controller 1
    CmuIoPwmFloatParameter cmuPwmHeater1Boost = new CmuIoPwmFloatParameter(0.0f, 0.0f, 100.0f, 1.0f,
                                                                             ParameterStorageClass.VOLATILE, "5.1",
                                                                             ParameterAccessLevel.PAR_PRIVATE,
                                                                             CmuIoPwmPropertyId.CMU_PWM_HEATER1_1,
                                                                             this);
    // Controller 1 repeats the layout: the boost output is HEATER1_1, under key
    // CMU_CONTROLLER1_HEATER1_PWM.
    cmuPwmHeater1Boost.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER1_1.getName() + " %",
                                               CmuIoPwmPropertyId.CMU_PWM_HEATER1_1.getUnit());
    cmuPwmHeater1Boost.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
                                        CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_HEATER_1_PWM.ordinal());
    cmuPwmHeater1Boost.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_CONTROLLER1_HEATER1_PWM", cmuPwmHeater1Boost);

    // The regulation output of controller 1 is HEATER1_0, under key CMU_CONTROLLER1_HEATER0_PWM,
    // with the same 0 to 100 range.
    CmuIoPwmFloatParameter cmuPwmHeater1Regulation = new CmuIoPwmFloatParameter(0.0f, 0.0f, 100.0f, 1.0f,
                                                                                ParameterStorageClass.VOLATILE, "5.1",
                                                                                ParameterAccessLevel.PAR_PRIVATE,
                                                                                CmuIoPwmPropertyId.CMU_PWM_HEATER1_0,
                                                                                this);
    cmuPwmHeater1Regulation.setDisplayedNameAndUnit(CmuIoPwmPropertyId.CMU_PWM_HEATER1_0.getName() + " %",
                                                    CmuIoPwmPropertyId.CMU_PWM_HEATER1_0.getUnit());
    cmuPwmHeater1Regulation.setLogHeaderInfo(CmuGuiGroupDefinitions.Controller1.getGroupName(),
                                             CmuGuiGroupDefinitions.Controller1.CMU_CONTROLLER1_HEATER_0_PWM.ordinal());
    cmuPwmHeater1Regulation.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_CONTROLLER1_HEATER0_PWM", cmuPwmHeater1Regulation);
    
    //  *** buzzer  *******************************************************************************************************
    buzzerOn = new CmuIoBuzzerParameter(false,
            "on", "off",
            ParameterStorageClass.VOLATILE,
            ParameterAccessLevel.PAR_PUBLIC,
            this);    
    // Volatile and public. Its value survives a board removal and is sent again by
    // cmuIoBoardAdded.
    buzzerOn.setDisplayedNameAndUnit("Buzzer", "");
    buzzerOn.setLogHeaderInfo(CmuGuiGroupDefinitions.MiscCmuIo.getGroupName(),
                              CmuGuiGroupDefinitions.MiscCmuIo.CMU_BUZZER.ordinal());
    buzzerOn.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_BUZZER_ON", buzzerOn);
    
    // The enum range is 0 to 0 with a single label, so exactly one type can be selected. It is
    // non-volatile and pushed again on each IO board attach, and its getExternalSensorType picks
    // the curve used in cmuIoInputStateReceived.
    externalSensorType = new CmuIoExternalSensorTypeParameter(CmuDefinitions.ExternalSensorType.PRESS_SENS_KELLER_PAA_33X_700MB_TO_1200MB_MA.type,
            0, 0, new String[] {"Keller_PAA_33X_mA"},
            ParameterStorageClass.NON_VOLATILE,
            "",
            ParameterAccessLevel.PAR_PROTECTED,
            this);    
    externalSensorType.setDisplayedNameAndUnit("External sensor type", "");
    externalSensorType.setLogHeaderInfo(CmuGuiGroupDefinitions.MiscCmuIo.getGroupName(),
                                     CmuGuiGroupDefinitions.MiscCmuIo.CMU_EXTERNAL_SENSOR_TYPE.ordinal());
    externalSensorType.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_EXTERNAL_SENSOR_TYPE", externalSensorType);
    // *** leds  **********************************************************************************************************
    // *** jumbo led *******
    String[] reducedLedsString = {"off", "red", "green", "yellow"};
    // The jumbo LED accepts values 0 to 3, labelled by index from reducedLedsString. LED
    // parameters are not pushed one by one on attach; the static CmuIoLedParameter.updateHardware
    // is called with the new node instead.
    CmuIoLedParameter cmuJumboLed = new CmuIoLedParameter(CmuIoLedColor.LED_OFF.getValue(), 0, 3,
            reducedLedsString,
            ParameterStorageClass.VOLATILE,
            "",
            ParameterAccessLevel.PAR_PROTECTED,
            CmuIoLedId.CMU_JUMBO_LED, this);
    cmuJumboLed.setDisplayedNameAndUnit(CmuIoLedId.CMU_JUMBO_LED.getName(), "Jumbo Led");
    cmuJumboLed.setLogHeaderInfo(CmuGuiGroupDefinitions.Leds.getGroupName(),
                                 CmuGuiGroupDefinitions.Leds.CMU_JUMBO_LED.ordinal());
    cmuJumboLed.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_JUMBO_LED_COLOR", cmuJumboLed);
    // *** mics led *******
    String[] allLedsString = {"off", "red", "green", "yellow", "blue", "mangenta", "cyan", "white"};
    // The mics LED accepts 0 to 7, one label per value in allLedsString, so value 4 shows as the
    // fifth label, "blue".
    CmuIoLedParameter cmuMicsLed = new CmuIoLedParameter(CmuIoLedColor.LED_OFF.getValue(), 0, 7,
                                                                   allLedsString,
                                                                   ParameterStorageClass.VOLATILE,
                                                                   "",
                                                                   ParameterAccessLevel.PAR_PROTECTED,
            CmuIoLedId.CMU_MICS_LED, this);
    cmuMicsLed.setDisplayedNameAndUnit(CmuIoLedId.CMU_MICS_LED.getName(), "Mics Led");
    cmuMicsLed.setLogHeaderInfo(CmuGuiGroupDefinitions.Leds.getGroupName(),
                                CmuGuiGroupDefinitions.Leds.CMU_MICS_LED.ordinal());
    cmuMicsLed.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_MICS_LED_COLOR", cmuMicsLed);
    // *** compressor led *******
    CmuIoLedParameter cmuCompressorLed = new CmuIoLedParameter(CmuIoLedColor.LED_OFF.getValue(), 0, 7,
                                                                      allLedsString,
                                                                      ParameterStorageClass.VOLATILE,
                                                                      "",
                                                                      ParameterAccessLevel.PAR_PROTECTED,
            CmuIoLedId.CMU_COMPRESSOR_LED, this);
    // The compressor LED uses the same eight-value range and labels as the mics LED, but a
    // different LED id.
    cmuCompressorLed.setDisplayedNameAndUnit(CmuIoLedId.CMU_COMPRESSOR_LED.getName(), "Compressor Led");
    cmuCompressorLed.setLogHeaderInfo(CmuGuiGroupDefinitions.Leds.getGroupName(),
                                      CmuGuiGroupDefinitions.Leds.CMU_COMPRESSOR_LED.ordinal());
    cmuCompressorLed.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_COMPRESSOR_LED_COLOR", cmuCompressorLed);
    // *** heater pwm frequency  ******************************************************************************************
    
    heaterPwmFrequency = new CmuIoHeaterPwmFrequencyParameter(
                50, 1, 1000, 1,
                ParameterStorageClass.NON_VOLATILE,
                "4.0",
                ParameterAccessLevel.PAR_PRIVATE, this);
    // One non-volatile frequency, default 50 Hz and range 1 to 1000 Hz, applies to all heaters. It
    // is re-sent on each IO board attach, so a value changed while no board was present still
    // reaches the next board.
    heaterPwmFrequency.setDisplayedNameAndUnit("Heater pwm frequency", "Hz");
    heaterPwmFrequency.setLogHeaderInfo(CmuGuiGroupDefinitions.MiscCmuIo.getGroupName(),
                                     CmuGuiGroupDefinitions.MiscCmuIo.CMU_HEATER_PWM_FREQUENCY.ordinal());
    heaterPwmFrequency.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_HEATER_PWM_FREQUENCY", heaterPwmFrequency);
    
    // *******************************************************************************
    // CCA section
    
    // bis
    cmuCcaBis = new JacBfbBisParameter();
    // Bound to the CCA node in cmuCcaAdded; unlike the IO board, the CCA has no firmware parameter
    // here.
    cmuCcaBis.setDisplayedNameAndUnit("Cmu Cca Bis", "");
    config.addParameter("CMU_CCA_BIS", cmuCcaBis);
    
    // compressor on / off detection
    compressorOnState = new SimpleBooleanParameter(false,
                                                   "on", "off",
                                                   ParameterStorageClass.VOLATILE,
                                                   ParameterAccessLevel.PAR_READ_ONLY);
    // Set from bit 2 of the CCA telegram flags in ccaMessageReceived and reset to its false
    // default when the CCA is removed.
    compressorOnState.setDisplayedNameAndUnit("Compressor on", "");
    compressorOnState.setLogHeaderInfo(CmuGuiGroupDefinitions.Compressor.getGroupName(),
                                       CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_ON.ordinal());
    compressorOnState.setLogType(ParameterLogType.NOT_LOGGED);
    
    config.addParameter("CMU_COMPRESSOR_STATE", compressorOnState);
    
    // switch on / off
    compressorOnCommand = new CcaCompressorCommandParameter(true,
                                                            "on", "off",
                                                            ParameterStorageClass.VOLATILE,
                                                            ParameterAccessLevel.PAR_PROTECTED,
                                                            this);
    // The command defaults to true and keeps its value while no CCA is attached; cmuCcaAdded
    // re-sends it together with the flow LED.
    config.addParameter("CMU_COMPRESSOR_COMMAND", compressorOnCommand, "Set compressor", "");
    compressorFlowLed = new CcaCompressorWaterErrorLedParameter(false,
                                                            "on", "off",
                                                            ParameterStorageClass.VOLATILE,
                                                            ParameterAccessLevel.PAR_PROTECTED,
                                                            this);
    // The flow LED defaults to false and, like the command, is re-sent on every CCA attach.
    config.addParameter("CMU_COMPRESSOR_FLOW_LED", compressorFlowLed, "CCA flow led", "");
    
    // compressor flow
    compressorFlow = new SensorValueFloatParameter(Float.NaN, 0.0f, 1000.0f, 0.1f,
                                                   ParameterStorageClass.VOLATILE, "5.1",
                                                   ParameterAccessLevel.PAR_READ_ONLY);
    // The stored range is 0 to 1000, while the displayed range is narrowed to 0 to 40.
    compressorFlow.setDisplayedNameAndUnit("Compr. water flow", "l/min");
    compressorFlow.setDisplayedRange(0, 40);
    compressorFlow.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                    CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_FLOW.ordinal());
    compressorFlow.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_COMPRESSOR_FLOW", compressorFlow);
    // temp
    compressorTemp = new SensorValueFloatParameter(Float.NaN, 0.0f, 1000.0f, 0.1f,
                                                   ParameterStorageClass.VOLATILE, "4.1",
                                                   ParameterAccessLevel.PAR_READ_ONLY);
    // Both compressor temperatures are in kelvin and use the same display window, 270 to 320.
    compressorTemp.setDisplayedNameAndUnit("Compr. water temperature", "K");
    compressorTemp.setDisplayedRange(270, 320);
    compressorTemp.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                    CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_TEMP.ordinal());
    compressorTemp.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_COMPRESSOR_TEMP", compressorTemp);
    // room temp
    compressorRoomTemp = new SensorValueFloatParameter(Float.NaN, 0.0f, 1000.0f, 0.1f,
                                                       ParameterStorageClass.VOLATILE, "4.1",
                                                       ParameterAccessLevel.PAR_READ_ONLY);
    compressorRoomTemp.setDisplayedNameAndUnit("Compr. room temperature", "K");
    compressorRoomTemp.setDisplayedRange(270, 320);
    compressorRoomTemp.setLogHeaderInfo(CmuGuiGroupDefinitions.Sensors.getGroupName(),
                                        CmuGuiGroupDefinitions.Sensors.CMU_COMPRESSOR_ROOM_TEMP.ordinal());
    compressorRoomTemp.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_COMPRESSOR_ROOM_TEMP", compressorRoomTemp);
    // room temp available
    compressorRoomTempAvailable = new SimpleBooleanParameter(false,
                                                             "availabe", "n.a.",
                                                             ParameterStorageClass.VOLATILE,
                                                             ParameterAccessLevel.PAR_READ_ONLY);
    // Follows isSensorUsed of the room temperature slot in each CCA telegram, so the room
    // temperature value can be told apart from an unused slot.
    compressorRoomTempAvailable.setDisplayedNameAndUnit("Compr. room temperature available", "");
    config.addParameter("CMU_COMPRESSOR_ROOM_TEMP_AVAILABLE", compressorRoomTempAvailable);
    
    // *******************************************************************************
    // CMU-CF: the four external inputs, the compressor behind the CCA2's RS232 tunnel

    for (int i = 0; i < externalSensors.length; i++)
    {
      // Four raw inputs, stored at indexes 0 to 3 and labelled 1 to 4, range ±1000 in steps of
      // 0.001. Index 0 takes the HE_PRESSURE input, and indexes 1 to 3 take HE_PRESSURE2 to
      // HE_PRESSURE4 when present.
      externalSensors[i] = new SensorValueFloatParameter(Float.NaN, -1000.0f, 1000.0f, 0.001f,
                                                         ParameterStorageClass.VOLATILE, "6.3",
                                                         ParameterAccessLevel.PAR_READ_ONLY);
      externalSensors[i].setDisplayedNameAndUnit("External sensor " + (i + 1), "V/A");
      config.addParameter("CMU_EXTERNAL_SENSOR_" + (i + 1), externalSensors[i]);
    }
    // A non-volatile enum, 0 to 2 with three labels, starting at UNKNOWN. No field keeps it, so
    // other code can reach it only through the configuration key.
    SimpleEnumParameter compressorOnOffType = new SimpleEnumParameter(CmuDefinitions.CompressorOnOffType.UNKNOWN.value, 0, 2,
                                                                      new String[] {"unknown", "Sumitomo F-70", "Cryomech"},
                                                                      ParameterStorageClass.NON_VOLATILE, "",
                                                                      ParameterAccessLevel.PAR_PROTECTED);
    config.addParameter("CMU_COMPRESSOR_ONOFF_TYPE", compressorOnOffType, "Compressor type (on/off, serial protocol)", "");
    // Non-volatile bus address, default 16, range 0 to 255 in steps of 1, reachable only through
    // the configuration.
    SimpleInt32Parameter compressorAddress = new SimpleInt32Parameter(16, 0, 255, 1, ParameterStorageClass.NON_VOLATILE, "",
                                                                      ParameterAccessLevel.PAR_PROTECTED);
    config.addParameter("CMU_COMPRESSOR_ADDRESS", compressorAddress, "Compressor address (Cryomech SMDP)", "");
    // The TreeMap keys the labels by protocol value, so the enum range lists them in ascending
    // numeric order whatever the put order.
    TreeMap<Integer, String> protocols = new TreeMap<Integer, String>();
    protocols.put(CmuDefinitions.CompressorSerialComProtocol.NO_COM.value, "none");
    protocols.put(CmuDefinitions.CompressorSerialComProtocol.SUMITOMO.value, "Sumitomo");
    protocols.put(CmuDefinitions.CompressorSerialComProtocol.CRYOMECH_SYCON_MULTIDROP.value, "Cryomech SMDP");
    // The protocol parameter receives its key, an inline GUI group, its label, and a range that
    // defaults to NO_COM. It is also given a CompressorParameters built on the same configuration.
    CompressorSerialComProtocolTypeParameter serialComType = new CompressorSerialComProtocolTypeParameter("CMU_COMPRESSOR_SERIAL_COM_TYPE",
        new Parameter.GuiGroupDefinition()
        {
          // Puts the protocol parameter in the compressor GUI group.
          public String getGroupName()
          {
            return CmuGuiGroupDefinitions.Compressor.getGroupName();
          }
          // Its position inside that group is the ordinal of CMU_COMPRESSOR_SERIAL_COM_TYPE.
          public int getPosition()
          {
            return CmuGuiGroupDefinitions.Compressor.CMU_COMPRESSOR_SERIAL_COM_TYPE.ordinal();
          }
        }, Parameter.IsDefaultSelected.NO, "Compressor serial protocol",
        new EnumParameter.EnumParameterRange(CmuDefinitions.CompressorSerialComProtocol.NO_COM.value, protocols),
        ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_PROTECTED, ParameterLogType.EVENT_LOGGED,
        new CompressorParameters(config));
    config.addParameter("CMU_COMPRESSOR_SERIAL_COM_TYPE", serialComType);
    // The handler gets this holder, through which getSpecificCompressorRs232Node yields the CCA2
    // tunnel, plus the protocol parameter and a fresh read-only boolean that is not registered
    // anywhere else. Bytes for it arrive through cmuCca2Rs232MessageReceived.
    compressorComHandler = new CompressorRs232ComHandler(this, ComDeviceEnum.COMPRESSOR_1, serialComType,
        new SimpleBooleanParameter(false, ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_READ_ONLY));
    config.addParameter("CMU_COMPRESSOR_COM_HANDLER", compressorComHandler);

    // *******************************************************************************
    // ln2 level sensor
    
    ln2SensorBis = new JacBfbBisParameter();
    ln2SensorBis.setDisplayedNameAndUnit("Ln2 level sensor Bis", "");
    // Bound to the LN2 sensor node in ln2SensorAdded and released in ln2SensorRemoved.
    config.addParameter("CMU_LN2_LEVEL_SENOSR_BIS", ln2SensorBis);
    
    // Level in percent, 0 to 100, NaN until the first accepted LN2 telegram and again after
    // removal.
    ln2LevelPercent = new SensorValueFloatParameter(Float.NaN, 0.0f, 100.0f, 0.1f,
                                                    ParameterStorageClass.VOLATILE, "3.1",
                                                    ParameterAccessLevel.PAR_READ_ONLY);
    ln2LevelPercent.setDisplayedNameAndUnit("Liquid N2 level", "%");
    ln2LevelPercent.setLogHeaderInfo(CmuGuiGroupDefinitions.N2Level.getGroupName(),
                                     CmuGuiGroupDefinitions.N2Level.CMU_N2_LEVEL.ordinal());
    ln2LevelPercent.setLogType(ParameterLogType.NOT_LOGGED);
    config.addParameter("CMU_N2_LEVEL", ln2LevelPercent);
    
    // *** board available parameters
    
    cmuIoBoardAvailable = new BoardConnectedBooleanParameter();
    // Each availability parameter is set false by its removed method and true by the first
    // telegram accepted after attach, never by the added method itself.
    cmuIoBoardAvailable.setDisplayedNameAndUnit("CMI IO board available", "");
    config.addParameter("CMU_IO_BOARD_AVAILABLE", cmuIoBoardAvailable);
    
    cmuCcaAvailable = new BoardConnectedBooleanParameter();
    cmuCcaAvailable.setDisplayedNameAndUnit("CMU CCA available", "");
    config.addParameter("CMU_CCA_AVAILABLE", cmuCcaAvailable);
    
    ln2SensorAvailable = new BoardConnectedBooleanParameter();
    ln2SensorAvailable.setDisplayedNameAndUnit("Ln2 level sensor adapter available", "");
    config.addParameter("CMU_LN2_SENSOR_AVAILABLE", ln2SensorAvailable);

    // *******************************************************************************
    // special treatment of external sensors like used for He pressure supervision
    externalSensorCurves = new ExternalSensorCurves();
    // Links the single selectable sensor type to cmuHePressure, so the raw first external input,
    // combined with the selected type, produces the He pressure reading.
    externalSensorCurves.addSensor(CmuDefinitions.ExternalSensorType.PRESS_SENS_KELLER_PAA_33X_700MB_TO_1200MB_MA,
            cmuHePressure);
  }
  
  
  
  // **
  // **
  // *** board added, removed  *******************************************************************************************
    
  public synchronized void cmuIoBoardAdded(SpecificCmuIoNodeIfc boardNode)
  {
    // keep node
    specificCmuIoNodeIfc = boardNode;
    
    // A null node is still stored, and the connected flag and value pushes below run anyway. Only
    // the firmware and BIS binding is skipped. The casts require the node to implement
    // GenericNodeIfc.
    if (boardNode != null)
    {
      cmuIoFirmware.registerBfbNodeIfc((GenericNodeIfc) boardNode);
      // Progress of later firmware downloads on this node goes to the progress parameter through
      // the handler made in the constructor.
      boardNode.registerFirmwareDownloadEventHandler(cmuIoFirmwareProgressHandler);
      cmuIoBis.registerNodeIfc((GenericNodeIfc) boardNode);
      cmuIoBis.setValue(((GenericNodeIfc) boardNode).getBis());
    }
    // From here on cmuIoInputStateReceived accepts telegrams, while cmuIoBoardAvailable stays
    // false until the first one arrives.
    cmuIoBoardConnected = true;
    // initially send the current values to the module
    heaterPwmFrequency.setValueAndUpdate(heaterPwmFrequency.getValue());
    // All LED parameters are refreshed by one static call that receives the node.
    CmuIoLedParameter.updateHardware(boardNode);
    buzzerOn.setValueAndUpdate(buzzerOn.getValue());
    externalSensorType.setValueAndUpdate(externalSensorType.getValue());
  }

  public synchronized void cmuIoBoardRemoved(SpecificCmuIoNodeIfc boardNode)
  {
    // The passed node is not compared with the stored one, so any removal call detaches the IO
    // board; because of synchronization, no telegram can be half-processed at this point.
    cmuIoBoardConnected = false;
    cmuIoBoardAvailable.setValueAndUpdate(false);
    
    // unregister
    specificCmuIoNodeIfc = null;
    
    // unregister firmware
    cmuIoFirmware.unregisterBfbNodeIfc();
    // Firmware and BIS are unbound whether or not they were bound at attach time.
    cmuIoBis.unregisterNodeIfc();
    
    // show bad values
    cmuTemperature0.setValueAndUpdate(cmuTemperature0.getDefaultValue());
    // Defaults are the NaN start values from the constructor, so readings show NaN instead of
    // stale values. Outputs such as buzzer, LEDs and PWM keep their values for the next attach.
    cmuTemperature1.setValueAndUpdate(cmuTemperature1.getDefaultValue());
    cmuN2Pressure.setValueAndUpdate(cmuN2Pressure.getDefaultValue());
    cmuHePressure.setValueAndUpdate(cmuHePressure.getDefaultValue());
    // All four raw external inputs are reset, including those a telegram never filled.
    for (SensorValueFloatParameter externalSensor : externalSensors)
    {
      externalSensor.setValueAndUpdate(externalSensor.getDefaultValue());
    }
  }
  
  
  /**
   * Same pattern as the IO board attach, without firmware: the node is kept, BIS is bound when the
   * node is non-null, and outputs are re-sent.
   */
  public synchronized void cmuCcaAdded(SpecificCmuCcaNodeIfc boardNode)
  {
    // keep node
    specificCmuCcaNodeIfc = boardNode;
    
    if (boardNode != null)
    {
      cmuCcaBis.registerNodeIfc((GenericNodeIfc) boardNode);
      cmuCcaBis.setValue(((GenericNodeIfc) boardNode).getBis());
    }
    // Once the flag is set, CCA and CCA2 telegrams are accepted. The command and flow LED are then
    // re-sent with their current values.
    cmuCcaConnected = true;
    
    // trigger writing values to hardware
    compressorOnCommand.setValueAndUpdate(compressorOnCommand.getValue());
    compressorFlowLed.setValueAndUpdate(compressorFlowLed.getValue());
  }
  /**
   * Clears the flag, availability and node whatever node is passed, then resets the compressor
   * readings.
   */
  public synchronized void cmuCcaRemoved(SpecificCmuCcaNodeIfc boardNode)
  {
    cmuCcaConnected = false;
    cmuCcaAvailable.setValueAndUpdate(false);

    // unregister
    specificCmuCcaNodeIfc = null;
    cmuCcaBis.unregisterNodeIfc();
    
    // show bad values
    compressorFlow.setValueAndUpdate(compressorFlow.getDefaultValue());
    // Flow and both temperatures return to NaN; the room temperature availability flag is left
    // unchanged.
    compressorTemp.setValueAndUpdate(compressorTemp.getDefaultValue());
    compressorRoomTemp.setValueAndUpdate(compressorRoomTemp.getDefaultValue());
    // The on state returns to its false default, so a removed CCA reads as compressor off.
    compressorOnState.setValueAndUpdate(compressorOnState.getDefaultValue());

  }

  /**
   * No output values exist for this sensor, so attach only stores the node, binds BIS and opens
   * the telegram gate.
   */
  public synchronized void ln2SensorAdded(SpecificBfbSensorNodeIfc boardNode)
  {
    // keep node
    specificLn2SensorNodeIfc = boardNode;
    
    if (boardNode != null)
    {
      ln2SensorBis.registerNodeIfc((GenericNodeIfc) boardNode);
      ln2SensorBis.setValue(((GenericNodeIfc) boardNode).getBis());
    }
    ln2SensorConnected = true;
  }

  public synchronized void ln2SensorRemoved(SpecificBfbSensorNodeIfc boardNode)
  {
    ln2SensorConnected = false;
    // Availability goes false at once and returns true only with the next telegram after a new
    // attach.
    ln2SensorAvailable.setValueAndUpdate(false);
    
    // unregister
    specificLn2SensorNodeIfc = null;
    ln2SensorBis.unregisterNodeIfc();
    
    // The level returns to NaN until a new sensor reports.
    ln2LevelPercent.setValueAndUpdate(ln2LevelPercent.getDefaultValue());
  }

  
  
  
  
  
  
  
  //**
  //**
  //*** cmu io telegram reception *****************************************************************************
  @Override
  public synchronized void cmuIoInputStateReceived(CmuIoInputState state) 
  {
    // Telegrams that arrive while the IO board is not attached are dropped without touching any
    // parameter.
    if (cmuIoBoardConnected)
    {
      // temperature sensors
      cmuTemperature0.setValueAndUpdate(state.getSensorPropetry(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0).getValue());
      // Both temperatures come from the matching PT100 properties of the input state.
      cmuTemperature1.setValueAndUpdate(state.getSensorPropetry(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1).getValue());
      // N2 pressure sensor
      cmuN2Pressure.setValueAndUpdate(state.getSensorPropetry(CmuIoInputStatePropertyId.N2_PRESSURE).getValue());
      // He pressure sensor 
      float rawExternalValue = state.getSensorPropetry(CmuIoInputStatePropertyId.HE_PRESSURE).getValue();
      // The raw first input is used twice: it goes through externalSensorCurves with the currently
      // selected type to feed cmuHePressure, and it is stored unchanged in externalSensors[0].
      externalSensorCurves.setParameterValue(rawExternalValue, externalSensorType.getExternalSensorType());
      externalSensors[0].setValueAndUpdate(rawExternalValue);
      // otherInputs[i] feeds externalSensors[i + 1]. For example, HE_PRESSURE3 at i = 1 goes to
      // index 2, displayed as "External sensor 3".
      CmuIoInputStatePropertyId[] otherInputs = {CmuIoInputStatePropertyId.HE_PRESSURE2, CmuIoInputStatePropertyId.HE_PRESSURE3,
                                                 CmuIoInputStatePropertyId.HE_PRESSURE4};
      for (int i = 0; i < otherInputs.length; i++)
      {
        // A telegram may lack these properties; the null check then leaves that sensor at its
        // previous value rather than resetting it.
        if (state.get(otherInputs[i]) != null)
        {
          externalSensors[i + 1].setValueAndUpdate(state.getSensorPropetry(otherInputs[i]).getValue());
        }
      }
      // misc
      cmuButtonPushed.setValueAndUpdate((Boolean)state.get(CmuIoInputStatePropertyId.CMU_IO_BUTTON_PRESSED));
      // we good to go
      if (!cmuIoBoardAvailable.getValue())
      {
        // Availability is raised only once after attach, so later telegrams do not update it
        // again.
        cmuIoBoardAvailable.setValueAndUpdate(true);
      }
    }
  }
  
  
  public synchronized void ln2SensorMessageReceived(BfbSensorMessage telegram)
  {
    // Dropped unless an LN2 sensor is attached; the level is the telegram's first float value.
    if (ln2SensorConnected)
    {
      // LN2 level
      ln2LevelPercent.setValueAndUpdate(telegram.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).getValue());
      // we good to go
      if (!ln2SensorAvailable.getValue())
      {
        // As with the IO board, the first accepted telegram marks the LN2 sensor available.
        ln2SensorAvailable.setValueAndUpdate(true);
      }
    }
  }    
  
  public synchronized void cmuCcaMessageReceived(BfbSensorMessage telegram)
  {
    // A plain CCA carries the room temperature in the third float slot.
    ccaMessageReceived(telegram, BfbSensorPropertyId.FLOAT_VALUE_2);
  }

  /**
   * The CCA2's telegram is the CCA's with the room temperature as its fourth value.
   */
  public synchronized void cmuCca2MessageReceived(BfbSensorMessage telegram)
  {
    // Both board variants share the CCA node, connected flag and compressor parameters; only the
    // room temperature slot differs.
    ccaMessageReceived(telegram, BfbSensorPropertyId.FLOAT_VALUE_3);
  }

  /**
   * Bytes from the compressor, through the CCA2's RS232 tunnel.
   */
  public synchronized void cmuCca2Rs232MessageReceived(int[] answer)
  {
    // Passed on whether or not cmuCcaConnected is set; CompressorRs232ComHandler does its own
    // handling of the answer.
    compressorComHandler.answerReceived(answer);
  }

  private void ccaMessageReceived(BfbSensorMessage telegram, BfbSensorPropertyId roomTemperature)
  {
    // Shared by both CCA variants and dropped while no CCA is attached.
    if (cmuCcaConnected)
    {
      // The slot mapping is FLOAT_VALUE_0 = water flow, FLOAT_VALUE_1 = water temperature, and
      // roomTemperature = room temperature.
      compressorFlow.setValueAndUpdate(telegram.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).getValue());
      compressorTemp.setValueAndUpdate(telegram.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_1).getValue());
      // The caller picks the slot: FLOAT_VALUE_2 for CCA, FLOAT_VALUE_3 for CCA2.
      BfbSensorValue val = telegram.getSensorPropetry(roomTemperature);
      compressorRoomTempAvailable.setValueAndUpdate(val.isSensorUsed());
      // The value is written even when the slot is unused; compressorRoomTempAvailable tells the
      // two cases apart.
      compressorRoomTemp.setValueAndUpdate(val.getValue());
      
      // bit 2 of the flags signals the compressor on state
      byte flags = (Byte)telegram.get(BfbSensorPropertyId.FLAGS);
      // Only bit 2 counts. For example, flags 0x05 gives 0x04, which is greater than zero, so the
      // state is on, while 0x03 gives 0, so it is off.
      compressorOnState.setValueAndUpdate((flags & 0x04) > 0);
      
      if (!cmuCcaAvailable.getValue())
      {
        // The first accepted CCA telegram marks the board available.
        cmuCcaAvailable.setValueAndUpdate(true);
      }
    }
  }

  // **
  // **
  // *** nodes *******************************************************************************************************
  
  @Override
  public synchronized SpecificCmuIoNodeIfc getSpecificCmuIoNode()
  {
    // Synchronized with the added and removed methods, so callers see the node from the latest
    // attach or null.
    return specificCmuIoNodeIfc;
  } 

  @Override
  public synchronized SpecificCmuCcaNodeIfc getSpecificCmuCcaNode()
  {
    // Returns the CCA node as stored, whichever board variant it is.
    return specificCmuCcaNodeIfc;
  }
  @Override
  public synchronized SpecificBfbSensorNodeIfc getSpecificLn2SensorNode()
  {
    // Null while no LN2 sensor is attached.
    return specificLn2SensorNodeIfc;
  }

  /**
   * @return the CCA2 board of the compressor, null while none (or a CCA without RS232) is there
   */
  @Override
  public synchronized SpecificRs232TunnelIfc getSpecificCompressorRs232Node(ComDeviceEnum compressor)
  {
    // The compressor argument does not choose among nodes. Only one CCA node is held, and it is
    // returned only when it also implements SpecificRs232TunnelIfc.
    return specificCmuCcaNodeIfc instanceof SpecificRs232TunnelIfc ? (SpecificRs232TunnelIfc) specificCmuCcaNodeIfc : null;
  }

}
