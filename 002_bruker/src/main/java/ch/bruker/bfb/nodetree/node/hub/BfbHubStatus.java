package ch.bruker.bfb.nodetree.node.hub;

import java.io.Serializable;

/**
 * The port status a hub reports in its status message (id 20). Layout (chosen here): byte 0 bits
 * 0..3 port connected, bits 4..7 port 5V enabled; byte 1 bits 0..3 24V overcurrent, bits 4..7 5V
 * overcurrent; byte 2 bit 0 power failure.
 */
public class BfbHubStatus implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final int[] status = new int[3];

	/**
	 * Nothing connected, no failure.
	 */
	public BfbHubStatus()
	{
	}

	public BfbHubStatus(int[] statusMessage)
	{
		System.arraycopy(statusMessage, 0, status, 0, Math.min(status.length, statusMessage.length));
	}

	public boolean isConnected(int port)
	{
		return (status[0] & (1 << port)) != 0;
	}

	public boolean is5VEnabled(int port)
	{
		return (status[0] & (0x10 << port)) != 0;
	}

	public boolean has24VOvercurrent(int port)
	{
		return (status[1] & (1 << port)) != 0;
	}

	public boolean has5VOvercurrent(int port)
	{
		return (status[1] & (0x10 << port)) != 0;
	}

	public boolean hasPowerFailure()
	{
		return (status[2] & 1) != 0;
	}
}
