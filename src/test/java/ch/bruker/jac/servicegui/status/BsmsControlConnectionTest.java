/*
 * Serves the BSMS CORBA interface from an in-process servant on an OpenORB ORB bound to loopback,
 * and calls it through BsmsControlConnection. The servant knows one parameter and reports every
 * write as locked. The test checks that a read comes back with its value, that
 * BsmsParamNotAvailable and BsmsIsLocked reach the client with their fields, and that isLocked
 * fills its out holders.
 */
package ch.bruker.jac.servicegui.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.lorneno.nmr.sc.bsms.BsmsControl;
import de.lorneno.nmr.sc.bsms.BsmsControlPOA;
import de.lorneno.nmr.sc.bsms.BsmsIsLocked;
import de.lorneno.nmr.sc.bsms.BsmsParamNotAvailable;
import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;
import de.lorneno.nmr.sc.bsmsCommon.BsmsProperty;
import de.lorneno.nmr.sc.bsmsCommon.BsmsValueType;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.PortableServer.POAHelper;
import org.openorb.corbaloc.CorbalocServiceHelper;

/**
 * The checked-in BSMS skeleton and helpers work together with the classes generated from
 * bsms.idl: the Service GUI's BSMS connection calls a servant over loopback.
 */
public class BsmsControlConnectionTest {

    /** A BSMS with one parameter, locked by "magnet". */
    private static final class Bsms extends BsmsControlPOA {
        /**
         * Wraps the float in a BsmsValueType through its FloatVal setter.
         */
        private static BsmsValueType value(float f) {
            BsmsValueType v = new BsmsValueType();
            v.FloatVal(f);
            return v;
        }

        /**
         * Only the first requested id is looked at; a known one gives a single property whose
         * value is 310.5.
         */
        public BsmsPropertyExt[] getParameters(String[] parIds) throws BsmsParamNotAvailable {
            if (!parIds[0].equals("VTC_SAFE_TEMP_CRP")) {
                throw new BsmsParamNotAvailable(parIds[0], "unknown");
            }
            return new BsmsPropertyExt[] { new BsmsPropertyExt(parIds[0], "", "K", "", 0, value(310.5f), value(0f), value(400f), value(0.1f)) };
        }

        /**
         * Every write is refused with the lock owner "magnet", 30 and the first parameter's id; an
         * empty array ends in ArrayIndexOutOfBoundsException instead.
         */
        public void pushParameters(int key, BsmsProperty[] parameters) throws BsmsIsLocked {
            throw new BsmsIsLocked("magnet", 30, parameters[0].parId, "vtc");
        }

        /**
         * CORBA out parameters come back through the holders, which the client then reads.
         */
        public boolean isLocked(String parGroup, StringHolder keyOwner, IntHolder lockDuration) {
            keyOwner.value = "magnet";
            lockDuration.value = 30;
            return true;
        }

        public int lockBsms(String parGroup, String keyOwner) {
            return 0;
        }

        public void unlockBsms(String parGroup, int key) {
        }

        public void releaseBsms() {
        }

        public void defineParameterGroup(String parGroup, String[] parIds) {
        }

        public BsmsPropertyExt[] undefineParameterGroup(String parGroup) {
            return new BsmsPropertyExt[0];
        }
    }

    @Test
    public void readsParametersAndGetsTheBsmsExceptions() throws Exception {
        int port;
        // Asks the system for a free port by binding port 0, then frees it for the ORB.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        // These properties make the server ORB listen on exactly that loopback address and port.
        props.put("iiop.hostname", "127.0.0.1");
        props.put("iiop.port", Integer.toString(port));
        ORB serverOrb = org.openorb.CORBA.ORB.init(new String[0], props);
        // Until the root POA's manager is active, incoming requests are not dispatched to the
        // servant.
        POAHelper.narrow(serverOrb.resolve_initial_references("RootPOA")).the_POAManager().activate();
        // Registers the servant under the key BsmsControlServer, the name the connection below
        // asks for on that port.
        CorbalocServiceHelper.narrow(serverOrb.resolve_initial_references("CorbalocService"))
                .put("BsmsControlServer", new Bsms()._this(serverOrb));
        // run blocks while serving, so it gets its own thread, a daemon so that it does not keep
        // the JVM alive.
        Thread server = new Thread(serverOrb::run);
        server.setDaemon(true);
        server.start();

        BsmsControlConnection connection = new BsmsControlConnection("127.0.0.1", "BsmsControlServer", port);
        try {
            BsmsControl bsms = connection.connect();
            assertEquals(310.5f, bsms.getParameters(new String[] { "VTC_SAFE_TEMP_CRP" })[0].value.FloatVal(), 0f);
            try {
                bsms.getParameters(new String[] { "NONE" });
                fail();
            } catch (BsmsParamNotAvailable e) {
                assertEquals("NONE", e.parId);
            }
            try {
                bsms.pushParameters(0, new BsmsProperty[] { new BsmsProperty("VTC_SAFE_TEMP_CRP", Bsms.value(1f)) });
                fail();
            } catch (BsmsIsLocked e) {
                // The exception's fields cross the wire intact: the owner and the lock duration
                // given by the servant.
                assertEquals("magnet", e.keyOwner);
                assertEquals(30, e.lockDuration);
            }
            StringHolder owner = new StringHolder();
            IntHolder duration = new IntHolder();
            assertTrue(bsms.isLocked("vtc", owner, duration));
            assertEquals("magnet", owner.value);
        } finally {
            // The client disconnects first, and the server ORB then shuts down without waiting for
            // requests still running.
            connection.disconnect();
            serverOrb.shutdown(false);
        }
    }
}
