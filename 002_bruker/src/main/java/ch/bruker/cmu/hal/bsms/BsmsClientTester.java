package ch.bruker.cmu.hal.bsms;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;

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
	 * Runs until stopped: the client reads the BSMS at the address of the stored CMU_BSMS_*
	 * parameters every minute and prints what it reached.
	 */
	public static void main(String[] args) {
		try {
			Configuration config = new Configuration(null);
			config.addParameter("CMU_BSMS_AVAILABLE", new SimpleBooleanParameter(false, Parameter.ParameterStorageClass.VOLATILE,
					Parameter.ParameterAccessLevel.PAR_READ_ONLY));
			MyBsmsClient b = new MyBsmsClient(config);
			config.loadPersistentParameterValues();
			b.setDaemon(false);
			b.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
