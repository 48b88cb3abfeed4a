package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.nodetree.node.cmucca2.CmuCca2MessageEventHandler;
import ch.bruker.serial.SerialBaudRate;

/**
 * The CMU compressor board with an RS232 port to the compressor (device type 26, chosen here).
 * Its telegram has a fourth value (the room temperature).
 */
public class SpecificCmuCca2Node extends SpecificCmuCcaNode implements SpecificCmuCca2NodeIfc
{
	private static final long serialVersionUID = 1L;

	/** bytes to send on the RS232 port, and bytes the board received on it (chosen here) */
	public static final int RS232_ID = 49;
	/** the RS232 port's baud rate, SerialBaudRate.getBfbValue() (chosen here) */
	public static final int RS232_BAUD_ID = 58;

	public SpecificCmuCca2Node(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public boolean sendRs232Command(int[] command)
	{
		return sendAnyCommand(RS232_ID, command);
	}

	@Override
	public void setRs232Baud(SerialBaudRate baudRate)
	{
		sendAnyCommand(RS232_BAUD_ID, new int[] { baudRate.getBfbValue() });
	}

	@Override
	public void registerRs232MessageReceivedHandler(CmuCca2MessageEventHandler handler)
	{
		genericNode.registerExpectedAutoMessageId(RS232_ID);
		registerEventHandler(handler, new BfbEventHandlerType(RS232_ID));
	}
}
