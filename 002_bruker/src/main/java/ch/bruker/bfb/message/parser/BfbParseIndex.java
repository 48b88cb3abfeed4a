package ch.bruker.bfb.message.parser;

/**
 * The position of the next value to parse in a message; the parse methods advance it.
 */
public class BfbParseIndex
{
	public int index;

	public BfbParseIndex(int start)
	{
		this.index = start;
	}
}
