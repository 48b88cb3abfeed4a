package ch.bruker.bfb.nodetree.node.io;

import java.io.Serializable;

/**
 * A sensor reading of a board. A shorted sensor reads negative infinity, an open one positive
 * infinity.
 */
public abstract class AbstractSensorValue implements Serializable {
	private static final long serialVersionUID = 1L;

	protected float sensorValue;

	public float getValue() {
		return sensorValue;
	}

	public boolean isOpen() {
		return sensorValue == Float.POSITIVE_INFINITY;
	}

	public boolean isShorted() {
		return sensorValue == Float.NEGATIVE_INFINITY;
	}

	public String toString() {
		return Float.toString(sensorValue);
	}
}
