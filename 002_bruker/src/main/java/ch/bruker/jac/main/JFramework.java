/*
 * Starts the program in one of four modes: a local process running the controller and debug GUI
 * together, a server publishing the controller over web, CORBA and RPC on its own IPv4 address, or
 * a client GUI, run as an application or as an applet, that reaches a remote node tree by RPC. All
 * state is static, so main, startup and shutdown share one controller, node tree manager and
 * periodic check per JVM, and a second startup only brings the window forward. setProgramName must
 * run before startup because it sets the jar paths and the version string printed at start.
 * shutdown stops the parts roughly in reverse of how they were built, and shutdownLater defers it.
 */
package ch.bruker.jac.main;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.bfb.BfbSerialConnection;
import ch.bruker.bfb.ComPortHandler;
import ch.bruker.bfb.FixComPortDevice;
import ch.bruker.bfb.FlexibleComPortDevice;
import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerDelegate;
import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbNodeTreeManager;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerDelegate;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.debug.gui.GUIMain;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.logic.ApplicationSupervision;
import ch.bruker.jac.logic.JacController;
import ch.bruker.jac.logic.PeriodicalCheck;
import ch.bruker.jac.server.corba.CorbaServer;
import ch.bruker.jac.server.web.WebServer;
import ch.bruker.util.BUtil;
import ch.bruker.util.rpc.RPCClient;
import ch.bruker.util.rpc.RPCServer;

import java.applet.Applet;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;

/**
 * Extends Applet so the same class can run in a browser page; the constructor, start and stop tie
 * the applet lifecycle to startup and shutdown.
 */
public final class JFramework extends Applet 
{
   private static final long serialVersionUID = -3177657456751385194L;
   
   /**
    * LOCAL and SERVER come from main's first argument, CLIENT_APPLICATION is used when no mode is
    * given, and CLIENT_APPLET is used only by the applet button.
    */
   public enum ApplicationMode
   {
      LOCAL,
      SERVER,
      CLIENT_APPLET,
      CLIENT_APPLICATION
   }
   
   /**
    * Recomputes every name-derived static: the flash path (only when path is non-empty), the jar
    * under JacUtil.JAC_JAR_FLASH_PATH, the client jar name and the version taken from the jar's
    * timestamp. Example: name "JFramework" gives "JFramework.jar" and "JFrameworkClient.jar". The
    * applet passes null as path, so the flash path is left as it is.
    */
   public static void setProgramName(String name, String path)
   {
      PROGRAM_NAME = name;
      PROGRAM_PATH = path;
      if (path != null && !path.isEmpty())
         JacUtil.setFlashPath(path);
      JAR_FILE = new File(JacUtil.JAC_JAR_FLASH_PATH + PROGRAM_NAME + ".jar");
      CLIENT_JAR_FILENAME = PROGRAM_NAME + "Client.jar";
      PROGRAM_VERSION = getJarModifiedDate();
   }
   
   /**
    * These defaults are replaced by setProgramName, which main calls first with these same values.
    */
   public static String PROGRAM_NAME = "JFramework";
   public static String PROGRAM_PATH = "distribution/jac-jac/";
   public static File JAR_FILE = new File(JacUtil.JAC_JAR_FLASH_PATH+PROGRAM_NAME+".jar"); 
   public static String CLIENT_JAR_FILENAME = PROGRAM_NAME+"Client.jar";
   public static final String SERVER_NAME = "JacServer";
   public static final String CORBA_SERVER_NAME = "JacController";
   /**
    * Replaced by the jar's formatted modification time once setProgramName runs.
    */
   public static String PROGRAM_VERSION = "0.0.0";
   
   /**
    * Fixed build-time switches; none of them is read within this class.
    */
   public static final boolean IS_SIMULATED = false;
   public static final boolean IS_SIMULATED_BY_READER = false;
   public static final boolean IS_HEAPDUMPING_ENABLED = false;
   public static final long HEAPDUMPING_INTERVAL = 86400;

   /**
    * File.lastModified returns 0 for a missing jar rather than throwing, so the "0.1.0" fallback
    * applies only when formatting throws.
    */
   private static String getJarModifiedDate()
   {
      try
      {
         return BUtil.getFormattedTime(JAR_FILE.lastModified());
      }
      catch (Exception e)
      {
         return "0.1.0";
      }
   }
   
