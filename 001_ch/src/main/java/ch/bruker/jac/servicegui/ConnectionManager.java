package ch.bruker.jac.servicegui;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacIoError;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.servicegui.data.SystemLog;
import ch.bruker.jac.servicegui.net.DeviceDiscoverer;
import ch.bruker.jac.servicegui.net.SubnetScanner;
import ch.bruker.jac.servicegui.status.JacControlConnection;
import ch.bruker.jac.servicegui.transfer.NullTransferrer;
import ch.bruker.jac.servicegui.transfer.ScpTransferrer;
import ch.bruker.jac.servicegui.transfer.Transferrer;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.Bis;
import ch.bruker.util.FixedSizeMap;
import ch.bruker.util.HeadlessInfoWindow;
import ch.bruker.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.omg.CORBA.TRANSIENT;

/**
 * <p>
 * This class handles the SSH/SCP and JAC connection to the actual system.
 * </p>
 * 
 */
public class ConnectionManager
{

	private static final File REMOTE_SYS_MSG_LOG_FILE = new File("/var/log/jac/jac.log");
	private static final String SYS_MSG_LOG_FILE_NAME = "SystemMessages.log";
	private static final String REMOTE_USBFLASH_PATH = "/media/jacUsb/log";
	private static final String REMOTE_RAM_PATH = "/tmp/jac/app/livelog";
	private static final String DATA_FOLDER_NAME = "system_logs";
	private static final String TIME_REFS_FILE_NAME = "time_refs.bin";
	
	private static final String LIVE_DATA_FILE1_NAME = "Live1.bin";
	private static final String LIVE_DATA_FILE2_NAME = "Live2.bin";
	private static final String CURRENT_HEADER_FILE_NAME = "Current.xml";
	private static final String CURRENT_DATA_FILE_NAME = "Current.bin";

	private final Transferrer fileTransferrer;
	private final ConnectedSystem connectedSystem;
	
	private final File dataFolder;
	
	private final List<LogFileListener> logFileListeners = new Vector<LogFileListener>();
	private String remotePath;
	private final boolean isStandalone;
	
	/**
	 * Cache of decoded logs keyed by zip file, sized 2.
	 */
	private FixedSizeMap<File, SystemLog> unzippedBuffer = new FixedSizeMap<File, SystemLog>(2);
	private List<File> zipFiles;


	// JAC
	private JacControl jacControl;
	private JacControlConnection jacControlConnection;
	private int controlConnectionKey;
	private String currentlyLoggedInUser = "";
	

	/**
	 * Creates the connection manager.
	 * @param connectedSystem The system we are connecting to
	 * @param homeFolder The folder in which the system (a sub folder will be created for the hardware id)
	 */
	public ConnectionManager(ConnectedSystem connectedSystem, File homeFolder)
	{
		fileTransferrer = new ScpTransferrer();
		
		this.connectedSystem = connectedSystem;
		isStandalone = false;
		
		// initiallyConnectToSystem uses fileTransferrer and connectedSystem, so both must be set
		// before this call.
		String hardwareId = initiallyConnectToSystem();
		
		File workingFolder = new File(homeFolder, SGUtils.stringToValidFilename(hardwareId));
		dataFolder = new File(workingFolder, DATA_FOLDER_NAME);
		
		if (!dataFolder.exists())
		{
			dataFolder.mkdirs();
		}
	}
	
	/**
	 * Creates a standalone connection manager
	 * @param suggestedDataFolder Suggested data folder. Works with the supplied folder or works with a 
	 * sub folder "system_logs" in the supplied folder
	 */
	public ConnectionManager(File suggestedDataFolder)
	{
		dataFolder = getDataFolder(suggestedDataFolder);
		
		// This check resolves the same folder as getDataFolder, so dataFolder exists past this
		// point.
		if (!isValidDataFolder(suggestedDataFolder)) throw new IllegalArgumentException("Invalid data folder");
		
		fileTransferrer = new NullTransferrer(dataFolder);
		
		connectedSystem = null;
		
		isStandalone = true;
	}
	

