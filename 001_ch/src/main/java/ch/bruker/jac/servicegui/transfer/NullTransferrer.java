/*
 * Transferrer that does no network work. connect and getFile report success without doing
 * anything, and listFiles ignores the remote path and returns the system-log files already in a
 * fixed local folder.
 */
package ch.bruker.jac.servicegui.transfer;

import ch.bruker.jac.logger.ParameterLogger;

import java.io.File;

public class NullTransferrer implements Transferrer {

    private final File localFolder;
    
    public NullTransferrer(final File localFolder) {
        this.localFolder = localFolder;
    }
    
    @Override
    public boolean connect(String server, int port, String user, String password) {
        return true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean getFile(File remote, File local) {
        return true;
    }

    @Override
    public String[] listFiles(String remote) {
        // Null if localFolder is missing or unreadable.
        return localFolder.list(new ParameterLogger.SystemLogFilter());
    }

}
