/*
 * Runs the upload web server as a process on a network test host and talks plain HTTP/1.1 to it
 * over sockets. startOnTestHost launches it through scripts/jac-host.sh without waiting; http
 * retries until the server listens and returns the raw answer; upload builds a multipart POST on
 * top of http. The test stores an application BIS, checks the index, a style sheet and a 404, then
 * sees a wrongly named package refused and a matching one stored, after which the server exits.
 */
package ch.bruker.jac.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.ConfigurationTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/**
 * Starts the stand-alone upload web server on a test host (network namespace with eth0), as the
 * operating system does, and uses it as a browser would.
 */
public class WebMainTest {

    static final String HOST = "10.200.0.1";

    /**
     * The command is jac-host.sh with the host name and address, then java with this classpath and
     * the given main class and arguments; all output goes to target/<name>.log.
     */
    public static Process startOnTestHost(String name, String address, File workingDirectory, String... mainClassAndArguments)
            throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(new File("scripts/jac-host.sh")
                .getAbsolutePath(), name, address, System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(java.util.Arrays.asList(mainClassAndArguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDirectory).redirectErrorStream(true).redirectOutput(new File("target", name + ".log"));
        return builder.start();
    }

    /** Sends one request and returns the whole answer, header and body. */
    public static String http(String address, int port, String request, byte[] body) throws Exception {
        // Connection failures, bind failures and read timeouts are all retried every 200 ms until
        // 20 s have passed, then rethrown.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket()) {
                // only over the test host's own link, which gives this machine the next address
                String[] parts = address.split("\\.");
                String local = parts[0] + "." + parts[1] + "." + parts[2] + "." + (Integer.parseInt(parts[3]) + 1);
                socket.bind(new InetSocketAddress(local, 0));
                socket.setSoTimeout(20000);
                // Refusals within the 1 s connect timeout are the usual case while the server is
                // still starting.
                socket.connect(new InetSocketAddress(address, port), 1000);
                OutputStream out = socket.getOutputStream();
                out.write(request.getBytes(StandardCharsets.ISO_8859_1));
                if (body != null) {
                    out.write(body);
                }
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // Reads until the server closes the connection. If no close comes within 20 s, the
                // read timeout is caught above and the whole request is sent again.
                in.transferTo(answer);
                // ISO-8859-1 maps each byte to one character, so header and body come back
                // unchanged.
                return answer.toString(StandardCharsets.ISO_8859_1);
            } catch (java.net.ConnectException | java.net.BindException | java.net.SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** @param login "user:password" sent as HTTP basic authentication, or null */
    public static String upload(String address, int port, String page, String field, String fileName, String login) throws Exception {
        // Builds a body with one file part whose content is the text "package content", closed by
        // the final boundary.
        String boundary = "----jacboundary";
        String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + "package content\r\n"
                + "--" + boundary + "--\r\n";
        // In ISO-8859-1 each character is one byte, so Content-Length is the body's character
        // count.
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        // The header ends with the empty line; the body is written after it by http.
        String header = "POST /" + page + " HTTP/1.1\r\nHost: " + address + "\r\n"
                + (login == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.ISO_8859_1)) + "\r\n")
                + "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n\r\n";
        return http(address, port, header, bytes);
    }

    @Test
    public void uploadsAFirmwarePackageThenShutsDown() throws Exception {
        // Runs only when the environment variable JAC_SANDBOX is "1"; otherwise the test is
        // skipped, not failed.
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        // the controller stored its application BIS, with the checksum file the server checks
        BisParameter appBis = new BisParameter();
        appBis.setName("APPLICATION_BIS");
        appBis.updateRelatedObjects();
        appBis.setValue(ConfigurationTest.APP_BIS);
        appBis.updateRelatedObjects();

        // The server's working directory is the resources folder, which also holds the style sheet
        // it serves.
        Process server = startOnTestHost("jacweb", HOST, new File("002_bruker/src/main/resources"), WebMain.class.getName());
        try {
            String index = http(HOST, 1980, "GET / HTTP/1.1\r\nHost: " + HOST + "\r\n\r\n", null);
            assertTrue(index, index.startsWith("HTTP/1.1 200 OK"));
            assertTrue(index, index.contains("cmu-rz"));
            assertTrue(http(HOST, 1980, "GET /BrukerStyle.css HTTP/1.1\r\n\r\n", null).startsWith("HTTP/1.1 200 OK"));
            // A file that does not exist is answered with 404.
            assertTrue(http(HOST, 1980, "GET /nothing.css HTTP/1.1\r\n\r\n", null).startsWith("HTTP/1.1 404"));

            // A package whose name does not match the stored application is refused and is not
            // written to the firmware folder.
            String refused = upload(HOST, 1980, "uploadFirmware.html", "firmware_upload", "jac-pcu_20240101.deb", null);
            assertTrue(refused, refused.contains("Upload failed"));
            assertFalse(new File(WebMain.JAC_FIRMWARE_PATH, "jac-pcu_20240101.deb").exists());

            String done = upload(HOST, 1980, "uploadFirmware.html", "firmware_upload", "jac-cmu-rz_20240101.deb", null);
            assertTrue(done, done.contains("Upload done"));
            assertTrue(new File(WebMain.JAC_FIRMWARE_PATH, "jac-cmu-rz_20240101.deb").exists());
            // One accepted upload is enough to end the server process within 20 s.
            assertTrue("the server shuts down after an upload", server.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // destroy runs even after a normal exit, and it stops the server if an assertion
            // failed first.
            server.destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
    }
}
