package ch.bruker.jac.logger;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.logic.BTimer;
import ch.bruker.util.BConversion;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BSyncUtil;
import ch.bruker.util.BUtil;
import ch.bruker.util.CancelableTimerTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;

/**  
 * Class that logs the values of system parameters and log/error messages into binary log files.
 * An XML header describing the logged parameters is stored next to the current data file.
 * 
 * Periodical logging: Writes line(s) of raw data in binary form into the cur log file. To minimize log file size,
 * beginning with an absolute log line, mostly relative data lines are stored (where each value is XORed with
 * the value of the previous line). 
 * Event based logging: Event based parameters are stored in one or more lines with the same timestamp.
 * 
 * Error and system info messages are stored as UTF-8 strings in dedicated log lines.
 * 
 * When the logger is closed and output is enabled, the current data file is zipped together with the 
 * XML header file into the permanent output folder specified on object construction, and the timing 
 * info file is copied there as well.
 * 
 * A running copy of the logged data is kept in two rotating live files, which are switched every
 * {@link #LIVE_LOG_ROTATION_INTERVAL} milliseconds.
 * 
 * Logged message format:
 * byte 0: Line type id (possible values see below: ABSOLUTE_DATA_ROW, ERROR_MESSAGE_BEGIN, ...)
 * byte 1-4: System time (hardware time, 4 byte) 
 * byte 5-end: Line content
 * 
 */
public class DataLogger {

	// Name of file with timing reference information
	public static final String TIME_REFS_FILE_NAME = "time_refs.bin";

	/** Files used to tap into the most recent logging output for live display */
	public static final String LIVE_DATA_FILE1_NAME = "Live1.bin";
	public static final String LIVE_DATA_FILE2_NAME = "Live2.bin";
	
	/** Flag file. Presence indicates that permanent logging output is enabled */
	public static final String PERM_FLAG_FILE_NAME = "PermanentLoggingActive";
	
	/** Name of the boot flag file. */
	public static final String BOOT_FLAG_FILE_NAME = "Boot";

	/** Header file for current logfile */
	public static final String CURRENT_HEADER_FILE_NAME = "Current.xml";
	
	/** Data file for current logfile */
	public static final String CURRENT_DATA_FILE_NAME = "Current.bin";

	/** Line type: Offset in a log line of the byte for the line type */
	public static final int LINETYPE_OFFSET = 0;
	
	/** First offset in a log line of the bytes for the system time (timestamps) */
	public static final int TIMESTAMP_OFFSET = LINETYPE_OFFSET + 1;
	
	/**
	 * Timestamps occupy bytes 1 to 4, so line content starts at CONTENT_OFFSET = 0 + 1 + 4 = 5.
	 */
	public static final int TIMESTAMP_LENGTH = 4;

	/** Line content: offset in a log line of the bytes that make up the content */
	public static final int CONTENT_OFFSET = TIMESTAMP_OFFSET + TIMESTAMP_LENGTH;
	
	/** Time reference file: First offset of GMT reference (unixtime aka Java time system time) */
	public static final int GMT_OFFSET = 5;
	/**
	 * GMT_OFFSET equals CONTENT_OFFSET, so GMT bytes follow type and timestamp directly; the time
	 * zone starts at 5 + 8 = 13 and ends at 13 + 32 = 45, inside the 48-byte time reference line.
	 */
	public static final int GMT_LENGTH = 8;
	
	/** Time reference file: First offset of time zone info */
	public static final int TIMEZONE_OFFSET = GMT_OFFSET + GMT_LENGTH;
	public static final int TIMEZONE_LENGTH = 32;
	
