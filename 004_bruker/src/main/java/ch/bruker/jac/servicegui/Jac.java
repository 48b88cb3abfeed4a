/*
 * Identifies a system by its type, product ID and serial number, built by one of three factory
 * methods: from a log file name, from a Bis record, or from XML inside a zip archive. Each factory
 * throws an unchecked exception rather than returning null when the input does not match.
 * Instances are immutable, and equality and hashing use all three fields through their combined
 * hash.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.servicegui.systems.JacType;
import ch.bruker.util.Bis;

import com.google.common.base.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Jac {
	public final JacType type; // Fixed value containing the system type and a hard-coded name identifier
	public final String productId;
	public final String serialNumber;

	private Jac(JacType type, String productId, String serialNumber) {
		this.type = type;
		this.productId = productId;
		this.serialNumber = serialNumber;
	}

	/**
	 * Example: "abc_P1_42_Log01.bin" yields file-system name "abc", product ID "P1" and serial
	 * "42"; the serial must be digits and the optional "_n_n" block is skipped. The type name must
	 * also be known to JacType.getByFsName.
	 */
	public static Jac fromBinName(String binName) {
		// Match <system>_<productId>_<serial>[_<n>_<n>]_(Log|Light)...bin
		Pattern pattern = Pattern.compile("([^_]+)_([^_]+)_(\\d+)(_\\d+_\\d+)?_(Log|Light).*\\.bin");
		Matcher m = pattern.matcher(binName);
		if(!m.matches()) {
			throw new IllegalArgumentException("Invalid log file name");
		}
		JacType system = JacType.getByFsName(m.group(1));
		if(system == null) {
			throw new IllegalArgumentException("No such system type known: " + m.group(1));
		}
		return new Jac(system, m.group(2), m.group(3));
	}

	public static Jac fromBis(Bis bis) {
		JacType system = JacType.NONE;
		Bis.ProductionGroup pg = bis.productionGroup;
		if(pg.getProductID().equals("Z162978")) { // AV4i BSMS is identified by its product ID, not by the 'Type' field
			system = JacType.AV4I_BSMS;
		} else {
			// Any other product ID takes its type code from the first integer entry of the first
			// "Type" group.
			Bis.Group typeGroup = (Bis.Group) bis.getGroupList("Type").get(0);
			int typeCode = typeGroup.getIntegerEntry(0);
			system = JacType.getByID(typeCode);
		}
		return new Jac(system, pg.getProductID(), pg.getSerialNumber());
	}

	/** Read the first Current.xml or, inside a nested log zip, Header.xml and assemble a new Jac */
	@SuppressWarnings("resource")
	public static Jac fromBinContent(ZipFile bin) throws IOException {
		// Entries are examined in archive order and the first Current.xml or nested timestamp zip
		// decides; a nested zip without Header.xml also ends the search, leaving stream null.
		Enumeration<? extends ZipEntry> entries = bin.entries();
		InputStream stream = null;
		while(entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if(entry.getName().endsWith("Current.xml")) {
				// Use current data if available
				stream = bin.getInputStream(entry);
				break;
			} else if(entry.getName().matches(".*\\d{10}_\\d{10}.zip")){
				ZipInputStream in = new ZipInputStream(bin.getInputStream(entry));
				ZipEntry headerEntry;
				do {
					headerEntry = in.getNextEntry(); // Skip to header
				} while(headerEntry != null && !headerEntry.getName().equals("Header.xml"));
				if(headerEntry != null) {
					stream = in;
				}
				break;
			}
		}
		if(stream == null) {
			throw new IllegalStateException("No Current.xml found");
		}
		Scanner scanner = new Scanner(stream);
		try {
			Pattern pattern = Pattern.compile("<(generator|hardware_id)>(.+)<\\/\\1>", Pattern.CASE_INSENSITIVE);
			int generator = -1;
			String hardware_id = "";
			// Search for two tags
			for(int i=0; i<2; i++) {
				scanner.findWithinHorizon(pattern, 0);
				MatchResult m = scanner.match();
				if(m.group(1).equals("generator")) {
					generator = Integer.parseInt(m.group(2));
				}
				if(m.group(1).equals("hardware_id")) {
					hardware_id = m.group(2);
				}
			}
			// Splits at the first underscore only: "P1_42" gives "P1" and "42", while an ID with
			// no underscore has one chunk, and chunks[1] throws IndexOutOfBoundsException,
			// rethrown below.
			String[] chunks = hardware_id.split("_", 2);
			if(generator == -1) {
				throw new IllegalStateException("Generator tag not found in header.");
			}
			if(hardware_id.isEmpty()) {
				throw new IllegalStateException("Hardware-ID tag not found in header.");
			}
			return new Jac(JacType.getByID(generator), chunks[0], chunks[1]);
		} catch(IndexOutOfBoundsException e) {
			throw new IllegalStateException("Could not find generator and hardware-ID in header");
		} catch (NoSuchElementException e) {
			throw new IllegalStateException("Could not find generator and hardware-ID in header");
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type, productId, serialNumber);
	}

	@Override
	public boolean equals(Object that) {
		// Equality is decided by comparing hash values of type, product ID and serial.
		return (that instanceof Jac) && (hashCode() == that.hashCode());
	}

	/**
	 * Example: file-system name "abc", product "P1", serial "42" gives "abc (P1-42)".
	 */
	public String getFsCompatibleLabel() {
		return type.getFsName() + " (" + productId + "-" + serialNumber + ")";
	}

	@Override
	public String toString() {
		return type.name + " (" + productId + "-" + serialNumber + ")";
	}
}
