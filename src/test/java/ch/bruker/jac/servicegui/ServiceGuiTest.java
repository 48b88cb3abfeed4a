package ch.bruker.jac.servicegui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.cmu.CmuApplicationsTest;
import ch.bruker.cmu.hal.bsms.BsmsClientTesterTest;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.main.JFrameworkServerTest;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.servicegui.status.JacControlConnection;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Service GUI offline on the log that a CMU-RZ controller's own logger wrote, packed as the
 * GUI's export packs it: run as a user runs it, on an X server of its own and without a network
 * (its start probes fixed addresses), through ServiceGuiDriver.
 */
public class ServiceGuiTest {

    private static final String HOST = "10.200.0.1";
    private static final File FOLDER = new File("target", "servicegui").getAbsoluteFile();
    private static File log;
    private static Process display;

    /** the RZ runs on the device stand-in and gets the time as the GUI's time server sends it; its compressor goes off; it is shut down */
    @BeforeClass
    public static void controllerLog() throws Exception {
        Assume.assumeTrue("needs Xvfb", new File("/usr/bin/Xvfb").exists());
        File dir = CmuApplicationsTest.provision(5, "cmu-rz");
        File logs = new File(JacUtil.JAC_LOG_USB_FLASH_PATH + "Z100002_0007", ParameterLogger.OUTPUT_FOLDER_NAME);
        Utils.deleteDirectory(logs.getParentFile());
        Process server = null;
        try (BfbDeviceOnPty device = CmuApplicationsTest.boards(dir)) {
            server = startRz();
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            JacControlConnection connection = new JacControlConnection(HOST, JFramework.CORBA_SERVER_NAME, 5500);
            try {
                JacValueType now = new JacValueType();
                now.StringVal(format.format(new Date()));
                connection.connect().pushParameters(0, new JacProperty[] { new JacProperty("REAL_TIME_GMT", now) });
            } finally {
                connection.disconnect();
            }
            Thread.sleep(5000);
            CmuApplicationsTest.values(dir, "cca.txt", "float 6", "float 290", "float 295", "byte 0");
            Thread.sleep(25000);
            new File(JacUtil.JAC_CMD_OS_TO_APP_RAM_TEMP_PATH).mkdirs();
            new File(JacUtil.JAC_CMD_OS_TO_APP_RAM_TEMP_PATH, "shutdown").createNewFile();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        } finally {
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
        }
        Utils.deleteDirectory(FOLDER);
        FOLDER.mkdirs();
        log = new File(FOLDER, "rz.bin");
        File[] files = logs.listFiles();
        String[] names = new String[files.length];
        long packed = System.currentTimeMillis();
        for (int i = 0; i < files.length; i++) {
            names[i] = "Z100002_0007_" + packed + "/system_logs/" + files[i].getName();
        }
        BFileUtil.zipFiles(log, files, names);
        display = new ProcessBuilder("Xvfb", ":58", "-screen", "0", "1700x900x24").start();
    }

