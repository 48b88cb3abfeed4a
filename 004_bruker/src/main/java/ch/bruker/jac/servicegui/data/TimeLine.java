package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.Colors;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.api.ApiTalker;
import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.cache.Descriptor;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.util.JOptionPaneTB;
import ch.bruker.util.PlotFrame;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeMap;
import com.google.common.collect.TreeRangeSet;

import de.erichseifert.gral.plots.axes.AxisRenderer;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.ReadableInstant;

/**
 * Time mapping between the Jac's hardware clock and the earth time axis.
 */
public class TimeLine  {
	/**
	 * Downsampling factor
	 */
	final static int DS_FACTOR = 10;
	/**
	 * dt of the finest cache layer. Each coarser layer multiplies it by DS_FACTOR.
	 */
	final static int DS_FIRST_LAYER_DT=60;

	/**
	 * Listed from most to least detailed. updateCoverage lets the more detailed state win.
	 */
	public enum CoverageState { RAW_FILES, DOWNSAMPLED, NOT_INCLUDED }

	/**
	 * A cache tile spans dt times this many clock units.
	 */
	private static final int DS_TIME_TILE_LENGTH = 10000;
	private static final Header TIMEREFS_HEADER = new Header(new Pool<Descriptor>(), new HashMap<>(), new LinkedList<>(),48,0);

	/**
	 * A set of TimeTiles which combined span the complete known record. <br/>
	 * Overlapping TimeTiles are allowed.
	 */
	final Set<TimeTile> timeTiles = Collections.newSetFromMap(new ConcurrentHashMap<TimeTile, Boolean>());
	/**
	 * Usually a superset of fileCoverage.
	 */
	public final RangeMap<HwClock, TimeMapping> clkMap = TreeRangeMap.create();
	/**
	 * Usually a superset of fileCoverage.
	 */
	public final RangeMap<DateTime, TimeMapping> millisMap = TreeRangeMap.create();
	/** Time coverage directly as given by the {@link TimeMapping}s. */
	private final TreeRangeSet<DateTime> timeRefsCoverage;
	/**
	 * The hardware time span for which downsampled cache TimeTiles exist.
	 */
	public Range<HwClock> cacheCoverage;
	/**
	 * Time span for which log files exist. Not all that is covered by
	 * {@link TimeMapping}s is contained in valid log files, and vice versa.
	 */
	final TreeRangeSet<HwClock> fileCoverage;
	/**For optimization: Which DateTimes correspond to which coverage areas. */
	private final RangeMap<DateTime, CoverageState> coverageMap;
	/**For optimization: Which DateTimes are covered by any level of coverage?. */
	private final RangeSet<DateTime> uncoveredSet;
	/** The "Current.xml" log gets special consideration.  */
	private FileTimeTile current = null;
	/** 
	 * All values in the underlying {@link InputStream}s are older than this date time.
	 * Not necessarily the latest timestamp of a record.
	 */
	private DateTime edge;

	private final Source source;
	private final AppState appState;



	public TimeLine (Source source, AppState appState) throws InvalidSourceException {
		this.appState = appState;
		this.source = source;
		fileCoverage = TreeRangeSet.create();
		timeRefsCoverage = TreeRangeSet.create();
		cacheCoverage = Range.lessThan(new HwClock(0));
		coverageMap = TreeRangeMap.create();
		uncoveredSet = TreeRangeSet.create();
	}



