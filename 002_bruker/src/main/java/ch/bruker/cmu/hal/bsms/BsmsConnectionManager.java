/*
 * Keeps at most one live CORBA reference to the BSMS control server and hands it to callers
 * through connect. Each connection attempt configures up to seven reusable BsmsControlConnection
 * slots: five consecutive proxy ports, the configured BSMS address and, unless a fixed address is
 * demanded, that address with its last part plus one. It starts each slot on its own
 * ConnectionThread, waits a fixed five seconds and keeps the first slot that has finished with a
 * reference. A proxy connection is reused across calls while the proxy is enabled, whereas a
 * direct connection is dropped by optionallyDisconnect and rebuilt on the next connect. connect,
 * optionallyDisconnect and disconnect are synchronized on the manager, so only one of them runs at
 * a time.
 */
package ch.bruker.cmu.hal.bsms;

import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.util.BUtil;

import de.lorneno.nmr.sc.bsms.BsmsControl;

import java.util.Vector;

/**
 * Constructs, initializes and manages a connection to the BSMS server
 */
public final class BsmsConnectionManager {


	/**
	 * Host of the proxy; together with proxyName and proxyStartPort it forms the corbaloc URL of
	 * each proxy slot.
	 */
	private StringParameter proxyHostIp;

	private StringParameter proxyName;

	/**
	 * First of NUM_TRIED_PROXY_PORTS consecutive ports; with the default 5523 the ports 5523 to
	 * 5527 are tried.
	 */
	private Int32Parameter proxyStartPort;

	private StringParameter bsmsServerStartIp;

	private StringParameter bsmsServerName;

	private Int32Parameter bsmsServerPort;

	/**
	 * When true, only the configured BSMS address is tried, not its neighbour with the last part
	 * plus one.
	 */
	private BooleanParameter useFixBsmsAddress;

	/**
	 * Enables the five proxy slots and decides whether an existing proxy connection survives a
	 * call to connect.
	 */
	private BooleanParameter useProxyAddress;

	/**
	 * Defines how many ports (and connection trials in parallel)
	 * should be tried
	 */
	private static int NUM_TRIED_PROXY_PORTS = 5;

	/**
	 * timeout for connection: 5000 milliseconds
	 */
	private static long CORBA_CONNECT_TIMEOUT = 5000;
	/**
	 * Kind of the connection held in bsmsCC, or NONE; it selects the branch taken in connect.
	 */
	private ConnectionType currentConnection = ConnectionType.NONE;
	private BsmsControlConnection bsmsCC = null;
	/**
	 * Fixed slots: indices 0 to 4 for proxy ports, 5 for the configured BSMS address and 6 for its
	 * plus-one neighbour; the slots are reused, so each keeps its ORB between attempts.
	 */
	private Vector<BsmsControlConnection> availableConnections = new Vector<BsmsControlConnection>();

	public enum ConnectionType {
		NONE, PROXY, BSMS;
	}

