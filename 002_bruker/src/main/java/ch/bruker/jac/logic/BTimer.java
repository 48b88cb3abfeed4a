package ch.bruker.jac.logic;

import java.util.Timer;

/**
 * A named timer of the JAC application, whose thread ApplicationSupervision watches while the timer
 * runs.
 */
public class BTimer extends Timer {

	private final String name;

	public BTimer(String name, boolean isDaemon) {
		super(name, isDaemon);
		this.name = name;
		ApplicationSupervision.registerTimer(name);
	}

	@Override
	public void cancel() {
		super.cancel();
		ApplicationSupervision.unregisterTimer(name);
	}
}
