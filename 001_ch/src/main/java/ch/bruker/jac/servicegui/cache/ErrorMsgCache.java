/*
 * Stores the error messages of system logs in one cache file per cache range, kept in a subfolder
 * of the working folder, and reads them back for a time window. update writes the messages of a
 * log that fall inside a range into that range's file. truncate cuts only the newest file.
 * getErrorMessages starts at the file whose range holds the start time and walks forward through
 * next(). isCompatible reports false when a single-file cache sits beside the folder or the newest
 * file cannot be loaded.
 */
package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.servicegui.data.ErrorMessage;
import ch.bruker.jac.servicegui.data.SystemLog;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

class ErrorMsgCache extends Cache {

	private static final String OLD_CACHE_FILE_NAME = "errormsg.cache";
	private static final String CACHE_NAME = "errormsg";

	public ErrorMsgCache(File workingFolder) {
		super(new File(workingFolder, CACHE_NAME));
	}

	@Override
	public void update(SystemLog systemLog, CacheRange cacheRange) {
		// Skip a log that lies wholly outside the range: one starting at or after the range end,
		// or ending before the range start.
		if(systemLog.getFirstTimestamp() >= cacheRange.getRangeEndHwTime()
				|| systemLog.getLastTimestamp() < cacheRange.getRangeStartHwTime())
			return;
		ErrMsgCacheFile errMsgCacheFile = getErrMsgCacheFile(cacheRange);
		// The range bounds are narrowed to int because ErrorMessage.getRange takes int hardware
		// times.
		List<ErrorMessage> range = ErrorMessage.getRange(systemLog.getErrorMessages(),
				(int)cacheRange.getRangeStartHwTime(), (int)cacheRange.getRangeEndHwTime());
		errMsgCacheFile.update(range);
	}

	@Override
	public void truncate(long newLastHwTime) {
		// Only the file whose name sorts last is cut, so messages at or after the new end in older
		// files stay.
		ErrMsgCacheFile lastErrMsgCacheFile = getLastErrMsgCacheFile();
		if(lastErrMsgCacheFile != null)
			lastErrMsgCacheFile.truncate(newLastHwTime);
	}

	public List<ErrorMessage> getErrorMessages(long startHwTime, long endHwTime, int maxNrOfErrorMsgs) {
		CacheRange cacheRange = CacheRange.getCacheRange(startHwTime);
		Vector<ErrorMessage> list = new Vector<ErrorMessage>();
		// The loop has no condition and ends only through the break below, so a window whose end
		// is never reached keeps calling next().
		for (ErrMsgCacheFile curCacheFile = getErrMsgCacheFile(cacheRange); ; curCacheFile = curCacheFile.next()) {
			LinkedHashSet<ErrorMessage> errorMsgs = new LinkedHashSet<ErrorMessage>();
			// A range with no file adds an empty set, so gaps in the cache still move the walk
			// forward.
			if(curCacheFile.exists())
				errorMsgs = curCacheFile.loadData();
			boolean isFirst =curCacheFile.cacheRange.contains(startHwTime);
			boolean isLast = curCacheFile.cacheRange.contains(endHwTime);
			// Messages are filtered one by one only in the boundary files, or when the whole file
			// would pass the limit (list 90, file 20, max 100 stops at 100). Files in between are
			// added whole.
			if (isFirst || isLast || (list.size() + errorMsgs.size()) > maxNrOfErrorMsgs)
				for(ErrorMessage msg : errorMsgs) {
					if (list.size() == maxNrOfErrorMsgs)
						break;
					if(msg.getHardwareTimestamp() >= startHwTime && msg.getHardwareTimestamp() <= endHwTime)
						list.add(msg);
				}
			else
				list.addAll(errorMsgs);
			// Stop after the file that holds the end time, or once the limit is reached.
			if (isLast || list.size() >= maxNrOfErrorMsgs)
				break;
		}
		return list;
	}

	@Override
	protected boolean isCompatible() {
		// folder's parent is the working folder, where the single-file cache would lie.
		if(new File(folder.getParentFile(), OLD_CACHE_FILE_NAME).exists())
			return false;
		ErrMsgCacheFile lastCacheFile = getLastErrMsgCacheFile();
		if (lastCacheFile == null)
			return true;
		// A null result means the newest file cannot be read in the current format.
		if (lastCacheFile.loadData() == null)
			return false;
		return true;
	}

	private ErrMsgCacheFile getErrMsgCacheFile(CacheRange cacheRange) {
		return new ErrMsgCacheFile(folder, cacheRange);
	}

	private ErrMsgCacheFile getLastErrMsgCacheFile() {
		File[] files = folder.listFiles();
		if (files == null || files.length == 0)
			return null;
		// Sorted by name, the last file is taken as the latest range.
		Arrays.sort(files);
		return new ErrMsgCacheFile(files[files.length - 1]);
	}

}
