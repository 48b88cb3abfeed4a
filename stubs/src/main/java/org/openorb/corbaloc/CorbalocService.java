/*
 * Stand-in for OpenORB's corbaloc service (OpenORB is not served by any registry): an object put
 * under a key becomes an initial reference of the ORB, which glassfish CORBA serves to clients
 * that ask for corbaloc::host:port/key.
 */
package org.openorb.corbaloc;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;

public class CorbalocService extends LocalObject {

	private static final long serialVersionUID = 1L;

	private final transient ORB orb;

	public CorbalocService(ORB orb) {
		this.orb = orb;
	}

	public void put(String key, org.omg.CORBA.Object object) {
		try {
			((com.sun.corba.ee.spi.orb.ORB) orb).register_initial_reference(key, object);
		} catch (org.omg.CORBA.ORBPackage.InvalidName e) {
			throw new org.omg.CORBA.BAD_PARAM(e.toString());
		}
	}
}
