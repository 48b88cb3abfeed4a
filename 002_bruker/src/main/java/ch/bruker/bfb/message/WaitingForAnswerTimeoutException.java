package ch.bruker.bfb.message;

/**
 * A node did not answer a message in time.
 */
public class WaitingForAnswerTimeoutException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public WaitingForAnswerTimeoutException(String message)
	{
		super(message);
	}
}
