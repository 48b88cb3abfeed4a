/*
 * Stand-in for OpenORB's Any (OpenORB is not served by any registry). The glassfish ORB makes its
 * own Any objects, so no object is of this type and the helpers that test for it decode the
 * value from the Any's stream, as with any other ORB.
 */
package org.openorb.CORBA;

public abstract class Any extends org.omg.CORBA.Any {

	private static final long serialVersionUID = 1L;
}
