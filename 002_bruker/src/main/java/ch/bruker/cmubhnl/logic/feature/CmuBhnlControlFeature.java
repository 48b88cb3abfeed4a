/*
 * Runs the BHNL cooling feature. The constructor builds the N2 and He pressure regulators, the
 * checks and a BSMS client. initialize sets up logging and display of key parameters, initializes
 * those parts, starts the client and schedules a background task. Two paths then run side by side:
 * the framework's loop() drives history updates and both regulators, while the timer task runs the
 * checks and assembles a system-info text from the JAC record and three board BIS records. Board
 * texts are cached in fields and written to JAC_SYSTEM_INFO only once all three exist.
 */
package ch.bruker.cmubhnl.logic.feature;

import ch.bruker.cmu.hal.bsms.BsmsClient;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.cmubhnl.logic.feature.checks.CmuBhnlChecks;
import ch.bruker.cmurz.logic.CmuRzBsmsClient;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacBis;
import ch.bruker.jac.config.JacBisParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SystemInfoParameter;
import ch.bruker.jac.hal.JacBfbBisParameter;
import ch.bruker.jac.logic.BTimer;
import ch.bruker.jac.logic.parameterHistory.ParameterHistory;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;
import ch.bruker.util.email.EmailSender;

import java.util.TimerTask;

