package ch.bruker.jac.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerDelegate;
import ch.bruker.bfb.nodetree.BfbPositionNode;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.servicegui.net.DeviceDiscoverer;
import ch.bruker.jac.servicegui.status.JacControlConnection;
import ch.bruker.jac.webserver.WebMainTest;
import ch.bruker.util.rpc.RPCClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Assume;
import org.junit.Test;

/**
 * The controller in server mode, started on a test host as on a JAC, with the JAC's hub pair and a
 * board behind it (the device stand-in) on /dev/ttyACM0: its node tree takes the boards and shows
 * them to the debug GUI's RPC client, the hub measurement sets the supply values, its web server serves the service pages and takes a firmware upload, and its CORBA
 * servers (eth0 and the DHCP alias eth0:0) serve the Service GUI's connection.
 */
public class JFrameworkServerTest {

    static final String HOST = "10.200.0.1";
    static final String DHCP_ADDRESS = "10.200.0.3";

    private static String get(String resource) throws Exception {
        return WebMainTest.http(HOST, 1980, "GET /" + resource + " HTTP/1.1\r\nHost: " + HOST + "\r\n\r\n", null);
    }

    public static JacValueType parameter(String address, String name) throws Exception {
        JacControlConnection connection = new JacControlConnection(address, JFramework.CORBA_SERVER_NAME, 5500);
        try {
            JacControl jac = connection.connect();
            return jac.getParameters(new String[] { name })[0].value;
        } finally {
            connection.disconnect();
        }
    }

    /** writes a parameter over CORBA as a service user does it from the Service GUI */
    public static void writeAsService(String name, JacValueType value) throws Exception {
        write("service", "<SERVICE_PASSWORD>", JacPublicDefinitions.UserLevel.SERVICE, new JacProperty(name, value));
    }

    private static void write(String user, String password, JacPublicDefinitions.UserLevel level,
            JacProperty... properties) throws Exception {
        JacControlConnection connection = new JacControlConnection(HOST, JFramework.CORBA_SERVER_NAME, 5500);
        try {
            JacControl jac = connection.connect();
            jac.pushParameters(jac.login(user, password, level.value), properties);
        } finally {
            connection.disconnect();
        }
    }

    private static int systemType(String address) throws Exception {
        return parameter(address, "JAC_SYSTEM_TYPE").Int32Val();
    }

    private static int intParameter(String name) throws Exception {
        return parameter(HOST, name).Int32Val();
    }

    private static boolean booleanParameter(String name) throws Exception {
        return parameter(HOST, name).BooleanVal();
    }

