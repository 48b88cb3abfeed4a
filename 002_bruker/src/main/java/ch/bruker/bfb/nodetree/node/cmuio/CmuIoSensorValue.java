package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.nodetree.node.pcuio.PcuIoSensorValue;

/**
 * A reading of the CMU IO board; its fault codes are those of the PCU IO board.
 */
public class CmuIoSensorValue extends PcuIoSensorValue {
	private static final long serialVersionUID = 1L;

	public CmuIoSensorValue(int sensorValue) {
		super(sensorValue);
	}

	public CmuIoSensorValue(int sensorValue, float multiplier) {
		super(sensorValue, multiplier);
	}
}
