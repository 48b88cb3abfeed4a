/*
 * Stand-in for OpenORB's ORB (OpenORB is not served by any registry). It starts the served
 * glassfish CORBA ORB with what the JAC asks OpenORB for: a server listening on iiop.hostname
 * (or iiop.listenAddress) and iiop.port, and the initial reference "CorbalocService" whose
 * put(key, object) makes corbaloc::host:port/key resolve to the object.
 */
package org.openorb.CORBA;

import java.util.Properties;

import org.openorb.corbaloc.CorbalocService;

public final class ORB {

	private ORB() {
	}

	public static org.omg.CORBA.ORB init(String[] args, Properties props) {
		// glassfish CORBA needs this on JDK 17 before its first ORB starts
		System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
		Properties glassfish = new Properties();
		glassfish.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
		glassfish.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.ee.impl.orb.ORBSingleton");
		String host = props.getProperty("iiop.listenAddress", props.getProperty("iiop.hostname"));
		if (host != null) {
			glassfish.put("com.sun.corba.ee.ORBServerHost", host);
		}
		Object port = props.get("iiop.port");
		if (port != null) {
			glassfish.put("com.sun.corba.ee.ORBServerPort", port.toString());
			glassfish.put("com.sun.corba.ee.POA.ORBPersistentServerPort", port.toString());
		}
		org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, glassfish);
		try {
			((com.sun.corba.ee.spi.orb.ORB) orb).register_initial_reference("CorbalocService", new CorbalocService(orb));
		} catch (org.omg.CORBA.ORBPackage.InvalidName e) {
			throw new org.omg.CORBA.INITIALIZE(e.toString());
		}
		return orb;
	}
}