    @Test
    public void serverModeRunsTheNodeTreeWebAndCorbaServers() throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));

        // a JAC system: its application BIS as the controller stores it, the firmware file of the board
        BisParameter appBis = new BisParameter();
        appBis.setName("APPLICATION_BIS");
        appBis.updateRelatedObjects();
        appBis.setValue("$Bis,1,2024-01-01,200,App,1#$Production,Z100002,0007,A,V1,CH,2024-01-01#"
                + "$Name,JAC#$Type,1.0,1,0,jac#$EndBis,");
        appBis.updateRelatedObjects();
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
        for (String board : new String[] { "jacusb", "jachub", "cmuio" }) {
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, board + "_firmware_231124.bin").createNewFile();
        }
        // the JAC's hub pair, its measurement telegram (super cap temperature and voltage, supply voltage)
        File hubTelegram = new File("target", "jacsrv-jac1.txt");
        Files.write(hubTelegram.toPath(), Arrays.asList("short 300", "short 22", "short 24"));

        // the controller's jar, from which the web server makes the debug client's jar
        new File(JacUtil.JAC_JAR_FLASH_PATH).mkdirs();
        try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(JacUtil.JAC_JAR_FLASH_PATH + "JFramework.jar"))) {
            jar.putNextEntry(new ZipEntry("www/"));
        }

        Process server = null;
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(new File("target", "jacsrv-device.log"), "--type", "22", "--firmware",
                "231124", "--port", "0", "--type", "23", "--firmware", "231124", "--telegram", hubTelegram.getPath(),
                "--port", "0/0", "--type", "24", "--firmware", "231124")) {
            File serverLog = new File("target", "jacsrv.log");
            server = WebMainTest.startOnTestHost("jacsrv", HOST, new File("002_bruker/src/main/resources"),
                    JFramework.class.getName(), "server");

            // the web server
            String index = get("index.html");
            assertTrue(index, index.startsWith("HTTP/1.1 200 OK") && index.contains("Nordwind Jac JAC Service Web"));
            String debug = get("debug.html");
            assertTrue(debug, debug.contains("action=\"threadDeadLocks.html\""));
            assertTrue(get("threadDeadLocks.html").startsWith("HTTP/1.1 200 OK"));
            String deviceId = get("BrukerDeviceId.xml");
            assertTrue(deviceId, deviceId.contains("<Name>JAC Z100002/0007</Name>"));
            assertTrue(get("BrukerStyle.css").contains("Content-Type: text/css"));
            assertTrue(get("StartJacServiceGui.sh").contains("java -jar ServiceGui.jar"));
            assertTrue(get("nothing.html").startsWith("HTTP/1.1 404"));
            assertTrue(get("JFramework.jar").startsWith("HTTP/1.1 200 OK"));
            assertTrue(get("JFrameworkClient.jar").startsWith("HTTP/1.1 200 OK"));
            try (ZipFile clientJar = new ZipFile(JacUtil.JAC_CLIENT_RAM_TEMP_PATH + "JFrameworkClient.jar")) {
                assertTrue(new String(clientJar.getInputStream(clientJar.getEntry("serveraddress.txt")).readAllBytes()).startsWith(HOST));
            }

            // the node tree: the hubs and the board behind them are initialised, the root's watchdog kept alive
            String log = BfbDeviceOnPty.waitForText(serverLog, "Added specific cmu io node", 30000);
            assertTrue(log, log.contains("Added specific cmu io node"));
            String deviceOutput = device.waitForOutput("ping", 10000);
            assertTrue(deviceOutput, deviceOutput.contains("watchdog set to 5800 ms") && deviceOutput.contains("ping"));
            // as the debug GUI client sees the tree, over RPC
            RPCClient rpcClient = new RPCClient();
            rpcClient.connect(HOST, 8080);
            Vector<BfbPositionNode> nodes = new BfbNodeTreeManagerDelegate(rpcClient).getBfbNodeList();
            rpcClient.disconnect();
            assertEquals(3, nodes.size());
            assertEquals(22, nodes.get(0).node.getDeviceTypeInt());
            assertEquals(23, nodes.get(1).node.getDeviceTypeInt());
            assertTrue(nodes.get(2).node instanceof SpecificCmuIoNodeIfc);
            assertEquals("JACHUBS Layer 3/0/0", nodes.get(2).node.getPositionString());

            // the hub measurement sets the supply values and the 24 V state, also when the 24 V go
            assertEquals(22, intParameter("JAC_SUPERCAP_VOLTAGE"));
            assertEquals(24, intParameter("JAC_SUPPLY_VOLTAGE"));
            assertTrue(booleanParameter("JAC_24V_POWER_OK"));
            assertTrue(booleanParameter("JAC_HUB1_AVAILABLE"));
            Files.write(hubTelegram.toPath(), Arrays.asList("short 300", "short 21", "short 0"));
            Thread.sleep(1500);
            assertEquals(0, intParameter("JAC_SUPPLY_VOLTAGE"));
            assertFalse(booleanParameter("JAC_24V_POWER_OK"));

            // the CORBA server, and the one the periodical check starts on the DHCP alias
            assertEquals(1, systemType(HOST));
            assertEquals(0, new ProcessBuilder("ip", "netns", "exec", "jacsrv", "ip", "addr", "add", DHCP_ADDRESS + "/24",
                    "dev", "eth0", "label", "eth0:0").inheritIO().start().waitFor());
            BfbDeviceOnPty.waitForText(serverLog, "server running on corbaloc::" + DHCP_ADDRESS, 20000);
            assertEquals(1, systemType(DHCP_ADDRESS));
            // the device advertiser there answers a discovery probe as the Service GUI sends it
            BfbDeviceOnPty.waitForText(serverLog, "Listening for device discovery", 20000);
            assertEquals(0, new ProcessBuilder("ip", "route", "add", "230.0.0.2/32", "dev", "h-jacsrv").inheritIO().start().waitFor());
            assertEquals(Arrays.asList(InetAddress.getByName(DHCP_ADDRESS)), DeviceDiscoverer.discoverDevices(
                    JacUtil.MULTICAST_IDENTIFIER_ALL_JAC_DEVICES, "10.200.0.2", "230.0.0.2", 4446, 4445));

            // a stored parameter, and a BIS written behind its write magic, for the restart below
            JacValueType name = new JacValueType();
            name.StringVal("Magnet 4");
            writeAsService("JAC_SYSTEM_NAME", name);
            JacValueType bis = new JacValueType();
            bis.StringVal("$Bis,1,2024-01-01,200,App,1#$Production,Z100002,0007,A,V1,CH,2024-01-01#$Name,JAC#$Type,1.0,0,0,jac#$EndBis,");
            try {
                writeAsService("APPLICATION_BIS", bis);
                fail();
            } catch (JacParamNotAvailable e) {
                // locked
            }
            JacValueType magic = new JacValueType();
            magic.Int32Val(-1251619466);
            write("prod", "<DEVELOPER_PASSWORD>", JacPublicDefinitions.UserLevel.DEVELOPER,
                    new JacProperty("JAC_WRITE_MAGIC", magic), new JacProperty("APPLICATION_BIS", bis));

            // a firmware upload needs a service login; a wrongly named package is refused, the right one
            // lands and the server stops
            String unauthorized = WebMainTest.upload(HOST, 1980, "uploadFirmware.html", "firmware_upload", "jac-jac_20240101.deb", null);
            assertTrue(unauthorized, unauthorized.startsWith("HTTP/1.1 401") && unauthorized.contains("WWW-Authenticate: Basic"));
            assertFalse(new File(JacUtil.JAC_FIRMWARE_PATH, "jac-jac_20240101.deb").exists());
            String refused = WebMainTest.upload(HOST, 1980, "uploadFirmware.html", "firmware_upload", "jac-pcu_20240101.deb",
                    "service:<SERVICE_PASSWORD>");
            assertTrue(refused, refused.contains("Upload failed"));
            String done = WebMainTest.upload(HOST, 1980, "uploadFirmware.html", "firmware_upload", "jac-jac_20240101.deb",
                    "service:<SERVICE_PASSWORD>");
            assertTrue(done, done.contains("Upload done"));
            assertTrue(new File(JacUtil.JAC_FIRMWARE_PATH, "jac-jac_20240101.deb").exists());
            assertFalse(new File(JacUtil.JAC_FIRMWARE_PATH, "jac-pcu_20240101.deb").exists());
            log = BfbDeviceOnPty.waitForText(serverLog, "shutdown done", 20000);
            assertTrue(log, log.contains("shutdown done"));
            server.waitFor(20, TimeUnit.SECONDS);

            // started again, it has them; the IO board gets the newer firmware installed meanwhile
            Files.write(new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, "cmuio_firmware_231125.bin").toPath(), Arrays.asList(
                    ":10C00000000102030405060708090A0B0C0D0E0FB8", ":10C01000101112131415161718191A1B1C1D1E1FA8", ":00000001FF"));
            server = WebMainTest.startOnTestHost("jacsrv", HOST, new File("002_bruker/src/main/resources"),
                    JFramework.class.getName(), "server");
            BfbDeviceOnPty.waitForText(serverLog, "server running on corbaloc::" + HOST, 20000);
            assertEquals(0, systemType(HOST));
            assertEquals("Magnet 4", parameter(HOST, "JAC_SYSTEM_NAME").StringVal());
            log = BfbDeviceOnPty.waitForText(serverLog, "Firmware download: DONE", 30000);
            assertTrue(log, log.contains("loaded firmware 231124, latest firmware: 231125"));
            deviceOutput = device.waitForOutput("32 bytes loaded", 1000);
            assertTrue(deviceOutput, deviceOutput.contains("firmware block at 0xc000, 32 bytes loaded"));

            // a board's BIS written by a developer: the board keeps it and is found again with it
            JacValueType hubBis = new JacValueType();
            hubBis.StringVal("$Bis, 1, 200101, 150, bfb, 1#$Production, Z000023, 0002, B, 1, CH, 241201#$Name, jachub#"
                    + "$Type, 1.0, 23, jachub#$Hub, 4#$EndBis,");
            write("prod", "<DEVELOPER_PASSWORD>", JacPublicDefinitions.UserLevel.DEVELOPER,
                    new JacProperty("JAC_HUB_HUB1_BIS", hubBis));
            assertTrue(device.waitForOutput("BIS written", 1000).contains("Z000023, 0002, B"));
            String found = "";
            for (int i = 0; i < 40 && !found.contains("Z000023, 0002, B"); i++) {
                Thread.sleep(500);
                found = parameter(HOST, "JAC_HUB_HUB1_BIS").StringVal();
            }
            assertTrue(found, found.contains("Z000023, 0002, B"));
        } finally {
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
        }
    }
}
