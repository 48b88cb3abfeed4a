package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbMessageEventHandlerIfc;

/**
 * The specific node of a BFB sensor board (device type 16, e.g. the LN2 level sensor) and of the
 * boards that send measurement telegrams like it.
 */
public interface SpecificBfbSensorNodeIfc extends GenericNodeIfc
{
	/**
	 * The handler gets the measurement telegrams of the board.
	 */
	void registerInputStateEventHandler(BfbMessageEventHandlerIfc handler);

	void unregisterInputStateEventHandler(BfbMessageEventHandlerIfc handler);
}
