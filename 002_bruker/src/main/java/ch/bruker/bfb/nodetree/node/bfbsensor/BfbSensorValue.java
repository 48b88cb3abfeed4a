package ch.bruker.bfb.nodetree.node.bfbsensor;

import ch.bruker.bfb.nodetree.node.pcuio.PcuIoSensorValue;

/**
 * A value of a BFB sensor telegram. It has the fault codes of the PCU IO board, and a slot that the
 * board does not use holds the code 0x7F8DEAD0.
 */
public class BfbSensorValue extends PcuIoSensorValue {
  private static final long serialVersionUID = 1L;
  private static final int IEEE_SENSOR_UNUSED = 0x7F8DEAD0;
  private final boolean sensorUsed;

  public BfbSensorValue(int sensorValue) {
    super(sensorValue);
    this.sensorUsed= sensorValue != IEEE_SENSOR_UNUSED;
  }

  public boolean isSensorUsed() {
    return sensorUsed;
  }
}
