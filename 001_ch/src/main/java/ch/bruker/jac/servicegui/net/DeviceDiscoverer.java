/*
 * Finds devices offering a service by multicasting a UDP query from a local IPv4 address and
 * collecting the text replies until a short quiet period. The interface-scanning overload picks
 * one matching IPv4 address per network interface, runs the socket-level overload for it with the
 * default group and ports, and merges all results into one list. The socket-level overload binds a
 * send socket and a reply socket to the same source address, tells responders which reply port to
 * use, then reads replies until none arrives within DISCOVER_TIMEOUT_MS.
 */
package ch.bruker.jac.servicegui.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class DeviceDiscoverer {

	public static final String DEFAULT_MULTICAST_ADDRESS = "230.0.0.2";
	public static final int DEFAULT_LISTENING_PORT = 4446;
	public static final int DEFAULT_REPLY_PORT = 4445;

	/**
	 * Applies to each receive call separately, so discovery ends once this long passes after the
	 * last reply, not after the query.
	 */
	private static final int DISCOVER_TIMEOUT_MS = 200;

	public static List<InetAddress> discoverDevices(String serviceId) {
		// An empty prefix matches every address, so each interface is probed through its first
		// listed IPv4 address.
		return discoverDevices(serviceId, "");
	}

	public static List<InetAddress> discoverDevices(String serviceId, String ipAddressPrefix) {
		List<InetAddress> devices = new Vector<InetAddress>();
		try {
			List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : networkInterfaces) {
				List<InetAddress> addresses = Collections.list(ni.getInetAddresses());
				for (InetAddress address : addresses) {
					String srcAddress = address.getHostAddress();
					if (address instanceof Inet4Address && srcAddress.startsWith(ipAddressPrefix)) {
						// only the first matching address of each interface is used
						try {
							devices.addAll(discoverDevices(serviceId, srcAddress, DEFAULT_MULTICAST_ADDRESS,
									DEFAULT_LISTENING_PORT, DEFAULT_REPLY_PORT));
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Only the first matching address of each interface is probed. An
						// IOException from a probe skips that interface and the scan goes on.
						break;
					}
				}
			}
		} catch (IOException e) {
			// Reached when listing the interfaces fails, in which case the list is returned empty.
			e.printStackTrace();
		}
		return devices;
	}

	public static List<InetAddress> discoverDevices(String serviceId, String srcAddress, String multicastAddress,
			int servicePort, int replyPort) throws IOException {

		// The send socket and reply socket are bound to srcAddress so the query leaves through
		// that interface.
		int sendPort = AvailablePortFinder.getNextAvailable(servicePort);
		DatagramSocket socket = new DatagramSocket(sendPort, InetAddress.getByName(srcAddress));
		int availReplyPort = AvailablePortFinder.getNextAvailable(replyPort);
		DatagramSocket replySocket;
		try {
			replySocket = new DatagramSocket(availReplyPort, InetAddress.getByName(srcAddress));
		} catch (IOException e) {
			socket.close();
			throw e;
		}

		List<InetAddress> result = new ArrayList<InetAddress>();

		try {

			// The bound port availReplyPort, not replyPort, goes into the query; for serviceId
			// "svc" and reply port 4445 the payload is "svc#4445", encoded in the platform
			// charset.
			byte[] buf = (serviceId + "#" + availReplyPort).getBytes();

			// Required because the loop below only ends through an exception; without a timeout
			// receive would block forever.
			replySocket.setSoTimeout(DISCOVER_TIMEOUT_MS);

			InetAddress group = InetAddress.getByName(multicastAddress);
			// The query goes to servicePort on the group, while sendPort is only the local source
			// port.
			DatagramPacket packet = new DatagramPacket(buf, buf.length, group, servicePort);
			socket.send(packet);

			// One 1024-byte buffer is reused for every reply; receive sets the packet length to
			// each reply's size, so leftover bytes from an earlier longer reply are not read.
			packet = new DatagramPacket(new byte[1024], 1024);
			while (true) {
				replySocket.receive(packet);

				// Each reply payload is taken as an address or host name text and resolved.
				String ip = new String(packet.getData(), 0, packet.getLength());
				try {
					result.add(InetAddress.getByName(ip));
				} catch (UnknownHostException e) {
					// a reply whose payload cannot be resolved is skipped
				}
			}

		} catch (SocketTimeoutException e) {
			// timeout: discovery complete;
		} catch (IOException e) {
			// Any other I/O error ends discovery early; replies gathered so far are still
			// returned.
			e.printStackTrace();
		} finally {
			socket.close();
			replySocket.close();
		}
		return result;
	}

}
