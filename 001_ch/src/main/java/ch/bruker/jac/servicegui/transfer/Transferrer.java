/*
 * Contract shared by the transferrers: connect to a server, list and fetch files, then disconnect.
 * connect and getFile report success as a boolean.
 */
package ch.bruker.jac.servicegui.transfer;

import java.io.File;

public interface Transferrer {

    public abstract boolean connect(String server, int port, String user, String password);
    public abstract void disconnect();
    public abstract boolean getFile(File remote, File local);
    public abstract String[] listFiles(String remote);
    
}
