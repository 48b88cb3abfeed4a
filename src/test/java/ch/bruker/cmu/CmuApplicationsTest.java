package ch.bruker.cmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.jac.JacUtil;
import ch.bruker.cmu.hal.bsms.BsmsClientTesterTest;
import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.StoredParameters;
import ch.bruker.jac.logger.DataLogger;
import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.jac.main.JFrameworkServerTest;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.servicegui.data.SystemLog;
import ch.bruker.jac.webserver.WebMainTest;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.junit.Assume;
import org.junit.Test;

/**
 * Each CMU application started as on a JAC, with the JAC's hub pair and the CMU boards on the device
 * stand-in: on good values it runs, with green LEDs, no buzzer and no alarm; when the compressor
 * reports that it is off, it stops (RS: error), shows the error and sounds the alarm; the RZ then
 * sends its test mail and its error mail and reads the BSMS; the BHNL follows the user's stop and run
 * commands, renews its watchdog file and shuts down on the system's command.
 */
public class CmuApplicationsTest {

    private static final String HOST = "10.200.0.1";
    private static final String BSMS_HOST = "10.200.0.2";

    public static File values(File dir, String name, String... lines) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static JacValueType read(String name) throws Exception {
        return JFrameworkServerTest.parameter(HOST, name);
    }

    /** the application's state, error text, LEDs, buzzer and alarm output */
    private static String state(String prefix) throws Exception {
        return read("CMU_" + prefix + "_SYSTEM_STATE").Int32Val() + " " + read("CMU_JUMBO_LED_COLOR").Int32Val() + " "
                + read("CMU_COMPRESSOR_LED_COLOR").Int32Val() + " " + read("CMU_BUZZER_ON").BooleanVal() + " "
                + read("JAC_ALARM_OUTPUT").BooleanVal() + " " + read("CMU_" + prefix + "_SYSTEM_ERROR_TEXT").StringVal();
    }

    private static String waitForState(String prefix, String expected, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        String state = "";
        while (System.currentTimeMillis() < end) {
            try {
                state = state(prefix);
                if (state.startsWith(expected)) {
                    break;
                }
            } catch (Exception e) {
                state = e.toString();
            }
            Thread.sleep(1000);
        }
        return state;
    }

    private static String waitForText(String prefix, String text) throws Exception {
        String state = state(prefix);
        for (int i = 0; i < 15 && !state.contains(text); i++) {
            Thread.sleep(1000);
            state = state(prefix);
        }
        return state;
    }

    private static void writeAsService(String name, JacValueType value) throws Exception {
        JFrameworkServerTest.writeAsService(name, value);
    }

    private static JacValueType int32(int value) {
        JacValueType v = new JacValueType();
        v.Int32Val(value);
        return v;
    }

    private static JacValueType string(String value) {
        JacValueType v = new JacValueType();
        v.StringVal(value);
        return v;
    }

    private static JacValueType bool(boolean value) {
        JacValueType v = new JacValueType();
        v.BooleanVal(value);
        return v;
    }

