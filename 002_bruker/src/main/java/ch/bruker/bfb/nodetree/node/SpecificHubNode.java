package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbCommandBehaviour;
import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.message.BfbErrorException;
import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.nodetree.BfbFixNodeIfc;
import ch.bruker.bfb.nodetree.BfbNodeEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.hub.BfbHubConfiguration;
import ch.bruker.bfb.nodetree.node.hub.BfbHubInfo;
import ch.bruker.bfb.nodetree.node.hub.BfbHubOperation;
import ch.bruker.bfb.nodetree.node.hub.BfbHubStatus;
import ch.bruker.jac.main.JFramework;
import ch.bruker.util.BUtil;

/**
 * Hub-specific part of a node: keeps the hub's operation, configuration, info and last status, and
 * drives its four downlink ports. Every per-port array has length 4, so a port number outside 0..3
 * throws ArrayIndexOutOfBoundsException. State changes hold the lock on genericNode.
 */
public final class SpecificHubNode extends AbstractSpecificNode implements
        BfbMessageEventHandlerIfc, SpecificHubNodeIfc {

    private static final long serialVersionUID = 334701398059275571L;
    /**
     * the hub's operation states
     */
    private final BfbHubOperation hubOperation;
    /**
     * the hub's configuration
     */
    private final BfbHubConfiguration hubConfiguration;
    /**
     * the hub's info
     */
    private BfbHubInfo hubInfo;
    /**
     * the hub's status
     */
    private BfbHubStatus hubStatus = new BfbHubStatus();
    /**
     * this is the baud rate we want to run the different downlinks at
     */
    private final BfbUtil.BfbBaudRate[] downLinkBaudrate;
    // a primarily disabled port is not switched on again by enablePort()
    private boolean[] portPrimarilyDisabled;
    // per port: whether clock calibration has to be enabled before enabling the port
    private boolean[] clockCalibrationFlag;

    /**
     * Constructor
     *
     * @param node the generic node this specific node belongs to
     */
    public SpecificHubNode(GenericNode node) {
        super(node);
        this.hubOperation = new BfbHubOperation();
        this.hubConfiguration = new BfbHubConfiguration(this.getPosition());
        // Every port starts at the wakeup baud rate, not primarily disabled and without clock
        // calibration. hubInfo stays null until a hub info read succeeds, and the methods that
        // read it throw NullPointerException before that.
        this.downLinkBaudrate = new BfbUtil.BfbBaudRate[4];
        this.portPrimarilyDisabled = new boolean[4];
        this.clockCalibrationFlag = new boolean[4];
        for (int i = 0; i < 4; i++) {
            this.downLinkBaudrate[i] = BfbUtil.BFB_BAUDRATE_WAKEUP;
            this.portPrimarilyDisabled[i] = false;
            this.clockCalibrationFlag[i] = false;
        }
    }

    /**
     * A status is acceptable only if every connected port has 5V on, no port reports 24V or 5V
     * overcurrent, and there is no power failure. All four ports are checked, whatever
     * numberOfDownlinks says.
     */
    public static boolean isValidAndPositiveStatus(BfbHubStatus status) {
        for (int i = 0; i < 4; i++) {
            if (status.isConnected(i) && !status.is5VEnabled(i)) {
                return false;
            }
            if ( status.has24VOvercurrent(i) || status.has5VOvercurrent(i) ) {
                return false;
            }
        }
        if ( status.hasPowerFailure() ) {
            return false;
        }
        return true;
    }
    
    /**
     * Brings the child nodes in line with a newly received status. A port is live only if it is
     * connected, has 5V on and is enabled in hubOperation. A live port without a child gets the
     * wakeup baud rate, its UART on and a new child. Any other port gets its UART off, and its
     * child is removed together with its 24V allocation. Overcurrents are only logged. Returns
     * true if at least one child was removed.
     */
    public boolean managerUpdateHubConfiguration(BfbHubStatus hubStatus,
            BfbFixNodeIfc fixNodeAttributes) {
        boolean childRemoved = false;
        synchronized (genericNode) {
            // check status
            this.hubStatus = hubStatus;
            if ( this.hubStatus.hasPowerFailure()) {
                BUtil.println("Power failure on "
                        + getPosition().getPositionString());
            }
            for (int i = 0; i < 4; i++) {
                if (this.hubStatus.isConnected(i) && this.hubStatus.is5VEnabled(i)
                        && this.hubOperation.isPortEnabled(i)) {
                    if (!genericNode.isChildInstantiated(i)) {
                        // Waits one second before setting up the new port. An interrupt ends the
                        // wait early and is not passed on, so the setup still runs.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        // The baud rate and UART are written before the child is added. Their
                        // results are not checked, so the child is added even if a write fails.
                        this.setDownlinkBaudRate(i, BfbUtil.BFB_BAUDRATE_WAKEUP);
                        this.hubOperation.enableUart(i);
                        writeHubOperation();
                        this.genericNode.addChild(i, fixNodeAttributes);
                    }
                } else {
                    // Writes only when the UART bit actually changes, so a repeated status causes
                    // no extra message.
                    if (hubOperation.isUartEnabled(i)) {
                        hubOperation.disableUart(i);
                        writeHubOperation();
                    }
                    if (this.genericNode.isChildInstantiated(i)) {
                        this.genericNode.removeChildAtPosition(i, false);
                        // release all allocated 24V current
                        release24VCurrent(i);
                        childRemoved = true;
                    }
                }
                if ( this.hubStatus.has24VOvercurrent(i)) {
                    BUtil.println("24V Overcurrent on port "
                            + i + " of " + getPosition().getPositionString());
                }
                if (this.hubStatus.has5VOvercurrent(i)) {
                    BUtil.println("5V Overcurrent on port "
                            + i + " of " + getPosition().getPositionString());
                }
            }
            return childRemoved;
        }
    }

    /**
     * Sends the whole local hubOperation as message 22 and waits for an ack. A null answer counts
     * as failure. The local hubOperation keeps its new values either way.
     */
    private boolean writeHubOperation() {
        synchronized (this.genericNode) {
            // message id 22: hub operation
            BfbMessageData data = this.genericNode.sendInternal(
                    new BfbMessage(new BfbMessageData(22, hubOperation.getIntValues())),
                    new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true));
            if (data != null) {
                return true;
            } else {
                BUtil.println("SpecificHubNode.writeHubOperation() failed at "
                        + getPosition().getPositionString());
                return false;
            }
        }
    }

    /**
     * Same as writeHubOperation(), for the configuration as message 19.
     */
    private boolean writeHubConfiguration() {
        synchronized (this.genericNode) {
            boolean success = true;
            // message id 19: hub configuration
            BfbMessageData data = this.genericNode.sendInternal(
                    new BfbMessage(new BfbMessageData(19,
                    hubConfiguration.getIntValues())),
                    new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true));
            if (data != null) {
                success = true;
            } else {
                BUtil.println("SpecificHubNode.writeHubConfiguration() failed at "
                        + getPosition().getPositionString());
                success = false;
            }
            return success;
        }
    }

    /**
     * internal selects sendInternal instead of send. Both wait for an answer with id 21. On
     * failure the previous hubInfo is kept, so null comes back only if no read has ever succeeded.
     */
    public BfbHubInfo readHubInfo(boolean internal) {
        synchronized (this.genericNode) {
            BfbMessageData data = null;
            // message id 21: hub info
            if ( internal ) {
                data = this.genericNode.sendInternal(new BfbMessage(new BfbMessageData(
                        21)), new BfbCommandBehaviour(
                        BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 21, true));
            } else {
                data = this.genericNode.send(new BfbMessage(new BfbMessageData(
                        21)), new BfbCommandBehaviour(
                        BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 21, true));                
            }
            if (data != null) {
                this.hubInfo = new BfbHubInfo(data.getMessage());
            } else {
                BUtil.println("SpecificHubNode.readHubInfo() failed at "
                        + getPosition().getPositionString());
            }
            return this.hubInfo;
        }
    }

    /**
     * reduce external 24V-current allocation for a given port
     *
     * @param portNumber the port to release all 24V-current
     */
    private void release24VCurrent(int portNumber) {
        synchronized (this.genericNode) {
            // Releases the port's whole current allocation.
            this.release24VCurrent(portNumber, this.hubOperation.getPort24VCurrentMa(portNumber));
        }
    }

    /**
     * reduce external 24V-current allocation for a given port
     *
     * @param portNumber the port to release some 24V-current
     * @param currentMa the amount of current to release in mA
     */
    public void release24VCurrent(int portNumber, int currentMa) {
        // Does nothing if the port holds no current. Over-release is clamped: with 300 mA held and
        // 500 mA released, a warning is logged, 300 mA is released and the port drops to 0. The
        // parent is told only when the hub is not self supplied. It is told before the write, so
        // its accounting drops even if the write fails.
        synchronized (this.genericNode) {
            if (this.hubOperation.getPort24VCurrentMa(portNumber) > 0) {
                int desiredPortCurrent = this.hubOperation.getPort24VCurrentMa(portNumber) - currentMa;
                if (desiredPortCurrent < 0) {
                    BUtil.println("Warning: Released too much 24V current at " + this.getPositionString() + " port " + portNumber);
                    currentMa = this.hubOperation.getPort24VCurrentMa(portNumber);
                    desiredPortCurrent = 0;
                }
                if ( this.hubInfo.selfSupplied24VCurrentMa == 0 ) {
                    this.genericNode.informParentOfReduced24VCurrent(currentMa);
                }
                this.hubOperation.enablePort24V(portNumber, desiredPortCurrent);
                if (writeHubOperation()) {
                    BUtil.println("Released " + currentMa + "mA 24V current at " + this.getPositionString() + " port " + portNumber + ", new total port current: " + desiredPortCurrent + "mA");
                } else {
                    BUtil.println("Releasing of " + currentMa + "mA to " + desiredPortCurrent + "mA 24V current at " + this.getPositionString() + " port " + portNumber + " failed");
                }
            }
        }
    }

    /**
     * request 24V current from the hub
     *
     * @param portNumber the port number the request refers to
     * @param currentMa the amount of current we want to get (additional to the currently allowed)
     * @return true if the total current can be granted, false else
     */
    public boolean request24VCurrent(int portNumber, int currentMa) {
        // currentMa is added to what the port already holds. The port limit is checked first: 200
        // mA held, a 400 mA request and a 500 mA limit give 600 mA, so the request is refused. A
        // self-supplied hub checks the sum of all four ports plus the request against its own
        // budget. Otherwise the parent must grant the extra amount.
        synchronized (this.genericNode) {
            int desiredPortCurrent = this.hubOperation.getPort24VCurrentMa(portNumber) + currentMa;
            int desiredTotalCurrent = this.getTotal24VDownlinkCurrentMa() + currentMa;
            BUtil.println("Requested " + currentMa + "mA at " + this.getPositionString() + " port " + portNumber);
            // check if request can be handled
            if (desiredPortCurrent > this.hubInfo.maxDownlink24VCurrentMa[portNumber]) {
                BUtil.println("Required current of " + desiredPortCurrent + "mA exceeds port limit of "
                        + this.hubInfo.maxDownlink24VCurrentMa[portNumber] + "mA at " + this.getPositionString() + " port " + portNumber);
                return false;
            } else {
                if (this.hubInfo.selfSupplied24VCurrentMa > 0) {
                    if (desiredTotalCurrent <= this.hubInfo.selfSupplied24VCurrentMa) {
                        this.hubOperation.enablePort24V(portNumber, desiredPortCurrent);
                        if (writeHubOperation()) {
                            BUtil.println("Total current of " + desiredTotalCurrent + "mA available at " + this.getPositionString());
                            BUtil.println("Total port current now " + desiredPortCurrent + "mA at " + this.getPositionString() + " port " + portNumber);
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        BUtil.println("Required total current of " + desiredTotalCurrent + "mA exceeds self supplied limit of "
                                + this.hubInfo.selfSupplied24VCurrentMa + "mA at " + this.getPositionString());
                        return false;
                    }
                } else { // not self supplied
                    // ask parent nodes
                    if (this.genericNode.askParentForAdditional24VCurrent(currentMa)) {
                        this.hubOperation.enablePort24V(portNumber, desiredPortCurrent);
                        if (writeHubOperation()) {
                            return true;
                        }
                        this.hubOperation.enablePort24V(portNumber, desiredPortCurrent - currentMa);
                        this.genericNode.informParentOfReduced24VCurrent(currentMa);
                    }
                    return false;
                }
            }
        }
    }

    /**
     * get the total 24V current allocated to all ports
     *
     * @return total allocated 24V current in mA
     */
    private int getTotal24VDownlinkCurrentMa() {
        synchronized (this.genericNode) {
            int totalCurrent = 0;
            for (int i = 0; i < 4; i++) {
                totalCurrent += this.hubOperation.getPort24VCurrentMa(i);
            }
            return totalCurrent;
        }
    }
    
    public void setPortPrimarilyDisabled(int portNumber, boolean disabled) {
        this.portPrimarilyDisabled[portNumber] = disabled;
    }

    /**
     * enable all ports whose 5V supply is off, unless a power failure is reported
     */
    public void enableDisabledPorts() {
        // For device type 22, port 0 with 5V off marks port 1 primarily disabled, so port 1 stays
        // off. Only the first numberOfDownlinks ports are visited. There is one 500 ms wait before
        // the first enable, and an interrupt during it returns without enabling anything. The loop
        // stops at the first enablePort() failure, leaving later ports untouched.
        synchronized (this.genericNode) {
            if ( this.genericNode.getDeviceTypeInt() == 22 ) {
                boolean channelZeroOff = !this.hubStatus.is5VEnabled(0);
                if (channelZeroOff) {
                    portPrimarilyDisabled[1] = true;
                }
            }
            if (! this.hubStatus.hasPowerFailure()) {
                boolean slept = false;
                for (int i = 0; i < this.hubInfo.numberOfDownlinks; i++) {
                    if ( !this.hubStatus.is5VEnabled(i)) {
                        if (!slept) {
                            try {
                                // wait once before enabling the first port
                                Thread.sleep(500);
                                slept = true;
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (!enablePort(i)) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public GenericNode.InitializeState startAndCheckInitialization() {
        // The steps run in order, and each runs only if the previous one succeeded. The status
        // handler is registered only after the configuration was written and the info was read. A
        // failure yields ERROR, but the auto message id 20 stays registered.
        boolean success = true;
        synchronized (this.genericNode) {
            this.genericNode.writeBaudrateAlways(this.genericNode.getMaxBaudrate(), true);
            // message id 20: hub status
            this.genericNode.registerExpectedAutoMessageId(20);
            success = writeHubConfiguration();
            if (success) {
                success = readHubInfo(true) != null;
            }
            if (success) {
                registerEventHandler(this, new BfbEventHandlerType(20));
            }
            if (success) {
                return GenericNode.InitializeState.COMPLETE;
            } else {
                return GenericNode.InitializeState.ERROR;
            }
        }
    }

    @Override
    public BfbErrorException getSpecificErrorException(
            BfbErrorException generalException) {
        // Hubs add no specific error mapping. Errors are passed on unchanged.
        return null;
    }

    @Override
    public BfbErrorAction getBfbErrorAction(BfbErrorException generalException) {
        BfbErrorAction action = BfbErrorAction.PASS_ON;
        return action;
    }

    /**
     * disconnect port from hub
     *
     * @param portNumber the port to disconnect
     * @return true if disconnect successful, false else
     */
    @Override
    public boolean disconnectPort(int portNumber) {
        // Device type 22, port 0 delegates to disconnectAllPorts(). For other ports, the 24V
        // release and child removal happen only after the disable write succeeded.
        synchronized (this.genericNode) {
            boolean success = false;
            if ( (this.genericNode.getDeviceTypeInt() == 22)
                    && (portNumber == 0)) {
                // device type 22, port 0: switch off all ports
                return disconnectAllPorts();
            }
            hubOperation.disablePort(portNumber);
            success = writeHubOperation();
            if (success) {
                // reduce 24V current allocation
                release24VCurrent(portNumber);
                genericNode.removeChildAtPosition(portNumber, true);
            }
            return success;
        }
    }

    /**
     * disconnect all ports from hub
     *
     * @return true if disconnect successful, false else
     */
    @Override
    public boolean disconnectAllPorts() {
        // For device type 22, port 1 is marked primarily disabled so a later enableDisabledPorts()
        // leaves it off. Children are removed and current released even if the disable write
        // failed, and each release may send its own write. The result reflects only the disable
        // write.
        synchronized (this.genericNode) {
            boolean success = true;
            if ( this.genericNode.getDeviceTypeInt() == 22 ) {
                this.portPrimarilyDisabled[1] = true;
            }
            for (int i = 0; i < 4; i++) {
                hubOperation.disablePort(i);
            }
            success = writeHubOperation();
            for (int i = 0; i < 4; i++) {
                release24VCurrent(i);
                genericNode.removeChildAtPosition(i, true);
            }
            return success;
        }
    }

    @Override
    public boolean enableUart(int portNumber) {
        synchronized (this.genericNode) {
            boolean success = true;
            hubOperation.enableUart(portNumber);
            success = writeHubOperation();
            return success;
        }
    }

    @Override
    public boolean disableUart(int portNumber) {
        synchronized (this.genericNode) {
            boolean success = true;
            hubOperation.disableUart(portNumber);
            success = writeHubOperation();
            return success;
        }
    }

    @Override
    public boolean enablePort(int portNumber) {
        synchronized (this.genericNode) {
             boolean success = true;
             // A primarily disabled port is left alone and reports success. If clock calibration
             // fails, the port bit is still set in the local hubOperation but is not written. The
             // cast needs the generic node's specific node to be a SpecificJac0Node.
             if (!this.portPrimarilyDisabled[portNumber]) {
                 // special clock calibration
                 if ( this.clockCalibrationFlag[portNumber] ) {
                     // enable clock calibration on the JAC0 node before enabling the port
                     SpecificJac0Node jac0 = (SpecificJac0Node)this.genericNode.getSpecificNode();
                     success = jac0.enableClockCalibration();
                 }
                 // enable port
                 hubOperation.enablePort(portNumber);
                 success = success && writeHubOperation();
             }
             return success;
        }
    }

    /**
     * get the current minimum down link receive buffer size in bytes
     *
     * @return the minimum down link receive buffer size in bytes
     */
    @Override
    public int getMinimumDownLinkBufferSize() {
        synchronized (this.genericNode) {
            return this.hubInfo.minDownLinkBufferSize;
        }
    }

    /**
     * get the hub's configuration
     *
     * @return the hub's configuration
     */
    @Override
    public BfbHubConfiguration getHubConfiguration() {
        // Returns the live object, so changes by the caller alter this node's state.
        synchronized (this.genericNode) {
            return hubConfiguration;
        }
    }

    /**
     * get the hub's operation states
     *
     * @return the hub's operation states
     */
    @Override
    public BfbHubOperation getHubOperation() {
        // Returns the live object, so changes by the caller alter this node's state.
        synchronized (this.genericNode) {
            return hubOperation;
        }
    }

    /**
     * write hub operation. note the local hubOperation object will be
     * updated with the enables of operation !
     *
     * @param operation the desired BfbHubOperation
     * @return true if write was successful, false else
     */
    @Override
    public boolean writeHubOperation(BfbHubOperation operation) {
        // 24V changes are settled per port first. With 100 mA held and 250 mA wanted, 150 mA is
        // requested; with 40 mA wanted, 60 mA is released. After one request fails, later requests
        // are skipped but releases still run, and earlier grants are kept. Only the enables of
        // operation are copied and sent; the currents have already been written.
        synchronized (this.genericNode) {
            boolean success = true;
            // first, get the needed 24V Current
            for (int i = 0; i < 4; i++) {
                int currentDiff = operation.getPort24VCurrentMa(i) - this.hubOperation.getPort24VCurrentMa(i);
                if (currentDiff > 0) {
                    success = success && this.request24VCurrent(i, currentDiff);
                } else if (currentDiff < 0) {
                    this.release24VCurrent(i, -currentDiff);
                } // else nothing
            }
            if (success) {
                hubOperation.copyEnables(operation);
                BfbMessageData data = this.genericNode.send(
                        new BfbMessage(new BfbMessageData(22,
                        hubOperation.getIntValues())),
                        new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true));
                if (data != null) {
                    success = true;
                } else {
                    BUtil.println("SpecificHubNode.writeHubOperation() failed at "
                            + getPosition().getPositionString());
                    success = false;
                }
            }
            return success;
        }
    }

    /**
     * get the hub's info object as last read from the hub. It is a snapshot as
     * of when the information was retrieved from the hub. Use readHubInfo() to
     * update this object
     *
     * @return the hub's info as last read from the hub
     */
    @Override
    public BfbHubInfo getHubInfo() {
        synchronized (this.genericNode) {
            return hubInfo;
        }
    }

    /**
     * read the hub information from the hub
     *
     * @return the hub info as read from the hub, the last known info if read command failed
     */
    @Override
    public BfbHubInfo readHubInfo() {
        synchronized (this.genericNode) {
            return readHubInfo(false);
        }
    }

    @Override
    public boolean setDownlinkBaudRate(int portNumber, BfbUtil.BfbBaudRate baudrate) {
        // The local rate is stored before sending and is kept if the send fails. Message 17
        // carries the rates of all four ports.
        synchronized (genericNode) {
            downLinkBaudrate[portNumber] = baudrate;
            int[] baudrates = new int[downLinkBaudrate.length];
            for (int i = 0; i < baudrates.length; i++) {
                baudrates[i] = downLinkBaudrate[i].getBfbValue();
            }
            // message id 17: downlink baud rates
            BfbMessageData data = this.genericNode.send(
                    new BfbMessage(new BfbMessageData(17,
                    baudrates)),
                    new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true));

            if (data != null) {
                return true;
            } else {
                BUtil.println("SpecificHubNode.setDownlinkBaudRate() failed at "
                        + getPosition().getPositionString());
                return false;
            }
        }
    }

    /**
     * get the maximum baud rate for a port
     *
     * @param portNumber the port in question
     * @return the port's maximum usable baudrate
     */
    @Override
    public BfbUtil.BfbBaudRate getDownlinkMaximumBaudRate(int portNumber) {
        // Takes the lower of the port's own maximum and the limit derived from the node's maximum
        // baud rate and numberOfDownlinks.
        synchronized (this.genericNode) {
            return BfbUtil.getMinimumBaudRate(this.hubInfo.maxDownlinkBaudrate[portNumber],
                    BfbUtil.getMaxDownLinkBaudRate(this.genericNode.getMaxBaudrate(),
                    this.hubInfo.numberOfDownlinks));
        }
    }

    /**
     * get the baud rate used for the downlink
     *
     * @param portNumber the port in question
     * @return the baud rate set for the port
     */
    @Override
    public BfbUtil.BfbBaudRate getDownLinkBaudrate(int portNumber) {
        synchronized (this.genericNode) {
            return downLinkBaudrate[portNumber];
        }
    }

    @Override
    public BfbUtil.BfbBaudRate[] getDownLinkBaudrates() {
        synchronized (this.genericNode) {
            // Returns the internal array, so a caller's changes alter the stored rates.
            return downLinkBaudrate;
        }
    }

    /**
     * get the current hub status as last received
     *
     * @return the last received hub status
     */
    @Override
    public BfbHubStatus getHubStatus() {
        // Reads the field without taking the lock.
        return this.hubStatus;
    }

    /**
     * send request to hub and read hub status
     *
     * @return the new hub status, null if the read failed
     */
    @Override
    public BfbHubStatus readHubStatus() {
        // Does not replace the stored hubStatus. A new object is returned, or null on failure.
        synchronized (genericNode) {
            BfbMessageData data = this.genericNode.send(
                    new BfbMessage(new BfbMessageData(20)),
                    new BfbCommandBehaviour(
                    BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID,
                    20, true));
            if (data != null) {
                return new BfbHubStatus(data.getMessage());
            }
            BUtil.println("SpecificHubNode.readHubStatus() failed at "
                    + getPosition().getPositionString());
            return null;
        }
    }

    /**
     * get the current available downlink 24V-Current when supplied by self
     *
     * @return 0 if not self supplied, the 24V-current if self supplied
     */
    @Override
    public int getSelfSupplied24VCurrent() {
        synchronized (this.genericNode) {
            return this.hubInfo.selfSupplied24VCurrentMa;
        }
    }

    /**
     * get the RPC delegate for the hub node
     *
     * @return the hub node's RPC delegate
     */
    @Override
    public AbstractNodeDelegate getHubDelegate() {
        // Registers this node with the RPC server on every call. The delegate itself is created
        // only once.
        JFramework.rpcServer.registerService(this);
        if (specificDelegate == null) {
            specificDelegate = new SpecificHubNodeDelegate();
        }
        return specificDelegate;
    }

    /**
     * set sending timeout value
     *
     * @param timeoutMs timeout in ms
     */
    @Override
    public void setMessageSendTimeout(int timeoutMs) {
        this.genericNode.setMessageSendTimeout(timeoutMs);
    }

    /**
     * handle events that are system internal for these devices
     *
     * @param messageData the message that has been received
     */
    @Override
    public void handleMessageReceivedEvent(BfbMessageData messageData) {
        // Only status messages (id 20) are forwarded, each as a new BfbHubStatus. The stored
        // hubStatus is not changed here.
        if (messageData.getId() == 20) {
            this.genericNode.nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_HUB_STATUS_CHANGED, getPosition(),
                    new BfbHubStatus(messageData.getMessage()));
        }
    }

    int num = 0;

    /**
     * Read by enablePort() to enable clock calibration before that port is switched on.
     */
    public void setClockCalibrationFlag(int portNumber, boolean calibrationRequested) {
        this.clockCalibrationFlag[portNumber] = calibrationRequested;
    }
}
