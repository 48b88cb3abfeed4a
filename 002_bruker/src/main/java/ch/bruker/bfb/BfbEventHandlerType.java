package ch.bruker.bfb;

import java.io.Serializable;

/**
 * Selects the received messages an event handler gets: those with the given message id.
 */
public class BfbEventHandlerType implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final int messageId;

	public BfbEventHandlerType(int messageId)
	{
		this.messageId = messageId;
	}
}
