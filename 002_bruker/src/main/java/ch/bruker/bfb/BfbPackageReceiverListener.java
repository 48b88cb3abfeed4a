package ch.bruker.bfb;

import ch.bruker.bfb.message.BfbMessageData;

/**
 * Receives the messages that a {@link BfbPackageReceiver} read completely and error-free.
 */
public interface BfbPackageReceiverListener
{
	/**
	 * @param data the message, null for an empty frame (an acknowledge)
	 */
	void messageReceived(BfbMessageData data);
}
