package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;

/**
 * Gets the nodes that the node tree manager adds to or removes from the tree: each initialised
 * specific node, and for hubs also their hub node.
 */
public interface BfbNodeTreeEventHandlerIfc
{
	enum NodeTreeEvent
	{
		EVENT_NODE_ADDED,
		EVENT_NODE_REMOVED
	}

	void handleNodeTreeEvent(NodeTreeEvent event, GenericNodeIfc node);
}