   /**
    * Defaults to client application, so getApplicationMode has a value before startup runs.
    */
   private static ApplicationMode applicationMode = ApplicationMode.CLIENT_APPLICATION;
   /**
    * Set at the end of startup and cleared by shutdown; guards against a second startup in the
    * same JVM.
    */
   private static boolean running = false;
   private static JacController jacController;
   private static BfbNodeTreeManagerIfc nodeTreeManager;
   private static PeriodicalCheck periodicalCheck;
   private static BfbNodeTreeEventHandlerIfc debugGuiNodeTreeEventHandler;
   /**
    * For the client: a space-separated host list read from the client jar in application mode, or
    * the applet's code base host in applet mode.
    */
   protected static String serverAddress;
   /**
    * Shared by the RPC server in server mode and the RPC client when it connects.
    */
   private static int rpcPortNumber = 8080;
   /**
    * Kept as a string because main copies it straight from the CorbaPort argument; it is only
    * handed out through getCorbaPort.
    */
   private static String corbaPortNumber = "5500";
   public static String getCorbaPort()
   {
      return corbaPortNumber;
   }
   
   /**
    * Created for every mode, so shutdown can call them unconditionally even if they were never
    * started.
    */
   private static WebServer webServer = new WebServer();
   private static CorbaServer corbaServer = new CorbaServer();
   public static final RPCClient rpcClient = new RPCClient();
   public static final RPCServer rpcServer = new RPCServer();

   /**
    * Argument forms: no arguments, or MainController as the first, start a client; "server" or
    * "local" as the first, followed by optional "MainController <class>" and "CorbaPort <port>"
    * pairs, start that mode; any other first argument prints help. Example: "server MainController
    * a.B CorbaPort 5600" sets class a.B and port "5600".
    */
   public static void main(String[] argumentList)
   {
      setProgramName(PROGRAM_NAME, PROGRAM_PATH);
      if (argumentList.length == 0 || argumentList[0].equals(MAINCONTROLLER_CLASS_ARGUMENT))
      {
         startup(ApplicationMode.CLIENT_APPLICATION, null);
      }
      else
      {
         String applicationMode = argumentList[0];
         String mainControllerClass = null;
         for (int i = 1; i < argumentList.length; i++)
         {
            // The bounds check ignores a flag given as the last argument with no value, and ++i
            // skips the value just consumed.
            if (argumentList[i].equals(MAINCONTROLLER_CLASS_ARGUMENT) && i + 1 < argumentList.length)
            {
               mainControllerClass = argumentList[++i];
            }
            else if (argumentList[i].equals(CORBA_PORT_ARGUMENT) && i + 1 < argumentList.length)
            {
               corbaPortNumber = argumentList[++i];
            }
         }
   
         if (applicationMode.equals("server"))
         {
            startup(ApplicationMode.SERVER, mainControllerClass);
         }
         else if (applicationMode.equals("local"))
         {
            startup(ApplicationMode.LOCAL, mainControllerClass);
         }
         else
         {
            printHelp();
         }
      }
   }

   private static void printHelp()
   {
      BUtil.println();
      BUtil.println("Usage of "+PROGRAM_NAME);
      // Underline length matches the heading, since "Usage of " is nine characters.
      for (int i=0; i<PROGRAM_NAME.length()+9; i++)
         BUtil.print("-");
      BUtil.println();
      BUtil.println("Local application with logic and GUI:");
      if (PROGRAM_NAME == "JFramework")
         BUtil.println(" > java "+PROGRAM_NAME+" local");
      else
         BUtil.println(" > java "+PROGRAM_NAME+" local maincotrollerclass");
      BUtil.println();
      BUtil.println("Local application with logic, providing web service:");
      if (PROGRAM_NAME == "JFramework")
         BUtil.println(" > java "+PROGRAM_NAME+" server");
      else
         BUtil.println(" > java "+PROGRAM_NAME+" server maincotrollerclass");
      BUtil.println();
      BUtil.println("Remote application with GUI, using web service:");
      BUtil.println(" > java "+PROGRAM_NAME);
      BUtil.println();
   }

