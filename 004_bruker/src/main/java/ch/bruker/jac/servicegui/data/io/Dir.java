package ch.bruker.jac.servicegui.data.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File access relative to a prefix within a {@link Source}.
 */
public class Dir {

	private Source source;
	final String prefix;

	Dir(final String path) {
		prefix = path;
	}

	Dir bind(final Source source) {
		this.source = source;
		return this;
	}

	public InputStream open(final String filename) throws IOException {
		return source.stream(join(prefix, filename));
	}

	public InputStream openZip(final String zipFile, final String filename) throws IOException {
		// Entries are read in order until a name matches exactly; the returned stream is
		// positioned at that entry.
		final ZipInputStream fileStream = new ZipInputStream(open(zipFile));
		ZipEntry file;
		try {
			do {
				file = fileStream.getNextEntry();
				if (file == null) {
					throw new FileNotFoundException("No file '" + filename + "' in zip-archives.");
				}
			} while (!file.getName().equals(filename));
		} catch (final IOException | RuntimeException e) {
			// The stream is closed on failure only; on success the caller owns it.
			fileStream.close();
			throw e;
		}
		return fileStream;
	}

	public Collection<String> ls() {
		return source.ls(prefix);
	}

	public long getSize(final String path) throws IOException {
		return source.getFileSize(join(prefix, path));
	}

	public Collection<String> ls(final String subdir) {
		return source.ls(join(prefix, subdir));
	}

	public boolean isDirectory(final String path) {
		return source.isDirectory(join(prefix, path));
	}

	public void invalidateAll() {
		// nothing cached here
	}

	public void invalidate(final String file) {
		// nothing cached here
	}

	private static String join(final String... p) {
		final StringBuilder path = new StringBuilder();
		for (final String dir : p) {
			path.append(dir);
			// join("logs", "a.bin") gives "logs/a.bin", and join("logs/", "sub/") builds
			// "logs/sub/" before the last character is cut, giving "logs/sub".
			if (!dir.endsWith("/")) {
				path.append("/");
			}
		}
		// remove trailing "/"
		return path.substring(0, path.length() - 1);
	}

	public void release() {
		// Delegates to the bound source; FileSource does nothing here, so its zip remains open.
		source.release();
	}
}
