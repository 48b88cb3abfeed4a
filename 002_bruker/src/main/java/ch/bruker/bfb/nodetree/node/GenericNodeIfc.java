package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.BfbTreePosition;

import java.io.Serializable;

/**
 * Implemented by AbstractSpecificNode, which delegates to a GenericNode, and by
 * GenericNodeDelegate, which forwards over rpcClient. The interface extends Serializable, so every
 * implementation's non-transient fields must be serializable.
 */
public interface GenericNodeIfc extends Serializable{

	void registerFirmwareDownloadEventHandler(BfbFirmwareEventHandlerIfc eventHandler);

	void unregisterFirmwareDownloadEventHandler(
			BfbFirmwareEventHandlerIfc eventHandler);

	
	/**
	 * 
	 * @return the initialisation time in milliseconds a Node should be given
	 * to enter the state COMPLETE after the method 
	 * {@link AbstractSpecificNode#startAndCheckInitialization() startAndCheckInitialization()}
	 */
	long getMaxInitialisationTimeMs();

	/**
	 * @see GenericNode#disconnect()
	 */
	void disconnect();

	/**
	 * 
	 * @return the firmware version of the node
	 */
	String getFirmwareVersion();

	/**
	 * This method returns a vendor defined string representing the Devices identity
	 */
	String getDeviceType();

	/**
	 * This method returns a vendor defined int representing the Devices identity
	 */
	int getDeviceTypeInt();

	/**
	 * @return the 24V Supply current
	 */
	int getSupplyCurrent24V();

	/**
	 * Registers a handler for messages of the given type.
	 * 
	 * @see BfbEventHandlerType
	 * @param eventHandler
	 * @param bfbMessageType
	 */
	void registerEventHandler(BfbMessageEventHandlerIfc eventHandler,
			BfbEventHandlerType bfbMessageType);

	
	void unregisterEventHandler(BfbMessageEventHandlerIfc eventHandler);

	/**
	 * @return the current state of the node
	 */
	GenericNode.NodeState getStatus();

	/**
	 * Implementations in AbstractSpecificNode are synchronized per node, so commands to one node
	 * do not interleave.
	 */
	boolean sendCommand(int command);
	
	boolean sendAnyCommand(int id,int[] data);

	int writeWatchdogTimeMilliSeconds(int watchdogTime);

	/**
	 * 
	 * @param newBaudrate the baudrate to switch to
	 */
	boolean writeBaudrate(BfbUtil.BfbBaudRate newBaudrate);

	String getBis();
	
	String readBis();
	
	boolean writeBis(String BIS);


	boolean startDownloadFirmware(byte[] data);

	/**
	 * 
	 * @return the relative position in the whole Bfb node tree in the form:
	 * [root] Layer [layer]/[port number Layer 0]/....
	 * e.g. COM1 Layer 3/1/0
	 */
	String getPositionString();
	
	/**
	 * In BfbTreePosition's string form, the number after Layer is getFinalHubLayer()+1. So COM1
	 * Layer 3/1/0 above means two hubs, reached through port 1 and then port 0.
	 */
	BfbTreePosition getPosition();

	/**
	 * 
	 * @return the maximum baudrate that is used for <br>
	 * communicating with this node
	 */
	BfbUtil.BfbBaudRate getMaxBaudrate();
	
	/**
	 * 
	 * @return the current baudrate that is used for <br>
	 * communicating with this node
	 */
	BfbUtil.BfbBaudRate getCurrentBaudrate();

	/**
	 * AbstractSpecificNode returns its generic node's delegate here, not a delegate of the
	 * specific node.
	 */
	GenericNodeIfc getGenericDelegate();

	boolean isIdle();

	void debugLoop(boolean genarateAll,int numberOfBytesToGenerate);
	
}
