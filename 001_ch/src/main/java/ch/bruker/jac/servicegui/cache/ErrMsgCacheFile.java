/*
 * Keeps the error messages of one cache range as a stored LinkedHashSet in the file CacheFile
 * derives from folder and range. update merges new messages into the loaded set, or starts a new
 * one, then writes it back. truncate filters the loaded set and rewrites it.
 */
package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.ErrorMessage;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

class ErrMsgCacheFile extends CacheFile {

	public ErrMsgCacheFile(File parentFolder, CacheRange cacheRange) {
		super(parentFolder, cacheRange);
	}


	protected ErrMsgCacheFile(File file) {
		super(file);
	}


	@Override
	public ErrMsgCacheFile next() {
		return new ErrMsgCacheFile(file.getParentFile(), cacheRange.next());
	}

	
	@Override
	public ErrMsgCacheFile previous() {
		return new ErrMsgCacheFile(file.getParentFile(), cacheRange.previous());
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashSet<ErrorMessage> loadData() {
		return (LinkedHashSet<ErrorMessage>) super.loadData();
	}


	public void update(List<ErrorMessage> newErrorMsgs) {
		LinkedHashSet<ErrorMessage> errorMsgs;
		if (exists()) {
			// Cache file already exists. Load, append data, write back to disk
			errorMsgs = loadData();
			// A LinkedHashSet keeps insertion order and ignores elements equal to ones already
			// present, so an overlapping log adds each message once.
			errorMsgs.addAll(newErrorMsgs);
		} else {
			// Cache file does not yet exist. Create new one.
			errorMsgs = new LinkedHashSet<>(newErrorMsgs);
		}

		SGUtils.store(errorMsgs, file);
	}
	
	
	@Override
	public void truncate(long newLastHwTime) {
		LinkedHashSet<ErrorMessage> errorMsgs = loadData();
		for (Iterator<ErrorMessage> i = errorMsgs.iterator(); i.hasNext(); ) {
			ErrorMessage msg = i.next();
			// The >= test also drops a message stamped exactly at the limit: truncating to 1000
			// removes 1000 and keeps 999.
			if (msg.getHardwareTimestamp() >= newLastHwTime)
				i.remove();
		}
		SGUtils.store(errorMsgs, file);
	}
}
