/*
 * Enumerates the device types, each with a numeric ID from the shared public definitions, a
 * display name and a group holding one fixed IP address. The static block fills the ID and name
 * lookup maps and the list of group addresses after all constants exist, so getByID, getByName and
 * getStaticIPAddresses work from first use.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.config.JacPublicDefinitions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public enum SystemType {

	NONE(JacPublicDefinitions.SystemType.JAC.value, "JAC", SystemGroup.NONE),
	
	PCU(JacPublicDefinitions.SystemType.PCU.value, "Prodigy", SystemGroup.CRYO_COOLING_DEVICE),
	
	CMU_RS(JacPublicDefinitions.SystemType.CMURS.value, "CMU-RS", SystemGroup.MAGNET_COOLING_UNIT),
	
	CMU_BNL(JacPublicDefinitions.SystemType.CMUBNL.value, "CMU-BNL", SystemGroup.MAGNET_COOLING_UNIT),
	CMU_BHNL(JacPublicDefinitions.SystemType.CMUBHNL.value, "CMU-BHNL", SystemGroup.MAGNET_COOLING_UNIT),
	CMU_RZ(JacPublicDefinitions.SystemType.CMURZ.value, "CMU-RZ", SystemGroup.MAGNET_COOLING_UNIT),
	CMU_CF(JacPublicDefinitions.SystemType.CMUCF.value, "CMU-CF", SystemGroup.MAGNET_COOLING_UNIT),

	LEVELSENSOR(JacPublicDefinitions.SystemType.LEVELSENSOR.value, "Level Sensor", SystemGroup.LEVELSENSOR),
	
	ALPHA(JacPublicDefinitions.SystemType.ALPHA_POLARIZER.value, "Alpha Polarizer", SystemGroup.ALPHA_POLARIZER);

	public final int type;
	public final String name;
	public final SystemGroup group;
	
	/**
	 * Several types share a group, so all types in one group share one static address.
	 */
	private static enum SystemGroup {
		NONE("10.236.99.77"),
		CRYO_COOLING_DEVICE("10.236.99.56"),
		MAGNET_COOLING_UNIT("10.236.99.57"),
		LEVELSENSOR("10.236.99.59"),
		ALPHA_POLARIZER("10.236.99.60");

		public final InetAddress ipAddress;

		private SystemGroup(String ipAddress) {
			try {
				// The strings are literal IPv4 addresses, so getByName parses them without a name
				// lookup; a failure becomes an Error that aborts class initialisation.
				this.ipAddress = InetAddress.getByName(ipAddress);
			} catch (UnknownHostException e) {
				// Must not happen
				throw new Error();
			}
		}
	}
	
	
	/**
	 * If two types had the same ID or name, the later constant would replace the earlier one in
	 * the map.
	 */
	private static final Map<Integer, SystemType> idLookup = new HashMap<Integer, SystemType>();
	private static final Map<String, SystemType> nameLookup = new HashMap<String, SystemType>();
	
	private static final List<InetAddress> ipAddresses = new Vector<InetAddress>();

	
	
	private SystemType(int type, String name, SystemGroup group) {
		this.type = type;
		this.name = name;
		this.group = group;
	}
	
	
	static {
		// One entry per group, not per type, so the list holds five addresses in group declaration
		// order.
		for(SystemGroup systemGroup : SystemGroup.values()) {
			ipAddresses.add(systemGroup.ipAddress);
		}
		
		for(SystemType systemType : SystemType.values()) {
			idLookup.put(systemType.type, systemType);			
			nameLookup.put(systemType.name, systemType);
		}
	}
	
	
	public static SystemType getByID(int id) {
		// Returns null for an ID with no type.
		return idLookup.get(id);		
	}
	
	
	public static SystemType getByName(String name) {
		return nameLookup.get(name);		
	}
	
	
	public static List<InetAddress> getStaticIPAddresses() {
		// Returns the shared list itself, so a change made through it is seen by all callers.
		return ipAddresses;
	}
	
	
	public static List<InetAddress> getLegacyIPAddresses() {
		try {
			// A single fixed address kept apart from the group addresses; null if it cannot be
			// parsed.
			return Arrays.asList(InetAddress.getByName("203.0.113.56"));
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	
	public InetAddress getStaticIPAddress() {
		return group.ipAddress;
	}


	@Override
	public String toString() {
		// Gives the display name rather than the constant name, the same text getByName looks up.
		return name;
	}
	
}
