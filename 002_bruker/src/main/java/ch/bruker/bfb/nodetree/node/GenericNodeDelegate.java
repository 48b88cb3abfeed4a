/*
 * Remote proxy for a single BFB node. Each GenericNodeIfc method forwards its arguments with the
 * inherited className to rpcClient.callSafeRemoteMethod and casts the result, keeping no node
 * state of its own. Neither constructor assigns rpcClient, so the inherited client must be in
 * place before any method is called. Methods returning primitives unbox a wrapper object, which
 * turns a null reply into a NullPointerException.
 */
package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.BfbTreePosition;

public class GenericNodeDelegate extends AbstractNodeDelegate implements GenericNodeIfc{

	private static final long serialVersionUID = -8490962802000616690L;

	/**
	 * Takes the class name to hand to the superclass, for callers that need a name other than this
	 * class's.
	 */
	public GenericNodeDelegate(String className) {
		super(className);
	}

	/**
	 * Defaults to this class's fully qualified name.
	 */
	public GenericNodeDelegate() {
		super(GenericNodeDelegate.class.getName());
	}
	
	/**
	 * Most overrides are final, so a subclass can add methods but cannot change how these calls
	 * are forwarded. The firmware handler methods, sendAnyCommand, getPosition, isIdle and
	 * debugLoop further down are not final.
	 */
	@Override
	public final void disconnect() {
		this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final String getBis() {
		return (String) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final BfbUtil.BfbBaudRate getCurrentBaudrate() {
		return (BfbUtil.BfbBaudRate) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final String getDeviceType() {
		
		return  (String) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final int getDeviceTypeInt() {
		return (Integer) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final String getFirmwareVersion() {
		return (String) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final BfbUtil.BfbBaudRate getMaxBaudrate() {
		return (BfbUtil.BfbBaudRate) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final long getMaxInitialisationTimeMs() {
		// The Long cast needs the remote side to return a boxed long; an Integer reply fails with
		// ClassCastException.
		return (Long) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final String getPositionString() {
		return (String) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final GenericNode.NodeState getStatus() {
		return (GenericNode.NodeState) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final int getSupplyCurrent24V() {
		return (Integer) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final String readBis() {
		return (String) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public final void registerEventHandler(BfbMessageEventHandlerIfc handler,
			BfbEventHandlerType type) {
		
		this.rpcClient.callSafeRemoteMethod(className, handler, type);
	}

	@Override
	public final boolean sendCommand(int command) {
		return (Boolean) this.rpcClient.callSafeRemoteMethod(className, command);
	}

	@Override
	public final boolean startDownloadFirmware(byte[] data) {
		
		// The whole firmware image array is passed as a single argument.
		return (Boolean) this.rpcClient.callSafeRemoteMethod(className, data);
	}

	@Override
	public final void unregisterEventHandler(BfbMessageEventHandlerIfc handler) {

		this.rpcClient.callSafeRemoteMethod(className, handler);
	}

	@Override
	public final boolean writeBaudrate(BfbUtil.BfbBaudRate baudrate) {
		
		return (Boolean) this.rpcClient.callSafeRemoteMethod(className, baudrate);
	}

	@Override
	public final boolean writeBis(String BIS) {
		return (Boolean) this.rpcClient.callSafeRemoteMethod(className, BIS);
	}

	@Override
	public final int writeWatchdogTimeMilliSeconds(int watchdogTime) {
		return (Integer) this.rpcClient.callSafeRemoteMethod(className, watchdogTime);
	}

	@Override
	public final GenericNodeIfc getGenericDelegate() {
		// Returns whatever GenericNodeIfc object the remote call yields, not this delegate itself.
		return (GenericNodeIfc)this.rpcClient.callSafeRemoteMethod(className);
	}
	
	@Override
	public void registerFirmwareDownloadEventHandler(BfbFirmwareEventHandlerIfc eventHandler) {
		this.rpcClient.callSafeRemoteMethod(className, eventHandler);
		
	}

	@Override
	public void unregisterFirmwareDownloadEventHandler(BfbFirmwareEventHandlerIfc eventHandler) {

		this.rpcClient.callSafeRemoteMethod(className, eventHandler);
	}

	@Override
	public boolean sendAnyCommand(int command,int[] data) {
		// Command id and data array go out as two arguments, in the id-then-data order of
		// GenericNodeIfc.sendAnyCommand.
		return (Boolean) this.rpcClient.callSafeRemoteMethod(className, command, data);
	}

	@Override
	public BfbTreePosition getPosition() {
		 return (BfbTreePosition) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public boolean isIdle() {
	 return (Boolean) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public void debugLoop(boolean genarateAll,int numberOfBytesToGenerate){
		this.rpcClient.callSafeRemoteMethod(className,genarateAll,numberOfBytesToGenerate);
	}
	
	
}
