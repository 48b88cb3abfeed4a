package ch.bruker.jac.server.corba;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.util.BUtil;

import java.net.InetAddress;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.openorb.corbaloc.CorbalocService;
import org.openorb.corbaloc.CorbalocServiceHelper;

/**
 * Hosts one JacControl servant on an OpenORB ORB bound to a single address. initialize must run
 * before run, and run blocks its thread until shutdown.
 */
public class CorbaServer 
{
	//
	// the ORB
	//
	private ORB orb;
	
	//
	// the controlling servant
	//
	private JacControlServant controlServant; 
	
	//
	// the address the server listens on
	//
	private InetAddress address;
	
	public void initialize(InetAddress address, Configuration configuration) 
	{
		try 
		{  
			this.address = address;
			
			// Set the ORB class property to OpenORB's ORB
        	Properties prop = new Properties(); 	
        	// Properties must be filled before ORB.init, which reads them only at startup. The
        	// host name and port set here form the corbaloc URL printed below.
        	setORBProperties(prop, address);
        	
        	String[] args = new String[0];

			// Initialise the ORB.
			orb = org.openorb.CORBA.ORB.init(args, prop);

			// Get a reference to the Root POA
			POA rootpoa = POAHelper.narrow(
				orb.resolve_initial_references("RootPOA"));

			// Activate the POA 
			rootpoa.the_POAManager().activate();

			// Initialize the servant.
			controlServant = new JacControlServant(configuration);

			// Get a reference from the servant.
			JacControl href = controlServant._this(orb);

			// 
			// Register the object reference with corbaloc. 
			//
			CorbalocService service = CorbalocServiceHelper.narrow(
				orb.resolve_initial_references("CorbalocService"));
				
			// This key is the object path in corbaloc::host:port/JacController, so clients can
			// reach the servant without the IOR.
			service.put("JacController", href);

			// Get the stringified server reference.
			String ior = orb.object_to_string(href);

			// Output the IOR
			BUtil.println("Jac ORB initialised, server running on corbaloc::"+prop.get("iiop.hostname")+":"+prop.get("iiop.port")+"/"+"JacController");
			BUtil.println(ior);
		}
		catch (Exception e) 
		{
			// Any startup failure ends the process instead of leaving a partly set up ORB running.
			System.err.println("ORB Error - "+e);
			e.printStackTrace(System.out);
			System.exit(0);
		}
	}

	/**
	 * Blocks until orb.shutdown is called from another thread.
	 */
	public void run()
	{
		BUtil.println("Jac corba server on "+address.getHostAddress()+" ready and waiting ...");
		
		//	
		// Wait for incoming requests.
		//
		orb.run();
	}
	
	public void shutdown()
	{
		try 
		{
			// Before initialize the ORB is null and shutdown does nothing.
			if (orb != null)
			{
				BUtil.println("Shutting down Jac corba server on "+address.getHostAddress()+"...");
				// Does not wait for pending requests, so it can be called while run is blocked on
				// another thread.
				orb.shutdown(false);
				try
				{
					// Errors from destroy are ignored because the ORB has already stopped.
					orb.destroy();
				}
				catch (Exception ignoredException)
				{}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setORBProperties(Properties props, InetAddress address) 
	{
		props.put("org.omg.CORBA.ORBClass", "org.openorb.CORBA.ORB");
		props.put("org.omg.CORBA.ORBSingletonClass", "com.openorb.CORBA.ORBSingleton");
		props.put("file.encoding","ISO_8859_1");
		// long reap delays (3 days) for idle connections
		props.put("openorb.server.reapCloseDelay","259200000");
		props.put("openorb.client.reapPauseDelay","259200000");
		//
		props.put("iiop.hostname", address.getHostAddress());
		// Listens on this one address only, not on all interfaces.
		props.put("iiop.listenAddress", address.getHostAddress());
		//
		props.put("iiop.port", JFramework.getCorbaPort());
		//		
		props.setProperty("ImportModule.Corbaloc", "${openorb.home}config/default.xml#CorbalocService");
		//
		try
		{
			// Prints the settings for diagnostics. A write failure is ignored because the
			// properties are already set.
			props.storeToXML(System.out, "Orb initialize properties:");
		}
		catch (Exception e)
		{}
		
	}
}
