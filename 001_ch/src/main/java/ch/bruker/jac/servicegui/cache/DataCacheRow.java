package ch.bruker.jac.servicegui.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This class is basically a folder that contains cache files.
 * Each file contains the cached data for one cache range.
 */
class DataCacheRow {
	private final File folder;
	
	public DataCacheRow(File parentFolder, String dataRowId) {
		folder = new File(parentFolder, dataRowId);
		// Also creates the folder, so merely looking up a row leaves an empty row folder on disk.
		folder.mkdirs();
	}


	public DataCacheFile getDataCacheFile(CacheRange cacheRange) {
		return new DataCacheFile(folder, cacheRange);
	}


	public DataCacheFile getLastDataCacheFile() {
		File[] files = folder.listFiles();
		if ((files == null) || (files.length == 0))
			return null;
		
		// Not sure that the files are returned in chronological order -> sort explicitly
		// This sorting works only because the file names are strings that consist of
		// fixed length times stamps (leading zeros!).
		Arrays.sort(files);

		// After sorting, the last entry is the newest cache range.
		return new DataCacheFile(files[files.length-1]);
	}


	public List<DataCacheFile> getDataCacheFiles() {
		// The constructor created the folder, so this only applies if it was deleted since.
		if (folder.exists() == false)
			return Collections.emptyList();
		
		List<DataCacheFile> dataCacheFiles = new Vector<>();
		for (File file : folder.listFiles())
			dataCacheFiles.add(new DataCacheFile(file));
		return dataCacheFiles;

	}
}
