package ch.bruker.util.com;

/**
 * The answers of a device's serial protocol.
 */
public interface ComProtocol {
	/**
	 * @param buffer the bytes received so far
	 * @param length how many
	 * @return the length of the complete answer at the start of the buffer, 0 while it is not complete
	 */
	int messageComplete(int[] buffer, int length);

	/**
	 * Takes the values of a complete answer.
	 * @return true if it is the valid answer to the command
	 */
	boolean handleMessageReceived(ComCommandDirected command, int[] answer, ComDeviceEnum device);
}
