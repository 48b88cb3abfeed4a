/*
 * Looks up the addresses leased to a given client hostname by a DHCP server reached over OMAPI on
 * localhost. It derives a .0 to .255 address range from the subnet text, reads the leases in that
 * range, and keeps those whose client hostname matches exactly and whose state code equals
 * ACTIVE's.
 */
package ch.bruker.jac.servicegui.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import org.talamonso.OMAPI.Connection;
import org.talamonso.OMAPI.Exceptions.OmapiException;
import org.talamonso.OMAPI.Objects.Lease;
import org.talamonso.OMAPI.Objects.Subnet;

public class OmapiClient {

	/**
	 * Codes are compared with Lease.getState(); only ACTIVE is used for filtering.
	 */
	private enum LeaseState {
		FREE(1), ACTIVE(2), EXPIRED(3), RELEASED(4), ABANDONED(5), RESET(6), BACKUP(7), RESERVED(8), BOOTP(9);

		private final int code;

		LeaseState(int code) {
			this.code = code;
		}
	}

	public static List<InetAddress> getIpForName(final String subnet, final String hostname) throws IOException {

		final String omapiServer = "localhost";
		final int omapiPort = 7911;

		if (!subnet.contains(".")) {
			throw new IllegalArgumentException("Subnet is not valid");
		}

		String subnetPrefix = subnet.substring(0, subnet.lastIndexOf("."));
		final Vector<InetAddress> ipAddresses = new Vector<InetAddress>();

		Connection con = null;
		try {
			con = new Connection(omapiServer, omapiPort);
			Subnet sub = new Subnet(con);
			Lease[] foundLeases = sub.getLeases(subnetPrefix + ".0", subnetPrefix + ".255");

			for (Lease lease : foundLeases) {
				// Null entries and leases without a client hostname are skipped before comparing
				// names.
				if (lease == null)
					continue;
				String clientHostName = lease.getClientHostname();

				if (clientHostName == null || clientHostName.isEmpty())
					continue;
				if (clientHostName.equals(hostname) && lease.getState() == LeaseState.ACTIVE.code) {
					ipAddresses.add(InetAddress.getByName(lease.getIpAddress()));
				}
			}

		} catch (OmapiException e) {
			// OMAPI failures reach callers as IOException; the finally block closes the connection
			// on both paths.
			throw new IOException(e);
		} finally {
			if (con != null) {
				con.close();
			}
		}
		return ipAddresses;
	}

}
