package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.jac.servicegui.SGUtils;

import java.io.File;

/**
 * A file of the cache that holds the data of one cache range. Its name is the range's start and
 * end hardware time, zero padded, so that the file names sort in time order.
 */
abstract class CacheFile {

	private static final String ENDING = ".cache";

	protected final File file;
	protected final CacheRange cacheRange;

	protected CacheFile(File parentFolder, CacheRange cacheRange) {
		this.file = new File(parentFolder, ParameterLogger.buildFilename(cacheRange.getRangeStartHwTime(),
				cacheRange.getRangeEndHwTime(), ENDING));
		this.cacheRange = cacheRange;
	}

	/**
	 * @param file a cache file, whose name tells its range
	 */
	protected CacheFile(File file) {
		this.file = file;
		this.cacheRange = new CacheRange(ParameterLogger.splitFilename(file.getName(), true),
				ParameterLogger.splitFilename(file.getName(), false));
	}

	public boolean exists() {
		return file.exists();
	}

	public CacheRange getCacheRange() {
		return cacheRange;
	}

	public Object loadData() {
		return SGUtils.load(file);
	}

	/** @return the file of the following cache range */
	public abstract CacheFile next();

	/** @return the file of the preceding cache range */
	public abstract CacheFile previous();

	/** Drops the data from the given hardware time on. */
	public abstract void truncate(long newLastHwTime);
}
