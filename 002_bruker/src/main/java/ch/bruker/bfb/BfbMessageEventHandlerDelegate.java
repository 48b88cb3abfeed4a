package ch.bruker.bfb;

import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.jac.main.JFramework;

/**
 * Stands on the server for a message event handler of an RPC client: each message it gets is sent
 * to the clients as the event handleMessageReceivedEvent(source, data).
 */
public class BfbMessageEventHandlerDelegate extends AbstractEventHandlerDelegate implements BfbMessageEventHandlerIfc
{
	private static final long serialVersionUID = 1L;

	private final String source;

	/**
	 * @param source tells the client's handlers whose messages these are
	 */
	public BfbMessageEventHandlerDelegate(String source)
	{
		super(null);
		this.source = source;
	}

	@Override
	public void handleMessageReceivedEvent(BfbMessageData data)
	{
		rpcServer.sendEvent("handleMessageReceivedEvent", source, data);
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		rpcServer = JFramework.rpcServer;
	}
}