	/**
	 * Read timing anchors from the available {@code time_refs}.
	 */
	public void readTimeRefs() {
		Demuxer timeRefs = null;
		try {
			InputStream in = source.current.open("time_refs.bin");
			timeRefs = new Demuxer(TIMEREFS_HEADER, in);
			timeRefs.run();
		} catch (IOException e) {
			throw new InvalidSourceException("Could not load time references.");
		}

		// Propagate anchors
		TreeRangeMap<HwClock, TimeMapping> timeMappings = timeRefs.getTimeMappings();

		if (timeMappings.asMapOfRanges().isEmpty()) {
			if (source.api != null)
				throw new InvalidSourceException("Empty time references.");
			// Without an API, an empty time_refs file becomes one open-ended mapping from clock 0.
			timeMappings.put(Range.atLeast(new HwClock(0)), TimeMapping.empty());
		}

		TreeMap<HwClock,TimeMapping> upcoming = new TreeMap<HwClock, TimeMapping>();
		for (Map.Entry<Range<HwClock>,TimeMapping> entry : timeMappings.asMapOfRanges().entrySet()) {
			TimeMapping timeMapping = entry.getValue();
			if (timeMapping.getOrigin().equals(TimeMapping.Origin.TBD)) continue;
			upcoming.put(entry.getKey().lowerEndpoint(), timeMapping);
		}

		if (upcoming.isEmpty()) {
			// No warning is shown when running without a time server.
			if (false==appState.noTimeServer)
				warnNoTimeAnchors();

			// Just concatenate..
			DateTime dateTime = DateTime.now(DateTimeZone.UTC);
			// In this branch every mapping is TBD, so the loop below gives each later mapping the
			// fit of the one before it. All uptimes then chain from this single anchor.
			TimeMapping fake = timeMappings.asMapOfRanges().values().iterator().next();
			HwClock now = null;
			if (source.api == null) {
				now = estimateCurrentHwClock();
			} else {
				try {
					// Without anchors, only the JAC's own clock can place now. If it does not
					// answer, loading aborts.
					now = source.api.getJacHwClock();
				} catch (ApiTalker.RemoteException e) {
					SGUtils.err("No time mappings in log, and JAC doesn't respond. Aborting.");
					e.printStackTrace();
					throw new IllegalStateException();
				}
			}
			fake.addTimeAnchor(now, dateTime.getMillis(), dateTime.getZone());
			fake.origin = TimeMapping.Origin.MANUAL;
			fake.fit();
		}

		TimeMapping previous = null;
		for (Map.Entry<Range<HwClock>,TimeMapping> entry : timeMappings.asMapOfRanges().entrySet()) {
			Range<HwClock> span = entry.getKey();
			TimeMapping timeMapping = entry.getValue();
			if (timeMapping.getOrigin().equals(TimeMapping.Origin.TBD)) {
				// The next known anchor (strictly later start) is preferred. Mappings after the
				// last anchor fall back to the preceding mapping, which may itself have inherited
				// its fit.
				Map.Entry<HwClock, TimeMapping> next = upcoming.higherEntry(span.lowerEndpoint());
				if (next!=null)
					timeMapping.inheritFit(next.getValue());
				else if (previous!=null)
					timeMapping.inheritFit(previous);
			}
			previous = timeMapping;
		}

		// Overwrite previous map
		clkMap.clear();
		for (Map.Entry<Range<HwClock>, TimeMapping> entry : timeMappings.asMapOfRanges().entrySet())
			clkMap.put(entry.getKey(), entry.getValue());

		clkMapToMillisMap();
	}


	/**
	 * Estimates the current hardware clock as the latest end of all archive log spans.
	 * @return The latest known hardware clock. If no data exists, {@code HwClock(0)}
	 */
	HwClock estimateCurrentHwClock() {
		// Find latest log in list of files.
		HwClock currentTimeHwClock = new HwClock(0);
		// Sorted copy, so the scan order does not depend on the listing order.
		Collection<String> ls = ImmutableSortedSet.copyOf(source.archives.ls());
		for (String filename : ls) {
			if (ArchiveLog.DATA_ARCHIVE.matcher(filename).matches()) {
				ArchiveLog log = new ArchiveLog(filename);
				if (log.span.upperEndpoint().ts > currentTimeHwClock.ts)
					currentTimeHwClock = log.span.upperEndpoint();
			}
		}

		return currentTimeHwClock;
	}


	/**
	 * Delete all time tiles including coverage.
	 */
	void clear() {
		// Leaves clkMap, millisMap and the coverage maps as they are.
		timeTiles.clear();
		fileCoverage.clear();
	}


