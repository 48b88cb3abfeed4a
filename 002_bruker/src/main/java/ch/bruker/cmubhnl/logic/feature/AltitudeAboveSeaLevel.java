/*
 * A stored altitude parameter that turns each new altitude into a pressure setpoint. It pushes
 * that setpoint to the controller-1 setpoint parameter and to up to three limit parameters offset
 * from it. initialize must run before the setpoint link exists, and any limit that is null is
 * skipped.
 */
package ch.bruker.cmubhnl.logic.feature;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;

public final class AltitudeAboveSeaLevel extends FloatParameter {
  private static final long serialVersionUID = 6107241859704572290L;
  private FloatParameter setpoint = null;
  private FloatParameter pLimitMax = null;
  private FloatParameter pLimitLow = null;
  private FloatParameter pLimitLowest = null;
  private boolean initialized = false;
  public AltitudeAboveSeaLevel() {
    super(400, 0, 3000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "4.0", Parameter.ParameterAccessLevel.PAR_PROTECTED);
  }
  public void initialize(Configuration config) {
    setpoint = (FloatParameter) config.getParameter("CMU_CONTROLLER1_SETPOINT");
  }
  @Override
  public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
    JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
    // The first call only sets the flag, so the value present at that moment is not pushed; only
    // later calls propagate.
    if (initialized) {
      float setPoint = getSetpoint(getValue());
      if (setpoint != null) { setpoint.setValueAndUpdate(setPoint); }
      // Limits sit at setpoint +70, -70 and -150. At altitude 0 the setpoint is 1073.25, which
      // gives 1143.25, 1003.25 and 923.25.
      if (pLimitMax != null) { pLimitMax.setValueAndUpdate(setPoint + 70); }
      if (pLimitLow != null) { pLimitLow.setValueAndUpdate(setPoint - 70); }
      if (pLimitLowest != null) { pLimitLowest.setValueAndUpdate(setPoint - 150); }
    } else {
      initialized = true;
    }
    return success;
  }
  // barometric formula: air pressure at the given altitude plus a fixed offset
  private float getSetpoint(float altitude) {
    // At altitude 400: (288 - 2.6) / 288 ≈ 0.99097, raised to 5.255 ≈ 0.9535, times 1013.25 ≈
    // 966.1, plus 60 ≈ 1026.1.
    return (float) (60.0 + 1013.25 * Math.pow((288 - 0.0065 * altitude) / 288, 5.255));
  }
}
