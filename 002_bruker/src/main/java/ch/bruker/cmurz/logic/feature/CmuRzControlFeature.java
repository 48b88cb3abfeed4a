/*
 * Sets up the RZ control feature: the constructor builds the pressure regulator, the checks and
 * the BSMS client. initialize configures logging and display of several parameters and forces the
 * He sensor type. It parses the JAC BIS once, initializes the regulator and checks, and then
 * starts a 1 s timer and the BSMS client. loop drives parameter histories and the pressure
 * regulator. The timer thread runs the checks and assembles a system info text from the JAC, CMU
 * IO board and CMU CCA BIS data.
 */
package ch.bruker.cmurz.logic.feature;

import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.cmu.hal.bsms.BsmsClient;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.cmurz.logic.CmuRzBsmsClient;
import ch.bruker.cmurz.logic.feature.checks.CmuRzChecks;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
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

public final class CmuRzControlFeature implements FeatureIfc {
  private Int32Parameter heaterPwmFrequency;
  private final CmuRzPressureRegulator pressureRegulator;
  private final BsmsClient bsmsClient;
  CmuRzChecks rzChecks;

  /**
   * Counts autonomousLoop ticks, about one per second. The local BTimer named timer in initialize
   * shadows it inside that method.
   */
  private int timer = 0;
  private String jacBisInfo;
  private String cmuIoBisInfo;
  private String cmuCcaInfo;
  private SystemInfoParameter systemInfo;
  private JacBisParameter jacBis;
  private JacBfbBisParameter cmuIoBis;
  private JacBfbBisParameter cmuCcaBis;

  public CmuRzControlFeature(Configuration config, EmailSender emailSender) {
    this.pressureRegulator = new CmuRzPressureRegulator(config);
    this.rzChecks = new CmuRzChecks(config, emailSender);
    this.heaterPwmFrequency = (Int32Parameter)config.getParameter("CMU_HEATER_PWM_FREQUENCY");
    this.bsmsClient = new CmuRzBsmsClient(config);
  }

  @Override
  public void initialize(Configuration config) {

    BUtil.println("CmuRzControlFeature initialize");

    config.getParameter("CMU_PT100_TEMPERATURE0").setDisplayedName("CMU Mag RS temperature");
    config.getParameter("CMU_PT100_TEMPERATURE0").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_PT100_TEMPERATURE0").setDefaultSelectedOnGui(true);

    config.getParameter("CMU_BUZZER_ON").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);

    config.getParameter("CMU_COMPRESSOR_STATE").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_FLOW").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    config.getParameter("CMU_COMPRESSOR_ROOM_TEMP").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);

    EnumParameter externalSensorType = (EnumParameter)config.getParameter("CMU_EXTERNAL_SENSOR_TYPE");
    // Written on every initialize, so any stored sensor type is replaced by this one.
    externalSensorType.setValueAndUpdate(CmuDefinitions.ExternalSensorType.PRESS_SENS_KELLER_PAA_33X_700MB_TO_1200MB_MA.type);
    externalSensorType.setDisplayedNameAndUnit("He pressure sensor type", "");
    config.getParameter("CMU_EXTERNAL_SENSOR_TYPE").setLogType(Parameter.ParameterLogType.EVENT_LOGGED);

