/*
 * Holds shared constants and file helpers for the device firmware: its directory layout, firmware
 * namespaces and multicast ids. RAM, flash and USB paths are chosen once at class load, depending
 * on whether BUtil reports Windows. Several flash paths are mutable, and setFlashPath can prefix
 * them on Windows, so it must run before createPaths or any reader of them. getMspFirmwareDate
 * uses getFirmwareFiles to find the newest subsystem firmware file by the date in its name.
 */
package ch.bruker.jac;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.util.BUtil;

import java.io.File;
import java.util.Vector;

public class JacUtil {
	/**
	 * Each constant pairs a short firmware name with the multicast id its device advertiser uses;
	 * all five CMU variants share the same generic id.
	 */
	public static enum FirmwareNameSpace {
		JAC("jac", "JAC_JAC_DEVICE_ADVERTISER_SERVICE"),
		PCU("pcu", "JAC_PCU_DEVICE_ADVERTISER_SERVICE"),
		CMU_RS("cmu-rs", "JAC_DEVICE_ADVERTISER_SERVICE"),
		CMU_BNL("cmu-bnl", "JAC_DEVICE_ADVERTISER_SERVICE"),
		CMU_BHNL("cmu-bhnl", "JAC_DEVICE_ADVERTISER_SERVICE"),
		CMU_RZ("cmu-rz", "JAC_DEVICE_ADVERTISER_SERVICE"),
		CMU_CF("cmu-cf", "JAC_DEVICE_ADVERTISER_SERVICE"),
		LEVEL_SENSOR("levelsensor", "JAC_LEVELSENSOR_DEVICE_ADVERTISER_SERVICE"),
		ALPHA_POLARIZER("alpha", "JAC_ALPHA_DEVICE_ADVERTISER_SERVICE");
		
		public final String value;
		public final String specificMulticastIdentifier;
		private FirmwareNameSpace(String value, String specificMulticastIdentifier) {
			this.value = value;
			this.specificMulticastIdentifier = specificMulticastIdentifier;
		}
		
		public String getMulticastSpecificId() {
			return specificMulticastIdentifier;
		}
	}
	
	/**
	 * Every RAM temp path below is built by appending to this root, so they all change with the
	 * operating system check.
	 */
	public static final String JAC_RAM_TEMP_PATH					= BUtil.isWindows?"C:/TEMP/jac/tmp/":"/tmp/jac/app/";
	public static final String JAC_CLIENT_RAM_TEMP_PATH			= JAC_RAM_TEMP_PATH						+ "client/";
	public static final String JAC_CMD_RAM_TEMP_PATH				= JAC_RAM_TEMP_PATH						+ "cmd/";
	public static final String JAC_CMD_APP_TO_OS_RAM_TEMP_PATH	= JAC_CMD_RAM_TEMP_PATH				+ "app_to_os/";
	public static final String JAC_CMD_OS_TO_APP_RAM_TEMP_PATH	= JAC_CMD_RAM_TEMP_PATH				+ "os_to_app/";
	public static final String JAC_LIVELOG_RAM_TEMP_PATH			= JAC_RAM_TEMP_PATH						+ "livelog/";
	public static final String JAC_SYSOUT_DIR						= "/var/log/jac/";
	/**
	 * Not final, so other code may change the log file name at run time.
	 */
	public static		  String SYSOUT_FILENAME						= "jac.log";
	public static final String JAC_FIRMWARE_PATH					= BUtil.isWindows?"C:/TEMP/jac/tmp/firmware/":"/tmp/jac/firmware/";
	public static final String JAC_FLASH_PATH						= BUtil.isWindows?"C:/TEMP/jac/opt/flash/":"/opt/jac/flash/";
	public static final String JAC_PARAM_FLASH_PATH				= JAC_FLASH_PATH+"param/";
	public static		  String JAC_JAR_FLASH_PATH					= "/opt/jac/jar/";
	public static		  String JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH	= "/opt/jac/subsystem_firmware/";
	public static		  String JAC_SERVICE_GUI_FLASH_PATH			= "/opt/jac/user_software/servicegui/";
	public static		  String JAC_CURRENT_FIRMWARE_FLASH_PATH		= BUtil.isWindows?"current_firmware/":"/opt/jac/current_firmware/";
	public static		  String JAC_USER_MANUAL_FLASH_PATH			= "/opt/jac/docu/user_manual/";
	
