/*
 * Holds an immutable address, port, optional proxy path and local address, and the identified
 * system, so one connection target can be named and compared. equals and hashCode use all five
 * fields, and toString shows the system name with host address, port and proxy path.
 */
package ch.bruker.jac.servicegui;

import com.google.common.base.Objects;

import java.net.InetAddress;

public class JacHandle {
	public final InetAddress address;
	public final int port;
	public final Jac jac;
	public final String proxyPath;
	public final String localAddress;

	public JacHandle(InetAddress address, int port, Jac jac) {
		this.address = address;
		this.port = port;
		this.jac = jac;
		// Empty strings, not null, so a handle from this constructor equals one built with
		// explicit empty paths.
		this.proxyPath = "";
		this.localAddress = "";
	}

	public JacHandle(InetAddress address, int port, String proxyPath, String localAddress, Jac jac) {
		this.address = address;
		this.port = port;
		this.jac = jac;
		this.proxyPath = proxyPath;
		this.localAddress = localAddress;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) return true;
		if (that == null) return false;
		if (getClass() != that.getClass()) return false;
		JacHandle other = (JacHandle) that;
		return port == other.port
				&& Objects.equal(address, other.address)
				&& Objects.equal(proxyPath, other.proxyPath)
				&& Objects.equal(localAddress, other.localAddress)
				&& Objects.equal(jac, other.jac);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(address, port, proxyPath, localAddress, jac);
	}

	@Override
	public String toString() {
		if(jac == null) {
			return "Unknown";
		}
		// The proxy path is appended right after the port with no separator, and a null jac is
		// shown as "Unknown" before address is read.
		return String.format("%s (%s:%d%s)", jac.type.name, address.getHostAddress(), port, proxyPath);
	}
}
