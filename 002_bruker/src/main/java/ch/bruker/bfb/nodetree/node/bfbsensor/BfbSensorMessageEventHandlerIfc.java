package ch.bruker.bfb.nodetree.node.bfbsensor;

/**
 * Gets the measurement telegrams of a BFB sensor board.
 */
public interface BfbSensorMessageEventHandlerIfc {
  public void measurementTelegramReceived(BfbSensorMessage telegram);
}
