package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbCommandBehaviour;
import ch.bruker.bfb.BfbPackageTransmitterIfc;
import ch.bruker.bfb.message.BfbErrorException;
import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.message.WaitingForAnswerTimeoutException;
import ch.bruker.bfb.nodetree.BfbNodeEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbTreePosition;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.util.BUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Sends a node's messages one at a time and waits as their behaviour says: for the answer with
 * the given id, for the acknowledge (id 18), or for a number of milliseconds. The transmitter's
 * buffer space of a message is given back when the wait is over. Blocking sends run on the
 * caller's thread, the others on this queue's thread; a timeout of those is a node error.
 */
final class OutQueue extends Thread
{
	/** how long a message waits for its answer or acknowledge */
	public static final long ANSWER_TIMEOUT_MS = 2000;
	/** id of the acknowledge the tree delivers for an empty frame */
	public static final int ACK_ID = 18;
	/** id of the frame a device answers with when it cannot perform a message (chosen here) */
	public static final int ERROR_MESSAGE_ID = 7;

	private final BfbNodeEventHandlerIfc nodeEventHandler;
	private final BfbPackageTransmitterIfc transmitter;
	private final BfbTreePosition position;
	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private final Set<Integer> autoMessageIds = new HashSet<Integer>();
	private final Object sendLock = new Object();
	private volatile boolean running = true;
	private volatile int messageSendTimeoutMs = 0;
	private long lastSendTime = 0;

	private BfbCommandBehaviour waitingBehaviour;
	private BfbMessageData answer;
	private BfbMessageData error;

	OutQueue(BfbNodeEventHandlerIfc nodeEventHandler, BfbPackageTransmitterIfc transmitter, BfbTreePosition position)
	{
		this.nodeEventHandler = nodeEventHandler;
		this.transmitter = transmitter;
		this.position = position;
		setName("OutQueue " + position.getPositionString());
		setPriority(ThreadPriority.OUT_QUEUE.priority);
		setDaemon(true);
	}

	/**
	 * @param timeoutMs the least time between two messages sent to the node
	 */
	public void setMessageSendTimeout(int timeoutMs)
	{
		messageSendTimeoutMs = timeoutMs;
	}

	public synchronized void registerExpectedAutoMessageId(int messageId)
	{
		autoMessageIds.add(messageId);
	}

	public synchronized boolean unregisterExpectedAutoMessageId(int messageId)
	{
		return autoMessageIds.remove(messageId);
	}

	/**
	 * Sends the message and waits as the behaviour says.
	 * @return the answer for WAIT_FOR_ANSWER_ID and WAIT_FOR_ACK, else null
	 * @throws WaitingForAnswerTimeoutException if no answer came in time
	 * @throws BfbErrorException if the node answered with an error frame
	 */
	public BfbMessageData sendBlockingMessage(BfbMessage message, BfbCommandBehaviour behaviour) throws BfbErrorException, InterruptedException
	{
		synchronized (sendLock)
		{
			long pause = lastSendTime + messageSendTimeoutMs - System.currentTimeMillis();
			if (pause > 0)
			{
				Thread.sleep(pause);
			}
			synchronized (this)
			{
				waitingBehaviour = behaviour;
				answer = null;
				error = null;
			}
			transmitter.send(message, position);
			lastSendTime = System.currentTimeMillis();
			try
			{
				if (behaviour.behaviour == BfbCommandBehaviour.Behaviour.WAIT_MS)
				{
					Thread.sleep(behaviour.value);
					return null;
				}
				synchronized (this)
				{
					long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
					while (answer == null && error == null)
					{
						long rest = end - System.currentTimeMillis();
						if (rest <= 0)
						{
							throw new WaitingForAnswerTimeoutException("No answer to message " + message.getMessageData().getId()
									+ " at " + position.getPositionString());
						}
						wait(rest);
					}
					if (error != null)
					{
						throw new BfbErrorException("Error " + (error.getLength() > 1 ? error.getMessage()[0] : 0) + " on message "
								+ message.getMessageData().getId() + " at " + position.getPositionString());
					}
					return answer;
				}
			}
			finally
			{
				synchronized (this)
				{
					waitingBehaviour = null;
				}
				transmitter.releaseMessage(message, position);
			}
		}
	}

	/**
	 * Queues the message; it is sent after the messages queued before it.
	 */
	public synchronized void sendMessage(BfbMessage message, BfbCommandBehaviour behaviour)
	{
		queue.addLast(new Object[] { message, behaviour });
		notifyAll();
	}

	/**
	 * Matches a received message with the message waiting for its answer.
	 */
	public synchronized void messageReceived(BfbMessageData data)
	{
		int id = data.getId();
		if (waitingBehaviour != null)
		{
			if (id == ERROR_MESSAGE_ID)
			{
				error = data;
				notifyAll();
				return;
			}
			if ((waitingBehaviour.behaviour == BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID && id == waitingBehaviour.value)
					|| (waitingBehaviour.behaviour == BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK && id == ACK_ID))
			{
				answer = data;
				notifyAll();
				return;
			}
		}
		if (id != ACK_ID && !autoMessageIds.contains(id))
		{
			BUtil.println("OutQueue: unexpected message " + id + " at " + position.getPositionString());
		}
	}

	@Override
	public void run()
	{
		while (running)
		{
			Object[] entry;
			synchronized (this)
			{
				while (running && queue.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				if (!running)
				{
					return;
				}
				entry = queue.removeFirst();
			}
			try
			{
				sendBlockingMessage((BfbMessage) entry[0], (BfbCommandBehaviour) entry[1]);
			}
			catch (WaitingForAnswerTimeoutException e)
			{
				nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
			}
			catch (BfbErrorException e)
			{
				BUtil.println("OutQueue: " + e.getMessage());
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void stopThread()
	{
		running = false;
		interrupt();
	}
}