	/**
	 * Returns true if the given suggested folder is a valid data folder for a standalone connection manager.
	 * @param suggestedFolder The folder
	 * @return For details, see {@link #ConnectionManager(File)}
	 */
	public static boolean isValidDataFolder(File suggestedFolder)
	{
		return getDataFolder(suggestedFolder).exists();
	}
	
	
	private static File getDataFolder(File suggestedFolder)
	{
		// Accepts either the parent or the system_logs folder itself, so both "X" and
		// "X/system_logs" resolve to "X/system_logs".
		if (suggestedFolder.getName().equals(ConnectionManager.DATA_FOLDER_NAME))
		{
			suggestedFolder = suggestedFolder.getParentFile();
		}
		File dataFolder = new File(suggestedFolder, ConnectionManager.DATA_FOLDER_NAME);
		return dataFolder;
	}
	
	
	public File getWorkingFolder()
	{
		// The working folder is the parent of system_logs. In the connected case it is the
		// per-hardware folder.
		return dataFolder.getParentFile();
	}
	
	
	/**
	 * Registers a LogFile Listener, who is informed of all changes in the log file list
	 */
	public synchronized void registerLogFileListener(LogFileListener logFileListener)
	{
		logFileListeners.add(logFileListener);
		// A new listener gets the current list immediately.
		updateZipFileListAndInformListeners();
	}

	
	private void updateZipFileListAndInformListeners()
	{
		// Only files passing SystemLogFilter are listed. Sorting by File order sorts by name, and
		// the time lookups assume that matches time order.
		zipFiles = Arrays.asList(dataFolder.listFiles(new ParameterLogger.SystemLogFilter()));
		Collections.sort(zipFiles);
		
		// Listeners get their own copy, so they cannot change zipFiles.
		ArrayList<File> defensiveCopy = new ArrayList<File>(zipFiles);
		for (LogFileListener logFileListener : logFileListeners)
		{
			logFileListener.listOfLogfilesChanged(defensiveCopy);
		}
	}
	
	public interface LogFileListener
	{
		void listOfLogfilesChanged(List<File> curListOfLogfiles);
	}
	
	/**
	 * This class works as an Identifier for a Device.
	 */
	public static class ConnectedSystem
	{
		public final InetAddress address;
		public final SystemType systemType;
		
		public ConnectedSystem(InetAddress address, SystemType systemType)
		{
			this.address = address;
			this.systemType = systemType;
		}
		
		@Override
		public String toString()
		{
			return systemType.toString() + "  (" + address.getHostAddress() + ")";
		}
	}
	
	
	/**
	 * checkState reads this parameter only as a liveness probe.
	 */
	public static final String DUMMY_PARAM_ID = "JAC_SUPPLY_VOLTAGE";
	public static final String CORBA_SERVER_NAME = "JacController";
	/**
	 * This CORBA endpoint is used both by the scan and by connectToSystem.
	 */
	public static final int CORBA_SERVER_PORT = 5500;
	
