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
import ch.bruker.bfb.nodetree.BfbNodeTreeManager;
import ch.bruker.jac.JacUtil;
import ch.bruker.util.Bis;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The field bus transport and the node tree talk over a pseudo-terminal to the BFB device stand-in.
 */
public class BfbTransportTest {

    /**
     * Holds the device logs, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesCarryLengthIdPayloadAndChecksum() {
        byte[] frame = BfbCommand.GET_FIRMWARE_VERSION.getBfbMessage().getCompleteByteArray();
        // Here the last byte, 0x87, is the sum 2 + 0x83 + 2 of the bytes before it, so setting the
        // third byte to 3 breaks the check.
        assertArrayEquals(new byte[] { 2, (byte) 0x83, 2, (byte) 0x87 }, frame);
        assertTrue(BfbMessage.checkChecksum(frame));
        frame[2] = 3;
        assertFalse(BfbMessage.checkChecksum(frame));

        // Encodes a message and parses its complete bytes back; the id and payload survive the
        // round trip.
        BfbMessageData data = new BfbMessage(new BfbMessage(new BfbMessageData(20, new int[] { 0xFF, 1 }))
                .getCompleteByteArray()).getMessageData();
        assertEquals(20, data.getId());
        assertArrayEquals(new int[] { 0xFF, 1 }, data.getMessage());
        // Two zero bytes parse to no message data, so getMessageData returns null.
        assertEquals(null, new BfbMessage(new byte[] { 0, 0 }).getMessageData());

        // payload values come least significant byte first
        byte[] payload = { 1, 2, 3, 4, (byte) 0xFE, (byte) 0xFF, 0, 0, (byte) 0x80, 0x3F, 7 };
        // Each get reads at the shared index and moves it on. 01 02 03 04 gives 0x04030201, FE FF
        // gives -2, 00 00 80 3F gives the float 1.0, then comes 7, and the index ends at the
        // payload's 11 bytes.
        BfbParseIndex index = new BfbParseIndex(0);
        assertEquals(0x04030201, BfbParseUtil.getInt(payload, index));
        assertEquals(-2, BfbParseUtil.getShort(payload, index));
        assertEquals(1.0f, BfbParseUtil.getFloat(payload, index), 0f);
        assertEquals(7, BfbParseUtil.getByte(payload, index));
        assertEquals(payload.length, index.index);
    }

    /**
     * Sends one question and takes the next frame from the receiver's queue, waiting at most 5 s.
     * The message is released even when no answer came, before the null check fails.
     */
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
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "24", "--firmware", "231124")) {
            // as the node tree opens the JAC's hub port: the first /dev/ttyACM* at the wakeup baud rate
            BfbSerialConnection.install();
            BfbSerialConnection connection = new BfbSerialConnection();
            connection.setDevice(new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS));
            BlockingQueue<BfbMessageData> received = new LinkedBlockingQueue<BfbMessageData>();
            // The callback can be handed null, and null is kept out of the queue.
            BfbPackageReceiver receiver = new BfbPackageReceiver(connection, data -> {
                if (data != null) {
                    received.add(data);
                }
            });
            receiver.start();
            connection.open(BfbUtil.BFB_BAUDRATE_WAKEUP);
            BfbPackageTransmitter transmitter = new BfbPackageTransmitter(connection);
            transmitter.startUp();

            // The answer has id 2 and carries the --firmware value 231124 as text.
            BfbMessageData firmware = ask(transmitter, received, BfbCommand.GET_FIRMWARE_VERSION.getBfbMessage().getMessageData());
            assertEquals(2, firmware.getId());
            assertEquals("231124", firmware.getStringMessage());
            BfbMessageData type = ask(transmitter, received, BfbCommand.GET_DEVICE_TYPE.getBfbMessage().getMessageData());
            assertArrayEquals(new int[] { 24 }, type.getMessage());
            BfbMessageData bis = ask(transmitter, received, BfbCommand.GET_BIS.getBfbMessage().getMessageData());
            assertEquals(0, bis.getId());
            assertEquals("cmuio", new Bis(bis.getByteMessage()).nameGroup.getName());
            // Id 32 with payload 20 is answered with the payload 20.
            assertArrayEquals(new int[] { 20 }, ask(transmitter, received, new BfbMessageData(32, 20)).getMessage());

            // pings keep the device's 2 s watchdog from expiring, until they stop
            transmitter.startWatchDogTrigger(900);
            Thread.sleep(3500);
            String output = device.output();
            assertTrue(output, output.contains("ping"));
            assertFalse(output, output.contains("watchdog expired"));
            transmitter.stopWatchDogTrigger();
            // 3 s without pings is longer than the 2 s watchdog.
            Thread.sleep(3000);
            assertTrue(device.output().contains("watchdog expired"));

            // Both threads still report no fault after the watchdog expired.
            assertTrue(receiver.isOk());
            assertTrue(transmitter.isOk());
            receiver.stopThread();
            transmitter.shutdown();
            connection.close();
        }
    }

    @Test
    public void theNodeTreeTakesTheBoardAndStartsAgainWhenItsRootIsDisconnected() throws Exception {
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "24", "--firmware", "231124")) {
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, "cmuio_firmware_231124.bin").createNewFile();
            BfbSerialConnection.install();
            BfbNodeTreeManager manager = new BfbNodeTreeManager(null);
            BlockingQueue<String> events = new LinkedBlockingQueue<String>();
            // Each event becomes text of its kind and node class, so order and node type are
            // checked together.
            manager.registerListener((event, node) -> events.add(event + " " + node.getClass().getSimpleName()));

            manager.initRootDevice(new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS));
            assertEquals("EVENT_NODE_ADDED SpecificCmuIoNode", events.poll(10, TimeUnit.SECONDS));
            assertEquals(manager.getRemoteCmuIoNode(), manager.getBfbNodeList().get(0).node);
            assertEquals(null, manager.getRemoteCmuCcaNode());

            manager.getRemoteCmuIoNode().disconnect();
            assertEquals("EVENT_NODE_REMOVED SpecificCmuIoNode", events.poll(10, TimeUnit.SECONDS));
            assertEquals("EVENT_NODE_ADDED SpecificCmuIoNode", events.poll(15, TimeUnit.SECONDS));

            // Shutting down removes the node once more and leaves the node list empty.
            manager.stopAndShutdown();
            assertEquals("EVENT_NODE_REMOVED SpecificCmuIoNode", events.poll(10, TimeUnit.SECONDS));
            assertEquals(0, manager.getBfbNodeList().size());
        }
    }
}
