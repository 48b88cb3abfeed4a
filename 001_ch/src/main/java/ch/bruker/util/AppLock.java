package ch.bruker.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Lets one program instance at a time access a resource: a file lock in the temporary folder,
 * named after the resource. The operating system frees it when the process ends.
 */
public final class AppLock {

    private static RandomAccessFile lockFile;
    private static FileLock lock;

    private AppLock() {
    }

    /**
     * @return true if the lock on the resource was taken, false if another instance holds it
     */
    public static synchronized boolean setLock(String resource) {
        releaseLock();
        File file = new File(System.getProperty("java.io.tmpdir"),
                "jacservicegui_" + Integer.toHexString(resource.hashCode()) + ".lock");
        try {
            lockFile = new RandomAccessFile(file, "rw");
            lock = lockFile.getChannel().tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            lock = null;
        }
        return lock != null;
    }

    public static synchronized void releaseLock() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (IOException e) {
            // nothing left to free
        }
        lock = null;
        lockFile = null;
    }
}
