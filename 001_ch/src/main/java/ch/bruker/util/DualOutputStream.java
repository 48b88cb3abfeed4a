/*
 * Sends every byte and every flush to two streams, the first before the second.
 */
package ch.bruker.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams.
 */
public class DualOutputStream extends OutputStream {

	private final OutputStream first;
	private final OutputStream second;

	public DualOutputStream(OutputStream first, OutputStream second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void write(int b) throws IOException {
		first.write(b);
		second.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Each stream gets the block in one call; an exception from the first stream means the
		// second never gets it.
		first.write(b, off, len);
		second.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		first.flush();
		second.flush();
	}
}
