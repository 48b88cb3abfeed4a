package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.servicegui.ConnectionManager;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.ErrorMessage;
import ch.bruker.jac.servicegui.data.SystemLog;
import ch.bruker.util.HeadlessInfoWindow;
import ch.bruker.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * Owns one data cache per downsampling factor plus the error message cache. All public methods are
 * synchronized, so latestAvailableHwTime changes together with the cache contents.
 */
public class CacheManager implements ConnectionManager.LogFileListener {
	private static final String CACHE_FOLDER_NAME = "cache";
	
	// Downsampling factors of the data caches, finest first
	private static final int[] DS_FACTORS = {10};

	private final List<Cache> allCaches = new Vector<>();
	private final File folder;
	private DataCache[] dataCaches;
	private ErrorMsgCache errorMsgCache;
    private List<File> zipFiles;
    private long latestAvailableHwTime;
    
    public CacheManager(File workingFolder) {
    	this.folder = new File(workingFolder, CACHE_FOLDER_NAME);
		initAllCaches();
    	// The check reads whatever already lies in the cache folder. If it is incompatible, the
    	// folder is deleted and recreated empty.
    	if (!isCompatible()) {
    		SGUtils.println("Cache is not compatible with this software version. Deleting...");
    		clear();    		
    	}
    	// Must run after a possible clear(), so that a deleted cache yields 0.
    	this.latestAvailableHwTime = determineLatestAvailableHwTime();
    }
    
	private void initAllCaches() {
    	folder.mkdirs();

    	// Cleared first because clear() calls this again, and the list must not keep the caches of
    	// the deleted folder.
    	allCaches.clear();
    	
    	dataCaches = new DataCache[DS_FACTORS.length];
    	for (int i=0; i<DS_FACTORS.length; i++) {
    		dataCaches[i] = new DataCache(folder, DS_FACTORS[i]);
    		allCaches.add(dataCaches[i]);
    	}    	
		errorMsgCache = new ErrorMsgCache(folder);
    	allCaches.add(errorMsgCache);
    }
    
    
	public static int getFinestDownsamplingFactor() {
		return DS_FACTORS[0];
	}
	
	
	@Override
	public synchronized void listOfLogfilesChanged(List<File> zipFiles) {
		this.zipFiles = zipFiles;
	}
	
	
	/**
	 * @param hwTime Hardware time
	 * @return Return the data cache file of the data cache that corresponds best to the given resolution
	 */
	public synchronized DataCacheFile getDataCacheFile(long hwTime, String rowID, double resolution) {
		DataCache dataCache = determineDataCache(resolution);
		
		// Get data file within the cache range
		DataCacheFile dataCacheFile = dataCache.getDataCacheFile(hwTime, rowID);
		return dataCacheFile;
	}

	
	/**
	 * Let the cache manager be sure, that the data in this cache range is built.
	 * @param hwTime Hardware time contained in the cache range to be built.
	 */
	public synchronized void build(long hwTime) {
		if (isAvailable(hwTime))
			return;	// Well, it seems, we need not to build

		String msg = "Loading data, creating cache...  Please wait.";
		HeadlessInfoWindow.showHeadlessInfoWindow("Creating cache...", msg, true);
		// A single range counts as build 0 of 1, so the progress bar runs from 0 to 100%.
		build(hwTime, 0, 1);
		HeadlessInfoWindow.disposeHeadlessInfoWindow();
	}

	
	public synchronized void build(long startHwTime, long endHwTime) {
		if (startHwTime > endHwTime) {
			SGUtils.println("Warning: Invalid cache range to build: " + startHwTime + " > " + endHwTime);
			return;
		}
		
		// Make a list of the cache ranges that have to be built
		List<CacheRange> cacheRangesToBuild = new Vector<>();
		CacheRange cacheRange = CacheRange.getCacheRange(startHwTime);
		// Walks consecutive ranges from the range of startHwTime up to the one containing
		// endHwTime. This ends because startHwTime <= endHwTime was checked above. Example: start
		// 100, end 900000 gives [0,432000), [432000,864000) and [864000,1296000).
		while (true) {
			if (isAvailable(cacheRange.getRangeStartHwTime()) == false)
				cacheRangesToBuild.add(cacheRange);
			if (cacheRange.contains(endHwTime))
				break;
			cacheRange = cacheRange.next();
		}
		if (0 == cacheRangesToBuild.size())
			return;		// Well, it seems, we need not to build
		
		String msg = "Loading data, creating cache...  Please wait.";
		HeadlessInfoWindow.showHeadlessInfoWindow("Creating cache...", msg, true);
		int nOfBuild = 0;
		for (CacheRange cacheRange1 : cacheRangesToBuild)
			build(cacheRange1.getRangeStartHwTime(), nOfBuild++, cacheRangesToBuild.size());
		HeadlessInfoWindow.disposeHeadlessInfoWindow();
	}

	
	public synchronized boolean isAvailable(long hwTime) {
		// Times past the latest cached time count as unavailable without looking at the disk.
		if (hwTime > latestAvailableHwTime)
			return false;
		CacheRange cacheRange = CacheRange.getCacheRange(hwTime);
		DataCacheFile dataCacheFile  = dataCaches[0].getDataCacheFile("JAC_SUPPLY_VOLTAGE", cacheRange);	// Use only one data row to check for cache file existence (most probably the most regular one).
		return dataCacheFile.exists();
	}

	
	/**
	 * Append a SystemLog to the existing cache. Caches for the first and last
	 * timestamp in that system log will be appended accordingly.
	 * @param newLog
	 */
	public synchronized void appendSystemLogToCache(SystemLog newLog) {
		if (newLog.isEmpty())
			return;
		
		// A failed update leaves the latest available time unchanged, as a failed build does.
		try {
			for (Cache cache : allCaches)
				cache.appendSystemLogToCache(newLog);
		} catch (IllegalStateException e) {
			SGUtils.println("Error: " + e);
			return;
		}
		
		// Set to the log's last timestamp, not to the maximum, so an appended log is taken to be
		// the newest data.
		this.latestAvailableHwTime = newLog.getLastTimestamp();
	}

	
	public synchronized List<ErrorMessage> getErrorMessages(long startHwTime, long endHwTime, int maxNrOfErrorMsgs) {
		return errorMsgCache.getErrorMessages(startHwTime, endHwTime, maxNrOfErrorMsgs);
	}
	
		
	/**
	 * Remove all data that's younger than the given hardware time stamp.
	 * This does also mean that the latest available hw time has to be
	 * adjusted.
	 * @param newLastHwTime
	 */
	public synchronized void truncate(long newLastHwTime) {
		for (Cache cache : allCaches)
			cache.truncate(newLastHwTime);
		
		// Set even if newLastHwTime is later than the data actually cached.
		this.latestAvailableHwTime = newLastHwTime;
	}
	
	
	public synchronized boolean clear() {
		boolean success = Utils.deleteDirectory(folder);
		if (!success)
			SGUtils.println("Error: Deleting the cache failed!");
		// 0 is the same value determineLatestAvailableHwTime returns for an empty cache.
		this.latestAvailableHwTime = 0;
		initAllCaches();
		return success;
	}


