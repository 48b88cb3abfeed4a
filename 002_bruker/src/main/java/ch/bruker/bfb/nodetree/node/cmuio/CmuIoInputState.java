/*
 * Holds one parsed CMU I/O input state as a map from property id to value; get returns null for
 * ids never put.
 */
package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

import java.util.HashMap;
import java.util.Map;

public class CmuIoInputState implements java.io.Serializable, InputStateIfc {
  private static final long serialVersionUID = -4160690147630879555L;
  private final Map<CmuIoInputStatePropertyId, Object> properties= new HashMap<CmuIoInputStatePropertyId, Object>();
  
  public void put(CmuIoInputStatePropertyId id, Object value) {
    properties.put(id, value);
  }
  public Object get(PropertyIdIfc id) {
    return properties.get(id);
  }
  /**
   * Casts the stored value, so it suits only ids holding a CmuIoSensorValue; the parser stores
   * Booleans under the flag ids.
   */
  public CmuIoSensorValue getSensorPropetry(CmuIoInputStatePropertyId id) {
    return (CmuIoSensorValue)properties.get(id);
  }
}
