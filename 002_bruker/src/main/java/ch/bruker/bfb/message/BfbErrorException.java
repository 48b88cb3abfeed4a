package ch.bruker.bfb.message;

/**
 * A node answered a message with an error.
 */
public class BfbErrorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BfbErrorException(String message)
	{
		super(message);
	}
}
