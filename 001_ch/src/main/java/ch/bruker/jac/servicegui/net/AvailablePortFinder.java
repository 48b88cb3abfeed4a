package ch.bruker.jac.servicegui.net;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Finds a UDP port that no other program uses.
 */
final class AvailablePortFinder {

	private AvailablePortFinder() {
	}

	/**
	 * @return the first free port from fromPort on
	 * @throws IllegalStateException if there is none
	 */
	static int getNextAvailable(int fromPort) {
		for (int port = fromPort; port <= 65535; port++) {
			try (DatagramSocket socket = new DatagramSocket(port)) {
				return port;
			} catch (IOException e) {
				// in use, try the next one
			}
		}
		throw new IllegalStateException("no free port from " + fromPort + " on");
	}
}
