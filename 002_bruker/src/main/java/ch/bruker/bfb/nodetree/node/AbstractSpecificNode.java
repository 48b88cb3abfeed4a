package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbCommandBehaviour;
import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.message.BfbErrorException;
import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.nodetree.BfbTreePosition;

/**
 * This class is the abstract class to be extended by all <br>
 * specific nodes like the PcuIoNode and the CmuCcaNode <br>
 * 
 * The {@link BfbErrorException}s of the  <br>
 * {@link GenericNode} are passed to each <br>
 * specific Node, so each specific node can <br>
 * handle or at least wrap the exception.<br>
 * <br>
 * The initialization time defines the time that <br>
 * the tree waits for its initialization. <br>
 * <br>
 * For more details on the single methods see <br>
 * also the {@link GenericNode} class<br>
 */
public abstract class AbstractSpecificNode implements GenericNodeIfc{

	/*
	 * Action requested in reaction to a BFB error.
	 */
	public enum BfbErrorAction { 
		/* No action */
		PASS_ON,
		
		/* Reset the node */
		RESET_NODE,		
		
		/* Reset the communication with the node on hub port 0 */
		RESET_PORT_0, 
		
		/* Reset the communication with the node on hub port 1 */
		RESET_PORT_1, 
		
		/* Reset the communication with the node on hub port 2 */
		RESET_PORT_2, 
		
		/* Reset the communication with the node on hub port 3 */
		RESET_PORT_3
	}
	
	private static final long serialVersionUID = -6000484185389239746L;
	
	/**
	 * The one-argument constructor uses this value.
	 */
	public final long DEFAULT_MAX_INITIALISATION_TIME_MS = 3000;
	private long maxInitialisationTimeMs;
	/**
	 * Subclasses that run automatic messages set this. The base start and stop methods leave it
	 * false.
	 */
	protected boolean automaticMeasurementRunning = false;
	
	protected final GenericNode genericNode;
	protected AbstractNodeDelegate specificDelegate;
	

	public AbstractSpecificNode(GenericNode genericNode) {
		this.genericNode = genericNode;
		this.maxInitialisationTimeMs = DEFAULT_MAX_INITIALISATION_TIME_MS;
	}
	
	/**
	 * The timeout is stored as given. Zero or negative values are passed through unchanged to
	 * getMaxInitialisationTimeMs.
	 */
	public AbstractSpecificNode(GenericNode genericNode, long initialisationTimeout) {
		this.genericNode = genericNode;
		this.maxInitialisationTimeMs = initialisationTimeout;
	}

	
	/**
	 * The base node needs no further setup and reports COMPLETE at once. Overriding subclasses get
	 * the time from getMaxInitialisationTimeMs to reach COMPLETE.
	 */
	public GenericNode.InitializeState startAndCheckInitialization() {
		/* 
		 * Specific nodes that need further initialization may override this method.
		 */
		return GenericNode.InitializeState.COMPLETE;
	}
	
	@Override
	public void registerFirmwareDownloadEventHandler(
			BfbFirmwareEventHandlerIfc eventHandler) {
		
		this.genericNode.registerFirmwareDownloadEventHandler(eventHandler);
	}

	@Override
	public void unregisterFirmwareDownloadEventHandler(
			BfbFirmwareEventHandlerIfc eventHandler) {
		
		this.genericNode.unregisterFirmwareDownloadEventHandler(eventHandler);
	}

	@Override
	public final long getMaxInitialisationTimeMs() {
		return this.maxInitialisationTimeMs;
	}

	
	/**
	 * The final delegating methods cannot be overridden, so every specific node keeps the generic
	 * behaviour. The synchronized ones lock this specific node, not genericNode.
	 */
	@Override
	public final synchronized void disconnect() {
		this.genericNode.disconnect();
	}

	@Override
	public final String getFirmwareVersion() {
		return this.genericNode.getFirmwareVersion();
	}

	@Override
	public final synchronized String getDeviceType() {
		return this.genericNode.getDeviceType();
	}

	@Override
	public final synchronized int getDeviceTypeInt() {
		return this.genericNode.getDeviceTypeInt();
	}