	// Types of logged lines
	public static final byte ABSOLUTE_DATA_ROW = 0x00;
	/**
	 * These values are written into every log line, so changing one changes how already stored
	 * files are interpreted.
	 */
	public static final byte RELATIVE_DATA_ROW = 0x01;
	public static final byte EVENT_BASED_DATA_ROW = 0x10;
	public static final byte EVENT_BASED_DATA_ROW_CONT = 0x11;
	public static final byte SYSTEM_INFO_BEGIN = (byte) 0xD0;
	public static final byte SYSTEM_INFO_CONT = (byte) 0xD1;
	public static final byte ERROR_MESSAGE_BEGIN = (byte) 0xE0;
	public static final byte ERROR_MESSAGE_CONT = (byte) 0xE1;
	public static final byte EVENT = (byte) 0xF0;
	public static final byte TIME_REFERENCE = (byte) 0xFF;
	
	/** Event codes used in the first content byte of lines of type {@link #EVENT}. */
	public static final byte SHUTDOWN_EVENT = 1;
	public static final byte STARTUP_EVENT = 2;
	
	/** The length of a line in the time reference file (including padding). */
	public static final int TIME_REFS_LINE_LENGTH = 48;
	
	/** The time interval (in milliseconds) after which the live log data is rotated. */
	public static final int LIVE_LOG_ROTATION_INTERVAL = 30000;

	/* Directory for the permanent logging output (zipped logs and timing info) */
	private final File permOutputDirectory;

	// XML header
	private final XmlHeader xmlHeader;

	/* Header file for current dataset */
	private final File curLogHeaderFile;

	/* Data file for current dataset */
	private final File curLogDataFile;

	/* 2 rotating files holding most recent logging output for live display */
	private final File liveLogFile1, liveLogFile2;
	
	private final File permFlagFile;

	private final File timingFile;

	private final File permTimingFile;

	private OutputStream curLogOutputStream;

	/** Output stream for live data logging. */
	private OutputStream liveLogOutputStream;

	/** Output stream for time reference file */
	private OutputStream timeRefsOutputStream;

	/** true, if live log file 1 is currently active (otherwise log file 2) */
	private volatile boolean isLiveLog1Active;
	
	/** Timer that is responsible for rotating the live logs regularly. */
	private Timer liveLogRotationTimer;
	private CancelableTimerTask liveLogRotationTimerTask;
	
	/** Timestamp of first data line in this logging section. -1 if not set. */
	private long firstTimestamp = -1L;

	/** Timestamp of last data line in this logging section. -1 if not set. */
	private long lastTimestamp = -1L;

	/* If set, then data is output into the flash, otherwise JAC is just idle there. */
	private boolean outputEnabled = false;
	
	/** Every n'th periodical data line is stored in absolute mode */
	private static final int ABSOLUTE_DATA_INTERVAL = 200000;

	/** counter used to distinguish between relative and absolute data rows (every nth row) */
	private int relativeDataCounter;

	/** A storage for the last logged data for correct relative encoding (only used for logging periodical/dense data)
	 * (each entry contains one LoggedParam, value pair (long-representation) */
	private TreeMap<AbstractLoggedParam, Long> lastLogLineData = new TreeMap<AbstractLoggedParam, Long>();

