/*
 * Keeps four heater PWM settings in percent and packs them into a 16-int message of four
 * little-endian floats. Callers set values with put, check hasChanged, then fetch the message with
 * getHeaterValvePwmMessage, which rebuilds it from current values and clears the flag.
 */
package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.nodetree.node.io.FloatCommandsIfc;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;
import ch.bruker.util.BConversion;

import java.util.HashMap;
import java.util.Map;

public class CmuIoPwmCommand implements java.io.Serializable, FloatCommandsIfc {
	private static final long serialVersionUID = 6806811641085068382L;
private final Map<PropertyIdIfc, Object> properties= new HashMap<PropertyIdIfc, Object>();
  private final int [] message= new int[16];
  private boolean hasChange= false;
  
  public CmuIoPwmCommand() {
    // Every key starts at 0.0 so put can unbox the old value; put with an id not set here fails
    // that unboxing with a NullPointerException.
    properties.put(CmuIoPwmPropertyId.CMU_PWM_HEATER0_1, 0.0f);
    properties.put(CmuIoPwmPropertyId.CMU_PWM_HEATER0_0, 0.0f);
    properties.put(CmuIoPwmPropertyId.CMU_PWM_HEATER1_1, 0.0f);
    properties.put(CmuIoPwmPropertyId.CMU_PWM_HEATER1_0, 0.0f);
    updateMessage();
  }
  /**
   * Marks a change only when the new value differs, so writing the same value again leaves
   * hasChanged false.
   */
  public void put(PropertyIdIfc id, float value) {
    if(((Float)properties.get(id)).floatValue() != value) {
      properties.put(id, value);
      hasChange= true;
    }
  }
  public Object get(CmuIoPwmPropertyId id) {
    return properties.get(id);
  }
  public Float getFloatPropetry(PropertyIdIfc id) {
    return (Float)properties.get(id);
  }
  public String getFloatPropetryAsString(PropertyIdIfc id) {
    return Float.toString(getFloatPropetry(id));
  }
  /**
   * Returns the internal array itself, so the next call overwrites the contents an earlier caller
   * holds.
   */
  public int [] getHeaterValvePwmMessage() {
    updateMessage();
    hasChange= false;
    return message;
  }
  private void updateMessage() {
    // Percent becomes a fraction before encoding: 50.0 is sent as 0.5 in entries 0 to 3, and the
    // other heaters follow at offsets 4, 8 and 12.
    addFloatToMessage(BConversion.floatToLittleEndianIntArray(getFloatPropetry(CmuIoPwmPropertyId.CMU_PWM_HEATER0_1)/100), 0);
    addFloatToMessage(BConversion.floatToLittleEndianIntArray(getFloatPropetry(CmuIoPwmPropertyId.CMU_PWM_HEATER0_0)/100), 4);
    addFloatToMessage(BConversion.floatToLittleEndianIntArray(getFloatPropetry(CmuIoPwmPropertyId.CMU_PWM_HEATER1_1)/100), 8);
    addFloatToMessage(BConversion.floatToLittleEndianIntArray(getFloatPropetry(CmuIoPwmPropertyId.CMU_PWM_HEATER1_0)/100), 12);
  }
  private void addFloatToMessage(int [] floatNumber, int offset) {
    for(int i= 0; i < 4; i++) {
      message[offset+i]= floatNumber[i];
    }
  }
  public boolean hasChanged() {
    return hasChange;
  }
  public void clearChanged() {
    hasChange= false;
  }
}
