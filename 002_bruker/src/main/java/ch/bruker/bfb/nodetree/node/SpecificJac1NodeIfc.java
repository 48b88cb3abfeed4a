package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the JAC's BFB hub board (device type 23), which sends the measurement
 * telegram of the JAC's supply.
 */
public interface SpecificJac1NodeIfc extends SpecificBfbSensorNodeIfc
{
	/**
	 * Starts the measurement telegrams.
	 */
	boolean startAutomaticMessages();
}