	/**
	 * Creates a data logger object.
	 * @param permOutputDirectory the permanent output directory, where zipped log files and the timing info are stored. 
	 * If its timing info file exists and the temporary one does not, it is copied to the temporary directory.
	 * @param tempOutputDirectory the current data log directory
	 * @param xmlHeader the xml header for the data logger
	 * @param timeRef the time reference to the current OS/hardware times
	 */
	public DataLogger(File permOutputDirectory, File tempOutputDirectory, XmlHeader xmlHeader, TimeReference timeRef) throws IOException {
		this.permOutputDirectory = permOutputDirectory;
		this.xmlHeader = xmlHeader;

		tempOutputDirectory.mkdirs();
		timingFile = new File(tempOutputDirectory, TIME_REFS_FILE_NAME);
		permTimingFile = new File(permOutputDirectory, TIME_REFS_FILE_NAME);
		// Restoring must precede the corruption check and the opening of the append stream, so
		// both work on the restored history.
		if (!timingFile.exists() && permTimingFile.exists()) {
			BFileUtil.copyFile(permTimingFile, timingFile);	// If cur logging data have been lost, restore the most recent log section timing info.
		}
		timingCorruptionCheck(timingFile, timeRef.getHwTimeReference());
		// Append mode keeps earlier time references and events across logging periods.
		timeRefsOutputStream = new FileOutputStream(timingFile, true);
		// Each construction begins a new period with a STARTUP_EVENT line in the timing file.
		logStartOfLoggingPeriod(timeRef.getHwTimeReference());

		curLogHeaderFile = new File(tempOutputDirectory, CURRENT_HEADER_FILE_NAME);
		xmlHeader.store(new BufferedOutputStream(new FileOutputStream(curLogHeaderFile)));

		curLogDataFile = new File(tempOutputDirectory, CURRENT_DATA_FILE_NAME);
		// A leftover data file is discarded; reopen() appends, so otherwise its old lines would
		// precede the new ones.
		curLogDataFile.delete();
		liveLogFile1 = new File(tempOutputDirectory, LIVE_DATA_FILE1_NAME);
		liveLogFile2 = new File(tempOutputDirectory, LIVE_DATA_FILE2_NAME);
		permFlagFile = new File(tempOutputDirectory, PERM_FLAG_FILE_NAME);
		liveLogFile1.delete();
		liveLogFile2.delete();
		// Output starts disabled, so the flag file is absent until enableOutput() recreates it.
		permFlagFile.delete();

		reopen(timeRef);
	}

	@Override
	protected void finalize() throws Throwable {
		timeRefsOutputStream.close();
		super.finalize();
	}

	/**
	 * Reopen the output stream.
	 * @param timeRef the time reference to the current OS/hardware times
	 */
	public synchronized void reopen(TimeReference timeRef) throws IOException {
		// Append mode: a second reopen() adds to the same data file instead of truncating it.
		curLogOutputStream = new FileOutputStream(curLogDataFile, true);
		// Open the non-active log file and make it active
		liveLogOutputStream = new FileOutputStream(isLiveLog1Active ? liveLogFile2 : liveLogFile1);
		// With isLiveLog1Active initially false, the first call opens Live1.bin and marks it
		// active; each later reopen or rotation alternates.
		isLiveLog1Active = !isLiveLog1Active;
		// Reset so the first periodical line in the (re)opened files is absolute and decodable on
		// its own.
		relativeDataCounter = 0;
		logTimeReference(timeRef);

		// Created once per open period; close() sets the timer to null so the next reopen() starts
		// a new one. First rotation after 30000 ms, then every 30000 ms.
		if (liveLogRotationTimer == null) {
			// create and start a timer task responsible for rotating live logs in regular interval
			liveLogRotationTimer = new BTimer("Live log rotation timer", true);
			liveLogRotationTimerTask = new CancelableTimerTask(new Runnable() {
				@Override
				public void run() {
					rotateLiveLogs();
				}
			}, this);
			liveLogRotationTimer.schedule(liveLogRotationTimerTask, LIVE_LOG_ROTATION_INTERVAL, LIVE_LOG_ROTATION_INTERVAL);
		}
	}

	/**
	 * Close all output streams and do the zipping if the output is enabled.
	 * @param endTimeRef the time reference to the end OS/hardware times
	 */
	public synchronized void close(TimeReference endTimeRef) throws IOException {
		// Goes to the timing file, which stays open after this method.
		logTimeReference(endTimeRef);

		// stop the live log rotation timer
		liveLogRotationTimerTask.cancel();
		// Stopped before the live stream is closed, so no pending rotation runs on a closed or
		// null stream.
		liveLogRotationTimer.cancel();
		liveLogRotationTimer = null;

		liveLogOutputStream.close();
		liveLogOutputStream = null;

		// Must be closed before zipping so every written line is in the archive.
		curLogOutputStream.close();
		curLogOutputStream = null;
		try {
			zipCurLogToFlash();
			copyTimingInfoToFlash();
		} finally {
			// signal the flash write even if anything above goes wrong
			BSyncUtil.flashFileWritten();
		}
		// Reached only if zipping and copying did not throw; the file is deleted also when output
		// is disabled, in which case its lines are kept nowhere.
		curLogDataFile.delete();

		// Reset so the next period's archive name starts at its own first data line.
		firstTimestamp = -1;
	}

