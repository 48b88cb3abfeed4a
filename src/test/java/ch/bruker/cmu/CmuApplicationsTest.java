package ch.bruker.cmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.servicegui.status.JacControlConnection;
import ch.bruker.jac.main.JFrameworkServerTest;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.webserver.WebMainTest;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.Assume;
import org.junit.Test;

/**
 * Each CMU application started as on a JAC, with the JAC's hub pair and the CMU boards on the device
 * stand-in: on good values it runs, with green LEDs, no buzzer and no alarm; when the compressor
 * reports that it is off, it stops (RS: error), shows the error and sounds the alarm; the RZ then
 * sends its test mail and its error mail.
 */
public class CmuApplicationsTest {

    private static final String HOST = "10.200.0.1";

    private static File values(File dir, String name, String... lines) throws Exception {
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

    /** writes a parameter as a service user does it from the Service GUI */
    private static void writeAsService(String name, JacValueType value) throws Exception {
        JacControlConnection connection = new JacControlConnection(HOST, JFramework.CORBA_SERVER_NAME, 5500);
        try {
            JacControl jac = connection.connect();
            int key = jac.login("service", "<SERVICE_PASSWORD>", JacPublicDefinitions.UserLevel.SERVICE.value);
            jac.pushParameters(key, new JacProperty[] { new JacProperty(name, value) });
        } finally {
            connection.disconnect();
        }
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
        runApplication(mainClass, systemType, nameSpace, prefix, running, stopped, null, false);
    }

    /**
     * @param setting a parameter written as a service user once the application runs, or null
     */
    private void runApplication(String mainClass, int systemType, String nameSpace, String prefix, int running, int stopped,
            String setting, boolean mails) throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        BisParameter appBis = new BisParameter();
        appBis.setName("APPLICATION_BIS");
        appBis.updateRelatedObjects();
        appBis.setValue("$Bis,1,2024-01-01,200,App,1#$Production,Z100002,0007,A,V1,CH,2024-01-01#$Name,CMU#$Type,1.0,"
                + systemType + ",0," + nameSpace + "#$EndBis,");
        appBis.updateRelatedObjects();
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
        for (String board : new String[] { "jacusb", "jachub", "cmuio", "cmucca", "ln2sensor" }) {
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, board + "_firmware_231124.bin").createNewFile();
        }
        File dir = new File("target", "cmu-" + nameSpace);
        dir.mkdirs();
        // PT100s 80 K, N2 pressure 5 mbar, He pressure 14.43 mA (1026 mbar); flow 6 l/min, water
        // 290 K, room 295 K, compressor on; LN2 level 75 %
        File hub = values(dir, "jac1.txt", "short 300", "short 22", "short 24");
        File io = values(dir, "cmuio.txt", "float 80", "float 80", "float 500", "float 0.01443", "byte 0");
        File cca = values(dir, "cca.txt", "float 6", "float 290", "float 295", "byte 4");
        File ln2 = values(dir, "ln2.txt", "float 75", "byte 0");
        Process server = null;
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(new File(dir, "device.log"), "--type", "22", "--firmware", "231124",
                "--port", "0", "--type", "23", "--firmware", "231124", "--telegram", hub.getPath(),
                "--port", "0/0", "--type", "24", "--firmware", "231124", "--telegram", io.getPath(),
                "--port", "0/1", "--type", "25", "--firmware", "231124", "--telegram", cca.getPath(),
                "--port", "0/2", "--type", "16", "--firmware", "231124", "--telegram", ln2.getPath())) {
            server = WebMainTest.startOnTestHost("cmu" + systemType, HOST, new File("002_bruker/src/main/resources"), mainClass, "server");

            if (setting != null) {
                waitForState(prefix, "", 30000);
                writeAsService(setting.split("=")[0], int32(Integer.parseInt(setting.split("=")[1])));
            }
            String green = CmuIoLedColor.LED_GREEN.getValue() + " " + CmuIoLedColor.LED_GREEN.getValue() + " false false";
            String state = waitForState(prefix, running + " " + green, 60000);
            assertTrue(state, state.startsWith(running + " " + green) && state.contains("running ok"));

            // the compressor is off: after its 15 s timeout the application stops
            values(dir, "cca.txt", "float 6", "float 290", "float 295", "byte 0");
            String red = CmuIoLedColor.LED_RED.getValue() + " " + CmuIoLedColor.LED_RED.getValue() + " true true";
            state = waitForState(prefix, stopped + " " + red, 40000);
            assertTrue(state, state.startsWith(stopped + " " + red) && state.contains("Compressor off"));
            assertEquals(false, read("CMU_COMPRESSOR_STATE").BooleanVal());
            if (mails) {
                mailsGoOut();
            }
        } finally {
            if (server != null) {
                server.destroy();
                server.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void rz() throws Exception {
        runApplication("ch.bruker.cmurz.CmuRzMain", 5, "cmu-rz", "RZ", CmuPublicDefinitions.RzSystemState.OPERATION.value,
                CmuPublicDefinitions.RzSystemState.STOPPED.value, null, true);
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
                CmuPublicDefinitions.BnlSystemState.STOPPED.value, "CMU_BNL_COOLDOWN_EXTENSION=1", false);
    }

    @Test
    public void bhnl() throws Exception {
        runApplication("ch.bruker.cmubhnl.CmuBhnlMain", 4, "cmu-bhnl", "BHNL", CmuPublicDefinitions.BhnlSystemState.OPERATION.value,
                CmuPublicDefinitions.BhnlSystemState.STOPPED.value);
    }
}
