/*
 * Runnable that, when run on the Swing event thread, asks its component to take focus within its
 * window.
 */
package ch.bruker.util;

import javax.swing.JComponent;

class  FocusRequest implements Runnable {
	final FocusWorkaroundThread outer;
	private final JComponent component;

	FocusRequest(FocusWorkaroundThread outer, JComponent component) {
		this.outer = outer;
		this.component = component;
	}

	public void run() {
		component.requestFocusInWindow();
	}     
}
