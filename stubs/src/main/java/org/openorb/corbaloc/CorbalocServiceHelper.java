/*
 * Stand-in for OpenORB's corbaloc service helper (OpenORB is not served by any registry).
 */
package org.openorb.corbaloc;

public final class CorbalocServiceHelper {

	private CorbalocServiceHelper() {
	}

	public static CorbalocService narrow(org.omg.CORBA.Object object) {
		return (CorbalocService) object;
	}
}
