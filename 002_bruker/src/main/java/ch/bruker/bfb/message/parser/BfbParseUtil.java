package ch.bruker.bfb.message.parser;

/**
 * Reads values from the payload of a bfb message, least significant byte first (the order in
 * which the nodes send floats, see BConversion.floatToLittleEndianIntArray), and advances the index.
 */
public final class BfbParseUtil
{
	private BfbParseUtil()
	{
	}

	private static long get(byte[] message, BfbParseIndex index, int length)
	{
		long value = 0;
		for (int i = length - 1; i >= 0; i--)
		{
			value = (value << 8) | (message[index.index + i] & 0xFF);
		}
		index.index += length;
		return value;
	}

	public static byte getByte(byte[] message, BfbParseIndex index)
	{
		return (byte) get(message, index, 1);
	}

	public static short getShort(byte[] message, BfbParseIndex index)
	{
		return (short) get(message, index, 2);
	}

	public static int getInt(byte[] message, BfbParseIndex index)
	{
		return (int) get(message, index, 4);
	}

	public static float getFloat(byte[] message, BfbParseIndex index)
	{
		return Float.intBitsToFloat(getInt(message, index));
	}
}
