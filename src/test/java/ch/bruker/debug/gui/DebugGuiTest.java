/*
 * Runs the debug GUI in a separate JVM through DebugGuiDriver, on an Xvfb display, against three
 * boards served by BfbDeviceOnPty. It then checks the driver's printed output and the telegram the
 * IO board received. runGui creates the firmware and telegram files, starts the display and the
 * boards, and only when no mode is given also starts a controller and downloads its client jar
 * into the working folder. The two tests call it once in local mode and once in client mode. Both
 * use display :57 and file names under target.
 */
package ch.bruker.debug.gui;

import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.webserver.WebMainTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Assume;
import org.junit.Test;

/**
 * The BFB debug GUI, on an X server of its own, with the boards on the device stand-in: started in
 * local mode, and as the client of a running controller.
 */
public class DebugGuiTest {

    private static final String HOST = "10.200.0.1";

    /** runs the GUI through DebugGuiDriver in the folder and checks what it shows and sends */
    private static void runGui(File folder, String name, String... mode) throws Exception {
        // Assume marks the test as skipped rather than failed when the sandbox environment or the
        // Xvfb binary is absent.
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        Assume.assumeTrue("needs Xvfb", new File("/usr/bin/Xvfb").exists());
        // Only empty files are created; their version suffix matches the --firmware value that
        // each board below is started with.
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
        for (String board : new String[] { "jacusb", "jachub", "cmuio" }) {
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, board + "_firmware_231124.bin").createNewFile();
        }
        // Values the IO board answers with, in order. The first float, 80, is what the driver
        // waits for as "|80.0|", and the first two floats are asserted as 80.0 and 81.0 below.
        File io = new File("target", name + "-cmuio.txt");
        Files.write(io.toPath(), Arrays.asList("float 80", "float 81", "float 500", "float 0.01443", "byte 0"));
        // The hub's answers; 300 and 24 are asserted below as the super cap temperature and the
        // supply voltage.
        File hub = new File("target", name + "-jac1.txt");
        Files.write(hub.toPath(), Arrays.asList("short 300", "short 22", "short 24"));
        // The GUI child gets DISPLAY=:57, so it draws on this virtual 1024x768, 24-bit screen
        // instead of a real one.
        Process display = new ProcessBuilder("Xvfb", ":57", "-screen", "0", "1024x768x24").start();
        Process server = null;
        // Boards of types 22, 23 and 24 on ports 0, 0 and 0/0, with the hub and IO telegram files
        // attached to types 23 and 24. The try block closes the device however the checks end.
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(new File("target", name + "-device.log"), "--type", "22",
                "--firmware", "231124", "--port", "0", "--type", "23", "--firmware", "231124", "--telegram", hub.getPath(),
                "--port", "0/0", "--type", "24", "--firmware", "231124", "--telegram", io.getPath())) {
            // An empty mode means client mode, so the GUI must find a controller already running.
            if (mode.length == 0) {
                // the controller, and its client jar downloaded into the folder
                new File(JacUtil.JAC_JAR_FLASH_PATH).mkdirs();
                // The archive holds nothing but a www/ directory entry.
                try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(JacUtil.JAC_JAR_FLASH_PATH + "JFramework.jar"))) {
                    jar.putNextEntry(new ZipEntry("www/"));
                }
                server = WebMainTest.startOnTestHost("dbgsrv", HOST, new File("002_bruker/src/main/resources"),
                        JFramework.class.getName(), "server");
                // Waits up to 30 s for the controller's log to report the CMU IO node, so the GUI
                // starts only after the controller has found the boards.
                BfbDeviceOnPty.waitForText(new File("target", "dbgsrv.log"), "Added specific cmu io node", 30000);
                // The answer is the raw HTTP response. The body begins after the first blank line,
                // four characters past "\r\n\r\n", and ISO-8859-1 turns each char in the 0-255
                // range back into one byte.
                String answer = WebMainTest.http(HOST, 1980, "GET /JFrameworkClient.jar HTTP/1.1\r\nHost: " + HOST + "\r\n\r\n", null);
                Files.write(new File(folder, "JFrameworkClient.jar").toPath(),
                        answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            // Standard output and error of the GUI process both go to this file, which the checks
            // below read.
            File log = new File("target", name + ".log");
            // The child uses the same java binary and class path. The picture path is absolute
            // because the child's working folder is the given folder, not the current one.
            List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), DebugGuiDriver.class.getName(), JFramework.class.getName(),
                    new File("target", name + ".png").getAbsolutePath()));
            // In local mode this appends "local", which makes the driver click Connect on the
            // first serial port.
            command.addAll(Arrays.asList(mode));
            ProcessBuilder gui = new ProcessBuilder(command).directory(folder);
            gui.environment().put("DISPLAY", ":57");
            Process program = gui.redirectErrorStream(true).redirectOutput(log).start();
            // waitFor returns false if the GUI has not exited within 120 s, and the assertion then
            // fails.
            assertTrue(program.waitFor(120, TimeUnit.SECONDS));
            String output = new String(Files.readAllBytes(log.toPath()));

            // the nodes, the IO and hub boards' values with their units, and the typed heater value at the board
            assertTrue(output, output.contains("Layer 3/0/0  cmu io"));
            // (?s) lets .* cross newlines, so the hub line must stand alone as "hub: <one token>
            // Layer 2/0  jachub".
            assertTrue(output, output.matches("(?s).*\\nhub: \\S+ Layer 2/0  jachub\\n.*"));
            // The first "CMU IO: " is the driver's own prefix; the second is the text of the
            // panel's first label. The driver ends every label with '|'.
            assertTrue(output, output.contains("CMU IO: CMU IO: connected|Pt100 Temperature 0|80.0|K|"));
            assertTrue(output, output.contains("|Pt100 Temperature 1|81.0|K|"));
            assertTrue(output, output.contains("|Heater 0 Regulation|%|"));
            assertTrue(output, output.contains("JAC hub 1: JAC hub 1: connected|Super cap temperature|300|K|"));
            assertTrue(output, output.contains("|Supply voltage|24|V|"));
            // The "50" typed by the driver must arrive at board 0/0 as a telegram with id 41; the
            // call waits up to 5 s for it.
            String received = device.waitForOutput("0, 0, 0, 0, 0, 0, 0, 63", 5000);
            assertTrue(received, received.contains("0/0: received id 41 [0, 0, 0, 0, 0, 0, 0, 63"));
        } finally {
            // server is set only in client mode. Each process is destroyed and then awaited, so
            // the display number and the port are free again for the next test.
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
            display.destroy();
            display.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void localModeShowsTheBoardsValuesAndSendsACommand() throws Exception {
        // Local mode runs in the current folder.
        runGui(new File("."), "debuggui", "local");
    }

    @Test
    public void clientOfARunningControllerShowsTheSame() throws Exception {
        // Client mode gets a folder of its own, because the downloaded client jar is written there
        // and the GUI runs with it as its working folder.
        File folder = new File("target", "debuggui-client");
        folder.mkdirs();
        runGui(folder, "debuggui-client");
    }
}
