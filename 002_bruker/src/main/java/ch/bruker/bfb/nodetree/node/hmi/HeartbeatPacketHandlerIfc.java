package ch.bruker.bfb.nodetree.node.hmi;

/**
 * Told of each heartbeat of the HMI board.
 */
public interface HeartbeatPacketHandlerIfc {
	public void heartbeatReceived();
}
