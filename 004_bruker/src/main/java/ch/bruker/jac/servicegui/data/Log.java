package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.io.Source;

import com.google.common.collect.Range;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base type of a log in the time map. span is the HwClock range the log covers.
 */
public abstract class Log implements Serializable {
	/**
	 * Instances are Serializable, so incompatible field changes must change this id.
	 */
	private static final long serialVersionUID = 1L;

	public Range<HwClock> span;
	/**
	 * May be null. PrunedLog copies this field and throws from getHeader when it is null.
	 */
	public Header header = null;

	/**
	 * Obtains a file header from a log file.
	 * 
	 * @param source
	 *            the Source
	 * @param pool
	 *            the Pool used for allocating virtual file readers
	 * @return The log's file header
	 */
	public abstract Header getHeader(Source source, Pool pool);

	/**
	 * Obtain a demuxer for subsequent access to maps.
	 * 
	 * @param source
	 *            the Source object
	 * @param pool
	 *            the Pool used for allocating virtual file readers
	 * @return a Demuxer ready for use
	 * @throws IOException
	 *             if the demuxer is not ready
	 */
	abstract Demuxer getDemuxer(Source source, Pool pool) throws IOException;

	/**
	 * Release the underlying files if possible.
	 * 
	 * @param source
	 *            the Source
	 */
	abstract void release(Source source);

	/**
	 * Remove internal data links. To be used when the underlying files are pruned.
	 * 
	 * @param source
	 *            the Source
	 * @param pool
	 *            the Pool used for allocating virtual file readers
	 */
	public abstract void reset(Source source, Pool pool);
}
