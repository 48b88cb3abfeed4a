/*
 * Lists device groups with fixed IPv4 addresses, each parsed into an InetAddress once when the
 * enum class initializes. Callers can collect all of them in declaration order, or get a separate
 * single legacy address.
 */
package ch.bruker.jac.servicegui.systems;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

// Known device groups, each with its fixed IP address
public enum Groups {

	NONE("10.236.99.77"),

	CRYO_COOLING_DEVICE("10.236.99.56"),

	CRYOSTAT_MONITORING_UNIT("10.236.99.57"),

	LEVELSENSOR("10.236.99.59"),

	ALPHA_POLARIZER("10.236.99.60"),

	AUXILIARY_CRYOSTAT_MONITORING_UNIT("10.236.99.61"),

	MAGNET_MONITORING_UNIT("10.236.99.62"),

	MASCRP_LIFT("10.236.99.63"),

	CF_PUMP_UNIT("10.236.99.64"),

	DDNP("10.236.99.65"),

	MASCRP_PUMPSTATION("10.236.99.66"),

	AV4I_BSMS("203.0.113.9");

	public final InetAddress ipAddress;

	private Groups(String ipAddress) {
		try {
			this.ipAddress = InetAddress.getByName(ipAddress);
		}
		catch (UnknownHostException e) {
			// The constructor cannot throw a checked exception, so a failure is rethrown as Error,
			// which fails initialization of the whole enum.
			throw new Error();
		}
	}

	/**
	 * Builds a new mutable list on each call, with one entry per constant, NONE included.
	 */
	public static List<InetAddress> getStaticIPAddresses() {
		final LinkedList<InetAddress> ret = new LinkedList<>();
		for (Groups group : values()) {
			ret.add(group.ipAddress);
		}
		return ret;
	}

	// returns null if the address cannot be resolved
	public static List<InetAddress> getLegacyIPAddresses() {
		try {
			return Collections.singletonList(InetAddress.getByName("203.0.113.56"));
		} catch (UnknownHostException ignore) {
			return null;
		}
    }
}
