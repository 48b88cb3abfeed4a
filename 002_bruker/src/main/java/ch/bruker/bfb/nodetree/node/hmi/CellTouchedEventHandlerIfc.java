package ch.bruker.bfb.nodetree.node.hmi;

/**
 * Told when a cell of the display was touched.
 */
public interface CellTouchedEventHandlerIfc {
	public void cellTouched(int id);
}
