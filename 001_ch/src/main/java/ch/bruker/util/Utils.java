/*
 * Static helpers for files, colours, Java2D shapes and paints, network and ping checks, XML and
 * zip probing, day boundaries and boolean parsing. Each helper stands alone except focusLater,
 * which starts a FocusWorkaroundThread that later runs a FocusRequest on the event thread.
 * getGeneratedColor reads the UNIFORM_HUES table, which the static initializer fills before any
 * call. Most I/O helpers turn failures into a false or null result rather than throwing.
 */
package ch.bruker.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Utils {
	public static final char PLUS_MINUS = '\u00B1';
	/**
	 * Read once when the class loads.
	 */
	public static final String NL = System.getProperty("line.separator");

	/**
	 * Deletes depth-first: files, then subdirectories, then the path itself. Failed child
	 * deletions are not reported; they only surface because the final delete of a non-empty
	 * directory returns false. A plain file gives a null listing, so it is just deleted, and a
	 * missing path returns false.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			for(int i=0; files!=null && i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return(path.delete());
	}	

	/**
	 * Deletes only the direct file children, leaving subdirectories and their contents in place.
	 * Returns true for a missing path or a non-directory, otherwise false if any one delete
	 * failed.
	 */
	public static boolean deleteFilesIn(File path) {
		boolean success=true;
		if(path.exists()&&path.isDirectory()){
			File[] files = path.listFiles();
			for(int i=0;i<files.length;i++) {
				if(!files[i].isDirectory()) {
					success &= files[i].delete();
				}
			}
			return success;
		} else {
			return success;
		}
	}
	
	/**
	 * Hues from the cumulative sum of an oscillating weight, so consecutive entries differ by
	 * uneven steps: larger near indices 0, 33 and 67, where the weight peaks.
	 */
	static float[] UNIFORM_HUES = new float[100];
	static {
		double sum = 0;
		double[] sums = new double[UNIFORM_HUES.length];
		for( int i = 0; i < UNIFORM_HUES.length; i++ ) {
			double value = 0.5 * Math.cos( i * 6.0 * Math.PI / UNIFORM_HUES.length) + 0.8; // Oscillates between 0.3 and 1.3, averaging 0.8
			sums[i] = sum + value;
			sum += value;
		}
		// The cosine term cancels over its three full periods, so the total is 80. Entry 0 is 1 -
		// 1.3/80 = 0.98375, and the entries fall to exactly 0 at index 99.
		for( int i = 0; i < UNIFORM_HUES.length; i++ ) {
			UNIFORM_HUES[i] = (float) (( 1.0 - sums[i] / sum )) ;
		}
	}

	public static Color getGeneratedColor(int index) {
		// Index 0 gives (int)14.95 = 14, index 1 gives 29, index 2 gives 44, and index 6 gives 104
		// % 100 = 4, so nearby indices land far apart in the table. Indices below -1 give a
		// negative remainder and are out of range.
		int i = (int) (14.95 + index * 14.95) % 100 ;
		return Color.getHSBColor(UNIFORM_HUES[i], 1, 1);
	}
	
	/**
	 * The table is rebuilt on every call and has 41 entries, so index 41 wraps back to entry 0; a
	 * negative index gives a negative remainder and is out of range.
	 */
	public static Color getPaletteColor(int index){
		int[] PALETTE ={
				0x000000, //0
				0xFF0000,
				0x00FF00,
				0x0000FF,
				0xFF00FF,
				0x00FFFF,
				0x800000,
				0x008000,
				0x000080,
				0x808000,
				0x800080, //10
				0x008080,
				0xC0C0C0,
				0x808080,
				0x9999FF,
				0x993366,
				0x660066,
				0xFF8080,
				0x0066CC,
				0xCCCCFF,
				0x800080, //20
				0x00CCFF,
				0x99CCFF,
				0xFF99CC,
				0xCC99FF,
				0xFFCC99,
				0x3366FF,
				0x33CCCC,
				0x99CC00,
				0xFFCC00,
				0xFF9900, //30
				0xFF6600,
				0x666699,
				0x969696,
				0x003366,
				0x339966,
				0x003300,
				0x333300,
				0x993300,
				0x333399,
				0x333333
		};
		return new Color(PALETTE[index % PALETTE.length]);
	}

	/**
	 * Prefers a finite argument: min(NaN, 3) and min(-Infinity, 3) both return 3. Only when both
	 * are finite, or both are not, does Math.min decide, so min(NaN, Infinity) is NaN.
	 */
	public static double min(double a, double b) {
		boolean aNormal = !Double.isNaN(a) && !Double.isInfinite(a);
		boolean bNormal = !Double.isNaN(b) && !Double.isInfinite(b);
		if( !aNormal && bNormal ) {
			return(b);
		}
		if( aNormal && !bNormal ) {
			return(a);
		}
		return( Math.min( a, b ) );
	}

	/**
	 * Same finite-first rule as min: max(Infinity, 2) returns 2.
	 */
	public static double max(double a, double b) {
		boolean aNormal = !Double.isNaN(a) && !Double.isInfinite(a);
		boolean bNormal = !Double.isNaN(b) && !Double.isInfinite(b);
		if( !aNormal && bNormal ) {
			return(b);
		}
		if( aNormal && !bNormal ) {
			return(a);
		}
		return( Math.max( a, b ) );
	}

	/**
	 * Copies element values into the rows dest already holds rather than replacing them, so each
	 * target row must be at least as long as its source row.
	 */
	public static void arraycopy2D(Object[] src, int srcPos, Object[] dest, int destPos, int length){
		for( int i = 0; i < length; i++ ) {
			System.arraycopy(src[srcPos + i], 0, dest[destPos + i], 0, java.lang.reflect.Array.getLength(src[srcPos + i]));
		}
	}

	/**
	 * The first point starts the path and each later point adds a straight segment; an empty list
	 * gives an empty path.
	 */
	public static Path2D.Float pointListToPath2D(java.util.List<Point2D.Float> peakBuffer){
		Path2D.Float path = new Path2D.Float();
		for(int i = 0; i < peakBuffer.size(); i++ ) {
			Point2D.Float point = peakBuffer.get(i);
			if( i == 0 ) {
				path.moveTo(point.x, point.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		return path;
	}

	/**
	 * Builds a 5x5 tile of background with one diagonal foreground line, which the paint repeats
	 * across whatever it fills.
	 */
	public static TexturePaint hatchedPattern(Color background, Color foreground){
		BufferedImage img = new BufferedImage(5,5, BufferedImage.TYPE_INT_ARGB);
		   Graphics2D g2d = img.createGraphics();
		   g2d.setColor(background);
		   g2d.fillRect(0,0,5,5);
		   g2d.setColor(foreground);
		   g2d.drawLine(0,4,4,0);
		   Rectangle2D.Float rect = new Rectangle2D.Float(0,0,5,5);
		   return new TexturePaint(img,rect);

	}

	/**
	 * Stroke that draws the base stroke's outline plus a filled square marker around points of the
	 * stroked shape.
	 */
	public static class PointedStroke implements java.awt.Stroke {
		private float radius;
		private java.awt.Stroke baseStroke;

		public PointedStroke( java.awt.Stroke baseStroke, float radius ) {
			this.baseStroke = baseStroke;
			this.radius = radius;
		}

		/**
		 * The markers are added as extra closed subpaths on top of a copy of the base outline. For
		 * curve segments, coords[0] and coords[1] hold the first control point, so that is where
		 * the marker goes.
		 */
		public Shape createStrokedShape(Shape shape) {
			GeneralPath strokedShape = new GeneralPath( baseStroke.createStrokedShape(shape) ); 

			PathIterator i = shape.getPathIterator(null);
			while( !i.isDone() ) {
				float[] coords = new float[6];
				// SEG_CLOSE carries no coordinates, so it gets no marker.
				if( i.currentSegment( coords ) != PathIterator.SEG_CLOSE ) {
					squarePoint( strokedShape, coords[0],coords[1] );
				}
				i.next();
			}

			return strokedShape;
		}

		/**
		 * Square of side 2 * radius centred on (x, y).
		 */
		void squarePoint( GeneralPath path, float x, float y ) {
			path.moveTo( x - radius, y - radius );
			path.lineTo( x + radius, y - radius );
			path.lineTo( x + radius, y + radius );
			path.lineTo( x - radius, y + radius );
			path.closePath();
		}
	}
	
	
	/**
	 * Returns at once; the focus request runs about 200 ms later on the event thread.
	 */
	public static void focusLater(JComponent component){
		new FocusWorkaroundThread("focusLater timing workaround thread", component).start();
	}

	/**
	 * True only for an HTTP 200 answer to a GET. Any exception, including a bad URL or a timeout,
	 * gives false, and the connection is always disconnected.
	 */
	public static boolean urlExists(String urlName, int msTimeout) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(urlName).openConnection();
			// The timeout applies separately to connecting and to reading.
			con.setReadTimeout(msTimeout);
			con.setConnectTimeout(msTimeout);
			con.setRequestMethod("GET");
			if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				return false;
			}
		}
		catch(Exception e) {
			return false;
		}
		finally {
			if(con != null) {
				con.disconnect();
			}
		}

	}

	/**
	 * Runs the system ping once and waits for it to exit. On Windows the timeout stays in
	 * milliseconds; elsewhere it is whole seconds, at least 1, so 1500 ms becomes 1 s and 500 ms
	 * is raised to 1 s.
	 */
	public static boolean ipExists(String ipAddress, int msTimeout) {
		int sTimeout = Math.max(1,msTimeout/1000); // Timeout in seconds
		String cmd = BUtil.isWindows ? "ping -n 1 -i 2 -w " + msTimeout : "ping -c 1 -t 1 -w "+sTimeout;  
		try {
			// the address is passed as one separate argument
			String[] cmdParts = cmd.split(" ");
			String[] command = Arrays.copyOf(cmdParts, cmdParts.length + 1);
			command[cmdParts.length] = ipAddress.trim();
			Process p = Runtime.getRuntime().exec(command);
			int retValue = p.waitFor(); 
			if(!BUtil.isWindows){
				// On non-Windows systems the exit code alone decides.
				if (retValue == 0){
					return true;
				} else {
					return false; 
				}
			}else{ // on Windows, additionally look for a reply line in the output
				if (retValue != 0){
					return false;
				} else {
					BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream())); 
					String line;
					while((line = br.readLine()) != null) {
						// A reply line must contain both "ms" and "TTL=".
						if(line.contains("ms") && line.contains("TTL=")) {
							return true;
						}
					}
					return false;
				}

			}
		}catch (Exception e) {
			return false; 
		} 

	}

	/**
	 * Streams the document at the URL and joins the text of every element whose local name matches
	 * elementName, ignoring case. Text from child elements inside a match is included too, because
	 * the flag stays set until the matching end tag. Returns "" if nothing matches and null on
	 * URL, parse or I/O errors.
	 */
	public static String getSingleTextElementFromXML(String urlName, String elementName){	
		InputStream xmlStream = null;
		XMLStreamReader reader = null;
		try{
			String bisText="";
			xmlStream = new URL(urlName).openStream();
			XMLInputFactory input = XMLInputFactory.newInstance();
			// Turns off external entity resolution while parsing the downloaded XML.
			input.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = input.createXMLStreamReader(xmlStream, "UTF-8");
			boolean insideTag=false;
			while ( reader.hasNext()) {
				int eventType = reader.next();
				// only element events carry a local name
				String name = reader.isStartElement() || reader.isEndElement() ? reader.getLocalName() : null;
				if (insideTag && eventType == XMLStreamConstants.CHARACTERS) {
					bisText+= reader.getText();		  
				}else if(eventType == XMLStreamConstants.START_ELEMENT && elementName.equalsIgnoreCase(name)){
					insideTag=true; 
				}else if (eventType == XMLStreamConstants.END_ELEMENT && elementName.equalsIgnoreCase(name)){
					insideTag=false;
				}
			}
			return bisText;
		}
		catch (MalformedURLException urle){urle.printStackTrace();
		return null;
		}catch (XMLStreamException xmle){xmle.printStackTrace();
		return null;
		}catch (IOException ioe){ioe.printStackTrace();
		return null;
		}finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					// ignore
				}
			}
			BUtil.closeIgnoringExceptions(xmlStream);
		}
	}
	/**
	 * An interrupt ends the sleep early; the interrupt flag is set again so callers can still see
	 * it.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Uses the offset at the given instant, so daylight saving time is counted. An offset of +5:45
	 * gives "GMT+5.75", -3:00 gives "GMT-3", and zero gives plain "GMT".
	 */
	public static String getTimeZoneText(TimeZone timeZone,long date){
		DecimalFormat df = new DecimalFormat("+0.##;-0.##");
		double gmtOffset = timeZone.getOffset(date) / 3600000.0 ;
		String gmtOffsetText = gmtOffset == 0 ? "":df.format(gmtOffset);
		return "GMT"+gmtOffsetText;
	}

	/**
	 * Uses the default charset for reading and writing. readLine splits on \n, \r or \r\n, and
	 * every line, including the last, is written back with the platform separator.
	 */
	public static void replaceEndlinesInFile(File in, File out) throws IOException {
		String nl = System.getProperty("line.separator");
		BufferedReader fis = new BufferedReader(new InputStreamReader(new FileInputStream(in)));
		BufferedWriter fos;
		try {
			// If the output cannot be opened, the already-open input is closed before the
			// exception is rethrown.
			fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out)));
		} catch (IOException e) {
			BUtil.closeIgnoringExceptions(fis);
			throw e;
		}
		try {
			String line;
			while ((line = fis.readLine()) != null) {
				fos.write(line+nl); // rewrite each line with the platform line separator
			}
		} catch (IOException e) {
			throw e;
		} finally {
			BUtil.closeIgnoringExceptions(fis);
			BUtil.closeIgnoringExceptions(fos);
		}
	}

	/**
	 * Returns the directory that holds this class's code source, such as the jar's folder.
	 */
	public static java.io.File getUserDir() {
		java.io.File userDir = null;
		try {
			// Each '+' is escaped first so that URLDecoder keeps it as a literal plus rather than
			// turning it into a space.
			userDir = new java.io.File(java.net.URLDecoder.decode(Utils.class.getProtectionDomain().getCodeSource().getLocation().getFile().replace("+", "%2B"), "utf-8")).getParentFile();
		} catch (UnsupportedEncodingException e) {
			// Impossible situation - UTF-8 is always supported!
			userDir = new java.io.File(Utils.class.getProtectionDomain().getCodeSource().getLocation().getFile()).getParentFile();
		}
		return userDir;
	}

	/**
	 * Only checks that the archive opens; entry contents are not read. A missing or unreadable
	 * file also counts as corrupt.
	 */
	public static boolean isZipFileCorrupt(java.io.File zipFile) {
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(zipFile);
		} catch (ZipException e) {
			return true;
		} catch (java.io.IOException e) {
			return true;
		} finally {
			try {
				if (zipfile != null) {
					zipfile.close();
				}
			} catch (java.io.IOException e) {
				// Ignore this
			}
		}
		return false;
	}
	
	
	/**
	 * Finds the calendar day of the given instant in inputTimeZone and returns that day's first or
	 * last millisecond in outputTimeZone. An instant late in the evening in one zone can fall on
	 * the next day in a zone two hours ahead, so the choice of input zone changes the result.
	 */
	public static Date getBorderOfDay(Date day,TimeZone inputTimeZone,TimeZone outputTimeZone, boolean start){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		formatter.setTimeZone(inputTimeZone);
		// The yyyyMMdd text drops the time, so parsing it in the output zone gives that zone's
		// midnight.
		String dateString = formatter.format(day);
		formatter.setTimeZone(outputTimeZone);
		Date adaptedDate = null;
		try {
			adaptedDate=formatter.parse(dateString);
		} catch (ParseException e) {
			//ignore
		}
		if(start){
			return adaptedDate;
		}else{
			// The Calendar works in the output zone, so the next midnight minus 1 ms also holds on
			// days that are 23 or 25 hours long.
			Calendar c = Calendar.getInstance(outputTimeZone);
			c.setTime(adaptedDate);
			c.add(Calendar.DATE, 1);
			c.add(Calendar.MILLISECOND, -1);
			return c.getTime();
		}
		
	}
	
	public static Date getBorderOfDay(Date day, boolean start){
		return getBorderOfDay(day, TimeZone.getDefault(), TimeZone.getDefault(), start);
	}
	
	/**
	 * Accepts "true"/"false" in any case, or "1"/"0"; anything else, including null, makes both
	 * flags false and throws.
	 */
	public static boolean parseBoolean(String text) throws IllegalArgumentException {
		final boolean isTrue = "true".equalsIgnoreCase(text) || "1".equals(text);
		final boolean isFalse = "false".equalsIgnoreCase(text) || "0".equals(text);
		if (isTrue == isFalse) {
			throw new IllegalArgumentException("Can not parse boolean from '"+text+"'");
		}
		return isTrue;
	}

	/**
	 * Orders by identity hash code and ignores equals, so two distinct but equal objects usually
	 * compare as different.
	 */
	public static Comparator<Object> equalComparator = new Comparator<Object>(){
		public int compare (Object o1, Object o2) {
			return System.identityHashCode (o1) - System.identityHashCode (o2);
		}
	};
	
}
