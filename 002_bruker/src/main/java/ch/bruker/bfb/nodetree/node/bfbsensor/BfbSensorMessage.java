/*
 * Holds one sensor message as a map from property id to value, filled by put and read back as raw
 * objects by get or cast to BfbSensorValue by getSensorPropetry; ids never put read as null.
 */
package ch.bruker.bfb.nodetree.node.bfbsensor;

import ch.bruker.bfb.nodetree.node.cmuio.InputStateIfc;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

import java.util.HashMap;
import java.util.Map;

public class BfbSensorMessage implements java.io.Serializable, InputStateIfc {
  private static final long serialVersionUID = 2559858337412645139L;
  private final Map<BfbSensorPropertyId, Object> properties= new HashMap<BfbSensorPropertyId, Object>();
  
  public void put(BfbSensorPropertyId id, Object value) {
    properties.put(id, value);
  }
  public Object get(PropertyIdIfc id) {
    return properties.get(id);
  }
  public BfbSensorValue getSensorPropetry(BfbSensorPropertyId id) {
    return (BfbSensorValue)properties.get(id);
  }
}
