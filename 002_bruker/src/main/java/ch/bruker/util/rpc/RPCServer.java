package ch.bruker.util.rpc;

import ch.bruker.jac.ThreadPriority;
import ch.bruker.util.BUtil;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves remote calls of RPCClients on a TCP port. A call names the delegate class of the service
 * (the service's class name plus "Delegate"), the method and its arguments; the method of the last
 * service registered under that name is invoked, if the delegate has one of that name, and its
 * result sent back (a node as its delegate, see remote). Events are sent to every connected client.
 * Calls, results and events are serialized Java objects.
 */
public class RPCServer
{
	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
	private final Vector<ObjectOutputStream> clients = new Vector<ObjectOutputStream>();
	private final Vector<Socket> sockets = new Vector<Socket>();
	private ServerSocket serverSocket;

	public synchronized void startup(InetAddress address, int port) throws Exception
	{
		serverSocket = new ServerSocket(port, 10, address);
		final ServerSocket listening = serverSocket;
		Thread acceptor = new Thread("RPCServer")
		{
			@Override
			public void run()
			{
				while (!listening.isClosed())
				{
					try
					{
						serve(listening.accept());
					}
					catch (Exception e)
					{
						if (!listening.isClosed())
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		BUtil.println("RPC server listening on " + address.getHostAddress() + ":" + port);
	}

	/**
	 * Calls for "<class name of service>Delegate" go to this service from now on.
	 */
	public void registerService(Object service)
	{
		services.put(service.getClass().getName() + "Delegate", service);
	}

	public synchronized void shutdown()
	{
		try
		{
			if (serverSocket != null)
			{
				serverSocket.close();
			}
			for (Socket socket : sockets.toArray(new Socket[0]))
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		serverSocket = null;
	}

	/**
	 * Calls the named method with the arguments on the event handlers of every connected client.
	 */
	public void sendEvent(String methodName, Object... args)
	{
		for (ObjectOutputStream out : clients.toArray(new ObjectOutputStream[0]))
		{
			write(out, new Object[] { "event", methodName, args });
		}
	}

	private void serve(final Socket socket) throws Exception
	{
		final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		sockets.add(socket);
		clients.add(out);
		Thread receiver = new Thread("RPCServer " + socket.getRemoteSocketAddress())
		{
			@Override
			public void run()
			{
				try
				{
					ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
					// calls carry strings, boxed values, collections, arrays and the program's own classes
					in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;ch.bruker.**;!*"));
					while (true)
					{
						Object[] call = (Object[]) in.readObject();
						write(out, new Object[] { "result", remote(invoke(remoteService((String) call[0], (String) call[1]), (String) call[1], (Object[]) call[2])) });
					}
				}
				catch (Exception e)
				{
					BUtil.println("RPC client " + socket.getRemoteSocketAddress() + " disconnected");
				}
				clients.remove(out);
				sockets.remove(socket);
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		receiver.setPriority(ThreadPriority.RPC_CLIENT_CONNECTION.priority);
		receiver.setDaemon(true);
		receiver.start();
	}

	/**
	 * A result whose class has a delegate class (its name plus "Delegate") is registered as the
	 * service of that name, and the client gets a new delegate, which calls it.
	 */
	private Object remote(Object result)
	{
		if (result != null)
		{
			try
			{
				Object delegate = Class.forName(result.getClass().getName() + "Delegate").getConstructor().newInstance();
				registerService(result);
				return delegate;
			}
			catch (ReflectiveOperationException e)
			{
				// no delegate: the client gets a copy
			}
		}
		return result;
	}

	/**
	 * The service registered under the delegate class name, if the delegate, the service's remote
	 * interface, has a method of that name, and Object has none; else null.
	 */
	private Object remoteService(String delegateClassName, String methodName)
	{
		Object service = services.get(delegateClassName);
		try
		{
			if (service != null && hasMethod(Class.forName(delegateClassName, false, getClass().getClassLoader()), methodName)
					&& !hasMethod(Object.class, methodName))
			{
				return service;
			}
		}
		catch (ClassNotFoundException e)
		{
			// no delegate: nothing of it is remote
		}
		return null;
	}

	static boolean hasMethod(Class<?> type, String methodName)
	{
		for (Method method : type.getMethods())
		{
			if (method.getName().equals(methodName))
			{
				return true;
			}
		}
		return false;
	}

	private static void write(ObjectOutputStream out, Object[] message)
	{
		synchronized (out)
		{
			try
			{
				out.writeObject(message);
				out.reset();
				out.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Invokes the public method of that name whose parameters take the arguments.
	 * @return its result, or null if the call failed
	 */
	static Object invoke(Object target, String methodName, Object[] args)
	{
		if (target == null)
		{
			BUtil.println("RPC: no service for " + methodName);
			return null;
		}
		for (Method method : target.getClass().getMethods())
		{
			if (method.getName().equals(methodName) && takes(method.getParameterTypes(), args))
			{
				try
				{
					return method.invoke(target, args);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}
		}
		BUtil.println("RPC: no method " + methodName + " in " + target.getClass().getName());
		return null;
	}

	private static boolean takes(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
		{
			return false;
		}
		for (int i = 0; i < types.length; i++)
		{
			if (args[i] == null)
			{
				if (types[i].isPrimitive())
				{
					return false;
				}
			}
			else if (!types[i].isInstance(args[i]) && !(types[i].isPrimitive() && isBoxOf(types[i], args[i])))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isBoxOf(Class<?> primitive, Object value)
	{
		return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(primitive, 1), 0).getClass() == value.getClass();
	}
}
