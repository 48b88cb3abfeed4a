package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbCommand;

/**
 * The CMU compressor board (device type 25); its telegram has the layout of the BFB sensor's.
 */
public class SpecificCmuCcaNode extends SpecificBfbSensorNode implements SpecificCmuCcaNodeIfc
{
	private static final long serialVersionUID = 1L;

	/** the water error LED, 1 on, 0 off (chosen here) */
	public static final int WATER_ERROR_LED_ID = 48;

	public SpecificCmuCcaNode(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public void enableCompressor(boolean on)
	{
		sendCommand((on ? BfbCommand.CCA_CMD_COMPRESSOR_ON : BfbCommand.CCA_CMD_COMPRESSOR_OFF).getValue());
	}

	@Override
	public void setWaterErrorLed(boolean on)
	{
		sendAnyCommand(WATER_ERROR_LED_ID, new int[] { on ? 1 : 0 });
	}
}
