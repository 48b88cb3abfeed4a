/*
 * Declares the hub operations of a node with numbered downlink ports. Callers can enable,
 * disconnect, and switch the UART and baud rate of each port, and read the hub's configuration,
 * operation, info and status. They can also query the downlink buffer size and the 24 V current,
 * and set a send timeout.
 */
package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.node.hub.BfbHubConfiguration;
import ch.bruker.bfb.nodetree.node.hub.BfbHubInfo;
import ch.bruker.bfb.nodetree.node.hub.BfbHubOperation;
import ch.bruker.bfb.nodetree.node.hub.BfbHubStatus;

/**
 * The hub functions of a node with downlink ports, see SpecificHubNode.
 */
public interface SpecificHubNodeIfc extends GenericNodeIfc
{
	/**
	 * The boolean methods that take a port number return whether the operation succeeded for that
	 * port.
	 */
	boolean setDownlinkBaudRate(int portNumber, BfbUtil.BfbBaudRate baudrate);

	boolean disconnectPort(int portNumber);

	boolean disconnectAllPorts();

	boolean enablePort(int portNumber);

	boolean enableUart(int portNumber);

	boolean disableUart(int portNumber);

	int getMinimumDownLinkBufferSize();

	BfbHubConfiguration getHubConfiguration();

	BfbHubOperation getHubOperation();

	boolean writeHubOperation(BfbHubOperation operation);

	BfbHubInfo getHubInfo();

	/**
	 * readHubInfo returns the same type as getHubInfo; readHubStatus and getHubStatus are paired
	 * the same way.
	 */
	BfbHubInfo readHubInfo();

	BfbUtil.BfbBaudRate getDownlinkMaximumBaudRate(int portNumber);

	BfbUtil.BfbBaudRate getDownLinkBaudrate(int portNumber);

	BfbUtil.BfbBaudRate[] getDownLinkBaudrates();

	BfbHubStatus getHubStatus();

	BfbHubStatus readHubStatus();

	int getSelfSupplied24VCurrent();

	AbstractNodeDelegate getHubDelegate();

	void setMessageSendTimeout(int timeoutMs);
}
