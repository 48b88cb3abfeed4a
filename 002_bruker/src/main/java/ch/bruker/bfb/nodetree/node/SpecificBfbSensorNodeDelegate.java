package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbMessageEventHandlerDelegate;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;

import java.util.Objects;

/**
 * Client-side counterpart of a sensor board's node: its calls go to the node registered on the
 * server under className; the board's telegrams come back as events to the handlers registered here.
 */
public class SpecificBfbSensorNodeDelegate extends GenericNodeDelegate implements SpecificBfbSensorNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificBfbSensorNodeDelegate(String className)
	{
		super(className);
	}

	/**
	 * The node on the server gets a handler that sends its telegrams to this client.
	 */
	@Override
	public void registerInputStateEventHandler(BfbMessageEventHandlerIfc handler)
	{
		rpcClient.registerEventHandler(new MessageEvents(className, handler));
		rpcClient.callSafeRemoteMethod(className, new BfbMessageEventHandlerDelegate(className));
	}

	/**
	 * The handler gets no more telegrams; the node's handler on the server stays.
	 */
	@Override
	public void unregisterInputStateEventHandler(BfbMessageEventHandlerIfc handler)
	{
		rpcClient.unregisterEventHandler(new MessageEvents(className, handler));
	}

	/** passes the telegrams of one node to a handler of this client */
	public static final class MessageEvents
	{
		private final String source;
		private final BfbMessageEventHandlerIfc handler;

		MessageEvents(String source, BfbMessageEventHandlerIfc handler)
		{
			this.source = source;
			this.handler = handler;
		}

		public void handleMessageReceivedEvent(String from, BfbMessageData data)
		{
			if (source.equals(from))
			{
				handler.handleMessageReceivedEvent(data);
			}
		}

		@Override
		public boolean equals(Object other)
		{
			return other instanceof MessageEvents && ((MessageEvents) other).handler == handler
					&& Objects.equals(((MessageEvents) other).source, source);
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(handler);
		}
	}
}
