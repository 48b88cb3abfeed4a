package ch.bruker.bfb.nodetree.node.cmucca2;

import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessage;

/**
 * Gets the telegrams and the RS232 bytes of a CCA2 board.
 */
public interface CmuCca2EventHandlerIfc {
  public void cmuCca2MessageTelegramReceived(BfbSensorMessage messageData, int compressorNumber);
  public void cmuCca2Rs232MessageReceived(int[] message, int compressorNumber);
}
