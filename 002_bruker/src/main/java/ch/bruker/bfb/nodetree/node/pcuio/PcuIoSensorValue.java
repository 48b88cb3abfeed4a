/*
 * Turns a raw int from a PCU message into the inherited float sensorValue. Two reserved codes
 * become negative or positive infinity, and any other int is read as IEEE 754 float bits,
 * optionally scaled by a multiplier.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.io.AbstractSensorValue;

public class PcuIoSensorValue extends AbstractSensorValue {
	private static final long serialVersionUID = -4476901828736454349L;
	
	// sensor fault codes, sent as NaN bit patterns
	private static final int IEEE_SENSOR_SHORT = 2140007121;
	private static final int IEEE_SENSOR_OPEN = 2140007122;
	
	/**
	 * Example: 0x40200000 decodes to 2.5.
	 */
	public PcuIoSensorValue(int sensorValue) {
		if (sensorValue == IEEE_SENSOR_SHORT) this.sensorValue = Float.NEGATIVE_INFINITY;
		else if (sensorValue == IEEE_SENSOR_OPEN) this.sensorValue = Float.POSITIVE_INFINITY;
		else this.sensorValue = Float.intBitsToFloat(sensorValue);
	
	}
	
	/**
	 * The multiplier applies only to real readings, so the fault codes stay infinite. For example,
	 * 0x40200000 with 1e-2f gives about 0.025.
	 */
	public PcuIoSensorValue(int sensorValue, float multiplier) {
		if (sensorValue == IEEE_SENSOR_SHORT) this.sensorValue = Float.NEGATIVE_INFINITY;
		else if (sensorValue == IEEE_SENSOR_OPEN) this.sensorValue = Float.POSITIVE_INFINITY;
		else this.sensorValue = Float.intBitsToFloat(sensorValue) * multiplier;
	
	}
	
	
}
