package ch.bruker.bfb.nodetree.node;

/**
 * The specific node of the CMU IO board (device type 24): PT100 and pressure inputs, heater outputs, LEDs and buzzer.
 */
public interface SpecificCmuIoNodeIfc extends GenericNodeIfc
{
}
