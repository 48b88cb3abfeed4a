package ch.bruker.bfb.nodetree.node.hmi;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;

/**
 * Hands the HMI board's message that a button of the display was clicked on, with the cell id it carries.
 */
public class ButtonClickedEventHandler implements BfbMessageEventHandlerIfc {
	private static final long serialVersionUID = 1L;
	private final transient ButtonClickedEventHandlerIfc handler;

	public ButtonClickedEventHandler(ButtonClickedEventHandlerIfc handler) {
		this.handler = handler;
	}

	public void handleMessageReceivedEvent(BfbMessageData data) {
		handler.buttonClicked(data.getMessage()[0]);
	}
}
