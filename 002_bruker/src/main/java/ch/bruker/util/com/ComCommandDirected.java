package ch.bruker.util.com;

/**
 * A command as it goes on the serial line (bytes 0..255), with its direction.
 */
public class ComCommandDirected {
	public final int[] command;
	public final ComCommandDirection direction;

	public ComCommandDirected(int[] command, ComCommandDirection direction) {
		this.command = command;
		this.direction = direction;
	}
}
