package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

/**
 * The heater outputs of the CMU IO board: two heaters, each with a regulation (_0) and a boost (_1)
 * output.
 */
public enum CmuIoPwmPropertyId implements PropertyIdIfc {
  CMU_PWM_HEATER0_0("Heater 0 Regulation", "%"),
  CMU_PWM_HEATER0_1("Heater 0 Boost", "%"),
  CMU_PWM_HEATER1_0("Heater 1 Regulation", "%"),
  CMU_PWM_HEATER1_1("Heater 1 Boost", "%");
  private String defaultName;
  private String unit;
  CmuIoPwmPropertyId(String defaultName, String unit)
  {
    this.defaultName= defaultName;
    this.unit= unit;
  }
  public String getName() {
    return this.defaultName;
  }
  public String getUnit() {
    return this.unit;
  }
}
