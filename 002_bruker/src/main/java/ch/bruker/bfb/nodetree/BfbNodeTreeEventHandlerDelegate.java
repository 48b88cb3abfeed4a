package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractEventHandlerDelegate;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.util.rpc.RPCServer;

/**
 * Sends the node tree events of the server to the node tree event handlers of its RPC clients.
 */
public class BfbNodeTreeEventHandlerDelegate extends AbstractEventHandlerDelegate implements BfbNodeTreeEventHandlerIfc
{
	private static final long serialVersionUID = 1L;

	public BfbNodeTreeEventHandlerDelegate(RPCServer rpcServer)
	{
		super(rpcServer);
	}

	@Override
	public void handleNodeTreeEvent(NodeTreeEvent event, GenericNodeIfc node)
	{
		rpcServer.sendEvent("handleNodeTreeEvent", event, node);
	}
}
