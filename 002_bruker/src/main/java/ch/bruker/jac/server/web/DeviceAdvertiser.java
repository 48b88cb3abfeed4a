/*
 * Answers multicast discovery requests for this device on a background thread.
 * checkDhcpDeviceAdvertiser picks the server address, which is interface eth0:0, or the given
 * default on Windows. It then starts a thread that runs run(), which joins the multicast group and
 * reads datagrams of the form "<serviceId>#<replyPort>". When the id matches the general or
 * specific id, sendReply sends the server's address text back by unicast. shutdown closes the
 * shared socket, which ends that loop; the thread then clears started so a later check can restart
 * it.
 */
package ch.bruker.jac.server.web;

import ch.bruker.jac.logic.ApplicationSupervision;
import ch.bruker.util.BUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class DeviceAdvertiser
{
	public static final String 				DEFAULT_MULTICAST_ADDRESS = "230.0.0.2";
	public static final int 				DEFAULT_LISTENING_PORT = 4446;
	public static final int 				DEFAULT_REPLY_PORT = 4445;
	
	private final InetAddress 				multicastAddress;
	
	/**
	 * Guards specificServiceId between setSpecificServiceId and the id comparison in the receive
	 * loop.
	 */
	private Object 							specificServiceIdLock = new Object();
	private final String 					generalServiceId;
	private String 							specificServiceId = null;
	
	private final int 						listeningPort;
	private final int 						replyPort;
	
	/**
	 * Volatile so that shutdown, called from another thread, sees the socket created by the
	 * advertiser thread.
	 */
	private volatile MulticastSocket 		socket = null;
	
	/**
	 * Set by checkDhcpDeviceAdvertiser before the thread starts and cleared by that thread when
	 * run returns.
	 */
	private volatile boolean started = false;
	private InetAddress dhcpAddress = null;
	
	public DeviceAdvertiser(String myDeviceId)
	{
		this(myDeviceId, DEFAULT_MULTICAST_ADDRESS, DEFAULT_LISTENING_PORT, DEFAULT_REPLY_PORT);
	}
	
	public DeviceAdvertiser(String myGeneralDeviceId, String multicastAddress, int listeningPort, int replyPort)
	{
		this.generalServiceId 	= myGeneralDeviceId;
		
		this.listeningPort 		= listeningPort;
		this.replyPort 			= replyPort;
		
		try {
			this.multicastAddress = InetAddress.getByName(multicastAddress);
		} catch (UnknownHostException uhe) {
			throw new RuntimeException("Invalid multicast address");
		}
	}

	/**
	 * Blocks on receive until the socket is closed or an error occurs, then leaves the group and
	 * closes the socket.
	 */
	private void run(InetAddress serverAddress)
	{
		ApplicationSupervision.registerThread(Thread.currentThread());

		try {
			socket = new MulticastSocket(listeningPort);
			socket.setInterface(serverAddress);
			socket.joinGroup(multicastAddress);
			
			BUtil.println("Advertising JAC device on " + serverAddress);
			BUtil.println("Listening for device discovery multicasts on " + multicastAddress.getHostAddress() + ":" + listeningPort);
				
			while(true)
			{
				byte[] buf = new byte[256];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				
				InetAddress clientAddress = packet.getAddress();
				
				// request format: "<serviceId>#<replyPort>"
				String[] received = new String(packet.getData(), 0, packet.getLength()).split("#", 2);
				String receivedServiceId = received[0];
				int replyPort;
				try {
					// For "JAC#5000" the id is "JAC" and the port is 5000; a request with no '#'
					// has no second element, so the exception falls back to port 4445.
					replyPort = Integer.parseInt(received[1]);
				} catch (Exception e) {
					replyPort = DEFAULT_REPLY_PORT;
				}
				
				synchronized (specificServiceIdLock) {
					if (generalServiceId.equals(receivedServiceId) || ((specificServiceId != null) && (specificServiceId.equals(receivedServiceId)))) {
						BUtil.println("Device discovery request from " + clientAddress + ". Sending unicast reply...");
						sendReply(serverAddress, clientAddress, replyPort);
					}
				}
			}
		} catch (IOException ioe) {
			// Closing the socket from shutdown makes receive fail with "Socket closed", which is
			// the normal stop path and is not printed.
			if(!ioe.getMessage().toLowerCase().equals("socket closed"))
				ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ApplicationSupervision.unregisterThread(Thread.currentThread());
			
			if(socket != null)
			{
				try {
					socket.leaveGroup(multicastAddress);
				} catch (Exception e) {
					
				} finally {
					socket.close();
				}
			}
			BUtil.println("Device advertiser stopped");
		}
	}
	
	private void sendReply(InetAddress srcAddress, InetAddress dstAddress, int dstReplyPort) {
		DatagramSocket socket = null;
		try {
			// Binds the sending side to the replyPort field on the server address; only the
			// destination port comes from the request.
			socket = new DatagramSocket(replyPort, srcAddress);
			String print = srcAddress.getHostAddress();
			byte[] buf = print.getBytes();
			DatagramPacket packet;
			packet = new DatagramPacket(buf, 0, buf.length, dstAddress, dstReplyPort);
			BUtil.println("Sending reply from " + srcAddress + " to " + dstAddress + ", target port " + dstReplyPort);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		    return;
		} finally {
			if (socket != null) socket.close();
		}
	}
	
	public void setSpecificServiceId(String specificServiceId) {
		synchronized (specificServiceIdLock) {
			this.specificServiceId = specificServiceId;
		}
	}

	/**
	 * Closing the socket unblocks the pending receive in run, ending the advertiser thread.
	 */
	public void shutdown() {
		if (socket != null) {
			socket.close();
		}
	}

	public synchronized void checkDhcpDeviceAdvertiser(final InetAddress defaultAddress) {
		try {
			
			InetAddress address = BUtil.getAddressToInterface("eth0:0");
			if (BUtil.isWindows) {
				address = defaultAddress;
			}
			if (started && !dhcpAddress.equals(address)) {
				shutdown();
			}
			if (!started && (address != null)) {
				dhcpAddress = address;
				started = true;
				new Thread() {
					public void run() {
						setName("Device advertiser: (" + generalServiceId + ")");
						try	{
							DeviceAdvertiser.this.run(dhcpAddress);
						} catch (Exception e) {
							e.printStackTrace();
						}
						started = false;
					}
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
