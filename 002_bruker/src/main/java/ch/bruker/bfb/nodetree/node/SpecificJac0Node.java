package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.message.BfbErrorException;

/**
 * The JAC's USB hub board (device type 22). Its baud rate is fixed; it sends the calibration
 * pulse that the clocks of the boards behind it are calibrated with.
 */
public class SpecificJac0Node extends AbstractSpecificNode implements SpecificJac0NodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificJac0Node(GenericNode genericNode)
	{
		super(genericNode);
	}

	public boolean enableClockCalibration()
	{
		return genericNode.sendCommand(BfbCommand.ENABLE_CAL_PULSE.getValue());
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
