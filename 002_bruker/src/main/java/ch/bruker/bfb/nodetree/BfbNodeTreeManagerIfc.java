/*
 * Contract for controlling a BFB node tree reached over serial ports. A root device is
 * initialised, nodes are looked up by BfbTreePosition or fetched as typed hub, IO, HMI and CCA
 * views, and listeners are registered for tree and firmware-download events.
 * BfbNodeTreeManagerDelegate implements it by forwarding calls through an RPC client, except
 * periodicalCheckPerSecond, which it answers locally.
 */
package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac1NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificPcuIoNodeIfc;
import ch.bruker.jac.logic.PeriodicalCheck;

import java.util.Vector;

public interface BfbNodeTreeManagerIfc {

	void initRootDevice(AbstractComportDevice rootDevice);

	void stopAndShutdown();

	void shutdown();

	void shutdown(AbstractComportDevice rootDevice);

	Vector<AbstractComportDevice> getSerialPortNameList();

	/**
	 * A position is built from a root device plus one hub port number per layer, as
	 * BfbTreePosition describes.
	 */
	GenericNodeIfc getRemoteGenericBfbNodeAt(BfbTreePosition position);

	SpecificHubNodeIfc getRemoteHubNodeAt(BfbTreePosition position);

	SpecificPcuIoNodeIfc getRemotePcuIoNode();

	SpecificCmuIoNodeIfc getRemoteCmuIoNode();

	SpecificBfbHmiNodeIfc getRemoteBfbHmiNode();

	SpecificCmuCcaNodeIfc getRemoteCmuCcaNode();

	SpecificJac1NodeIfc getRemoteJac1Node();

	Vector<BfbPositionNode> getBfbNodeList();

	Vector<BfbPositionNode> getBfbHubNodeList();

	void registerListener(BfbNodeTreeEventHandlerIfc listener);

	void unregisterListener(BfbNodeTreeEventHandlerIfc listener);
	
	void shutDownServer();

	void setJacMode(int mode, boolean value);

	boolean getJacMode(int mode);
	
	String getProgramVersion();

	PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond();

	void registerFirmwareDownloadListener(BfbFirmwareDowloadListenerIfc listener);

	void unregisterFirmwareDownloadListener(BfbFirmwareDowloadListenerIfc listener);

}
