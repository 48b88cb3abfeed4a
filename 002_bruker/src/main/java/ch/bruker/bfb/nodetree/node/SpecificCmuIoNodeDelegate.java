/*
 * Client stub of the CMU IO node: each output call passes its argument to rpcClient under this
 * class's name. The boolean methods return the remote node's result, and input telegram handlers
 * come from SpecificBfbSensorNodeDelegate.
 */
package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoExternalSensorIfcType;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmCommand;
import ch.bruker.bfb.nodetree.node.io.ShortCommand;

/**
 * Client-side counterpart of SpecificCmuIoNode.
 */
public final class SpecificCmuIoNodeDelegate extends SpecificBfbSensorNodeDelegate implements SpecificCmuIoNodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificCmuIoNodeDelegate()
	{
		// The class name is the key that the remote calls and events of this delegate use.
		super(SpecificCmuIoNodeDelegate.class.getName());
	}

	@Override
	public boolean setPwm(CmuIoPwmCommand pwm)
	{
		// The cast and auto-unboxing need a Boolean answer; a null result would throw
		// NullPointerException.
		return (Boolean) rpcClient.callSafeRemoteMethod(className, pwm);
	}

	@Override
	public boolean setLeds(CmuIoLedCommand leds)
	{
		return (Boolean) rpcClient.callSafeRemoteMethod(className, leds);
	}

	@Override
	public void setBuzzer(boolean on)
	{
		// No result is returned, so a board that does not take the command is not reported here.
		rpcClient.callSafeRemoteMethod(className, on);
	}

	@Override
	public void setExternalSensorType(CmuIoExternalSensorIfcType type)
	{
		rpcClient.callSafeRemoteMethod(className, type);
	}

	@Override
	public void setHeaterPwmFrequency(ShortCommand frequency)
	{
		rpcClient.callSafeRemoteMethod(className, frequency);
	}
}
