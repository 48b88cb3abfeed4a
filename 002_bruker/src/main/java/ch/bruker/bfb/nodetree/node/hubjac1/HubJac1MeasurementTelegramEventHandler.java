/*
 * Passes each received message to the listener given at construction. The byte payload is first
 * parsed into a typed telegram.
 */
package ch.bruker.bfb.nodetree.node.hubjac1;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;

/**
 * Parses the telegrams a JAC hub board sends and hands them on.
 */
public class HubJac1MeasurementTelegramEventHandler implements BfbMessageEventHandlerIfc
{
	private static final long serialVersionUID = 1L;
	private final transient HubJac1MeasurementTelegramEventHandlerIfc handler;

	public HubJac1MeasurementTelegramEventHandler(HubJac1MeasurementTelegramEventHandlerIfc handler)
	{
		this.handler = handler;
	}

	@Override
	public void handleMessageReceivedEvent(BfbMessageData data)
	{
		// A fresh telegram is built from the payload for each message. The parse runs on the
		// thread that delivers the message, before the listener is called.
		handler.hubJac1MeasurementTelegramReceived(new HubJac1MeasurementTelegram(data.getByteMessage()));
	}
}
