package ch.bruker.jac.logger;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** 
 * Abstract base class for logged parameters.
 * 
 */
public abstract class AbstractLoggedParam implements Comparable<AbstractLoggedParam>, Serializable {
	
	// XML tags
	public static final String PARAM_XML_TAG = "parameter";
	public static final String TYPE_XML_ATT = "type";
	public static final String ID_XML_TAG = "id";
	public static final String NAME_XML_TAG = "name";
	public static final String POS_IN_BYTE_SEQ_XML_TAG = "position_in_byte_sequence";
	public static final String IS_LOGGED_EVENT_BASED  = "is_logged_event_based";
	public static final String GUI_GROUP_XML_TAG = "gui_group";
	public static final String GUI_ORDER_XML_TAG = "gui_order";
	public static final String IS_DEFAULT_SELECTED_ON_GUI = "is_default_selected_on_gui";
	protected static final String XML_NEWLINE = "\n";
	/** Value of guiOrder field indicating that no particular ordering of 
	 * the parameter is defined on the GUI */
	public static final int ORDER_UNSPECIFIED = -1;
	
	private static final long serialVersionUID = 388666498513327184L;
	private final String id;
	private final String name;
	/** Position in the content part of the logged byte sequence where the 
	 * logged parameter is stored */
	private final int positionInByteSequence;
	/** Indicates if the parameter data is logged on regular intervals (periodically)
	 * or each time a parameter change occurs (event based). */
	private final boolean isLoggedEventBased;
	/** Parameters belonging to the same group are meant to be displayed in a common GUI 
	 * group. Can be null if not defined */
	private final String guiGroup;
	/** Number indicating the order specified for this parameter in the ordering of an 
	 * associated GUI. A value of {@link #ORDER_UNSPECIFIED} indicates that no particular
	 * order is specified. */
	private final int guiOrder;
	/** true, if the parameter is meant to be selected by default in a GUI that used this 
	 * configuration. */
	private final boolean isDefaultSelectedOnGui;
	
	/**
	 * Without GUI information: no group, ORDER_UNSPECIFIED as order, not selected by default.
	 */
	public AbstractLoggedParam(String id, String name, 
			int positionInByteSequence, boolean isLoggedEventBased) {
		this(id, name, positionInByteSequence, isLoggedEventBased, null, ORDER_UNSPECIFIED, false);
	}
	

	/**
	 * guiGroup may be null and guiOrder may be ORDER_UNSPECIFIED; either value means "not defined"
	 * and its element is left out of the generated XML.
	 */
	public AbstractLoggedParam(String id, String name, 
			int positionInByteSequence, boolean isLoggedEventBased,
			String guiGroup, int guiOrder, boolean isDefaultSelectedOnGui) {
		this.id = id;
		this.name = name;
		this.positionInByteSequence = positionInByteSequence;
		this.isLoggedEventBased = isLoggedEventBased;
		this.guiGroup = guiGroup;
		this.guiOrder = guiOrder;
		this.isDefaultSelectedOnGui = isDefaultSelectedOnGui;
	}

	public String getName() {
		return name;
	}
	
	public String getID() {
		return id;
	}

	public int getPositionInByteSequence() {
		return positionInByteSequence;
	}
	
	public boolean isLoggedEventBased() {
		return isLoggedEventBased;
	}
	
	/** Returns the size of this parameter's integer representation in bytes. */
	public abstract int getByteSize();
	
	/** Converts a long parameter value representation into a double value 
	 * (if discrete, e.g. Boolean, then discrete values are returned 0.0, 1.0, ...).
	 */
	public abstract double longToValue(long longRepres);
	
	/**  Converts a double value into a long representation (e.g. 0==LOW, 1==HIGH)
	 * according to the length specified for this parameter. */
	public abstract long valueToLong(double value);

	/**  Converts double parameter value into a human-readable string using the information
	 * (e.g. discrete values) stored for this parameter. */
	public abstract String valueToString(double value);
	
	/** Converts a double parameter value into a human-readable string using the information
	 * (e.g. discrete values) stored for this parameter and the specified std dev. */
	public abstract String valueToString(double value, double stdDev);
	
