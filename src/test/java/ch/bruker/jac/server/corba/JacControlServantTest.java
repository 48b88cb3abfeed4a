/*
 * Starts the controller's CorbaServer on loopback with a Configuration holding two volatile test
 * parameters, runs its ORB on a daemon thread and connects one JacControlConnection to it under
 * JacController at the port from JFramework.getCorbaPort. Both tests share that connection, in
 * whatever order JUnit runs them. The refusal helper turns a push into either null or the refusal
 * statement, so the tests can compare the server's answers directly.
 */
package ch.bruker.jac.server.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacIoError;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueTypes;
import ch.bruker.jac.servicegui.status.JacControlConnection;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Service GUI's CORBA connection talks over loopback to the controller's CORBA server, which
 * publishes its servant under corbaloc::host:port/JacController.
 */
public class JacControlServantTest {

    private static CorbaServer server;
    private static JacControlConnection connection;
    private static JacControl jac;

    @BeforeClass
    public static void startServer() throws Exception {
        Configuration config = new Configuration(new Authentication());
        // A public float parameter; its maximum, read back below, is 10 and its unit is K.
        config.addParameter("TEST_SETPOINT", new SimpleFloatParameter(1f, 0f, 10f, 0.1f,
                ParameterStorageClass.VOLATILE, ".1", ParameterAccessLevel.PAR_PUBLIC), "Setpoint", "K");
        // A protected enum with the names off and on, so writing it needs a login beyond the
        // default key.
        config.addParameter("TEST_MODE", new SimpleEnumParameter(0, 0, 1, new String[] { "off", "on" },
                ParameterStorageClass.VOLATILE, "", ParameterAccessLevel.PAR_PROTECTED), "Mode", "");

        // as JFramework's server mode: servant on the ORB of the CORBA server, at the default port
        server = new CorbaServer();
        server.initialize(InetAddress.getByName("127.0.0.1"), config);
        // run blocks while the ORB serves, so it gets its own thread; as a daemon, that thread
        // does not keep the JVM alive after the tests.
        Thread orb = new Thread(server::run);
        orb.setDaemon(true);
        orb.start();
        int port = Integer.parseInt(JFramework.getCorbaPort());

        connection = new JacControlConnection("127.0.0.1", "JacController", port);
        jac = connection.connect();
    }

    @AfterClass
    public static void stop() {
        // The client disconnects before the server shuts down.
        connection.disconnect();
        server.shutdown();
    }

    private static JacProperty floatValue(String id, float f) {
        JacValueType value = new JacValueType();
        value.FloatVal(f);
        return new JacProperty(id, value);
    }

    private static JacProperty intValue(String id, int i) {
        JacValueType value = new JacValueType();
        value.Int32Val(i);
        return new JacProperty(id, value);
    }

    /**
     * Returns null when the push is accepted and the exception's statement when it is refused.
     */
    private static String refusal(int key, JacProperty property) {
        try {
            jac.pushParameters(key, new JacProperty[] { property });
            return null;
        } catch (JacParamNotAvailable e) {
            return e.statement;
        }
    }

    @Test
    public void aClientReadsAndWritesParameters() throws Exception {
        // The default access key is enough for a public parameter.
        jac.pushParameters(Authentication.DEFAULT_ACCESS_KEY, new JacProperty[] { floatValue("TEST_SETPOINT", 4.5f) });
        JacPropertyExt[] read = jac.getParameters(new String[] { "TEST_SETPOINT", "TEST_MODE" });
        assertEquals(4.5f, read[0].value.FloatVal(), 0f);
        assertEquals(10f, read[0].max.FloatVal(), 0f);
        assertEquals("K", read[0].unit);
        // The enum comes back as an Int32 value, with its names in allowedValues.
        assertEquals(JacValueTypes.ValueInt32, read[1].value.discriminator());
        assertEquals("on", read[1].allowedValues[1].name);
        assertEquals(ParameterAccessLevel.PAR_PROTECTED, ParameterAccessLevel.getLevel(read[1].accessLevel));
        try {
            jac.getParameters(new String[] { "NO_SUCH_PARAMETER" });
            fail();
        } catch (JacParamNotAvailable e) {
            assertEquals("NO_SUCH_PARAMETER", e.parId);
        }
        // An int pushed into the float parameter is refused on type, before any check of key 0.
        assertEquals("Types of passed value and aimed parameter do not match", refusal(0, intValue("TEST_SETPOINT", 3)));
    }

    @Test
    public void protectedParametersNeedAServiceLogin() throws Exception {
        // The default key cannot write the protected parameter.
        assertEquals("Parameter is protected", refusal(Authentication.DEFAULT_ACCESS_KEY, intValue("TEST_MODE", 1)));
        // a plain user gets the default key
        assertEquals(Authentication.DEFAULT_ACCESS_KEY, jac.login("user", "", 0));
        try {
            jac.login("service", "wrong", 1);
            fail();
        } catch (JacIoError e) {
            assertEquals("Password incorrect", e.statement);
        }

        int key = jac.login("service", "<SERVICE_PASSWORD>", 1);
        assertNotEquals(Authentication.DEFAULT_ACCESS_KEY, key);
        // A service key writes it until logout; after logout the same key is refused.
        assertEquals(null, refusal(key, intValue("TEST_MODE", 1)));
        jac.logout(key, "service");
        assertEquals("Parameter is protected", refusal(key, intValue("TEST_MODE", 0)));

        // the answer to a challenge number logs in as service
        int challenge = jac.getChallengeNumber();
        // The sine lies in [-1, 1], so the truncated response lies between 0 and 499998; for
        // example, challenge 0 gives (1 + 0) * 249999 = 249999.
        int response = (int) ((1 + Math.sin(Math.sqrt(11.0) * challenge)) * 249999.0);
        // The response goes in as the password in decimal, and the key it returns passes the
        // protected write.
        int challengeKey = jac.login("challengeUser", Integer.toString(response), 0);
        assertEquals(null, refusal(challengeKey, intValue("TEST_MODE", 0)));
    }
}
