package ch.bruker.jac.logic;

import java.util.Timer;

/**
 * A timer whose thread is watched by the {@link ApplicationSupervision}: a timer thread that dies
 * (e.g. by an exception in one of its tasks) shuts the application down.
 */
public class BTimer extends Timer {

	private final String name;

	public BTimer(String name, boolean isDaemon) {
		super(name, isDaemon);
		this.name = name;
		// The thread is started by the Timer constructor and carries the timer's name.
		ApplicationSupervision.registerTimer(name);
	}

	/**
	 * Stops the timer; its thread ends without counting as dead.
	 */
	@Override
	public void cancel() {
		ApplicationSupervision.unregisterTimer(name);
		super.cancel();
	}
}
