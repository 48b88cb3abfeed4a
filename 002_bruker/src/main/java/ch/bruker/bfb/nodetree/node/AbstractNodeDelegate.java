package ch.bruker.bfb.nodetree.node;

import ch.bruker.jac.main.JFramework;
import ch.bruker.util.rpc.RPCClient;

import java.io.Serializable;

/**
 * Base of the client-side proxies of the node tree: their calls go through rpcClient to the
 * service registered on the server under className.
 */
public abstract class AbstractNodeDelegate implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final String className;
	/**
	 * The client's connection, also after the delegate came over the connection.
	 */
	protected transient RPCClient rpcClient = JFramework.rpcClient;

	public AbstractNodeDelegate(String className)
	{
		this.className = className;
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		rpcClient = JFramework.rpcClient;
	}
}
