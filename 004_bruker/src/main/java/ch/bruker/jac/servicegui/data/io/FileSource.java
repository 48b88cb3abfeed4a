package ch.bruker.jac.servicegui.data.io;

import ch.bruker.jac.servicegui.Jac;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.InvalidSourceException;

import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Serves log data from a zip file, where the first path segment of the first entry names the root
 * folder. create opens and validates the zip and builds the source. The constructor then checks
 * the inherited archives, current and sysMsg directories through ls. stream, ls, isDirectory and
 * getFileSize all resolve paths against zip entries, and hashCode is a CRC32 of the whole file.
 */
public class FileSource extends Source {
	private final ZipFile zip;
	private final String binName;

	public static FileSource create(final File logFile) throws IOException {
		try {
			final ZipFile zip = new ZipFile(logFile);
			try {
				if (!zip.entries().hasMoreElements()) {
					throw new InvalidSourceException("File does not contain Log data.");
				}
				final String anyFile = ((ZipEntry) zip.entries().nextElement()).getName();
				// The root is the first path segment of the first zip entry. An empty zip or a
				// first name with no '/' rejects the source.
				if (anyFile.indexOf('/') < 0) {
					throw new InvalidSourceException("File does not contain Log data.");
				}
				// A first entry "root/current/time_refs.bin" gives the root "root".
				final String root = anyFile.substring(0, anyFile.indexOf('/'));
				return new FileSource(zip, logFile.getName(), root);
			} catch (final RuntimeException | IOException e) {
				// Any RuntimeException or IOException raised after the zip opens closes it before
				// rethrowing.
				zip.close();
				throw e;
			}
		} catch (final ZipException e) {
			// A file that cannot be read as a zip is reported as an invalid source.
			throw new InvalidSourceException("File does not contain Log data.");
		}
	}

	private FileSource(final ZipFile zip, final String binName, final String root) throws IOException {
		super(SourceProperties.LOG_ZIP_FILE(root), null, jacFromBinNameOrBinContent(binName, zip), getTypeLabel(new File(zip.getName())));

		this.binName = binName;
		this.zip = zip;

		if (archives.ls().isEmpty()) {
			throw new InvalidSourceException("No archives found");
		}

		if (!current.ls().contains("time_refs.bin")) {
			throw new InvalidSourceException("No time references found");
		}

		if (!sysMsg.ls().contains("SystemMessages.log")) {
			SGUtils.log("Log does not include system messages.");
		}
	}

	private static Jac jacFromBinNameOrBinContent(final String binName, final ZipFile binContent) {
		try {
			// The file name is tried first; content is read only when the name gives an
			// IllegalArgumentException.
			return Jac.fromBinName(binName);
		} catch (final IllegalArgumentException ignore) {
			SGUtils.log("Could not guess system type from filename. Reading from zipped headers\u2026");
			try {
				return Jac.fromBinContent(binContent);
			} catch (final IOException e2) {
				throw new InvalidSourceException("Could not determine system type");
			}
		}
	}

	@Override
	public String toString() {
		return origin + " - " + zip.getName();
	}

	protected static String getTypeLabel(final File file) {
		final long millis = file.lastModified();
		// Labels the source with the file's modification time in basic ISO form without
		// milliseconds.
		return "log_" + ISODateTimeFormat.basicDateTimeNoMillis().print(millis);
	}

	@Override
	InputStream stream(final String path) throws IOException {
		final ZipEntry entry = zip.getEntry(path);
		if (entry == null) {
			throw new RuntimeException("No file '" + path + "' in zip-archives.");
		}
		return zip.getInputStream(entry);
	}

	@Override
	public List<String> ls(String path) {
		// Zip entry names carry no leading slash, so one is stripped before matching.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		final LinkedHashSet<String> list = new LinkedHashSet<>();
		final Enumeration<? extends ZipEntry> enumeration = zip.entries();
		while (enumeration.hasMoreElements()) {
			final ZipEntry node = enumeration.nextElement();
			String name = node.getName();
			// For path "root/archives", entries "root/archives/a.zip" and "root/archives/sub/x"
			// yield "a.zip" and "sub". The directory entry itself is excluded by the length check.
			if (name.startsWith(path + "/") && name.length() > path.length() + 1) {
				name = name.substring(path.length() + 1);
				int endIndex = name.indexOf('/');
				// A name that begins with '/' is kept whole.
				if (endIndex <= 0) {
					endIndex = name.length();
				}
				list.add(name.substring(0, endIndex));
			}
		}

		// The LinkedHashSet removes duplicate child names while keeping the order they first
		// appear in.
		return ImmutableList.copyOf(list);
	}

	@Override
	public boolean isDirectory(final String path) {
		final ZipEntry entry = zip.getEntry(path);
		if (entry == null) {
			throw new RuntimeException("No directory '" + path + "' in zip-archives.");
		}

		return entry.isDirectory();
	}

	@Override
	public long getFileSize(final String filename) {
		final ZipEntry entry = zip.getEntry(filename);
		if (entry == null) {
			throw new RuntimeException("No directory '" + filename + "' in zip-archives.");
		}

		final long size = entry.getSize();
		// ZipEntry reports -1 when the size is unknown.
		if (size == -1) {
			throw new UnsupportedOperationException();
		}
		return size;
	}

	@Override
	public boolean reconnect() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode() {

		final CRC32 checksum = new CRC32();
		BufferedInputStream bis = null;
		try {
			// The whole file is read on every call; an I/O failure is only printed, and the
			// checksum of the bytes read so far is used.
			bis = new BufferedInputStream(new FileInputStream(zip.getName()));
			int read = 0;
			final byte[] buffer = new byte[1024];
			while (((read = bis.read(buffer)) != -1)) {
				checksum.update(buffer, 0, read);
			}

		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The cast keeps the low 32 bits of the CRC value.
		return (int) checksum.getValue();

	}

	@Override
	public void release() {
		// do nothing
	}
}
