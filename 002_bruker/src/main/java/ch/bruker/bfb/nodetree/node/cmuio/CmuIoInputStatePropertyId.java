/*
 * Lists the CMU I/O input properties, each carrying a display name and a unit string returned by
 * getName and getUnit.
 */
package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

public enum CmuIoInputStatePropertyId implements PropertyIdIfc {
  CMU_PT100_TEMPERATURE0("Pt100 Temperature 0", "K"),
  CMU_PT100_TEMPERATURE1("Pt100 Temperature 1", "K"),
  
  N2_PRESSURE("N2 Pressure", "mbar"),
  HE_PRESSURE("He Pressure", "V/A"),
  HE_PRESSURE2("He Pressure 2", "V/A"),
  HE_PRESSURE3("He Pressure 3", "V/A"),
  HE_PRESSURE4("He Pressure 4", "V/A"),
  CMU_IO_UNCALIBRATED("Uncalibrated"),
  CMU_IO_BUTTON_PRESSED("Button pressed");
  private String defaultName;
  private String unit;
  CmuIoInputStatePropertyId(String defaultName, String unit)
  {
    this.defaultName= defaultName;
    this.unit= unit;
  }
  /**
   * Used by the two flag entries; the unit becomes an empty string rather than null, so getUnit
   * never returns null.
   */
  CmuIoInputStatePropertyId(String defaultName)
  {
    this.defaultName= defaultName;
    this.unit= "";
  }
  public String getName() {
    return this.defaultName;
  }
  public String getUnit() {
    return this.unit;
  }
}