    /**
     * The e-mail settings, written as a user does, send the test mail through an SMTP server on
     * this machine; once the MICS reports that it could not send, the application mails its errors.
     */
    private static void mailsGoOut() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "10.200.0.2", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            writeAsService("JAC_EMAIL_SENDER_ADDRESS", string("cmu@lab.example"));
            writeAsService("JAC_EMAIL_OUTGOING_SERVER", string("10.200.0.2"));
            writeAsService("JAC_EMAIL_PORT_NUMBER", int32(3025));
            writeAsService("JAC_EMAIL_ADDRESSES", string("service@lab.example"));
            writeAsService("JAC_EMAIL_TEST", bool(true));
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            assertEquals("Jac Test Mail", smtp.getReceivedMessages()[0].getSubject());
            writeAsService("CMU_MICS_SEND_MAIL_FAILED", bool(true));
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage mail = smtp.getReceivedMessages()[1];
            assertTrue(mail.getSubject(), mail.getSubject().endsWith(CmuAction.RzEmailHeader.COMPR_OFF.toString()));
            assertTrue(GreenMailUtil.getBody(mail).contains("Compressor off"));
        } finally {
            smtp.stop();
        }
    }

    private void runApplication(String mainClass, int systemType, String nameSpace, String prefix, int running, int stopped)
            throws Exception {
        runApplication(mainClass, systemType, nameSpace, prefix, running, stopped, null, false, false);
    }

    /**
     * The RZ reads the helium level and the shield temperature from the BSMS on its own minute
     * cycle, and shows the BSMS connection error when the BSMS is gone.
     */
    private static void readsTheBsms(File dir) throws Exception {
        writeAsService("CMU_RZ_BSMS_CONNECTION_MISSING_TIMEOUT", int32(0));
        Process bsms = BsmsClientTesterTest.bsms(new File(dir, "bsms.log"), BSMS_HOST, 5500);
        try {
            long end = System.currentTimeMillis() + 80000;
            while (!read("CMU_BSMS_AVAILABLE").BooleanVal() && System.currentTimeMillis() < end) {
                Thread.sleep(1000);
            }
            assertEquals(90f, read("CMU_HE_LEVEL").FloatVal(), 0f);
            assertEquals(1, read("CMU_HE_LEVEL_STATE_BSMS").Int32Val());
            assertEquals(3600, read("CMU_HE_LEVEL_TIME_SINCE_MEASUREMENT").Int32Val());
            assertEquals(75f, read("CMU_RZ_BSMS_SHIELD_TEMPERATURE").FloatVal(), 0f);
        } finally {
            bsms.destroy();
        }
        long end = System.currentTimeMillis() + 80000;
        while (read("CMU_BSMS_AVAILABLE").BooleanVal() && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        String state = waitForText("RZ", "BSMS connection missing");
        assertTrue(state, state.contains("BSMS connection missing"));
    }

    /** a JAC with the application's BIS and the firmware files of the boards; the folder for its files */
    public static File provision(int systemType, String nameSpace) throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        BisParameter appBis = new BisParameter();
        appBis.setName("APPLICATION_BIS");
        appBis.updateRelatedObjects();
        appBis.setValue("$Bis,1,2024-01-01,200,App,1#$Production,Z100002,0007,A,V1,CH,2024-01-01#$Name,CMU#$Type,1.0,"
                + systemType + ",0," + nameSpace + "#$EndBis,");
        appBis.updateRelatedObjects();
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
        for (String board : new String[] { "jacusb", "jachub", "cmuio", "cmucca", "cmucca2", "ln2sensor" }) {
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, board + "_firmware_231124.bin").createNewFile();
        }
        // the BSMS (RZ, BHNL) is the stand-in on this machine's end of the test host's link
        StoredParameters.storeBsmsAddress(BSMS_HOST, 5500);
        File dir = new File("target", "cmu-" + nameSpace);
        dir.mkdirs();
        return dir;
    }

    /**
     * The JAC's hub pair, the IO, compressor (CCA) and LN2 boards on the device stand-in: PT100s
     * 80 K, N2 pressure 5 mbar, He pressure 14.43 mA (1026 mbar); flow 6 l/min, water 290 K, room
     * 295 K, compressor on; LN2 level 75 %
     */
    public static BfbDeviceOnPty boards(File dir) throws Exception {
        File hub = values(dir, "jac1.txt", "short 300", "short 22", "short 24");
        File io = values(dir, "cmuio.txt", "float 80", "float 80", "float 500", "float 0.01443", "byte 0");
        File cca = values(dir, "cca.txt", "float 6", "float 290", "float 295", "byte 4");
        File ln2 = values(dir, "ln2.txt", "float 75", "byte 0");
        return new BfbDeviceOnPty(new File(dir, "device.log"), "--type", "22", "--firmware", "231124",
                "--port", "0", "--type", "23", "--firmware", "231124", "--telegram", hub.getPath(),
                "--port", "0/0", "--type", "24", "--firmware", "231124", "--telegram", io.getPath(),
                "--port", "0/1", "--type", "25", "--firmware", "231124", "--telegram", cca.getPath(),
                "--port", "0/2", "--type", "16", "--firmware", "231124", "--telegram", ln2.getPath());
    }

    /**
     * @param setting a parameter written as a service user once the application runs, or null
     */
    private void runApplication(String mainClass, int systemType, String nameSpace, String prefix, int running, int stopped,
            String setting, boolean mails, boolean commands) throws Exception {
        File dir = provision(systemType, nameSpace);
        Process server = null;
        try (BfbDeviceOnPty device = boards(dir)) {
            server = WebMainTest.startOnTestHost("cmu" + systemType, HOST, new File("002_bruker/src/main/resources"), mainClass, "server");
            BfbDeviceOnPty.waitForText(new File("target", "cmu" + systemType + ".log"), "server running on corbaloc::" + HOST, 60000);

            if (setting != null) {
                waitForState(prefix, "", 30000);
                writeAsService(setting.split("=")[0], int32(Integer.parseInt(setting.split("=")[1])));
            }
            String green = CmuIoLedColor.LED_GREEN.getValue() + " " + CmuIoLedColor.LED_GREEN.getValue() + " false false";
            String state = waitForState(prefix, running + " " + green, 60000);
            assertTrue(state, state.startsWith(running + " " + green) && state.contains("running ok"));
            if (commands) {
                // the user's stop and run commands
                writeAsService("CMU_" + prefix + "_SYSTEM_COMMAND", int32(2));
                state = waitForText(prefix, "Stopped by user");
                assertTrue(state, state.contains("Stopped by user"));
                writeAsService("CMU_" + prefix + "_SYSTEM_COMMAND", int32(1));
                state = waitForState(prefix, running + " " + green, 20000);
                assertTrue(state, state.startsWith(running + " " + green) && state.contains("running ok"));
            }

            if ("RS".equals(prefix)) {
                // the MICS, connected (it writes its time), reports the magnet's PTC temperature above its
                // 90 K limit: the PTC sensor's error
                SimpleDateFormat gmt = new SimpleDateFormat(RealTimeGmtParameter.JAC_REAL_TIME_PATTERN);
                gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                writeAsService("JAC_MICS_GMT_TIME", string(gmt.format(new Date())));
                writeAsService("CMU_RS_PTC_TEMPERATURE_LIMIT_MAX_TIMEOUT", int32(0));
                writeAsService("CMU_RS_PTC_TEMPERATURE_STATE", int32(CmuPublicDefinitions.SensorState.OK.value));
                writeAsService("CMU_RS_PTC_TEMPERATURE", float32(95));
                String ptc = "error #" + CmuPublicDefinitions.RsError.WARNING_PTC_TEMP_SENSOR_TOO_HIGH.value + "#";
                String log = BfbDeviceOnPty.waitForText(new File("target", "cmu" + systemType + ".log"), ptc, 20000);
                assertTrue(log, log.contains(ptc));
                writeAsService("CMU_RS_PTC_TEMPERATURE", float32(80));
            }
            if ("RZ".equals(prefix)) {
                // the compressor's room above the RZ's 313 K limit: reported after its 20 s timeout
                values(dir, "cca.txt", "float 6", "float 290", "float 320", "byte 4");
                Thread.sleep(10000);
                state = waitForText(prefix, "Compressor room temp. above limit");
                assertTrue(state, state.contains("Compressor room temp. above limit"));
            }
            // the compressor is off: after its 15 s timeout the application stops
            values(dir, "cca.txt", "float 6", "float 290", "float 295", "byte 0");
            String red = CmuIoLedColor.LED_RED.getValue() + " " + CmuIoLedColor.LED_RED.getValue() + " true true";
            state = waitForState(prefix, stopped + " " + red, 40000);
            assertTrue(state, state.startsWith(stopped + " " + red) && state.contains("Compressor off"));
            assertEquals(false, read("CMU_COMPRESSOR_STATE").BooleanVal());
            if (mails) {
                mailsGoOut();
                readsTheBsms(dir);
            }
            if (commands) {
                // the application writes the watchdog file again after the system took it, and obeys
                // the system's shutdown command
                File watchdog = new File(JacUtil.JAC_CMD_RAM_TEMP_PATH, "applicationOk");
                assertTrue(watchdog.delete());
                Thread.sleep(2500);
                assertTrue(watchdog.exists());
                new File(JacUtil.JAC_CMD_OS_TO_APP_RAM_TEMP_PATH).mkdirs();
                // the live log is written while it runs, the log's archive when it shuts down
                assertTrue(new File(JacUtil.JAC_LIVELOG_RAM_TEMP_PATH, DataLogger.LIVE_DATA_FILE1_NAME).length()
                        + new File(JacUtil.JAC_LIVELOG_RAM_TEMP_PATH, DataLogger.LIVE_DATA_FILE2_NAME).length() > 0);
                new File(JacUtil.JAC_CMD_OS_TO_APP_RAM_TEMP_PATH, "shutdown").createNewFile();
                assertTrue(server.waitFor(30, TimeUnit.SECONDS));
                boolean archived = false;
                for (File file : new File(JacUtil.JAC_LOG_USB_FLASH_PATH + "Z100002_0007", ParameterLogger.OUTPUT_FOLDER_NAME)
                        .listFiles(new ParameterLogger.SystemLogFilter())) {
                    try (ZipFile archive = new ZipFile(file)) {
                        archived |= Integer.toString(systemType).equals(new SystemLog(archive).getGenerator());
                    }
                }
                assertTrue(archived);
            }
        } finally {
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void rz() throws Exception {
        runApplication("ch.bruker.cmurz.CmuRzMain", 5, "cmu-rz", "RZ", CmuPublicDefinitions.RzSystemState.OPERATION.value,
                CmuPublicDefinitions.RzSystemState.STOPPED.value, null, true, false);
    }

    @Test
    public void rs() throws Exception {
        runApplication("ch.bruker.cmurs.CmuRsMain", 2, "cmu-rs", "RS", CmuPublicDefinitions.RsSystemState.RUNNING.value,
                CmuPublicDefinitions.RsSystemState.ERROR.value);
    }

    @Test
    public void bnl() throws Exception {
        // the cooldown ends 1 s (not 1000 s) after the N2 pressure fell below its setpoint
        runApplication("ch.bruker.cmubnl.CmuBnlMain", 3, "cmu-bnl", "BNL", CmuPublicDefinitions.BnlSystemState.RUNNING.value,
                CmuPublicDefinitions.BnlSystemState.STOPPED.value, "CMU_BNL_COOLDOWN_EXTENSION=1", false, false);
    }

    @Test
    public void bhnl() throws Exception {
        runApplication("ch.bruker.cmubhnl.CmuBhnlMain", 4, "cmu-bhnl", "BHNL", CmuPublicDefinitions.BhnlSystemState.OPERATION.value,
                CmuPublicDefinitions.BhnlSystemState.STOPPED.value, null, false, true);
    }

    private static float floatValue(String name) throws Exception {
        return read(name).FloatVal();
    }

    /** waits until the float parameter has the value */
    private static void waitForValue(String name, float expected, float tolerance) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        float value = Float.NaN;
        while (System.currentTimeMillis() < end && !(Math.abs(value - expected) <= tolerance)) {
            Thread.sleep(1000);
            value = floatValue(name);
        }
        assertEquals(name, expected, value, tolerance);
    }

    /**
     * The CMU-CF: vacuum from the IO board's four external inputs, the compressor's values over the
     * CCA2's RS232 tunnel in both protocols, the cooling water in the approved area of the limits
     * XML, limits reset to their defaults.
     */
    @Test
    public void cf() throws Exception {
        File dir = provision(6, "cmu-cf");
        File hub = values(dir, "jac1.txt", "short 300", "short 22", "short 24");
        // external inputs 0.5 V: MKS 972 standard curve 10^(0.5 - 6) mbar
        File io = values(dir, "cmuio.txt", "float 80", "float 80", "float 500", "float 0.5", "byte 0", "float 0.5", "float 0.5",
                "float 0.5");
        File cca2 = values(dir, "cca2.txt", "float 12", "float 290", "float 0", "float 295", "byte 4");
        File compressor = values(dir, "compressor.txt", "TEA=80.0,30.0,18.0,0", "PRA=290,0", "STA=0301", "ID1=1.6,12345",
                "5F95.0=1", "0D8F.0=150", "0D8F.1=250", "0D8F.2=700", "0D8F.3=400", "BB94.0=850", "7E90.0=2900", "454C.0=60000",
                "65A4.0=0");
        Process tunnel = new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/jac/cca2rs232", "pty,raw,echo=0,link=/tmp/jac/compressor")
                .start();
        Process server = null;
        Process compressorStandIn = null;
        try {
            while (!new File("/tmp/jac/compressor").exists()) {
                Thread.sleep(100);
            }
            compressorStandIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "standin.compressor.Compressor", "/tmp/jac/compressor", compressor.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "compressor.log")).start();
            try (BfbDeviceOnPty device = new BfbDeviceOnPty(new File(dir, "device.log"), "--type", "22", "--firmware", "231124",
                    "--port", "0", "--type", "23", "--firmware", "231124", "--telegram", hub.getPath(),
                    "--port", "0/0", "--type", "24", "--firmware", "231124", "--telegram", io.getPath(),
                    "--port", "0/1", "--type", "26", "--firmware", "231124", "--telegram", cca2.getPath(), "--rs232", "/tmp/jac/cca2rs232")) {
                server = WebMainTest.startOnTestHost("cmu6", HOST, new File("002_bruker/src/main/resources"), "ch.bruker.cmucf.CmuCfMain",
                        "server");
                BfbDeviceOnPty.waitForText(new File("target", "cmu6.log"), "server running on corbaloc::" + HOST, 60000);
                waitForState("CF", "", 30000);
                // installed as a service user does: the compressor model of this system, a Sumitomo compressor
                writeAsService("CMU_COMPR_H2O_LIMITS_MODEL", int32(3));
                writeAsService("CMU_COMPRESSOR_ONOFF_TYPE", int32(CmuDefinitions.CompressorOnOffType.SUMITOMO_F70.value));

                waitForValue("CMU_VACUUM", (float) Math.pow(10, -5.5), 1e-7f);
                waitForValue("CMU_COMPRESSOR_TEMP_WATER_IN", 291.15f, 0.01f);
                assertEquals(353.15f, floatValue("CMU_COMPRESSOR_TEMP_DISCHARGE"), 0.01f);
                assertEquals(290 * 0.0689476f, floatValue("CMU_COMPRESSOR_PRES_RETURN"), 0.01f);
                assertEquals(12345f, floatValue("CMU_COMPRESSOR_OP_HRS"), 0f);
                assertEquals(true, read("CMU_COMPRESSOR_ON_STATE_DIG").BooleanVal());
                assertEquals(1, read("CMU_COMPRESSOR_STATE_DIG").Int32Val());
                String state = waitForState("CF", CmuPublicDefinitions.CfSystemState.RUNNING.value + " " + CmuIoLedColor.LED_GREEN.getValue(), 30000);
                assertTrue(state, state.contains("running ok") && read("CMU_COMPRESSOR_WATER_LIMIT_CURVE_STATE").BooleanVal());

                // the other protocol
                writeAsService("CMU_COMPRESSOR_ONOFF_TYPE", int32(CmuDefinitions.CompressorOnOffType.CRYOMECH.value));
                waitForValue("CMU_COMPRESSOR_TEMP_WATER_IN", 288.15f, 0.01f);
                assertEquals(343.15f, floatValue("CMU_COMPRESSOR_TEMP_DISCHARGE"), 0.01f);
                assertEquals(313.15f, floatValue("CMU_COMPRESSOR_TEMP_OIL"), 0.01f);
                assertEquals(290 * 0.0689476f, floatValue("CMU_COMPRESSOR_PRES_SUPPLY"), 0.01f);
                assertEquals(1000f, floatValue("CMU_COMPRESSOR_OP_HRS"), 0f);

                // less cooling water than the model's approved area allows
                values(dir, "cca2.txt", "float 6", "float 295", "float 0", "float 295", "byte 4");
                long end = System.currentTimeMillis() + 20000;
                while (read("CMU_COMPRESSOR_WATER_LIMIT_CURVE_STATE").BooleanVal() && System.currentTimeMillis() < end) {
                    Thread.sleep(1000);
                }
                assertEquals(false, read("CMU_COMPRESSOR_WATER_LIMIT_CURVE_STATE").BooleanVal());

                // a changed limit goes back to its default
                writeAsService("CMU_CF_VACUUM_LIMIT_MAX", float32(1e-3f));
                assertEquals(1e-3f, floatValue("CMU_CF_VACUUM_LIMIT_MAX"), 1e-9f);
                writeAsService("CMU_RESET_LIMITS_TO_DEFAULT", bool(true));
                assertEquals(1e-5f, floatValue("CMU_CF_VACUUM_LIMIT_MAX"), 1e-11f);
            }
        } finally {
            if (server != null) {
                server.destroy();
                server.waitFor(60, TimeUnit.SECONDS);
            }
            if (compressorStandIn != null) {
                compressorStandIn.destroy();
            }
            tunnel.destroy();
        }
    }

    private static JacValueType float32(float value) {
        JacValueType v = new JacValueType();
        v.FloatVal(value);
        return v;
    }
}