    FloatParameter heP = (FloatParameter)config.getParameter("CMU_HE_PRESSURE_UNFILTERED");
    heP.setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);
    heP.setDisplayedRange(900, 1100);

    config.getParameter("CMU_HE_LEVEL").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);

    config.getParameter("CMU_CONTROLLER1_HEATER0_PWM").setLogType(Parameter.ParameterLogType.PERIODICALLY_LOGGED);

    // get some more BIS info

    this.systemInfo = (SystemInfoParameter) config.getParameter("JAC_SYSTEM_INFO");

    this.jacBis = (JacBisParameter)config.getParameter("JAC_BIS");
    // Parsed only here, so every system info text built later reuses this JAC text. If parsing
    // throws, the raw BIS value is embedded instead.
    JacBis jacBisParsed;
    try {
      jacBisParsed = new JacBis(this.jacBis.getValue().getBytes());
      this.jacBisInfo = "Jac: " + jacBisParsed.productionGroup.getProductID() + " " + jacBisParsed.nameGroup.getName() + "\n";
      this.jacBisInfo += "ECL: " + jacBisParsed.productionGroup.getECL() + "\n";
      this.jacBisInfo += "Serial Number: " +  jacBisParsed.productionGroup.getSerialNumber() + "\n\n";
    }
    catch(Exception e) {
      this.jacBisInfo = "Invalid JAC Bis:\n" + this.jacBis.getValue() + "\n\n";
    }

    this.cmuIoBis = (JacBfbBisParameter)config.getParameter("CMU_IO_BOARD_BIS");
    this.cmuCcaBis = (JacBfbBisParameter)config.getParameter("CMU_CCA_BIS");

    this.pressureRegulator.initialize(config);

    this.rzChecks.initialize(config);

    this.heaterPwmFrequency.setValue(50);

    BTimer timer = new BTimer("CmuRzControlFeature Check", true);
    // Exceptions from a tick are caught and printed so they do not propagate out of the task.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          autonomousLoop();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }, 5000, 1000);

    this.bsmsClient.start();
  }

  @Override
  public synchronized void loop() {
    ParameterHistory.updateAllHistories();
    this.pressureRegulator.loop();
  }

  public void autonomousLoop() {
    this.rzChecks.loop();
    this.updateSystemInfo();
  }

  private void updateSystemInfo() {
    // Ticks 0–79: while system info is not valid, try an unforced update that uses only boards
    // whose BIS has changed.
    if (this.timer < 80) {
      this.timer++;
      if (!this.systemInfo.isValid()) {
        this.updateSystemInfo(false, false);
      }
    }
    else if (this.timer == 80) {
      this.timer++;
      if (!this.systemInfo.isValid()) {
        this.updateSystemInfo(true, false);
      }
    }
    else {
      this.timer++;
      // After that, on every multiple of 3600 ticks (3600, 7200, …), roughly hourly, publish again
      // if a BIS changed, recording parse failures instead of aborting.
      if (this.timer % 3600 == 0) {
        this.updateSystemInfo(false, true);
      }
    }
  }

  private void updateSystemInfo(boolean forceUpdate, boolean forceUpdateIfChange) {

    boolean change = false;

    if (this.cmuIoBis.hasChangedValue() || forceUpdate) {
      change = true;
      try {
        Bis cmuIoBisParsed = new Bis(this.cmuIoBis.getValue().getBytes());
        this.cmuIoBisInfo = "CMU IO Board: " + cmuIoBisParsed.productionGroup.getProductID() + " " + cmuIoBisParsed.nameGroup.getName() + "\n";
        this.cmuIoBisInfo += "ECL: " + cmuIoBisParsed.productionGroup.getECL() + "\n";
        this.cmuIoBisInfo += "Serial Number: " +  cmuIoBisParsed.productionGroup.getSerialNumber() + "\n\n";
      }
      catch(Exception e) {
        // Without either flag a parse failure returns at once. The CCA board is then not examined
        // and nothing is published, so a later tick retries.
        if ( forceUpdate || forceUpdateIfChange) {
          this.cmuIoBisInfo = "Invalid CMU IO Board Bis:\n" + this.cmuIoBis.getValue() + "\n\n";
        }
        else {
          return;
        }
      }
    }

    if (this.cmuCcaBis.hasChangedValue() || forceUpdate) {
      change = true;
      try {
        Bis cmuCcaBisParsed = new Bis(this.cmuCcaBis.getValue().getBytes());
        this.cmuCcaInfo = "CMU CCA: " + cmuCcaBisParsed.productionGroup.getProductID() + " " + cmuCcaBisParsed.nameGroup.getName() + "\n";
        this.cmuCcaInfo += "ECL: " + cmuCcaBisParsed.productionGroup.getECL() + "\n";
        this.cmuCcaInfo += "Serial Number: " +  cmuCcaBisParsed.productionGroup.getSerialNumber() + "\n\n";
      }
      catch(Exception e) {
        if ( forceUpdate || forceUpdateIfChange) {
          this.cmuCcaInfo = "Invalid CMU CCA Bis:\n" + this.cmuCcaBis.getValue() + "\n\n";
        }
        else {
          return;
        }
      }
    }

    // Publishes only once both board texts exist. The text is the parameter's default value, then
    // the JAC, IO and CCA parts; for example, a changed IO BIS alone republishes with the cached
    // CCA text.
    if (change && this.cmuIoBisInfo != null && this.cmuCcaInfo != null) {
      String info = this.systemInfo.getDefaultValue() + "\n\n";
      info += this.jacBisInfo;
      info += this.cmuIoBisInfo;
      info += this.cmuCcaInfo;
      System.out.println(info);
      this.systemInfo.setValidValue(info);
    }
  }

  @Override
  public void onBfbFirmwareDownload() {
    // Both the regulator and the checks are notified of a BFB firmware download, regulator first.
    this.pressureRegulator.onBfbFirmwareDownload();
    this.rzChecks.onBfbFirmwareDownload();
  }
}