	/** Creates the final logfile from the current data and header files into the specified 
	 * permanent output directory in flash memory. */
	private void zipCurLogToFlash() throws IOException {
		if (!outputEnabled) {
			BUtil.println("Warning: Cannot zip current log, because writing to the flash is not allowed.");
			return;
		}
		// The archive is written under a .tmp name and renamed to .zip once complete, so a file
		// ending in .zip is never partial.
		final String TEMP_FILE_ENDING = ".tmp";
		String filename = ParameterLogger.buildFilename(firstTimestamp, lastTimestamp, TEMP_FILE_ENDING);

		File zipFile = new File(permOutputDirectory, filename);
		zipFile.createNewFile();

		// zip logfile + header into temporary location and rename
		BFileUtil.zipFiles(zipFile, new File[] {curLogHeaderFile, curLogDataFile}, new String[] {"Header.xml", "Data.bin"});
		// Strips the 4-character ".tmp" ending, e.g. "X.tmp" becomes "X.zip".
		String renamedName = filename.substring(0, filename.length() - TEMP_FILE_ENDING.length()) + ".zip";
		if (!zipFile.renameTo(new File(permOutputDirectory, renamedName))) {
			Configuration.errorLog("Writing log to JAC USB stick failed. USB memory may be corrupted.");
		}
	}

	/** Copies the timing info file to the flash. */
	private void copyTimingInfoToFlash() throws IOException {
		if (!outputEnabled) {
			BUtil.println("Warning: Cannot copy timing info file, because writing to the flash is not allowed.");
			return;
		}
		// Closed during the copy and reopened in append mode afterwards.
		timeRefsOutputStream.close();
		try {
			BFileUtil.copyFile(timingFile, permTimingFile);
		} catch (IOException e) {
			Configuration.errorLog("Writing to JAC USB stick failed. USB memory may be corrupted.");
			throw e;
		} finally {
			timeRefsOutputStream = new FileOutputStream(timingFile, true);
		}
	}

	/** Enables the output to the flash. */
	public synchronized void enableOutput() {
		// Repeated calls do nothing; the flag file on disk mirrors outputEnabled.
		if (outputEnabled) return;
		BUtil.println("Enabling logging output");
		permOutputDirectory.mkdirs();
		outputEnabled = true;
		try {
			permFlagFile.createNewFile();
		} catch (IOException ioe) {
			BUtil.println("Warning: DataLogger could not generate flag file");
		}
	}

	/** Disables the output to the flash. */
	public synchronized void disableOutput() {
		if (!outputEnabled) return;
		BUtil.println("Disabling logging output");
		permFlagFile.delete();
		outputEnabled = false;
	}

	/** Returns true if output to the flash is enabled. */
	public synchronized boolean isOutputEnabled() {
		return outputEnabled;
	}

	/**
	 * @return the total size of all tmp files.
	 */
	public synchronized long getLogfileSize() {
		// File.length() returns 0 for a missing file, so deleted files add nothing.
		return curLogHeaderFile.length() + curLogDataFile.length() +
				liveLogFile1.length() + liveLogFile2.length() + timingFile.length();
	}

