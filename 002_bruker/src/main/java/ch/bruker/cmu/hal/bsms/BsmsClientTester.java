package ch.bruker.cmu.hal.bsms;

import ch.bruker.jac.config.Configuration;

import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;

import java.util.Vector;

/**
 * Test class to see if the value retrieval through the BSMS
 * does actually work
 */
public final class BsmsClientTester {

	/**
	 * A minimal client that reads only the helium level and discards the values.
	 */
	private static class MyBsmsClient extends BsmsClient {

		public MyBsmsClient(Configuration config) {
			super(config);
		}

		@Override
		protected void useProperties(Vector<BsmsPropertyExt[]> props) {
			// does nothing
		}

		@Override
		protected Vector<String[]> getParameterNames() {
			Vector<String[]> names = new Vector<String[]>();
			names.add(new String[] {BsmsDef.BSMS_DEF_SLCB_HE_LEVEL});
			return names;
		}
	}

	/**
	 * The client thread is a daemon, so it runs only while some non-daemon thread keeps the JVM
	 * alive.
	 */
	public static void main(String[] args) {
		try {
			MyBsmsClient b = new MyBsmsClient(new Configuration(null));
			b.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
