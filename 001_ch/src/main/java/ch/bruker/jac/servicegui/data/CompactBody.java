/*
 * Decodes the binary body of a compact log into one data row per periodically logged parameter,
 * error messages, parameter change events and a system info text. The stream constructor reads
 * fixed-length lines. The first byte picks the line type and the next four bytes hold the
 * timestamp. Text lines add UTF-8 text. Absolute rows set raw values, and relative rows XOR deltas
 * onto the last raw values. Event lines are rebuilt from a begin line plus continuations. truncate
 * moves everything at or after a time into a new body, and append joins a later body onto this
 * one.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.XmlHeader;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.util.BConversion;
import ch.bruker.util.BFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class CompactBody {

	/**
	 * Line layout: byte 0 holds the type, bytes 1 to 4 the timestamp, and content starts at byte
	 * 5.
	 */
	private static final int LINETYPE_OFFSET  = 0;
	private static final int TIMESTAMP_OFFSET = 1;
	private static final int TIMESTAMP_LENGTH = 4;
	private static final int CONTENT_OFFSET   = 1 + TIMESTAMP_LENGTH;

	/**
	 * Line type codes. Within each pair the low bit separates the begin (or absolute) form from
	 * the continuation (or relative) form.
	 */
	private static final byte ABSOLUTE_DATA_ROW           = 0b00000000;
	private static final byte RELATIVE_DATA_ROW           = 0b00000001;
	private static final byte EVENT_BASED_DATA_ROW        = 0b00010000;
	private static final byte EVENT_BASED_DATA_ROW_CONT   = 0b00010001;
	private static final byte ERROR_MESSAGE_BEGIN         = (byte) 0b11100000;
	private static final byte ERROR_MESSAGE_CONT          = (byte) 0b11100001;
	private static final byte SYSTEM_INFO_BEGIN           = (byte) 0b11010000;
	private static final byte SYSTEM_INFO_CONT            = (byte) 0b11010001;
	
	/**
	 * Indexed in the header's order of periodically logged parameters; append relies on both
	 * bodies keeping that order.
	 */
	private final DataRow[] dataRows;
	private final Vector<ErrorMessage> errorMessages;
	private final Vector<ParameterChangeEvent> paramChangeEvents;
	private final String systemInfo;

	/**
	 * Stores the given array and vectors themselves, so later changes through this body reach the
	 * caller's objects.
	 */
	public CompactBody(DataRow[] dataRows, Vector<ErrorMessage> errorMessages, Vector<ParameterChangeEvent> parameterChangeEvents, String systemInfo) {
		this.dataRows  = dataRows;
		this.errorMessages = errorMessages;
		this.paramChangeEvents = parameterChangeEvents;
		this.systemInfo = systemInfo;
	}

	public CompactBody(InputStream dataInput, XmlHeader header) throws IOException {

		errorMessages = new Vector<ErrorMessage>();
		paramChangeEvents = new Vector<>();
		int nrOfDataRows = header.getPeriodicallyLoggedParams().size();
		dataRows = new DataRow[nrOfDataRows];
		for(int i=0; i<nrOfDataRows; i++)
			dataRows[i] = new DataRow((AbstractLoggedParam) header.getPeriodicallyLoggedParams().get(i));
		boolean isAbsoluteDataRowAvailable = false;
		boolean isErrorMsgBeginAvailable = false;
		boolean isSystemInfoBeginAvailable = false;
		// The last raw value of each parameter. Each absolute row resets it and each relative row
		// XORs into it.
		long[] relativeSums = new long[dataRows.length];
		byte[] currentLine = new byte[header.getLoglineLength()];
		byte[] eventBasedLine = null;
		int lineLengthShort = header.getLoglineLength()-CONTENT_OFFSET;
		int eventBasedLineLength = header.getEventBasedLoglineLength();
		int eventBasedLineLengthShort = eventBasedLineLength-CONTENT_OFFSET;
		int totalNrOfEventBasedLines =  (eventBasedLineLengthShort-1) / lineLengthShort + 1;
		// Starts at the last index so that the first event begin line raises no warning.
		int eventBasedLineNr = totalNrOfEventBasedLines-1;
		// This default text stays if the body has no system info line.
		StringBuffer systemInfoBuffer = new StringBuffer("[No system information available]");
		while (BFileUtil.forceRead(dataInput, currentLine) != -1) {
			byte lineType = currentLine[LINETYPE_OFFSET];
			// The timestamp is read for every line type; error messages and data rows use it.
			long timestamp = BConversion.byteArrayToLong(currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
			switch (lineType) {
				case SYSTEM_INFO_BEGIN:
					// A begin line replaces the buffer, so only the last system info block is
					// kept.
					systemInfoBuffer  = new StringBuffer(parseStringMessage(currentLine));
					isSystemInfoBeginAvailable = true;
					break;
				case SYSTEM_INFO_CONT:
					if (!isSystemInfoBeginAvailable)
						SGUtils.println("Error: System info log line continuation without line begin");
					systemInfoBuffer.append(parseStringMessage(currentLine));
					break;
				case ERROR_MESSAGE_BEGIN:
					errorMessages.add(new ErrorMessage(timestamp, parseStringMessage(currentLine)));
					isErrorMsgBeginAvailable = true;
					break;
				case ERROR_MESSAGE_CONT:
					if (!isErrorMsgBeginAvailable)
						SGUtils.println("Error: Error message log line continuation without line begin");
					// A continuation is added to the most recently read error message.
					errorMessages.lastElement().appendToErrorMessage(parseStringMessage(currentLine));
					break;
				case ABSOLUTE_DATA_ROW:
					for (int i = 0; i < nrOfDataRows; i++) {
						AbstractLoggedParam param = (AbstractLoggedParam) header.getPeriodicallyLoggedParams().get(i);
						// Absolute values are read unsigned at the position and width given by the
						// header parameter.
						long longRepres = BConversion.byteArrayToLong(currentLine, param.getByteSize(), param.getPositionInByteSequence());
						relativeSums[i] = longRepres;
						double value = param.longToValue(longRepres);
						dataRows[i].appendValue((float) value, (int) timestamp);
					}
					isAbsoluteDataRowAvailable = true;
					break;
				case RELATIVE_DATA_ROW:
					if (!isAbsoluteDataRowAvailable)
						SGUtils.println("Error: Relative data without absolute data");
					for (int i = 0; i < nrOfDataRows; i++) {
						AbstractLoggedParam param = (AbstractLoggedParam) header.getPeriodicallyLoggedParams().get(i);
						// The delta is read signed and XORed in. For widths under 8 bytes, the
						// mask drops sign-extended high bits. Width 2: 0x1234 XOR -1 gives
						// ...FFEDCB, masked to 0xEDCB. An 8-byte mask is skipped because 1L<<64
						// wraps to 1 in Java.
						long longRepres = BConversion.byteArrayToSignedLong(currentLine, param.getByteSize(), param.getPositionInByteSequence());
						relativeSums[i] ^= longRepres;
						if (param.getByteSize() < 8)
							relativeSums[i] &= (1L << (param.getByteSize()*8)) - 1L;
						double value = param.longToValue(relativeSums[i]);
						dataRows[i].appendValue((float) value, (int) timestamp);
					}
					break;
				case EVENT_BASED_DATA_ROW:
					// Warns when the previous event line never got all its continuations.
					if (!(eventBasedLineNr == totalNrOfEventBasedLines-1))
						SGUtils.println("Warning: Fewer event-based log line continuations than expected");
					eventBasedLineNr = 0;
					eventBasedLine = new byte[eventBasedLineLength];
					// The begin line is copied from offset 0, so its timestamp and first content
					// chunk sit where the rebuilt line expects them. The min keeps the copy inside
					// both arrays.
					System.arraycopy(currentLine, 0, eventBasedLine, 0, Math.min(currentLine.length, eventBasedLine.length));
					// An event that fits in one line is complete at once.
					if (totalNrOfEventBasedLines == 1)
						paramChangeEvents.add(parseEventBasedLogLine(eventBasedLine, header.getEventBasedLoggedParams()));
					break;
				case EVENT_BASED_DATA_ROW_CONT:
					eventBasedLineNr++;
					if (!(eventBasedLineNr < totalNrOfEventBasedLines))
						SGUtils.println("Error: More event-based log line continuations than expected");
					// Continuation n lands at 5 + n*lineLengthShort, and the last chunk shrinks to
					// what remains. With 16 and 35 content bytes, n=1 copies 16 bytes to 21 and
					// n=2 copies 3 bytes to 37.
					int copyIndex = CONTENT_OFFSET + eventBasedLineNr * lineLengthShort;
					int copyLength = Math.min(lineLengthShort, eventBasedLineLengthShort - eventBasedLineNr * lineLengthShort);
					System.arraycopy(currentLine, CONTENT_OFFSET, eventBasedLine, copyIndex, copyLength);
					// The event is parsed only once its last continuation has arrived.
					if (eventBasedLineNr == totalNrOfEventBasedLines-1)
						paramChangeEvents.add(parseEventBasedLogLine(eventBasedLine, header.getEventBasedLoggedParams()));
					break;
				default:
					SGUtils.println("Warning: Unknown line type while parsing compact data body");
			}
		}
		systemInfo = systemInfoBuffer.toString();
	}

	/**
	 * Values are keyed by parameter ID in a TreeMap, so they iterate in ID order. The timestamp
	 * comes from bytes 1 to 4 of the rebuilt line.
	 */
	private static ParameterChangeEvent parseEventBasedLogLine(byte[] eventBasedLine, List<AbstractLoggedParam> eventBasedLoggedParams) {
		long timestamp = BConversion.byteArrayToLong(eventBasedLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
		Map<String, Double> values = new TreeMap<String, Double>();
		for (AbstractLoggedParam param : eventBasedLoggedParams) {
			long longRepres = BConversion.byteArrayToLong(eventBasedLine, param.getByteSize(), param.getPositionInByteSequence());
			double value = param.longToValue(longRepres);
			values.put(param.getID(), value);
		}
		return new ParameterChangeEvent(timestamp, values);
	}

	private static String parseStringMessage(byte[] line) {
		// Decodes the whole rest of the line, whatever it holds, as UTF-8.
		return new String(line, CONTENT_OFFSET, line.length-CONTENT_OFFSET, Charset.forName("UTF-8"));
	}

	/**
	 * Returns the latest event strictly before hwTime. It returns null when hwTime is outside the
	 * first data row's span or no earlier event exists. Because the loop stops at the first event
	 * at or after hwTime, the events are expected in ascending time order.
	 */
	public ParameterChangeEvent getParameterChangeEvent(long hwTime) {
		if(!contains(hwTime))
			return null;
		ParameterChangeEvent lastParamChangeEvent = null;
		for (ParameterChangeEvent paramChangeEvent : paramChangeEvents) {
			if (paramChangeEvent.getHardwareTimestamp() >= hwTime)
				break;
			lastParamChangeEvent = paramChangeEvent;
		}
		return lastParamChangeEvent;
	}

	public List<ErrorMessage> getErrorMessages() {
		return errorMessages;
	}

	public DataRow[] getDataRows() {
		return dataRows;
	}

	public String getSystemInfo() {
		return systemInfo;
	}

	private boolean contains(long hwTime) {
		return dataRows[0].contains((int)hwTime);
	}

	/**
	 * This body keeps what lies before hwTime; the returned body holds the rest and shares this
	 * body's system info text.
	 */
	public CompactBody truncate(long hwTime) {
		DataRow[] dataRowRemainders = new DataRow[dataRows.length];
		for(int i = 0; i < dataRows.length; i++)
			dataRowRemainders[i] = dataRows[i].truncate((int)hwTime);
		Vector<ErrorMessage> msgRemainders = new Vector<ErrorMessage>();
		for(int i = 0; i < errorMessages.size(); i++) {
			ErrorMessage msg = errorMessages.get(i);
			if (msg.getHardwareTimestamp() >= hwTime) {
				// After a removal the index steps back, so the element shifted into slot i is
				// checked next.
				errorMessages.remove(i);
				i--;
				msgRemainders.add(msg);
			}
		}
		Vector<ParameterChangeEvent> eventRemainders = new Vector<ParameterChangeEvent>();
		for(int i = 0; i < paramChangeEvents.size(); i++) {
			ParameterChangeEvent event = paramChangeEvents.get(i);
			if (event.getHardwareTimestamp() >= hwTime) {
				paramChangeEvents.remove(i);
				i--;
				eventRemainders.add(event);
			}
		}
		return new CompactBody(dataRowRemainders, msgRemainders, eventRemainders, this.systemInfo);
	}

	/**
	 * Events and messages are concatenated. Data rows are paired by index, checked by type, and
	 * joined by DataRow.append, which drops overlapping points.
	 */
	public void append(CompactBody other) {
		this.paramChangeEvents.addAll(other.paramChangeEvents);
		this.errorMessages.addAll(other.errorMessages);
		for (int i = 0; i < dataRows.length; i++) {
			if (!dataRows[i].getType().equals(other.dataRows[i].getType()))
				throw new RuntimeException("Assumption of equal data row ordering proved to be wrong");
			dataRows[i].append(other.dataRows[i]);
		}
	}
}
