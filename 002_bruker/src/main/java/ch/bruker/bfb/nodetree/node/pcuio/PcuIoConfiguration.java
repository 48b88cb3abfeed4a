package ch.bruker.bfb.nodetree.node.pcuio;

import ch.bruker.bfb.nodetree.node.io.ShortCommand;

import java.io.Serializable;

/**
 * The PWM frequencies a PCU IO board runs with, filled by PcuIoMessageParser.parseConfiguration.
 */
public class PcuIoConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	public final ShortCommand heaterPwmFrequency = new ShortCommand((short)0);
	public final ShortCommand valvePwmFrequency = new ShortCommand((short)0);
}
