package ch.bruker.jac.hmidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.bruker.bfb.BfbDeviceOnPty;
import ch.bruker.bfb.BfbSerialConnection;
import ch.bruker.bfb.ComPortHandler;
import ch.bruker.bfb.FlexibleComPortDevice;
import ch.bruker.bfb.nodetree.BfbNodeTreeManager;
import ch.bruker.jac.JacUtil;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HMI driver on an HMI board of the device stand-in, connected as a listener of the node tree:
 * components become display cells, a press of a cell's button reaches its listener.
 */
public class HmiControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertReceived(BfbDeviceOnPty device, String text) throws Exception {
        String output = device.waitForOutput(text, 5000);
        assertTrue(output, output.contains(text));
    }

    @Test
    public void panelBecomesCellsAButtonPressReachesItsListenerAndRemovedCellsMoveDown() throws Exception {
        try (BfbDeviceOnPty device = new BfbDeviceOnPty(tmp.newFile("device.log"), "--type", "21", "--firmware", "231124")) {
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH).mkdirs();
            new File(JacUtil.JAC_SUBSYSTEM_FIRMWARE_FLASH_PATH, "hmi_firmware_231124.bin").createNewFile();
            BfbSerialConnection.install();
            BfbNodeTreeManager manager = new BfbNodeTreeManager(null);
            HmiController hmi = new HmiController();
            manager.registerListener(hmi);

            HmiLabel label = new HmiLabel("Level", 80, 16);
            HmiButton button = new HmiButton("Fill", 60, 24);
            BlockingQueue<String> pressed = new LinkedBlockingQueue<String>();
            button.setActionListener(() -> pressed.add("Fill"));
            HmiLabel status = new HmiLabel("ok", 40, 16);
            HmiPanel panel = new HmiPanel(HmiController.DISPLAY_WIDTH, HmiController.DISPLAY_HEIGHT);
            panel.add(label, 10, 8);
            panel.add(button, 100, 60);
            panel.add(status, 10, 100);
            hmi.add(panel, 0, 0);
            hmi.show();
            manager.initRootDevice(new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS));

            // shown once the board is there: one cell each, numbered in the order of the panel
            assertReceived(device, "received id 53 [1, 0, 10, 8, 80, 16]");
            assertReceived(device, "received id 53 [2, 1, 100, 60, 60, 24]");
            assertReceived(device, "received id 53 [3, 0, 10, 100, 40, 16]");
            assertEquals(2, button.getActionId());

            device.input("60 2");
            assertEquals("Fill", pressed.poll(5, TimeUnit.SECONDS));

            // the label's cell goes; the cells above it are shown again one number lower
            panel.remove(label);
            assertReceived(device, "received id 51 [1]");
            assertReceived(device, "received id 53 [1, 1, 100, 60, 60, 24]");
            assertReceived(device, "received id 53 [2, 0, 10, 100, 40, 16]");
            device.input("60 1");
            assertEquals("Fill", pressed.poll(5, TimeUnit.SECONDS));
            manager.stopAndShutdown();
        }
    }
}
