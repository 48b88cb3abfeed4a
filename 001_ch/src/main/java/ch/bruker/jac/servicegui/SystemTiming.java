/*
 * Converts between a device's hardware time counter and GMT using a binary file of fixed 48-byte
 * records. load reads the records in order, cuts them into live ranges at startup and shutdown
 * events, and fits a linear hardware-to-GMT mapping from the time references inside each range.
 * dealWithMissingTimeReferences then gives ranges without references coefficients taken from
 * neighbouring ranges, and checkTimeReferences can ask the user for a GMT time when the file holds
 * no reference at all. hwTimeToGmt and gmtToHwTime choose the range holding a value and apply its
 * mapping or its inverse; public methods touching liveRanges are synchronized because update
 * rebuilds the list.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.logger.TimeReference;
import ch.bruker.util.BConversion;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;
import ch.bruker.util.JOptionPaneTB;
import ch.bruker.util.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JFrame;

public class SystemTiming {

	/**
	 * Maps x to factor*x+offset, rounded to a long; NaN coefficients are only logged, not
	 * rejected.
	 */
	private static class LinearTransformation {
		public final double factor, offset;
		
		public LinearTransformation(double factor, double offset) {
			if(Double.isNaN(factor) || Double.isNaN(offset)) {
				SGUtils.println("Warning: Invalid coefficient in timing transformation: factor: " + factor + ", offset: " + offset);
			}
			
			this.factor = factor;
			this.offset = offset;
		}
		
		public LinearTransformation inverse() {
			// Solves y = f*x + o for x, giving x = y/f - o/f: factor 1000 with offset 5000 inverts
			// to factor 0.001 with offset -5.
			return new LinearTransformation(1.0/factor, - offset/factor);
		}
		
		public long transform(long x) {
			// Math.round returns 0 for NaN and clamps results beyond the long range to its bounds.
			return Math.round(factor*x+offset);
		}
		
		@Override
		public String toString() {
			return "LinearTransformation [factor=" + factor + ", offset=" + offset + "]";
		}
	}
	
	/**
	 * One period from a startup event to the next shutdown or startup, with the mapping used for
	 * hardware times inside it.
	 */
	public static class LiveRange {
		public final long startupHwTime;
		
		/**
		 * Set once at construction: true only if the range's own references produced coefficients,
		 * so coefficients filled in later by dealWithMissingTimeReferences leave it false.
		 */
		public final boolean hasOriginalTimingInfo;
		
		/**
		 * Transforms the hwTime to the GMT time related to this live range
		 */
		public LinearTransformation coeffs;
		
		
		public LiveRange(long startupHwTime, LinearTransformation coeffs) {
			this.startupHwTime = startupHwTime;
			this.coeffs = coeffs;
			this.hasOriginalTimingInfo = (coeffs != null);
		}
		
		public Date getStartupGmt() {
			// Needs coeffs to be set.
			return new Date(coeffs.transform(startupHwTime));
		}
		
		@Override
		public String toString() {
			return "LiveRange [startupHwTime=" + startupHwTime + ", coeffs=" + coeffs + "]";
		}
		
	}
	
	
	/**
	 * Record layout: byte 0 is the line type, bytes 1 to 4 the hardware timestamp, and content
	 * starts at byte 5; in a time reference the GMT value starts at byte 5 and the zone at byte
	 * 13.
	 */
	private static final int TIME_REFS_LINE_LENGTH = 48;
	private static final int LINETYPE_OFFSET = 0;
	private static final int TIMESTAMP_OFFSET = 1;
	private static final int TIMESTAMP_LENGTH = 4;
	private static final int CONTENT_OFFSET = 5;
	
	private static final int GMT_OFFSET = 5;
	private static final int TIMEZONE_OFFSET = 13;
	
	private static final byte EVENT = (byte) 0xF0;
	private static final byte TIME_REFERENCE = (byte) 0xFF;
	private static final byte SHUTDOWN_EVENT = (byte) 1;
	private static final byte STARTUP_EVENT = (byte) 2;
	
	
	private final File timeRefsFile;
	private Vector<LiveRange> liveRanges;
	private TimeZone dataTimeZone;
	private boolean noTimeReferenceAvailable;
	/**
	 * Slope used when a range has only one usable reference: 1000 GMT milliseconds per hardware
	 * unit, so the counter is taken to count seconds.
	 */
	private static final double DEFAULT_FACTOR = 1000.0;
	
	
	public SystemTiming(File timeRefsFile) throws IOException {
		this.timeRefsFile = timeRefsFile;
		
		// Order matters, as filling gaps needs the ranges that load builds.
		load();
		dealWithMissingTimeReferences();
	}
	
	
	private void load() throws FileNotFoundException, IOException {
		// Resets all state so load can run again from update.
		this.dataTimeZone = null;
		this.liveRanges = new Vector<LiveRange>();
		this.noTimeReferenceAvailable = true;
		
		InputStream timeRefsInpStream = new FileInputStream(timeRefsFile);
		try {
			byte[] currentLine = new byte[TIME_REFS_LINE_LENGTH];
			Vector<TimeReference> currentLifeRangeTimeRefs = new Vector<TimeReference>();
			
			long lastStartupHwTime = -1L;
			boolean isLastLiveRangeUnclosed = false;
			
			while(true) {
				// Fills a whole 48-byte record; -1 is taken as end of file.
				int read = BFileUtil.forceRead(timeRefsInpStream, currentLine);
				if (read == -1) {
					// End of file
					break;
				}
				
				byte lineType = currentLine[LINETYPE_OFFSET];
				long timestamp = BConversion.byteArrayToLong(currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
				
				
				switch (lineType) {
				case EVENT:
					byte event = parseEvent(currentLine);
					
					// A shutdown always closes a range, even with no startup before it, using the
					// last startup time seen (-1 before any); a startup while a range is still
					// open also closes that range before opening the next.
					if (event == SHUTDOWN_EVENT
							|| (event == STARTUP_EVENT && isLastLiveRangeUnclosed)) {
						// last live range is completed now
						LinearTransformation linearTransformation = linearRegression(currentLifeRangeTimeRefs);
						liveRanges.add(new LiveRange(lastStartupHwTime, linearTransformation));
	 
						currentLifeRangeTimeRefs.clear();
						isLastLiveRangeUnclosed = false;
					}
					
					if (event == STARTUP_EVENT) {
						lastStartupHwTime = timestamp;
						isLastLiveRangeUnclosed = true;
					}
		
					break;
				case TIME_REFERENCE:
					TimeReference timeRef = parseTimeReference(currentLine);
					// The last reference read wins, so the reported zone is that of the newest
					// record.
					dataTimeZone = timeRef.getOriginalTimeZone();
					currentLifeRangeTimeRefs.add(timeRef);
					noTimeReferenceAvailable = false;
					break;
				default:
					// Unknown records are skipped and reading goes on with the next one.
					SGUtils.println("Unknown line type !!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
					break;
				}
			}
			
			// A range still open at end of file, with no shutdown recorded, is kept as well.
			if(isLastLiveRangeUnclosed) {
				LinearTransformation linearTransformation = linearRegression(currentLifeRangeTimeRefs);
				liveRanges.add(new LiveRange(lastStartupHwTime, linearTransformation));
			}
		} finally {
			timeRefsInpStream.close();
		}
	}
	
	
	public static TimeReference parseTimeReference(byte[] currentLine)
			throws IOException {
		long timestamp = BConversion.byteArrayToLong(currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
		Date gmtReference = TimeReference.bytesToGmt(currentLine, GMT_OFFSET);
		TimeZone originalTimeZone = TimeReference.bytesToOriginalTimeShift(currentLine, TIMEZONE_OFFSET);
		return new TimeReference(timestamp, gmtReference, originalTimeZone);
	}
	
	
	public static byte parseEvent(byte[] currentLine) {
		byte eventType = currentLine[CONTENT_OFFSET];
		return eventType;
	}
	
	
	/**
	 * Rebuilds everything from the file; load drops coefficients from an earlier manual entry, so
	 * they are fitted again and applied to the first range.
	 */
	public synchronized void update() throws IOException {
		load();
		
		if (noTimeReferenceAvailable && manualTimeReference != null) {
			liveRanges.get(0).coeffs = linearRegression(manualTimeReference);
			noTimeReferenceAvailable = false;
		}
		
		dealWithMissingTimeReferences();
	}
	
	
	private List<TimeReference> manualTimeReference = null;

	/**
	 * Acts only when the file held no reference: asks for the GMT time matching latestEntryHwTime
	 * and builds a one-point reference from it; cancelling or unreadable input falls back to the
	 * current time.
	 */
	public synchronized void checkTimeReferences(long latestEntryHwTime) {
		String msg = "<html>The data contains no timing information because<br/>";
		msg += "there was no connection to a time server.<br/>";
		msg += "<br/>Please enter reference end time (GMT).<br/></html> ";
		
		String title = "Missing timing information";

		if (noTimeReferenceAvailable) {			
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			// Both formats parse in GMT, so the entered time is read as GMT.
			sdf1.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));

			SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			sdf2.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));

			String input = JOptionPaneTB.showInputDialog(null, title, msg, sdf2.format(new Date()), SGUtils.PROGRAM_ICONS);
			
			if (input == null) {
				input = sdf2.format(new Date());
			}
			
			Date parsed = null;
			
			try {
				// parse ignores trailing text, so this succeeds on input with or without seconds;
				// the seconds format below then replaces the result when it also parses, so
				// seconds are kept when given.
				parsed = sdf1.parse(input);
			} catch (ParseException e) {
			}
			
			try {
				parsed = sdf2.parse(input);	
			} catch (ParseException e) {
			}
			
			if (parsed == null) {
				parsed = new Date();
			}
			
			manualTimeReference = new Vector<TimeReference>();
			manualTimeReference.add(new TimeReference(latestEntryHwTime, parsed, TimeZone.getTimeZone("GMT")));
			// With one reference linearRegression uses the default slope, placing the first range
			// through the entered point.
			liveRanges.get(0).coeffs = linearRegression(manualTimeReference);
			
			noTimeReferenceAvailable = false;
			// Passes those coefficients on to the other ranges.
			dealWithMissingTimeReferences();
		}
	}
	

	/**
	 * Fills each range without coefficients in list order: it copies from the previous range if
	 * that one has coefficients (including ones filled earlier in this loop) and no later range
	 * has any, copies from the nearest later range with coefficients if the previous one has none,
	 * and bridges the two when both exist.
	 */
	private void dealWithMissingTimeReferences() {
		for(int i = 0; i < liveRanges.size(); i++) {
			LiveRange current = liveRanges.get(i);
			
			if(current.coeffs != null) {
				continue;
			}
			
			// Find closest next live range with original info:
			LiveRange next = null;
			for(int j = i+1; j < liveRanges.size(); j++) {
				if(liveRanges.get(j).coeffs != null) {
					next = liveRanges.get(j);
					break;
				}
				
			}
			
			// Use the directly previous live range if it has timing info:
			LiveRange prev = null;
			if(i > 0 && liveRanges.get(i-1).coeffs != null) {
				prev = liveRanges.get(i-1);
			}
			
			// Stopping here loses nothing: with no later coefficients and none before, every later
			// range has neither either.
			if(prev == null && next == null) {
				// No original timing info available
				return;
			}
			
			if(next == null) {
				current.coeffs = prev.coeffs;
			} else if(prev == null) {
				current.coeffs = next.coeffs;
			} else {
				long startHwTime = current.startupHwTime;
				long startGmt = prev.coeffs.transform(startHwTime);

				long endHwTime = next.startupHwTime;
				long endGmt = next.getStartupGmt().getTime();
				
				// Bridging case: the line starts at the GMT the previous mapping gives for this
				// startup and meets the next range at its startup GMT, slope capped at the next
				// range's factor. Example: startGmt 100000 at hw 100, endGmt 180000 at hw 200,
				// next factor 1000: slope 80000/100 = 800, offset 180000-800*200 = 20000, and
				// 800*100+20000 gives back 100000.
				double factor = Utils.min(next.coeffs.factor, (double) (endGmt - startGmt) / (double) (endHwTime - startHwTime));
				double offset = endGmt - factor * endHwTime;
				
				current.coeffs = new LinearTransformation(factor, offset);
			}
			
		}
	}
	
	
	/**
	 * Walks ranges newest first and stops at the first whose startup is not after hwTime; a value
	 * before every startup falls to the oldest range, and the result is null only when there are
	 * no ranges.
	 */
	public synchronized Date hwTimeToGmt(long hwTime) {
		LiveRange liveRange = null;
		for (LiveRange lr : new BUtil.ListReverser<LiveRange>(liveRanges)) {
			liveRange = lr;
			if(hwTime >= lr.startupHwTime) {
				break;
			}
		}
		
		return liveRange == null ? null : new Date(liveRange.coeffs.transform(hwTime));
	}
	
	
	/**
	 * Walks ranges newest first; the first range whose startup GMT is not after gmt gives the
	 * inverse mapping, capped at the startup hardware time of the range just after it so the
	 * result never lands in a later range. Example: a result of 520 from an older range with the
	 * next range starting at hw 500 gives 500. If gmt precedes every startup the oldest range's
	 * value is returned uncapped; null gmt or no ranges gives -1.
	 */
	public synchronized long gmtToHwTime(Date gmt) {
		long toReturn = -1;
		long limit = Long.MAX_VALUE;
		
		if (gmt != null) {
			for (LiveRange lr : new BUtil.ListReverser<LiveRange>(liveRanges)) {
				toReturn = lr.coeffs.inverse().transform(gmt.getTime());
				
				if (!gmt.before(lr.getStartupGmt())) {
					return Math.min(toReturn, limit);
				}
				
				limit = lr.startupHwTime;
			}
			
			if (toReturn <= 0) {
				SGUtils.println("Potentially problematic time conversion: GMT: " + gmt + " -> HW time: " + toReturn);
			}
		}
		
		return toReturn;
	}
	
	
	public synchronized List<LiveRange> getLiveRanges() {
		// The list itself is returned; update assigns a new list, so a held reference keeps the
		// old ranges.
		return liveRanges;
	}
	
	
	public synchronized TimeZone getDataTimeZone() {
		return dataTimeZone;
	}
	
	
	/**
	 * Returns null for an empty list. After sorting by hardware time, each reference less than 600
	 * units after the last kept one is dropped: times 0, 300, 700, 1000 keep 0 and 700. So with
	 * two or more kept points the hardware times differ and the fit below has a defined slope.
	 */
	public static LinearTransformation linearRegression(List<TimeReference> list) {
		final int MIN_DISTANCE = 10 * 60;

		if (list.size() == 0) {
			return null;
		}

		// Remove timereferences that are too close to each other
		Comparator<TimeReference> comparator = new Comparator<TimeReference>() {
			public int compare(TimeReference arg0, TimeReference arg1) {
				return arg0.getHwTimeReference() > arg1.getHwTimeReference() ? 1
						: (arg0.getHwTimeReference() == arg1.getHwTimeReference() ? 0 : -1);
			}
		};

		List<TimeReference> sortedList = new Vector<TimeReference>(list);
		Collections.sort(sortedList, comparator);

		long prevHwTime = sortedList.get(0).getHwTimeReference();
		for (int i = 1; i < sortedList.size(); i++) {
			long curHwTime = sortedList.get(i).getHwTimeReference();

			if (curHwTime - prevHwTime < MIN_DISTANCE) {
				sortedList.remove(i);
				i--;
			} else {
				prevHwTime = curHwTime;
			}
		}

		// A single kept point gives no slope, so DEFAULT_FACTOR is used and the offset puts the
		// line through a reference.
		if (sortedList.size() == 1) {
			TimeReference timeReference = list.get(0);
			double factor = DEFAULT_FACTOR;
			double offset = timeReference.getGmtReference().getTime()
					- timeReference.getHwTimeReference()* factor;
			return new LinearTransformation(factor, offset);
		}

		// do linear regression if possible
		double[] x = new double[sortedList.size()];
		double[] y = new double[sortedList.size()];

		for (int i = 0; i < sortedList.size(); i++) {
			TimeReference timeReference = sortedList.get(i);

			x[i] = timeReference.getHwTimeReference();
			y[i] = timeReference.getGmtReference().getTime();
		}

		double[] coeff = linearRegression(x, y);
		return new LinearTransformation(coeff[0], coeff[1]);
	}
	
	
	/**
	 * Least-squares fit of y = beta1*x + beta0 in two passes (means, then centred sums), returning
	 * {slope, intercept}. Example: x={0,10}, y={5,25} gives means 5 and 15, centred sums 50 and
	 * 100, slope 2, intercept 5. If every x is equal both sums are 0 and the coefficients are NaN.
	 */
	public static double[] linearRegression(double[] x, double[] y) {
		int n = Math.min(x.length, y.length);
		// first pass
		double sumx = 0.0, sumy = 0.0;

		for (int i = 0; i < n; i++) {
			sumx += x[i];
			sumy += y[i];
		}

		double xbar = sumx / n;
		double ybar = sumy / n;
		// second pass: compute summary statistics
		double xxbar = 0.0, xybar = 0.0;

		for (int i = 0; i < n; i++) {
			xxbar += (x[i] - xbar) * (x[i] - xbar);
			xybar += (x[i] - xbar) * (y[i] - ybar);
		}

		double beta1 = xybar / xxbar;
		double beta0 = ybar - beta1 * xbar;
		return new double[] { beta1, beta0 };
	}

	
	
	/**
	 * Draws each range's startup point in a window: blue when the range had its own references,
	 * red when filled in, and black along the bottom when the startup GMT cannot be computed for
	 * lack of coefficients.
	 */
	private void visualize() {
		int width = 1000, height = 500, offset = 100;
		
		long minX = liveRanges.firstElement().startupHwTime;
		long maxX = liveRanges.lastElement().startupHwTime;
		long minY = liveRanges.firstElement().getStartupGmt().getTime();
		long maxY = liveRanges.lastElement().getStartupGmt().getTime();

		// TODO add offset...
		final double scaleX = (double) width / (double) (maxX - minX);
		final double scaleY = (double) height / (double) (maxY - minY);

		JFrame frame = new JFrame() {
			private static final long serialVersionUID = -1550865316790320602L;

			@Override
			public void paint(Graphics g) {
				for (LiveRange liveRange : liveRanges) {
					try {
						int x1 = (int) (((liveRange.startupHwTime - minX) * scaleX));
						int y1 = height - ((int) (((liveRange.getStartupGmt().getTime() - minY) * scaleY)));

						
						Color color = liveRange.hasOriginalTimingInfo ? Color.blue : Color.red;
						g.setColor(color);
						g.fillOval(x1 - 2, y1 - 2, 4, 4);

					} catch (NullPointerException npe) {
						int x1 = (int) (((liveRange.startupHwTime - minX) * scaleX));
						int y1 = getHeight() - 20;
						g.setColor(Color.black);
						g.fillOval(x1 - 2, y1 - 2, 4, 4);
					}
				}
			}

		};

		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setBounds(0, 0, width, height + 100);
		frame.setVisible(true);
	
	}
	

}
