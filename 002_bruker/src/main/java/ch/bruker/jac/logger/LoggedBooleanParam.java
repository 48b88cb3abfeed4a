package ch.bruker.jac.logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** 
 * Class for representing a Boolean logged parameter.
 */
public class LoggedBooleanParam extends AbstractLoggedParam {
	
	// XML tags
	public static final String BOOL_PARAM_XML_TAG = "boolean_parameter";
	public static final String BIT_MASK_XML_TAG = "bit_mask";
	public static final String ENTRY_1_XML_TAG = "entry_1";
	public static final String ENTRY_0_XML_TAG = "entry_0";
	
	public static final String TYPE = "BOOLEAN";
	
	private static final long serialVersionUID = -2611614634881518783L;
	/** Special entry used for representing errors/glitches */
	private static final String UNDETERMINED_VALUE = "[glitch]";
	
	private String entry0;
	private String entry1;
	private byte bitmask;

	public LoggedBooleanParam(String id, String name, int positionInByteSequence, 
			boolean isLoggedEventBased, String entry0, String entry1, byte bitmask) {
		this(id, name, positionInByteSequence, isLoggedEventBased, entry0, entry1, bitmask,
				null, ORDER_UNSPECIFIED, false);
	}
	
	public LoggedBooleanParam(String id, String name, int positionInByteSequence, 
								boolean isLoggedEventBased, String entry0, String entry1, 
								byte bitmask, String guiGroup, int guiOrder, boolean isDefaultSelectedOnGui) {
		super(id, name, positionInByteSequence, isLoggedEventBased, guiGroup, guiOrder, isDefaultSelectedOnGui);
		this.entry0 = entry0;
		this.entry1 = entry1;
		this.bitmask = bitmask;
	}
	
	public String getEntry0() {
		return entry0;
	}
	
	public String getEntry1() {
		return entry1;
	}
	
	public byte getBitmask() {
		return bitmask;
	}

	/** Returns 1, i.e. one byte */
	@Override
	public int getByteSize() {
		// One byte per parameter; several booleans can share that byte when their bit masks
		// differ, since DataLogger ORs the bytes together.
		return 1;
	}

	@Override
	public double longToValue(long longRepres) {
		byte wholeByte = (byte)longRepres;
		// Any set bit inside the mask reads as 1, e.g. mask 0x04 with byte 0x05 gives 1, with byte
		// 0x03 gives 0.
		return ((wholeByte & bitmask) == 0) ? 0 : 1;
	}
	
	/** Returns 0 for values below 0.5, otherwise the bit mask. */
	@Override
	public long valueToLong(double value) {
		// True is stored as the mask itself, e.g. 0x04, so the value lands on this parameter's
		// bit; 0.4 gives 0, 0.5 gives the mask.
		return value < 0.5 ? (byte)0 : bitmask;
	}

	/**  Returns the entry for the specified value or null if there's no
	 * entry defined for the value.
	 */
	@Override
	public String valueToString(double value) {
		// Only exactly 0 and 1 have an entry; a value such as 0.5 gives null.
		return value == 0 ? entry0 : (value == 1 ? entry1 : null);
	}
	
	/** Returns the string representation of the given value which is entry0 for 0, entry1 for 1, 
	 * and the special value {@value #UNDETERMINED_VALUE} for a non-zero std dev. */
	@Override
	public String valueToString(double value, double stdDev) {
		String string = valueToString(value);
		// Any non-zero std dev yields the glitch marker, whatever the value.
		if (stdDev != 0) {
			string = UNDETERMINED_VALUE;
		}
		return string;
	}

	/** Returns {@value #TYPE}. */
	@Override
	public String getType() {
		return TYPE;
	}
	
	/** Adds a more detailed description of this parameter in
	 * addition to the standard description implemented by
	 * {@link AbstractLoggedParam}.
	 */
	@Override
	public void generateXml(XMLStreamWriter writer) throws XMLStreamException {
		super.generateXml(writer);
		// write additional info
		writer.writeStartElement(BOOL_PARAM_XML_TAG);
		writer.writeCharacters(XML_NEWLINE);
		writeXmlElementLine(writer, ENTRY_0_XML_TAG, getEntry0());
		writeXmlElementLine(writer, ENTRY_1_XML_TAG, getEntry1());
		// Two hex digits, e.g. 4 gives "0x04"; a negative byte such as (byte)0x80 gives "0x80",
		// not a sign-extended value.
		writeXmlElementLine(writer, BIT_MASK_XML_TAG, String.format("0x%02X", getBitmask()));
		writer.writeEndElement();
		writer.writeCharacters(XML_NEWLINE);
		// Closes the parameter element opened by super.generateXml; the end element above only
		// closes boolean_parameter.
		writer.writeEndElement();
		writer.writeCharacters(XML_NEWLINE);
	}

}
