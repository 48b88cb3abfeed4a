package ch.bruker.bfb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.message.parser.BfbParseIndex;
import ch.bruker.bfb.message.parser.BfbParseUtil;
import ch.bruker.util.Bis;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The field bus transport talks over a pseudo-terminal to the BFB device stand-in.
 */
public class BfbTransportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesCarryLengthIdPayloadAndChecksum() {
        byte[] frame = BfbCommand.GET_FIRMWARE_VERSION.getBfbMessage().getCompleteByteArray();
        assertArrayEquals(new byte[] { 2, (byte) 0x83, 2, (byte) 0x87 }, frame);
        assertTrue(BfbMessage.checkChecksum(frame));
        frame[2] = 3;
        assertFalse(BfbMessage.checkChecksum(frame));

        BfbMessageData data = new BfbMessage(new BfbMessage(new BfbMessageData(20, new int[] { 0xFF, 1 }))
                .getCompleteByteArray()).getMessageData();
        assertEquals(20, data.getId());
        assertArrayEquals(new int[] { 0xFF, 1 }, data.getMessage());
        assertEquals(null, new BfbMessage(new byte[] { 0, 0 }).getMessageData());

        // payload values come least significant byte first
        byte[] payload = { 1, 2, 3, 4, (byte) 0xFE, (byte) 0xFF, 0, 0, (byte) 0x80, 0x3F, 7 };
        BfbParseIndex index = new BfbParseIndex(0);
        assertEquals(0x04030201, BfbParseUtil.getInt(payload, index));
        assertEquals(-2, BfbParseUtil.getShort(payload, index));
        assertEquals(1.0f, BfbParseUtil.getFloat(payload, index), 0f);
        assertEquals(7, BfbParseUtil.getByte(payload, index));
        assertEquals(payload.length, index.index);
    }

    private static BfbMessageData ask(BfbPackageTransmitter transmitter, BlockingQueue<BfbMessageData> received,
            BfbMessageData question) throws Exception {
        BfbMessage message = new BfbMessage(question);
        transmitter.send(message, null);
        BfbMessageData answer = received.poll(5, TimeUnit.SECONDS);
        transmitter.releaseMessage(message, null);
        assertNotNull("answer to " + question.getId(), answer);
        return answer;
    }

    @Test
    public void identityAnswersAndWatchdogOverAPseudoTerminal() throws Exception {
        Assume.assumeTrue("needs scripts/jac-sandbox.sh", "1".equals(System.getenv("JAC_SANDBOX")));
        Assume.assumeTrue("needs socat", new File("/usr/bin/socat").exists());
        Assume.assumeFalse("/dev/ttyACM0 is taken", new File("/dev/ttyACM0").exists());
        String deviceEnd = new File(tmp.getRoot(), "bfbdevice").getPath();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyACM0", "pty,raw,echo=0,link=" + deviceEnd).start();
        Process device = null;
        File log = tmp.newFile("device.log");
        try {
            for (int i = 0; i < 50 && !(new File("/dev/ttyACM0").exists() && new File(deviceEnd).exists()); i++) {
                Thread.sleep(100);
            }
            device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "standin.bfb.BfbDevice", deviceEnd, "--type", "24", "--firmware", "231124")
                    .redirectErrorStream(true).redirectOutput(log).start();

            // as the node tree opens the JAC's hub port: the first /dev/ttyACM* at the wakeup baud rate
            BfbSerialConnection.install();
            BfbSerialConnection connection = new BfbSerialConnection();
            connection.setDevice(new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS));
            BlockingQueue<BfbMessageData> received = new LinkedBlockingQueue<BfbMessageData>();
            BfbPackageReceiver receiver = new BfbPackageReceiver(connection, data -> {
                if (data != null) {
                    received.add(data);
                }
            });
            receiver.start();
            connection.open(BfbUtil.BFB_BAUDRATE_WAKEUP);
            BfbPackageTransmitter transmitter = new BfbPackageTransmitter(connection);
            transmitter.startUp();

            BfbMessageData firmware = ask(transmitter, received, BfbCommand.GET_FIRMWARE_VERSION.getBfbMessage().getMessageData());
            assertEquals(2, firmware.getId());
            assertEquals("231124", firmware.getStringMessage());
            BfbMessageData type = ask(transmitter, received, BfbCommand.GET_DEVICE_TYPE.getBfbMessage().getMessageData());
            assertArrayEquals(new int[] { 24 }, type.getMessage());
            BfbMessageData bis = ask(transmitter, received, BfbCommand.GET_BIS.getBfbMessage().getMessageData());
            assertEquals(0, bis.getId());
            assertEquals("cmuio", new Bis(bis.getByteMessage()).nameGroup.getName());
            assertArrayEquals(new int[] { 20 }, ask(transmitter, received, new BfbMessageData(32, 20)).getMessage());

            // pings keep the device's 2 s watchdog from expiring, until they stop
            transmitter.startWatchDogTrigger(900);
            Thread.sleep(3500);
            String output = new String(Files.readAllBytes(log.toPath()));
            assertTrue(output, output.contains("ping"));
            assertFalse(output, output.contains("watchdog expired"));
            transmitter.stopWatchDogTrigger();
            Thread.sleep(3000);
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("watchdog expired"));

            assertTrue(receiver.isOk());
            assertTrue(transmitter.isOk());
            receiver.stopThread();
            transmitter.shutdown();
            connection.close();
        } finally {
            if (device != null) {
                device.destroy();
            }
            socat.destroy();
        }
    }
}
