/*
 * Reads log files over a direct SFTP connection to host, using the user and password from the
 * source properties. One SSH session is shared by all threads and is recreated, under a lock on
 * this source, when it is missing or disconnected. Each thread opens its own ChannelSftp on that
 * session through the channel ThreadLocal, which stream, ls, isDirectory and getFileSize all use.
 * The static create factory decides between this class and SftpJumpHostSource and resolves the
 * origin first.
 */
package ch.bruker.jac.servicegui.data.io;

import ch.bruker.jac.servicegui.Jac;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.api.ApiTalker;
import ch.bruker.jac.servicegui.data.InvalidSourceException;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class SftpSource extends Source {

    private final String host;
    private final int sshPort;
    private final int webPort;
    private Session session;
    /**
     * Fair lock that serializes Current.bin reads; it is taken in stream and held until the same
     * thread calls release.
     */
    ReentrantLock lock = new ReentrantLock(true);
    /**
     * Set by whichever thread took the lock last and thrown to a thread that waits longer than 10
     * seconds.
     */
    IOException lockNotReleased;
    /**
     * Each thread's last stream, closed before that thread opens another path.
     */
    ThreadLocal<InputStream> stream = new ThreadLocal<>();

    ThreadLocal<ChannelSftp> channel = new ThreadLocal<ChannelSftp>() {
        @Override
        public ChannelSftp get() {
            // Only this thread's channel is checked here; a connected channel is returned without
            // touching the session.
            if (super.get() == null || !super.get().isConnected()) {
                try {
                    ChannelSftp sftp;
                    // Only the session check and openChannel run under the lock on the source, so
                    // several threads can finish connecting their channels at the same time.
                    synchronized (SftpSource.this) {
                        if (session == null || !session.isConnected()) {
                            session = new JSch().getSession(systemProperties.u, host, sshPort);
                            session.setPassword(systemProperties.p);
                            session.setConfig("StrictHostKeyChecking", "no");
                            session.connect(0);
                            session.setServerAliveInterval(1000);
                        }
                        sftp = (ChannelSftp) session.openChannel("sftp");
                    }
                    sftp.connect(0);
                    set(sftp);
                    // If this thread dies from an uncaught exception, its channel is disconnected.
                    Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            SGUtils.err("SFTP-consuming thread ended: " + e.getMessage());
                            e.printStackTrace();
                            sftp.disconnect();
                        }
                    });
                } catch (JSchException e) {
                    // Disconnecting the shared session makes the channels of other threads fail
                    // isConnected, so they are rebuilt on their next use.
                    if (session != null)
                        session.disconnect();
                    SGUtils.err("Cannot connect channel: %s\n%s", e.getCause(), e.getMessage());
                    throw new RuntimeException("Cannot connect channel (" + e.getMessage() + ").");
                }
            }
            return super.get();
        }
    };


    SftpSource(SourceProperties systemProperties, String host, int webPort, ApiTalker api, Jac origin) throws IOException {
        super(systemProperties, api, origin, "sftp");
        this.host = host;
        this.webPort = webPort;
        // Web port 20000 or above gives an SSH port 20 higher, for example 20005 gives 20025;
        // below that, port 22 is used.
        this.sshPort = webPort >= 20000 ? webPort + 20 : 22;
        // Construction fails unless time_refs.bin is listed in the current directory.
        if (!current.ls().contains("time_refs.bin"))
            throw new InvalidSourceException("No time references found");
    }

    /**
     * For JAC properties an ApiTalker is created and the origin comes from its BIS; otherwise api
     * stays null and the origin is the instance attached to the properties.
     */
    public static Source create(SourceProperties sourceProperties, String host, int webPort, String webProxyPath,
                                String localAddress) throws IOException {
        ApiTalker api = null;
        Jac instance = null;
        if (sourceProperties.isJac()) {
            api = new ApiTalker(host, webPort, webProxyPath);
            instance = Jac.fromBis(api.getBis());
        } else {
            instance = sourceProperties.getInstance();
        }
        // Neither string may be null; if either is non-empty the jump host path is taken, so an
        // empty proxy path with a localAddress still uses the jump host.
        if (webProxyPath.isEmpty() && localAddress.isEmpty())
            return new SftpSource(sourceProperties, host, webPort, api, instance);
        else
            return new SftpJumpHostSource(sourceProperties, host, webPort, localAddress, webProxyPath, api, instance);
    }

    @Override
    public String toString() {
        return origin + " - " + host + ":" + webPort;
    }

    @Override
    InputStream stream(String path) throws IOException {
        if (path.endsWith("Current.bin")) {
            try {
                // Waits at most 10 seconds for the lock, then throws the exception prepared by its
                // holder.
                if (!lock.tryLock(10, TimeUnit.SECONDS))
                    throw lockNotReleased;
                lockNotReleased = new IOException("Current data lock was not released, lock held by: "
                        + Thread.currentThread().getName());
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for callers further up.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for current data lock");
            }
        }
        try {
            // Failures while closing are ignored, so that a broken old stream does not stop the
            // new read.
            if (stream.get() != null)
                try {
                    stream.get().close();
                } catch (IOException ignore) {
                }
            // May rebuild the session and channel first; connection failures arrive as
            // RuntimeException.
            InputStream in = channel.get().get(path);
            if (in == null)
                throw new IOException("The SFTP-Channel returned an invalid null-stream");
            stream.set(in);
            return in;
        } catch (SftpException e) {
            SGUtils.err("Could not open SFTP-Stream");
            throw new IOException("Could not open sftp stream: " + path);
        }
    }

    @Override
    public List<String> ls(String path) {
        List<String> filenames = new LinkedList<>();
        try {
            for (ChannelSftp.LsEntry file : ((Vector<ChannelSftp.LsEntry>) channel.get().ls(path))) {
                filenames.add(file.getFilename());
            }
            return filenames;
        } catch (SftpException e) {
            // An SFTP error, such as a missing directory, returns an empty list.
            return Collections.emptyList();
        }
    }

    @Override
    boolean isDirectory(String path) {
        try {
            return channel.get().stat(path).isDir();
        } catch (SftpException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    long getFileSize(String filename) throws IOException {
        try {
            ChannelSftp channelSftp = channel.get();
            SftpATTRS stat = channelSftp.stat(filename);
            return stat.getSize();
        } catch (SftpException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void destroy() {
        // Closing the session breaks every thread's channel; each one reconnects through
        // channel.get on its next use.
        if (session != null)
            session.disconnect();
    }

    @Override
    public boolean reconnect() {
        // Starts over with a new session and a new channel for this thread; if either cannot
        // connect, false is returned.
        destroy();
        channel.set(null);
        ChannelSftp channelSftp;
        try {
            channelSftp = channel.get();
        } catch (RuntimeException ignore) {
            return false;
        }
        if (channelSftp == null)
            return false;
        try {
            api.connect();
            api.resetBlacklist();
            // A different BIS after reconnecting means another system answered, so the channel is
            // removed and the source is terminated.
            if (!origin.equals(Jac.fromBis(api.getBis()))) {
                channel.remove();
                SGUtils.log("Different BIS on reconnected system. Closing connection and entering standalone mode.");
                throw new SourceTerminationException();
            }
            return true;
        } catch (ApiTalker.RemoteException e) {
            return false;
        }
    }

    @Override
    public void release() {
        // Release decrements the hold count only when this thread holds the lock, so calling it
        // without a prior Current.bin read does nothing.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }
}
