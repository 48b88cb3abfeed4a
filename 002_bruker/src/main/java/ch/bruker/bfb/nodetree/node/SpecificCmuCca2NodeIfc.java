package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the CMU compressor board with an RS232 port to the compressor (CCA2).
 */
public interface SpecificCmuCca2NodeIfc extends SpecificCmuCcaNodeIfc, SpecificRs232TunnelIfc
{
}
