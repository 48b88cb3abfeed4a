package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoExternalSensorIfcType;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmCommand;
import ch.bruker.bfb.nodetree.node.io.ShortCommand;

/**
 * The CMU IO board (device type 24). Its input telegram (CmuIoMessageParser) comes like a sensor's
 * measurement telegram; the message ids of its outputs are chosen here.
 */
public class SpecificCmuIoNode extends SpecificBfbSensorNode implements SpecificCmuIoNodeIfc
{
	private static final long serialVersionUID = 1L;

	/** heater PWM values (CmuIoPwmCommand's message) */
	public static final int PWM_ID = 41;
	/** LED colours (CmuIoLedCommand's message) */
	public static final int LED_ID = 42;
	/** heater PWM frequency, 16 bit */
	public static final int HEATER_PWM_FREQUENCY_ID = 44;
	/** interface of the external sensor, CmuIoExternalSensorIfcType's ordinal */
	public static final int EXTERNAL_SENSOR_TYPE_ID = 45;

	public SpecificCmuIoNode(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public boolean setPwm(CmuIoPwmCommand pwm)
	{
		return sendAnyCommand(PWM_ID, pwm.getHeaterValvePwmMessage());
	}

	@Override
	public boolean setLeds(CmuIoLedCommand leds)
	{
		return sendAnyCommand(LED_ID, leds.getLedMessage());
	}

	@Override
	public void setBuzzer(boolean on)
	{
		sendCommand((on ? BfbCommand.CMD_BUZZER_ON : BfbCommand.CMD_BUZZER_OFF).getValue());
	}

	@Override
	public void setExternalSensorType(CmuIoExternalSensorIfcType type)
	{
		sendAnyCommand(EXTERNAL_SENSOR_TYPE_ID, new int[] { type.ordinal() });
	}

	@Override
	public void setHeaterPwmFrequency(ShortCommand frequency)
	{
		sendAnyCommand(HEATER_PWM_FREQUENCY_ID, new int[] { frequency.value & 0xFF, (frequency.value >> 8) & 0xFF });
	}
}
