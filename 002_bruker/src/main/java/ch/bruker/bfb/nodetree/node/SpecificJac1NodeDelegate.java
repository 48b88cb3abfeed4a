/*
 * Client stub of the JAC BFB hub node, which forwards starting the measurement telegrams.
 */
package ch.bruker.bfb.nodetree.node;

/**
 * Client-side counterpart of SpecificJac1Node.
 */
public final class SpecificJac1NodeDelegate extends SpecificBfbSensorNodeDelegate implements SpecificJac1NodeIfc
{
	private static final long serialVersionUID = 1L;

	public SpecificJac1NodeDelegate()
	{
		super(SpecificJac1NodeDelegate.class.getName());
	}

	@Override
	public boolean startAutomaticMessages()
	{
		// The server node runs startAutomaticMessages(false), which returns true.
		return (Boolean) rpcClient.callSafeRemoteMethod(className);
	}
}
