package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbErrorException;

/**
 * The CMU IO board (device type 24).
 */
public class SpecificCmuIoNode extends AbstractSpecificNode implements SpecificCmuIoNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificCmuIoNode(GenericNode genericNode)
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
