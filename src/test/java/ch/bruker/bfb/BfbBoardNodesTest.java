package ch.bruker.bfb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbNodeTreeManager;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCca2NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificPcuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessage;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessageEventHandler;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorPropertyId;
import ch.bruker.bfb.nodetree.node.cmucca2.CmuCca2EventHandlerIfc;
import ch.bruker.bfb.nodetree.node.cmucca2.CmuCca2MessageEventHandler;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputState;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStateEventHandler;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.bfb.nodetree.node.hmi.ButtonClickedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.HeartbeatPacketHandler;
import ch.bruker.bfb.nodetree.node.pcuio.DOPropertyId;
import ch.bruker.bfb.nodetree.node.pcuio.DigitalOutput;
import ch.bruker.bfb.nodetree.node.pcuio.OutputState;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoInputState;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoMessageParser;
import ch.bruker.bfb.nodetree.node.pcuio.PwmCommand;
import ch.bruker.bfb.nodetree.node.pcuio.PwmPropertyId;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.hal.CmuIoPwmFloatParameter;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each board type on the device stand-in: the node tree makes its specific node, the node's
 * telegrams reach the registered handler as values, its commands reach the board.
 */
public class BfbBoardNodesTest {

    /**
     * Holds the values files and device logs, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by treeWithBoard. It stays null when a test is skipped earlier, for example by the
     * assumptions in the BfbDeviceOnPty constructor, which runs first in every test; stopTree
     * checks for that null.
     */
    private BfbNodeTreeManager manager;

