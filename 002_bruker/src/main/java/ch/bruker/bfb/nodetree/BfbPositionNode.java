package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;

import java.io.Serializable;

/**
 * A node of the tree with its position, as listed by the node tree manager.
 */
public class BfbPositionNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final BfbTreePosition position;
	public final GenericNodeIfc node;

	public BfbPositionNode(BfbTreePosition position, GenericNodeIfc node)
	{
		this.position = position;
		this.node = node;
	}

	@Override
	public String toString()
	{
		return position.getPositionString() + " " + node.getDeviceType();
	}
}
