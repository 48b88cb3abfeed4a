/*
 * Client stub of the CMU compressor node: each call goes through rpcClient to the node registered
 * under this class's name, and telegram handlers come from SpecificBfbSensorNodeDelegate.
 */
package ch.bruker.bfb.nodetree.node;

/**
 * Client-side counterpart of SpecificCmuCcaNode.
 */
public final class SpecificCmuCcaNodeDelegate extends SpecificBfbSensorNodeDelegate implements SpecificCmuCcaNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificCmuCcaNodeDelegate()
	{
		super(SpecificCmuCcaNodeDelegate.class.getName());
	}

	@Override
	public void enableCompressor(boolean on)
	{
		// Fire and forget: no result comes back to the caller.
		rpcClient.callSafeRemoteMethod(className, on);
	}

	@Override
	public void setWaterErrorLed(boolean on)
	{
		rpcClient.callSafeRemoteMethod(className, on);
	}
}
