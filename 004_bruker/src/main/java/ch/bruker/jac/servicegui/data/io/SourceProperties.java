/*
 * Describes one kind of source: its type, login user and password, whether archives are cached,
 * and its archive, live log and system message paths. Three factories cover a log zip rooted at a
 * directory, a JAC unit identified by product id and serial number, and an AV4I_BSMS unit. An
 * instance can be attached afterwards and is read back by SftpSource.create for sources that are
 * not JAC. equals compares only the type, so the properties of two JAC units with different serial
 * numbers are equal.
 */
package ch.bruker.jac.servicegui.data.io;

import ch.bruker.jac.servicegui.Jac;

public class SourceProperties {

    enum Type {
        LOG_ZIP_FILE, JAC, AV4I_BSMS
    }

    private Type t;
    final String u; //user
    final String p; //password
    final boolean archivesCachingDir;
    final String archivesPath;
    final String liveLogPath;
    final String sysMsgPath;
    private Jac instance;

    /**
     * Log zips get no user, no password and no caching, and their system messages are read from
     * root itself.
     */
    public static SourceProperties LOG_ZIP_FILE(String root) {
        return new SourceProperties(Type.LOG_ZIP_FILE,
                null, null, false,
                root + "/system_logs",
                // identical to archivesPath (no separate livelog)
                root + "/system_logs",
                // system messages
                root);
    }
    /**
     * The archive path names the unit; product id P and serial 7 give
     * /media/jacUsb/log/P_7/system_logs.
     */
    public static SourceProperties JAC(String productId, String serialNumber) {
        return new SourceProperties(Type.JAC,
                "serviceuser", "<password>", true,
                "/media/jacUsb/log/" + productId + "_" + serialNumber + "/system_logs",
                "/tmp/jac/app/livelog",
                "/var/log/jac"
        );
    }

    public static SourceProperties AV4I_BSMS() {
        return  new SourceProperties( Type.AV4I_BSMS,
                "root", "<bsms-password>", true,
                "/mnt/persistent/opt/Bruker/bsms/system_logs",
                "/tmp/bsms/livelog",
                "/tmp/bsms/sysMsg"
        );
    }

    SourceProperties(Type t,
                     String u, String p,
                     boolean archivesCachingDir,
                     String archivesPath, String liveLogPath, String sysMsgPath) {
        this.t = t;
        this.u = u; //user
        this.p = p; //password
        this.archivesCachingDir = archivesCachingDir;
        this.archivesPath = archivesPath;
        this.liveLogPath = liveLogPath;
        this.sysMsgPath = sysMsgPath;
    }

    /**
     * Returns this so that it can be chained onto a factory call.
     */
    public SourceProperties attachInstance(Jac instance) {
        this.instance = instance;
        return this;
    }

    Jac getInstance() {
        return instance;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SourceProperties) {
            SourceProperties p = (SourceProperties) other;
            return t.equals(p.t);
        } else return false;
    }

    public boolean isJac() {
        return Type.JAC.equals(t);
    }
}
