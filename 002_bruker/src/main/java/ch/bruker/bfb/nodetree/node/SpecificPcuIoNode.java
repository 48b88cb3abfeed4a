package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.pcuio.DigitalOutput;
import ch.bruker.bfb.nodetree.node.pcuio.OutputState;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoConfiguration;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoMessageParser;
import ch.bruker.bfb.nodetree.node.pcuio.PwmCommand;

/**
 * The PCU IO board (device type 20). Its input telegram (PcuIoMessageParser.parseInputState) comes
 * like a sensor's measurement telegram; the message ids of its outputs are chosen here. The output
 * state and the configuration are read (AbstractSpecificNode.read).
 */
public class SpecificPcuIoNode extends SpecificBfbSensorNode implements SpecificPcuIoNodeIfc
{
	private static final long serialVersionUID = 1L;

	/** heater and valve PWM values (PwmCommand's message) */
	public static final int PWM_ID = 41;
	/** digital outputs (DigitalOutput's message) */
	public static final int DIGITAL_OUTPUT_ID = 43;
	/** output state (PcuIoMessageParser.parseOutputState) */
	public static final int OUTPUT_STATE_ID = 46;
	/** PWM frequencies (PcuIoMessageParser.parseConfiguration) */
	public static final int CONFIGURATION_ID = 47;

	private final PcuIoMessageParser parser = new PcuIoMessageParser();

	public SpecificPcuIoNode(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public boolean setPwm(PwmCommand pwm)
	{
		return sendAnyCommand(PWM_ID, pwm.getHeaterValvePwmMessage());
	}

	@Override
	public boolean setDigitalOutput(DigitalOutput digitalOutput)
	{
		return sendAnyCommand(DIGITAL_OUTPUT_ID, digitalOutput.getDOMessage());
	}

	/**
	 * @return null if the board does not answer
	 */
	@Override
	public OutputState readOutputState()
	{
		byte[] answer = read(OUTPUT_STATE_ID);
		return answer == null ? null : parser.parseOutputState(answer);
	}

	/**
	 * @return null if the board does not answer
	 */
	@Override
	public PcuIoConfiguration readConfiguration()
	{
		byte[] answer = read(CONFIGURATION_ID);
		return answer == null ? null : parser.parseConfiguration(answer);
	}
}
