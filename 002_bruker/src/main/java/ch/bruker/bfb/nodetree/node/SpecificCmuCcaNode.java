package ch.bruker.bfb.nodetree.node;

/**
 * The CMU compressor board (device type 25); its telegram has the layout of the BFB sensor's.
 */
public class SpecificCmuCcaNode extends SpecificBfbSensorNode implements SpecificCmuCcaNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificCmuCcaNode(GenericNode genericNode)
	{
		super(genericNode);
	}
}
