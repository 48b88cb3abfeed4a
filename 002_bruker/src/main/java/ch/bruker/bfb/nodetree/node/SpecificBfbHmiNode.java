package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbErrorException;

/**
 * The BFB HMI display board (device type 21).
 */
public class SpecificBfbHmiNode extends AbstractSpecificNode implements SpecificBfbHmiNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificBfbHmiNode(GenericNode genericNode)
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
