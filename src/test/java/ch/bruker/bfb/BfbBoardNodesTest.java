package ch.bruker.bfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbNodeTreeManager;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificPcuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessage;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessageEventHandler;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorPropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputState;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStateEventHandler;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BfbNodeTreeManager manager;

    /** the board's node, as the node tree adds it when the JAC takes its hub port */
    private GenericNodeIfc treeWithBoard(String boardName) throws Exception {
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
        new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, boardName + "_firmware_231124.bin").createNewFile();
        BfbSerialConnection.install();
        manager = new BfbNodeTreeManager(null);
        BlockingQueue<GenericNodeIfc> added = new LinkedBlockingQueue<GenericNodeIfc>();
        manager.registerListener((event, node) -> {
            if (event == BfbNodeTreeEventHandlerIfc.NodeTreeEvent.EVENT_NODE_ADDED) {
                added.add(node);
            }
        });
        manager.initRootDevice(new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS));
        GenericNodeIfc node = added.poll(10, TimeUnit.SECONDS);
        assertNotNull(node);
        return node;
    }

    @After
    public void stopTree() {
        if (manager != null) {
            manager.stopAndShutdown();
        }
    }

    /** a values file of the stand-in */
    private File values(String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    private static void assertReceived(BfbDeviceOnPty device, String text) throws Exception {
        String output = device.waitForOutput(text, 5000);
        assertTrue(output, output.contains(text));
    }

    @Test
    public void cmuIoBoardSendsInputStatesAndTakesPwmLedsAndBuzzer() throws Exception {
        File telegram = values("float 77.5", "int 2140007122 # open", "float 1234.5", "float 0.012", "byte 2");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "24", "--firmware", "231124",
                "--telegram", telegram.getPath())) {
            SpecificCmuIoNodeIfc node = (SpecificCmuIoNodeIfc) treeWithBoard("cmuio");
            BlockingQueue<CmuIoInputState> states = new LinkedBlockingQueue<CmuIoInputState>();
            node.registerInputStateEventHandler(new CmuIoInputStateEventHandler(states::add));
            CmuIoInputState state = states.poll(5, TimeUnit.SECONDS);
            assertNotNull(state);
            assertEquals(77.5f, state.getSensorPropetry(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0).getValue(), 0f);
            assertTrue(state.getSensorPropetry(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1).isOpen());
            assertEquals(12.345f, state.getSensorPropetry(CmuIoInputStatePropertyId.N2_PRESSURE).getValue(), 1e-4f);
            assertEquals(0.012f, state.getSensorPropetry(CmuIoInputStatePropertyId.HE_PRESSURE).getValue(), 0f);
            assertEquals(true, state.get(CmuIoInputStatePropertyId.CMU_IO_BUTTON_PRESSED));
            assertEquals(false, state.get(CmuIoInputStatePropertyId.CMU_IO_UNCALIBRATED));

            // as the CMU controller writes its outputs: through the hardware parameters' commands
            new CmuIoPwmFloatParameter(0f, 0f, 100f, 1f, Parameter.ParameterStorageClass.VOLATILE, "",
                    Parameter.ParameterAccessLevel.PAR_PROTECTED, CmuIoPwmPropertyId.CMU_PWM_HEATER0_1, null).setValue(50f);
            assertTrue(CmuIoPwmFloatParameter.updateHardware(node));
            assertReceived(device, "received id 41 [0, 0, 0, 63, 0, 0, 0, 0,");
            new CmuIoLedParameter(CmuIoLedColor.LED_RED.getValue(), 0, 7, new String[8], Parameter.ParameterStorageClass.VOLATILE,
                    "", Parameter.ParameterAccessLevel.PAR_PROTECTED, CmuIoLedId.CMU_MICS_LED, null);
            assertTrue(CmuIoLedParameter.updateHardware(node));
            assertReceived(device, "received id 42 [0, 1, 0]");
            node.setBuzzer(true);
            assertReceived(device, "received id 131 [7]");
        }
    }

    @Test
    public void ln2SensorSendsItsLevel() throws Exception {
        File telegram = values("float 63.5", "int 0x7F8DEAD0 # unused", "byte 4");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "16", "--firmware", "231124",
                "--bis-name", "ln2sensor", "--telegram", telegram.getPath())) {
            SpecificBfbSensorNodeIfc node = (SpecificBfbSensorNodeIfc) treeWithBoard("ln2sensor");
            BlockingQueue<BfbSensorMessage> telegrams = new LinkedBlockingQueue<BfbSensorMessage>();
            node.registerInputStateEventHandler(new BfbSensorMessageEventHandler(telegrams::add));
            BfbSensorMessage message = telegrams.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            assertEquals(63.5f, message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).getValue(), 0f);
            assertTrue(message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_0).isSensorUsed());
            assertFalse(message.getSensorPropetry(BfbSensorPropertyId.FLOAT_VALUE_1).isSensorUsed());
            assertEquals(null, message.get(BfbSensorPropertyId.FLOAT_VALUE_2));
            assertEquals((byte) 4, message.get(BfbSensorPropertyId.FLAGS));
        }
    }

    @Test
    public void pcuIoBoardSendsInputStatesTakesOutputsAndAnswersOutputStateAndConfiguration() throws Exception {
        String[] inputs = new String[23];
        for (int i = 0; i < 21; i++) {
            inputs[i] = "float " + (i + 1) / 2f;
        }
        inputs[21] = "byte 0x09";
        inputs[22] = "byte 1";
        File outputState = values("float 0.5", "float 0", "float 0", "float 0", "float 0", "float 0", "float 0.25",
                "float 1.5", "byte 0x80", "byte 0", "byte 0x20");
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "20", "--firmware", "231124",
                "--bis-name", "pcuio", "--telegram", values(inputs).getPath(), "--answer", "46", outputState.getPath(),
                "--answer", "47", values("short 1000", "short 50").getPath())) {
            SpecificPcuIoNodeIfc node = (SpecificPcuIoNodeIfc) treeWithBoard("pcuio");
            BlockingQueue<PcuIoInputState> states = new LinkedBlockingQueue<PcuIoInputState>();
            PcuIoMessageParser parser = new PcuIoMessageParser();
            node.registerInputStateEventHandler(data -> states.add(parser.parseInputState(data.getByteMessage())));
            PcuIoInputState state = states.poll(5, TimeUnit.SECONDS);
            assertNotNull(state);
            assertEquals(0.5f, state.getSensorPropetry(PcuIoInputStatePropertyId.PCU_SIPHON_TEMPERATURE).getValue(), 0f);
            assertEquals(2000f, state.getSensorPropetry(PcuIoInputStatePropertyId.PCU_CRP_VACUUM).getValue(), 0f);
            assertEquals(10.5f, state.getSensorPropetry(PcuIoInputStatePropertyId.PCU_RID_EXHAUST).getValue(), 0f);
            assertEquals(true, state.get(PcuIoInputStatePropertyId.PCU_TP_ON_SPEED));
            assertEquals(false, state.get(PcuIoInputStatePropertyId.PCU_TP_HIGH_POWER));
            assertEquals(true, state.get(PcuIoInputStatePropertyId.PCU_IO_UNCALIBRATED));

            PwmCommand pwm = new PwmCommand();
            pwm.put(PwmPropertyId.PCU_PWM_VALVE_UP, 25f);
            assertTrue(node.setPwm(pwm));
            assertReceived(device, "received id 41 [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 128, 62, 0,");
            DigitalOutput digitalOutput = new DigitalOutput();
            digitalOutput.put(DOPropertyId.PCU_DO_TP_ON, true);
            assertTrue(node.setDigitalOutput(digitalOutput));
            assertReceived(device, "received id 43 [0, 0, 32]");

            OutputState outputs = node.readOutputState();
            assertEquals(0.5f, outputs.pwmValues.getFloatPropetry(PwmPropertyId.PCU_PWM_EXHAUST_HEATER0), 0f);
            assertEquals(0.25f, outputs.pwmValues.getFloatPropetry(PwmPropertyId.PCU_PWM_VALVE_RESERVE), 0f);
            assertEquals(1.5f, outputs.vacuumCurrent.value, 0f);
            assertTrue(outputs.digOut.getBooleanProperty(DOPropertyId.PCU_V11_VT_AIR_OFF));
            assertTrue(outputs.digOut.getBooleanProperty(DOPropertyId.PCU_DO_TP_ON));
            assertFalse(outputs.digOut.getBooleanProperty(DOPropertyId.PCU_V0_PZERO));
            assertEquals(1000, node.readConfiguration().heaterPwmFrequency.value);
            assertEquals(50, node.readConfiguration().valvePwmFrequency.value);
        }
    }
}
