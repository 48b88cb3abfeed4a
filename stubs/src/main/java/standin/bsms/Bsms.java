/*
 * Stand-in for a BSMS (the magnet's control unit, a CORBA server that cannot be had here). It serves
 * BsmsControl as corbaloc::HOST:PORT/BsmsControlServer with the parameter values given on its
 * command line, each "ID=TYPE:VALUE" with TYPE f (float), i (integer), b (boolean) or s (text), e.g.
 * ELCBFW=s:IDFW 121101 HELEVEL=f:82.5 HELEVELSUCCESS=i:0 HELEVELTIMEMEAS=i:3600 HELOW=f:40
 * MAG_REFRIG_MON_AVAIL=b:true MAG_RAD_SHIELD_TEMP=f:75. A read of any other parameter is refused;
 * what is written to it is printed and kept.
 *
 *   java -cp <jar> standin.bsms.Bsms HOST PORT ID=TYPE:VALUE...
 */
package standin.bsms;

import de.lorneno.nmr.sc.bsms.BsmsControlPOA;
import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;
import de.lorneno.nmr.sc.bsms.BsmsParamNotAvailable;
import de.lorneno.nmr.sc.bsmsCommon.BsmsProperty;
import de.lorneno.nmr.sc.bsmsCommon.BsmsValueType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.PortableServer.POAHelper;
import org.openorb.corbaloc.CorbalocServiceHelper;

public class Bsms extends BsmsControlPOA {

	private final Map<String, BsmsValueType> values = new HashMap<String, BsmsValueType>();

	public static void main(String[] args) throws Exception {
		Bsms bsms = new Bsms();
		for (int i = 2; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			bsms.values.put(parameter[0], value(parameter[1]));
		}
		Properties props = new Properties();
		props.put("iiop.hostname", args[0]);
		props.put("iiop.port", args[1]);
		ORB orb = org.openorb.CORBA.ORB.init(new String[0], props);
		POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
		CorbalocServiceHelper.narrow(orb.resolve_initial_references("CorbalocService")).put("BsmsControlServer", bsms._this(orb));
		System.out.println("BSMS on corbaloc::" + args[0] + ":" + args[1] + "/BsmsControlServer");
		orb.run();
	}

	static BsmsValueType value(String typed) {
		BsmsValueType v = new BsmsValueType();
		String text = typed.substring(2);
		switch (typed.charAt(0)) {
			case 'f': v.FloatVal(Float.parseFloat(text)); break;
			case 'i': v.LongVal(Integer.parseInt(text)); break;
			case 'b': v.BooleanVal(Boolean.parseBoolean(text)); break;
			default: v.StringVal(text); break;
		}
		return v;
	}

	@Override
	public synchronized BsmsPropertyExt[] getParameters(String[] parIds) throws BsmsParamNotAvailable {
		BsmsPropertyExt[] properties = new BsmsPropertyExt[parIds.length];
		for (int i = 0; i < parIds.length; i++) {
			BsmsValueType v = values.get(parIds[i]);
			if (v == null) {
				throw new BsmsParamNotAvailable(parIds[i], "not available");
			}
			properties[i] = new BsmsPropertyExt(parIds[i], "", "", "", 0, v, v, v, v);
		}
		return properties;
	}

	@Override
	public synchronized void pushParameters(int key, BsmsProperty[] parameters) {
		for (BsmsProperty p : parameters) {
			System.out.println("written " + p.parId);
			values.put(p.parId, p.value);
		}
	}

	@Override
	public int lockBsms(String parGroup, String keyOwner) {
		return 1;
	}

	@Override
	public void unlockBsms(String parGroup, int key) {
	}

	@Override
	public boolean isLocked(String parGroup, StringHolder keyOwner, IntHolder lockDuration) {
		keyOwner.value = "";
		lockDuration.value = 0;
		return false;
	}

	@Override
	public void releaseBsms() {
	}

	@Override
	public void defineParameterGroup(String parGroup, String[] parIds) {
	}

	@Override
	public BsmsPropertyExt[] undefineParameterGroup(String parGroup) {
		return new BsmsPropertyExt[0];
	}
}