	/**
	 * Collects and discovers all systems in the hardcoded subnet.
	 * @param systemTypeToFilter If specified, shows only systems with this system type
	 * @param forceIPAddress If specified, only the system with this IP address is scanned
	 * @return The list of all JAC enabled devices found in the network
	 */
	public static List<ConnectedSystem> scanForConnectedSystems(
			final SystemType systemTypeToFilter, InetAddress forceIPAddress)
	{
		final String ID_XML_PAGE = "BrukerDeviceId.xml";
		final String SUBNET_PREFIX = "203.0.113";
		final int TIMEOUT = 1000;
		HeadlessInfoWindow.showHeadlessInfoWindow("Scanning...", "Scanning for connected systems...");
	
		// This is a Vector because the worker threads add to it concurrently.
		final List<ConnectedSystem> connectedSystems = new Vector<ConnectedSystem>();
		
		long startTime = System.currentTimeMillis();
		// Collect all IP Adresses in the specified subnet
		List<InetAddress> ipAddresses = new Vector<InetAddress>();
		if (forceIPAddress != null)
		{
			SGUtils.println("Scanning for a connected system at an explicitly specified IP address: " + forceIPAddress);
			ipAddresses.add(forceIPAddress);
		}
		// A forced address skips discovery and scanning entirely, because the list is then
		// non-empty.
		if (ipAddresses.isEmpty())
		{
			// New way of detecting devices via multicast
			SGUtils.println("Discover all JAC devices...");
			ipAddresses.addAll(DeviceDiscoverer.discoverDevices(JacUtil.MULTICAST_IDENTIFIER_ALL_JAC_DEVICES, SUBNET_PREFIX));
			SGUtils.println("Discovered devices: " + ipAddresses + ", in " +
				(System.currentTimeMillis() - startTime) + "ms");
		}
		
		// The second fallback probes all 256 hosts of the local interface in that subnet. Static
		// and legacy addresses are the last resort.
		if (ipAddresses.isEmpty())
		{
			// Older way of detecting devices via dispatching 256
			SGUtils.println("No devices discovered on " + SUBNET_PREFIX + "... (discovery may be blocked by firewall)");
			InterfaceAddress ifc = SubnetScanner.getNetworkInterface(SUBNET_PREFIX);
			if (ifc != null)
			{
				SGUtils.println("Scanning subnet " + ifc.getAddress());
				try
				{
					ipAddresses.addAll(SubnetScanner.scanSubnet256(ifc));
				}
				catch (IllegalArgumentException iae)
				{
					SGUtils.println("Scanning error: " + iae);
				}
			}
			
			if (ipAddresses.isEmpty())
			{
				// Either the network scanner fails completely or no devices found
				SGUtils.println("Warning: No devices found by scanning, trying static default addresses");
				ipAddresses.addAll(SystemType.getStaticIPAddresses());
				ipAddresses.addAll(SystemType.getLegacyIPAddresses());
			}
		}
	
		// Setup a new threadpool which polls the collected IP adresses
		int nThreads = ipAddresses.size();
		// There is one thread per address and the queue is as large as the list, so every probe
		// starts at once and execute never rejects. ArrayBlockingQueue and ThreadPoolExecutor both
		// reject a size of zero, so this relies on the steps above leaving at least one address.
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(ipAddresses.size());
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(nThreads, nThreads, 1L,
			TimeUnit.SECONDS, queue);
		
		for (final InetAddress ipAddress : ipAddresses)
		{
			threadPool.execute(new Runnable()
			{
				@Override
				public void run()
				{
					JacControlConnection tc = null;
					long time = System.currentTimeMillis();
					// A failure for one address is only logged, so one bad host does not stop the
					// others. The finally block always releases the probe connection.
					try
					{
						// Check if resource is a Bruker Device
						String identifier = "http://" + ipAddress.getHostAddress() + "/" + ID_XML_PAGE; 
						// A cheap HTTP probe with a 1000 ms timeout filters out hosts that are not
						// devices before the slower CORBA connect.
						if (!Utils.urlExists(identifier, TIMEOUT)) return;
						
						// Open a connection to the Bruker Device with the supplied JacControlConnection class
						long time2 = System.currentTimeMillis();
						tc = new JacControlConnection(ipAddress.getHostAddress(), CORBA_SERVER_NAME, CORBA_SERVER_PORT);
						JacControl jacControl = tc.connect();
						SGUtils.println("Opening CORBA connection to: " + ipAddress + " took: " + 
							(System.currentTimeMillis() - time2) + "ms");
						
						/*
						 * Creates a new connectedSystem object with address and system type.
						 */
						String bisParam = jacControl.getParameters(new String[] { "APPLICATION_BIS" })[0].value.StringVal();
						
						Bis bis = new Bis(bisParam.getBytes());
						
						// The system type ID is the first integer entry of the first "Type" group
						// in the BIS parameter.
						Bis.Group typeGroup = (Bis.Group) bis.getGroupList("Type").get(0);
						int type = typeGroup.getIntegerEntry(0);
						SystemType systemType = SystemType.getByID(type);
						
						// A null filter accepts every system type.
						if (systemTypeToFilter == null || systemType.equals(systemTypeToFilter))
						{

							connectedSystems.add(new ConnectedSystem(ipAddress, systemType));
						}
					}
					catch (Exception e)
					{
						// something wrong with the JAC interface or just no JAC
						SGUtils.println(e.getMessage());
					}
					finally
					{
						SGUtils.println("Scanning for " + ipAddress + " took: " + 
							(System.currentTimeMillis() - time) + "ms");
						if (tc != null)
						{
							tc.disconnect();
						}
					}
				}
			});
		}
		
		threadPool.shutdown();
		try
		{
			// Waits at most 10 seconds. Probes still running after that can add to
			// connectedSystems after it has been returned.
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag. The systems found so far are still returned.
			Thread.currentThread().interrupt();
		}
		
		HeadlessInfoWindow.disposeHeadlessInfoWindow();
		return connectedSystems;
	
	}
	


	// GUI class useCases
	
