/*
 * Holds the description of a binary log line layout (generator, hardware id, version, GUI group
 * names and the periodic and event-based parameters) and converts it to and from XML. One
 * constructor takes the values directly. The other parses a DOM document and builds a numeric,
 * enum or boolean parameter object from each parameter element. Both constructors then derive the
 * two log line lengths from the parameter lists. store writes the header fields through a StAX
 * writer, lets each parameter write its own element, and finally closes the root element.
 */
package ch.bruker.jac.logger;

import ch.bruker.util.BUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlHeader {
	
	/**
	 * Tag and attribute names shared by the parser and by generateGeneralXml, so reading and
	 * writing agree on them.
	 */
	private static final String 
		JAC_LOGFILE_XML_TAG = "jac_logfiles",
		GENERATOR_XML_TAG = "generator",
		HW_ID_XML_TAG = "hardware_id",
		VERSION_XML_TAG = "version",
		LOGLINE_LENGTH_XML_TAG = "logline_length",
		GUI_GROUPS_XML_TAG = "gui_groups",
		ENTRY_XML_TAG = "entry",
		NR_XML_ATT = "nr";
	
	public static final String XML_NEWLINE = "\n";
	
	private final String generator, hardwareId, version;
	
	private final int loglineLength, eventBasedLoglineLength;
			
	private final String guiGroups[];
			
	/**
	 * Both lists are kept by reference, and determineLoglineLength sorts them in place.
	 */
	private final List<AbstractLoggedParam> periodicallyLoggedParams, eventBasedLoggedParams;
		
	/**
	 * Stores the array and lists as given, without copying; the caller's lists come back sorted by
	 * the length computation.
	 */
	public XmlHeader(String generator, String hardwareID, String version, String guiGroups[],
			List<AbstractLoggedParam> periodicallyLoggedParams, List<AbstractLoggedParam> eventBasedLoggedParams)
	{
		this.generator = generator;
		this.hardwareId = hardwareID;
		this.version = version;
		this.guiGroups = guiGroups;		
		
		this.periodicallyLoggedParams = periodicallyLoggedParams;
		this.eventBasedLoggedParams = eventBasedLoggedParams;
		
		this.loglineLength = determineLoglineLength(periodicallyLoggedParams);
		this.eventBasedLoglineLength = determineLoglineLength(eventBasedLoggedParams);
	}
	
	/**
	 * Sorts the list in place by the params' natural order and returns the end offset of the last
	 * one, which is its position plus its byte size: a last param at position 10 with byte size 4
	 * gives 14. An empty list gives 16 / 8 + 3 = 5 instead.
	 */
	private static int determineLoglineLength(List<AbstractLoggedParam> loggedParams)
	{
		if(loggedParams.isEmpty())
			return (Short.SIZE / Byte.SIZE) + 3;
		Collections.sort(loggedParams);
		AbstractLoggedParam lastELoggedParam = loggedParams.get(loggedParams.size() - 1);
		return lastELoggedParam.getPositionInByteSequence() + lastELoggedParam.getByteSize();
	}
	
	/**
	 * Required elements are read without null checks, so a missing one ends in a
	 * NullPointerException, and malformed numbers throw NumberFormatException.
	 */
	public XmlHeader(InputStream xmlStream)
	throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// headers never carry a DTD, so reject one to keep external entities out
		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(xmlStream);
		Element docElement = doc.getDocumentElement();
		docElement.normalize();
		
		generator = getSingleElement(docElement, GENERATOR_XML_TAG).getTextContent();
		hardwareId = getSingleElement(docElement, HW_ID_XML_TAG).getTextContent();
		version = getSingleElement(docElement, VERSION_XML_TAG).getTextContent();
		
		// Kept only to compare at the end with the length computed from the parsed periodic
		// params.
		int parsedLoglineLength = Integer.parseInt(
			getSingleElement(docElement, LOGLINE_LENGTH_XML_TAG).getTextContent());
		
		// handle the gui groups
		NodeList groups = getSingleElement(docElement, GUI_GROUPS_XML_TAG).getElementsByTagName(ENTRY_XML_TAG);
		// Each entry is placed at the index given by its nr attribute, so file order doesn't
		// matter. nr must lie in 0..count-1 or an ArrayIndexOutOfBoundsException follows, and a
		// repeated nr leaves another slot null.
		guiGroups = new String[groups.getLength()];
		for (int i = 0; i < groups.getLength(); i++) {
			int nr = Integer.parseInt(((Element)groups.item(i)).getAttribute(NR_XML_ATT));			
			guiGroups[nr] = groups.item(i).getTextContent();
		}
		
		// handle all parameters
		NodeList params = docElement.getElementsByTagName("parameter");
		periodicallyLoggedParams = new Vector<AbstractLoggedParam>();
		eventBasedLoggedParams = new Vector<AbstractLoggedParam>();
	    for(int s = 0; s < params.getLength(); s++ ){
	      Element parameter = (Element)params.item(s);
	      String type = parameter.getAttribute("type");
	      String id = getSingleElement(parameter, "id").getTextContent();
	      String name = getSingleElement(parameter, "name").getTextContent();
		  int pos = Integer.parseInt(getSingleElement
				  (parameter, "position_in_byte_sequence").getTextContent());			  
		  // These elements are optional: a missing is_logged_event_based or
		  // is_default_selected_on_gui means false, a missing gui_group means null, and a missing
		  // gui_order means -1.
		  Element event = getSingleElement(parameter, "is_logged_event_based");
		  boolean isEvent = event == null ?
				  false : Boolean.parseBoolean(event.getTextContent());		  
		  Element group = getSingleElement(parameter, "gui_group");
		  String guiGroup = group == null ? null : group.getTextContent();
		  Element order = getSingleElement(parameter, "gui_order");
		  int guiOrder = order == null ? -1 : Integer.parseInt(order.getTextContent());
		  Element selected = getSingleElement(parameter, "is_default_selected_on_gui");
		  boolean isSelected = selected == null ? false : Boolean.parseBoolean(selected.getTextContent());
	      AbstractLoggedParam newParameter;
		  if(type.equals("NUMERIC")) {
			  /* handle numeric param */
			  Element contParam = getSingleElement(parameter, "numeric_parameter");
			  String unit = getSingleElement(contParam, "unit").getTextContent();
			  String minValue = getSingleElement(contParam, "min_value").getTextContent();
			  String maxValue = getSingleElement(contParam, "max_value").getTextContent();
			  int byteSize = Integer.parseInt(getSingleElement
					  (contParam, "byte_size").getTextContent());			  
			  int bitSize = 0;
			  // bit_resolution is optional and defaults to 0.
			  Element bitResolution = getSingleElement(contParam, "bit_resolution");
			  if(bitResolution != null)
				  bitSize = Integer.parseInt(bitResolution.getTextContent());
			  double stepSize = Double.parseDouble
					  (getSingleElement(contParam, "step_size").getTextContent());			  
			  String format = getSingleElement(contParam, "format").getTextContent();
			  Element guiMin = getSingleElement(parameter, "gui_default_min");
			  Element guiMax = getSingleElement(parameter, "gui_default_max");
			  // The GUI default range exists only when both gui_default_min and gui_default_max
			  // are present; otherwise it is null.
			  ValueRange guiDefaultRange = guiMin != null && guiMax != null ?
					  new ValueRange(Double.parseDouble(guiMin.getTextContent()), Double.parseDouble(guiMax.getTextContent())) : null;			  
			  ValueRange range = new ValueRange(Double.parseDouble(minValue), Double.parseDouble(maxValue)); 
			  newParameter = new LoggedNumericParam(id, name, pos, isEvent, unit, range, byteSize, bitSize, stepSize,
					  format, guiGroup, guiOrder, guiDefaultRange, isSelected);
		  }
		  else if(type.equals("ENUM")) {
			  /* handle enum param */
			  Element enumParam = getSingleElement(parameter,"enum_parameter");
			  // Exactly n_entries entries are read from entry_list. Fewer entries than that yields
			  // a null item and a NullPointerException, and extra ones are ignored. The TreeMap
			  // keeps entries sorted by nr, and a repeated nr overwrites the earlier text.
			  int nEntries = Integer.parseInt(getSingleElement
					  (enumParam, "n_entries").getTextContent());			  
			  NodeList list = getSingleElement(enumParam,"entry_list").getElementsByTagName(ENTRY_XML_TAG);
			  Map<Integer,String> entries = new TreeMap<Integer, String>();
			  for(int i=0;i<nEntries;i++){
				  int nr = Integer.parseInt(((Element)list.item(i)).getAttribute(NR_XML_ATT));
				  String entry = ((Element)list.item(i)).getTextContent();
				  entries.put(nr, entry);
			  }
			  
			  newParameter = new LoggedEnumParam(id,name,pos,isEvent,nEntries, entries, guiGroup, guiOrder,
					  isSelected);
		  }
		  else if(type.equals("BOOLEAN")) {
			  /* handle boolean param */
			  Element boolParam = getSingleElement(parameter, "boolean_parameter");
			  String entry0 = getSingleElement(boolParam, "entry_0").getTextContent();
			  String entry1 = getSingleElement(boolParam, "entry_1").getTextContent(); 
			  String bitMaskText = getSingleElement(boolParam, "bit_mask").getTextContent();
			  // Integer.decode accepts decimal, 0x or # hex and leading-0 octal. The cast keeps
			  // only the low 8 bits, so 0x1F0 (496) becomes 0xF0, which is -16 as a byte.
			  byte bitMask = (byte) (int) Integer.decode(bitMaskText);
			  newParameter = new LoggedBooleanParam(id, name, pos, isEvent, entry0, entry1, bitMask, guiGroup, guiOrder,
					  isSelected);
		  }
		  else {
			  // A param of unknown type is reported and skipped, so it ends up in neither list;
			  // type matching is case-sensitive.
			  newParameter = null;
			  BUtil.println("Warning: XML parsing: Unknown parameter type");
			  continue;
		  }
		  if(isEvent)
			  eventBasedLoggedParams.add(newParameter);
		  else
			  periodicallyLoggedParams.add(newParameter);
	    }
	    // Lengths are recomputed from the parsed params rather than taken from the file. Only the
	    // periodic length is checked against logline_length, and a mismatch just prints a warning.
	    loglineLength = determineLoglineLength(periodicallyLoggedParams);
	    eventBasedLoglineLength = determineLoglineLength(eventBasedLoggedParams);
	    if(parsedLoglineLength != loglineLength)
	    	BUtil.println("Warning: The log line length specified in the XML is " +
	    			"inconsistent with the computed one.");	    
	}
	
	/**
	 * Returns the first descendant with this tag at any depth below parent, or null when there is
	 * none; callers must null-check optional tags.
	 */
	private Element getSingleElement(Element parent, String tagName)
	{
		NodeList list = parent.getElementsByTagName(tagName);
		if(list.getLength() == 0)
			return null;
		return (Element) parent.getElementsByTagName(tagName).item(0);
	}
	
	/**
	 * Writes the header, then every periodic param, then every event-based param. The lone
	 * writeEndElement closes the root element that generateGeneralXml leaves open. StAX errors
	 * surface as IOException, and the stream is closed in finally because XMLStreamWriter.close
	 * does not close the underlying stream.
	 */
	public void store(OutputStream xmlStream)
	throws IOException
	{
		try {
			XMLOutputFactory output = XMLOutputFactory.newInstance();		 
			XMLStreamWriter writer = output.createXMLStreamWriter(xmlStream, "UTF-8");
			generateGeneralXml(writer);		
			for(AbstractLoggedParam param : periodicallyLoggedParams)
				param.generateXml(writer);			
			for(AbstractLoggedParam param : eventBasedLoggedParams)
				param.generateXml(writer);			
			writer.writeEndElement();
			writer.writeCharacters(XML_NEWLINE);
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		} finally {
			xmlStream.close();
		}		
	}
	
	/**
	 * Opens the root element without closing it, so store must close it. GUI groups are numbered
	 * by array index, which matches how the parsing constructor puts them back by nr; only the
	 * periodic log line length is written.
	 */
	private void generateGeneralXml(XMLStreamWriter writer)
	throws XMLStreamException
	{
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeCharacters(XML_NEWLINE);
		writer.writeStartElement(JAC_LOGFILE_XML_TAG);
		writer.writeCharacters(XML_NEWLINE);
		writeXmlElementLine(writer, "author", "Example Instruments Ltd");
		writeXmlElementLine(writer, "description", "JAC system log header describing compact binary data format.");
		writeXmlElementLine(writer, GENERATOR_XML_TAG, getGenerator());		
		writeXmlElementLine(writer, HW_ID_XML_TAG, getHardwareID());
		writeXmlElementLine(writer, VERSION_XML_TAG, getVersion());
		writeXmlElementLine(writer, LOGLINE_LENGTH_XML_TAG, getLoglineLength());
		writer.writeStartElement(GUI_GROUPS_XML_TAG);		
		writer.writeCharacters(XML_NEWLINE);
		for (int i = 0; i < guiGroups.length; i++) {
			writer.writeStartElement(ENTRY_XML_TAG);
			writer.writeAttribute(NR_XML_ATT, i + "");
			writer.writeCharacters(guiGroups[i]);
			writer.writeEndElement();			
			writer.writeCharacters(XML_NEWLINE);
		}		
		writer.writeEndElement();
		writer.writeCharacters(XML_NEWLINE);		
	}
		
	/**
	 * The content goes through toString, so boxed numbers such as the log line length can be
	 * passed; null content throws NullPointerException.
	 */
	public static void writeXmlElementLine(XMLStreamWriter writer, String tag, Object content)
	throws XMLStreamException
	{
		writer.writeStartElement(tag);
		writer.writeCharacters(content .toString());
		writer.writeEndElement();
		writer.writeCharacters(XML_NEWLINE);		
	}
		
	public String getGenerator()
	{
		return generator;
	}
	
	public String getHardwareID()
	{
		return hardwareId;
	}

	public String getVersion()
	{
		return version;
	}

	public int getLoglineLength()
	{
		return loglineLength;
	}
	
	public int getEventBasedLoglineLength()
	{
		return eventBasedLoglineLength;
	}
	
	/**
	 * Returns the internal array itself, and the two list getters below likewise return the
	 * internal lists, so caller changes alter this header.
	 */
	public String[] getGuiGroups()
	{
		return guiGroups;		
	}

	public List<AbstractLoggedParam> getEventBasedLoggedParams()
	{
		return eventBasedLoggedParams;
	}
	
	public List<AbstractLoggedParam> getPeriodicallyLoggedParams()
	{
		return periodicallyLoggedParams;
	}
	
	/**
	 * Builds a new Vector with the periodic params first and the event-based ones after, so
	 * changing it leaves this header's lists untouched.
	 */
	public List<AbstractLoggedParam> getAllLoggedParams()
	{
		Vector<AbstractLoggedParam> allParams = new Vector<AbstractLoggedParam>(periodicallyLoggedParams);
		allParams.addAll(eventBasedLoggedParams);
		return allParams;
	}
}
