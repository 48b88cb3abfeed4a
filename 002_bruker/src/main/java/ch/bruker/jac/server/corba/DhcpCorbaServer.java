package ch.bruker.jac.server.corba;

import ch.bruker.jac.config.Configuration;
import ch.bruker.util.BUtil;

import java.net.InetAddress;

/**
 * Meant to be polled. It starts a server once eth0:0 has an address and stops it when that address
 * changes.
 */
public class DhcpCorbaServer extends CorbaServer {

	private volatile boolean started = false;
	private InetAddress dhcpAddress = null;
	/**
	 * Checks if the address of interface eth0:0 is available and if so, starts a corba server
	 * on it; shuts the running server down when the address has changed
	 */
	
	public synchronized void checkDhcpCorba(final Configuration configuration) 
	{
		try
		{
			InetAddress address = BUtil.getAddressToInterface("eth0:0");
			// started is cleared only when the run thread exits, so a restart on a new address
			// happens on a later call.
			if (started && !dhcpAddress.equals(address))
			{
				shutdown();
			}
			if (! started && address != null) 
			{
				dhcpAddress = address;
				started = true;
				initialize(address, configuration);
				// run blocks, so the ORB gets its own thread. Clearing started when it ends lets
				// the next check start a new server.
				new Thread()
				{
					@Override public void run()
					{
						try
						{
							DhcpCorbaServer.this.run();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						started = false;
					}
				}.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
