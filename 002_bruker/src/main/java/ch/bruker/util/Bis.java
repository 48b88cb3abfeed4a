/*
 * Parses a BIS byte block made of groups written as "$name, field, ...#". The constructor first
 * checks a two-part running checksum that ends at the "$endbis," marker and keeps a copy of the
 * raw bytes. It then splits the data into Group objects, storing each one both in order in
 * completeGroupList and under its name in the case-insensitive groupListMap. The Bis, Production
 * and Name groups are looked up there and wrapped in accessors that read fields by position. A bad
 * checksum, an unterminated group or a missing Bis or Production group makes construction throw a
 * RuntimeException. updateChecksum computes the same sums to write the checksum field.
 */
package ch.bruker.util;

import java.io.Serializable;
import java.util.TreeMap;
import java.util.Vector;

public class Bis implements Serializable {
	private static final long serialVersionUID = 4126524221340026171L;

	/**
	 * Mutable cursor shared by parseData and readGroup, so that readGroup can move the read
	 * position forward for its caller.
	 */
	protected final class IntHolder {
		int	value	= 0;

		IntHolder() {
		}
	}

	// ------------------------------------------------------------------------

	public final class Group implements Serializable {
		private static final long serialVersionUID = -4859468716262727172L;
		private final String name;
		private final String version;
		private final int majorVersion;
		private final int minorVersion;
		private final String[] entryList;

