/*
 * Wraps a CORBA ORB to obtain a BsmsControl reference from a corbaloc URL. The ORB is created with
 * fixed properties in the constructor, connect resolves and narrows the remote object, and
 * disconnect shuts the ORB down and destroys it.
 */
package ch.bruker.jac.servicegui.status;

import de.lorneno.nmr.sc.bsms.BsmsControl;
import de.lorneno.nmr.sc.bsms.BsmsControlHelper;

import java.util.Properties;

import org.openorb.CORBA.ORB;

public final class BsmsControlConnection {

	private org.omg.CORBA.ORB orb;
	private final String hostName;
	private final String corbaServerName;
	private final int corbaPort;

	public BsmsControlConnection(String hostName, String corbaServerName, int corbaPort) {
		this.orb = ORB.init((String[]) null, createORBProperties());
		this.hostName = hostName;
		this.corbaServerName = corbaServerName;
		this.corbaPort = corbaPort;
	}

	/**
	 * Returns null without touching the ORB when hostName is null; host "nmr1", port 4000 and
	 * server name "Bsms" give "corbaloc::nmr1:4000/Bsms".
	 */
	public BsmsControl connect() throws Exception {
		if (hostName == null)
			return null;

		org.omg.CORBA.Object object = null;
		String url = "corbaloc::" + hostName + ":" + corbaPort + "/" + corbaServerName;

		object = orb.string_to_object(url);

		return BsmsControlHelper.narrow(object);
	}

	public void disconnect() {

		// shutdown(true) waits for pending requests before destroy runs; any exception from
		// destroy is ignored.
		orb.shutdown(true);
		try {
			orb.destroy();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the ORB and singleton classes, the character encoding and the reap delays handed to
	 * ORB.init.
	 */
	private Properties createORBProperties() {
		Properties props = new Properties();
		props.put("org.omg.CORBA.ORBClass", "org.openorb.CORBA.ORB");
		props.put("org.omg.CORBA.ORBSingletonClass", "com.openorb.CORBA.ORBSingleton");
		props.put("file.encoding", "ISO_8859_1");
		props.put("openorb.server.reapCloseDelay", "259200000");
		props.put("openorb.client.reapPauseDelay", "259200000");
		return props;
	}

}
