/*
 * Runs one daemon thread per node that delivers received messages to event handlers. addData
 * appends a message and wakes the thread; run takes messages in arrival order, picks the handlers
 * registered for that message id, and calls them. stopThread ends the loop.
 */
package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.nodetree.BfbTreePosition;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.util.BUtil;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Hands the messages a node receives to the event handlers registered for their id, on its own
 * thread, in arrival order.
 */
final class InQueue extends Thread
{
	private final LinkedList<BfbMessageData> messages = new LinkedList<BfbMessageData>();
	/**
	 * handlers and types are parallel lists: types at index i is the type handler i was registered
	 * with, so both always change together under the lock.
	 */
	private final Vector<BfbMessageEventHandlerIfc> handlers = new Vector<BfbMessageEventHandlerIfc>();
	private final Vector<BfbEventHandlerType> types = new Vector<BfbEventHandlerType>();
	private volatile boolean running = true;

	InQueue(BfbTreePosition position)
	{
		setName("InQueue " + position.getPositionString());
		setPriority(ThreadPriority.IN_QUEUE.priority);
		setDaemon(true);
	}

	public synchronized void registerEventHandler(BfbMessageEventHandlerIfc handler, BfbEventHandlerType type)
	{
		handlers.add(handler);
		types.add(type);
	}

	public synchronized void unregisterEventHandler(BfbMessageEventHandlerIfc handler)
	{
		int index;
		// A handler may be registered several times, once per type, so every entry for it is
		// removed.
		while ((index = handlers.indexOf(handler)) >= 0)
		{
			handlers.remove(index);
			types.remove(index);
		}
	}

	public synchronized void addData(BfbMessageData data)
	{
		messages.addLast(data);
		notify();
	}

	@Override
	public void run()
	{
		while (running)
		{
			BfbMessageData data;
			Vector<BfbMessageEventHandlerIfc> receivers = new Vector<BfbMessageEventHandlerIfc>();
			synchronized (this)
			{
				while (running && messages.isEmpty())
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
				data = messages.removeFirst();
				// Matching handlers are copied under the lock and called outside it, so a slow
				// handler does not block addData.
				for (int i = 0; i < handlers.size(); i++)
				{
					if (types.get(i).messageId == data.getId())
					{
						receivers.add(handlers.get(i));
					}
				}
			}
			for (BfbMessageEventHandlerIfc handler : receivers)
			{
				try
				{
					handler.handleMessageReceivedEvent(data);
				}
				catch (Exception e)
				{
					BUtil.println("InQueue: event handler failed: " + e);
					e.printStackTrace();
				}
			}
		}
	}

	public void stopThread()
	{
		running = false;
		// interrupt wakes a thread blocked in wait, which then returns.
		interrupt();
	}
}
