package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the PCU IO board (device type 20).
 */
public interface SpecificPcuIoNodeIfc extends GenericNodeIfc
{
}
