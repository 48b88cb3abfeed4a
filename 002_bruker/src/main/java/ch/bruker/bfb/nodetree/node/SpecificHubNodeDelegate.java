package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.node.hub.BfbHubConfiguration;
import ch.bruker.bfb.nodetree.node.hub.BfbHubInfo;
import ch.bruker.bfb.nodetree.node.hub.BfbHubOperation;
import ch.bruker.bfb.nodetree.node.hub.BfbHubStatus;

/**
 * Client-side counterpart of SpecificHubNode. Each method passes its arguments through
 * rpcClient.callSafeRemoteMethod under className and casts the result back. If a call yields null
 * where boolean or int is returned, unboxing throws NullPointerException.
 */
public final class SpecificHubNodeDelegate extends GenericNodeDelegate
        implements SpecificHubNodeIfc {

    private static final long serialVersionUID = -7147585761461131332L;

    /**
     * Constructor
     *
     * creates an RPC delegate for the hub node
     */
    public SpecificHubNodeDelegate() {
        // The class name is the key under which all remote calls are made.
        super(SpecificHubNodeDelegate.class.getName());
    }

    @Override
    public boolean setDownlinkBaudRate(int portNumber, BfbUtil.BfbBaudRate baudrate) {
        return (Boolean) rpcClient.callSafeRemoteMethod(className, portNumber, baudrate);
    }

    /**
     * disconnect port from hub
     *
     * @param portNumber the port to disconnect
     * @return true if disconnect successful, false else
     */
    @Override
    public boolean disconnectPort(int portNumber) {
        return (Boolean) rpcClient.callSafeRemoteMethod(className, portNumber);
    }

    /**
     * disconnect all ports from hub
     *
     * @return true if disconnect successful, false else
     */
    @Override
    public boolean disconnectAllPorts() {
        return (Boolean) rpcClient.callSafeRemoteMethod(className);
    }

    @Override
    public boolean enablePort(int portNumber) {
        return (Boolean) rpcClient.callSafeRemoteMethod(className, portNumber);
    }

    /**
     * get the current minimum down link receive buffer size in bytes
     *
     * @return the minimum down link receive buffer size in bytes
     */
    @Override
    public int getMinimumDownLinkBufferSize() {
        return (Integer) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * get the hub's configuration
     *
     * @return the hub's configuration
     */
    @Override
    public BfbHubConfiguration getHubConfiguration() {
        return (BfbHubConfiguration) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * get the hub's operation states
     *
     * @return the hub's operation states
     */
    @Override
    public BfbHubOperation getHubOperation() {
        return (BfbHubOperation) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * write hub operation. note the remote hubOperation object will be
     * updated with the enables of operation !
     *
     * @param operation the desired BfbHubOperation
     * @return true if write was successful, false else
     */
    @Override
    public boolean writeHubOperation(BfbHubOperation operation) {
        // The 24V requests and releases and the hub write all happen on the remote node, with the
        // rules of SpecificHubNode.writeHubOperation().
        return (Boolean) rpcClient.callSafeRemoteMethod(className, operation);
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
        return (BfbHubInfo) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * read the hub information from the hub
     *
     * @return the hub info as read from the hub
     */
    @Override
    public BfbHubInfo readHubInfo() {
        // On a failed read the remote node returns its last known info, which is null if it has
        // never read one.
        return (BfbHubInfo) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * get the maximum baud rate for a port
     *
     * @param portNumber the port in question
     * @return the port's maximum usable baudrate
     */
    @Override
    public BfbUtil.BfbBaudRate getDownlinkMaximumBaudRate(int portNumber) {
        return (BfbUtil.BfbBaudRate) rpcClient.callSafeRemoteMethod(className, portNumber);
    }

    /**
     * get the baud rate used for the downlink
     *
     * @param portNumber the port in question
     * @return the baud rate set for the port
     */
    @Override
    public BfbUtil.BfbBaudRate getDownLinkBaudrate(int portNumber) {
        return (BfbUtil.BfbBaudRate) rpcClient.callSafeRemoteMethod(className, portNumber);
    }

    @Override
    public BfbUtil.BfbBaudRate[] getDownLinkBaudrates() {
        return (BfbUtil.BfbBaudRate[]) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * get the current hub status as last received
     *
     * @return the last received hub status
     */
    @Override
    public BfbHubStatus getHubStatus() {
        return (BfbHubStatus) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * send request to hub and read hub status
     *
     * @return the new hub status
     */
    @Override
    public BfbHubStatus readHubStatus() {
        // The remote method returns null if the read failed.
        return (BfbHubStatus) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * get the current available downlink 24V-Current when supplied by self
     *
     * @return 0 if not self supplied, the 24V-current if self supplied
     */
    @Override
    public int getSelfSupplied24VCurrent() {
        return (Integer) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * get the RPC delegate for the hub node
     *
     * @return the hub node's RPC delegate
     */
    @Override
    public AbstractNodeDelegate getHubDelegate() {
        return (AbstractNodeDelegate) rpcClient.callSafeRemoteMethod(className);
    }

    /**
     * set sending timeout value
     *
     * @param timeoutMs timeout in ms
     */
    @Override
    public void setMessageSendTimeout(int timeoutMs) {
        // The remote method returns nothing, so the call's result is ignored.
        rpcClient.callSafeRemoteMethod(className, timeoutMs);
    }

    @Override
    public boolean enableUart(int portNumber) {
        return (Boolean) rpcClient.callSafeRemoteMethod(className, portNumber);
    }

    @Override
    public boolean disableUart(int portNumber) {
        return (Boolean) rpcClient.callSafeRemoteMethod(className, portNumber);
    }
}
