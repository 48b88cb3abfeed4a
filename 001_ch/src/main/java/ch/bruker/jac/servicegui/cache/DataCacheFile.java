package ch.bruker.jac.servicegui.cache;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.DataRow;
import ch.bruker.jac.servicegui.data.DsDataRow;

import java.io.File;

/**
 * This class describes basically a file that contains data of a given data row
 * that corresponds to a given cache range.
 */
public class DataCacheFile extends CacheFile {

	public DataCacheFile(File cacheFolder, String dataRowId, CacheRange range) {
		this(new File(cacheFolder, dataRowId), range);
	}

	
	protected DataCacheFile(File parentFolder, CacheRange cacheRange) {
		super(parentFolder, cacheRange);
	}


	protected DataCacheFile(File file) {
		super(file);
	}


	@Override
	public DataCacheFile next() {
		return new DataCacheFile(file.getParentFile(), cacheRange.next());
	}
	
	
	@Override
	public DataCacheFile previous() {
		return new DataCacheFile(file.getParentFile(), cacheRange.previous());
	}

	
	@Override
	public DsDataRow loadData() {
		return (DsDataRow) super.loadData();
	}


	/**
	 * Append the given data row to this cache file, downsample it with the
	 * given downsample factor.
	 * @param dataRow
	 * @param dsFactor Downsampling factor
	 */
	public void update(DataRow dataRow, int dsFactor) {
		DsDataRow dsDataRow;
		// The whole row is loaded, extended and written back on every update. A new file starts
		// downsampling at offset 0, while an existing one continues from its stored state.
		if (exists()) {
			// Cache file already exists. Load, append data, write back to disk
			dsDataRow = loadData();
			condPrintln("Appending "+dataRow.getFirstTimestamp()+"_"+dataRow.getLastTimestamp()+" to previous cache file ("+file.getName()+")",dataRow.getID());
			dsDataRow.downsampleAndAppend(dataRow);	// Does downsampling
		} else {
			// Cache file does not yet exist. Create new one.
			condPrintln("Creating for "+dataRow.getFirstTimestamp()+"_"+dataRow.getLastTimestamp()+" a new cache file ("+file.getName()+")",dataRow.getID());
			dsDataRow = dataRow.getDownsampledRow(dsFactor, 0);	// Does downsampling
		}

		// Finally, store in cache directory
		SGUtils.store(dsDataRow, file);
	}


	@Override
	public void truncate(long newLastHwTime) {
		DsDataRow dsDataRow = loadData();
		// Out-of-range truncation is only logged; the truncation and store still go ahead.
		if (dsDataRow.isEmpty() || (newLastHwTime < dsDataRow.getFirstTimestamp()))
			SGUtils.println("Error: Trying to truncate outside data cache file.");

		condPrintln("Truncating cache file (" + file.getName() + ") to " + newLastHwTime, dsDataRow.getID());
		// DsDataRow.truncate takes int, so the hardware time must fit into an int.
		dsDataRow.truncate((int)newLastHwTime);
		SGUtils.store(dsDataRow, file);
	}

	
	private static void condPrintln(Object toPrint, String dataRowId) {
		// Only the reference row logs, so one message stands for the same action on all rows.
		if ("JAC_SUPPLY_VOLTAGE".equals(dataRowId))
			SGUtils.println("[For all data rows:] " + toPrint);
	}
}
