package ch.bruker.bfb.nodetree.node.cmuio;

import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;

/**
 * The values of one input telegram of a board, keyed by property id.
 */
public interface InputStateIfc {
	public Object get(PropertyIdIfc id);
}
