/*
 * Tests the command-line reader and the subnet scanner against one CMU-RZ controller that the
 * class starts once in startController and stops in stopController. Each read call writes a config
 * file of ids, runs ReaderMain.main with it and returns the lines of the output file. The scanner
 * test builds a network namespace linked to the controller's namespace and runs the scanner as a
 * separate JVM inside it.
 */
package ch.bruker.jac.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.cmu.CmuApplicationsTest;
import ch.bruker.jac.servicegui.ServiceGuiTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reader against a CMU-RZ controller on its test host (port 80 forwarded to its web server as
 * on a JAC); the subnet scanner on a test host linked to the controller's host.
 */
public class ReaderMainTest {

    /**
     * All config, output and address files go here; each read call names its files after its first
     * argument, so the calls do not overwrite one another.
     */
    private static final File FOLDER = new File("target", "reader");
    private static BfbDeviceOnPty device;
    private static Process server;

    @BeforeClass
    public static void startController() throws Exception {
        File dir = CmuApplicationsTest.provision(5, "cmu-rz");
        FOLDER.mkdirs();
        // Kept in a static field so stopController can close it after the server is gone.
        device = CmuApplicationsTest.boards(dir);
        server = ServiceGuiTest.startRz();
    }

    @AfterClass
    public static void stopController() throws Exception {
        // Both fields are null-checked because startController can fail partway; the server is
        // destroyed and awaited before the device is closed.
        if (server != null) {
            server.destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
        if (device != null) {
            device.close();
        }
    }

    /** reads the ids of the config file once, as -mode=single does; the output's lines */
    private static List<String> read(String name, String ip, String... ids) throws Exception {
        // The config holds one id per line; in the first test, four ids give four value lines,
        // then a status line and a time line.
        File config = new File(FOLDER, name + ".config");
        Files.write(config.toPath(), Arrays.asList(ids));
        File output = new File(FOLDER, name + ".txt");
        ReaderMain.main(new String[] { "-type=CMU-RZ", "-ip=" + ip, "-paramconfig=" + config, "-output=" + output,
                "-addressconfig=" + new File(FOLDER, name + ".address") });
        // Read only after main returns, so single mode has to finish writing the file before main
        // returns.
        return Files.readAllLines(output.toPath());
    }

    @Test
    public void writesTheValuesOfTheIdsOfItsConfigFile() throws Exception {
        // Gives the controller started in startController ten seconds before the first read.
        Thread.sleep(10000);
        List<String> lines = read("values", "10.200.0.1", "CMU_PT100_TEMPERATURE0", "CMU_RZ_SYSTEM_STATE", "CMU_BUZZER_ON",
                "JAC_SYSTEM_NAME");
        // Each line is the id, a space and the quoted value; lines.toString is the failure
        // message, so the whole output shows up on a mismatch.
        assertEquals(lines.toString(), "CMU_PT100_TEMPERATURE0 \"80.0\"", lines.get(0));
        assertEquals("CMU_RZ_SYSTEM_STATE \"operation\"", lines.get(1));
        assertEquals("CMU_BUZZER_ON \"false\"", lines.get(2));
        assertEquals("JAC_SYSTEM_NAME \"Undefined system\"", lines.get(3));
        assertEquals("READER_UPDATE_STATUS \"Succeeded\"", lines.get(4));
        // Ten characters of digits and slashes for the date, then twelve of digits, colons and
        // dots for the time.
        assertTrue(lines.get(5).matches("LAST_UPDATE_TIME \"[0-9/]{10} [0-9:.]{12}\""));
    }

    /** an unknown id, no system at the address, the help text */
    @Test
    public void reportsWhatItCannotRead() throws Exception {
        List<String> lines = read("unknown", "10.200.0.1", "CMU_PT100_TEMPERATURE0", "NO_SUCH_PARAMETER");
        // One unknown id makes this status the first line, even though the first id is known.
        assertEquals(lines.toString(), "READER_UPDATE_STATUS \"Parameter not available: NO_SUCH_PARAMETER\"", lines.get(0));
        lines = read("absent", "10.200.0.9", "CMU_PT100_TEMPERATURE0");
        assertEquals(lines.toString(), "READER_UPDATE_STATUS \"No connection\"", lines.get(0));

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to capture the help text and restored in the finally block, so
        // later output prints normally.
        System.setOut(new PrintStream(printed, true));
        try {
            ReaderMain.main(new String[] { "-h" });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("-mode=val\t\tsingle (default) or continuous"));
    }

    /**
     * Run on a test host whose link leads to the controller's host, the scanner finds that host, also
     * below its own address.
     */
    @Test
    public void subnetScannerFindsTheControllersHost() throws Exception {
        String[][] link = { { "netns", "add", "scan" }, { "link", "add", "eth0", "netns", "scan", "type", "veth", "peer", "name",
                "eth1", "netns", "cmu5" }, { "-n", "cmu5", "addr", "add", "10.201.0.1/24", "dev", "eth1" },
                { "-n", "cmu5", "link", "set", "eth1", "up" }, { "-n", "scan", "addr", "add", "10.201.0.2/24", "dev", "eth0" },
                { "-n", "scan", "link", "set", "eth0", "up" } };
        try {
            for (String[] command : link) {
                String[] ip = new String[command.length + 1];
                ip[0] = "ip";
                // Prefixes "ip" to the row's arguments.
                System.arraycopy(command, 0, ip, 1, command.length);
                assertEquals(Arrays.toString(ip), 0, new ProcessBuilder(ip).inheritIO().start().waitFor());
            }
            Process scanner = new ProcessBuilder("ip", "netns", "exec", "scan", System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "ch.bruker.jac.servicegui.net.SubnetScanner").redirectErrorStream(true)
                    .start();
            // Reads until the scanner closes its output, before waitFor checks that it ended
            // within sixty seconds.
            String found = new String(scanner.getInputStream().readAllBytes());
            assertTrue(scanner.waitFor(60, TimeUnit.SECONDS));
            assertTrue(found, found.contains("[/10.201.0.1]"));
        } finally {
            // Deleting the namespace in finally keeps a rerun possible, since "ip netns add scan"
            // fails if scan is left behind.
            new ProcessBuilder("ip", "netns", "del", "scan").start().waitFor();
        }
    }
}
