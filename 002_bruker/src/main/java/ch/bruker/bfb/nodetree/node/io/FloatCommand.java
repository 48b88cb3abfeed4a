package ch.bruker.bfb.nodetree.node.io;

import java.io.Serializable;

/**
 * One named float value sent to or read from a board.
 */
public class FloatCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	public float value;

	public FloatCommand(String name) {
		this.name = name;
	}
}
