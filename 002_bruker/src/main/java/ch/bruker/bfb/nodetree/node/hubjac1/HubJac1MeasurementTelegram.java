package ch.bruker.bfb.nodetree.node.hubjac1;

import ch.bruker.bfb.message.parser.BfbParseIndex;
import ch.bruker.bfb.message.parser.BfbParseUtil;

/**
 * The measurement telegram of the JAC's BFB hub board: three 16 bit values, least significant byte
 * first (layout chosen here): super cap temperature, super cap voltage, supply voltage.
 */
public class HubJac1MeasurementTelegram
{
	public final int superCapTemperature;
	public final int superCapVoltage;
	public final int supplyVoltage;

	public HubJac1MeasurementTelegram(byte[] payload)
	{
		BfbParseIndex index = new BfbParseIndex(0);
		superCapTemperature = BfbParseUtil.getShort(payload, index);
		superCapVoltage = BfbParseUtil.getShort(payload, index);
		supplyVoltage = BfbParseUtil.getShort(payload, index);
	}
}