	/**
	 * Rotates the live log files: closes the active one and recreates the other one, 
	 * which then becomes the active file.
	 */
	public synchronized void rotateLiveLogs() {
		// The old live file keeps its content; the other one is truncated by the non-append stream
		// and becomes active, so each live file holds at most about one rotation interval.
		try {
			OutputStream previousStream = liveLogOutputStream;
			// Recreate the non-active live log file
			liveLogOutputStream = new FileOutputStream(isLiveLog1Active ? liveLogFile2 : liveLogFile1);
			// Change active file and reset counting of logged periodical lines.
			isLiveLog1Active = !isLiveLog1Active;
			// Reset so the new live file starts with an absolute line; its relative lines would
			// otherwise depend on a file already closed.
			relativeDataCounter = 0;
			previousStream.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Logs the contents of the given map keyed by parameters, which are described by the XML header. Used
	 * for logging periodical/densely logged parameter values.
	 * @param hwTime the hardware time to log
	 * @param paramValues a map of AbstractLoggedParam
	 */
	public synchronized void logPeriodicalData(long hwTime, TreeMap<AbstractLoggedParam, Double> paramValues) throws IOException {
		if (curLogOutputStream == null) {
			throw new IOException("Output stream not opened.");
		}
		// The first line of a file as well as every n'th line thereafter is stored in absolute mode.
		boolean isRelativeLogLine = (relativeDataCounter % ABSOLUTE_DATA_INTERVAL) != 0;
		// Counter 0 gives an absolute line, 1 to 199999 relative, 200000 absolute again; it is
		// also reset on reopen and rotation.
		relativeDataCounter++;

		// Only the content part, e.g. a line length of 25 gives 20 content bytes after the 5
		// header bytes.
		byte[] buffer = new byte[xmlHeader.getLoglineLength() - CONTENT_OFFSET];

		// store data in buffer
		for (AbstractLoggedParam param : paramValues.keySet()) {
			double value = paramValues.get(param);
			long longRepres = param.valueToLong(value);
			long longToStore = longRepres;
			if (isRelativeLogLine) {
				// Stores the XOR with the previous raw value, e.g. 0x2A after 0x28 is stored as
				// 0x02. Each parameter needs a previous value; a missing entry unboxes null and
				// throws NullPointerException.
				longToStore ^= lastLogLineData.get(param);
			}
			// The raw value is kept, not the XOR result, so the next relative line is based on the
			// real value.
			lastLogLineData.put(param, longRepres);
			byte[] bytes = BConversion.longToByteArray(longToStore, param.getByteSize());
			for (int j=0; j<bytes.length; j++) {
				// Positions count from the start of the whole line, so position 5 maps to
				// buffer[0]. OR-ing lets several parameters share a byte, e.g. booleans with
				// different bit masks.
				buffer[param.getPositionInByteSequence() + j - CONTENT_OFFSET] |= bytes[j];
			}
		}

		// log the data
		if (firstTimestamp == -1) { // -1 means not set yet
			// firstTimestamp and lastTimestamp name the archive built in close().
			firstTimestamp = hwTime;
		}
		lastTimestamp = hwTime;
		writeLine(hwTime, isRelativeLogLine ? RELATIVE_DATA_ROW : ABSOLUTE_DATA_ROW, buffer);
	}

	/**
	 * Logs the given event based data, i.e. one or more parameters which all have the same timestamp.
	 * If data is logged that exceeds the length of one log line, multiple continuation lines are 
	 * logged with the same time.
	 * @param hwTime the hardware time to log
	 * @param paramValues a map of AbstractLoggedParam
	 */
	public synchronized void logEventBasedData(final long hwTime, TreeMap<AbstractLoggedParam, Double> paramValues) throws IOException {
		if (curLogOutputStream == null) {
			throw new IOException("Output stream not opened.");
		}
		// An empty map still writes one all-zero EVENT_BASED_DATA_ROW line.
		int lineNr = 0;	// keeps track of the logging line to handle multi-line logging

		byte[] buffer = new byte[xmlHeader.getLoglineLength() - CONTENT_OFFSET];

		// store data in buffer
		for (AbstractLoggedParam param : paramValues.keySet()) {
			long valueToStore = param.valueToLong(paramValues.get(param));
			byte[] bytes = BConversion.longToByteArray(valueToStore, param.getByteSize());

			for (int j=0; j<bytes.length; j++) {
				int index = param.getPositionInByteSequence() + j - CONTENT_OFFSET;
				// Parameters arrive in ascending position (TreeMap order), so when an index passes
				// the end of the current line, that line is written and a continuation line
				// begins. E.g. with 20 content bytes, index 22 lands in byte 2 of the second line.
				while (index >= buffer.length * (lineNr + 1)) {
					// We are at the end of the buffer. Log the current line and fill the next buffer.
					writeLine(hwTime, lineNr == 0 ? EVENT_BASED_DATA_ROW : EVENT_BASED_DATA_ROW_CONT, buffer);
					buffer = new byte[xmlHeader.getLoglineLength() - CONTENT_OFFSET];
					lineNr++;
				}
				buffer[index % buffer.length] |= bytes[j];
			}
		}

		// log the data
		writeLine(hwTime, lineNr == 0 ? EVENT_BASED_DATA_ROW : EVENT_BASED_DATA_ROW_CONT, buffer);
	}

	/** Logs the given error string, in encoded form, in a corresponding data log line. */
	public void logError(long hwTime, String errorMsg) throws IOException {
		logString(hwTime, errorMsg, ERROR_MESSAGE_BEGIN, ERROR_MESSAGE_CONT);
	}

	/** Logs the given string as system info, in encoded form, in one or more data log line(s). */
	public void logSystemInfo(long hwTime, String systemInfo) throws IOException {
		logString(hwTime, systemInfo, SYSTEM_INFO_BEGIN, SYSTEM_INFO_CONT);
	}

	/** Uses the given log line types to log the provided string in encoded form. */
	private synchronized void logString(long hwTime, String text, byte lineTypeBegin, byte lineTypeCont) throws IOException {
		if (curLogOutputStream == null) throw new IOException("Output stream not openend");
		// Chunked by bytes, so a multi-byte UTF-8 character can be split; readers must join the
		// BEGIN line and its CONT lines before decoding.
		byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
		boolean firstLine = true;

		int contentLength = xmlHeader.getLoglineLength() - CONTENT_OFFSET;
		// An empty string writes no line. E.g. 45 bytes with 20 content bytes per line give chunks
		// at 0, 20 and 40, the last holding 5 bytes.
		for (int pos=0; pos<textBytes.length; pos+=contentLength) {
			// determine line type
			byte lineType = firstLine ?
					lineTypeBegin :
						lineTypeCont;

					// create array with log line with all blanks as default (the text may or may not fill the complete line)
					byte[] line = new byte[contentLength];
					// The unused tail is padded with spaces, not zeros, e.g. 15 trailing spaces in
					// the example above.
					Arrays.fill(line, (byte)' ');
					System.arraycopy(textBytes, pos, line, 0, Math.min(textBytes.length - pos, contentLength));						

					// write this next log line chunk
					writeLine(hwTime, lineType, line);
					firstLine = false;
		}
	}

	/** Writes a time reference information data line into the timing info file.
	 * @param reference the time reference that contains the hardware and GMT time reference */
	protected void logTimeReference(TimeReference reference) throws IOException {
		// Without a GMT reference nothing is written.
		if (reference == null || reference.getGmtReference() == null) {
			return;
		}
		// 48 - 5 = 43 content bytes; if the GMT and time zone bytes match GMT_LENGTH and
		// TIMEZONE_LENGTH (8 + 32), the last 3 stay zero.
		byte[] line = new byte[TIME_REFS_LINE_LENGTH - CONTENT_OFFSET]; // -HW_TIME, -lineType
		byte[] gmtBytes = reference.gmtToBytes();
		System.arraycopy(gmtBytes, 0, line, 0, gmtBytes.length);
		byte[] timeshiftBytes = reference.originalTimeZoneToBytes();
		System.arraycopy(timeshiftBytes, 0, line, gmtBytes.length, timeshiftBytes.length);
		// Written to the timing file only, with the reference's own hardware time as timestamp.
		writeLine(timeRefsOutputStream, reference.getHwTimeReference(), TIME_REFERENCE, line);
	}

	/** Writes an indication that the new logging period has started into the timing info file. */
	private void logStartOfLoggingPeriod(long hwTime) throws IOException {
		byte[] line = new byte[TIME_REFS_LINE_LENGTH - CONTENT_OFFSET];
		// Event lines keep the full 48-byte layout so the timing file can be read in fixed 48-byte
		// steps.
		line[0] = STARTUP_EVENT;
		writeLine(timeRefsOutputStream, hwTime, EVENT, line);
	}

	/** Writes an indication that the current logging period has ended into the timing info file. */
	private void logEndOfLoggingPeriod(long hwTime) throws IOException {
		byte[] line = new byte[TIME_REFS_LINE_LENGTH - CONTENT_OFFSET];
		line[0] = SHUTDOWN_EVENT;
		writeLine(timeRefsOutputStream, hwTime, EVENT, line);
	}

	/** Performs a sanity check of timings in the current timing refs file and the last written ZIP file 
	 * against the current hardware time. Only warnings are printed. */
	private void timingCorruptionCheck(File timeRefsFile, long currentHwTime) {
		// Check that file exists
		if (!timeRefsFile.exists()) return;

		// Check whether last ZIP file's hardware time is greater than the current one
		if (permOutputDirectory.exists()) {
			List<File> zipFiles = Arrays.asList(permOutputDirectory.listFiles(new ParameterLogger.SystemLogFilter()));
			// Sorted by path name; the last entry is taken as the latest archive.
			Collections.sort(zipFiles);
			if (zipFiles.size() > 0) {
				File lastZip = zipFiles.get(zipFiles.size() - 1);
				long lastZipHwTime = ParameterLogger.splitFilename(lastZip.getName(), false);
				// Only warns; construction continues whatever the result.
				if (lastZipHwTime > currentHwTime) {
					BUtil.println("Warning: Last ZIP file's hardware time is greater than current hardware time!");
				}
			}
		}

		// Check whether any logged time ref is greater than the current hardware time
		try (InputStream timeRefsInpStream = new FileInputStream(timeRefsFile)) {
			byte[] currentLine = new byte[TIME_REFS_LINE_LENGTH];
			// Reads fixed 48-byte lines and takes the hardware time from bytes 1 to 4 of each.
			while (BFileUtil.forceRead(timeRefsInpStream, currentLine) != -1) {
				long timestamp = BConversion.byteArrayToLong(currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
				if (timestamp > currentHwTime) {
					BUtil.println("Warning: Timing file contains hardware time greater than current hardware time!");
				}
			}
		} catch (IOException ioe) {
			BUtil.println("Warning: Could not check for corrupt timing file");
		}
	}

	/** Writes a log line of the given type and content to the specified output stream. */
	private static void writeLine(OutputStream os, long hwTime, byte lineType, byte[] line) throws IOException {
		os.write(lineType);
		byte[] timestamp = BConversion.longToByteArray(hwTime, TIMESTAMP_LENGTH);
		os.write(timestamp);
		os.write(line);
		// Flushed per line so the files hold every completed line even if close() is never
		// reached.
		os.flush();
	}

	/** Writes a log line of the given type and content to the current log and live data output streams. */
	private synchronized void writeLine(long hwTime, byte lineType, byte[] line) throws IOException {
		// Each line goes to both the data file and the active live file, so a live file mirrors
		// the data since its last rotation.
		writeLine(curLogOutputStream, hwTime, lineType, line);
		writeLine(liveLogOutputStream, hwTime, lineType, line);
	}
}
