/*
 * Background thread that waits 200 ms and then queues a FocusRequest on the Swing event thread, so
 * the focus request happens later.
 */
package ch.bruker.util;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class FocusWorkaroundThread extends Thread {

	private final JComponent component;

	FocusWorkaroundThread(String name, JComponent component){
		super(name);
		this.component = component;
	}

	@Override
	public void run() {
		Utils.sleep(200);
		SwingUtilities.invokeLater(new FocusRequest(this, component));
	}

}
