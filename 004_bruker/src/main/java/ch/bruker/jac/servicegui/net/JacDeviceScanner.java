/*
 * Finds JAC devices by requesting a device-id XML page over HTTP from many candidate addresses in
 * parallel. scanForConnectedSystems builds the candidate list: either one forced address, or every
 * NAT gateway across a port range plus, unless natOnly is set, the local subnet and the static and
 * legacy addresses. scan starts a fresh thread pool and a watcher thread. executeScan turns each
 * candidate into an address and port and submits one task per proxy path. Each task parses the
 * page, filters by type, stores new handles in the shared queue jacHandles and notifies the
 * listener. The gateway list and the natOnly flag are loaded from files under the user home in the
 * constructor and rewritten on every change.
 */
package ch.bruker.jac.servicegui.net;

import ch.bruker.jac.servicegui.Jac;
import ch.bruker.jac.servicegui.JacHandle;
import ch.bruker.jac.servicegui.JacServiceGui;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.systems.Groups;
import ch.bruker.jac.servicegui.systems.JacType;
import ch.bruker.util.Bis;
import ch.bruker.util.NewOptionsListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JacDeviceScanner {	
	
	/**
	 * Inclusive bounds, so each NAT gateway is probed on 12 ports (20002 to 20013).
	 */
	public static final int PORT_RANGE_START = 20002;
	public static final int PORT_RANGE_END = 20013;
	
	public static final int SCP_PORT_RANGE_START = 20022;
	public static final int SCP_PORT_RANGE_END = 20033;
		
	private final static File NAT_GATEWAYS_FILE = new File(JacServiceGui.USER_HOME, "jac_servicegui/nat_gateways.config");
	private final static File NAT_GATEWAY_ONLY_FILE = new File(JacServiceGui.USER_HOME, "jac_servicegui/nat_gateway_only.config");

	private static final String PROXY_PATH_CFPU = "/proxy/cfpu";
	/**
	 * A handle built for PROXY_PATH_CFPU gets this value as its local IP; a handle for any other
	 * proxy path gets an empty string.
	 */
	private static final String LOCAL_PORT_CFPU = "10.236.99.64";
	
	/**
	 * Written from pool threads; the contains-then-add step is guarded by synchronizing on this
	 * queue. waitForFirst removes elements from it.
	 */
	private final BlockingQueue<JacHandle> jacHandles = new LinkedBlockingQueue<>();
	/**
	 * Null accepts devices of every type.
	 */
	private final JacType systemTypeToFilter;	
	private final List<String> natGateways = new ArrayList<>();
	/**
	 * When true, a network scan probes only the NAT gateways and skips the subnet, static and
	 * legacy addresses.
	 */
	private boolean natOnly = false; 

	private NewOptionsListener listener;

	/**
	 * Replaced by every call to scan, so abort and waitAndGetConnectedSystems act only on the most
	 * recent pool.
	 */
	private ExecutorService executor;

	private Thread waitForScanCompletionThread;

	public JacDeviceScanner(final JacType systemTypeToFilter) {
		this(systemTypeToFilter, null);
	}
		
	public JacDeviceScanner(final JacType systemTypeToFilter, final NewOptionsListener listener) {
		this.systemTypeToFilter = systemTypeToFilter;
		this.listener = listener;
		
		readPersistentNatGatewayList();
		readPersistentNatGatewayOnlySetting();
	}

	/**
	 * Returns the response body only for HTTP 200 and null for every other outcome. Network errors
	 * are swallowed quietly, while other exceptions print a stack trace. The timeout is applied
	 * both to connecting and to each read.
	 */
	private static String getWebcontent(final String urlName, final int msTimeout) {		
		HttpURLConnection con = null;
		
		try {
			con = (HttpURLConnection) new URL(urlName).openConnection();
			con.setReadTimeout(msTimeout);
			con.setConnectTimeout(msTimeout);
			con.setRequestMethod("GET");
			
				if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
		
			final String content = streamToString(con.getInputStream(), Charset.forName("UTF-8"));
			return content;
		} catch (ConnectException e) {
			return null;
		} catch (BindException e) {
			return null;
		} catch (NoRouteToHostException e) {
			return null;
		} catch (SocketTimeoutException e) {
			return null;
		} catch (SocketException e) {
			return null;
		} catch (Exception se) {
			se.printStackTrace();
			return null;
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Reads 4096-char chunks until read returns -1 and appends exactly n chars each time, so a
	 * short final chunk adds no stale buffer contents.
	 */
	private static String streamToString(final InputStream input, final Charset encoding) throws IOException {
		final int DEFAULT_BUFFER_SIZE = 1024 * 4;		
		final int EOF = -1;
		
		final InputStreamReader in = new InputStreamReader(input, encoding);
		final StringBuilder output = new StringBuilder();
		final char[] buffer = new char[DEFAULT_BUFFER_SIZE];
		
		int n = 0;
		while (EOF != (n = in.read(buffer))) {
		    output.append(buffer, 0, n);		 
		}
		
		return output.toString();
	}

	/**
	 * A missing file yields false. If loading or the Boolean cast fails, natOnly keeps its current
	 * value, which is false when called from the constructor.
	 */
	private void readPersistentNatGatewayOnlySetting() {
		if(!NAT_GATEWAY_ONLY_FILE.exists()) {
			SGUtils.log("No Scan Remote Spectrometers Only configuration file found. Using default = false.");
			natOnly = false;
			return;
		}
		try {
			natOnly = (Boolean) SGUtils.load(NAT_GATEWAY_ONLY_FILE);
		} catch (final Exception e) {
			SGUtils.log("Warning: Scan Remote Spectrometers Only configuration file cannot be read.");
		}
	}
	

	private void storePersistentNatGatewayOnlySetting() {
		SGUtils.store(natOnly, NAT_GATEWAY_ONLY_FILE);
	}

	/**
	 * Returns the live list, so edits made through it are not persisted.
	 */
	public List<String> getNatGatewayList() {
		return natGateways;
	}

	/**
	 * A missing file is seeded with one default gateway and written at once, so the next start
	 * finds it. If loading fails partway, any entries added before the failure stay in the list.
	 */
	private void readPersistentNatGatewayList() {
		if(!NAT_GATEWAYS_FILE.exists()) {
			SGUtils.log("Warning: No list of remote spectrometers found. Using default.");
			natGateways.add("203.0.113.9");
			storePersistentNatGatewayList();
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			final List<String> list = (List<String>) SGUtils.load(NAT_GATEWAYS_FILE);
			for(final String natGateway : list) {
				natGateways.add(natGateway);
			}
		} catch (final Exception e) {
			SGUtils.log("Warning: List of remote spectrometers is corrupt.");
		}
	}
	
	private void storePersistentNatGatewayList() {
		SGUtils.store(natGateways, NAT_GATEWAYS_FILE);
	}
	
	/**
	 * A non-null forceIpAddress replaces the whole network scan. With forcePort 0 the bare address
	 * is queued, and executeScan maps that to port 80. For example, with two gateways and natOnly
	 * set, the list holds 2 × 12 = 24 socket addresses.
	 */
	public void scanForConnectedSystems(final InetAddress forceIpAddress, final int forcePort, final String forceProxyPath) {		
		final String SUBNET_PREFIX = "203.0.113";
		
		final List<Object> ipAddresses = new Vector<>();
		
		if(forceIpAddress != null) {
			if(forcePort == 0) {
				SGUtils.log("Scanning for a connected system at an explicitly specified IP address: %s", forceIpAddress);
				ipAddresses.add(forceIpAddress);
			} else {
				SGUtils.log("Scanning for a connected system at an explicitly specified IP address: %s:%d", forceIpAddress, forcePort);
				ipAddresses.add(new InetSocketAddress(forceIpAddress, forcePort));
			}
		} else {
			SGUtils.log("Scanning network for a connected system");
			
			SGUtils.log("Including NAT gateways in scan: %s", natGateways);
			
			for(final String natGateway : natGateways) {
				for(int port = PORT_RANGE_START; port <= PORT_RANGE_END; port++) {
					ipAddresses.add(new InetSocketAddress(natGateway, port));
				}
			}
			
			if(!natOnly) {
				// Subnet candidates come from the local interface matched by the prefix, if there
				// is one.
				final InterfaceAddress ifc = SubnetScanner.getNetworkInterface(SUBNET_PREFIX);
				if(ifc != null) {
					SGUtils.log("Including subnet %s in scan", ifc.getAddress());				
					ipAddresses.addAll(SubnetScanner.getSubnetAddresses(ifc.getAddress(), 256));
				}			

				// executeScan casts every element that is not an InetAddress to InetSocketAddress,
				// so these lists may hold only those two kinds.
				ipAddresses.addAll(Groups.getStaticIPAddresses());
				ipAddresses.addAll(Groups.getLegacyIPAddresses());		
			}
		}
		
		// A forced proxy path is used for every candidate, including the full network scan.
		if(forceProxyPath != null) {
			SGUtils.log("Scanning for a connected system at an explicitly specified proxy path: %s", forceProxyPath);
		}
		
		scan(ipAddresses, forceProxyPath);
	}
	
	private void scan(final List<?> ipAddresses, final String forceProxyPath) {
		// An empty list returns before a pool is created, so the listener gets neither started nor
		// done.
		if ( ipAddresses.size() == 0 ) return;
		
		executor = Executors.newCachedThreadPool();
		final ExecutorService scanExecutor = executor;
		
		fireStarted("State: Scanning network for connected systems\u2026");
		
		// Null makes executeScan use the empty path, meaning a direct request without a proxy.
		List<String> proxyPaths = null;
		
		if(forceProxyPath != null) {
			proxyPaths = new Vector<>();
			proxyPaths.add(forceProxyPath);
		}
		
		executeScan(ipAddresses, proxyPaths);
		
		// The pool is never shut down by the tasks. This thread calls shutdown once cnt exceeds 40
		// at 500 ms per loop, about 20 s after start. Tasks still running then may finish, so done
		// fires only when the last one ends or the pool is aborted. An interrupt also ends the
		// wait and still fires done.
		waitForScanCompletionThread = new Thread(new Runnable() {
			int cnt = 0;
			
			@Override
			public void run() {
				while(!scanExecutor.isTerminated()) {
					cnt++;

					if(!scanExecutor.isTerminated()) {
						if(cnt > 40) {
							scanExecutor.shutdown();
						}
					}
					
					try {
						Thread.sleep(500);
					} catch (final InterruptedException e) {
						break;
					}
				}
				
				fireDone("State: Scanning complete");
			}
		}, "WaitForScanCompletion");
		waitForScanCompletionThread.setDaemon(true);
		waitForScanCompletionThread.start();
	}
	
	/**
	 * Each entry produces one task per proxy path. If a host name cannot be resolved, the address
	 * becomes null and its task does nothing.
	 */
	private void executeScan(final List<?> ipAddresses, final List<String> proxyPaths) {
		for(final Object object : ipAddresses) {
			InetAddress ipAddress;
			int port;
			
			if(object instanceof InetAddress) {
				ipAddress = (InetAddress)object;
				port = 80;
			} else {
				final InetSocketAddress socketAddress = (InetSocketAddress)object;
				
				if(socketAddress.getAddress() != null) {
					ipAddress = socketAddress.getAddress();					
				} else if(socketAddress.getHostName() != null) {
					
					InetAddress resolvedAddress = null;
					try {
						resolvedAddress = InetAddress.getByName(socketAddress.getHostName());
					} catch (final UnknownHostException e) {
						SGUtils.log("Warning: Unknown host: " + socketAddress.getHostName());
					}

					ipAddress = resolvedAddress;
				} else {
					ipAddress = null;
				}
				
				port = socketAddress.getPort();
			}
			
			if(proxyPaths != null) {
				for(final String proxyPath : proxyPaths) {
					executeScanTask(ipAddress, port, proxyPath);
				}
			} else {
				executeScanTask(ipAddress, port, "");
			}
		}		
	}
	
	private void executeScanTask(final InetAddress ipAddress, final int port, final String proxyPath) {
		final String ID_XML_PAGE = "BrukerDeviceId.xml";
		final int TIMEOUT_MS = 40000;
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				final long time = System.currentTimeMillis();
				if(ipAddress != null) {
					try {
						final String identifier = "http://" + ipAddress.getHostAddress() + ":" + port + proxyPath + "/"  + ID_XML_PAGE;
						final String brukerDeviceIdXml = getWebcontent(identifier, TIMEOUT_MS);
						
						if(brukerDeviceIdXml != null && brukerDeviceIdXml.toLowerCase().contains("$bis")) {
							final Bis bis = new Bis(brukerDeviceIdXml.getBytes(Charset.forName("UTF-8")));
							
							final boolean isJacBis = bis.bisGroup != null && "JAC".equalsIgnoreCase(bis.bisGroup.getBisType());
							
							if(isJacBis) {
								final Jac jac = Jac.fromBis(bis);
								
								if(systemTypeToFilter == null || jac.type.equals(systemTypeToFilter)) {
									final JacHandle jacHandle;
									if(proxyPath.isEmpty()) {
										jacHandle = new JacHandle(ipAddress, port, jac);
									} else {
										String localIp = "";
										
										if(proxyPath.equals(PROXY_PATH_CFPU)) {
											localIp = LOCAL_PORT_CFPU;
										}
										
										jacHandle = new JacHandle(ipAddress, port, proxyPath, localIp, jac);
									}
									
									boolean isNew = false;
									
									// The check and the add run under one lock, so two tasks
									// reporting an equal handle store it only once. Handles with a
									// null type are never stored, so each later sighting is logged
									// as new again.
									synchronized(jacHandles) {
										isNew = !jacHandles.contains(jacHandle);
											
										if(isNew && jacHandle.jac.type != null) {
											jacHandles.add(jacHandle);
										}
									}
									
									if(isNew) {
										if(jacHandle.jac.type != null) {
											fireNewOptionAvailable(jacHandle);
											
											SGUtils.log("Found new JAC device: %s:%d%s in: %dms", ipAddress, port, proxyPath, System.currentTimeMillis()-time);									
										
											// Also scan the same address through the CFPU proxy path
											if(jacHandle.jac.type == JacType.MMS_BMU_53_CF) {										
												// This runs on a pool thread and submits to the same
												// executor, adding tasks for this address with only
												// the CFPU path.
												final List<String> proxyPath1 = new Vector<>();
												proxyPath1.add(PROXY_PATH_CFPU);
												final List<Object> l = new Vector<>();
												l.add(new InetSocketAddress(ipAddress, port));
												executeScan(l, proxyPath1);
											}											
										} else {
											SGUtils.log("Found new JAC device (not supported by this Service Gui version, type: " + jacHandle.jac.type + " @" + ipAddress + ":" + port + proxyPath + " in: " + (System.currentTimeMillis()-time) + "ms");
										}
									}
								}	
							}
						}	
					} catch (final Exception e) {
						SGUtils.log("Error while scanning for device %s:%d. %s", ipAddress, port, e);
					}			
				}
			}
		});
	}
	
	/**
	 * Interrupts running tasks; the watcher thread then sees the pool terminate and fires done.
	 * Handles already found stay in the queue.
	 */
	public void abort() {
		if(executor != null) {
			executor.shutdownNow();
		}
	}
	
	private void fireStarted(final String message) {
		if(listener != null) {
			listener.started(message);
		}
	}
	
	private void fireNewOptionAvailable(final JacHandle jacHandle) {
		if(listener != null) {
			listener.newOptionAvailable(jacHandle);
		}
	}
	
	private void fireDone(final String message) {
		if(listener != null) {
			listener.done(message);
		}
	}
	
	/**
	 * Waits at most 6 s for the current pool to terminate, then returns the live queue, which may
	 * keep growing. An interrupt is re-asserted rather than thrown.
	 */
	public Queue<JacHandle> waitAndGetConnectedSystems() {
		try {
			if(executor != null) {
				executor.awaitTermination(6, TimeUnit.SECONDS);
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		return jacHandles;
	}
	
	/**
	 * poll removes the returned handle from the queue, and it returns null if nothing arrives
	 * within 6 s.
	 */
	public JacHandle waitForFirst() {
		try {
			return jacHandles.poll(6, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Persists the list first, then probes only this gateway's 12 ports without clearing earlier
	 * results. The same gateway can be added twice.
	 */
	public void natGatewayAdded(final String natGateway) {
		natGateways.add(natGateway);
		storePersistentNatGatewayList();
		
		SGUtils.log("Scanning new NAT gateway: %s", natGateway);
		
		final List<Object> ipAddresses = new Vector<>();
		
		for(int port = PORT_RANGE_START; port <= PORT_RANGE_END; port++) {
			ipAddresses.add(new InetSocketAddress(natGateway, port));
		}
		
		scan(ipAddresses, null);
	}
	
	public void natGatewayRemoved(final String natGateway) {
		// List.remove drops only the first matching entry; devices already found through it stay
		// in the queue.
		natGateways.remove(natGateway);
		storePersistentNatGatewayList();
	}
	
	/**
	 * Turning natOnly off triggers a full rescan; turning it on leaves earlier results in place.
	 */
	public void natGatewayOnlyScan(final boolean natOnly) {
		this.natOnly = natOnly;
		storePersistentNatGatewayOnlySetting();
		
		if(!natOnly) {
			reScan();
		}
	}

	/**
	 * Clears stored handles and the listener's view before starting a full network scan with no
	 * forced address, port or proxy path.
	 */
	public void reScan() {
		synchronized(jacHandles) {
			jacHandles.clear();
		}
		
		if(listener != null) {
			listener.clear("Re-Scanning");
		}
		scanForConnectedSystems(null, 0, null);						
	}

	public boolean getNatGatewayOnlyScan() {
		return natOnly;
	}

	public void setListener(final NewOptionsListener listener) {
		this.listener = listener;		
	}
}
