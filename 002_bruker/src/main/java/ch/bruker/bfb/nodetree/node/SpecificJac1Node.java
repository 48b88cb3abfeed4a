package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbCommandBehaviour;
import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.message.BfbMessageData;

import java.io.Serializable;

/**
 * The JAC's BFB hub board (device type 23). Its clock must be calibrated before it is used.
 */
public class SpecificJac1Node extends SpecificBfbSensorNode implements SpecificJac1NodeIfc
{
	private static final long serialVersionUID = 1L;

	/** id of the answer to GET_DCO_DIAGNOSTICS; bit 0 of its first byte: clock calibrated (chosen here) */
	public static final int DCO_DIAGNOSTICS_ID = 34;

	public static class DcoDiagnostics implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public final boolean isClockCalibrated;

		public DcoDiagnostics(boolean isClockCalibrated)
		{
			this.isClockCalibrated = isClockCalibrated;
		}
	}

	public SpecificJac1Node(GenericNode genericNode)
	{
		super(genericNode);
	}

	/**
	 * Asks the board; a board that does not answer counts as not calibrated.
	 */
	public DcoDiagnostics getDcoDiagnostics()
	{
		BfbMessageData data = genericNode.send(BfbCommand.GET_DCO_DIAGNOSTICS.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, DCO_DIAGNOSTICS_ID, true), true);
		return new DcoDiagnostics(data != null && data.getMessage().length > 0 && (data.getMessage()[0] & 1) != 0);
	}

	@Override
	public boolean startAutomaticMessages()
	{
		return startAutomaticMessages(false);
	}
}