	/**
	 * Detect log files and build time tiles accordingly. <br/>
	 * Returns all logs found, keyed by their start.
	 * @param pool to reuse and collect {@link Descriptor}s
	 */
	Map<HwClock,Log> readLogFiles(Pool pool) {
		fileCoverage.clear();
		// The Current tile is removed because it is read and added again below. Cache tiles stay
		// and are reused.
		if (current!=null)
			timeTiles.remove(current);

		Map<HwClock,Log> added = new HashMap<>();
		ArchiveLog  log_ = null;
		boolean clkMapDirty = false;
		Collection<String> ls = ImmutableSortedSet.copyOf(source.archives.ls());
		for (String filename : ls) {
			if (ArchiveLog.DATA_ARCHIVE.matcher(filename).matches()) {
				ArchiveLog log = new ArchiveLog(filename);
				// Files are visited in sorted name order, and each span is compared only with the
				// last accepted log. A connected span is skipped, not merged.
				if (null != log_  &&  log_.span.isConnected(log.span)) {
					SGUtils.log("Colliding log file [%s]: %s already covered by %s", filename, log.span, log_.span);
					continue; // for
				}
				log_ = log;
				// Convert log span to date/time
				Range<DateTime> fileSpan = null;
				try {
					fileSpan = toDateTime(log.span); // Tricky with files containing corrupted record timestamps
				} catch (IllegalArgumentException x) {
					SGUtils.log("%s: %s",filename,x.getMessage());
					throw x;
				}
				// The log is not fully inside referenced time, so a MANUAL mapping over the log
				// span is added. It copies the mapping at the log start, or else the first mapping
				// starting at or after it.
				if (!timeRefsCoverage.encloses(fileSpan)) {
					// All records except the most recent within the log file should span between
					// two timing references. This is no such case.

					// Approach to solve this: remember, globally for future use, that a certain corner case time mapping may appear.
					TimeMapping fakey = TimeMapping.empty();
					// Fast-propagate the most likely anchors
					TimeMapping closest = clkMap.get(log.span.lowerEndpoint());
					if (null==closest) {
						for (Map.Entry<Range<HwClock>, TimeMapping> entry : clkMap.asMapOfRanges().entrySet()) {
							if (entry.getKey().lowerEndpoint().ts < log.span.lowerEndpoint().ts)
								continue;
							closest = entry.getValue();
							break;
						}
					}
					fakey.inheritFit(closest);
					fakey.origin = TimeMapping.Origin.MANUAL;
					clkMap.put(log.span, fakey);
					SGUtils.log("Logfile unknown to time reference: %s.", log.span);
					clkMapDirty = true;
				}
				FileTimeTile tt = new FileTimeTile(log.span);

				timeTiles.add(tt);
				fileCoverage.add(tt.span);
				added.put(log.span.lowerEndpoint(), log );
			}  // if log file
		}  // for log ls

		// millisMap is rebuilt once after all added mappings instead of once per log.
		if (clkMapDirty)
			clkMapToMillisMap();

		// Cache tiles are built from archive logs only, before the Current log tile is added.
		generateCacheTimeTiles();

		// Check for "Current.xml" jac-internal log file.
		if (source.current.ls().contains("Current.xml")) {
			CurrentLog log = new CurrentLog();
			try {
				HwClock start = null;
				Demuxer demuxer = log.getDemuxer(source, pool);
				start = demuxer.run();
				if (null == start  ||  -1 == demuxer.getSamplePeriod()) {  //= No data
					SGUtils.err("No data in Current-log. Continuing without...");
					// bump coverage to some minimum
					if (!fileCoverage.isEmpty()) {
						HwClock upper = fileCoverage.span().upperEndpoint();
						bumpEdge(upper);
					}
				} else {
					bumpEdge(demuxer.getEdge());
					// The demuxer has consumed the log, so it is reset for later reading.
					log.reset(source, pool);
					// The Current log is still growing, so its span is open-ended.
					Range<HwClock> span = Range.atLeast(start);
					// Remember the start time for later band-size calculation
					log.span = span;
					FileTimeTile tt = new FileTimeTile(span);
					timeTiles.add(tt);
					fileCoverage.add(tt.span);
					current = tt;
					added.put(start, log);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on failure too.
				log.release(source); // Important after reading a log file
			}
		} else {
			// There is no current log. Bump the coverage.
			if (!fileCoverage.isEmpty()) {
				HwClock upper = fileCoverage.span().upperEndpoint();
				bumpEdge(upper);
			}
		}
		
		return added;
	}


	private void warnNoTimeAnchors() {
		String msg =
			"<html>The data from " + appState.system.name + " contains no timing information yet.<br/>"
			+ "Therefore, the current and preceding uptimes will be concatenated.<br/>";
		String title = "Missing timing information";
		JOptionPaneTB.showConfirmDialog(
				appState.getRootFrame(), msg, title, 2,  // OK/cancel option
				SGUtils.PROGRAM_ICONS);
	}


	/**
	 * Converts a date/time range to an {@link Interval}; open ends become the epoch and now.
	 */
	public static Interval m(Range<DateTime> span) {
		// An open lower end becomes epoch millis 0 and an open upper end becomes now. Interval
		// throws if the lower end is later than now.
		DateTime lower = span.hasLowerBound() ? span.lowerEndpoint() : new DateTime(0L);
		DateTime upper = span.hasUpperBound() ? span.upperEndpoint() : new DateTime();
		return new Interval(lower, upper);
	}

	/**
	 * Vice versa.
	 */
	public static Range<DateTime> m(Interval span) {
		return Range.closed(span.getStart(), span.getEnd());
	}


	/**
	 * Both bounds must exist, and the result is always closed. Example: [10:00,10:05] padded by
	 * 60000 ms gives [09:59,10:06].
	 */
	public static Range<DateTime> pad(Range<DateTime> range, long millis) {
		long start = range.lowerEndpoint().getMillis() - millis;
		long end = range.upperEndpoint().getMillis() + millis;
		return Range.closed(new DateTime(start), new DateTime(end));
	}


	private void clkMapToMillisMap() {
		synchronized (millisMap) {
			millisMap.clear();
			HwClock shutdownClk = null;
			DateTime shutdown = null;  // Needed for downtime calculation
			for (Map.Entry<Range<HwClock>, TimeMapping> entry : clkMap.asMapOfRanges().entrySet()) {
				TimeMapping mapping = entry.getValue();
				Range<HwClock> clkRange = entry.getKey();
				Range<DateTime> downtime;
				DateTime startup = mapping.map(clkRange.lowerEndpoint());
				if (null==shutdown) {
					downtime = Range.lessThan(startup);
				} else if (startup.isBefore(shutdown)) {
					// When a mapping starts before the previous one shut down, the downtime
					// becomes an empty range, which the range map ignores, and the overlapping
					// uptime below overwrites the end of the previous uptime.
					downtime = Range.closedOpen(shutdown, shutdown);
					Period shift = new Duration(startup, shutdown).toPeriod();
					SGUtils.log("Negative downtime: %s until %s, aka. -%s", shutdown, startup, SGUtils.PERIOD_FORMATTER.print(shift));
				} else {
					downtime = Range.closedOpen(shutdown, startup);
				}
				// Every instant in a downtime maps to the single clock value at the next startup,
				// and the first downtime is open towards the past. Example: shutdown 10:00 and
				// startup 10:20 put [10:00,10:20) onto that startup clock.
				millisMap.put(downtime, TimeMapping.singular(clkRange.lowerEndpoint(), mapping.getDateTimeZone()));
				if (clkRange.hasUpperBound()) {
					shutdownClk = clkRange.upperEndpoint();
					shutdown = mapping.map(shutdownClk);
					millisMap.put(Range.closedOpen(startup, shutdown), mapping);
				} else {
					millisMap.put(Range.atLeast(startup), mapping);
				}
			}
			// Only non-singular entries count as time reference coverage, so downtimes never
			// enclose a log span.
			timeRefsCoverage.clear();
			for (Map.Entry<Range<DateTime>, TimeMapping> e : millisMap.asMapOfRanges().entrySet()) {
				if (e.getValue().getOrigin().equals(TimeMapping.Origin.SINGULAR))
					continue;
				timeRefsCoverage.add(e.getKey());
			}
		}
	}


	/**
	 * Returns the date/time reference point of a record, just converted to user time.
	 */
	public DateTime toDateTime(HwClock hwClock) {
		TimeMapping timeMapping = clkMap.get(hwClock);
		if (null == timeMapping) {
			// We're out of any time mapping's range, thus outside available data range.
			// Get closest time mapping.
			Iterator<TimeMapping> it = clkMap.subRangeMap(Range.atMost(hwClock)).asMapOfRanges().values().iterator();
			if (!it.hasNext())
				it = clkMap.subRangeMap(Range.atLeast(hwClock)).asMapOfRanges().values().iterator();
			timeMapping = it.next(); // throws NoSuchElementException if clkMap is empty
		}
		return timeMapping.map(hwClock);
	}

	/**
	 * Uses milliseconds as defined by Joda Time's {@link DateTime}.
	 */
	public HwClock toHwClock(long millis) {
		HwClock clock;
		synchronized (millisMap) {
			TimeMapping timeMapping = millisMap.get(new DateTime(millis));
			clock = timeMapping.map(millis);
		}
		return clock;
	}

	/**
	 * Similar to {@link #toHwClock(long)}
	 */
	HwClock toHwClock(ReadableInstant instant) {
		return toHwClock(instant.getMillis());
	}

	/**
	 * Converts an interval to a hardware clock range; dumps the time map if the result is inverted.
	 */
	Range<HwClock> toHwClock (Interval interval) {
		HwClock lower = toHwClock(interval.getStartMillis());
		HwClock upper = toHwClock(interval.getEndMillis());

		// Range.closed below throws when lower > upper, so the time map of the interval is dumped
		// first.
		if (lower.ts > upper.ts) {
			System.err.println("Error in time map!");
			RangeMap<DateTime, TimeMapping> map = millisMap.subRangeMap(TimeLine.m(interval));
			double previousEnd = 0;
			for (Map.Entry<Range<DateTime>, TimeMapping> entry : map.asMapOfRanges().entrySet()) {
				Range<DateTime> range = entry.getKey();
				double start = entry.getValue().millisToClk.transform(range.lowerEndpoint().getMillis());
				double end = entry.getValue().millisToClk.transform(range.upperEndpoint().getMillis());
				System.err.printf("\t%s => %9.0f..%9.0f gap=%-6.0f   d=%-6.0f\n", range, start, end, start-previousEnd, end-start);
				previousEnd = end;
			}
			System.err.println();
		}

		return Range.closed(lower,upper);
	}

	/** Converts a timing range to a timing {@link Interval}. */
	Interval toInterval(Range<HwClock> tsRange) {
		DateTime start = toDateTime(tsRange.lowerEndpoint());
		if ( ! tsRange.hasUpperBound()) {
			// Interval rejects an end before its start, so a start past the timeline end gives a
			// zero-length interval.
			if (start.isAfter(appState.getTimeLineEnd()))
				return new Interval(start, Duration.ZERO);
			return new Interval(start, appState.getTimeLineEnd());
		} else {
			return new Interval(start, toDateTime(tsRange.upperEndpoint()));
		}
	}


	Range<DateTime> toDateTime(Range<HwClock> range) {
		if (!range.hasUpperBound() && !range.hasLowerBound()) {
			return Range.all();
		} else {
			if (!range.hasLowerBound()) {
				// Bound types are kept; only the endpoints are converted.
				return Range.upTo(toDateTime(range.upperEndpoint()), range.upperBoundType());
			} else if (!range.hasUpperBound()) {
				return Range.downTo(toDateTime(range.lowerEndpoint()), range.lowerBoundType());
			} else {
				return Range.range(
						toDateTime(range.lowerEndpoint()), range.lowerBoundType(),
						toDateTime(range.upperEndpoint()), range.upperBoundType());
			}
		}
	}


	private RangeSet<DateTime> toDateTime(RangeSet<HwClock> rangeSet) {
		TreeRangeSet<DateTime> set = TreeRangeSet.create();
		for (Range<HwClock> range : rangeSet.asRanges())
			set.add(toDateTime(range));
		return set;
	}


	public Range<HwClock> toHwClock(Range<DateTime> range) {
		if (!range.hasUpperBound() && !range.hasLowerBound()) {
			return Range.all();
		} else {
			if (!range.hasLowerBound()) {
				return Range.upTo(toHwClock(range.upperEndpoint()), range.upperBoundType());
			} else if (!range.hasUpperBound()) {
				return Range.downTo(toHwClock(range.lowerEndpoint()), range.lowerBoundType());
			} else {
				return Range.range(
						toHwClock(range.lowerEndpoint()), range.lowerBoundType(),
						toHwClock(range.upperEndpoint()), range.upperBoundType());
			}
		}
	}

	/**
	 * Update coverage.
	 */
	void updateCoverage() {
		if (null == fileCoverage)
			throw new IllegalStateException("fileCoverage must not be null!");
		// Built in a local map and swapped in under the lock, so readers never see a half-built
		// map.
		TreeRangeMap<DateTime, CoverageState> coverageMap_ = TreeRangeMap.create();

		RangeSet<DateTime> systemWasUp = TreeRangeSet.create();
		systemWasUp.addAll(toDateTime(fileCoverage));
		systemWasUp.addAll(timeRefsCoverage.subRangeSet(Range.lessThan(getEdge())));  // timeRefs may reach close to infinity

		// Later puts override earlier ones: RAW_FILES over DOWNSAMPLED over NOT_INCLUDED. Time
		// when the system was not up is then removed completely.
		coverageMap_.put(Range.all(), CoverageState.NOT_INCLUDED);
		coverageMap_.put(toDateTime(cacheCoverage), CoverageState.DOWNSAMPLED);
		for (Range<DateTime> range : toDateTime(fileCoverage).asRanges()) {
			coverageMap_.put(range, CoverageState.RAW_FILES);
		}
		for (Range<DateTime> range : (systemWasUp.complement()).asRanges()) {
			coverageMap_.remove(range);
		}

		synchronized (coverageMap) {
			coverageMap.clear();
			coverageMap.putAll(coverageMap_);
		}

		synchronized (uncoveredSet) {
			uncoveredSet.clear();
			// Collects every time with raw or downsampled data. getUncoveredSet returns the
			// complement of this.
			for (Map.Entry<Range<DateTime>,CoverageState> entry : coverageMap.asMapOfRanges().entrySet()) {
				if (entry.getValue() == CoverageState.RAW_FILES
				 || entry.getValue() == CoverageState.DOWNSAMPLED)
					uncoveredSet.add(entry.getKey());
			}
		}
	}

	/**
	 * Rasterize available timetiles by generating cache time tiles layer by layer.
	 */
	private void generateCacheTimeTiles() {
		if (fileCoverage.isEmpty())
			return;

		HwClock right = fileCoverage.span().upperEndpoint();

		TimeTileIterator<? extends TimeTile> parentLayer = fileTimeTiles();
		// Layers use dt 60, 600, 6000 and 60000. The next step, 600000, exceeds 24*3600 and ends
		// the loop.
		for (int dt = DS_FIRST_LAYER_DT; dt <= 24*3600; dt *= DS_FACTOR) {
			// Example: dt 60 gives tiles of 600000 clock units, dt 600 gives 6000000.
			int len = dt * DS_TIME_TILE_LENGTH;

			right = right.lower(len);  // Ignore missing data at the end

			// Create the cache tiles of this layer, reusing those that already exist.
			for (int ts = 0; ts + len <= right.ts; ts += len) {
				HwClock left = new HwClock(ts);
				// Find overlapping parents
				Range<HwClock> ttSpan = Range.closedOpen(left, new HwClock(ts + len));
				// fork() is needed because in() narrows the iterator it is called on; without the
				// snapshot, parentLayer would shrink with each tile of this layer.
				ImmutableSortedSet<? extends TimeTile> parents
					= parentLayer.fork().in(ttSpan).sorted();
				
				// An existing tile with the same dt and start is reused, so repeated calls add no
				// duplicate tiles. Its parents still get it added as a child.
				Optional<CacheTimeTile> optional = cacheTimeTiles().withDt(dt).at(left).first();
				CacheTimeTile cacheTimeTile = optional.or(new CacheTimeTile(dt, ttSpan, parents));

				for (TimeTile parent : parents)
					parent.children.add(cacheTimeTile);

				if (!optional.isPresent()) {
					timeTiles.add(cacheTimeTile);  // timeTiles should not contain duplicates
					cacheCoverage = cacheCoverage.span(cacheTimeTile.span);
				}
			}
			// The parents of the next, coarser layer are all tiles of this dt, whether they were
			// reused or new.
			parentLayer = timeTiles().withDt(dt);
		}
	}

	TimeTileIterator<TimeTile> timeTiles () {
		return new TimeTileIterator<TimeTile>(TimeTile.class);
	}

	TimeTileIterator<FileTimeTile> fileTimeTiles () {
		return new TimeTileIterator<FileTimeTile>(FileTimeTile.class);
	}

	TimeTileIterator<CacheTimeTile> cacheTimeTiles () {
		return new TimeTileIterator<CacheTimeTile>(CacheTimeTile.class);
	}



	/**
	 * @return The "Current.xml" or null
	 * @see FileTimeTile
	 */
	public FileTimeTile getCurrent() {
		return current;
	}


	public DateTimeZone getSourceTimeZone() {
		DateTimeZone timeZone;
		synchronized (millisMap) {
			// Latest TimeMapping
			timeZone = millisMap.asDescendingMapOfRanges().values().iterator().next().timeZone;
		}
		return timeZone;
	}


	public DateTime getEdge() {
		// Without an edge, every call returns a fresh "now".
		if (null==edge)
			return DateTime.now();
		return edge;
	}

	public TreeRangeSet<HwClock> getFileCoverage() {
		return fileCoverage;
	}


	public void plot(Frame owner) {
		PlotFrame plot = new PlotFrame(owner, "Time mapping", "HwClock", "");
		AxisRenderer axisRenderer = plot.getAxisRenderer("y");
		axisRenderer.setTickLabelFormat(SimpleDateFormat.getDateTimeInstance());
		axisRenderer.setTickLabelRotation(75d);
		plot.setMargins(20, 80, 60, 60);

		// Only the last three days
		RangeMap<DateTime, TimeMapping> map = millisMap.subRangeMap(Range.atLeast(DateTime.now().minusDays(3)));

		// Successive entries
		for (Map.Entry<Range<DateTime>, TimeMapping> entry : map.asMapOfRanges().entrySet()) {
			Interval uptime;
			try {
				uptime = TimeLine.m(entry.getKey());
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				continue;
			}
			// Anchors
			for (Map.Entry<HwClock, DateTime> anchor : entry.getValue().anchors.entrySet()) {
				plot.add(anchor.getKey().ts, anchor.getValue().getMillis());
			}
			plot.strokeWidth = 0;
			plot.markerSize = 2;
			plot.markerColor = Colors.getHashColor(1f, 0.5f, uptime);
			plot.draw();

			// Line
			long y = uptime.getStartMillis();
			// Skips ranges whose start was open and became the epoch.
			if (0==y) continue;
			plot.add(entry.getValue().map(uptime.getStartMillis()).ts, y);
			plot.add(entry.getValue().map(uptime.getEndMillis()).ts, uptime.getEndMillis());
			plot.markerSize = 0;
			plot.strokeColor = plot.markerColor;
			plot.strokeWidth = 1;
			plot.draw();
		}
		plot.finish(true);
	}


	/**
	 * Coverage up to the edge, or up to now if no edge is known.
	 */
	public RangeMap<DateTime, CoverageState> getCoverage() {
		synchronized (coverageMap) {
			if (null==edge)
				return ImmutableRangeMap.copyOf(coverageMap.subRangeMap(Range.atMost(DateTime.now())));
			else
				return ImmutableRangeMap.copyOf(coverageMap.subRangeMap(Range.atMost(edge)));
		}
	}


	public RangeSet<DateTime> getUncoveredSet() {
		synchronized (uncoveredSet) {
			if (null==edge)
				return ImmutableRangeSet.copyOf(uncoveredSet.subRangeSet(Range.atMost(DateTime.now())).complement());
			else
				return ImmutableRangeSet.copyOf(uncoveredSet.subRangeSet(Range.atMost(edge)).complement());
		}
	}

	public void bumpEdge(HwClock edgeTs) {
		// The edge only moves forward.
		if (null==edge || toDateTime(edgeTs).isAfter(edge))
			edge = toDateTime(edgeTs);
	}




	/**
	 * Each filter method narrows this instance in place and returns it. Filters are lazy views
	 * over the concurrent timeTiles set.
	 */
	class TimeTileIterator<T extends TimeTile> implements Iterable<T>  {
		private FluentIterable<T> head;

		@SuppressWarnings("unchecked")
		private TimeTileIterator(Class clazz) {
			head = FluentIterable.from(timeTiles)
					.filter(clazz);
		}
		private TimeTileIterator(Collection<T> collection) {
			head = FluentIterable.from(collection);
		}
		public TimeTileIterator<T> at(final HwClock instant) {
			head = head.filter(new Predicate<TimeTile>() {
				@Override
				public boolean apply(TimeTile timeTile) {
					return timeTile.span.contains(instant); }
			});
			return this;
		}
		public TimeTileIterator<T> at (ReadableInstant instant) {
			// An instant inside a downtime, which has a singular mapping, matches no tile. The
			// cast requires a DateTime.
			if (millisMap.get((DateTime) instant).getOrigin() == TimeMapping.Origin.SINGULAR)
				head = head.limit(0);
			else
				return at(toHwClock(instant));
			return this;
		}
		public TimeTileIterator<T> at(long millis) {
			return at(TimeLine.this.toHwClock(millis));
		}
		public TimeTileIterator<T> in(final Range<HwClock> interval) {
			head = head.filter(
				new Predicate<TimeTile>() {
					@Override
					public boolean apply(TimeTile timeTile) {
						// isConnected is checked first because intersection throws for
						// disconnected ranges. The emptiness test leaves out tiles that only touch
						// at a bound.
						return
							   interval.isConnected(timeTile.span)
							&& !interval.intersection(timeTile.span).isEmpty();
					}
				});
			return this;
		}
		public TimeTileIterator<T> in(Interval interval) {
			return in(toHwClock(interval));
		}
		/** Retrieve an independent copy of the iterator, starting from the first. */
		TimeTileIterator<T> fork() {
			// Both this iterator and the fork read the same snapshot, so later changes to
			// timeTiles affect neither.
			ImmutableSet<T> set = head.toSet();  // This new set is in-memory only, small compared to the outer set
			head = FluentIterable.from(set);
			return new TimeTileIterator<>(set);
		}

		TimeTileIterator<T> withDt(final int dt) {
			head = head.filter(new Predicate<TimeTile>() {
				@Override
				public boolean apply(TimeTile timeTile) {
					return timeTile.getDt() == dt; }
			});
			return this;
		}
		ImmutableSortedSet<T> sorted() {
			// Requires TimeTile to be comparable.
			return sortedBy(Ordering.natural());  // No nulls
		}
		ImmutableSortedSet<T> sortedBy(Comparator<T> comparator) {
			return head.toSortedSet(comparator);
		}
		/**
		 * The first tile, if any.
		 */
		public Optional<T> first() {
			return head.first();
		}
		@Override
		public Iterator<T> iterator() {
			return head.iterator();
		}
		/**
		 * The last tile, if any.
		 */
		public Optional<T> last() {
			return head.last();
		}
	}

}
