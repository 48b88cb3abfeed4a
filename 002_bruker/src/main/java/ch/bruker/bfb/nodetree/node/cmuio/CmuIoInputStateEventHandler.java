package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;

/**
 * Parses the input telegrams of the CMU IO board and hands them on; a telegram that does not parse
 * is dropped.
 */
public class CmuIoInputStateEventHandler implements BfbMessageEventHandlerIfc {
  private static final long serialVersionUID = 1L;
  private final transient CmuIoInputStateEventHandlerIfc handler;
  private final CmuIoMessageParser parser= new CmuIoMessageParser();

  public CmuIoInputStateEventHandler(CmuIoInputStateEventHandlerIfc handler) {
    this.handler= handler;
  }

  public void handleMessageReceivedEvent(BfbMessageData data) {
    CmuIoInputState state= parser.parseInputState(data.getByteMessage());
    if(state != null) {
      handler.cmuIoInputStateReceived(state);
    }
  }
}
