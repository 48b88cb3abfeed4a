package ch.bruker.jac.logic;

import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.util.BUtil;

/**
 * Keeps the BFB HMI display node that is connected to the JAC, for debugging it.
 */
public final class BfbHmiDebugHandler {
	private SpecificBfbHmiNodeIfc hmiNode;

	/**
	 * @param node the HMI node, or null when it was removed
	 */
	public synchronized void registerNodeIfc(SpecificBfbHmiNodeIfc node) {
		hmiNode = node;
		BUtil.println("BFB HMI node " + (node == null ? "removed" : "at " + node.getPositionString()));
	}
}
