package ch.bruker.bfb.nodetree.node.cmuio;

/**
 * The interface of the sensor on the CMU IO board's external input; the ordinal is sent to the
 * board.
 */
public enum CmuIoExternalSensorIfcType {
  CURRENT,
  VOLTAGE;

  public static CmuIoExternalSensorIfcType getTypeFromBoolean(boolean ifcTypeVoltage) {
    return ifcTypeVoltage ? VOLTAGE : CURRENT;
  }
}
