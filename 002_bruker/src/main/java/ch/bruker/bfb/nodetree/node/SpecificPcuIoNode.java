package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbErrorException;

/**
 * The PCU IO board (device type 20).
 */
public class SpecificPcuIoNode extends AbstractSpecificNode implements SpecificPcuIoNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificPcuIoNode(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public BfbErrorException getSpecificErrorException(BfbErrorException errorCode)
	{
		return errorCode;
	}

	@Override
	public BfbErrorAction getBfbErrorAction(BfbErrorException errorCode)
	{
		return BfbErrorAction.RESET_NODE;
	}
}
