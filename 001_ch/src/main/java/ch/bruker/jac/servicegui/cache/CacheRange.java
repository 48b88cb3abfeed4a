package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.logger.ParameterLogger;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * An instance of this class represents a cache range that is
 * defined by a start and an end hardware time. The cache has some
 * implicit assumptions on temporal correlations, based on these
 * cache ranges.
 */
public class CacheRange {
	
	/**
	 * 5*24*3600 = 432000 hardware time units per range.
	 */
	public final static int CACHE_INTERVAL = 5*24*3600;	// Length of a cache range in hardware time units

	private final long rangeStartHwTime;
	private final long rangeEndHwTime;
	
	
	public CacheRange(long startHwTime, long endHwTime) {
		this.rangeStartHwTime = startHwTime;
		this.rangeEndHwTime = endHwTime;
	}
	
	public long getRangeStartHwTime() {
		return rangeStartHwTime;
	}


	public long getRangeEndHwTime() {
		return rangeEndHwTime;
	}


	/**
	 * Half-open interval: the end time belongs to the next range.
	 */
	public boolean contains(long hwTime) {
		if ((hwTime >= rangeStartHwTime) && (hwTime < rangeEndHwTime))
			return true;
		return false;
	}


	/**
	 * @param allZipFiles
	 * @return The subset of the given log files that overlap with this cache range.
	 */
	public List<File> getCorrespondingZipFiles(List<File> allZipFiles) {
		// Expects the list sorted by time. The result runs from the first file ending at or after
		// the range start to the last file starting before the range end. It is a subList view of
		// the given list.
		int startIndex = -1;
		int endIndex = -1;
		for (int i=0; i<allZipFiles.size(); i++) {
			// Compare with current file
			long currentStartTimestamp = ParameterLogger.splitFilename(allZipFiles.get(i).getName(), true);
			long currentEndTimestamp = ParameterLogger.splitFilename(allZipFiles.get(i).getName(), false);
			if ((currentEndTimestamp >= rangeStartHwTime) && (startIndex < 0))
				startIndex = i; 
			if (currentStartTimestamp < rangeEndHwTime)
				endIndex = i;
		}
		
		return (startIndex < 0)
				? new Vector<File>()
				: allZipFiles.subList(startIndex, endIndex+1);
	}

	
	public CacheRange next() {
		return new CacheRange(rangeEndHwTime, rangeEndHwTime + CACHE_INTERVAL);
	}

	
	public CacheRange previous() {
		return new CacheRange(rangeStartHwTime - CACHE_INTERVAL, rangeStartHwTime);
	}
	
	
	/**
	 * Return the cache range corresponding to the given hardware time
	 * @param hwTime
	 */
	public static CacheRange getCacheRange(long hwTime) {
		long startHwTime = getCacheFileRange(hwTime, true);
		long endHwTime = getCacheFileRange(hwTime, false);
		return new CacheRange(startHwTime, endHwTime);
	}

	
	private static long getCacheFileRange(long hwTime, boolean start) {
		// Return two time stamps periodically different by CACHE_INTERVAL
		long startTimestamp = hwTime/CACHE_INTERVAL*CACHE_INTERVAL;
		return start
				? startTimestamp
				: (startTimestamp + CACHE_INTERVAL);
	}
	
	@Override
	public String toString() {
		return "CacheRange [" + rangeStartHwTime + ", " + rangeEndHwTime + "]";
	}


	/**
	 * Uses both bounds, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (rangeEndHwTime ^ (rangeEndHwTime >>> 32));
		result = prime * result + (int) (rangeStartHwTime ^ (rangeStartHwTime >>> 32));
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CacheRange other = (CacheRange) obj;
		if (rangeEndHwTime != other.rangeEndHwTime)
			return false;
		if (rangeStartHwTime != other.rangeStartHwTime)
			return false;
		return true;
	}
	
}
