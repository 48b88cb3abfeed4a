package ch.bruker.bfb.nodetree.node.io;

import java.io.Serializable;

/**
 * One 16 bit value sent to or read from a board, least significant byte first on the bus.
 */
public class ShortCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	public short value;

	public ShortCommand(short value) {
		this.value = value;
	}
}
