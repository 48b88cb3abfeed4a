package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.pcuio.DigitalOutput;
import ch.bruker.bfb.nodetree.node.pcuio.OutputState;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoConfiguration;
import ch.bruker.bfb.nodetree.node.pcuio.PwmCommand;

/**
 * The specific node of the PCU IO board (device type 20). Its input telegrams go to the handlers
 * registered with registerInputStateEventHandler (PcuIoMessageParser parses them).
 */
public interface SpecificPcuIoNodeIfc extends SpecificBfbSensorNodeIfc
{
	boolean setPwm(PwmCommand pwm);

	boolean setDigitalOutput(DigitalOutput digitalOutput);

	OutputState readOutputState();

	PcuIoConfiguration readConfiguration();
}
