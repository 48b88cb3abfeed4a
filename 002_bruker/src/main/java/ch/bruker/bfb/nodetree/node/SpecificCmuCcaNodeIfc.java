package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the CMU compressor board (device type 25).
 */
public interface SpecificCmuCcaNodeIfc extends SpecificBfbSensorNodeIfc
{
	void enableCompressor(boolean on);

	void setWaterErrorLed(boolean on);
}