	private void build(long hwTime, int nOfBuild, int totalBuilds) {
		CacheRange cacheRange = CacheRange.getCacheRange(hwTime);
		List<File> zipFilesToCache = cacheRange.getCorrespondingZipFiles(zipFiles);
		// Log files exist but none overlaps this range: there is a gap in hardware time. The range
		// is left unbuilt and stays unavailable.
		if ((false == zipFiles.isEmpty()) && (true == zipFilesToCache.isEmpty())) {
			SGUtils.println("Error: Big hardware time leap detected. Cannot handle, system logs must be consecutive!");
			return;
		}

		SGUtils.println("Building cache. File nr " + nOfBuild + " of " + totalBuilds);
		long start = System.currentTimeMillis();
		String prevHwId = null;
		String prevVers = null;
		int progressCounter = 0;
		
		
		// Iterate all log files and update the cache file
		for (File zipFile : zipFilesToCache) {
			// For each log file: Do caching for this range
			try {
				// Overall progress spans all builds. Example: build 1 of 4 with 2 of 4 files done
				// gives 100*(1+0.5)/4 = 37%.
				double currentBuildProgress = (double)(progressCounter++)/zipFilesToCache.size();
				HeadlessInfoWindow.setProgress((int)(100*(nOfBuild + currentBuildProgress)/totalBuilds));
				SystemLog currentSystemLog = new SystemLog(new ZipFile(zipFile));
				// A different hardware ID throws. The catch below logs it and skips only this
				// file; later files are still processed.
				if (prevHwId != null && !currentSystemLog.getHardwareID().equals(prevHwId)) {
					throw new RuntimeException("Cannot create cache from incompatible log files");
				}
				if (prevVers != null && !currentSystemLog.getVersion().equals(prevVers)) {
					SGUtils.println("Warning: Creating cache with different versions of log files");
				}
				prevHwId = currentSystemLog.getHardwareID();
				prevVers = currentSystemLog.getVersion();
				for (Cache cache : allCaches)
					cache.update(currentSystemLog, cacheRange);

			    // Update latest hwTime
			    long newEndHwTime = Math.min(currentSystemLog.getLastTimestamp(), cacheRange.getRangeEndHwTime());
				latestAvailableHwTime = Math.max(latestAvailableHwTime, newEndHwTime);
			} catch (Exception e) {
				SGUtils.println("Error: " + e + ", file: " + zipFile);
			}
		}

		SGUtils.println("Cache done: " + (System.currentTimeMillis()-start) + "ms");
	}


	private boolean isCompatible() {
		boolean isCompatible = true;
		for (Cache cache : allCaches)
			isCompatible = isCompatible && cache.isCompatible();
		return isCompatible;
	}


	/**
	 * The latest available hw time is recovered by extracting the
	 * respective value from the cache
	 * @return The latest available hardware time, 0 for an empty cache
	 */
	private long determineLatestAvailableHwTime() {
		// Find last cache range, check data cache
		CacheRange lastCacheRange = dataCaches[0].getLastCacheRange();
		if (lastCacheRange == null)
			return 0;

		// Find last time stamp
		DataCacheFile dataCacheFile  = dataCaches[0].getDataCacheFile("JAC_SUPPLY_VOLTAGE", lastCacheRange);	// Use only one data row to check for cache file existence (most probably the most regular one).
		// The last timestamp in the newest file of the reference row stands for the whole cache.
		return dataCacheFile.loadData().getLastTimestamp();
	}


	private DataCache determineDataCache(double resolution) {
		// Which DS file to use
		int dsFactor = Math.max(DS_FACTORS[0], (int) Math.floor(1.0/resolution));
	    for (int i=DS_FACTORS.length-1; i>=0; i--)
	        if (dsFactor >= DS_FACTORS[i]) {
	            dsFactor = DS_FACTORS[i];
	            return dataCaches[i];
	        }
	    return dataCaches[0];
	}
	
}
