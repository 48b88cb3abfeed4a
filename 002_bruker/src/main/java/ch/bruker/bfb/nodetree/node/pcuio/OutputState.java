/*
 * Bundles the contents of an output-state message: the PWM values, the vacuum current and the
 * digital outputs. Each part is created with the OutputState and then filled in place by
 * PcuIoMessageParser.
 */
package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.io.FloatCommand;

import java.io.Serializable;

public class OutputState implements Serializable {
	private static final long serialVersionUID = 4436469205809282709L;
	
	public final PwmCommand pwmValues = new PwmCommand();
	public final FloatCommand vacuumCurrent = new FloatCommand("");
	public final DigitalOutput digOut = new DigitalOutput();
}
