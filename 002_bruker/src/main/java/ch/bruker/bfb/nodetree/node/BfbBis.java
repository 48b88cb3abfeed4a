package ch.bruker.bfb.nodetree.node;

import ch.bruker.util.Bis;

/**
 * The BIS of a BFB board, with its "Type" group (entries: 0 device type, 1 firmware name) and,
 * for hubs, its "Hub" group.
 */
public class BfbBis extends Bis
{
	private static final long serialVersionUID = 1L;

	public final TypeGroup typeGroup;
	/** null if the BIS has no hub group */
	public final Group hubGroup;

	/**
	 * @throws RuntimeException if the checksum is wrong or the type group is missing
	 */
	public BfbBis(byte[] data)
	{
		super(data);
		if (getGroupList("Type") == null)
		{
			throw new RuntimeException("Corrupt BIS: no 'Type' group");
		}
		typeGroup = new TypeGroup(getGroupList("Type").firstElement());
		hubGroup = getGroupList("Hub") == null ? null : getGroupList("Hub").firstElement();
	}

	public final class TypeGroup implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private final Group group;

		public TypeGroup(Group g)
		{
			group = g;
		}

		public int getBefDeviceTypeInt()
		{
			return group.getIntegerEntry(0);
		}

		/**
		 * @return the name the firmware files of this board start with
		 */
		public String getName()
		{
			return group.getStringEntry(1);
		}
	}
}
