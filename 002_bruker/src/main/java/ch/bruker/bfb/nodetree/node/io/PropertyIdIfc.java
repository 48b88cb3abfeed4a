package ch.bruker.bfb.nodetree.node.io;

/**
 * A value of a board's message, with the name and unit it is shown with.
 */
public interface PropertyIdIfc {
	public String getName();
	public String getUnit();
}
