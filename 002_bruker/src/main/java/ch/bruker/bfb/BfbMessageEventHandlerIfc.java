package ch.bruker.bfb;

import ch.bruker.bfb.message.BfbMessageData;

import java.io.Serializable;

/**
 * Gets the messages a node received of the type it was registered for.
 */
public interface BfbMessageEventHandlerIfc extends Serializable
{
	void handleMessageReceivedEvent(BfbMessageData data);
}
