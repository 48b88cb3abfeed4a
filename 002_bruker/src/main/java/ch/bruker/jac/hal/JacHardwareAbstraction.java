package ch.bruker.jac.hal;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac0NodeIfc;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegram;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegramEventHandlerIfc;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.JacGuiGroupDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.logic.BoardConnectedBooleanParameter;
import ch.bruker.util.BUtil;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Represents the low layer of the jac's software architecture. Every classes and functions
 * related to the direct hardware access should go here. This class is able to retrieve the
 * hardware capabilities of the device and mask them to other classes.
 *
 */
public class JacHardwareAbstraction implements HubJac1MeasurementTelegramEventHandlerIfc,
        JacNodeHolderIfc {

    /**
     * Temperature of jac's CPU.
     */
    private SimpleInt32Parameter cpuTemperature;
    /**
     * Temperature of jac's SuperCaps.
     */
    private SimpleInt32Parameter superCapTemperature;
    /**
     * Voltage of jac's SuperCaps.
     */
    private SimpleInt32Parameter superCapVoltage;
    /**
     * Jac's supply voltage.
     */
    private SimpleInt32Parameter supplyVoltage;
    /**
     * 24 V present: the supply voltage of the last hub1 measurement is at least MIN_24V_SUPPLY_VOLTAGE.
     */
    private BoardConnectedBooleanParameter power24VOk;
    /**
     * Lowest supply voltage in V that counts as 24 V present (chosen here).
     */
    public static final int MIN_24V_SUPPLY_VOLTAGE = 20;

    /**
     * Jac's hub0 node.
     */
    private SpecificHubNodeIfc specificHubJac0NodeIfc;
    /**
     * Jac's hub0 board identification string.
     */
    private JacBfbBisParameter jacHub0Bis;
    /**
     * Jac's hub0 firmware parameter.
     */
    private BfbFirmwareParameter jacUsbHub0Firmware;

    /**
     * Jac's alarm output.
     */
    private JacAlarmOutputParameter alarmOutput;

    /**
     * Jac's hub1 node.
     */
    private SpecificHubNodeIfc specificHubJac1NodeIfc;
    /**
     * Jac's hub1 board identification string.
     */
    private JacBfbBisParameter jacHub1Bis;
    /**
     * Jac's hub1 firmware parameter.
     */
    private BfbFirmwareParameter jacBfbHub1Firmware;

    /**
     * Jac's unknown node.
     */
    private GenericNodeIfc specificUnknownNodeIfc;
    /**
     * Jac's unknown node board identification string.
     */
    private JacBfbBisParameter jacUnknownNodeBis;
    
    /**
     * No parameter is attached to this node. Only jac0Added and jac0Removed change it.
     */
    private SpecificJac0NodeIfc specificJac0NodeIfc;
    
    // Jac_hub_1 availability flag
    private SimpleBooleanParameter jacHub1Available;
    /**
     * Hub1 counts as available only once the node has been added and a measurement telegram has
     * arrived, in either order.
     */
    private boolean jacHub1Connected = false;
    private boolean jacHub1MessageReceived = false;

    /**
     * Voltage last printed to the log. Because it starts at 0, a first reading of 0 is not
     * printed.
     */
    private float lastSuperCapVoltage = 0;

    /**
     * Main constructor.
     *
     * @param config Reference to the configuration where to register the parameters.
     */
    public JacHardwareAbstraction(Configuration config) {
        jacUsbHub0Firmware = new BfbFirmwareParameter();
        jacUsbHub0Firmware.setDisplayedNameAndUnit("Jac USB Hub0 Firmware", "");
        config.addParameter("JAC_USB_HUB0_FIRMWARE", jacUsbHub0Firmware);
        
        // Download progress in percent, limited to 0 to 100.
        SimpleFloatParameter jacUsbHub0FirmwareProgress = new SimpleFloatParameter(
                0.0f,        // default value
                0.0f,        // min
                100.0f,      // max
                1.0f,        // resolution
                Parameter.ParameterStorageClass.VOLATILE,
                "5.1", // storage format,
                Parameter.ParameterAccessLevel.PAR_READ_ONLY);            // access mode
        jacUsbHub0FirmwareProgress.setDisplayedNameAndUnit("Jac USB Hub0 Firmware Download Progress", "%");
        config.addParameter("JAC_USB_HUB0_FIRMWARE_DOWNLOAD_PROGRESS", jacUsbHub0FirmwareProgress);

        jacHub0Bis = new JacBfbBisParameter();
        jacHub0Bis.setDisplayedNameAndUnit("Jac USB Hub0 Bis", "");
        config.addParameter("JAC_USB_HUB0_BIS", jacHub0Bis);

        jacBfbHub1Firmware = new BfbFirmwareParameter();
        jacBfbHub1Firmware.setDisplayedNameAndUnit("Jac Bfb Hub1 Board Firmware", "");
        config.addParameter("JAC_BFB_HUB1_FIRMWARE", jacBfbHub1Firmware);

        SimpleFloatParameter jacBfbHub1FirmwareProgress = new SimpleFloatParameter(
                0.0f,        // default value
                0.0f,        // min
                100.0f,      // max
                1.0f,        // resolution
                Parameter.ParameterStorageClass.VOLATILE,
                "5.1", // storage format,
                Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        jacBfbHub1FirmwareProgress.setDisplayedNameAndUnit("Jac Bfb Hub1 Firmware Download Progress", "%");
        config.addParameter("JAC_BFB_HUB1_FIRMWARE_DOWNLOAD_PROGRESS", jacBfbHub1FirmwareProgress);

        jacHub1Bis = new JacBfbBisParameter();
        jacHub1Bis.setDisplayedNameAndUnit("Jac Hub Hub1 Bis", "");
        config.addParameter("JAC_HUB_HUB1_BIS", jacHub1Bis);

        jacUnknownNodeBis = new JacBfbBisParameter();
        jacUnknownNodeBis.setDisplayedNameAndUnit("Jac Unknown node Bis", "");
        config.addParameter("JAC_UNKNOWN_NODE_BIS", jacUnknownNodeBis);

        // Kelvin, limited to 273 to 400, which is 0 to 127 °C.
        cpuTemperature = new SimpleInt32Parameter(
             0,                                                  // default value
             273,                                                // min
             400,                                                // max
             1,                                                  // resolution
             Parameter.ParameterStorageClass.VOLATILE,  // storage class
             "3", // storage format
             Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        cpuTemperature.setLogHeaderInfo(
             JacGuiGroupDefinitions.Sensors.getGroupName(), 
             JacGuiGroupDefinitions.Sensors.JAC_CPU_TEMP.ordinal());
        config.addParameter("JAC_CPU_TEMP", cpuTemperature, "Jac Cpu Temperature", "K");

        superCapTemperature = new SimpleInt32Parameter(
             0,                                                  // default value
             273,                                                // min
             400,                                                // max
             1,                                                  // resolution
             Parameter.ParameterStorageClass.VOLATILE,  // storage class
             "3", // storage format
             Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        superCapTemperature.setLogHeaderInfo(
             JacGuiGroupDefinitions.Sensors.getGroupName(), 
             JacGuiGroupDefinitions.Sensors.JAC_SUPERCAP_TEMP.ordinal());
        config.addParameter("JAC_SUPERCAP_TEMP", superCapTemperature, "Jac SuperCap Temperature", "K");

        // Volts, limited to 0 to 50 in steps of 1.
        superCapVoltage = new SimpleInt32Parameter(
             0,                                                  // default value
             0,                                                  // min
             50,                                                 // max
             1,                                                  // resolution
             Parameter.ParameterStorageClass.VOLATILE,  // storage class
             "2", // storage format
             Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        superCapVoltage.setLogHeaderInfo(
             JacGuiGroupDefinitions.Sensors.getGroupName(), 
             JacGuiGroupDefinitions.Sensors.JAC_SUPERCAP_VOLTAGE.ordinal());
        config.addParameter("JAC_SUPERCAP_VOLTAGE", superCapVoltage, "Jac SuperCap Voltage", "V");

        supplyVoltage = new SimpleInt32Parameter(
             0,                                                  // default value
             0,                                                  // min
             50,                                                 // max
             1,                                                  // resolution
             Parameter.ParameterStorageClass.VOLATILE,  // storage class
             "2", // storage format
             Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        supplyVoltage.setLogHeaderInfo(
             JacGuiGroupDefinitions.Sensors.getGroupName(), 
             JacGuiGroupDefinitions.Sensors.JAC_SUPPLY_VOLTAGE.ordinal());
        config.addParameter("JAC_SUPPLY_VOLTAGE", supplyVoltage, "Jac Supply Voltage", "V");

        power24VOk = new BoardConnectedBooleanParameter();
        config.addParameter("JAC_24V_POWER_OK", power24VOk, "Jac 24V power", "");

        alarmOutput = new JacAlarmOutputParameter(false,
                "on",     // displayed name for true state
                "off",    // displayed name for false state
                Parameter.ParameterStorageClass.VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PRIVATE, this);
        config.addParameter("JAC_ALARM_OUTPUT", alarmOutput, "Jac alarm output", "");
        
        jacHub1Available = new SimpleBooleanParameter(
                false,    // default value
                "available",           // displayed name for true state
                "not available",       // displayed name for false state
                Parameter.ParameterStorageClass.VOLATILE,
                Parameter.ParameterAccessLevel.PAR_READ_ONLY);// access mode
        jacHub1Available.setDisplayedNameAndUnit("Jac hub 1 available", "");
        config.addParameter("JAC_HUB1_AVAILABLE", jacHub1Available);
    }

    /**
     * Receive the unpacked data from jac's node.
     *
     * @param telegram The unpacked telegram
     */
    @Override
    public synchronized void hubJac1MeasurementTelegramReceived(HubJac1MeasurementTelegram telegram) {
        superCapTemperature.setValueAndUpdate(telegram.superCapTemperature);
        
        superCapVoltage.setValueAndUpdate(telegram.superCapVoltage);
        // The log line is printed only when the voltage changes, so repeated equal telegrams add
        // nothing.
        if (superCapVoltage.getValue() != lastSuperCapVoltage) {
            lastSuperCapVoltage = superCapVoltage.getValue();
            BUtil.println("SuperCap voltage: " + lastSuperCapVoltage);            
        }
        
        supplyVoltage.setValueAndUpdate(telegram.supplyVoltage);
        power24VOk.setValueAndUpdate(telegram.supplyVoltage >= MIN_24V_SUPPLY_VOLTAGE);
        
        // The message flag is set before the check. The getValue test avoids re-applying true on
        // every telegram.
        jacHub1MessageReceived = true;
        if (jacHub1Connected && !jacHub1Available.getValue()) {
            jacHub1Available.setValueAndUpdate(true);
        }
    }

    /**
     * Retrieves the CPU temperature via acpi and stores the highest reading in the CPU
     * temperature parameter. The method is specific for jac.
     *
     * @return the temperature, or -1 on Windows or on error
     */
    public int updateCpuTemperature() {
        if (!BUtil.isWindows) {
            BufferedReader in = null;
            try {
                // acpi writes to a file in the RAM temp path, which is then parsed.
                BUtil.execSystemCommand("/usr/bin/acpi -t -k >" + JacUtil.JAC_RAM_TEMP_PATH + "cpu_temp.txt");
                in = new BufferedReader(new FileReader(JacUtil.JAC_RAM_TEMP_PATH + "cpu_temp.txt"));
                // Exactly three lines are read. If fewer exist, readLine returns null, the split
                // throws, and -1 is returned.
                String[] arr = new String[3];
                for (int i=0; i<3; i++) {
                    arr[i] = in.readLine();
                }
                // The fourth space-separated token is parsed and truncated. A line such as
                // "Thermal 0: ok, 318.7 degrees K" gives 318.
                int t0 = (int) Float.parseFloat(arr[0].split(" ")[3]);
                int t1 = (int) Float.parseFloat(arr[1].split(" ")[3]);
                int t2 = (int) Float.parseFloat(arr[2].split(" ")[3]);
                // The highest of the three readings is stored.
                int temp = Math.max(Math.max(t0, t1), t2);
                cpuTemperature.setValueAndUpdate(temp);
                return temp;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed on every path, including errors.
                BUtil.closeIgnoringExceptions(in);
            }
        }
      return -1;
    }

    /**
     * This method is not synchronized. It returns the int parameter widened to float.
     */
    public float getSuperCapVoltage() {
        return superCapVoltage.getValue();
    }

    /**
     * Assigns the jac's hub0 node and the corresponding parameter with it.
     *
     * @param node The jac's hub0 node
     */
    public synchronized void jacHub0Added(SpecificHubNodeIfc node) {
        specificHubJac0NodeIfc = node;
        
        jacHub0Bis.registerNodeIfc((GenericNodeIfc) node);
        // setValue only mirrors the node's BIS locally, with nothing written back. It still marks
        // a changed value if the BIS differs.
        jacHub0Bis.setValue(((GenericNodeIfc) node).getBis());
        
        jacUsbHub0Firmware.registerBfbNodeIfc((GenericNodeIfc) node);
        
        // Re-applies the current alarm output state once the hub0 node is known.
        alarmOutput.setValueAndUpdate(alarmOutput.getValue());
    }

    /**
     * Removes the node and stops updating the parameters.
     *
     * @param node The jac's hub node specific interface
     */
    public synchronized void jacHub0Removed(SpecificHubNodeIfc node) {
        // The node argument is ignored. The last BIS value stays in the parameter after removal.
        specificHubJac0NodeIfc = null;
        jacHub0Bis.unregisterNodeIfc();
        jacUsbHub0Firmware.unregisterBfbNodeIfc();
    }

    public synchronized void jac0Added(SpecificJac0NodeIfc node) {
        specificJac0NodeIfc = node;
    }

    public synchronized void jac0Removed(SpecificJac0NodeIfc node) {
        specificJac0NodeIfc = null;
    }

    /**
     * Assigns the jac's hub1 node and the corresponding parameter with it.
     *
     * @param node The jac's hub1 node.
     */
    public synchronized void jacHub1Added(SpecificHubNodeIfc node) {
        specificHubJac1NodeIfc = node;

        jacHub1Bis.registerNodeIfc((GenericNodeIfc) node);
        jacHub1Bis.setValue(((GenericNodeIfc) node).getBis());

        jacBfbHub1Firmware.registerBfbNodeIfc((GenericNodeIfc) node);
        
        // The flag is set after registration. Availability needs a telegram to have arrived as
        // well.
        jacHub1Connected = true;
        if (jacHub1MessageReceived && !jacHub1Available.getValue()) {
            jacHub1Available.setValueAndUpdate(true);
        }
    }

    /**
     * Removes the node and stops updating the parameters.
     *
     * @param node The jac's hub node specific interface
     */
    public synchronized void jacHub1Removed(SpecificHubNodeIfc node) {
        jacHub1Connected = false;
        // Availability is cleared on every removal. jacHub1MessageReceived is never reset, so a
        // re-added hub1 becomes available at once.
        jacHub1Available.setValueAndUpdate(false);        
        
        specificHubJac1NodeIfc = null;
        jacHub1Bis.unregisterNodeIfc();
        jacBfbHub1Firmware.unregisterBfbNodeIfc();
    }

    /**
     * Only one unknown node is held, and a later one replaces it. At the root it also becomes the
     * hub0 BIS target. On port 0 of hub0 it becomes the hub1 BIS target.
     */
    public synchronized void jacUnknownNodeAdded(GenericNodeIfc node) {
        specificUnknownNodeIfc = node;
        jacUnknownNodeBis.registerNodeIfc(node);
        if (node.getPosition().isRootPosition()) {
            jacHub0Bis.registerNodeIfc(node);
        } else {
            // The hub1 case needs hub0 to be known already. An unknown node seen before hub0 is
            // not attached to the hub1 BIS.
            if (null != specificHubJac0NodeIfc) {
                if (node.getPosition().isChildOf(((GenericNodeIfc) specificHubJac0NodeIfc).getPosition()) &&
                        (node.getPosition().getParentPortNumber() == 0)) {
                    jacHub1Bis.registerNodeIfc(node);
                }
            }
        }
    }

    public synchronized void jacUnknownNodeRemoved(GenericNodeIfc node) {
        // The single unknown slot is cleared whichever node is passed.
        specificUnknownNodeIfc = null;
        jacUnknownNodeBis.unregisterNodeIfc();
        if (node.getPosition().isRootPosition()) {
            // This detaches the hub0 BIS even if jacHub0Added registered it.
            jacHub0Bis.unregisterNodeIfc();
        } else {
            if (null != specificHubJac0NodeIfc) {
                if (node.getPosition().isChildOf(((GenericNodeIfc) specificHubJac0NodeIfc).getPosition()) &&
                        (node.getPosition().getParentPortNumber() == 0)) {
                    jacHub1Bis.unregisterNodeIfc();
                }
            }
        }
    }

    /**
     * Returns the jac's hub0 node specific interface. Returns null, if such a node is not currently
     * connected.
     *
     * @return the jac's hub0 node
     */
    @Override
    public synchronized SpecificHubNodeIfc getSpecificJacUsbHub0Node() {
        return specificHubJac0NodeIfc;
    }

    /**
     * Returns the jac's hub1 node specific interface. Returns null, if such a node is not currently
     * connected.
     *
     * @return the jac's hub1 node
     */
    @Override
    public synchronized SpecificHubNodeIfc getSpecificJacBfbHub1Node() {
        return specificHubJac1NodeIfc;
    }

    /**
     * Returns the jac's unknown node specific interface. Returns null, if such a node is not currently
     * connected.
     *
     * @return the jac's unknown node
     */
    @Override
    public synchronized GenericNodeIfc getSpecificJacUnknownBfbNode() {
        return specificUnknownNodeIfc;
    }

    /**
     * Returns the jac0 node specific interface. Returns null, if such a node is not currently
     * connected.
     *
     * @return the jac0 node
     */
    @Override
    public synchronized SpecificJac0NodeIfc getSpecificJac0Node() {
        return specificJac0NodeIfc;
    }
}