	@Override
	public final synchronized int getSupplyCurrent24V() {
		return this.genericNode.getSupplyCurrent24V();
	}

	
	@Override
	public final void registerEventHandler(BfbMessageEventHandlerIfc handler,
			BfbEventHandlerType type) {
		this.genericNode.registerEventHandler(handler, type);

	}

	@Override
	public final void unregisterEventHandler(BfbMessageEventHandlerIfc handler) {
		this.genericNode.unregisterEventHandler(handler);
	}

	/**
	 * Not synchronized, like isIdle. It answers even while another thread is inside a synchronized
	 * command on this node.
	 */
	@Override
	public final GenericNode.NodeState getStatus() {
		
		return this.genericNode.getStatus();
	}

	@Override
	public final synchronized boolean sendCommand(int command) {	return this.genericNode.sendCommand(command);	}
	
	@Override
	public final synchronized boolean sendAnyCommand(int id, int[] data){return this.genericNode.sendAnyCommand(id,data);}
	
	@Override
	public final synchronized int writeWatchdogTimeMilliSeconds(int watchdogTime) {
		return this.genericNode.writeWatchdogTimeMilliSeconds(watchdogTime);
	}

	@Override
	public final synchronized boolean writeBaudrate(BfbUtil.BfbBaudRate baudrate) {
		return this.genericNode.writeBaudrate(baudrate);
	}


	
	@Override
	public final synchronized String getBis() {
		return this.genericNode.getBis();
	}
	
	@Override
	public final synchronized String readBis(){return this.genericNode.readBis();}
	
	@Override
	public final synchronized boolean writeBis(String BIS){return this.genericNode.writeBis(BIS);}
	
	@Override
	public final synchronized boolean startDownloadFirmware(byte[] data) {
		
		return this.genericNode.startDownloadFirmware(data);
		
	}

	@Override
	public final synchronized String getPositionString() {
		return this.genericNode.getPositionString();
	}

	@Override
	public final synchronized BfbTreePosition getPosition() {
		return this.genericNode.getPosition();
	}

	@Override
	public final synchronized BfbUtil.BfbBaudRate getMaxBaudrate() {
		return this.genericNode.getMaxBaudrate();
	}

	@Override
	public final synchronized BfbUtil.BfbBaudRate getCurrentBaudrate() {
		return this.genericNode.getCurrentBaudrate();
	}

	/**
	 * Returns the generic node's delegate, not specificDelegate.
	 */
	@Override
	public GenericNodeIfc getGenericDelegate() {
		return this.genericNode.getGenericDelegate();
	}

	@Override
	public boolean isIdle() {
		return genericNode.isIdle();
	}

	@Override
	public void debugLoop(boolean start, int numberOfBytesToGenerate){
		genericNode.debugLoop(start, numberOfBytesToGenerate);
	}
	
	public boolean isAutomaticMeasurementRunning() {
		return this.automaticMeasurementRunning;
	}

	/**
	 * The base version starts nothing and reports success. automaticMeasurementRunning stays
	 * false.
	 */
	public boolean startAutomaticMessages(boolean elseToDoCutOut) {
		this.automaticMeasurementRunning = false;
		return true;
	}
	
	public boolean stopAutomaticMessages(boolean elseToDoCutOut) {
		this.automaticMeasurementRunning = false;
		return true;
	}


	public void stop() {
	}

	/**
	 * Reads a value of the board: the message id is sent without data and the board answers with
	 * the same id (the convention of the message ids the specific nodes choose).
	 * @return the answer's data, null if the board does not answer
	 */
	protected synchronized byte[] read(int id) {
		BfbMessageData answer = genericNode.send(new BfbMessage(new BfbMessageData(id)),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, id, true));
		return answer == null ? null : answer.getByteMessage();
	}

	/**
	 * Subclasses wrap or translate the generic node's error here, as the class comment describes.
	 */
	public abstract BfbErrorException getSpecificErrorException(BfbErrorException errorCode);
	
	/**
	 * Chooses how to react to an error. PASS_ON requests nothing, and RESET_PORT_0 to RESET_PORT_3
	 * name one of the four hub ports a 2-bit port number in BfbTreePosition can address.
	 */
	public abstract BfbErrorAction getBfbErrorAction(BfbErrorException errorCode);
	

}
