/*
 * Probes the 254 host addresses of an IPv4 /24 around a local interface address in parallel and
 * returns those that answer. getNetworkInterface picks the first interface address whose text
 * starts with a prefix, scanSubnet256 swaps the last octet of that address for 1 to 254 and probes
 * each on a pool thread, and main chains the two for the "10." prefix and prints the result and
 * elapsed time.
 */
package ch.bruker.jac.servicegui.net;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.util.Utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SubnetScanner {
	
	/**
	 * Timeout handed to each Utils.ipExists probe.
	 */
	private static final int TIMEOUT = 200;
	
	public static void main(String[] args) {
		InterfaceAddress ifAddress = getNetworkInterface("10.");
		if (ifAddress == null) return;
		long start = System.currentTimeMillis();
		List<InetAddress> reachable = scanSubnet256(ifAddress);
		SGUtils.println(reachable);
		SGUtils.println(System.currentTimeMillis() - start + "ms");
	}
	
	public static List<InetAddress> scanSubnet256(final InterfaceAddress interfaceAddress) throws IllegalArgumentException {
		
		// fixed subnet 255.255.255.0 only
		
		final InetAddress baseAddress = interfaceAddress.getAddress();
		if (baseAddress instanceof Inet6Address) {
			throw new IllegalArgumentException("Scanning does not work for IPv6");
		}
		
		int subnetSize = 255;
		
		final List<InetAddress> reachableIps = Collections.synchronizedList(new Vector<InetAddress>());
		
		// 253 core threads plus a queue of 253 slots hold all 254 tasks, so execute never rejects
		// one; the 254th waits in the queue.
		int nThreads = subnetSize - 2;
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(subnetSize - 2);
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(nThreads, nThreads, 1, TimeUnit.SECONDS, queue);
		
		for (int i = 1; i < subnetSize; i++) { 
			byte[] ipAddressBytes = baseAddress.getAddress();
			// The last octet takes each host value from 1 to 254 in turn.
			ipAddressBytes[3] = (byte) i; // works only for 255 subnet
			try {
				final InetAddress ipAddress = InetAddress.getByAddress(ipAddressBytes);
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						if (Utils.ipExists(ipAddress.getHostAddress(), TIMEOUT)) {
							// Several pool threads add at once, hence the synchronized list.
							reachableIps.add(ipAddress);
						}
					}
				});
			} catch (UnknownHostException e) {}
		}
		
		// Queued tasks still run after shutdown; awaitTermination then waits up to 10 seconds for
		// them.
		threadPool.shutdown();
		
		try {
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the list is returned as filled so far.
			Thread.currentThread().interrupt();
		}
		
		// The scanning host's own address is dropped if it answered.
		reachableIps.remove(interfaceAddress.getAddress());
		
		return reachableIps;
	}
	
	public static InterfaceAddress getNetworkInterface(String prefix){
		try {
			for (NetworkInterface netIf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
								
				for (InterfaceAddress interfaceAddress : netIf.getInterfaceAddresses()) {
					// Matching is on the address text, so IPv6 addresses can match too, which
					// scanSubnet256 then rejects; null comes back when nothing matches or listing
					// fails.
					if (interfaceAddress.getAddress().getHostAddress().startsWith(prefix)){
						return interfaceAddress;
					}
				}
			}
		} catch (SocketException e) {}
		return null;
	}

}
