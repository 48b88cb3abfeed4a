/*
 * Client stub of the PCU IO node: writes and reads go through rpcClient under this class's name.
 * Results are cast back to the node's return types, and telegram handlers come from
 * SpecificBfbSensorNodeDelegate.
 */
package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.pcuio.DigitalOutput;
import ch.bruker.bfb.nodetree.node.pcuio.OutputState;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoConfiguration;
import ch.bruker.bfb.nodetree.node.pcuio.PwmCommand;

/**
 * Client-side counterpart of SpecificPcuIoNode.
 */
public final class SpecificPcuIoNodeDelegate extends SpecificBfbSensorNodeDelegate implements SpecificPcuIoNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificPcuIoNodeDelegate()
	{
		super(SpecificPcuIoNodeDelegate.class.getName());
	}

	@Override
	public boolean setPwm(PwmCommand pwm)
	{
		// The result is unboxed, so a null answer would throw NullPointerException.
		return (Boolean) rpcClient.callSafeRemoteMethod(className, pwm);
	}

	@Override
	public boolean setDigitalOutput(DigitalOutput digitalOutput)
	{
		return (Boolean) rpcClient.callSafeRemoteMethod(className, digitalOutput);
	}

	@Override
	public OutputState readOutputState()
	{
		// No arguments are passed. SpecificPcuIoNode returns null when the board does not answer,
		// and the cast lets null through, so callers must check for it.
		return (OutputState) rpcClient.callSafeRemoteMethod(className);
	}

	@Override
	public PcuIoConfiguration readConfiguration()
	{
		return (PcuIoConfiguration) rpcClient.callSafeRemoteMethod(className);
	}
}
