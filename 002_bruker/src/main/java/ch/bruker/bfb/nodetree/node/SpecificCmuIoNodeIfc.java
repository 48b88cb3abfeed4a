package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoExternalSensorIfcType;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmCommand;
import ch.bruker.bfb.nodetree.node.io.ShortCommand;

/**
 * The specific node of the CMU IO board (device type 24): PT100 and pressure inputs, heater outputs, LEDs and buzzer.
 * Its input telegrams go to the handlers registered with registerInputStateEventHandler (a
 * CmuIoInputStateEventHandler parses them).
 */
public interface SpecificCmuIoNodeIfc extends SpecificBfbSensorNodeIfc
{
	boolean setPwm(CmuIoPwmCommand pwm);

	boolean setLeds(CmuIoLedCommand leds);

	void setBuzzer(boolean on);

	void setExternalSensorType(CmuIoExternalSensorIfcType type);

	void setHeaterPwmFrequency(ShortCommand frequency);
}
