/*
 * Fetches remote files and directory listings over one SSH session through the JSch library.
 * connect opens the session that getFile and listFiles use, so it must succeed before either is
 * called; disconnect closes it. getFile plays the receiving side of the scp protocol over an exec
 * channel, and listFiles runs ls and splits its output into lines. connect, disconnect, getFile
 * and listFiles are synchronized on the instance, so calls that share the session run one at a
 * time.
 */
package ch.bruker.jac.servicegui.transfer;

import ch.bruker.jac.servicegui.SGUtils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ScpTransferrer implements Transferrer{

    /**
     * Null until connect is called; getFile and listFiles use it directly.
     */
    private Session session;

    /**
     * Manual run: connect, list a directory, copy one file, disconnect. The listing result is not
     * used.
     */
    public static void main(String[] args) {
        ScpTransferrer scpTransferrer = new ScpTransferrer();
        scpTransferrer.connect("203.0.113.56", 22, "operator", "PASSWORD");
        try {
            scpTransferrer.listFiles("/home/operator/");
            scpTransferrer.getFile(new File("/home/operator/source.txt"),
                                   new File("test", "target.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        scpTransferrer.disconnect();
    }
    
    @Override
    synchronized public boolean connect(String server, int port, String user, String password) {
        // Milliseconds passed to Session.connect, so 30 seconds.
        final int CONNECTION_TIMEOUT = 30000;
        try {
            final JSch jsch = new JSch();
            session = jsch.getSession(user, server, port);
            // Turns off JSch's known-hosts check, so the connection proceeds for hosts not yet
            // recorded.
            session.setConfig("StrictHostKeyChecking", "no");
            session.setPassword(password);
            session.connect(CONNECTION_TIMEOUT);
            return true;
        } catch (JSchException jsche) {
            // Connection failures come back as false rather than as exceptions.
            SGUtils.println("Connecting to " + server + " not possible");
        } catch (Exception e) {
            e.printStackTrace();
        }        
        return false;
    }

    @Override
    synchronized public void disconnect()
    {
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    synchronized public boolean getFile(File remote, File local) {
        // Declared outside the try so the finally block can close it on every path.
        Channel channel = null;
        try {
            // exec 'scp -f remote_file'
            channel = session.openChannel("exec");
            ((ChannelExec)channel).setCommand("scp -f " + remote.getPath().replace(File.separatorChar, '/'));

            // get I/O streams for remote scp
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();

            channel.connect();

            byte[] buf = new byte[1024];

            // send '\0'
            buf[0] = 0; out.write(buf, 0, 1); out.flush();

            // The remote answers with a header line starting with 'C', such as "C0644 1234
            // name\n". checkAck consumes that first byte, and any other value, including error
            // byte 1 or 2, aborts.
            if (checkAck(in) != 'C') {
              SGUtils.println("Warning: SCP protocol error (header not C). Current action aborted.");
              return false;
            }

            // read the file mode, then 'filesize filename'
            int i=0;
            // Skips the four-digit mode and the space after it, five bytes in all, such as "0644
            // ".
            while (i < 5 && i > -1) {
                i += in.read(buf, i, 5-i);
            }
            
            long filesize=0;
            // Builds the size one decimal digit at a time until the space before the name: "1234 "
            // gives ((1*10+2)*10+3)*10+4 = 1234.
            while (in.read(buf, 0, 1) > -1) {
                if (buf[0] == ' ') {
                    break;
                }
                filesize=filesize*10+buf[0]-'0';
            }
            
            String filename = null;
            // Reads the name one byte at a time. The newline (0x0a) ends it and is not included.
            for (i=0; in.read(buf, i, 1) > -1; i++) {
              if(buf[i]==0x0a){
                filename=new String(buf, 0, i);
                break;
              }
            }

            // send '\0'
            buf[0]=0; out.write(buf, 0, 1); out.flush();

            // create the local file
            final File localFile = local.isDirectory() ? new File(local, filename) : local;
            // When local is a directory the name comes from the remote header. The canonical-path
            // check rejects names such as "../x" that would resolve outside that directory.
            if (local.isDirectory() && !isInsideDirectory(local, localFile)) {
                SGUtils.println("Warning: SCP protocol error (invalid file name). Current action aborted.");
                return false;
            }
            // Any existing content of the target file is replaced.
            FileOutputStream fos = new FileOutputStream(localFile);
            try {
            do { 
                // read a chunk of the file content
                int nBytes = (buf.length < filesize) ? buf.length : (int)filesize;
                // Never asks for more than the remaining size, so the status byte after the
                // content stays unread. For 1500 bytes the reads are 1024, then 476.
                nBytes = in.read(buf, 0, nBytes);
                // If the stream ends before the full size arrives, the loop stops and the
                // following checkAck decides the result.
                if (nBytes < 0) {
                    // error
                    break;
                }
                // write the content into the file
                fos.write(buf, 0, nBytes);
                filesize -= nBytes;
            } while (filesize>0);
            
            } finally {
                // Closed even when a read or write throws.
                fos.close();
            }

            // After the content the remote sends one status byte, which is 0 on success.
            if (checkAck(in)!=0) {
                SGUtils.println("Warning: SCP protocol error (status not 0). Current action aborted.");
                return false;
            }

            // send '\0'
            buf[0] = 0; out.write(buf, 0, 1); out.flush();
            
            // Reached only after a zero byte has acknowledged the remote status, letting the
            // remote scp finish.
            return true;
            
        } catch (JSchException jsche) {
            SGUtils.println("Cannot get file: " + jsche.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The channel is closed on success, failure and early return alike; the session stays
            // open for further calls.
            if (channel != null) {
                channel.disconnect();
            }
        }
        return false;
    }
  
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The trailing separator keeps a sibling such as "/data/logs2" from matching
     * "/data/logs".
     */
    private static boolean isInsideDirectory(final File directory, final File file) throws IOException {
        final String base = directory.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Returns the first byte unchanged, leaving the caller to decide what counts as success: 'C'
     * for a header, 0 for a status. For the error codes it drains the following message line and
     * prints it trimmed.
     */
    private static int checkAck(InputStream in) throws IOException {
        final int b = in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if ((b == 1) || (b == 2)) {
            final StringBuffer sb = new StringBuffer();
            int c;
            do {
              c = in.read();
              sb.append((char) c);
            } while (c != '\n' && c != -1);
            SGUtils.println(sb.toString().trim());
        }
        return b;
    }
    
    @Override
    synchronized public String[] listFiles(String remote)
    {
        Channel channel = null;
        try {
            // Runs ls on the given path in the remote shell. Each output line becomes one entry.
            channel = session.openChannel("exec");
            ((ChannelExec)channel).setCommand("ls " + remote);
   
            // get I/O streams for remote ls
            final InputStream in = channel.getInputStream();
   
            channel.connect();
   
            final byte[] buf = new byte[1024];
            boolean hasMore = true;
            final Vector<String> fileList = new Vector<String>();

            // The outer loop collects lines until the stream ends. Each pass of the inner loop
            // fills buf with one line.
            while (hasMore) {
                int i = 0;
                while (true) {
                    if(in.read(buf, i, 1) < 0) {
                        hasMore = false;
                        break;
                    }
                    // The newline is not part of the stored name.
                    if (buf[i] == 0x0a) {
                        fileList.add(new String(buf, 0, i));
                        break;
                    }
                    i++;
                }
            }
            // Entries keep the order in which ls printed them.
            return fileList.toArray(new String[fileList.size()]);
        } catch (JSchException jsche) {
            SGUtils.println("Cannot list files: " + jsche.getMessage());
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
        // Null signals a failed listing, as opposed to an empty array for an empty directory.
        return null;
    }
}
