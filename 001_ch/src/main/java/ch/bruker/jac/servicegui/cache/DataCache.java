package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.servicegui.data.DataRow;
import ch.bruker.jac.servicegui.data.SystemLog;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This class is basically a folder that contains data row folders.
 * A data row folder contains cache files for each data cache range.
 * The enclosing (this) folder is named after the downsampling factor.
 */
class DataCache extends Cache {
	private final int dsFactor;
	private final DataCacheRow dummyCacheRow;	// Arbitrary data row, used only to check existence of cache files


	public DataCache(File workingFolder, int dsFactor) {
		super(new File(workingFolder, String.valueOf(dsFactor)));		
		this.dsFactor = dsFactor;
		// Creating the row creates its folder, so this reference row exists even in an empty
		// cache.
		this.dummyCacheRow = getDataCacheRow("JAC_SUPPLY_VOLTAGE");	// Arbitrary data row, will be used only to check existence of cache files	
	}


	public int getDownsamplingFactor() {
		return dsFactor;
	}

	
	@Override
	public void update(SystemLog systemLog, CacheRange cacheRange) {
		// Skip system logs outside the cache range
		if ((systemLog.getFirstTimestamp() >= cacheRange.getRangeEndHwTime())
			|| (systemLog.getLastTimestamp() < cacheRange.getRangeStartHwTime()))
			return;

		for (DataRow dataRow : systemLog.getDataRows()) {			
			// Trim this data row to the boundaries of the cache range
			DataRow trimmedDataRow = dataRow.getRange((int) cacheRange.getRangeStartHwTime(), (int) cacheRange.getRangeEndHwTime());

			// Update the corresponding cache file
			DataCacheFile dataCacheFile = getDataCacheFile(trimmedDataRow.getID(), cacheRange);
			dataCacheFile.update(trimmedDataRow, dsFactor);
		}
	}


	@Override
	public void truncate(long newLastHwTime) {
		// Only the newest file of each row is truncated; earlier files are kept whole. So
		// newLastHwTime is expected to lie in the last range.
		for (DataCacheRow dataCacheRow : getAllDataCacheRows()) {
			DataCacheFile lastDataCacheFile = dataCacheRow.getLastDataCacheFile();
			if (lastDataCacheFile != null)
				lastDataCacheFile.truncate(newLastHwTime);
		}
	}

	
	public DataCacheFile getDataCacheFile(String dataRowID, CacheRange cacheRange) {
		return new DataCacheFile(this.folder, dataRowID, cacheRange);
	}
	
	
	/**
	 * @param hwTime
	 * @param rowId
	 * @return Determine the range in which the given hwTime is located and returns this cache file for the given row.
	 */
	public DataCacheFile getDataCacheFile(long hwTime, String rowId) {
		CacheRange cacheRange = CacheRange.getCacheRange(hwTime);
		DataCacheFile dataCacheFile = new DataCacheFile(folder, rowId, cacheRange);
		return dataCacheFile;
	}
	
	
	protected CacheRange getLastCacheRange() {
		// Find last cache range, check data cache
		CacheFile lastCacheFile = dummyCacheRow.getLastDataCacheFile();
		if (lastCacheFile == null)
			return null;
		
		return lastCacheFile.getCacheRange();
	}
	
	
	// Test if data could be loaded from the last cache file
	@Override
	protected boolean isCompatible() {
		// Find last cache file
		DataCacheFile lastCacheFile = dummyCacheRow.getLastDataCacheFile();
		if (lastCacheFile == null) {
			return true;	// Empty cache is considered compatible.
		}
		
		// Test if loading data from this cache file results to a non-null object
		if (lastCacheFile.loadData()==null) {
			return false;
		}

		return true;
	}


	private DataCacheRow getDataCacheRow(String dataRowId) {
		return new DataCacheRow(folder, dataRowId);
	}

	
	private List<DataCacheRow> getAllDataCacheRows() {
		// Collect all folders within this cache folder. Each represents a data row
		List<DataCacheRow> dataCacheRows = new Vector<>();
		// Every entry in this folder is taken as a data row folder.
		for (File file : folder.listFiles())
			dataCacheRows.add(new DataCacheRow(folder, file.getName()));
		return dataCacheRows;

	}


}
