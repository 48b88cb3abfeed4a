package ch.bruker.jac.logic;

import java.util.Timer;

/**
 * A named timer of the JAC application.
 */
public class BTimer extends Timer {

	public BTimer(String name, boolean isDaemon) {
		super(name, isDaemon);
	}
}
