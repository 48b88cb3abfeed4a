package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.cmucca2.CmuCca2MessageEventHandler;
import ch.bruker.serial.SerialBaudRate;

/**
 * A board that passes bytes to and from a device on its RS232 port (the CCA2 and its compressor).
 */
public interface SpecificRs232TunnelIfc
{
	/**
	 * @param command the bytes to send on the RS232 port, each 0..255
	 */
	boolean sendRs232Command(int[] command);

	void setRs232Baud(SerialBaudRate baudRate);

	/**
	 * The handler gets the bytes the board received on its RS232 port.
	 */
	void registerRs232MessageReceivedHandler(CmuCca2MessageEventHandler handler);
}