	/**
	 * The hardwareID is used to create a folder for each hardware system with the SystemID as its Name.
	 * @return The hardwareID, derived from Bruker Information System. Null if something wrong.
	 */
	public synchronized String initiallyConnectToSystem()
	{
		HeadlessInfoWindow.showHeadlessInfoWindow("Connecting...", "Connecting to system...");
		boolean success = connectToSystem();
		if (!success)
		{
			SGUtils.println("Warning: Initially connecting to system was not successful.");
			HeadlessInfoWindow.disposeHeadlessInfoWindow();
			// remotePath is left unset here, so remote listing needs a successful initial connect.
			return null;
		}
		
		String hardwareId = null;
		try
		{
			String bisParam = jacControl.getParameters(new String[] { "APPLICATION_BIS" })[0].value.StringVal();
			Bis bis = new Bis(bisParam.getBytes());
			// The hardware ID is productID_serialNumber. getSystemHardwareId later rebuilds it
			// from the first two underscore-separated parts of the working folder name.
			hardwareId = bis.productionGroup.getProductID() + "_" + bis.productionGroup.getSerialNumber();
		}
		catch (JacParamNotAvailable e)
		{
			// On this path hardwareId stays null, and the string concatenation below then puts the
			// segment "null" into remotePath.
			e.printStackTrace();
		}
		
		// Example remote path: /media/jacUsb/log/hardwareId/system_logs
		remotePath = REMOTE_USBFLASH_PATH + "/" +
							hardwareId + "/" +
							DATA_FOLDER_NAME;

		
		SGUtils.println("Successfully initially connected to system: " + hardwareId);
		HeadlessInfoWindow.disposeHeadlessInfoWindow();
		return hardwareId;
	}
	
	
	/**
	 * Tries to connect to the system. Sets up the SCP connection and, if that succeeds, the CORBA-interface,
	 * which is stored in jacControl.
	 * @return true if both connections are established.
	 */
	public synchronized boolean connectToSystem()
	{		
		// Set up the SCP-connection
		boolean connected = fileTransferrer.connect(connectedSystem.address.getHostAddress(), 22, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
		// CORBA is only attempted once the SCP connection is up.
		if (!connected) return false;
		
		// Try to set up the CORBA-connection
		jacControlConnection = new JacControlConnection(
				connectedSystem.address.getHostAddress(), CORBA_SERVER_NAME, CORBA_SERVER_PORT);
		
		// Creates a new JacController with the CORBA-interface of the device.
		try
		{
			jacControl = jacControlConnection.connect();
		}
		catch (Exception e)
		{
			// Any exception from connect counts as no connection.
			jacControl = null;
		}
		
		// If it was unable to connect, make sure the CORBA-connection is released
		if (jacControl == null)
		{
			jacControlConnection.disconnect();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Logs the user out if necessary, sets the jacController instance to null
	 * and releases the scp connection and corba connection.
	 */
	public synchronized void disconnectFromSystem()
	{
		// Log out if user is logged in
		if (!currentlyLoggedInUser.isEmpty()) logout();
		
		if (fileTransferrer != null)
		{
			fileTransferrer.disconnect();
		}
		
		// A null jacControl is what getControlConnection and checkState treat as disconnected.
		jacControl = null;
		if (jacControlConnection != null) jacControlConnection.disconnect();
	}
	

	/**
	 * Returns the system ID (fix identifier of the system), taken from the first two
	 * underscore separated parts of the working folder name.
	 * @return The combined SystemID or "UnknownSystem"
	 */
	public synchronized String getSystemHardwareId()
	{
		// A folder named "A_42" or "A_42_x" gives "A_42". A name without an underscore gives
		// "UnknownSystem".
		String[] parts = getWorkingFolder().getName().split("_");		
		return (parts.length > 1) ? (parts[0] + "_" + parts[1]) : "UnknownSystem";
	}
	
	/**
	 * @return The CORBA interface. If not null, we are currently connected to the host.
	 */
	public JacControl getControlConnection()
	{
		return jacControl;
	}
	
	/**
	 * Logs the user into the JAC system. This is also done if we are in standalone mode (all the simulated permissions there).
	 * @param userName entered username
	 * @param password password to this username
	 * @param userLevel Requested user level to login
	 * @return the successful login or not
	 * @throws JacIoError
	 */
	public synchronized boolean login(String userName, String password, JacPublicDefinitions.UserLevel userLevel) throws JacIoError
	{
		boolean success = false;
		if (isStandalone)
		{
			// Standalone mode checks credentials locally instead of asking the server.
			success = standaloneAuthentication(userName, password, userLevel);
			if (success) currentlyLoggedInUser = userName;
		}
		else if (jacControl == null)
		{
			success = false;
		}
		else
		{
			// A JacIoError from the server propagates, leaving the user name and key unchanged.
			controlConnectionKey = jacControl.login(userName, password, userLevel.value);
			currentlyLoggedInUser = userName;
			success = true;
		}
		SGUtils.println("Login of user " + userName + (success ? " successful" : " failed"));
		return success;
	}
	 
	/**
	 * Logs the user out of the system. This is also done if we are in standalone mode (just clears the current user name)
	 * @return successful logout or not
	 */
	public synchronized boolean logout()
	{
		String error = null;
		if (isStandalone)
		{
			error = null;
		}
		else if (jacControl == null)
		{
			error = "No connection";
		}
		else
		{
			try
			{
				jacControl.logout(controlConnectionKey, currentlyLoggedInUser);
				error = null;
			}
			catch (JacIoError e)
			{
				error = e.statement;
			}
			catch (TRANSIENT t)
			{
				error = t.toString();
			}
		}
		// User name and key are cleared whether or not the remote logout succeeded.
		SGUtils.println("Logout of user " + currentlyLoggedInUser + (error == null ? " successful" : " failed: " + error));
		currentlyLoggedInUser = "";
		controlConnectionKey = 0;
		
		if (error == null) return true;
		else return false;
	}
	
	private static boolean standaloneAuthentication(String userName, String password, JacPublicDefinitions.UserLevel userLevel)
	{
		// Only SERVICE and DEVELOPER can log in standalone, and only with a non-empty user name.
		// Every other level is refused.
		switch (userLevel) {
		case SERVICE:
			if (!userName.isEmpty() && password.equals("SERVICE_PASSWORD_PLACEHOLDER"))
				return true;
			break;
		case DEVELOPER:
			if (!userName.isEmpty() && password.equals("DEVELOPER_PASSWORD_PLACEHOLDER"))
				return true;
			break;
		default:
			break;
		}
		return false;
	}
	


	/**
	 * When a user is logged in, this key is provide by the system. The key is
	 * needed for further parameter requests
	 * @return controlConnection Key
	 */
	public int getControlConnectionKey()
	{
		return controlConnectionKey;
	}
	


	// SSH/SCP File Operations

	/**
	 * Queries the remote machine and returns a list of available log files. The resources are not collected, only the file names are returned.
	 * 
	 * @return The list of remote files or null if the connection broke down.
	 */
	public synchronized String[] getListOfRemoteLogfiles()
	{
		// Returns null when the connection is down. Names are sorted so the last one is the
		// latest.
		String[] toReturn = fileTransferrer.listFiles(remotePath + "/*" + ".zip");
		
		if (toReturn != null) Arrays.sort(toReturn);
		
		return toReturn;
	}




	
	/**
	 * Transfers a range of log files from the remote machine to the local machine into the
	 * appropriate folder.
	 * 
	 * @param from
	 *            start of the time range to be transferred
	 * @param to
	 *            end of the time range to be transferred
	 *            Passing in -1 as both arguments will transfer the latest remote log file.
	 * @return true if we could successfully transfer at least one file.
	 */
	public synchronized boolean transferLogfileRange(long from, long to)
	{
		String[] remoteFilenames = getListOfRemoteLogfiles();
		
		if (remoteFilenames == null || remoteFilenames.length == 0) return false;

		// Transfer the missing log files
		// Keep in mind that only file names are sorted, not the real time.
		if (from == -1 && to == -1)
		{
			// Take the latest available log file.
			File lastRemoteFile = new File(remoteFilenames[remoteFilenames.length - 1]);
			// -1/-1 selects the start and end stamps of the latest remote file, so the loop below
			// picks that file and any file overlapping it.
			to = ParameterLogger.splitFilename(lastRemoteFile.getName(), false);
			from = ParameterLogger.splitFilename(lastRemoteFile.getName(), true);
		}
		List<File> toTransfer = new Vector<File>(); 
		for (int i = 0; i < remoteFilenames.length; i++)
		{
			File remoteFile = new File(remoteFilenames[i]);
			long end = ParameterLogger.splitFilename(remoteFile.getName(), false);
			if (end < from) continue;
			long start = ParameterLogger.splitFilename(remoteFile.getName(), true);
			// Stopping at the first file that starts after "to" relies on name order matching time
			// order. Files ending before "from" are skipped above.
			if (start > to) break;
			
			File localFile = new File(dataFolder.getPath(), remoteFile.getName());
			// We have to transfer the file if we don't have it locally
			if (!zipFiles.contains(localFile))
			{
				toTransfer.add(remoteFile);
			}
		}
		
		boolean newFiles = false;

		//Create an expectation for the number of files that need to be transferred
		boolean showProgress = toTransfer.size() > 3;
		int progressCounter = 0;

		if (showProgress)
		{
			String msg = "Transfering files to local folder... Please wait";
			HeadlessInfoWindow.showHeadlessInfoWindow("Copying files...", msg, true);
		}
		
		for (File remoteFile : toTransfer)
		{
			File localFile = new File(dataFolder.getPath(), remoteFile.getName());
			
			// Up to three attempts per file. A failed get deletes the partial local file, and a
			// corrupt zip is fetched again over it.
			for (int i = 0; i < 3; i++)
			{
				// try 3 times to transfer the file properly
				boolean success = fileTransferrer.getFile(remoteFile, localFile);
				
				if (!success)
				{
					localFile.delete();
				}
				
				// check, whether the file is consistent
				if (success && Utils.isZipFileCorrupt(localFile))
				{
					SGUtils.println("Warning: Corrupt zip file detected: "
							+ localFile.getName() + ". Retransmiting...");
					success = false;
				}
				
				if (success)
				{
					SGUtils.println("Successfully transferred: " + localFile.getName());
					newFiles = true;
					break; // we don't try again
				} else
				{
					SGUtils.println("Not successfully transferred (Attempt " + (i+1) + "): "
							+ localFile.getName());
				}
			}

			// Increment Progress after each file, successful or not
			if (showProgress)
			{
				progressCounter++;
				// After 2 of 5 files, 100 * 2 / 5.0 gives 40 percent.
				double currentBuildProgress = 100 * progressCounter / (double) toTransfer.size();
				HeadlessInfoWindow.setProgress((int) currentBuildProgress);
			}
		}

		if (showProgress) HeadlessInfoWindow.disposeHeadlessInfoWindow();

		if (newFiles)
		{
			// The local folder is rescanned, and listeners notified, only when something arrived.
			updateZipFileListAndInformListeners();
		}
		
		
		return newFiles;
	}
	
	public synchronized SystemLog transferCurrentLog()
	{
		fileTransferrer.getFile(new File(REMOTE_RAM_PATH, CURRENT_DATA_FILE_NAME),
				new File(dataFolder, CURRENT_DATA_FILE_NAME));
		fileTransferrer.getFile(new File(REMOTE_RAM_PATH, CURRENT_HEADER_FILE_NAME),
				new File(dataFolder, CURRENT_HEADER_FILE_NAME));
		
		try {
			File curHeader = new File(dataFolder, CURRENT_HEADER_FILE_NAME);
			File curData = new File(dataFolder, CURRENT_DATA_FILE_NAME);
			// The results of both gets are not checked. A pair that cannot be parsed yields null.
			return new SystemLog(curHeader, curData);
		} catch (SystemLog.SystemLogParseException slpe) {
			return null;
		}
	}
	
	
	public synchronized JacConnectionState checkState()
	{
		// Check whether the connection with JAC is still okay
		try
		{
			if (jacControl == null)
			{
				return JacConnectionState.CONNECTION_BROKEN;
			}
			// Reading this parameter is the liveness probe. Any exception, including a remote one,
			// maps to CONNECTION_BROKEN.
			jacControl.getParameters(new String[] { DUMMY_PARAM_ID })[0].value.Int32Val();

			// --- check whether the live log folder can be listed...
			boolean available = fileTransferrer.listFiles(REMOTE_RAM_PATH) != null;
			if (available)
				return JacConnectionState.LOGGING;
			else
				return JacConnectionState.NOT_LOGGING;

		} catch (Exception x)
		{
			return JacConnectionState.CONNECTION_BROKEN;
		}
	}
	
	public synchronized boolean transferSystemMessagesLog()
	{
		return fileTransferrer.getFile(REMOTE_SYS_MSG_LOG_FILE, getSystemMessageLogFilePath());
	}

	public File getSystemMessageLogFilePath() {
		return new File(getWorkingFolder(), SYS_MSG_LOG_FILE_NAME);
	}
	

	public synchronized void transferLiveLogs()
	{
		File liveDataFile1 = new File(dataFolder, LIVE_DATA_FILE1_NAME);
		File liveDataFile2 = new File(dataFolder, LIVE_DATA_FILE2_NAME);

		boolean success1 = fileTransferrer.getFile(
				new File(REMOTE_RAM_PATH, LIVE_DATA_FILE1_NAME),
				liveDataFile1
		);

		boolean success2 = fileTransferrer.getFile(
				new File(REMOTE_RAM_PATH, LIVE_DATA_FILE2_NAME),
				liveDataFile2
		);

		// Failed downloads are deleted so a stale or partial file is not read as live data.
		if (!success1)
			liveDataFile1.delete();

		if (!success2)
			liveDataFile2.delete();
	}
	
	public synchronized File transferTimingInfoFile() {
		boolean success = fileTransferrer.getFile(
				new File(REMOTE_RAM_PATH, TIME_REFS_FILE_NAME),
				new File(dataFolder, TIME_REFS_FILE_NAME)
		);
		// Returns null when the copy failed.
		return success ? new File(dataFolder, TIME_REFS_FILE_NAME) : null;
	}


	public synchronized SystemLog[] getLiveLogs() throws SystemLog.SystemLogParseException
	{
		File curHeader = new File(dataFolder, CURRENT_HEADER_FILE_NAME);
		File liveData1 = new File(dataFolder, LIVE_DATA_FILE1_NAME);
		File liveData2 = new File(dataFolder, LIVE_DATA_FILE2_NAME);
	
		
		SystemLog liveLog1 = new SystemLog(curHeader, liveData1);
		SystemLog liveLog2 = new SystemLog(curHeader, liveData2);
		
		// Both live files share Current.xml as header. If either is empty, log 1 counts as newer.
		// The array is always older first, newer second.
		boolean isLog1Newer = liveLog1.isEmpty() || liveLog2.isEmpty()
				|| liveLog1.getFirstTimestamp() > liveLog2.getFirstTimestamp();
		
		SystemLog newerLog = isLog1Newer ? liveLog1 : liveLog2;
		SystemLog olderLog = isLog1Newer ? liveLog2 : liveLog1;
		
		return new SystemLog[] { olderLog, newerLog };
	}
	


	public synchronized SystemLog getSystemLogFromBufferOrUnzip(long hwTime)
	{
		// Non-strict lookup, so a time in a gap between files maps to the earlier file. A load
		// failure returns null and caches nothing.
		File zipFile = findMatchingFileInSortedList(hwTime, zipFiles, false);
		if (zipFile == null) return null;

		SystemLog sysLog = unzippedBuffer.get(zipFile);

		if (sysLog == null)
		{
			try
			{
				sysLog = new SystemLog(new ZipFile(zipFile));
				unzippedBuffer.put(zipFile, sysLog);
			} catch (Exception e)
			{
				SGUtils.println("Could not load " + zipFile + " from buffer: " + e);
			}
		}
		return sysLog;
	}




	
	/**
	 * Exports the log files of the given time range into one archive.
	 * @param targetFile
	 * @param startHwTime
	 * @param endHwTime
	 * @param inclSysMsgLog
	 * @param emptyRange no log data included if true.
	 * @throws IOException
	 */
	public synchronized void exportLogfiles(File targetFile,
			long startHwTime, long endHwTime, 
			boolean inclSysMsgLog,
			boolean emptyRange) throws IOException
	{


		boolean inclCurLog = true;
		List<File> filesToZip = new Vector<File>();

		List<String> fileNames = new Vector<String>();

		// Prefix the archive entries with hardwareID_currentTime
		String directoryPath = dataFolder.getParentFile().getName() + "_" + System.currentTimeMillis();

		if(!emptyRange) {
			transferLogfileRange(startHwTime, endHwTime);
			
			
			// With no local zip files, inclCurLog stays true and only the current log is taken.
			if (zipFiles.size() != 0) {
			
				File lastZipFile = zipFiles.get(zipFiles.size()-1); 
				long lastZipFileHwTime = ParameterLogger.splitFilename(lastZipFile.getName(), false);

				// Both flags compare against the end stamp of the newest local zip file.
				boolean endBeyondLastZip =  endHwTime > lastZipFileHwTime;
				boolean startBeyondLastZip = startHwTime > lastZipFileHwTime;
	
				// Find the selected logs in the local zip files and collect them into filesToZip
				File startZipFile = findMatchingFileInSortedList(startHwTime, zipFiles, false);
				
				File endZipFile;
				if (endBeyondLastZip)
					endZipFile = lastZipFile;
				else
					endZipFile = findMatchingFileInSortedList(endHwTime, zipFiles, false);
				
				// A start past the newest zip file means no archived file is in range. subList's
				// end is exclusive, hence toIndex + 1.
				if (!startBeyondLastZip)
				{
					// A start before the first zip file finds no file, so the range begins at the first one.
					int fromIndex = (startZipFile == null) ? 0 : zipFiles.indexOf(startZipFile);
					int toIndex = zipFiles.indexOf(endZipFile);
					filesToZip.addAll(zipFiles.subList(fromIndex, toIndex+1));
				}
				
				// When the end time is higher than the newest zipfile, we also need curLog
				inclCurLog = endBeyondLastZip;
			}
			
			// Allowing live data exported
			if (inclCurLog)
			{
				if (!isStandalone)
				{
					// In standalone mode the current log already in the folder is used as it is.
					transferCurrentLog();
				}
				File curHeader = new File(dataFolder, CURRENT_HEADER_FILE_NAME);
				File curData = new File(dataFolder, CURRENT_DATA_FILE_NAME);
				if(curHeader.exists() && curData.exists()) {
					filesToZip.add(curHeader);
					filesToZip.add(curData);
				}
			}
			
			// time_refs.bin is added whenever present, whatever the range.
			File timeRefs = new File(dataFolder, TIME_REFS_FILE_NAME);
			if (timeRefs.exists())
			{
				filesToZip.add(timeRefs);
			}
			for (File fileToZip : filesToZip)
			{
				fileNames.add(directoryPath + "/" + dataFolder.getName() +
					"/" + fileToZip.getName());
			}
		}
		
		// The system message log is independent of emptyRange and sits at the archive root, not
		// under system_logs. Local data may hold none.
		if (inclSysMsgLog)
		{
			transferSystemMessagesLog();
		}
		File sysMsgLog = getSystemMessageLogFilePath();
		if (inclSysMsgLog && sysMsgLog.exists())
		{
			filesToZip.add(sysMsgLog);
			fileNames.add(directoryPath + "/" + SYS_MSG_LOG_FILE_NAME);
		}
		BFileUtil.ProgressListener zipProgressListener = new BFileUtil.ProgressListener()
		{
			@Override
			public void progressChanged(int percent)
			{
				HeadlessInfoWindow.setProgress(percent);
			}
		};

		HeadlessInfoWindow.showHeadlessInfoWindow("Exporting JAC Log Files", "Exporting data to Logfile... Please wait", true);
		BFileUtil.zipFiles(targetFile,
				filesToZip.toArray(new File[] { }),
				fileNames.toArray(new String[] { }),
				zipProgressListener);
		HeadlessInfoWindow.disposeHeadlessInfoWindow();
		
		SGUtils.println("Exporting " + filesToZip.size() + " file(s) into one archive successful");
	}
	
	
	
	
	
	/**
	 * Sends the current GMT timestamp and the local time zone to the JAC server via PushParameters calls.
	 */
	public synchronized void sendGmtTimestamp()
	{
		try
		{
			if (jacControl == null) return;

			// This local 0 shadows the field, so both pushes below use key 0 rather than the key
			// returned by login.
			final int controlConnectionKey = 0;

			// Use JacValueType for time string
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			sdf.setTimeZone(SGUtils.gmtTimezone);
			JacValueType rtValueType = new JacValueType();
			String dateString = sdf.format((new Date()));
			
			rtValueType.StringVal(dateString);
			JacProperty rtJacProperty = new JacProperty("REAL_TIME_GMT", rtValueType);
			jacControl.pushParameters(controlConnectionKey, new JacProperty[] { rtJacProperty });
			
			// Use again JacValueType for time zone string
			JacValueType tzValueType = new JacValueType();
			tzValueType.StringVal(TimeZone.getDefault().getID());
			JacProperty tzJacProperty = new JacProperty("TIME_ZONE", tzValueType);
			jacControl.pushParameters(controlConnectionKey, new JacProperty[] { tzJacProperty });
			
			SGUtils.println("Time server: GMT timestamp sent to JAC: " + dateString);
		} 
		catch (Exception x)
		{
			// The wrapper is only printed, never thrown, so a failed send does not reach the
			// caller.
			new RuntimeException("Time server: GMT timestamp could not be sent", x).printStackTrace();
		}
	}

	
	
	
	
	
	/**
	 * @return the latest log file present in the local database or null in case of no results
	 * @throws SystemLog.SystemLogParseException 
	 * @throws IOException 
	 */
	public synchronized SystemLog getLastSystemLog() throws SystemLog.SystemLogParseException, IOException
	{
		File lastZipFile = getLastZipFile();
		
		if (lastZipFile == null) return null;
		else 
		{
			return new SystemLog(new ZipFile(lastZipFile));
		}
		
	}
	
	public synchronized File getLastZipFile()
	{
		// Returns null when there are no local zip files. This relies on zipFiles having been
		// listed.
		return (zipFiles.size() == 0) ? null : zipFiles.get(zipFiles.size()-1);
	}
	
	/**
	 * Work with GMT filenames (filenames are with GMT timestamp).
	 * @param time A timestamp in the units of this filesystem
	 * @param list A sorted list of files
	 * @param strict Set this to true if you only want the exact range and not include empty space (in between two intervals).
	 * @return the respective file or null, if timestamp not found
	 */
	private static File findMatchingFileInSortedList(final long time,
			final List<File> list, boolean strict)
	{
		// Each file covers the half-open range [fromTime, toTime). Unless strict, a file's range
		// reaches up to the next file's start, so a time in a gap maps to the earlier file. For
		// the last file, or when strict, the range ends one past the end stamp in its name. With
		// files spanning 100-199 and 300-399, time 250 gives the first file when not strict and
		// null when strict. Time 399 gives the second file and time 50 gives null.
		for (int i = 0; i < list.size(); i++)
		{
			String fn = list.get(i).getName();
			long fromTime = ParameterLogger.splitFilename(fn, true);
			
			// If our file is not the last one in the list determine the end of its time span
			// by looking at the next entry in the list. If strict is true, take the end timestamp of the filename
			long toTime = (strict || i==list.size()-1) ?
					// Last element in list, highest next to timestamp in files name (regardless the true end of file)
					(ParameterLogger.splitFilename(fn, false) + 1) :
					// Any other element, get the timestamp of the following file to find out if we want this file or the following
					ParameterLogger.splitFilename(list.get(i + 1).getName(), true);
			
			
			if (time >= fromTime && time < toTime)
			{
				return list.get(i);
			}
		}
		
		return null;
	}
}
