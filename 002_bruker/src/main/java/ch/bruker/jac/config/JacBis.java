package ch.bruker.jac.config;

import ch.bruker.util.Bis;

/**
 * The BIS of a JAC or of its application, with its "Type" group: the system type and the
 * firmware namespace of the system.
 */
public class JacBis extends Bis {

	private static final long serialVersionUID = 1L;

	public final TypeGroup typeGroup;

	/**
	 * @throws RuntimeException if the checksum is wrong or a required group is missing
	 */
	public JacBis(byte[] data) {
		super(data);
		if (getGroupList("Type") == null) {
			throw new RuntimeException("Corrupt BIS file: no 'Type' group");
		}
		typeGroup = new TypeGroup(getGroupList("Type").firstElement());
	}

	/**
	 * Entries: 0 system type, 2 firmware namespace.
	 */
	public final class TypeGroup implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final Group group;

		public TypeGroup(Group g) {
			group = g;
		}

		public int getSystemType() {
			return group.getIntegerEntry(0);
		}

		public String getNameSpcae() {
			return group.getStringEntry(2);
		}
	}
}
