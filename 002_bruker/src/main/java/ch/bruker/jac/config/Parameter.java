package ch.bruker.jac.config;

import ch.bruker.jac.JacUtil;
import ch.bruker.util.BSyncUtil;
import ch.bruker.util.BUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Base class of all parameters of the JAC: a value with a name, a displayed name, a unit, a format,
 * an access level, a storage class and the information how it is logged.
 * <p>
 * Non-volatile parameters are stored in one file each, named after the parameter, in the internal
 * flash ({@link JacUtil#JAC_PARAM_FLASH_PATH}) and, while a USB stick is connected, on the stick
 * ({@link JacUtil#JAC_PARAM_USB_FLASH_PATH}). A file holds the record the parameter writes with
 * {@link #appendToStream(OutputStream)}: an ASCII tag and the value.
 */
public abstract class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Who may write the parameter. The value is the code sent to the clients.
	 */
	public enum ParameterAccessLevel {
		/** every user */
		PAR_PUBLIC(0),
		/** service users and developers */
		PAR_PROTECTED(1),
		/** developers */
		PAR_PRIVATE(2),
		/** nobody */
		PAR_READ_ONLY(3);

		public final int value;

		ParameterAccessLevel(int value) {
			this.value = value;
		}

		/**
		 * @return the level with the given code, null if there is none
		 */
		public static ParameterAccessLevel getLevel(int value) {
			for (ParameterAccessLevel level : values()) {
				if (level.value == value) {
					return level;
				}
			}
			return null;
		}
	}

	public enum ParameterStorageClass {
		/** not stored */
		VOLATILE,
		/** stored in the flash and on the USB stick, loaded at start-up */
		NON_VOLATILE,
		/** stored like NON_VOLATILE, but loaded when the parameter is registered */
		EARLY_LOADED_NON_VOLATILE,
		/** computed from other objects, not stored */
		DERIVED
	}

	public enum ParameterLogType {
		NOT_LOGGED,
		PERIODICALLY_LOGGED,
		EVENT_LOGGED
	}

	public enum ParameterType {
		BOOL_PARAMETER,
		INT_PARAMETER,
		FLOAT_PARAMETER,
		DOUBLE_PARAMETER,
		STRING_PARAMETER,
		BYTE_ARRAY_PARAMETER
	}

	public enum ParameterFileLocation {
		FLASH,
		USBSTICK
	}

	/**
	 * A group of the GUI and the position of a parameter in it.
	 */
	public interface GuiGroupDefinition {
		String getGroupName();

		int getPosition();
	}

	public enum IsDefaultSelected {
		YES,
		NO
	}

	/** The file whose presence tells that a USB stick is connected. */
	static final File USB_CONNECTED_FILE = new File(JacUtil.JAC_USB_FLASH_PATH + "usbconnected");

	/** Set by the {@link Configuration}: parameters are written to the flash only while this is true. */
	static volatile boolean flashWritingEnabled = false;

	private String name = "";
	private String displayedName = "";
	private String unit = "";
	protected String format;
	private final ParameterType type;
	private final ParameterStorageClass storageClass;
	private ParameterAccessLevel accessLevel;
	private final ParameterAccessLevel originalAccessLevel;

	private String logGroup = null;
	private int logGroupPosition = 0;
	private ParameterLogType logType = ParameterLogType.NOT_LOGGED;
	private boolean defaultSelectedOnGui = false;
	private Color guiColor = null;

	/** Set by the subclasses when their value changed, cleared by {@link #clearChange()}. */
	protected boolean hasChangedValue = false;

	/** The changed values not yet logged; exists only while the parameter is event logged. */
	protected Queue<Object> eventLogQueue = null;

	protected Parameter(ParameterType type, ParameterStorageClass storageClass, String format,
			ParameterAccessLevel accessLevel) {
		this.type = type;
		this.storageClass = storageClass;
		this.format = format;
		this.accessLevel = accessLevel;
		this.originalAccessLevel = accessLevel;
	}

	/**
	 * Registers this parameter under its name.
	 */
	public Parameter addto(Configuration config) {
		config.addParameter(getName(), this);
		return this;
	}

	// ---------------------------------------------------------------- identity

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized String getDisplayedName() {
		return displayedName;
	}

	public synchronized void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	public synchronized void setDisplayedNameAndUnit(String displayedName, String unit) {
		this.displayedName = displayedName;
		this.unit = unit;
	}

	public synchronized String getUnit() {
		return unit;
	}

	public synchronized String getFormat() {
		return format;
	}

	public ParameterType getType() {
		return type;
	}

	public ParameterStorageClass getStorageClass() {
		return storageClass;
	}

	public synchronized void setGuiColor(Color guiColor) {
		this.guiColor = guiColor;
	}

	public boolean isBoolParameter() { return false; }
	public boolean isIntParameter() { return false; }
	public boolean isFloatParameter() { return false; }
	public boolean isDoubleParameter() { return false; }
	public boolean isStringParameter() { return false; }
	public boolean isEnumParameter() { return false; }
	public boolean isByteArrayParameter() { return false; }

	// ---------------------------------------------------------------- access

	public synchronized ParameterAccessLevel getAccessLevel() {
		return accessLevel;
	}

	/**
	 * Opens the parameter to developers, whatever its access level is.
	 */
	public synchronized void privateAccess() {
		accessLevel = ParameterAccessLevel.PAR_PRIVATE;
	}

	public synchronized void restoreOriginalAccessLevel() {
		accessLevel = originalAccessLevel;
	}

	// ---------------------------------------------------------------- logging

	/**
	 * Logs the parameter periodically in the given group at the given position.
	 */
	public synchronized void setLogHeaderInfo(String logGroup, int positionInGroup) {
		setLogHeaderInfo(logGroup, positionInGroup, ParameterLogType.PERIODICALLY_LOGGED);
	}

	public synchronized void setLogHeaderInfo(String logGroup, int positionInGroup, ParameterLogType logType) {
		this.logGroup = logGroup;
		this.logGroupPosition = positionInGroup;
		setLogType(logType);
	}

	/**
	 * Logs the parameter periodically in the group of the constant's enum (its static getGroupName())
	 * at the constant's position.
	 */
	public synchronized void setLogHeaderInfo(Enum<?> groupConstant) {
		setLogHeaderInfo(groupConstant, ParameterLogType.PERIODICALLY_LOGGED);
	}

	public synchronized void setLogHeaderInfo(Enum<?> groupConstant, ParameterLogType logType) {
		String group;
		try {
			group = (String) groupConstant.getDeclaringClass().getMethod("getGroupName").invoke(null);
		} catch (Exception e) {
			group = groupConstant.getDeclaringClass().getSimpleName();
		}
		setLogHeaderInfo(group, groupConstant.ordinal(), logType);
	}

	public synchronized void setLogHeaderInfo(GuiGroupDefinition guiGroupDefinition, IsDefaultSelected isDefaultSelected) {
		setLogHeaderInfo(guiGroupDefinition.getGroupName(), guiGroupDefinition.getPosition());
		setDefaultSelectedOnGui(isDefaultSelected == IsDefaultSelected.YES);
	}

	public synchronized String getLogGroup() {
		return logGroup;
	}

	public synchronized int getLogGroupPosition() {
		return logGroupPosition;
	}

	public synchronized ParameterLogType getLogType() {
		return logType;
	}

	/**
	 * An event logged parameter queues each changed value until the logger polls it.
	 */
	public synchronized void setLogType(ParameterLogType logType) {
		this.logType = logType;
		if (logType == ParameterLogType.EVENT_LOGGED) {
			if (eventLogQueue == null) {
				eventLogQueue = new LinkedList<Object>();
			}
		} else {
			eventLogQueue = null;
		}
	}

	public synchronized int getEventLogQueueSize() {
		return eventLogQueue == null ? 0 : eventLogQueue.size();
	}

	public synchronized boolean isDefaultSelectedOnGui() {
		return defaultSelectedOnGui;
	}

	public synchronized void setDefaultSelectedOnGui(boolean defaultSelectedOnGui) {
		this.defaultSelectedOnGui = defaultSelectedOnGui;
	}

	// ---------------------------------------------------------------- change flag

	public synchronized boolean hasChangedValue() {
		return hasChangedValue;
	}

	public synchronized void clearChange() {
		hasChangedValue = false;
	}

	// ---------------------------------------------------------------- value handling of the subclasses

	/**
	 * Applies the value to the objects that depend on it.
	 */
	public abstract JacPublicDefinitions.ConfigurationError updateRelatedObjects();

	/**
	 * Goes back to the value before the last change.
	 */
	public abstract boolean revert();

	protected abstract boolean usbStickFileIsUpToDate();

	protected abstract void setUsbStickFileIsUpToDate();

	protected abstract boolean internalFlashFileIsUpToDate();

	protected abstract void setInternalFlashFileIsUpToDate();

	/**
	 * Remembers the value stored in the internal flash file, read from its stream.
	 */
	protected abstract void setInternalFlashFileIsUpToDate(FileInputStream fis);

	/**
	 * Writes the value's record.
	 */
	protected abstract void appendToStream(OutputStream os) throws Exception;

	/**
	 * Reads the value from a record written by {@link #appendToStream(OutputStream)}.
	 */
	protected abstract void retrieveFromStream(InputStream is) throws Exception;

	/**
	 * Appends " = " and the value, as the error and debug logs show it.
	 */
	public abstract void appendToLogString(StringBuffer logString);

	/**
	 * @return the bit length of (step count + 3), at most 32: the bits that log a value of the range
	 * with its step size, as DoubleParameter computes them
	 */
	protected static int calculateNumLogBits(double min, double max, double stepSize) {
		long tmp = Math.round((max - min) / stepSize) + 3;
		for (int i = 0; i < 64; i++) {
			if (tmp >> i == 0) {
				return Math.min(i, 32);
			}
		}
		return 32;
	}

	// ---------------------------------------------------------------- persistence

	protected final boolean isNonVolatile() {
		return storageClass == ParameterStorageClass.NON_VOLATILE
				|| storageClass == ParameterStorageClass.EARLY_LOADED_NON_VOLATILE;
	}

	static boolean isUsbStickConnected() {
		return USB_CONNECTED_FILE.exists();
	}

	protected final File getFile(ParameterFileLocation location) {
		String path = location == ParameterFileLocation.FLASH ? JacUtil.JAC_PARAM_FLASH_PATH : JacUtil.JAC_PARAM_USB_FLASH_PATH;
		return new File(path + getName());
	}

	/**
	 * Stores a non-volatile parameter whose files are not up to date, when flash writing is enabled.
	 */
	public synchronized void conditionalSaveToFile() throws Exception {
		if (!isNonVolatile() || !flashWritingEnabled) {
			return;
		}
		if (!internalFlashFileIsUpToDate()) {
			saveToInternalFlashFile();
		}
		if (isUsbStickConnected() && !usbStickFileIsUpToDate()) {
			saveToUsbStickFlashFile();
		}
	}

	protected synchronized void saveToInternalFlashFile() throws Exception {
		writeFile(getFile(ParameterFileLocation.FLASH));
		setInternalFlashFileIsUpToDate();
		BSyncUtil.flashFileWritten();
	}

	protected synchronized void saveToUsbStickFlashFile() throws Exception {
		if (isUsbStickConnected()) {
			writeFile(getFile(ParameterFileLocation.USBSTICK));
			setUsbStickFileIsUpToDate();
		}
	}

	private void writeFile(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			appendToStream(os);
		}
	}

	/**
	 * Writes the checksum file beside the parameter's file, "&lt;file&gt;.sha256", holding the line that
	 * sha256sum prints for it: the SHA-256 in hex, two blanks and the file's absolute path.
	 */
	protected synchronized void createSha256SumFile(ParameterFileLocation location) throws Exception {
		File file = getFile(location);
		if (!file.exists()) {
			return;
		}
		String line;
		if (BUtil.isWindows) {
			line = "sha256 ok";
		} else {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream is = new FileInputStream(file)) {
				digest.update(is.readAllBytes());
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			line = hex + "  " + file.getAbsolutePath() + "\n";
		}
		try (OutputStream os = new FileOutputStream(file.getAbsolutePath() + ".sha256")) {
			os.write(line.getBytes(StandardCharsets.UTF_8));
		}
		if (location == ParameterFileLocation.FLASH) {
			BSyncUtil.flashFileWritten();
		}
	}

	/**
	 * Loads the value of a non-volatile parameter from the USB stick when one is connected and holds
	 * its file, else from the internal flash, and applies it.
	 *
	 * @return true if a file was read
	 */
	synchronized boolean loadFromFile() {
		File flashFile = getFile(ParameterFileLocation.FLASH);
		File usbFile = getFile(ParameterFileLocation.USBSTICK);
		File file = isUsbStickConnected() && usbFile.exists() ? usbFile : flashFile;
		if (!file.exists()) {
			return false;
		}
		try (FileInputStream is = new FileInputStream(file)) {
			retrieveFromStream(is);
		} catch (Exception e) {
			BUtil.println(getName() + ": error while reading " + file);
			e.printStackTrace();
			return false;
		}
		if (file == usbFile) {
			setUsbStickFileIsUpToDate();
		}
		if (flashFile.exists()) {
			try (FileInputStream is = new FileInputStream(flashFile)) {
				setInternalFlashFileIsUpToDate(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateRelatedObjects();
		return true;
	}

	// ---------------------------------------------------------------- stream readers

	private static void readTag(InputStream is, String tag) throws IOException {
		byte[] read = is.readNBytes(tag.length());
		if (!tag.equals(new String(read, StandardCharsets.US_ASCII))) {
			throw new IOException("record does not start with " + tag);
		}
	}

	private static byte[] readBytes(InputStream is, int length) throws IOException {
		byte[] bytes = is.readNBytes(length);
		if (bytes.length != length) {
			throw new IOException("record too short");
		}
		return bytes;
	}

	/**
	 * Reads the decimal length that ends with ':'.
	 */
	private static int readLength(InputStream is) throws IOException {
		ByteArrayOutputStream digits = new ByteArrayOutputStream();
		for (int c = is.read(); c != ':'; c = is.read()) {
			if (c < '0' || c > '9') {
				throw new IOException("bad length in record");
			}
			digits.write(c);
		}
		return Integer.parseInt(digits.toString(StandardCharsets.US_ASCII));
	}

	protected static long readNumber(InputStream is, String tag, int length) throws IOException {
		readTag(is, tag);
		long value = 0;
		for (byte b : readBytes(is, length)) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	protected static boolean readBooleanValue(InputStream is) throws IOException {
		readTag(is, "Bool:");
		return readBytes(is, 1)[0] != 0;
	}

	protected static long readLongValue(InputStream is) throws IOException {
		return readNumber(is, "Int:", 8);
	}

	protected static double readDoubleValue(InputStream is) throws IOException {
		return Double.longBitsToDouble(readNumber(is, "Double:", 8));
	}

	/**
	 * Reads "String:&lt;length&gt;:&lt;text&gt;", the length counting the characters of the text.
	 */
	protected static String readStringValue(InputStream is) throws IOException {
		readTag(is, "String:");
		int length = readLength(is);
		String text = new String(is.readAllBytes());
		if (text.length() < length) {
			throw new IOException("record too short");
		}
		return text.substring(0, length);
	}

	protected static byte[] readByteArrayValue(InputStream is) throws IOException {
		readTag(is, "Binary:");
		return readBytes(is, readLength(is));
	}
}
