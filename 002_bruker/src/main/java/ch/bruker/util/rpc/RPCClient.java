package ch.bruker.util.rpc;

import ch.bruker.jac.ThreadPriority;
import ch.bruker.util.BUtil;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Calls the services of an RPCServer and passes the server's events to the registered handlers
 * that have a method of the event's name.
 */
public class RPCClient
{
	/** how long a call waits for its result */
	public static final long CALL_TIMEOUT_MS = 10000;

	private Socket socket;
	private ObjectOutputStream out;
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	/** results of timed-out calls that have not arrived yet */
	private int staleResults;
	private final Vector<Object> eventHandlers = new Vector<Object>();

	public synchronized void connect(String address, int port) throws Exception
	{
		disconnect();
		staleResults = 0;
		final Socket connected = new Socket(address, port);
		out = new ObjectOutputStream(connected.getOutputStream());
		out.flush();
		final ObjectInputStream in = new ObjectInputStream(connected.getInputStream());
		socket = connected;
		Thread receiver = new Thread("RPCClient")
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						Object[] message = (Object[]) in.readObject();
						if ("event".equals(message[0]))
						{
							for (Object handler : eventHandlers.toArray())
							{
								if (RPCServer.hasMethod(handler.getClass(), (String) message[1]))
								{
									RPCServer.invoke(handler, (String) message[1], (Object[]) message[2]);
								}
							}
						}
						else
						{
							results.put(message);
						}
					}
				}
				catch (Exception e)
				{
					if (!connected.isClosed())
					{
						BUtil.println("RPC connection lost: " + e);
					}
				}
			}
		};
		receiver.setPriority(ThreadPriority.RPC_RECEIVER.priority);
		receiver.setDaemon(true);
		receiver.start();
	}

	public synchronized void disconnect()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
			socket = null;
		}
	}

	/**
	 * The handler's methods are called with the events the server sends.
	 */
	public void registerEventHandler(Object eventHandler)
	{
		eventHandlers.add(eventHandler);
	}

	public void unregisterEventHandler(Object eventHandler)
	{
		eventHandlers.remove(eventHandler);
	}

	/**
	 * Calls the method of the server's service that has the name of the method calling this one.
	 * @param className the delegate class name the service is registered under
	 * @return the result, or null if the call failed
	 */
	public synchronized Object callSafeRemoteMethod(String className, Object... args)
	{
		String methodName = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst().get().getMethodName());
		try
		{
			while (staleResults > 0 && results.poll() != null)
			{
				staleResults--;
			}
			results.clear();
			out.writeObject(new Object[] { className, methodName, args });
			out.reset();
			out.flush();
			long deadline = System.currentTimeMillis() + CALL_TIMEOUT_MS;
			Object[] result = results.poll(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			while (result != null && staleResults > 0)
			{
				staleResults--;
				result = results.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			}
			if (result == null)
			{
				staleResults++;
				BUtil.println("RPC call " + methodName + " timed out");
				return null;
			}
			return result[1];
		}
		catch (Exception e)
		{
			BUtil.println("RPC call " + methodName + " failed: " + e);
			return null;
		}
	}
}
