package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacControlHelper;

import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * Holds one ORB and the server address. connect() resolves a JacControl from that address, and the
 * instance keeps only the most recent one.
 */
public final class JacControlConnection {
    private ORB orb;
    private String hostName;
    private String corbaServerName;
    private int corbaPort;
    private JacControl jacControl = null;

    /**
     * Constructor
     *
     * @param corbaPort
     *            The CORBA port.
     * @param hostName
     *            The host name.
     * @param corbaServerName
     *            The server name.
     */
    public JacControlConnection(String hostName, String corbaServerName,
                                int corbaPort) {
        // The ORB is created once here and destroyed by disconnect(), so after that this instance
        // cannot connect again and a new one is needed.
        this.orb = org.openorb.CORBA.ORB.init((String[]) null,
                createORBProperties());
        this.hostName = hostName;
        this.corbaServerName = corbaServerName;
        this.corbaPort = corbaPort;
    }

    /**
     * Connect to the server and return the jacControl object.
     *
     * @return JacControl The JacControl object, or null if no host name is set.
     * @throws Exception
     */
    public JacControl connect() throws Exception {
        // A null host yields null without touching the ORB.
        if (hostName == null)
            return null;

        org.omg.CORBA.Object object = null;

        // For host "h1", port 1234 and server "S", this gives "corbaloc::h1:1234/S".
        String objectUrl = "corbaloc::" + hostName + ":" + corbaPort + "/"
                + corbaServerName;

        object = orb.string_to_object(objectUrl);
        // Overwrites any earlier reference without releasing it; release() only ever frees the
        // latest one.
        jacControl = JacControlHelper.narrow(object);

        return jacControl;
    }

    /**
     * Disconnect to the server.
     */
    public void disconnect() {
        // Waits for requests in progress to finish. Errors from destroy() are ignored.
        orb.shutdown(true);
        try {
            orb.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * @return the ORB properties.
     */
    private Properties createORBProperties() {

        Properties props = new Properties();

        props.put("org.omg.CORBA.ORBClass", "org.openorb.CORBA.ORB");
        props.put("org.omg.CORBA.ORBSingletonClass",
                "com.openorb.CORBA.ORBSingleton");
        props.put("file.encoding", "ISO_8859_1");

        // 3*24 = 72 hours
        props.put("openorb.server.reapCloseDelay", "" + (72 * 60 * 60 * 1000));
        // 72*60*60*1000 is 259200000 ms, inside int range. The int product would overflow past
        // about 596 hours.
        props.put("openorb.client.reapPauseDelay", "" + (72 * 60 * 60 * 1000));

        return props;

    }

    /** Set the server connection values.
     * @param hostName the host name
     * @param corbaServerName the CORBA server name
     * @param corbaPort the CORBA port number.
     */
    public void setConnection(String hostName, String corbaServerName,
                              int corbaPort) {
        // Takes effect at the next connect(); the current jacControl is kept until then.
        this.hostName=hostName;
        this.corbaServerName = corbaServerName;
        this.corbaPort = corbaPort;
    }

    /** Releases most recently used JacControl object.
     *
     */
    public void release() {
        try {
            if (jacControl != null)
                this.jacControl._release();
        } catch (Exception e) {
        } finally {
            // The field is cleared even when _release() throws.
            this.jacControl = null;
        }
    }

    /** Get the most recently used jacControl object.
     * @return The JacControl object.
     */
    public JacControl getJacControl() {
        return this.jacControl;
    }


}
