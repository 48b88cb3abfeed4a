/*
 * Collects static helpers for the service GUI: calendars and date formats fixed to GMT and
 * English, program icons loaded once from the image resource package, grid-bag layout defaults,
 * timestamped console logging, filename sanitising, a version tag from the build date, and saving
 * and loading one object by Java serialisation. No mutable state is kept, and each date-format
 * call builds a new SimpleDateFormat. Caught failures in icon loading, version lookup, store and
 * load are printed through println rather than thrown, so callers get a shorter list, an empty
 * string or a null result.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.servicegui.img.Images;
import ch.bruker.util.BUtil;
import ch.bruker.util.BuildDate;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SGUtils {

	
	/**
	 * Shared by the calendar and format helpers below, so dates are read and written in GMT
	 * whatever the machine's default zone is.
	 */
	public static final TimeZone gmtTimezone = TimeZone.getTimeZone("GMT");
	
	
	
	/**
	 * Pairs the GMT zone with the fixed English locale, so month and weekday names match the
	 * formats below.
	 */
	public static Calendar getGmtCalendar() {
		return Calendar.getInstance(gmtTimezone, getLocale());
	}
	
	
	/**
	 * Always use only this Locale, so that the same formats are used.
	 * @return the Locale to use
	 */
	public static Locale getLocale() {
		return Locale.ENGLISH;
	}

	
	/**
	 *	Get the date format "MM/dd/yyyy" with GMT as TimeZone
	 * @return Simple Date Format
	 */
	public static SimpleDateFormat getDefaultShortDateFormat() {
		// A new instance is built on each call because SimpleDateFormat keeps parse state between
		// calls and cannot be shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy", getLocale());
		sdf.setTimeZone(gmtTimezone);
		return sdf;
	}
	
	/**
	 * 	Get the date format "MMM d yyyy HH:mm:ss" with GMT as TimeZone
	 * @return Simple Date Format
	 */
	public static SimpleDateFormat getDefaultLongDateFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat ("MMM d yyyy HH:mm:ss", getLocale());
		sdf.setTimeZone(gmtTimezone);
		return sdf;
	}
	

	/**
	 * Date and time with milliseconds, for time stamps shown or printed in a given zone.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Filled while the class initialises, so the first use of SGUtils loads all three sizes; a
	 * size whose read throws IOException is left out, so the list can hold fewer than three
	 * images.
	 */
	public static final List<? extends Image> PROGRAM_ICONS = loadIcons(new String[]{"ServiceGuiIcon16.png", "ServiceGuiIcon32.png", "ServiceGuiIcon48.png"});

	
	public static List<? extends Image> loadIcons(String[] iconFileNames) {
		List<BufferedImage> icons = new Vector<BufferedImage>();		
		for (String iconFileName : iconFileNames) {
			try {
				// Names are looked up relative to the Images class's package on the classpath.
				BufferedImage img = ImageIO.read(Images.class.getResource(iconFileName));
				icons.add(img);
			} catch (IOException ioe) {
				SGUtils.println(ioe);
			}
		}
		
		return icons;
	}
	
	
	public static GridBagConstraints createDefaultGridBagConstraints(int margin, int rightMargin) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// margin sets the top, left and bottom insets and rightMargin sets only the right one.
		constraints.insets = new Insets(margin, margin, margin, rightMargin);
		constraints.anchor = GridBagConstraints.WEST;
		return constraints;
	}
	
	
	public static void println(Object toPrint) {
		// Unlike the GMT helpers this uses the JVM's default zone and locale, and the Z field adds
		// the numeric offset so each log line shows which zone its time is in.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
		String time = dateFormat.format(System.currentTimeMillis());
		System.out.println(String.valueOf(time) + "\t" + toPrint);
	}
	
	
	public static String stringToValidFilename(String string) {
		String charset = "[^a-zA-Z_0-9]";
		// Each character that is not an ASCII letter, digit or underscore becomes one underscore,
		// so length is kept: "a b.c" gives "a_b_c".
		return string.replaceAll(charset, "_");
	}
	
	
	/**
	 * Reparses the build date text, given as "MMM dd yyyy", into yyMMdd digits wrapped as
	 * "(v.yyMMdd)"; if parsing fails the result is an empty string, so it can be appended to text
	 * without a check.
	 */
	public static String getVersion() {
		SimpleDateFormat inputSdf = new SimpleDateFormat("MMM dd yyyy", SGUtils.getLocale());
		SimpleDateFormat outputSdf = new SimpleDateFormat("yyMMdd", SGUtils.getLocale());
		
		Date buildDate = null;
		try {
			String date = BuildDate.getDate();
			buildDate = inputSdf.parse(date);
		} catch (ParseException e) {
			println("Warning: Build date could not be determined");
		}
		
		return buildDate == null ? "" : "(v." + outputSdf.format(buildDate) + ")";
	}
	

	public static void store(Object object, File file) {
		// 512 KiB buffer; written bytes stay in the buffer until close in the finally block
		// flushes them to the file.
		int bufferSize = 512 * 1024;
		ObjectOutputStream oos = null;
		try {
			// Missing parent directories are created first so that opening the stream on a new
			// path does not fail for lack of a directory.
			if (!file.exists()) {
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				file.createNewFile();
			}
				oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file), bufferSize));
				oos.writeObject(object);
		} catch (IOException e) {
			println(e);
		} finally {
			try {
				// Closing flushes the buffer; any exception from closing is ignored.
				oos.close();
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Gets an object from a file. If succesful returns the object, otherwise the
	 * return value is null.
	 */
	public static Object load(File file) {
		int bufferSize = 512 * 1024;
		Object retObj = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(new BufferedInputStream(fis,
					bufferSize));
			// Only the first object in the file is read; the caller casts it to the type that
			// store wrote.
			retObj = ois.readObject();
		} catch (IOException e) {
			println("Warning: Could not load object from file: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			println("Warning: Could not load object from file: " + e.getMessage());
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
				;
			}
			// fis is closed on its own as well because if the ObjectInputStream constructor
			// throws, for example on a truncated header, ois is still null and only fis holds the
			// open file.
			BUtil.closeIgnoringExceptions(fis);
		}
		return retObj;
	}

	
}
