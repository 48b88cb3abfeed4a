/*
 * Maps PcuIoInputStatePropertyId keys to values of any type. PcuIoMessageParser fills the map, and
 * callers read it through the InputStateIfc get.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.cmuio.InputStateIfc;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PcuIoInputState implements Serializable, InputStateIfc {
	private static final long serialVersionUID = -6885703029740077509L;
	
	private final Map<PcuIoInputStatePropertyId,Object> properties = new HashMap<PcuIoInputStatePropertyId,Object>();
	
	public void put(PcuIoInputStatePropertyId id, Object value) {
		properties.put(id,value);
	}
	
	/**
	 * Accepts any PropertyIdIfc, but only PcuIoInputStatePropertyId keys are ever stored, so any
	 * other id type yields null.
	 */
	public Object get(PropertyIdIfc id) {
		return properties.get(id);
	}
	
	/**
	 * The cast holds only for the twenty-one sensor ids. The status ids hold Boolean or Byte
	 * values and would throw ClassCastException, while an id that was never put returns null.
	 */
	public PcuIoSensorValue getSensorPropetry(PcuIoInputStatePropertyId id) {
		return (PcuIoSensorValue)properties.get(id);
	}
}
