/*
 * Starts a separate Java program that serves preset magnet properties on a free local port, and
 * stores that address and port as parameters. It then runs BsmsClientTester in its own JVM and
 * checks its log for a connection and for the properties being read. After that server is killed,
 * it runs a second tester and checks that its log reports a connection failure. Each child process
 * writes stdout and stderr to its own temporary file, and the test reads these files through
 * BfbDeviceOnPty.waitForText.
 */
package ch.bruker.cmu.hal.bsms;

import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.jac.config.StoredParameters;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BSMS tester, pointed at the BSMS stand-in by the stored CMU_BSMS_* parameters, shows that the
 * helium level arrives, and the failure while the BSMS is down.
 */
public class BsmsClientTesterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a Java program of this build, its output in the file */
    public static Process java(File output, String... mainClassAndArguments) throws Exception {
        // The child uses the same java binary and class path as the test JVM, so it can start any
        // class of this build by name.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(System.getProperty("java.home")
                + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(java.util.Arrays.asList(mainClassAndArguments));
        // With stderr merged into the file, text that waitForText looks for is found whichever
        // stream printed it.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    /** the BSMS stand-in with a magnet's helium level and shield temperature */
    public static Process bsms(File output, String address, int port) throws Exception {
        // The address, the port and then a fixed list of NAME=x:value strings are passed on as
        // program arguments.
        return java(output, "standin.bsms.Bsms", address, Integer.toString(port), "ELCBFW=s:IDFW 121101", "HELEVEL=f:90",
                "HELEVELSUCCESS=i:1", "HELEVELTIMEMEAS=i:3600", "HELOW=f:40", "MAG_REFRIG_MON_AVAIL=b:true", "MAG_RAD_SHIELD_TEMP=f:75");
    }

    @Test
    public void theTesterShowsWhetherTheHeliumLevelArrives() throws Exception {
        // Without JAC_SANDBOX=1 the test is skipped, not failed.
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        int port;
        // Port 0 makes the system pick a free port; the socket closes before the server starts so
        // that the server can bind to it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Stored before the tester starts, so the tester finds the server at this address.
        StoredParameters.storeBsmsAddress("127.0.0.1", port);
        File bsmsLog = tmp.newFile();
        Process bsms = bsms(bsmsLog, "127.0.0.1", port);
        File testerLog = tmp.newFile();
        Process tester = null;
        try {
            // The tester only starts once the server has logged "BSMS on", within 10000 ms.
            BfbDeviceOnPty.waitForText(bsmsLog, "BSMS on", 10000);
            tester = java(testerLog, BsmsClientTester.class.getName());
            String output = BfbDeviceOnPty.waitForText(testerLog, "BSMS properties read.", 20000);
            // The log goes in as the assertion message, so a failure shows what the tester
            // printed.
            assertTrue(output, output.contains("connected to corbaloc::127.0.0.1:" + port) && output.contains("BSMS properties read."));
            assertTrue(tester.isAlive());
        } finally {
            // Destroying the server here is what makes the second run fail to connect.
            bsms.destroy();
            if (tester != null) {
                tester.destroy();
            }
        }
        // A fresh log file, so text from the first run cannot satisfy the next wait.
        testerLog = tmp.newFile();
        tester = java(testerLog, BsmsClientTester.class.getName());
        try {
            String output = BfbDeviceOnPty.waitForText(testerLog, "connecting failed", 20000);
            assertTrue(output, output.contains("BSMS corba client: connecting failed"));
        } finally {
            tester.destroy();
        }
    }
}