    @AfterClass
    public static void stopDisplay() throws Exception {
        if (display != null) {
            display.destroy();
            display.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** runs the GUI through ServiceGuiDriver, but online without a network, with a printer; its output, and its exit code last */
    private static String gui(String name, String script, String... arguments) throws Exception {
        boolean online = Arrays.stream(arguments).anyMatch(argument -> argument.startsWith("-ip="));
        List<String> command = new ArrayList<String>(Arrays.asList(online ? "env" : "scripts/offline.sh",
                System.getProperty("java.home") + "/bin/java", "-Dbsms.hosts=10.200.0.2",
                "-Duser.home=" + new File(FOLDER, name), "-Djava.io.tmpdir=" + new File(FOLDER, name), "-cp",
                System.getProperty("java.class.path"), ServiceGuiDriver.class.getName(), log.getPath(), script, FOLDER.getPath()));
        Collections.addAll(command, arguments);
        new File(FOLDER, name).mkdirs();
        File output = new File(FOLDER, name + ".log");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        builder.environment().put("DISPLAY", ":58");
        Process gui = builder.start();
        assertTrue(gui.waitFor(180, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(output.toPath())) + "\nexit " + gui.exitValue();
    }

    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** the three tabs show the log's rows, the CMU-RZ status panel and the error; System Info; the cache is renewed */
    @Test
    public void opensTheControllersLogInItsTabs() throws Exception {
        String output = gui("view", "view");
        assertTrue(output, output.endsWith("exit 0"));
        assertTrue(output, output.contains("title: Offline: rz.bin - JAC Data Viewer and Service GUI"));
        assertTrue(output, output.contains("row: He Pressure true java.awt.Color[r=153,g=51,b=102] 1025.94 "));
        assertTrue(output, output.contains("|System state|stopped|"));
        assertTrue(output, output.contains("|Compr. water flow [l/min]|  6.0|"));
        assertTrue(output, output.contains("message: CMU error: #25# Compressor off"));
        assertTrue(output, output.contains("system info: System information of the currently connected system:|System: Z100002 CMU"));
        assertTrue(output, output.contains("rows after renewal: 27"));
        for (String tab : new String[] { "graphical", "status", "textlog" }) {
            assertTrue(new File(FOLDER, tab + ".png").length() > 0);
        }
    }

    /** the log files (there is no system messages log in local data), the displayed rows as CSV, a print to a file */
    @Test
    public void exportsAndPrintsFromTheMenu() throws Exception {
        String output = gui("export", "export");
        assertTrue(output, output.endsWith("exit 0"));
        try (ZipFile exported = new ZipFile(new File(FOLDER, "exported.bin"))) {
            List<String> names = new ArrayList<String>();
            Collections.list(exported.entries()).forEach(e -> names.add(e.getName().replaceFirst("^Z100002_0007_[0-9_]*/", "")));
            Collections.sort(names);
            assertEquals(names.toString(), 2, names.size());
            assertTrue(names.toString(), names.get(0).matches("system_logs/[0-9]{10}_[0-9]{10}\\.zip"));
            assertEquals("system_logs/time_refs.bin", names.get(1));
        }
        List<String> csv = Files.readAllLines(new File(FOLDER, "exported.csv").toPath());
        assertEquals("Date;Time;CMU Mag RS temperature [K];He Pressure [mbar];HePCo total heater power [mW];", csv.get(0));
        assertTrue(csv.toString(), csv.get(csv.size() - 1).contains(";79.99022674560547;1025.940185546875;"));
        assertTrue(new String(Files.readAllBytes(new File(FOLDER, "printed.ps").toPath())).startsWith("%!PS"));
    }

    /**
     * The RZ (provisioned, its boards on the stand-in) on the test host "cmu5" beside what the JAC's
     * operating system serves (scripts/jac-os.sh); returns once its CORBA server runs.
     */
    public static Process startRz() throws Exception {
        return startController("cmu5", "ch.bruker.cmurz.CmuRzMain");
    }

    private static Process startController(String name, String mainClass) throws Exception {
        String classPath = System.getProperty("java.class.path");
        Process server = new ProcessBuilder(new File("scripts/jac-host.sh").getAbsolutePath(), name, HOST,
                new File("scripts/jac-os.sh").getAbsolutePath(), classPath, System.getProperty("java.home") + "/bin/java", "-cp",
                classPath, mainClass, "server").directory(new File("002_bruker/src/main/resources"))
                .redirectErrorStream(true).redirectOutput(new File("target", name + ".log")).start();
        BfbDeviceOnPty.waitForText(new File("target", name + ".log"), "server running on corbaloc::" + HOST, 60000);
        return server;
    }

    /**
     * A controller that says it is a PCU: the service user's Calibrate reads the VTC safety
     * temperature from the BSMS (the stand-in on this machine, named by bsms.hosts) and writes it to
     * the controller, which has no PCU parameters (no PCU application is part of this program).
     */
    @Test
    public void pcuCalibrationReadsTheBsms() throws Exception {
        File dir = CmuApplicationsTest.provision(JacPublicDefinitions.SystemType.PCU.value, "pcu");
        // no firmware package of an earlier test on the USB stick, which the controller would install first
        File[] packages = new File(JacUtil.JAC_CURRENT_FIRMWARE_USB_FLASH_PATH).listFiles();
        for (File file : packages == null ? new File[0] : packages) {
            file.delete();
        }
        Process server = null;
        Process bsms = null;
        try (BfbDeviceOnPty device = CmuApplicationsTest.boards(dir)) {
            server = startController("pcu", JFramework.class.getName());
            bsms = BsmsClientTesterTest.java(new File(FOLDER, "bsms.log"), "standin.bsms.Bsms", "10.200.0.2", "5500",
                    "VTC_SAFE_TEMP_CRP=f:345.5");
            String output = gui("pcu", "pcu", "-ip=" + HOST);
            assertTrue(output, output.endsWith("exit 0"));
            assertTrue(output, output.contains("title: Online: Prodigy 10.200.0.1"));
            assertTrue(output, output.contains("calibration: Could not write VTC safety temperature to PCU:"));
        } finally {
            if (bsms != null) {
                bsms.destroy();
            }
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Online with a running RZ and its host's SSH server: the GUI copies the log files, shows the
     * live values, refuses a wrong password, writes a parameter as service user and logs out.
     */
    @Test
    public void connectsToTheRunningController() throws Exception {
        File dir = CmuApplicationsTest.provision(5, "cmu-rz");
        Process server = null;
        try (BfbDeviceOnPty device = CmuApplicationsTest.boards(dir)) {
            server = startRz();
            String output = gui("online", "online", "-ip=" + HOST);
            assertTrue(output, output.endsWith("exit 0"));
            assertTrue(output, output.contains("title: Online: CMU-RZ 10.200.0.1 - JAC Data Viewer and Service GUI"));
            assertTrue(output, output.contains("Time server: GMT timestamp sent to JAC"));
            assertTrue(output, output.contains("refused: Could not login with this user name and password."));
            assertTrue(output, output.contains("service: Currently logged in as:   Service "));
            assertEquals(750f, JFrameworkServerTest.parameter(HOST, "CMU_ALTITUDE").FloatVal(), 0f);
            String loggedOut = output.substring(output.indexOf("logged out: "));
            assertTrue(output, loggedOut.startsWith("logged out: Currently logged in as:   User ")
                    && loggedOut.contains("|CMU Mag RS temperature [K]| 80.0|"));
            File copied = new File(FOLDER, "online/jac_servicegui/data/Z100002_0007/system_logs");
            assertTrue(new File(copied, "Current.xml").exists() && new File(copied, "time_refs.bin").exists());

            // -export with the system given: no dialog, the log files of today in the zip
            File zip = new File(FOLDER, "online.bin");
            output = gui("online-export", "-", "-ip=" + HOST, "-export=" + zip + ",true," + today() + "," + today());
            assertTrue(output, output.endsWith("exit 0"));
            try (ZipFile exported = new ZipFile(zip)) {
                assertTrue(Collections.list(exported.entries()).stream().anyMatch(e -> e.getName().endsWith("/system_logs/Current.bin")));
            }
        } finally {
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
        }
    }

    /** -export ends with the codes that the GUI defines */
    @Test
    public void exportsWithoutTheWindow() throws Exception {
        File zip = new File(FOLDER, "cli.bin");
        String output = gui("cli", "-", "-export=" + zip + ",true," + today() + "," + today());
        assertTrue(output, output.endsWith("exit 0"));
        try (ZipFile exported = new ZipFile(zip)) {
            assertTrue(Collections.list(exported.entries()).stream().anyMatch(e -> e.getName().endsWith("/system_logs/time_refs.bin")));
        }
        output = gui("cli-empty", "-", "-export=" + new File(FOLDER, "empty.bin") + ",true,01/01/2000,01/02/2000");
        assertTrue(output, output.endsWith("exit 6"));
        output = gui("cli-bad", "-", "-export=" + new File(FOLDER, "missing/cli.bin") + ",true," + today() + "," + today());
        assertTrue(output, output.endsWith("exit 5"));
        output = gui("cli-none", "-", "-type=CMU-RZ", "-export=" + zip + ",true," + today() + "," + today());
        assertTrue(output, output.endsWith("exit 4"));
        assertFalse(output, output.contains("Please Choose"));
    }
}
