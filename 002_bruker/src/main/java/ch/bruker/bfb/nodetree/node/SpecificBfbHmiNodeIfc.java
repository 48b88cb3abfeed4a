package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the BFB HMI display board (device type 21).
 */
public interface SpecificBfbHmiNodeIfc extends GenericNodeIfc
{
}
