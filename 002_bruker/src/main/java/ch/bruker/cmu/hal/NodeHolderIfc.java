package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;

/**
 * Each getter may return null when the node is absent; the callers shown check before use.
 */
public interface NodeHolderIfc {
	public SpecificCmuIoNodeIfc getSpecificCmuIoNode();
	public SpecificCmuCcaNodeIfc getSpecificCmuCcaNode();
	public SpecificBfbSensorNodeIfc getSpecificLn2SensorNode();
}
