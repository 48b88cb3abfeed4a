/*
 * Gives the parameter classes access to the hardware node interfaces. The parameters call these
 * getters on each update and treat a null result as hardware not available.
 */
package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificRs232TunnelIfc;
import ch.bruker.util.com.ComDeviceEnum;

public interface NodeHolderIfc {
	public SpecificCmuIoNodeIfc getSpecificCmuIoNode();
	public SpecificCmuCcaNodeIfc getSpecificCmuCcaNode();
	public SpecificBfbSensorNodeIfc getSpecificLn2SensorNode();
	public SpecificRs232TunnelIfc getSpecificCompressorRs232Node(ComDeviceEnum compressor);
}