		/**
		 * Token 0 is the name and, for non-header groups, token 1 is the version. For example,
		 * tokens [temp, 2.1, a, b] give name "temp", major 2, minor 1 and entries [a, b].
		 */
		Group(Vector<String> tokenList) {
			String tmpName = tokenList.get(0);
			if (tmpName.equalsIgnoreCase("einheit"))
				tmpName = "Name";
			name = tmpName;
			int offset;
			// These header groups carry no version token, so their fields start right after the
			// name.
			if (name.equalsIgnoreCase("bis") ||
				name.equalsIgnoreCase("production") ||
				name.equalsIgnoreCase("prd") ||
				name.equalsIgnoreCase("name") ||
				name.equalsIgnoreCase("nam") ||
				name.equalsIgnoreCase("endbis")) {
				offset = 1;
				version = "";
				majorVersion = 0;
				minorVersion = 0;
			} else {
				offset = 2;
				version = tokenList.get(1);
				// A version without a dot such as "3" gives major 3 and minor 0. A non-numeric
				// version throws NumberFormatException.
				int splitIndex = version.indexOf('.');
				if (splitIndex == -1) {
					majorVersion = Integer.parseInt(version);
					minorVersion = 0;
				} else {
					majorVersion = Integer.parseInt(version.substring(0, splitIndex));
					minorVersion = Integer.parseInt(version.substring(splitIndex + 1));
				}
			}
			// A group holding only its name, or only a name and a version, ends up with zero
			// entries.
			entryList = new String[tokenList.size() - offset];
			for (int i = 0; i < entryList.length; i++)
				entryList[i] = tokenList.get(i + offset);
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public int getMajorVersion() {
			return majorVersion;
		}

		public int getMinorVersion() {
			return minorVersion;
		}

		public int getNumberOfEntries() {
			return entryList.length;
		}

		public boolean isEmptyEntry(int entryIndex) {
			return entryList[entryIndex].isEmpty();
		}

		public String getStringEntry(int entryIndex) {
			return entryList[entryIndex];
		}

		public int getIntegerEntry(int entryIndex) {
			return Integer.parseInt(entryList[entryIndex]);
		}

		public double getDoubleEntry(int entryIndex) {
			return Double.parseDouble(entryList[entryIndex]);
		}

		/**
		 * An entry "1/2/3" gives [1, 2, 3]. An empty entry gives one empty string, so
		 * getIntegerListEntry then throws NumberFormatException.
		 */
		public String[] getStringListEntry(int entryIndex) {
			return entryList[entryIndex].split("/");
		}

		public int[] getIntegerListEntry(int entryIndex) {
			String[] stringList = getStringListEntry(entryIndex);
			int[] intList = new int[stringList.length];
			for (int i = 0; i < stringList.length; i++)
				intList[i] = Integer.parseInt(stringList[i]);
			return intList;
		}

		/**
		 * Rebuilds the text from the parsed tokens, so spacing may differ from the input and an
		 * "einheit" group appears as "Name".
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append('$');
			buffer.append(name);
			if (!version.isEmpty()) {
				buffer.append(", ");
				buffer.append(version);
			}
			for (int i = 0; i < entryList.length; i++) {
				buffer.append(", ");
				buffer.append(entryList[i]);
			}
			buffer.append('#');
			return buffer.toString();
		}
	}

	// ------------------------------------------------------------------------

	protected final Vector<Group> completeGroupList = new Vector<Group>();
	/**
	 * The case-insensitive comparator lets "BIS", "Bis" and "bis" share one list, which is why the
	 * lookups below use lowercase keys.
	 */
	public final TreeMap<String, Vector<Group>> groupListMap = new TreeMap<String, Vector<Group>>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * A private copy of the input, so that toString returns the bytes as they were received.
	 */
	protected final byte[] rawData;

	public Bis(byte[] data) {
		// The checksum is checked before any copying or parsing.
		verifyChecksum(data);
		rawData = new byte[data.length];
		System.arraycopy(data, 0, rawData, 0, data.length);
		try {
			parseData(data);
		} catch ( ArrayIndexOutOfBoundsException e ) {
			// readGroup indexes past the end of the array when a group has no closing '#'.
			throw new RuntimeException("Corrupt BIS file", e);
		}
		Group g = getBisGroup();
		if (g != null)
			bisGroup = new BisGroup(g);
		else
			throw new RuntimeException("Corrupt BIS file: no 'Bis' group");

		g = getProductionGroup();
		if (g != null)
			productionGroup = new ProductionGroup(g);
		else
			throw new RuntimeException("Corrupt BIS file: no 'Production' group");

		g = getNameGroup();
		if (g != null)
			nameGroup = new NameGroup(g);
		else
			throw new RuntimeException("Corrupt BIS file: no 'Name' group");
	}

	/**
	 * Appends or overwrites the checksum field after "$endbis,". The returned array always has
	 * exactly 7 bytes past the marker. When the input already has that length, it is written in
	 * place and the caller's array is returned.
	 */
	public static byte[] updateChecksum(byte[] data) {
		int checksum1 = 0;
		int checksum2 = 0;
		byte[] endbis = "$endbis,".getBytes();
		int i = 0;
		// Both running sums cover every byte from the first '$' up to and including the first
		// "$endbis," (matched case-insensitively), as verifyChecksum reads them. The sums use
		// signed byte values.
		int j = new String(data).indexOf("$");
		while (i < endbis.length) {
			if (j == data.length)
				throw new RuntimeException("'EndBis' group not found");

			byte b = data[j++];
			checksum1 += b;
			checksum2 += checksum1;
			if ((byte)Character.toLowerCase(b) == endbis[i])
				i++;
			else
				i = 0;
		}
		// For the bytes "$endbis," alone, checksum1 ends at 709 and checksum2 at 3136. c1 is then
		// the low byte of -3845, which is 0xFB, and c2 is the low byte of 3136, which is 0x40.
		byte c1 = (byte)(-checksum1 - checksum2);
		byte c2 = (byte) checksum2;
		String checksumString = BUtil.getHexString(c1) + BUtil.getHexString(c2);

        // A longer input is cut off after the marker, and a shorter one is extended.
        if (data.length != ( j + 7 ) ) {
            byte[] temp = new byte[ j + 7 ];

            System.arraycopy( data, 0, temp, 0, j );

            data = temp;
        }

		// Writes the two BUtil.getHexString digit pairs as "xx,yy#" followed by a 0 byte.
		data[j++] = (byte) checksumString.charAt(0);
		data[j++] = (byte) checksumString.charAt(1);
		data[j++] = ',';
		data[j++] = (byte) checksumString.charAt(2);
		data[j++] = (byte) checksumString.charAt(3);
		data[j++] = '#';
		data[j++] = 0;

		return data;
	}

	private static void verifyChecksum(byte[] data) {
		int checksum1 = 0;
		int checksum2 = 0;
		byte[] endbis = "$endbis,".getBytes();
		int i = 0;
		// skip leading characters before the first '$'
		int j = new String(data).indexOf("$");
		// Same sums as in updateChecksum, so that the two stay in agreement.
		while (i < endbis.length) {
			if (j == data.length)
				throw new RuntimeException("'EndBis' group not found");

			byte b = data[j++];
			checksum1 += b;
			checksum2 += checksum1;
			if ((byte)Character.toLowerCase(b) == endbis[i])
				i++;
			else
				i = 0;
		}
		byte c1 = (byte)(-checksum1 - checksum2);
		byte c2 = (byte) checksum2;
		String checksumString = BUtil.getHexString(c1) + BUtil.getHexString(c2);

		byte[] readChecksum = new byte[4];
		i = 0;
		// Spaces, commas and '#' are skipped, so both "FB,40#" and "FB, 40 #" yield the four
		// digits F, B, 4, 0.
		while (i < 4) {
			if (j == data.length)
				throw new RuntimeException("checksum not found");

			byte b = data[j++];
			if ((b != ' ') && (b != ',') && (b != '#'))
				readChecksum[i++] = b;
		}

		// The digits read from the file are upper-cased before being compared with the computed
		// string.
		String checksum = (new String(readChecksum)).toUpperCase();
		if (!checksum.equals(checksumString)) {
			throw new RuntimeException("BIS checksum error: " + "read checksum = [" + checksum + "], calculated checksum = [" + checksumString + "]");
		}
	}

	protected void parseData(byte[] data) {
		IntHolder ihold = new IntHolder();
		// readGroup leaves the cursor on a '#', so the inner loop always advances at least once
		// before the next group is read.
		while (ihold.value < data.length) {
			while (data[ihold.value] != '$') {
				ihold.value++;
				if (ihold.value >= data.length)
					return;
			}
			Group group = readGroup(data, ihold);

			completeGroupList.add(group);
			// Repeated names are appended to one list in order of appearance, which is why the
			// accessors below take the first element.
			Vector<Group> groupList = groupListMap.get(group.getName());
			if (groupList == null) {
				groupList = new Vector<Group>();
				groupListMap.put(group.getName(), groupList);
			}
			groupList.add(group);
		}
	}

	protected Group readGroup(byte[] data, IntHolder ihold) {
		Vector<String> tokenList = new Vector<String>();
		// For "$x, 1.0, a,#", this produces the tokens x, 1.0, a and a final empty token from the
		// trailing comma.
		while (data[ihold.value] != '#') {
			// skip field separator
			while (    (data[ihold.value] == '$')
					|| (data[ihold.value] == ',') ) {
				ihold.value++;
			}

			// mark begin of token
			int begin = ihold.value;
		    while (  data[ihold.value] != '#' &&
		             data[ihold.value] != ',' ) {
		            ihold.value++;
		            }
			// mark end of token
			int end = ihold.value;

			tokenList.add(new String(data, begin, end - begin).trim());
		}
		return new Group(tokenList);
	}

	public Vector<Group> getCompleteGroupList() {
		return completeGroupList;
	}

	public Group getGroup(int index) {
		return completeGroupList.get(index);
	}

	public Vector<Group> getGroupList(String name) {
		return groupListMap.get(name);
	}

	public String toString() {
		return new String(rawData);
	}

	// ------------------------------------------------------------------------

    public BisGroup bisGroup = null;

    private Group getBisGroup() {
        Vector<Group> groupList = groupListMap.get("bis");
        if (groupList != null)
            return groupList.firstElement();
        return null;
    }

    /**
     * Reads Bis fields by fixed position. The integer getters parse on every call and throw
     * NumberFormatException on non-numeric text.
     */
    public final class BisGroup implements Serializable {
        private static final long serialVersionUID = -3590076769280240690L;
        private final Group group;

        public int getBisVersion() {
            return group.getIntegerEntry(0);
        }

        public String getBisDate() {
            return group.getStringEntry(1);
        }

        public int getBisSize() {
            return group.getIntegerEntry(2);
        }

        public String getBisType() {
            return group.getStringEntry(3);
        }

        public int getBisTypeVersion() {
            return group.getIntegerEntry(4);
        }

        public BisGroup(Group g) {
            group = g;
        }
    }

	// ------------------------------------------------------------------------

    public ProductionGroup productionGroup = null;

    private Group getProductionGroup() {
        Vector<Group> groupList = groupListMap.get("production");
        // "production" takes precedence; "prd" is used only when no "production" group exists.
        if (groupList == null)
            groupList = groupListMap.get("prd");
        if (groupList != null)
            return groupList.firstElement();
        return null;
    }

    public final class ProductionGroup implements Serializable {
		private static final long serialVersionUID = -1763838688788587645L;
		private final Group group;

        public String getProductID() {
            return group.getStringEntry(0);
        }

        public String getSerialNumber() {
            return group.getStringEntry(1);
        }

        public String getECL() {
            return group.getStringEntry(2);
        }

        public String getVariant() {
            return group.getStringEntry(3);
        }

        public String getLocation() {
            return group.getStringEntry(4);
        }

        public String getProductionDate() {
            return group.getStringEntry(5);
        }

        public ProductionGroup(Group g) {
            group = g;
        }
    }

	// ------------------------------------------------------------------------

    public NameGroup nameGroup = null;

    private Group getNameGroup() {
        Vector<Group> groupList = groupListMap.get("name");
        if (groupList == null)
            groupList = groupListMap.get("nam");
        if (groupList != null)
            return groupList.firstElement();
		BUtil.println("No Name or Nam group in bis, returning third entry");
        // When neither a Name nor a Nam group exists, this falls back to the third parsed group.
        // elementAt throws if fewer than three groups were parsed.
        return completeGroupList.elementAt(2);
    }

    public final class NameGroup implements Serializable {
		private static final long serialVersionUID = -7906347029251686363L;
		private final Group group;

        public String getName() {
            return group.getStringEntry(0);
        }

        public NameGroup(Group g) {
            group = g;
        }
    }
}
