/*
 * Base type for places that log data is read from. The constructor prepares a local cache
 * directory for each origin and source type. It also creates three Dir views, for archives, the
 * current live log and system messages, from the SourceProperties paths and binds them to this
 * source. Subclasses supply file access (stream, ls, isDirectory, getFileSize) and their own lock
 * release and reconnect behavior.
 */
package ch.bruker.jac.servicegui.data.io;

import ch.bruker.jac.servicegui.Jac;
import ch.bruker.jac.servicegui.api.ApiTalker;
import ch.bruker.jac.servicegui.systems.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public abstract class Source {
    final public Dir archives;
    final public Dir current;
    final public Dir sysMsg;
    final public ApiTalker api;
    final public Jac origin;
    final public File localCache;
    protected final SourceProperties systemProperties;

    protected Source(SourceProperties systemProperties, ApiTalker api, Jac system, String sourceType) {
        // Example: an origin labelled L on an sftp source gives workingPath/caches/L/sftp.
        String cachePath = Settings.workingPath.getString() + "/caches/" + system.getFsCompatibleLabel() + "/" + sourceType;
        File cache = new File(cachePath);
        if (!cache.isDirectory()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                cache.getCanonicalFile().mkdirs();
            } catch (IOException e) {
                // If the canonical path cannot be resolved, localCache becomes null; a failed
                // mkdirs is not detected.
                cache = null;
            }
        }
        this.localCache = cache;
        this.systemProperties = systemProperties;
        // Only archives can be a CachingDir; api and origin are still null while the Dirs are
        // bound.
        if (systemProperties.archivesCachingDir)
            archives = new CachingDir(systemProperties.archivesPath).bind(this);
        else
            archives = new Dir(systemProperties.archivesPath).bind(this);
        current = new Dir(systemProperties.liveLogPath).bind(this);
        sysMsg = new Dir(systemProperties.sysMsgPath).bind(this);
        this.api = api;
        this.origin = system;
    }

    abstract InputStream stream(String path) throws IOException;

    public abstract void release();

    abstract Collection<String> ls(String path);

    abstract boolean isDirectory(String path);

    abstract long getFileSize(String path) throws IOException;

    public abstract boolean reconnect() throws SourceTerminationException;

    public void destroy() {
    }

    /**
     * An inner class, so each instance is created through an enclosing Source, as the subclasses
     * do with a plain new.
     */
    public class SourceTerminationException extends RuntimeException {
    }

}
