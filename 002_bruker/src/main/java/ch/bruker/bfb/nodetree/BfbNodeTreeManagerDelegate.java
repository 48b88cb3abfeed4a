package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.bfb.nodetree.node.AbstractNodeDelegate;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac1NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificPcuIoNodeIfc;
import ch.bruker.jac.logic.PeriodicalCheck;
import ch.bruker.util.rpc.RPCClient;

import java.util.Vector;

public class BfbNodeTreeManagerDelegate extends AbstractNodeDelegate implements BfbNodeTreeManagerIfc {

	private static final long serialVersionUID = 630025068042551788L;

	public BfbNodeTreeManagerDelegate(RPCClient rpcClient) {
		super(BfbNodeTreeManagerDelegate.class.getName());
		
		// Stored once and reused by every method; a null client makes each call fail with
		// NullPointerException.
		this.rpcClient = rpcClient;
	}

	@Override
	public Vector<BfbPositionNode> getBfbHubNodeList() {
		
		// Unchecked cast: the Vector's element type is not verified here, so a list holding other
		// objects fails only when an element is read as BfbPositionNode.
		return (Vector<BfbPositionNode>) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public synchronized void stopAndShutdown() {
		this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public GenericNodeIfc getRemoteGenericBfbNodeAt(BfbTreePosition position) {
		
		// The position is passed as a call argument; a result of another type fails here with
		// ClassCastException.
		return (GenericNodeIfc) this.rpcClient.callSafeRemoteMethod(className, position);
	}

	@Override
	public Vector<BfbPositionNode> getBfbNodeList() {
		
		return (Vector<BfbPositionNode>) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public SpecificHubNodeIfc getRemoteHubNodeAt(BfbTreePosition position) {
		
		return (SpecificHubNodeIfc) this.rpcClient.callSafeRemoteMethod(className, position);
	}

	@Override
	public Vector<AbstractComportDevice> getSerialPortNameList() {
		
		return (Vector<AbstractComportDevice>) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public void initRootDevice(AbstractComportDevice device) {
		this.rpcClient.callSafeRemoteMethod(className, device);
	}

	@Override
	public void shutdown() {
		this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public void shutdown(AbstractComportDevice device) {
		this.rpcClient.callSafeRemoteMethod(className, device);
	}

	@Override
	public void registerListener(BfbNodeTreeEventHandlerIfc listener) {
		this.rpcClient.callSafeRemoteMethod(className, listener);
	}

	@Override
	public void unregisterListener(BfbNodeTreeEventHandlerIfc listener) {
		this.rpcClient.callSafeRemoteMethod(className, listener);
	}

	@Override
	public SpecificBfbHmiNodeIfc getRemoteBfbHmiNode() {
		
		return (SpecificBfbHmiNodeIfc) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public SpecificPcuIoNodeIfc getRemotePcuIoNode() {
		
		return (SpecificPcuIoNodeIfc) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public SpecificCmuIoNodeIfc getRemoteCmuIoNode() {
		
		return (SpecificCmuIoNodeIfc) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public SpecificCmuCcaNodeIfc getRemoteCmuCcaNode() {
		
		return (SpecificCmuCcaNodeIfc) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public SpecificJac1NodeIfc getRemoteJac1Node() {
		
		return (SpecificJac1NodeIfc) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public void shutDownServer() {
		this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public void setJacMode(int mode, boolean value) {
		this.rpcClient.callSafeRemoteMethod(className, mode, value);
		
	}

	@Override
	public boolean getJacMode(int mode) {
		// Unboxing the Boolean result throws NullPointerException if the client returns null
		// instead of a value.
		return (Boolean) this.rpcClient.callSafeRemoteMethod(className, mode);
	}

	@Override
	public String getProgramVersion() {
		return (String) this.rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond() {
		// Answered locally with CHECK_OK without contacting the client, so this check reports
		// success even when the remote side cannot be reached.
		return PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK;
	}
	
	@Override
	public void registerFirmwareDownloadListener(BfbFirmwareDowloadListenerIfc listener) {

		this.rpcClient.callSafeRemoteMethod(className, listener);
	}

	@Override
	public void unregisterFirmwareDownloadListener(BfbFirmwareDowloadListenerIfc listener) {

		this.rpcClient.callSafeRemoteMethod(className, listener);
	}

}