   /**
    * Each branch builds in dependency order: configuration, then the node tree manager, then the
    * controller and periodic check that use both, then persisted parameters, and only then the GUI
    * or network endpoints. Called again while running, it prints a note and raises the main window
    * instead.
    */
   protected static void startup(ApplicationMode applicationMode, String mainControllerClass)
   {
      if (running)
      {
         BUtil.println("already running");
         GUIMain.bringMainFrameToFront();
      }
      else
      {
         ApplicationSupervision.registerThread(Thread.currentThread());
         BUtil.println(PROGRAM_NAME+" "+PROGRAM_VERSION);
         JFramework.applicationMode = applicationMode;
         if (applicationMode == ApplicationMode.LOCAL)
         {
            BUtil.println("starting as local application");
            JacUtil.createPaths();
            BfbSerialConnection.install();
            GUIMain.startup();

            Authentication authentication = new Authentication();
            Configuration configuration = new Configuration(authentication);
            nodeTreeManager = new BfbNodeTreeManager(configuration);

            jacController = new JacController(configuration, nodeTreeManager, mainControllerClass);
            periodicalCheck = new PeriodicalCheck(configuration, nodeTreeManager, jacController, null);
            configuration.loadPersistentParameterValues();

            GUIMain.setBfbNodeTreeManager(nodeTreeManager);
            GUIMain.mainFrame.initialize();

            // Registration comes after mainFrame.initialize because the handler is taken from the
            // frame's main panel.
            nodeTreeManager.registerListener(GUIMain.mainFrame.getMainPanel().getDebugGuiNodeTreeEventHandler());
            jacController.startUp(configuration);
            // The advertiser id is read from the controller's firmware name space after startUp
            // has run.
            periodicalCheck.setSpecificDeviceAdvertiserServiceId(jacController.getFirmwareNameSpace().getMulticastSpecificId());
            configuration.parameterSetChanged();
            configuration.parameterSetChanged();
         }
         else if (applicationMode == ApplicationMode.SERVER)
         {
            BUtil.println("starting as server");
            JacUtil.createPaths();
            BfbSerialConnection.install();

            Authentication authentication = new Authentication();
            Configuration configuration = new Configuration(authentication);
            // Resolved before anything network-facing; a null address skips the servers, the
            // controller start and the root device.
            InetAddress address = getOwnIPAddress();

            nodeTreeManager = new BfbNodeTreeManager(configuration);
    
            jacController = new JacController(configuration, nodeTreeManager, mainControllerClass);
            // Unlike local mode, the periodic check receives the server's own address.
            periodicalCheck = new PeriodicalCheck(configuration, nodeTreeManager, jacController, address);
            ApplicationSupervision applicationSupervision = new ApplicationSupervision();
            applicationSupervision.start();
            configuration.loadPersistentParameterValues();

            try
            {
               if (address != null)
               {
                  BUtil.println("starting web server");
                  webServer.startup(address, configuration, applicationSupervision);
                  BUtil.println("initializing corba server");
                  corbaServer.initialize(address, configuration);
                  BUtil.println("starting RPC server");
                  rpcServer.startup(address, rpcPortNumber);
                  // The node tree manager is published over RPC, and a delegate built on the same
                  // RPC server is registered as a node tree listener.
                  rpcServer.registerService(nodeTreeManager);
                  debugGuiNodeTreeEventHandler = new BfbNodeTreeEventHandlerDelegate(rpcServer);
                  nodeTreeManager.registerListener(debugGuiNodeTreeEventHandler);

                  jacController.startUp(configuration);
                  periodicalCheck.setSpecificDeviceAdvertiserServiceId(jacController.getFirmwareNameSpace().getMulticastSpecificId());
                  configuration.parameterSetChanged();
                  
                  // On Windows the root device is bound to the fixed port COM12; elsewhere a
                  // flexible device is taken from the handler's JACHUBS devices.
                  if (BUtil.isWindows)
                  {
                     AbstractComportDevice device = new FixComPortDevice("COM12");
                     nodeTreeManager.initRootDevice(device);
                  }
                  else
                  {
                     AbstractComportDevice device = new FlexibleComPortDevice(ComPortHandler.Devices.JACHUBS);
                     nodeTreeManager.initRootDevice(device);
                  }

                  // Run last, after the controller, RPC server and root device are set up.
                  corbaServer.run();
               }
               else
               {
                  BUtil.println("no network found to start servers");
               }
            }
            catch(Exception e)
            {
               // A failure here is only printed; running still becomes true below.
               e.printStackTrace();
            }            
         }
         else if (applicationMode == ApplicationMode.CLIENT_APPLET || applicationMode == ApplicationMode.CLIENT_APPLICATION)
         {
            if (applicationMode == ApplicationMode.CLIENT_APPLET)
            {
               BUtil.println("starting as client applet");
            }
            else
            {
               BUtil.println("starting as client application");
               try
               {
                  // extractLineFromClientFile catches its own errors and returns null, so a
                  // missing jar or entry leaves serverAddress null.
                  serverAddress = extractLineFromClientFile("serveraddress.txt");
                  BUtil.println("Potential server addresses: "+serverAddress);
               }
               catch(Exception e)
               {
               }
            }

            BfbNodeTreeManagerIfc bfbNodeTreeManager = null;
            GUIMain.startup();
            boolean connected = false;
            if (serverAddress != null)
            {
                try
                {
                    // Addresses are tried in order and the first successful connect wins; for
                    // "hostA hostB", hostB is tried only if connecting to hostA throws.
                    String addresses[] = serverAddress.split(" ");
                    for (String address : addresses)
                    {
                       BUtil.println("trying to connect to remote machine "+address+" ...");
                       try
                       {
                          rpcClient.connect(address, rpcPortNumber);
                          connected = true;
                          break;
                       }
                       catch(Exception e)
                       {
                          BUtil.println("connecting to remote machine "+address+" failed.");
                       }
                    }
                    if (connected)
                    {
                       BUtil.println("connecting to remote machine succeeded.");
                       bfbNodeTreeManager = new BfbNodeTreeManagerDelegate(rpcClient);
                       rpcClient.registerEventHandler(GUIMain.mainFrame.getMainPanel().getDebugGuiNodeTreeEventHandler());
                    }
                    else
                    {
                       BUtil.println("No connection to remote machine could be established");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
               BUtil.println("cannot connect to remote machine, server address unknown");
            }
            // Without a connection the GUI still starts, with a null node tree manager.
            GUIMain.setBfbNodeTreeManager(bfbNodeTreeManager);
            GUIMain.mainFrame.initialize();
         }
        
         // Set in every mode, even when a server or connection failed.
         running = true;
      }
   }
   
   /**
    * Collects non-loopback, non-link-local IPv4 addresses from eth0, then eth1 if eth0 gave none,
    * then the interface holding the local host address. Addresses that also belong to a
    * sub-interface of eth0 or eth1 are removed. Exceptions are printed and whatever was collected
    * so far is used; an empty list yields null.
    */
   private static InetAddress getOwnIPAddress()
   {
      Vector<InetAddress> addressList = new Vector<InetAddress>();
      try
      {
         NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
         Enumeration<InetAddress> addressEnumeration;
         // a missing interface must not skip the fallbacks below
         if (networkInterface != null)
         {
            addressEnumeration = networkInterface.getInetAddresses();
            while (addressEnumeration.hasMoreElements()) 
            {
               InetAddress address = addressEnumeration.nextElement();
               if ( !address.isLoopbackAddress() && 
                    !address.isLinkLocalAddress() && 
                     address instanceof Inet4Address)
               {
                  addressList.add(address);
               }
            }
            for (NetworkInterface ifc : Collections.list(networkInterface.getSubInterfaces()))
            {
               addressList.removeAll(Collections.list(ifc.getInetAddresses()));
            }
         }
         if (addressList.isEmpty())
         {
            networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface != null)
            {
               addressEnumeration = networkInterface.getInetAddresses();
               while (addressEnumeration.hasMoreElements()) 
               {
                  InetAddress address = addressEnumeration.nextElement();
                  if ( !address.isLoopbackAddress() && 
                       !address.isLinkLocalAddress() && 
                        address instanceof Inet4Address)
                  {
                     addressList.add(address);
                  }
               }
               for (NetworkInterface ifc : Collections.list(networkInterface.getSubInterfaces()))
               {
                  addressList.removeAll(Collections.list(ifc.getInetAddresses()));
               }
            }
         }
         
         if (addressList.isEmpty())
         {
            networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            addressEnumeration = networkInterface.getInetAddresses();
            BUtil.println("JFramework.getOwnIPAddress(): using interface "+networkInterface.getName());
            while (addressEnumeration.hasMoreElements()) 
            {
               InetAddress address = addressEnumeration.nextElement();
               if ( !address.isLoopbackAddress() && 
                    !address.isLinkLocalAddress() && 
                     address instanceof Inet4Address)
               {
                  addressList.add(address);
               }
            }
         }
      }
      catch (Exception e) 
      {
         e.printStackTrace();
      }
      // Only the first qualifying address, in the interface's enumeration order, is returned.
      return addressList.isEmpty()? null: addressList.get(0);
   }

   public static ApplicationMode getApplicationMode()
   {
      return applicationMode;
   }

   /**
    * Returns at once and runs shutdown on a new thread after a one-second pause; an interrupted
    * sleep still proceeds to shutdown.
    */
   public static void shutdownLater()
   {
      new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               Thread.sleep(1000);
            }
            catch (Exception e)
            {
            
            }
            JFramework.shutdown();
         }
      }.start();
   }
   
   /**
    * Supervision is told first, then the GUI, periodic check, controller and node tree stop, then
    * the network endpoints, with periodicalCheck.shutdownComplete last. Null checks cover modes in
    * which a part was never created. Any exception ends the JVM with status 0 instead of finishing
    * the sequence.
    */
   public static void shutdown()
   {
      BUtil.println("shutting down");
      try
      {         
         ApplicationSupervision.shutdownRequested();
         if (GUIMain.isRunning())
         {
            BUtil.println("shutting down GUI");
            GUIMain.shutdown();
         }
         if (periodicalCheck != null)
            periodicalCheck.shutdown();
         if (jacController != null)
            jacController.shutDown();
         if (nodeTreeManager != null)
            nodeTreeManager.stopAndShutdown();
         corbaServer.shutdown();
         rpcServer.shutdown();
         webServer.shutdown();
         rpcClient.disconnect();
         if (periodicalCheck != null)
            periodicalCheck.shutdownComplete();
      }
      catch(Exception e)
      {
         System.exit(0);
      }
      running = false;
      BUtil.println("shutdown done");
   }
   
   /**
    * Sized in start to fill the whole applet area; clicking it starts the client.
    */
   private JButton startButton = new JButton("Start Applet");
      
   public JFramework()
   {
      startButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            // Uses the host the applet was loaded from; an empty host falls back to this machine's
            // own IPv4 address, or null if none is found.
            serverAddress = getCodeBase().getHost();
            if (serverAddress.equals(""))
            {
               InetAddress ownAddress = getOwnIPAddress();
               serverAddress = ownAddress != null ? ownAddress.getHostAddress() : null;
            }
            // A null path keeps the current flash path while the jar names and version are
            // recomputed.
            setProgramName(PROGRAM_NAME, null);
            startup(ApplicationMode.CLIENT_APPLET, null);
         }
      });
      add(startButton);
   }
   
   @Override
   public void start()
   {
      startButton.setBounds(0, 0, getWidth(), getHeight());
   }

   /**
    * Stopping the applet shuts down the whole framework.
    */
   @Override
   public void stop()
   {
      shutdown();
   }

   /**
    * Copies one entry of the program jar to targetFilename, only when the target does not exist
    * yet, so existing files are never overwritten. The entry is read into a buffer sized by its
    * recorded uncompressed size, then written in one call. A missing entry throws, and the streams
    * and the zip are closed on every path.
    */
   public static void installFile(String sourceFilename, String targetFilename) throws Exception
   {
      File targetFile = new File(targetFilename);
      if (targetFile.exists())
         return;
      
      BUtil.println("installing file '"+targetFilename+"'");
      ZipFile zipFile = new ZipFile(JAR_FILE);
      try
      {
      ZipEntry zipEntry = zipFile.getEntry(sourceFilename);
      if (zipEntry == null)
      {
         throw new Exception("file not found: "+sourceFilename);
      }
      else
      {
         InputStream inputStream = zipFile.getInputStream(zipEntry);
         FileOutputStream outputStream = new FileOutputStream(targetFile);
         try
         {
            int c;
            int length = (int)zipEntry.getSize();
            byte[]data = new byte[length];
            int i=0;
            while ((c = inputStream.read()) != -1)
            {
               data[i++] = (byte)c;
            }
            outputStream.write(data);
            BUtil.println("file '"+targetFilename+"' installed");
         }
         finally
         {
            BUtil.closeIgnoringExceptions(inputStream);
            BUtil.closeIgnoringExceptions(outputStream);
         }
      }
      }
      finally
      {
         zipFile.close();
      }
   }
   
   /**
    * Returns the first line of an entry in the client jar, opened by relative name from the
    * working directory. The result is null if the jar, the entry or the line is missing; errors
    * are printed, never thrown.
    */
   public static String extractLineFromClientFile(String sourceFilename)
   {
      String line = null;
      InputStream inputStream = null;
      BufferedReader in = null;
      ZipFile zipFile = null;
      BUtil.println("extracting file '"+sourceFilename+"'");
      try
      {
         zipFile = new ZipFile(CLIENT_JAR_FILENAME);
         ZipEntry zipEntry = zipFile.getEntry(sourceFilename);
         if (zipEntry == null)
         {
            throw new Exception("file not found: "+sourceFilename);
         }
         else
         {
            inputStream = zipFile.getInputStream(zipEntry);
            in = new BufferedReader(new InputStreamReader(inputStream));
            line = in.readLine();
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         BUtil.closeIgnoringExceptions(inputStream);
         BUtil.closeIgnoringExceptions(in);
         BUtil.closeIgnoringExceptions(zipFile);
      }
      return line;
   }
   
   /**
    * main matches these flag names exactly, case-sensitively.
    */
   public static final String MAINCONTROLLER_CLASS_ARGUMENT = "MainController";
   public static final String CORBA_PORT_ARGUMENT = "CorbaPort";
}
