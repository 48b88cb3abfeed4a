/*
 * Routes the messages of one CCA2 board by id and tags each with the compressor number. RS232
 * bytes go straight to the handler. Every other message is parsed as a BFB sensor telegram by an
 * inner BfbSensorMessageEventHandler, whose lambda passes the telegram on together with
 * compressorNumber.
 */
package ch.bruker.bfb.nodetree.node.cmucca2;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.nodetree.node.SpecificCmuCca2Node;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessageEventHandler;

/**
 * Hands the telegrams (parsed as a BFB sensor's) and the RS232 bytes of the CCA2 board of one
 * compressor on.
 */
public class CmuCca2MessageEventHandler implements BfbMessageEventHandlerIfc {
  private static final long serialVersionUID = 1L;
  /**
   * Being transient, the handler is not serialized and is null in a deserialized copy.
   */
  private final transient CmuCca2EventHandlerIfc handler;
  private final int compressorNumber;
  private final BfbSensorMessageEventHandler telegramHandler;

  public CmuCca2MessageEventHandler(CmuCca2EventHandlerIfc handler, int compressorNumber) {
    this.handler= handler;
    this.compressorNumber= compressorNumber;
    this.telegramHandler= new BfbSensorMessageEventHandler(telegram -> handler.cmuCca2MessageTelegramReceived(telegram, compressorNumber));
  }

  public void handleMessageReceivedEvent(BfbMessageData data) {
    // For example, id 49 (RS232_ID) takes this branch, while a measurement telegram with id 40
    // goes to the sensor parser.
    if(data.getId() == SpecificCmuCca2Node.RS232_ID) {
      handler.cmuCca2Rs232MessageReceived(data.getMessage(), compressorNumber);
    }
    else {
      telegramHandler.handleMessageReceivedEvent(data);
    }
  }
}
