/*
 * Wraps one CORBA lookup of a BsmsControl object behind a corbaloc URL, using an ORB of its own.
 * setConnection sets the address and clears the completed flag, run performs the lookup on a
 * helper thread and sets the flag again, and the manager polls isConnecting and isConnected to
 * judge the result.
 */
package ch.bruker.cmu.hal.bsms;

import de.lorneno.nmr.sc.bsms.BsmsControl;
import de.lorneno.nmr.sc.bsms.BsmsControlHelper;

import java.util.Properties;

import org.omg.CORBA.ORB;

public final class BsmsControlConnection implements Runnable {

	private ORB orb;
	private BsmsConnectionManager.ConnectionType type;
	private BsmsControl bsms = null;
	private String url;
	private volatile boolean completed = false;

	public BsmsControlConnection(String url, BsmsConnectionManager.ConnectionType type) {
		// Each instance builds its own ORB, so every slot holds one until shutdown.
		this.orb = org.openorb.CORBA.ORB.init((String[]) null, createORBProperties());
		this.type = type;
		this.url = url;
	}

	@Override
	public void run() {
		this.completed = false;
		this.connect();
		this.completed = true;
	}


	/**
	 * Any failure while resolving or narrowing leaves bsms null, which isConnected reports as not
	 * connected.
	 */
	public void connect() {
		try {
			org.omg.CORBA.Object object = null;
			object = this.orb.string_to_object(this.url);
			this.bsms = BsmsControlHelper.narrow(object);
		} catch (Exception e) {
			this.bsms = null;
		}
	}

	public void disconnect() {
		try {
			if (this.bsms != null) {
				this.bsms._release();
			}
		} catch (Exception e) {
			return;
		} finally {
			this.bsms = null;
		}
	}

	/**
	 * shuts down and destroys the corba orb
	 */
	public void shutdown() {
		try {
			this.orb.shutdown(true);
			this.orb.destroy();
		} catch (Exception e) {
			return;
		} finally {
			this.orb = null;
			this.bsms = null;
		}
	}

	private static Properties createORBProperties() {
		Properties props = new Properties();
		// The ORB of the JAC's own CORBA server, as the Service GUI's BSMS connection uses it.
		props.put("org.omg.CORBA.ORBClass", "org.openorb.CORBA.ORB");
		props.put("org.omg.CORBA.ORBSingletonClass", "com.openorb.CORBA.ORBSingleton");
		return props;
	}

	public BsmsControl getBsmsControl() {
		return this.bsms;
	}

	public BsmsConnectionManager.ConnectionType getType() {
		return this.type;
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * True from construction or setConnection until run has finished.
	 */
	public boolean isConnecting() {
		return !this.completed;
	}

	public boolean isConnected() {
		if (this.bsms != null) {
			return true;
		}
		return false;
	}

	public void setConnection(String hostName, String corbaServerName, int corbaPort,
			BsmsConnectionManager.ConnectionType type) {
		this.completed = false;
		this.type = type;
		this.url = "corbaloc::" + hostName + ":" + corbaPort + "/" + corbaServerName;
	}
}
