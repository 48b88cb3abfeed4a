package ch.bruker.jac.hal;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac0NodeIfc;

/**
 * Gives the nodes of the JAC's own hardware, each null while it is not connected.
 */
public interface JacNodeHolderIfc {

	SpecificHubNodeIfc getSpecificJacUsbHub0Node();

	SpecificHubNodeIfc getSpecificJacBfbHub1Node();

	GenericNodeIfc getSpecificJacUnknownBfbNode();

	SpecificJac0NodeIfc getSpecificJac0Node();
}
