package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the JAC's USB hub board (device type 22).
 */
public interface SpecificJac0NodeIfc extends GenericNodeIfc
{
}
