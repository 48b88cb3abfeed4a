package ch.bruker.bfb.nodetree.node.bfbsensor;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

/**
 * The values of a BFB sensor telegram: up to four float values, then one byte of flags. What a
 * value means depends on the board (LN2 level, compressor water flow and temperatures).
 */
public enum BfbSensorPropertyId implements PropertyIdIfc {
  FLOAT_VALUE_0("Value 0"),
  FLOAT_VALUE_1("Value 1"),
  FLOAT_VALUE_2("Value 2"),
  FLOAT_VALUE_3("Value 3"),
  FLAGS("Flags");
  private String defaultName;
  BfbSensorPropertyId(String defaultName)
  {
    this.defaultName= defaultName;
  }
  public String getName() {
    return this.defaultName;
  }
  public String getUnit() {
    return "";
  }
}