    /** the board's node, as the node tree adds it when the JAC takes its hub port */
    private GenericNodeIfc treeWithBoard(String boardName) throws Exception {
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, boardName + "_firmware_231124.bin").createNewFile();
        BfbSerialConnection.install();
        manager = new BfbNodeTreeManager(null);
        // Added nodes reach the test thread through a blocking queue, and events other than
        // EVENT_NODE_ADDED are ignored.
        BlockingQueue<GenericNodeIfc> added = new LinkedBlockingQueue<GenericNodeIfc>();
        manager.registerListener((event, node) -> {
            if (event == BfbNodeTreeEventHandlerIfc.NodeTreeEvent.EVENT_NODE_ADDED) {
                added.add(node);
            }
        });
        // The listener is registered before the root device is opened, so the add event that
        // follows cannot be missed.
        manager.initRootDevice(new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS));
        // Waits at most 10 s. poll returns null on timeout, and assertNotNull turns that into a
        // failure here rather than in the caller.
        GenericNodeIfc node = added.poll(10, TimeUnit.SECONDS);
        assertNotNull(node);
        return node;
    }

    @After
    public void stopTree() {
        // Null when the test was skipped or failed before treeWithBoard set it.
        if (manager != null) {
            manager.stopAndShutdown();
        }
    }

    /** a values file of the stand-in */
    private File values(String... lines) throws Exception {
        // A new file on each call, so one test can make several; Files.write puts each argument on
        // its own line.
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static void assertReceived(BfbDeviceOnPty device, String text) throws Exception {
        // Returns the log as it is when the text appears, or after 5 s. The whole log becomes the
        // failure message.
        String output = device.waitForOutput(text, 5000);
        assertTrue(output, output.contains(text));
    }

    @Test
    public void cmuIoBoardSendsInputStatesAndTakesPwmLedsAndBuzzer() throws Exception {
        // Two temperatures, the N2 and He pressures and a flag byte. The int marked open makes the
        // second temperature read as open instead of as a value.
        File telegram = values("float 77.5", "int 2140007122 # open", "float 1234.5", "float 0.012", "byte 2");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "24", "--firmware", "231124",
                "--telegram", telegram.getPath())) {
            // With --type 24 the tree adds a node of this interface; the cast fails if it adds
            // another node type.
            SpecificCmuIoNodeIfc node = (SpecificCmuIoNodeIfc) treeWithBoard("cmuio");
            BlockingQueue<CmuIoInputState> states = new LinkedBlockingQueue<CmuIoInputState>();
            node.registerInputStateEventHandler(new CmuIoInputStateEventHandler(states::add));
            // Only the first telegram after registration is checked.
            CmuIoInputState state = states.poll(5, TimeUnit.SECONDS);
            assertNotNull(state);
            assertEquals(77.5f, state.getSensorPropetry(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0).getValue(), 0f);
            assertTrue(state.getSensorPropetry(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1).isOpen());
            // The telegram's 1234.5 arrives as 12.345, so this pressure is divided by 100 on the
            // way; the tolerance covers float rounding.
            assertEquals(12.345f, state.getSensorPropetry(CmuIoInputStatePropertyId.N2_PRESSURE).getValue(), 1e-4f);
            assertEquals(0.012f, state.getSensorPropetry(CmuIoInputStatePropertyId.HE_PRESSURE).getValue(), 0f);
            // Flag byte 2 sets the button-pressed state and leaves the uncalibrated state off.
            assertEquals(true, state.get(CmuIoInputStatePropertyId.CMU_IO_BUTTON_PRESSED));
            assertEquals(false, state.get(CmuIoInputStatePropertyId.CMU_IO_UNCALIBRATED));

            // as the CMU controller writes its outputs: through the hardware parameters' commands
            new CmuIoPwmFloatParameter(0f, 0f, 100f, 1f, Parameter.ParameterStorageClass.VOLATILE, "",
                    Parameter.ParameterAccessLevel.PAR_PROTECTED, CmuIoPwmPropertyId.CMU_PWM_HEATER0_1, null).setValue(50f);
            // The frame's payload starts with 0, 0, 0, 63. Read least significant byte first, that
            // is the float 0.5, sent for the value 50 set above.
            assertTrue(CmuIoPwmFloatParameter.updateHardware(node));
            assertReceived(device, "received id 41 [0, 0, 0, 63, 0, 0, 0, 0,");
            // Constructed with LED_RED as its value and the range 0 to 7. No setValue call
            // follows, and updateHardware still sends a frame with id 42.
            new CmuIoLedParameter(CmuIoLedColor.LED_RED.getValue(), 0, 7, new String[8], Parameter.ParameterStorageClass.VOLATILE,
                    "", Parameter.ParameterAccessLevel.PAR_PROTECTED, CmuIoLedId.CMU_MICS_LED, null);
            assertTrue(CmuIoLedParameter.updateHardware(node));
            assertReceived(device, "received id 42 [0, 1, 0]");
            // setBuzzer(true) shows as frame id 131 [7], the same frame that
            // enableCompressor(true) gives on the CCA board.
            node.setBuzzer(true);
            assertReceived(device, "received id 131 [7]");
        }
    }

    @Test
    public void ln2SensorSendsItsLevel() throws Exception {
        // Float 63.5 as the first value, an int marked unused as the second, and flag byte 4. No
        // third value is sent.
        File telegram = values("float 63.5", "int 0x7F8DEAD0 # unused", "byte 4");
        // --bis-name gives the board the name ln2sensor, the same name that treeWithBoard uses for
        // its firmware file.
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "16", "--firmware", "231124",
                "--bis-name", "ln2sensor", "--telegram", telegram.getPath())) {
            SpecificBfbSensorNodeIfc node = (SpecificBfbSensorNodeIfc) treeWithBoard("ln2sensor");
            BlockingQueue<BfbSensorMessage> telegrams = new LinkedBlockingQueue<BfbSensorMessage>();
            node.registerInputStateEventHandler(new BfbSensorMessageEventHandler(telegrams::add));
            BfbSensorMessage message = telegrams.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            assertEquals(63.5f, message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).getValue(), 0f);
            assertTrue(message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).isSensorUsed());
            // The int marked unused reads as a value not in use, while FLOAT_VALUE_2, which is
            // missing from the telegram, is null altogether.
            assertFalse(message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_1).isSensorUsed());
            assertEquals(null, message.get(BfbSensorPropertyId.FLOAT_VALUE_2));
            assertEquals((byte) 4, message.get(BfbSensorPropertyId.FLAGS));
        }
    }

    @Test
    public void pcuIoBoardSendsInputStatesTakesOutputsAndAnswersOutputStateAndConfiguration() throws Exception {
        // Float i holds (i + 1) / 2, so index 0 is 0.5 and index 20, the last of the 21 floats, is
        // 10.5.
        String[] inputs = new String[23];
        for (int i = 0; i < 21; i++) {
            inputs[i] = "float " + (i + 1) / 2f;
        }
        // Flag byte 0x09 gives TP on speed but not high power, and the last byte, 1, gives
        // uncalibrated.
        inputs[21] = "byte 0x09";
        inputs[22] = "byte 1";
        // Answer to id 46: eight floats, then three output bytes. Of these, 0x80 reads back as
        // V11_VT_AIR_OFF and 0x20 as DO_TP_ON.
        File outputState = values("float 0.5", "float 0", "float 0", "float 0", "float 0", "float 0", "float 0.25",
                "float 1.5", "byte 0x80", "byte 0", "byte 0x20");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "20", "--firmware", "231124",
                "--bis-name", "pcuio", "--telegram", values(inputs).getPath(), "--answer", "46", outputState.getPath(),
                "--answer", "47", values("short 1000", "short 50").getPath())) {
            SpecificPcuIoNodeIfc node = (SpecificPcuIoNodeIfc) treeWithBoard("pcuio");
            BlockingQueue<PcuIoInputState> states = new LinkedBlockingQueue<PcuIoInputState>();
            // The node hands raw data to this handler, so the test parses it itself with
            // PcuIoMessageParser.
            PcuIoMessageParser parser = new PcuIoMessageParser();
            node.registerInputStateEventHandler(data -> states.add(parser.parseInputState(data.getByteMessage())));
            PcuIoInputState state = states.poll(5, TimeUnit.SECONDS);
            assertNotNull(state);
            // The first float, 0.5, is the siphon temperature, and the last, 10.5, is the RID
            // exhaust.
            assertEquals(0.5f, state.getSensorPropetry(PcuIoInputStatePropertyId.PCU_SIPHON_TEMPERATURE).getValue(), 0f);
            assertEquals(2000f, state.getSensorPropetry(PcuIoInputStatePropertyId.PCU_CRP_VACUUM).getValue(), 0f);
            assertEquals(10.5f, state.getSensorPropetry(PcuIoInputStatePropertyId.PCU_RID_EXHAUST).getValue(), 0f);
            assertEquals(true, state.get(PcuIoInputStatePropertyId.PCU_TP_ON_SPEED));
            assertEquals(false, state.get(PcuIoInputStatePropertyId.PCU_TP_HIGH_POWER));
            assertEquals(true, state.get(PcuIoInputStatePropertyId.PCU_IO_UNCALIBRATED));

            // Only valve up is set. In frame id 41 it takes bytes 12 to 15, which are 0, 0, 128,
            // 62: the float 0.25 least significant byte first, for the 25 put here. All other
            // bytes shown are zero.
            PwmCommand pwm = new PwmCommand();
            pwm.put(PwmPropertyId.PCU_PWM_VALVE_UP, 25f);
            assertTrue(node.setPwm(pwm));
            assertReceived(device, "received id 41 [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 128, 62, 0,");
            // DO_TP_ON alone gives frame id 43 [0, 0, 32]. That is bit 0x20 of the third byte, the
            // same bit that reads back as DO_TP_ON from the output-state answer.
            DigitalOutput digitalOutput = new DigitalOutput();
            digitalOutput.put(DOPropertyId.PCU_DO_TP_ON, true);
            assertTrue(node.setDigitalOutput(digitalOutput));
            assertReceived(device, "received id 43 [0, 0, 32]");

            // The values come from the id 46 answer file: the first float, 0.5, is exhaust heater
            // 0, the seventh, 0.25, is the reserve valve, and the eighth, 1.5, is the vacuum
            // current.
            OutputState outputs = node.readOutputState();
            assertEquals(0.5f, outputs.pwmValues.getFloatPropetry(PwmPropertyId.PCU_PWM_EXHAUST_HEATER0), 0f);
            assertEquals(0.25f, outputs.pwmValues.getFloatPropetry(PwmPropertyId.PCU_PWM_VALVE_RESERVE), 0f);
            assertEquals(1.5f, outputs.vacuumCurrent.value, 0f);
            assertTrue(outputs.digOut.getBooleanProperty(DOPropertyId.PCU_V11_VT_AIR_OFF));
            assertTrue(outputs.digOut.getBooleanProperty(DOPropertyId.PCU_DO_TP_ON));
            assertFalse(outputs.digOut.getBooleanProperty(DOPropertyId.PCU_V0_PZERO));
            // Answered from the id 47 file: the first short is the heater frequency and the second
            // the valve frequency. readConfiguration is called once for each assertion.
            assertEquals(1000, node.readConfiguration().heaterPwmFrequency.value);
            assertEquals(50, node.readConfiguration().valvePwmFrequency.value);
        }
    }

    @Test
    public void ccaBoardSendsCompressorValuesAndTakesCompressorAndWaterLedCommands() throws Exception {
        // The int marked no room sensor leaves the third value unused.
        File telegram = values("float 4.5 # water flow", "float 293.5 # water temperature", "int 0x7F8DEAD0 # no room sensor",
                "byte 4 # compressor on");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "25", "--firmware", "231124",
                "--telegram", telegram.getPath())) {
            SpecificCmuCcaNodeIfc node = (SpecificCmuCcaNodeIfc) treeWithBoard("cmucca");
            BlockingQueue<BfbSensorMessage> telegrams = new LinkedBlockingQueue<BfbSensorMessage>();
            node.registerInputStateEventHandler(new BfbSensorMessageEventHandler(telegrams::add));
            // No assertNotNull here, so a missing telegram shows as a NullPointerException on the
            // next line.
            BfbSensorMessage message = telegrams.poll(5, TimeUnit.SECONDS);
            assertEquals(4.5f, message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).getValue(), 0f);
            assertEquals(293.5f, message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_1).getValue(), 0f);
            assertFalse(message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_2).isSensorUsed());
            assertEquals((byte) 4, message.get(BfbSensorPropertyId.FLAGS));

            node.enableCompressor(true);
            assertReceived(device, "received id 131 [7]");
            // setWaterErrorLed(true) sends 1 in frame id 48.
            node.setWaterErrorLed(true);
            assertReceived(device, "received id 48 [1]");
        }
    }

    @Test
    public void cca2BoardPassesBytesBothWaysThroughItsRs232Tunnel() throws Exception {
        // the compressor on the board's RS232 port: the other end of a second pseudo-terminal
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/jac/cca2rs232", "pty,raw,echo=0,link=/tmp/jac/compressor")
                .start();
        // Four floats and the flag byte. The fourth, 296.25, is checked as FLOAT_VALUE_3.
        File telegram = values("float 4.5", "float 293.5", "float 0", "float 296.25 # room temperature", "byte 4");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "26", "--firmware", "231124",
                "--telegram", telegram.getPath(), "--rs232", "/tmp/jac/cca2rs232")) {
            SpecificCmuCca2NodeIfc node = (SpecificCmuCca2NodeIfc) treeWithBoard("cmucca2");
            BlockingQueue<BfbSensorMessage> telegrams = new LinkedBlockingQueue<BfbSensorMessage>();
            BlockingQueue<int[]> received = new LinkedBlockingQueue<int[]>();
            // One handler receives both telegrams and RS232 bytes, and 1 is the compressor number
            // it passes to both callbacks.
            CmuCca2MessageEventHandler handler = new CmuCca2MessageEventHandler(new CmuCca2EventHandlerIfc() {
                public void cmuCca2MessageTelegramReceived(BfbSensorMessage messageData, int compressorNumber) {
                    telegrams.add(messageData);
                }

                public void cmuCca2Rs232MessageReceived(int[] message, int compressorNumber) {
                    received.add(message);
                }
            }, 1);
            // Registered for both kinds of message, since each interface method feeds its own
            // queue.
            node.registerInputStateEventHandler(handler);
            node.registerRs232MessageReceivedHandler(handler);
            assertEquals(296.25f, telegrams.poll(5, TimeUnit.SECONDS).getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_3).getValue(), 0f);

            // The baud rate is sent as its position among the BfbBaudRate values, here 10, in
            // frame id 58 [10].
            node.setRs232Baud(BfbUtil.BfbBaudRate.values()[10]);
            assertReceived(device, "received id 58 [10]");
            // Both ends of the compressor's pseudo-terminal are opened before the command, so its
            // bytes can be read and the reply written.
            try (FileInputStream fromTunnel = new FileInputStream("/tmp/jac/compressor");
                    FileOutputStream toTunnel = new FileOutputStream("/tmp/jac/compressor")) {
                // The ints go over the tunnel as raw bytes. 0xFF arrives as the byte -1, hence the
                // cast in the expected array.
                assertTrue(node.sendRs232Command(new int[] { 0x02, 0x41, 0xFF }));
                byte[] command = new byte[3];
                assertEquals(3, fromTunnel.read(command));
                assertArrayEquals(new byte[] { 0x02, 0x41, (byte) 0xFF }, command);
                // The reply comes back through the board as the ints 0x06 and 0x0D, handed to
                // cmuCca2Rs232MessageReceived.
                toTunnel.write(new byte[] { 0x06, 0x0D });
                toTunnel.flush();
                assertArrayEquals(new int[] { 0x06, 0x0D }, received.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void hmiBoardTakesDisplayCommandsAndReportsButtonPresses() throws Exception {
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "21", "--firmware", "231124")) {
            SpecificBfbHmiNodeIfc node = (SpecificBfbHmiNodeIfc) treeWithBoard("hmi");
            BlockingQueue<Integer> clicks = new LinkedBlockingQueue<Integer>();
            BlockingQueue<Boolean> heartbeats = new LinkedBlockingQueue<Boolean>();
            node.registerButtonClickedEventHandler(new ButtonClickedEventHandler(clicks::add));
            node.registerHeartbeatPacketHandler(new HeartbeatPacketHandler(() -> heartbeats.add(true)));
            // A heartbeat shows the node is talking before the click is fed in.
            assertNotNull(heartbeats.poll(5, TimeUnit.SECONDS));
            device.input("60 3");
            assertEquals(Integer.valueOf(3), clicks.poll(5, TimeUnit.SECONDS));

            // a 16 x 2 cell: one bit per pixel, the first pixel in the highest bit
            int[] pixels = new int[32];
            // Row one has its first and last pixel set and row two only its first. 255 counts as
            // set just like 1, so the rows pack to 128, 1 and 128, 0.
            pixels[0] = 1;
            pixels[15] = 1;
            pixels[16] = 255;
            // The arguments 1, 10, 20, 16, 2 appear in frame id 53 with a 0 after the first, and
            // the pixel bytes go in frame id 52.
            node.displaySimpleCell(1, 10, 20, 16, 2, pixels);
            assertReceived(device, "received id 52 [1, 0, 0, 0, 128, 1, 128, 0]");
            assertReceived(device, "received id 53 [1, 0, 10, 20, 16, 2]");
            // an image of more than one segment: a 240 x 128 cell is 3840 bytes
            node.displayButton(2, 0, 0, 240, 128, new int[240 * 128], null);
            assertReceived(device, "received id 52 [2, 0, 16, 14, 0,");
            assertReceived(device, "received id 53 [2, 1, 0, 0, 240, 128]");
            // setLED sends its four arguments unchanged in frame id 57.
            node.setLED(2, 255, 0, 0);
            assertReceived(device, "received id 57 [2, 255, 0, 0]");
            // Only the round trip through the node is checked, and no frame is awaited.
            node.setContrast(40);
            assertEquals(40, node.getContrast());
        }
    }
}
