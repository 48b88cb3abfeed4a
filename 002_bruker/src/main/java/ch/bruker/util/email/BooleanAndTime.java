package ch.bruker.util.email;

/**
 * A boolean result and the time (ms since 1970) it was taken.
 */
public class BooleanAndTime {
	public final boolean bool;
	public final long time;

	public BooleanAndTime(boolean bool) {
		this.bool = bool;
		this.time = System.currentTimeMillis();
	}
}
