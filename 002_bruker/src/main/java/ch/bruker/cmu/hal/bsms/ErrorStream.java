package ch.bruker.cmu.hal.bsms;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Installed in the CMU framework to supress a certain frequently appearing
 * CORBA COMM_FAILURE in the printed error messages
 *
 */
public class ErrorStream extends PrintStream {

	public ErrorStream(OutputStream err) {
		super(err);
	}

	/**
	 * Text containing the CORBA COMM_FAILURE code is dropped. Write errors are swallowed and
	 * bypass PrintStream error tracking, so checkError never reports them.
	 */
	@Override
	public void write(byte[] buf, int off, int len) {
		if (buf.length > 8000) {
			String s = new String(buf, off, len);
			if (!s.contains("IOP00410201: (COMM_FAILURE)")) {
				try {
					super.out.write(buf, off, len);
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}
}
