/*
 * Reads log files over SFTP from a target reached through an intermediate SSH host. A first
 * session logs into host and forwards a local port to port 22 of localAddress, and a second
 * session logs in through that forwarded port. The channel ThreadLocal builds or rebuilds both
 * sessions and the calling thread's own ChannelSftp whenever any of them is missing or
 * disconnected. stream, ls, isDirectory and getFileSize all get their channel that way. The two
 * sessions are shared by every thread, while each thread keeps its own channel and its last opened
 * stream.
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

public class SftpJumpHostSource extends Source {

    private final String host;
    private final int sshPort;
    private final int webPort;
    private int assinged_port;
    private final String localAddress;
    private final String webProxyPath;
    private Session session;
    private Session session2;
    /**
     * Fair lock around Current.bin reads, taken in stream and freed only by release on the same
     * thread; other readers of Current.bin wait for it up to 10 seconds.
     */
    ReentrantLock lock = new ReentrantLock(true);
    /**
     * Exception built by the thread that last took the lock, naming that thread; it is thrown to a
     * thread whose wait for the lock times out.
     */
    IOException lockNotReleased;
    /**
     * Last stream handed to each thread, closed when that thread opens its next path, so a thread
     * must finish reading before it asks for another file.
     */
    ThreadLocal<InputStream> stream = new ThreadLocal<>();

    ThreadLocal<ChannelSftp> channel = new ThreadLocal<ChannelSftp>() {
        @Override
        public synchronized ChannelSftp get() {
            if (session == null || !session.isConnected() || session2 == null || !session2.isConnected() ||
                    super.get() == null || !super.get().isConnected()) {
                JSch jsch = new JSch();
                try {
                    if (session == null || !session.isConnected()) {
                        session = jsch.getSession("serviceuser", host, sshPort);
                        session.setPassword("<password>");
                        session.setConfig("StrictHostKeyChecking", "no");
                        session.connect(0);
                        session.setServerAliveInterval(1000);

                        // forward a local port through the jump host to the SSH port of the target
                        assinged_port = session.setPortForwardingL(0, localAddress, 22);
                        SGUtils.log("SFTP port forwarding: localhost:" + assinged_port + " -> " + host + ":" + 22);

                        // A new first session means a new forwarded port, so any old second
                        // session is dropped and rebuilt on the new port below.
                        if (session2 != null) {
                            session2.disconnect();
                            session2 = null;
                        }
                    }

                    if (session2 == null || !session2.isConnected()) {
                        // The host key alias makes JSch look up the key under localAddress instead
                        // of 127.0.0.1.
                        session2 = jsch.getSession("serviceuser", "127.0.0.1", assinged_port);
                        session2.setHostKeyAlias(localAddress);
                        session2.setPassword("<password>");
                        session2.setConfig("StrictHostKeyChecking", "no");
                        session2.connect(0);
                        session2.setServerAliveInterval(1000);
                        SGUtils.log("SFTP port forwarding: localhost:" + assinged_port + " -> " + host + ":" + 22 +
                                " -> " + localAddress + ":" + 22);
                    }

                    // The channel runs on the second session, so every file operation reaches
                    // localAddress rather than host.
                    ChannelSftp sftp = (ChannelSftp) session2.openChannel("sftp");
                    sftp.connect(0);
                    set(sftp);

                    // If this thread dies from an uncaught exception, its channel is disconnected;
                    // each rebuild replaces the thread's earlier handler.
                    Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            SGUtils.err("SFTP-consuming thread ended: " + e.getMessage());
                            e.printStackTrace();
                            sftp.disconnect();
                        }
                    });

                } catch (JSchException e) {
                    // Any JSch failure tears down both sessions, so the next get starts from
                    // scratch. The error surfaces as an unchecked RuntimeException, which
                    // reconnect catches.
                    if (session2 != null)
                        session2.disconnect();
                    if (session != null)
                        session.disconnect();
                    SGUtils.err("Cannot connect channel: %s\n%s", e.getCause(), e.getMessage());
                    throw new RuntimeException("Cannot connect channel (" + e.getMessage() + ").");
                }
            }
            return super.get();
        }
    };


    SftpJumpHostSource(SourceProperties sourceProperties, String host, int webPort, String localAddress,
                       String webProxyPath, ApiTalker api, Jac origin) throws IOException {
        super(sourceProperties, api, origin, "sftp");
        this.host = host;
        this.webPort = webPort;
        this.localAddress = localAddress;
        this.webProxyPath = webProxyPath;
        // Web ports from 20000 upward map to an SSH port 20 higher on host (20080 gives 20100);
        // lower ports use 22.
        this.sshPort = webPort >= 20000 ? webPort + 20 : 22;
        // The source is rejected unless the current live log directory lists time_refs.bin.
        if (!current.ls().contains("time_refs.bin"))
            throw new InvalidSourceException("No time references found");
        
    }

    @Override
    public String toString() {
        return origin + " - " + host + ":" + webPort + webProxyPath + " (" + localAddress + ")";
    }

    @Override
    InputStream stream(String path) throws IOException {
        // Only paths ending in Current.bin are serialized by the lock; all other reads skip it.
        if (path.endsWith("Current.bin")) {
            try {
                if (!lock.tryLock(10, TimeUnit.SECONDS))
                    throw lockNotReleased;
                // Recorded right after acquiring, so a waiter that times out can report which
                // thread still holds the lock.
                lockNotReleased = new IOException("Current data lock was not released, lock held by: "
                        + Thread.currentThread().getName());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for current data lock");
            }
        }
        try {
            // Failures while closing the previous stream are ignored, so that an already broken
            // stream does not block the new read.
            if (stream.get() != null)
                try {
                    stream.get().close();
                } catch (IOException ignore) {
                }
            // channel.get() may first rebuild sessions and throws RuntimeException if it cannot
            // connect.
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
            // Any SFTP error, including a missing directory, yields an empty list instead of an
            // exception.
            return Collections.emptyList();
        }
    }

    @Override
    boolean isDirectory(String path) {
        try {
            // A failed stat, such as one on a missing path, reports false.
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
        // Only the sessions are closed; per-thread channels stay stored but fail their isConnected
        // check, so the next channel.get rebuilds them.
        if (session2 != null)
            session2.disconnect();
        if (session != null)
            session.disconnect();
    }

    @Override
    public boolean reconnect() {
        // Drops both sessions and this thread's channel, then builds a fresh chain; a connection
        // failure turns into false.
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
            // With SFTP back, the API link is reopened and checked. If the BIS now maps to a
            // different origin, this thread's channel is removed and SourceTerminationException
            // ends the source.
            api.connect();
            api.resetBlacklist();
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
        // A thread that read Current.bin twice holds the reentrant lock twice and needs two
        // release calls; a thread that holds it zero times is unaffected.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }
}
