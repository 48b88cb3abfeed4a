package ch.bruker.bfb;

import ch.bruker.util.rpc.RPCServer;

import java.io.Serializable;

/**
 * Base of the event handlers that stand on the server for the event handlers of an RPC client:
 * the events they get are sent to the client through rpcServer.
 */
public abstract class AbstractEventHandlerDelegate implements Serializable
{
	private static final long serialVersionUID = 1L;

	public transient RPCServer rpcServer;

	protected AbstractEventHandlerDelegate(RPCServer rpcServer)
	{
		this.rpcServer = rpcServer;
	}
}
