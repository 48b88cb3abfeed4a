package ch.bruker.jac.logger;

import ch.bruker.util.BUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents a logged numeric parameter in the Digital Logger.
 */
public class LoggedNumericParam extends AbstractLoggedParam {
	//Fields specific to LoggedNumericParam
	public static final String	NUM_PARAM_XML_TAG		= "numeric_parameter";
	public static final String	UNIT_XML_TAG			= "unit";
	public static final String	MIN_VALUE_XML_TAG		= "min_value";
	public static final String	MAX_VALUE_XML_TAG		= "max_value";
	public static final String	GUI_MIN_VALUE_XML_TAG	= "gui_default_min";
	public static final String	GUI_MAX_VALUE_XML_TAG	= "gui_default_max";
	public static final String	BYTE_SIZE_XML_TAG		= "byte_size";
	public static final String	BIT_RESOLUTION_XML_TAG	= "bit_resolution";
	public static final String	STEP_SIZE_XML_TAG		= "step_size";
	public static final String	FORMAT_XML_TAG			= "format";
	public static final String 	TYPE					= "NUMERIC";

	
	private static final long serialVersionUID = -3140313671581849604L;
	
	/** The unit in which the value is, e.g. "rpm".
	 */
	private final String unit;
	
	/** The range (min float..max float) of the value which was assumed in the design of the Digital Logger.
	 * This range should allow for some distance (e.g. 2x) to the operating range.
	 */
	private final ValueRange range;
	
	/** The number of bytes representing the value, e.g. 1, 2 or 4.
	 */
	private final int byteSize;
	
	/** The effective bit-resolution in the least significant byte(s).
	 * Needs to be at most 8*byteSize, but can be less.
	 */
	private final int bitResolution;
	
	/** The smallest incremant of the resolution, e.g. 1 for integers or 250 for rpm with qualifier.
	 */
	private final double stepSize;

	/** The format of the value used in Java (and using the [$]<i>width</i>.<i>precision</i>[idf] modifiers).
	 * Example: "4.1f"
	 */
	private final String format;

	private final ValueRange guiDefaultRange;

	/** Constructor. Delegates to the full constructor without bit resolution and GUI settings.*/
	public LoggedNumericParam(String id, String name, int positionInByteSequence,
			boolean isLoggedEventBased, String unit, ValueRange range, int byteSize, double stepSize, String format) {
		this(id, name, positionInByteSequence, isLoggedEventBased, unit, range, byteSize, 0, stepSize, format, null, -1, null, false);
	}
	
	/**
	 * The range must be non-null, because encoding, decoding and XML output all read its min and
	 * max.
	 */
	public LoggedNumericParam(String id, String name, int positionInByteSequence, boolean isLoggedEventBased,
			String unit, ValueRange range, int byteSize, int bitResolution, double stepSize, String format,
			String guiGroup, int guiOrder, ValueRange guiDefaultRange, boolean isDefaultSelectedOnGui) {
		super(id, name, positionInByteSequence, isLoggedEventBased, guiGroup, guiOrder, isDefaultSelectedOnGui);
		// A null unit or format is stored as "", so the formatted strings never show "null".
		this.unit = (unit != null) ? unit : "";
		this.range = range;
		this.stepSize = stepSize;
		this.format = (format != null) ? format : "";
		this.guiDefaultRange = guiDefaultRange;
		// A zero size is derived from the other one. bitResolution 12 gives byteSize 2,
		// bitResolution 8 gives 1, and byteSize 2 gives bitResolution 16. If both are zero, an
		// error is printed and both stay 0.
		if (bitResolution == 0 || byteSize == 0) {
			if (bitResolution != 0) {
				this.bitResolution = bitResolution;
				if (this.bitResolution%8 == 0) this.byteSize = this.bitResolution/8;
				else this.byteSize = this.bitResolution/8+1;
			} else if (byteSize != 0) {
				this.byteSize = byteSize;
				this.bitResolution = this.byteSize*8;
			} else {
				BUtil.println("Error: Logged byteSize and bitResolution are 0 for "+name+", "+id);
				this.byteSize = byteSize; this.bitResolution = bitResolution;
			}
		} else {
			this.bitResolution = bitResolution;
			this.byteSize = byteSize;
		}
	}
	
	public String getUnit() {
		return unit;
	}
	
	public String getFormat() {
		return format;
	}
	
	/**
	 * Return the range (min float...max float) of the value which was assumed in the design of the Digital Logger.
	 * This range should allow for some distance (e.g. 2x) to the typical operating range.
	 */
	public ValueRange getRange( ) {
		return range;
	}
	
	/**
	 * Checks that parameter value is in range
	 * @param value 
	 * @return true if in range 
	 */
	public boolean isValueInRange(double value) {
		return range.isValueInRange(value); 
	}
	
	public boolean isInteger() {
		// Integer only if the step is whole and the format has no precision part. A format of
		// "5.2" is formatted as floating point.
		boolean floatFormat = (format != null && format.contains("."));
		if (stepSize % 1 == 0 && !floatFormat) return true;
		return false;
	}

	/**
	 * Returns the byte size of the parameter, e.g. 1, 2 or 4.
	 * Is the same as bitResolution/8 for standard sizes.
	 */
	@Override
	public int getByteSize() {
		return byteSize;
	}

	/**
	 * The effective bit-resolution in the least significant byte(s).
	 * Needs to be at most 8*byteSize, but can be less.
	 */
	public int getBitResolution( ) {
		return bitResolution;
	}


	/**
	 * Returns the smallest incremant of the resolution, e.g. 1 for integers or 250 for rpm with qualifier.
	 */
	public double getStepSize() {
		return stepSize;
	}