	/**
	 * Prefixes the jar, subsystem firmware, service GUI and user manual paths with path, only on
	 * Windows. The startsWith check makes repeated calls harmless: with path "D:/x" the first call
	 * gives "D:/x/opt/jac/jar/", and a second call sees the prefix and does nothing.
	 */
	public static void setFlashPath(final String path) {
		if (BUtil.isWindows && !JAC_JAR_FLASH_PATH.startsWith(path))  {
			JAC_JAR_FLASH_PATH					= path+JAC_JAR_FLASH_PATH;
			JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH	= path+JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH;
			JAC_SERVICE_GUI_FLASH_PATH			= path+JAC_SERVICE_GUI_FLASH_PATH;
			JAC_USER_MANUAL_FLASH_PATH			= path+JAC_USER_MANUAL_FLASH_PATH; 
		}
	}
	public static			String SERVICE_TOOL_FILENAME		= "ServiceGui.jar";
	public static			String USER_MANUAL_FILENAME		= "UserManual.pdf";
	public static final String JAC_USB_FLASH_PATH		= BUtil.isWindows?"C:/TEMP/jac/usbflash/":"/media/jacUsb/";
	public static final String JAC_LOG_USB_FLASH_PATH	= JAC_USB_FLASH_PATH+"log/";
	public static final String JAC_PARAM_USB_FLASH_PATH	= JAC_USB_FLASH_PATH+"param/";
	public static final String JAC_CURRENT_FIRMWARE_USB_FLASH_PATH	= JAC_USB_FLASH_PATH+"current_firmware/";

	/**
	 * mkdirs also creates missing parents, so creating the app_to_os folder creates cmd as well; a
	 * folder that cannot be created is not reported, because mkdirs returns false rather than
	 * throwing.
	 */
	public static void createPaths() {
		try {
			new File(JAC_CLIENT_RAM_TEMP_PATH).mkdirs();
			new File(JAC_CMD_APP_TO_OS_RAM_TEMP_PATH).mkdirs();
			new File(JAC_FLASH_PATH).mkdirs();
			new File(JAC_JAR_FLASH_PATH).mkdirs();
			new File(JAC_PARAM_FLASH_PATH).mkdirs();
			new File(JAC_CMD_RAM_TEMP_PATH).mkdirs();
			new File(JAC_FIRMWARE_PATH).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void createUsbFlashPaths() {
		try {
			new File(JAC_LOG_USB_FLASH_PATH		).mkdirs();
			new File(JAC_PARAM_USB_FLASH_PATH		).mkdirs();
			new File(JAC_CURRENT_FIRMWARE_USB_FLASH_PATH		).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

/**
 * searches *.bin files of the subsystem firmware and returns the date of the youngest file of type _firmware_DATE.bin
 * expected filename style "<name>_firmware_<date>.bin"
 * 
 * @param pathToFirmware receives the absolute path of the youngest file
 * @param prefix
 * @return null or date like [string:"150527"]
 */
	public static String getMspFirmwareDate(final StringBuffer pathToFirmware, String prefix) {
		// "000000" is a sentinel lower than any real yymmdd date; if it survives the loop, no file
		// was found and null is returned.
		String newestDate = "000000";
		File newestFile	  = null;
		String start = prefix + "_firmware_";
		BUtil.println("searching file '"+prefix+"_firmware_JJMMDD'");
		try {
			// collect latest date from firmware files
			Vector<File> files = getFirmwareFiles(new File(JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH), start);
			if (!files.isEmpty()) {
				for (File file:files) {
					// With the name "pcu_firmware_150527.bin", splitting on "_" gives "150527.bin"
					// at index 2, and splitting that on "." gives "150527". The dates are compared
					// as strings, which orders yymmdd values correctly because they have a fixed
					// width.
					String end		= file.getName().split("_")[2];
					String date		= end.split("\\.")[0];
					if (date.compareTo(newestDate) > 0) {
						newestDate	= date;
						newestFile	= file;
					}
				}
			}
		} catch (Exception e) {
			newestDate = null;
			e.printStackTrace();
		}
		if (newestFile != null) {
			pathToFirmware.append(newestFile.getAbsolutePath());
		}
		// An exception sets newestDate to null, and the equals check also returns null then;
		// otherwise the newest date is returned, or null if no file matched.
		return "000000".equals(newestDate)?null:newestDate;
	}

	/**
	 * Walks the tree recursively and collects every ".bin" file whose name contains prefix
	 * anywhere, not only at the start.
	 */
	public static Vector<File> getFirmwareFiles(File file, String prefix) {
		
		Vector<File> list = new Vector<File>();
		
		if (file.isDirectory()) {
			// handle subdirectory
			File[] files = file.listFiles();
			if (files != null) {
				for (File aFile:files) {
					list.addAll(getFirmwareFiles(aFile, prefix));
				}
				return list;
			}
		} else {
			// handle "normal" file
			if (file.getName().contains(prefix) && file.getName().endsWith(".bin")) {
				list.add(file);
			}
		}
		return list;
	}
	
	public static String MULTICAST_IDENTIFIER_ALL_JAC_DEVICES = "JAC_ALL_DEVICE_ADVERTISER_SERVICE";

	/**
	 * The int is taken as an ordinal of SystemType; a negative or too large value throws
	 * ArrayIndexOutOfBoundsException, which is caught and mapped to UNDEFINED.
	 */
	public static JacPublicDefinitions.SystemType getSystemType(final int value) {
		try {
			return JacPublicDefinitions.SystemType.values()[value];
		} catch (Exception e) {
			return JacPublicDefinitions.SystemType.UNDEFINED;
		}
	}
}
