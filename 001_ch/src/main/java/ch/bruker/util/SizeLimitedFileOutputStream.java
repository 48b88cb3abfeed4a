/*
 * A file output stream that counts the bytes it writes and silently drops everything past
 * maxBytes.
 */
package ch.bruker.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that drops what goes beyond a maximum file size.
 */
public class SizeLimitedFileOutputStream extends FileOutputStream {

	private final long maxBytes;
	private long written = 0;

	public SizeLimitedFileOutputStream(long maxBytes, File file) throws FileNotFoundException {
		super(file);
		this.maxBytes = maxBytes;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (written < maxBytes) {
			super.write(b);
			written++;
		}
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		// Clips the block to the room left: with maxBytes 100 and 95 written, a 10-byte write
		// passes only its first 5 bytes; once full, allowed is 0 and the write does nothing.
		int allowed = (int) Math.min(len, maxBytes - written);
		if (allowed > 0) {
			super.write(b, off, allowed);
			written += allowed;
		}
	}

	@Override
	public synchronized void write(byte[] b) throws IOException {
		// Routed through the counting method, because FileOutputStream writes a whole array
		// without calling it.
		write(b, 0, b.length);
	}
}