	public BsmsConnectionManager(Configuration config) {
		this.useProxyAddress = new SimpleBooleanParameter(true, "yes", "no",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_USE_BSMS_PROXY_ADDRESS", this.useProxyAddress, "Use proxy server", "");
		this.useFixBsmsAddress = new SimpleBooleanParameter(false, "yes", "no",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_USE_FIX_BSMS_ADDRESS", this.useFixBsmsAddress, "Use given bsms host ip only", "");
		this.proxyHostIp = new SimpleStringParameter("203.0.113.1",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_BSMS_PROXY_HOST_IP", this.proxyHostIp, "Bsms proxy server host ip", "");
		this.proxyName = new SimpleStringParameter("BsmsProxyServerControl",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_BSMS_PROXY_NAME", this.proxyName, "Bsms proxy server name", "");
		this.proxyStartPort = new SimpleInt32Parameter(5523, 0, 100000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE,
				"6", Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_BSMS_PROXY_PORT", this.proxyStartPort, "Bsms proxy server port", "");

		this.bsmsServerStartIp = new SimpleStringParameter("203.0.113.20",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_BSMS_IP", this.bsmsServerStartIp, "Bsms ip address", "");
		this.bsmsServerName = new SimpleStringParameter("BsmsControlServer",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_BSMS_CORBA_SERVER_NAME", this.bsmsServerName, "Bsms corba server name", "");
		this.bsmsServerPort = new SimpleInt32Parameter(5500, 0, 100000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE, "6",
				Parameter.ParameterAccessLevel.PAR_PRIVATE);
		config.addParameter("CMU_BSMS_CORBA_SERVER_PORT", this.bsmsServerPort, "Bsms corba server port", "");
		// Creates NUM_TRIED_PROXY_PORTS + 2 slots, 7 with the defaults, matching every index that
		// connectAny addresses.
		for (int i = 0; i < NUM_TRIED_PROXY_PORTS + 2; i++) {
			this.availableConnections.add(new BsmsControlConnection("", null));
		}
	}

	public synchronized BsmsControl connect() {
		switch (this.currentConnection) {
		case NONE:
			this.currentConnection = this.connectAny();
			break;
		// A proxy connection is kept without any liveness check for as long as the proxy stays
		// enabled.
		case PROXY:
			if (!this.useProxyAddress.getValue()) {
				// cannot work with proxy, so disconnect and re-connect
				this.bsmsCC.disconnect();
				this.currentConnection = this.connectAny();
			}
			break;
		// Direct connections are rebuilt on every call, so each such call pays the full connect
		// wait.
		case BSMS:
			this.currentConnection = this.connectAny();
			break;
		default:
			this.currentConnection = this.connectAny();
		}
		if (this.bsmsCC != null) {
			return this.bsmsCC.getBsmsControl();
		} else {
			return null;
		}
	}

	/**
	 * Releases only a direct connection; a proxy connection stays open for the next cycle.
	 */
	public synchronized void optionallyDisconnect() {
		if (this.currentConnection == ConnectionType.BSMS) {
			if (this.bsmsCC != null) {
				this.bsmsCC.disconnect();
				this.bsmsCC = null;
			}
			this.currentConnection = ConnectionType.NONE;
		}
	}

	public synchronized void disconnect() {
		if (this.bsmsCC != null) {
			this.bsmsCC.disconnect();
			this.bsmsCC = null;
		}
		this.currentConnection = ConnectionType.NONE;
	}

	/**
	 * Every call blocks for CORBA_CONNECT_TIMEOUT, however fast the slots answer.
	 */
	private ConnectionType connectAny() {
		this.bsmsCC = null;
		// start all corba connections in parallel
		// disconnect all old connections
		BsmsControlConnection connection;
		// Releasing all old references first means no slot can report a stale connection from the
		// previous round.
		for (int i = 0; i < this.availableConnections.size(); i++) {
			connection = this.availableConnections.elementAt(i);
			connection.disconnect();
		}
		// setting connection parameters for tcp port connections
		if (this.useProxyAddress.getValue()) {
			for (int i = 0; i < NUM_TRIED_PROXY_PORTS; i++) {
				this.availableConnections.elementAt(i).setConnection(this.proxyHostIp.getValue(),
						this.proxyName.getValue(), this.proxyStartPort.getValue() + i, ConnectionType.PROXY);
				new ConnectionThread(this.availableConnections.elementAt(i)).start();
			}
		}
		// setting connection parameters for direct corba access
		this.availableConnections.elementAt(NUM_TRIED_PROXY_PORTS).setConnection(this.bsmsServerStartIp.getValue(),
				this.bsmsServerName.getValue(), this.bsmsServerPort.getValue(),
				ConnectionType.BSMS);
		new ConnectionThread(this.availableConnections.elementAt(NUM_TRIED_PROXY_PORTS)).start();

		if (!this.useFixBsmsAddress.getValue()) {
			try {
				// set address plus 1 in the server node
				String[] ipStrings = this.bsmsServerStartIp.getValue().split("\\.");
				ipStrings[3] = Integer.toString(Integer.parseInt(ipStrings[3]) + 1);
				String ipPlusOne = ipStrings[0] + "." + ipStrings[1] + "." + ipStrings[2] + "." + ipStrings[3];
				this.availableConnections.elementAt(NUM_TRIED_PROXY_PORTS + 1).setConnection(ipPlusOne,
						this.bsmsServerName.getValue(), this.bsmsServerPort.getValue(),
						ConnectionType.BSMS);
				new ConnectionThread(this.availableConnections.elementAt(NUM_TRIED_PROXY_PORTS + 1)).start();
			} catch (Exception e) {
				// do not consider this as fatal error
				e.printStackTrace();
			}
		}
		// If interrupted, the flag is restored and the slots are evaluated at once, so slow slots
		// may still be connecting.
		try {
			Thread.sleep(CORBA_CONNECT_TIMEOUT);
		} catch (InterruptedException e) {
			// do nothing
			Thread.currentThread().interrupt();
		}
		boolean connected = false;
		// Slots still connecting are skipped and left running; among finished slots the lowest
		// index with a reference wins, so a proxy port beats the direct address, which beats its
		// neighbour, and every other finished slot is released.
		for (int i = 0; i < this.availableConnections.size(); i++) {
			connection = this.availableConnections.elementAt(i);
			if (!connection.isConnecting()) {
				if (!connection.isConnected()) {
					connection.disconnect();
					connection = null;
				} else {
					// connection is up
					if (!connected) {
						this.bsmsCC = connection;
						connected = true;
					} else {
						connection.disconnect();
						connection = null;
					}
				}
			}
		}
		ConnectionType type = ConnectionType.NONE;
		if (this.bsmsCC != null) {
			type = this.bsmsCC.getType();
			BUtil.println("BSMS corba client connected to " + this.bsmsCC.getUrl());
		} else {
			BUtil.println("BSMS corba client: connecting failed");
		}
		return type;
	}

	/**
     * shuts down and destroys the corba orbs of all connections
     */
    public void shutdown() {
        for (BsmsControlConnection c : this.availableConnections) {
            c.shutdown();
        }
    }
}