	/** Returns the type of this parameter as a string (NUMERIC, BOOLEAN, etc.). Corresponds
	 * to the concrete class type. */
	public abstract String getType();
	
	/** Returns true for parameters with discrete output range (e.g. boolean parameters). */
	public boolean isDiscrete() {
		// Only LoggedNumericParam counts as continuous; every other subclass, including any new
		// one, is reported as discrete.
		return !(this instanceof LoggedNumericParam);
	}
	
	public String getGuiGroup() {
		return guiGroup;
	}
	
	public int getGuiOrder() {
		return guiOrder;
	}
	
	public boolean isDefaultSelectedOnGui() {
		return isDefaultSelectedOnGui;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the ID alone, matching equals, so parameters with the same ID but different names
		// or positions give the same hash code.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	
	/**
	 * @return true, if an object of type {@link AbstractLoggedParam} is given
	 * and its {@link #getID()} value is the same as for this object (name
	 * and other fields could still differ).
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof AbstractLoggedParam) {
			// IDs are expected to be non-null: a null ID on the other object throws
			// NullPointerException here.
			if (((AbstractLoggedParam)other).getID().equals(this.getID())) {
				return true;
			}
		}
		return false;
	}

	/**If the position in the dataset differs this method returns
	 * a value unequal to zero. Hence that its safe to use this method for
	 * sorting the values in the sequence in which they are kept in
	 * the dataset.
	 */
	@Override
	public int compareTo(AbstractLoggedParam o) {
		// Orders by position first, so sorted collections such as the TreeMaps in DataLogger visit
		// parameters in the order their bytes appear in a log line, e.g. 7 before 12.
		int diff = positionInByteSequence - o.positionInByteSequence;
		if (diff == 0) {
			// The ID only breaks ties, e.g. two booleans sharing one byte; equal position and
			// equal ID give 0, so a sorted map keeps only one of them.
			return getID().compareTo(o.getID());
		}
		return diff;
	}

	/** 
	* Format: <ParamName> (<ParamType>)
	*/
	@Override
	public String toString() {
		String className = getClass().getName();
		// Keeps the simple class name, e.g. "ch.bruker.jac.logger.LoggedBooleanParam" becomes
		// "LoggedBooleanParam"; without a dot lastIndexOf returns -1 and the whole name is kept.
		className = className.substring(className.lastIndexOf(".")+1);
		return name + " (" + className + ")";
	}
	
	/**
	 * Writes this parameter's description in XML format to the given 
	 * writer using an opening element tag and suitable nested tags.
	 * All properties of the {@link AbstractLoggedParam} class are taken
	 * into account.
	 */
	public void generateXml(XMLStreamWriter writer) throws XMLStreamException {
		// The parameter element is opened but not closed here; each subclass override must write
		// its own content and then the matching end element.
		writer.writeStartElement(PARAM_XML_TAG);
		writer.writeAttribute(TYPE_XML_ATT, getType());
		writer.writeCharacters(XML_NEWLINE);
		writeXmlElementLine(writer, ID_XML_TAG, getID());
		writeXmlElementLine(writer, NAME_XML_TAG, getName());
		writeXmlElementLine(writer, POS_IN_BYTE_SEQ_XML_TAG, getPositionInByteSequence());
		writeXmlElementLine(writer, IS_LOGGED_EVENT_BASED, isLoggedEventBased());
		if (getGuiGroup() != null) {
			writeXmlElementLine(writer, GUI_GROUP_XML_TAG, getGuiGroup());
		}
		if (getGuiOrder() != ORDER_UNSPECIFIED) {
			writeXmlElementLine(writer, GUI_ORDER_XML_TAG, getGuiOrder());
		}
		writeXmlElementLine(writer, IS_DEFAULT_SELECTED_ON_GUI, isDefaultSelectedOnGui());
	}
	
	/** Writes the given tag and content to 
	 * the specified writer in an XML element line (including end line). */
	protected static void writeXmlElementLine(XMLStreamWriter writer, String tag, Object content) 
		throws XMLStreamException {
		XmlHeader.writeXmlElementLine(writer, tag, content);
	}
}