	/**
	 * Returns the value represented by a long form of the parameter. 
	 * The long form is first shifted down by (8*byteSize - bitResolution) bits.
	 * If value == 0 then return NaN.
	 * If value == 1 then return -Inf.
	 * If value == 2^bitResolution - 1 then return +Inf.
	 */
	@Override
	public double longToValue(long longRepres) {
		// Codes 0, 1 and res-1 are reserved for NaN, -Inf and +Inf, which leaves codes 2..res-2 as
		// res-3 equal buckets over the range. For bitResolution 8 that is codes 2..254, or 253
		// buckets.
		long res = 1L<<bitResolution;									// resolution at half (+-1) of useful range to distinguish +Inf from -Inf
		// Drops the unused low bits. byteSize 2 with bitResolution 12 shifts right by 4.
		long lRepres = longRepres>>(8*byteSize - bitResolution);		// shift to low byte
		if (lRepres == 0) return Double.NaN;
		if (lRepres == 1) return Double.NEGATIVE_INFINITY;
		if (lRepres == res-1)  return Double.POSITIVE_INFINITY;
		// Returns the bucket centre. With range 0..253 and 8 bits, code 2 gives 0.5 and code 254
		// gives 252.5.
		return ((lRepres-2+0.5)*(range.max-range.min))/(res-3) + range.min;
	}

	/**
	 * Returns a long form representation of a value.
	 * If Double.isNaN(value) then return 0. 
	 * If value == Double.NEGATIVE_INFINITY or below the range then return 1.
	 * If value == Double.POSITIVE_INFINITY or above the range then return 2^bitResolution - 1.
	 * The result is shifted up by (8*byteSize - bitResolution) bits.
	 * Note: Since the Logger should only log OK-values, these functions are mainly for robustness.
	 */
	@Override 
	public long valueToLong(double value) {
		long res = 1L<<bitResolution;			// resolution at half (+-1) of useful range to distinguish +Inf from -Inf
		// Inverse of longToValue. With range 0..253 and 8 bits, value 0 becomes round(1.5) = 2,
		// and value 253 becomes round(254.5) = 255, which the clamp below lowers to 254.
		long longRepres = Math.round((value - range.min)*(res-3)/(range.max-range.min)  -0.5 + 2.0);
		if (longRepres < 2) longRepres = 2;
		if (longRepres > res-2) longRepres = res-2;
		// The special codes are set after the clamp so the clamp cannot overwrite them. NaN fails
		// every comparison, so it keeps code 0.
		if (Double.isNaN(value))  longRepres = 0;
		if ((value == Double.NEGATIVE_INFINITY) || (value < range.min)) longRepres = 1;
		if ((value == Double.POSITIVE_INFINITY) || (value > range.max)) longRepres = res-1;
		// Puts the code in the top bitResolution bits of byteSize bytes, so decoding shifts by the
		// same amount.
		longRepres <<= (8*byteSize - bitResolution); 		// shift to high byte
		return  longRepres;
	}

	/**
	 * Returns the value as string.
	 * Formatted according to the format of this parameter.
	 */
	@Override
	public String valueToString(double value) {
		// For example, format "4" with an integer step gives "%4d", and format "5.2" gives
		// "%5.2f".
		String printfFormat = 	(isInteger() ? "%" + format + "d" : "%" + format + "f");
		// Rounded to int because %d rejects a double argument.
		Object valueObj 	=  	(isInteger() ? (Object) (int)Math.round(value) : (Object) value);
		return String.format(printfFormat, valueObj);
	}

	/**
	 * Returns the value and the error as string, followed by the unit.
	 * Formatted according to the format of this parameter.
	 */
	@Override
	public String valueToString(double value, double error) {
		final char PLUS_MINUS = 177;		// unicode for +-
		String printfFormat = 	(isInteger() ? "%" + format + "d" : "%" + format + "f"); 
		Object valueObj 	=  	(isInteger() ? (Object) (int)Math.round(value)    : (Object) value);
		Object errorObj		=	(isInteger() ? (Object) (int)Math.round(error)    : (Object) error);
		String string = String.format(printfFormat, valueObj); 
		// Produces for example "12.50 ± 0.25 rpm", with the value and the error in the same
		// format.
		string += " " + PLUS_MINUS + " " + String.format(printfFormat, errorObj);
		return string + " " + unit;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void generateXml(XMLStreamWriter writer) throws XMLStreamException {
		super.generateXml(writer);
		writer.writeStartElement(NUM_PARAM_XML_TAG);
		writer.writeCharacters("\n");
		writeXmlElementLine(writer, UNIT_XML_TAG, getUnit());
		writeXmlElementLine(writer, MIN_VALUE_XML_TAG, getRange().min);
		writeXmlElementLine(writer, MAX_VALUE_XML_TAG, getRange().max);
		writeXmlElementLine(writer, BYTE_SIZE_XML_TAG, getByteSize());
		writeXmlElementLine(writer, BIT_RESOLUTION_XML_TAG, getBitResolution());
		writeXmlElementLine(writer, STEP_SIZE_XML_TAG, getStepSize());
		writeXmlElementLine(writer, FORMAT_XML_TAG, format);
		// The GUI range is optional. Its elements are written only when it is set.
		if (getGuiDefaultRange() != null) {
			writeXmlElementLine(writer, GUI_MIN_VALUE_XML_TAG, getGuiDefaultRange().min);
			writeXmlElementLine(writer, GUI_MAX_VALUE_XML_TAG, getGuiDefaultRange().max);
		}
		writer.writeEndElement();
		writer.writeCharacters("\n");
		// Closes the enclosing element opened before this method's own start tag, as in the
		// enumeration parameter.
		writer.writeEndElement();
		writer.writeCharacters("\n");
	}

	public ValueRange getGuiDefaultRange() {
		return guiDefaultRange;
	}

}
