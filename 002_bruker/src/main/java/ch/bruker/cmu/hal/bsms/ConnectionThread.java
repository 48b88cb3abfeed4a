package ch.bruker.cmu.hal.bsms;

/**
 * Helper thread to start connection initiation with other thread.
 */
public class ConnectionThread extends Thread {

	private Runnable r;

	public ConnectionThread(Runnable r) {
		this.r = r;
		this.setDaemon(true);
	}

	/**
	 * r is cleared after running so the finished thread keeps no reference to the connection.
	 */
	@Override
	public synchronized void run() {
		this.r.run();
		this.r = null;
	}
}
