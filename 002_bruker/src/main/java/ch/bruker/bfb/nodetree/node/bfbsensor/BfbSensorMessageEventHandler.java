package ch.bruker.bfb.nodetree.node.bfbsensor;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.message.parser.BfbParseIndex;
import ch.bruker.bfb.message.parser.BfbParseUtil;

/**
 * Parses the measurement telegrams of a BFB sensor board and hands them on. A telegram holds up to
 * four 4 byte values (as many as its length gives) and then the flags byte.
 */
public class BfbSensorMessageEventHandler implements BfbMessageEventHandlerIfc {
  private static final long serialVersionUID = 1L;
  private static final BfbSensorPropertyId[] VALUES= { BfbSensorPropertyId.FLOAT_VALUE_0,
      BfbSensorPropertyId.FLOAT_VALUE_1, BfbSensorPropertyId.FLOAT_VALUE_2, BfbSensorPropertyId.FLOAT_VALUE_3 };
  private final transient BfbSensorMessageEventHandlerIfc handler;

  public BfbSensorMessageEventHandler(BfbSensorMessageEventHandlerIfc handler) {
    this.handler= handler;
  }

  public void handleMessageReceivedEvent(BfbMessageData data) {
    byte[] payload= data.getByteMessage();
    BfbSensorMessage telegram= new BfbSensorMessage();
    BfbParseIndex index= new BfbParseIndex(0);
    for(int i= 0; i < Math.min(VALUES.length, (payload.length - 1) / 4); i++) {
      telegram.put(VALUES[i], new BfbSensorValue(BfbParseUtil.getInt(payload, index)));
    }
    telegram.put(BfbSensorPropertyId.FLAGS, BfbParseUtil.getByte(payload, index));
    handler.measurementTelegramReceived(telegram);
  }
}
