package ch.bruker.bfb;

import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.nodetree.BfbTreePosition;

/**
 * Sends bfb messages to the nodes of the tree and keeps the first node's watchdog alive.
 */
public interface BfbPackageTransmitterIfc
{
	/**
	 * Sends a message to the node at the given position, routing it through the hubs.
	 */
	void send(BfbMessage msg, BfbTreePosition treePosition);

	/**
	 * Gives back the buffer space of a sent message once the node has acknowledged it.
	 */
	void releaseMessage(BfbMessage msg, BfbTreePosition treePosition);

	/**
	 * Starts sending pings whenever nothing was sent for the given interval.
	 */
	void startWatchDogTrigger(long intervalMs);

	void stopWatchDogTrigger();

	boolean isWatchDogTriggerRunning();
}
