/*
 * Altitude parameter in metres that, from the second update on, derives a helium pressure setpoint
 * in mbar from the barometric formula plus a fixed 60 mbar offset. It pushes that setpoint, and
 * limits at fixed offsets from it, into four other configuration parameters. Call initialize first
 * to look those parameters up; any of them left null is skipped.
 */
package ch.bruker.cmurz.logic.feature;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

/*
 * @name        AltitudeAboveSeaLevel
 *
 * @description helper class which calculates the pressure for a given altitude including the ventilation setpoint and min/max limits
 */
public final class AltitudeAboveSeaLevel extends FloatParameter {

  private static final long serialVersionUID = 6107241859704572290L;

  /**
   * Targets written on each update after the first; all four stay null until initialize runs, and
   * every use is null-guarded.
   */
  private FloatParameter setpoint      = null;
  private FloatParameter pLimitMax     = null;
  private FloatParameter pLimitLow     = null;
  private FloatParameter pLimitLowest  = null;
  /**
   * Set by the first updateRelatedObjects call, so that call writes nothing and only later calls
   * propagate the altitude.
   */
  private boolean        initialized   = false;

  public AltitudeAboveSeaLevel() {
    super(400, 0, 3000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "4.0", Parameter.ParameterAccessLevel.PAR_PROTECTED);
  }

  public void initialize(Configuration config) {
    this.setpoint     = (FloatParameter)config.getParameter("CMU_CONTROLLER1_SETPOINT");

    this.pLimitMax    = (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MAX");
    this.pLimitLow    = (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN");
    this.pLimitLowest = (FloatParameter)config.getParameter("CMU_RZ_HE_PRESSURE_LIMIT_MIN_OFF");
  }


  // the first call only marks the parameter as initialized
  @Override
  public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {

    JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;

    if (this.initialized) {
      // getValue is the altitude in metres.
      final float setPoint = this.getSetpoint(this.getValue());

      if (null != this.setpoint) {
        this.setpoint.setValueAndUpdate(setPoint);
      }

      if (null != this.pLimitMax) {
        // With the setpoint at 1073.25 mbar (altitude 0), the limits become 1143.25, 1003.25 and
        // 973.25 mbar.
        this.pLimitMax.setValueAndUpdate(setPoint + 70);
      }

      if (null != this.pLimitLow) {
        this.pLimitLow.setValueAndUpdate(setPoint - 70);
      }

      if (null != this.pLimitLowest) {
        this.pLimitLowest.setValueAndUpdate(setPoint - 100);
      }

    } else {
      this.initialized = true;
    }

    return success;
  }

  // Pressure[mbar] = 60 (MinPress because of CMU) + 1013.25 * (((288-0.0065 * h) / 288) ^ 5.255) with h = Altitude[m]
  private float getSetpoint(final float altitude) {
    // At 0 m the ratio is 1, giving 60 + 1013.25 = 1073.25; at 400 m the ratio is 285.4/288 ≈
    // 0.99097, its 5.255th power ≈ 0.95346, giving about 1026.1 mbar.
    return (float) (60 + 1013.25 * Math.pow((288 - 0.0065 * altitude) / 288, 5.255));
  }
}
