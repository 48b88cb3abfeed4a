/*
 * Represents a log stored as a zip archive whose file name gives its time span as two ten-digit
 * values. The header and data are read as separate entries of that zip through the source's
 * archive access. The header is parsed on first use and cached. When parsing fails, the archive is
 * invalidated and null is returned.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.collections.Pool;
import ch.bruker.jac.servicegui.data.io.Source;

import com.google.common.collect.Range;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchiveLog extends Log {

  private static final long serialVersionUID = 1L;

  public static final Pattern DATA_ARCHIVE = Pattern.compile("(\\d{10})_(\\d{10}).zip");
  private static final String HEADER_FILE = "Header.xml";
  private static final String DATA_FILE = "Data.bin";
  public final String filename;

  ArchiveLog(String filename) {
    this.filename = filename;
    final Matcher matcher = DATA_ARCHIVE.matcher(filename);
    if (!matcher.matches())
      throw new IllegalArgumentException("Invalid filename: " + filename);
    // For a name such as "0000001000_0000002000.zip", the span runs from the HwClock of the first
    // group to that of the second, with both ends included.
    span = Range.closed(new HwClock(matcher.group(1)), new HwClock(matcher.group(2)));
  }

  @Override
  public Header getHeader(Source source, Pool pool) {
    // Only a successful parse is cached, so after a failure the next call tries again.
    if (header == null) {
      try {
        header = HeaderParser.parse(pool, source.archives.openZip(filename, HEADER_FILE));
      } catch (Exception e) {
        SGUtils.err("Could not parse header in %s", filename);
        source.archives.invalidate(filename);
      }
    }
    return header;
  }

  @Override
  Demuxer getDemuxer(Source source, Pool pool) throws IOException {
    return new Demuxer(getHeader(source, pool), source.archives.openZip(filename, DATA_FILE));
  }

  @Override
  public void reset(Source source, Pool pool) {
    // Resetting drops the archive from the source's archive state; a header already cached here is
    // kept.
    source.archives.invalidate(filename);
  }

  @Override
  void release(Source source) {}

}
