/*
 * Abstract on-disk cache kept in a folder that the constructor creates; subclasses supply
 * per-range update, truncate and a compatibility check. appendSystemLogToCache maps a new log's
 * first and last timestamps to cache ranges and updates each range once, wrapping any failure in
 * IllegalStateException.
 */
package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.SystemLog;

import java.io.File;

abstract class Cache {
	protected final File folder;
	
	public Cache(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	protected abstract boolean isCompatible();

	public abstract void update(SystemLog systemLog, CacheRange cacheRange);

	public void appendSystemLogToCache(SystemLog newLog) {
		try {
			if (!newLog.isEmpty()) {
				SGUtils.println("Starting differential cache update...");
				CacheRange cacheRange1 = CacheRange.getCacheRange(newLog.getFirstTimestamp());
				update(newLog, cacheRange1);
				CacheRange cacheRange2 = CacheRange.getCacheRange(newLog.getLastTimestamp());
				// Equal ranges mean the log lies in one range, so this skips repeating the update
				// on it.
				if (!cacheRange2.equals(cacheRange1)) {
					update(newLog, cacheRange2);
				}
				SGUtils.println("Differential cache update done");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Differential cache update failed", e);
		}
	}

	public abstract void truncate(long newLastHwTime);
}
