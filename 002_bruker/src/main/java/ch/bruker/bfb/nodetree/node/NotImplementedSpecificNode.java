package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbErrorException;

/**
 * The specific node of a board this program has no implementation (or no firmware file) for. It
 * offers the generic node functions only.
 */
public class NotImplementedSpecificNode extends AbstractSpecificNode
{
	private static final long serialVersionUID = 1L;

	public NotImplementedSpecificNode(GenericNode genericNode)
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
