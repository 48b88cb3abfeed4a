package ch.bruker.bfb;

/**
 * Tells how the sender of a message waits after sending it.
 */
public class BfbCommandBehaviour
{
	public enum Behaviour
	{
		/** until a message with the id given by the value arrives */
		WAIT_FOR_ANSWER_ID,
		/** until the node acknowledges the message */
		WAIT_FOR_ACK,
		/** for the number of milliseconds given by the value */
		WAIT_MS
	}

	public final Behaviour behaviour;

	/** the answer id or the milliseconds to wait */
	public final int value;

	/** true if the sender is blocked until the wait is over */
	public final boolean isBlocking;

	public BfbCommandBehaviour(Behaviour behaviour, int value, boolean isBlocking)
	{
		this.behaviour = behaviour;
		this.value = value;
		this.isBlocking = isBlocking;
	}

	public BfbCommandBehaviour(Behaviour behaviour, boolean isBlocking)
	{
		this(behaviour, 0, isBlocking);
	}
}
