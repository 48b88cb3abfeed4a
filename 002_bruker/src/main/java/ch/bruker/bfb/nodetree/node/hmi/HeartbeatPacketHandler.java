/*
 * Turns any board message into a heartbeatReceived call on the listener given at construction. The
 * payload is never read, so each received message counts as exactly one heartbeat.
 */
package ch.bruker.bfb.nodetree.node.hmi;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;

/**
 * Hands the HMI board's heartbeats on.
 */
public class HeartbeatPacketHandler implements BfbMessageEventHandlerIfc {
	private static final long serialVersionUID = 1L;
	private final transient HeartbeatPacketHandlerIfc handler;

	public HeartbeatPacketHandler(HeartbeatPacketHandlerIfc handler) {
		this.handler = handler;
	}

	public void handleMessageReceivedEvent(BfbMessageData data) {
		handler.heartbeatReceived();
	}
}
