package ch.bruker.jac.logger;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents a logged enumeration parameter in the Digital Logger.
 */
public class LoggedEnumParam extends AbstractLoggedParam {
	//Fields specific to LoggedEnumParam
	public static final String ENUM_PARAM_XML_TAG = "enum_parameter";
	public static final String N_ENTRIES_XML_TAG = "n_entries";
	public static final String ENTRY_LIST_XML_TAG = "entry_list";
	public static final String ENTRY_XML_TAG = "entry";
	public static final String NR_XML_ATT = "nr";
	public static final String TYPE = "ENUM";

	/**
	 * Entries are read from the map passed in, without copying. A null map fails at the key scan
	 * below.
	 */
	private static final long serialVersionUID = -5633984018526627978L;
	private static final String UNDETERMINED_VALUE = "[transition]"; 
	
	/** The maximum number of entries this Logged Parameter can have.
	 */
	private final int nrOfEntries;

	/** The list of possible entries.
	 */
	private final Map<Integer, String> entries;
	
	private final boolean hasNegativeValues;

	/**
	 * Constructor.
	 * @param id The ID of the parameter which uniquely identifies it.
	 * @param name The name of the parameter.
	 * @param positionInByteSequence The position of parameter in byte sequence.
	 * @param isLoggedEventBased Whether the parameter should be logged by events (or otherwise cyclically).
	 * @param nrOfEntries The maximum number of entries the enumeration can have.
	 * @param entries A map of entries, from entry number to entry name.
	 */
	public LoggedEnumParam(String id, String name, int positionInByteSequence,
			boolean isLoggedEventBased, int nrOfEntries, Map<Integer, String> entries) {
		this(id, name, positionInByteSequence, isLoggedEventBased, nrOfEntries, entries, null, -1, false);
	}
	
	/**
	 * Constructor.
	 * @param id The ID of the parameter which uniquely identifies it.
	 * @param name The name of the parameter.
	 * @param positionInByteSequence The position of parameter in byte sequence.
	 * @param isLoggedEventBased Whether the parameter should be logged by events (or otherwise cyclically).
	 * @param nrOfEntries The maximum number of entries the enumeration can have.
	 * @param entries A map of entries, from entry number to entry name.
	 */
	public LoggedEnumParam(String id, String name, int positionInByteSequence,
			boolean isLoggedEventBased, int nrOfEntries, Map<Integer, String> entries, String guiGroup,
			int guiOrder, boolean isDefaultSelectedOnGui) {
		super(id, name, positionInByteSequence, isLoggedEventBased, guiGroup, guiOrder, isDefaultSelectedOnGui);
		this.nrOfEntries = nrOfEntries;
		this.entries = entries;
		// Computed once from the keys at construction. Keys added to the map later do not change
		// how raw values are decoded.
		boolean hasNegatives = false;
		for (int key : entries.keySet()) {
			if (key < 0) hasNegatives = true;
		}
		this.hasNegativeValues = hasNegatives;
	}
	

	/**
	 * Return the list of possible entries.
	 */
	public Map<Integer, String> getEntries( ) {
		return entries;
	}

	/**
	 * Returns the maximum number of entries the enumeration can have.
	 */
	public int getNrOfEntries() {
		return nrOfEntries;
	}

	/**
	 * Returns the byte size of the parameter. 
	 * This is fixed to 1 because an enumeration has only 256 entries at most. 
	 */
	@Override
	public int getByteSize() {
		return 1;
	}

	/**
	 * Returns the value represented by a long form of the parameter. 
	 */
	@Override
	public double longToValue(long longRepres) {
		// With negative keys the single byte is read as signed: raw 128..255 become value-256, so
		// 255 gives -1 and 200 gives -56. Without negative keys, 0..255 are returned unchanged.
		if (hasNegativeValues && longRepres >= 1<<(getByteSize()*8-1)) return longRepres - (1<<(getByteSize()*8));
		return longRepres;
	}

	/**
	 * Returns a long form representation of a value.
	 * The value is just cut to an integer because it is assumed that the enumeration
	 * has only values between 0 and 255. 
	 */
	@Override 
	public long valueToLong(double value) {
		// The cast truncates toward zero, so 3.7 gives 3 and -1.2 gives -1.
		return (long)value;
	}

	/**
	 * Returns the name of the entry with the given value,
	 * or "-" if there is no such entry.
	 */
	@Override
	public String valueToString(double value) {
		// Truncates toward zero before lookup, so 2.9 selects entry 2.
		String string = entries.get((int) value);
		return (string != null) ? string : "-";
	}
	
	/**
	 * Returns the name of the entry with the given value, or "[transition]" if the
	 * error is not 0. Returns "-" if there is no such entry.
	 */
	@Override
	public String valueToString(double value, double error) {
		String string = entries.get((int) value);
		// The error only matters for a known entry. An unknown value gives "-" whatever the error
		// is.
		if (string != null) return (error != 0) ? UNDETERMINED_VALUE : string;
		return "-";
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void generateXml(XMLStreamWriter writer) throws XMLStreamException {
		super.generateXml(writer);
		writer.writeStartElement(ENUM_PARAM_XML_TAG);
		writer.writeCharacters("\n");
		writeXmlElementLine(writer, N_ENTRIES_XML_TAG, getNrOfEntries());
		writer.writeStartElement(ENTRY_LIST_XML_TAG);
		writer.writeCharacters("\n");
		// Entries are written in the map's iteration order.
		for (int nr : entries.keySet()) {
			writer.writeStartElement(ENTRY_XML_TAG);
				writer.writeAttribute(NR_XML_ATT, nr+"");
				writer.writeCharacters(entries.get(nr));
			writer.writeEndElement();
			writer.writeCharacters("\n");
		}
		writer.writeEndElement();
		writer.writeCharacters("\n");
		// This method opens two elements. This third end tag closes the enclosing element opened
		// before them, and removing it leaves the XML unbalanced.
		writer.writeEndElement();
		writer.writeCharacters("\n");
		writer.writeEndElement();
		writer.writeCharacters("\n");
	}

}
