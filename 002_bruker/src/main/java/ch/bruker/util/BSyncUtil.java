package ch.bruker.util;

/**
 * Flushes the operating system's write buffers to the flash after files were written there: the
 * writers call flashFileWritten, the periodical check calls executeSyncIfNecessary every second.
 */
public final class BSyncUtil {

    private static volatile boolean syncNecessary = false;

    private BSyncUtil() {
    }

    public static void flashFileWritten() {
        syncNecessary = true;
    }

    public static void executeSyncIfNecessary() {
        if (syncNecessary) {
            syncNecessary = false;
            if (!BUtil.isWindows) {
                BUtil.execSystemCommand("sync");
            }
        }
    }
}