public class CmuBhnlControlFeature implements FeatureIfc {
  private Int32Parameter heaterPwmFrequency;
  CmuBhnlN2PressureRegulator n2PressureRegulator;
  CmuBhnlHePressureRegulator hePressureRegulator;
  CmuBhnlChecks bhnlChecks;
  // the BSMS values the helium checks read, as the RZ fetches them
  private final BsmsClient bsmsClient;
  /**
   * Counts autonomousLoop passes; updateSystemInfo uses it to choose between early retries, one
   * forced pass and sparse periodic refreshes.
   */
  private int timer = 0;
  /**
   * Cached text blocks, one per BIS record; each ends with a blank line so the blocks can be
   * joined directly.
   */
  private String jacBisInfo;
  private String cmuIoBisInfo;
  private String cmuCcaInfo;
  private String ln2SensorInfo;
  private SystemInfoParameter systemInfo;
  private JacBisParameter jacBis;
  private JacBfbBisParameter cmuIoBis;
  private JacBfbBisParameter cmuCcaBis;
  private JacBfbBisParameter ln2SensorBis;
  /**
   * Only builds the parts and looks up the PWM frequency parameter; nothing runs until initialize
   * is called.
   */
  public CmuBhnlControlFeature(Configuration config, EmailSender emailSender) {
    n2PressureRegulator = new CmuBhnlN2PressureRegulator(config);
    hePressureRegulator = new CmuBhnlHePressureRegulator(config);
    bhnlChecks = new CmuBhnlChecks(config, emailSender);
    bsmsClient = new CmuRzBsmsClient(config);
    heaterPwmFrequency = (Int32Parameter) config.getParameter("CMU_HEATER_PWM_FREQUENCY");
  }
  @Override
  public void initialize(Configuration config) {
    BUtil.println("CmuBnlControlFeature initialize");
    config.getParameter("CMU_PT100_TEMPERATURE0").setDisplayedName("Cooler temperature");
    config.getParameter("CMU_PT100_TEMPERATURE0").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    FloatParameter n2P = (FloatParameter) config.getParameter("CMU_N2PRESSURE");
    n2P.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    n2P.setDefaultSelectedOnGui(true);
    n2P.setDisplayedRange(0, 20.0f);

    config.getParameter("CMU_CONTROLLER0_HEATER1_PWM").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_CONTROLLER0_HEATER0_PWM").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_BUZZER_ON").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_STATE").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_FLOW").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_N2_LEVEL").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_ROOM_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);

    // System Info
    systemInfo = (SystemInfoParameter) config.getParameter("JAC_SYSTEM_INFO");
    // JAC Bis
    jacBis = (JacBisParameter) config.getParameter("JAC_BIS");
    try {
      // The JAC BIS string is parsed only here, via its default-charset bytes; if parsing throws,
      // the raw value is kept so the system info still shows something.
      JacBis jacBisParsed = new JacBis(jacBis.getValue().getBytes());
      jacBisInfo = "Jac: " + jacBisParsed.productionGroup.getProductID() + " " + jacBisParsed.nameGroup.getName() + "\n";
      jacBisInfo += "ECL: " + jacBisParsed.productionGroup.getECL() + "\n";
      jacBisInfo += "Serial Number: " + jacBisParsed.productionGroup.getSerialNumber() + "\n\n";
    } catch (Exception e) {
      jacBisInfo = "Invalid JAC Bis:\n" + jacBis.getValue() + "\n\n";
    }
    // CMU Io Board Bis
    cmuIoBis = (JacBfbBisParameter) config.getParameter("CMU_IO_BOARD_BIS");
    // CMU CCA Board Bis
    cmuCcaBis = (JacBfbBisParameter) config.getParameter("CMU_CCA_BIS");
    // Ln2 Sensor Bis
    ln2SensorBis = (JacBfbBisParameter) config.getParameter("CMU_LN2_LEVEL_SENOSR_BIS");

    // Parts are initialized before the BSMS client starts and before the timer is scheduled, so
    // the first check pass sees initialized parts.
    n2PressureRegulator.initialize(config);
    hePressureRegulator.initialize(config);
    bhnlChecks.initialize(config);
    bsmsClient.start();

    heaterPwmFrequency.setValue(50);

    // This local timer is separate from the int field of the same name; autonomousLoop runs on
    // this timer rather than inside loop().
    BTimer timer =  new BTimer("CmuBhnlControlFeature Check", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          // Exceptions are caught inside run so a failing pass does not escape the task.
          autonomousLoop();
        } catch(Exception e) {e.printStackTrace();}
      }
    }, 5000, 1000);
  }
  @Override
  public synchronized void loop() {
    // Histories are updated before the regulators run on each framework call, and the method is
    // synchronized on this instance.
    ParameterHistory.updateAllHistories();
    n2PressureRegulator.loop();
    hePressureRegulator.loop();
  }
  public void autonomousLoop() {
    bhnlChecks.loop();
    updateSystemInfo();
  }
  private void updateSystemInfo() {
    // While the counter is below 80, each pass tries an unforced update until the info becomes
    // valid. On the pass where it equals 80, parsing is forced once if the info is still invalid.
    // After that the counter keeps rising, and every 3600th value (3600, 7200, ...) triggers a
    // refresh that also records failures of changed records.
    if (timer < 80) {
      ++timer;
      if (!systemInfo.isValid()) {
        updateSystemInfo(false,false);
      }
    }
    else if (timer == 80) {
      ++timer;
      // bis values still not valid: force an update
      if (!systemInfo.isValid()) {
        updateSystemInfo(true,false);
      }
    }
    else {
      ++timer;
      // periodic update of the system info
      if ((timer % 3600) == 0) {
        updateSystemInfo(false,true);
      }
    }
  }
  /**
   * forceUpdate parses all three records whether or not they changed and keeps failure text.
   * forceUpdateIfChange parses only changed records but also keeps failure text. With neither
   * flag, the first parse failure returns at once, leaving later records unexamined and nothing
   * published.
   */
  private void updateSystemInfo(boolean forceUpdate, boolean forceUpdateIfChange) {
    boolean change = false;
    if (cmuIoBis.hasChangedValue() || forceUpdate) {
      change = true;
      try {
        Bis cmuIoBisParsed = new Bis(cmuIoBis.getValue().getBytes());
        // Each block lists product ID and name, then ECL, then serial number, each on its own
        // line.
        cmuIoBisInfo = "CMU IO Board: " + cmuIoBisParsed.productionGroup.getProductID() + " ";
        cmuIoBisInfo += cmuIoBisParsed.nameGroup.getName() + "\n";
        cmuIoBisInfo += "ECL: " + cmuIoBisParsed.productionGroup.getECL() + "\n";
        cmuIoBisInfo += "Serial Number: " + cmuIoBisParsed.productionGroup.getSerialNumber() + "\n\n";
      } catch (Exception e) {
        if (forceUpdate || forceUpdateIfChange) {
          cmuIoBisInfo = "Invalid CMU IO Board Bis:\n" + cmuIoBis.getValue() + "\n\n";
        } else {
          return;
        }
      }
    }
    if (cmuCcaBis.hasChangedValue() || forceUpdate) {
      change = true;
      try {
        Bis cmuCcaBisParsed = new Bis(cmuCcaBis.getValue().getBytes());
        cmuCcaInfo = "CMU CCA: " + cmuCcaBisParsed.productionGroup.getProductID() + " ";
        cmuCcaInfo += cmuCcaBisParsed.nameGroup.getName() + "\n";
        cmuCcaInfo += "ECL: " + cmuCcaBisParsed.productionGroup.getECL() + "\n";
        cmuCcaInfo += "Serial Number: " + cmuCcaBisParsed.productionGroup.getSerialNumber() + "\n\n";
      } catch (Exception e) {
        // As for the IO board, failure text is kept on either forced call; otherwise the pass
        // stops.
        if (!forceUpdate && !forceUpdateIfChange) {
          return;
        }
        cmuCcaInfo = "Invalid CMU CCA Bis:\n" + cmuCcaBis.getValue() + "\n\n";
      }
    }
    if (ln2SensorBis.hasChangedValue() || forceUpdate) {
      change = true;
      try {
        Bis ln2SensorBisParsed = new Bis(ln2SensorBis.getValue().getBytes());
        ln2SensorInfo = "Ln2 Level Sensor: " + ln2SensorBisParsed.productionGroup.getProductID() + " ";
        ln2SensorInfo += ln2SensorBisParsed.nameGroup.getName() + "\n";
        ln2SensorInfo += "ECL: " + ln2SensorBisParsed.productionGroup.getECL() + "\n";
        ln2SensorInfo += "Serial Number: " + ln2SensorBisParsed.productionGroup.getSerialNumber() + "\n\n";
      } catch (Exception e) {
        if (!forceUpdate && !forceUpdateIfChange) {
          return;
        }
        ln2SensorInfo = "Invalid Ln2 Level Sensor Bis:\n" + ln2SensorBis.getValue() + "\n\n";
      }
    }
    // A cached text stays null until its record parses or a forced pass stores failure text, so
    // nothing is published before all three boards have reported; the change flag keeps a pass
    // with no changed record from republishing.
    if (change && cmuIoBisInfo != null && cmuCcaInfo != null && ln2SensorInfo != null) {
      // The info parameter's default value heads the text, followed by the JAC block and the board
      // blocks in fixed order.
      String info = systemInfo.getDefaultValue() + "\n\n";
      info += jacBisInfo;
      info += cmuIoBisInfo;
      info += cmuCcaInfo;
      info += ln2SensorInfo;
      System.out.println(info);
      systemInfo.setValidValue(info);
    }
  }
  @Override
  public void onBfbFirmwareDownload() {
    // Forwards the download event to the regulators and the checks; the BSMS client and the cached
    // system info are not touched here.
    n2PressureRegulator.onBfbFirmwareDownload();
    hePressureRegulator.onBfbFirmwareDownload();
    bhnlChecks.onBfbFirmwareDownload();
  }
}
