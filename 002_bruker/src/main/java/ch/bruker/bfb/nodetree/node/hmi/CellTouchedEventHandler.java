package ch.bruker.bfb.nodetree.node.hmi;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;

/**
 * Hands the HMI board's message that a cell of the display was touched on, with the cell id it carries.
 */
public class CellTouchedEventHandler implements BfbMessageEventHandlerIfc {
	private static final long serialVersionUID = 1L;
	private final transient CellTouchedEventHandlerIfc handler;

	public CellTouchedEventHandler(CellTouchedEventHandlerIfc handler) {
		this.handler = handler;
	}

	public void handleMessageReceivedEvent(BfbMessageData data) {
		handler.cellTouched(data.getMessage()[0]);
	}
}
