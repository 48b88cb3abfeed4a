package ch.bruker.bfb.message;

/**
 * A node answered a message with an error. Unchecked: the nodes pass it on through their send methods.
 */
public class BfbErrorException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public BfbErrorException(String message)
	{
		super(message);
	}
}
