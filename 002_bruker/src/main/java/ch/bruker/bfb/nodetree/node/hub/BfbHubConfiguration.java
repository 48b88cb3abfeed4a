package ch.bruker.bfb.nodetree.node.hub;

import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.BfbTreePosition;

import java.io.Serializable;

/**
 * The configuration written to a hub (message id 19): its own position byte, which it puts into
 * the routing information of what it forwards, and the time after which a new message overwrites
 * one waiting in its sending queue.
 */
public class BfbHubConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final BfbTreePosition position;

	public BfbHubConfiguration(BfbTreePosition position)
	{
		this.position = position;
	}

	public int[] getIntValues()
	{
		return new int[] { position.getIntValue(), BfbUtil.BFB_HUB_QUEUE_MESSAGE_SEND_TIMEOUT_MS_DEFAULT };
	}
}
