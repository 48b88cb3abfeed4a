/*
 * Stands in for a remote transfer by serving files from two local directories. getFile and
 * listFiles both pass the remote path through translatePath, which keeps only one decision: paths
 * under the RAM prefix map to the RAM temp directory, and every other path maps to a flash
 * system-log directory. The rest of the remote path is dropped. connect and disconnect do nothing.
 */
package ch.bruker.jac.servicegui.transfer;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.util.BFileUtil;

import java.io.File;

@Deprecated
public class DummyTransferrer implements Transferrer{

    private final File localRamDirectory;
    private final File localFlashDirectory;
    
    /**
     * Matched against the start of the remote path, so "/tmp/x" selects the RAM directory where
     * the separator is "/".
     */
    private final static String RAM_IDENTIFIER_PREFIX = File.separator + "tmp";
    
    /**
     * One filter instance is reused for every listing.
     */
    private ParameterLogger.SystemLogFilter filter = new ParameterLogger.SystemLogFilter();

    public DummyTransferrer() {
        localRamDirectory = new File(JacUtil.JAC_LIVELOG_RAM_TEMP_PATH);
        localFlashDirectory = new File(JacUtil.JAC_LOG_USB_FLASH_PATH + "Z100818_9", "system_logs");
    }
    
    @Override
    public boolean connect(String server, int port, String user, String password)
    {
        return true;
    }
    
    @Override
    public void disconnect(){
    }
    
    @Override
    public boolean getFile(File remote, File local)
    {
        final File localDirectory = translatePath(remote);
        try {
            // Only remote's file name is kept. Copy errors are printed and reported as false.
            BFileUtil.copyFile(new File(localDirectory, remote.getName()), local);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public String[] listFiles(String remote)
    {
        final File localDirectory = translatePath(new File(remote));
        // Per File.list, this is null if the chosen directory is missing or unreadable.
        return localDirectory.list(filter);
    }

    private File translatePath(final File remote) {
        final File localDirectory = (remote.getPath().startsWith(RAM_IDENTIFIER_PREFIX)) ?
                localRamDirectory : localFlashDirectory;
        return localDirectory;
    }
}
