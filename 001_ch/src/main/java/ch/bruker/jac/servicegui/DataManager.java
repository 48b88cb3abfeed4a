package ch.bruker.jac.servicegui;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.LoggedNumericParam;
import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.jac.logger.ValueRange;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacIoError;
import ch.bruker.jac.servicegui.cache.CacheManager;
import ch.bruker.jac.servicegui.cache.DataCacheFile;
import ch.bruker.jac.servicegui.data.DataRow;
import ch.bruker.jac.servicegui.data.DsDataRow;
import ch.bruker.jac.servicegui.data.ErrorMessage;
import ch.bruker.jac.servicegui.data.ParameterChangeEvent;
import ch.bruker.jac.servicegui.data.SystemLog;
import ch.bruker.jac.servicegui.graphical.DisplayableDataRow;
import ch.bruker.util.AppLock;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.CancelableTimerTask;
import ch.bruker.util.HeadlessInfoWindow;
import ch.bruker.util.UserSettings;
import ch.bruker.util.Utils;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Central class for working with a running JAC.
 * 
 * Holds information about the data on a JAC system, and provides access to said data.
 * Takes care of the communication with the JAC systems.
 * 
 * See {@link #HOME_FOLDER} for details on where the data produced by this program is
 * saved on the client computer.
 * 
 * <b>Implementation note:</b><br /> - Uses hardware time all the time internally and converts only when
 * necessary. (Usually expressed as variables ending in 'HwTime')<br /> -
 * Provides a mechanism to listen to all the cursor time changes and allows to (re)set that
 * cursor time.
 * 
 */
public class DataManager implements CursorTimeChanger, CursorTimeListener {

	/** The amount of time to load on first start */
	private static final long INITIAL_TIME_WINDOW_MS = 24L * 60L * 60L * 1000L;

	/** Used to filter out the dummy parameter that was used to 'globally' log some values */
	public static final String DUMMY_PARAM_ID = "JAC_SUPPLY_VOLTAGE";

	/** The home directory where all the data is stored in **/
	public static final File HOME_FOLDER = new File(System.getProperty("user.home") + "/jac_servicegui", "data");

	/** Temporary folder location */
	public static final File TEMP_FOLDER = new File(System.getProperty("java.io.tmpdir"), "jac_servicegui");
	/**
	 * A run gap of this value or more counts as too slow (six periods).
	 */
	private static final int LIVE_DATA_FETCHING_INTERVAL_MS = 5000;
	private static final int MAX_LIVE_DATA_FETCHING_INTERVAL_MS = 30000;
	/**
	 * Either a File (folder) on the local client machine, which holds the JAC data that shall
	 * be viewed locally; or a ConnectedSystem object holding information/properties of a
	 * system to be connected to.
	 */
	private Object location;

	/** Indicates wheter the client should display existing recorded data or connect to a system */
	private boolean isStandalone;

	/** The start of the window that is currently displayed in time */
	private Date timeWindowStart;

	/** The end of window that is currently displayed in time */
	private Date timeWindowEnd;

	/** The current cursor time, i.e. the time that is currently set by the user */
	private Date cursorTime;

	/** Timestamp when the measured data starts on a given system */
	private volatile long earliestEntryHwTime = -1;

	/** Timestamp when the parameters where last updated on a given system */
	private volatile long latestEntryHwTime = -1;

	/** The data resolution, in entries per unit of hardware time */
	private double originalResolution;

	/** Sorted array of all the logged parameters on this system */
	private AbstractLoggedParam[] parameters;

	/** Sorted array of GUI group names **/
	private String[] guiGroups;

	/** Sorted list of all data rows */
	private List<DisplayableDataRow> sortedDataRows;

	/** ...split by gui group */
	private Map<String, List<DisplayableDataRow>> guiGroupMap;

	/** Indicates periods of live time. Used for conversion GMT-hardware-time. */
	private SystemTiming systemTiming;

	/**
	 * For fast access to the last system log / the system log that is directly interesting
	 */
	private SystemLog curSysLog;

	/** Synchronization lock for the parsing of new data */
	private final Object curSysLogLock = new Object();

	/** Monitors and builds cache files */
	private CacheManager cacheManager;

	/** Offers methods for data connection to the JAC systems */
	private ConnectionManager connectionManager;

	/** Indicates if the system is in live mode or not */
	private boolean isLiveMode;

	/** Used for live time updates */
	private Timer liveDataFetcherTimer;

	/** Used for live time updates */
	private CancelableTimerTask liveDataFetcherTask;

	/**
	 * When was the last live data transfer performed? (The last update, in the usual sense)
	 */
	private long lastLiveDataFetchingTime = -1;

	/** When was the last GMT timestamp sent to the system, in client time (ms) */
	private long lastGmtTimestampSent = -1;

	/**
	 * Will be set to true if there is an error condition under which it is necessary to
	 * reconnect to the controller
	 */
	private boolean isReconnectingNecessary = false;

	/** The type of system the data comes from */
	private SystemType systemType;

	private CursorTimeListener cursorTimeManager;

	private List<JacConnectionStateListener> jacStateListeners = new Vector<>();
	/**
	 * -1 means no new zip is waiting to be matched against the live data.
	 */
	private long newZipHwTime = -1;
	private boolean preventTimeWindowChangeAfterStoppingLiveMode = false;

	/**
	 * Creates a DataManager object associated with the data contained in the given folder.
	 * 
	 * Creates all the necessary objects and parameters for accessing all functions of the
	 * server.
	 * 
	 * @param location
	 *            The object to load all the relevant data from: The folder with logfiles,
	 *            zips, system message logs etc in standalone mode, the
	 *            ConnectionManager.ConnectedSystem object to connect to in the other mode.
	 * @param isStandalone
	 *            Indicates if this manager handles locally stored data instead of
	 *            connecting to a system.
	 * 
	 * @throws IllegalDataFolderException
	 *             Constructor did not work because the data folder is not valid.
	 * @throws FatalInitializationException
	 *             Signalizes that important and required data could not be obtained.
	 *             Chances are the gui was started on an invalid system.
	 * @throws ApplicationLockedException
	 *             There is already an instance of the servicegui running and accessing the
	 *             given data.
	 */
	public DataManager(final Object location, final boolean isStandalone)
			throws IllegalDataFolderException,
				FatalInitializationException,
				ApplicationLockedException {
		// Initialization is the same path used to switch to a new location later.
		switchLocation(location, isStandalone);
	}

	/**
	 * Restarts the initialization
	 * 
	 * @throws IllegalDataFolderException
	 *             Constructor did not work because the data folder is not valid.
	 * @throws FatalInitializationException
	 *             Signalizes that important and required data could not be obtained.
	 *             Chances are the gui was started on an invalid system.
	 * @throws ApplicationLockedException
	 *             The application is already running
	 */
	public void startOver() throws IllegalDataFolderException,
			FatalInitializationException,
			ApplicationLockedException {
		switchLocation(location, isStandalone);
	}

	/**
	 * Switches (back) to the location that is passed
	 * 
	 * @param location
	 *            The object to load all the relevant data from: The folder with logfiles,
	 *            zips, system message logs etc in standalone mode, the
	 *            ConnectionManager.ConnectedSystem object to connect to in the other mode.
	 * @param isStandalone
	 *            Indicates if this manager handles locally stored data instead of
	 *            connecting to a system.
	 * 
	 * @throws IllegalDataFolderException
	 *             Constructor did not work because the data folder is not valid.
	 * @throws FatalInitializationException
	 *             Signalizes that important and required data could not be obtained.
	 *             Chances are the gui was started on an invalid system.
	 * @throws ApplicationLockedException
	 *             The application is already running
	 */
	public void switchLocation(Object location, final boolean isStandalone)
			throws IllegalDataFolderException,
				FatalInitializationException,
				ApplicationLockedException {

		// Lock
		AppLock.releaseLock();
		// Any lock held by this process is released first, so switching to a new location does not
		// keep the old one locked. On failure the lock is released again, so nothing stays held
		// when ApplicationLockedException is thrown.
		SGUtils.println("Accessing and locking ressource: " + location.toString());
		if (!AppLock.setLock(location.toString())) {
			AppLock.releaseLock();
			throw new ApplicationLockedException();
		}

		// Unpack zip files if given
		if (isStandalone) {
			File file = (File) location;
			// In standalone mode, a plain file as location is taken to be a zip of logfiles. A
			// directory is used as it is.
			boolean isUnzipNecessary = file.isFile();
			if (isUnzipNecessary) {
				file = unzipCompressedLogfileToTemp(file);
			}

			// Check for valid data folder
			if (!ConnectionManager.isValidDataFolder(file)) {
				// Delete unpacked zips
				if (isUnzipNecessary) {
					// Only the temporary unpacked copy is deleted, never a folder the user passed
					// in.
					Utils.deleteDirectory(file);
				}
				throw new IllegalDataFolderException();
			}

			// All is good again
			location = file;
		}

		// Reset values
		setLiveMode(false);
		if (connectionManager != null) {
			connectionManager.disconnectFromSystem();
		}
		this.location = location;
		this.isStandalone = isStandalone;
		this.systemTiming = null;

		// Create objects to begin with
		if (isStandalone) {
			connectionManager = new ConnectionManager((File) location);
		} else {
			ConnectionManager.ConnectedSystem connectedSystem = (ConnectionManager.ConnectedSystem) location;
			connectionManager = new ConnectionManager(connectedSystem, HOME_FOLDER);
			systemType = connectedSystem.systemType;
		}

		// Transfer the system message log
		transferSystemMessagesLog();
		
		// The cache lives in the connection manager's working folder, so it is created only after
		// the connection manager exists.
		cacheManager = new CacheManager(connectionManager.getWorkingFolder());

		// Show the "Initializing" info window
		final String msg = "Initializing...  Please wait.";
		HeadlessInfoWindow.showHeadlessInfoWindow("Initializing...", msg);
		final long start = System.currentTimeMillis();
		try {

		// Acquire data and prepare display
		this.connectionManager.registerLogFileListener(cacheManager);
		// The order here matters. liveUpdatePrepare sets curSysLog, the entry times and the system
		// timing. parseGeneralInfoFromLastSystemLog reads curSysLog and fills parameters.
		// createDisplayableDataRows needs parameters.
		liveUpdatePrepare(INITIAL_TIME_WINDOW_MS);
		parseGeneralInfoFromLastSystemLog();
		createDisplayableDataRows();

		// Update the gui, this is the first time it knows the end of the data
		fireCursorTimeChanged(getLatestEntryDate());
		for (JacConnectionStateListener listener : jacStateListeners) {
			listener.stateChanged(JacConnectionState.NOT_IN_LIVE_MODE);
		}

		// Done
		} finally {
		HeadlessInfoWindow.disposeHeadlessInfoWindow();
		}
		SGUtils.println("Initialization done, in "
				+ (System.currentTimeMillis() - start)
				+ " ms");
	}

	/**
	 * Rare case where the logfiles come compressed. Unzips these files to the temporary
	 * directory of the system for parsing and finding the logfile folder.
	 * 
	 * @param logfile
	 *            A logfile which is actually a zip file
	 * 
	 * @return A folder with logfiles
	 * 
	 * @throws IllegalDataFolderException
	 *             The data is not logfiles compressed in a zip
	 */
	private static File unzipCompressedLogfileToTemp(final File logfile)
			throws IllegalDataFolderException {
		List<File> extractedFiles = null;
		try {
			extractedFiles = BFileUtil.unzipFiles(logfile, TEMP_FOLDER);
		} catch (IOException e) {
			SGUtils.println("Error: Could not unzip files to temporary folder: " + e);
			throw new IllegalDataFolderException();
		}

		// Check if any files were uncompressed at all
		if (extractedFiles == null || extractedFiles.isEmpty()) {
			throw new IllegalDataFolderException();
		}

		// Discover valid data parent folder
		File subFolder = null;
		// Walks up from the first extracted file to the entry directly below TEMP_FOLDER. For
		// example, TEMP_FOLDER/a/b/x.log yields TEMP_FOLDER/a.
		File path = extractedFiles.get(0);
		while (!path.equals(TEMP_FOLDER)) {
			subFolder = path;
			path = path.getParentFile();
		}

		// Done
		return subFolder;
	}

	/**
	 * Returns the type of system the current DataManager gets connected to.
	 * 
	 * @return The SystemType, in case this is valid (i.e. not standalone mode). Returns
	 *         null otherwise, which, in standalone mode, means that the actual system type
	 *         is not known and regularly should not be requested.
	 */
	public SystemType getSystemType() {
		return systemType;
	}

	/**
	 * Gets the systemInfo valid at the current cursor time.
	 * 
	 * @return A String containing the systemInfo.
	 */
	public String getSystemInfo() {
		String systemInfo = "[No system info available for this time.\n"
				+ "Try moving the time cursor somewhere else]";

		// Go through the all the cursor / existing system logs and use the one that can provide the system log entry
		// containing the required info
		long hwTime = systemTiming.gmtToHwTime(cursorTime);
		SystemLog sysLog = connectionManager.getSystemLogFromBufferOrUnzip(hwTime);		
		synchronized (curSysLogLock) {
			// curSysLog holds the newest data. It is preferred whenever the requested time is at
			// or after its first entry; otherwise the buffered or unzipped log is used.
			if (null != curSysLog && !curSysLog.isEmpty() && hwTime >= curSysLog.getFirstTimestamp()) {
				sysLog = curSysLog;
			}

			if (sysLog != null) {
				systemInfo = sysLog.getSystemInfo();
			}
		}
		
		return systemInfo;
	}

	/**
	 * Gets the serial number / hardware id of the connected system.
	 * 
	 * @return The serial number / hardware id of the connected system
	 * 
	 * @see ConnectionManager#getSystemHardwareId()
	 */
	public String getSystemHardwareId() {
		return connectionManager.getSystemHardwareId();
	}

	/**
	 * Indicates whether the tool is running offline (i.e. on a sample set of data) or
	 * online (i.e. actually do something an a connected system or data coming from there).
	 */
	public boolean isStandalone() {
		return isStandalone;
	}

	/**
	 * @return The JAC control connection of the connected system.
	 * 
	 * @see ConnectionManager#getControlConnection()
	 */
	public JacControl getControlConnection() {
		return connectionManager.getControlConnection();
	}

	/**
	 * Tries to log in with the given user name and password and the requested user level.
	 * 
	 * @param userName
	 *            The user name
	 * @param password
	 *            The password
	 * @param requestedUserLevel
	 *            The requested user level
	 * 
	 * @return True if the login was successfull
	 * 
	 * @throws JacIoError
	 *             There was a problem accessing JAC.
	 */
	public boolean login(final String userName, final String password,
			final JacPublicDefinitions.UserLevel requestedUserLevel) throws JacIoError {
		return connectionManager.login(userName, password, requestedUserLevel);
	}

	/**
	 * @return True if the user has been logged out successfully. False if it has not done
	 *         anything because there wasn't even a user logged in.
	 */
	public boolean logout() {
		return connectionManager.logout();
	}

	/**
	 * @return The key denoting the current JAC user in the JAC controller.
	 */
	public int getControlConnectionKey() {
		return connectionManager.getControlConnectionKey();
	}

	/**
	 * Downloads the current system message log from JAC or the local repository and saves
	 * it on the local computer.
	 */
	public void transferSystemMessagesLog() {
		connectionManager.transferSystemMessagesLog();
	}

	/**
	 * @return The path of the system message log file.
	 */
	public File getSystemMessageLogFilePath() {
		return connectionManager.getSystemMessageLogFilePath();
	}

	/**
	 * Loads the system timing file from the system and updates all the calculations for the
	 * {@link SystemTiming} object.
	 */
	private void updateSystemTiming() {
		File timingInfoFile = connectionManager.transferTimingInfoFile();
		try {
			// The first call builds the timing and checks it against the latest entry time. Later
			// calls only update it. An IOException is printed only when a timing file was actually
			// transferred.
			if (systemTiming == null) {
				systemTiming = new SystemTiming(timingInfoFile);
				systemTiming.checkTimeReferences(latestEntryHwTime);
			} else {
				systemTiming.update();
			}
		} catch (IOException e) {
			if (timingInfoFile != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Using the last available system log file, gathers all the necessary System
	 * information for later use, such as the available data parameters and the time
	 * axis-related data resolution.
	 * 
	 * In standalone mode, will further extract the system type.
	 * 
	 * @throws FatalInitializationException
	 *             Signalizes that important and required data could not be obtained.
	 *             Chances are the gui was started on an invalid system.
	 */
	private void parseGeneralInfoFromLastSystemLog() throws FatalInitializationException {
		synchronized (curSysLogLock) {
			
		
		SystemLog lastSystemLog;
		try {
			if (curSysLog != null && !curSysLog.isEmpty()) {
				lastSystemLog = curSysLog;
			} else {
				lastSystemLog = connectionManager.getLastSystemLog();
			}
		} catch (Exception e) {
			throw new FatalInitializationException("Could not "
					+ "properly read all the required information to "
					+ "run the application.");
		}
		if (lastSystemLog == null) {
			throw new FatalInitializationException("Can not run "
					+ "the application because there is no data "
					+ "available to display.");
		}
		parameters = lastSystemLog.getAllLoggedParams();
		guiGroups = lastSystemLog.getGuiGroups();
		if (isStandalone) {
			// The generator field must parse as an integer system type ID. A NumberFormatException
			// is not caught here.
			systemType = SystemType.getByID(Integer.parseInt(lastSystemLog.getGenerator()));
		}
		latestEntryHwTime = lastSystemLog.getLastTimestamp();
		// Entries per hardware time unit. For example, 101 entries spanning 200 units give 100/200
		// = 0.5. NaN results only from 0/0, that is, a single entry with zero span. In that case
		// 0.5 is assumed.
		originalResolution = (lastSystemLog.getLength() - 1)
				/ (double) (latestEntryHwTime - lastSystemLog.getFirstTimestamp());
		
		if (Double.isNaN(originalResolution)) {
			SGUtils.println("Warning: Data resolution could not be detected. Assuming 2/sec.");
			originalResolution = 0.5;
		}
		}
	}

	/**
	 * @return The resolution (in entries per hardware time unit) in which data was logged.
	 */
	public double getFullResolution() {
		return originalResolution;
	}

	/**
	 * @return The resolution (in entries per hardware time unit) in which data is stored in
	 *         the finest cache.
	 */
	public double getCacheResolution() {
		// For example, a resolution of 0.5 with a finest downsampling factor of 10 gives 0.05.
		return originalResolution / CacheManager.getFinestDownsamplingFactor();
	}

	/**
	 * Provides access to the objects denoting the logged paramters in the system. Primarily
	 * for cache requests.
	 * 
	 * @param id
	 *            The ID of the parameter
	 * 
	 * @return The parameter object adressed by the parameter. Null if not found.
	 */
	public AbstractLoggedParam getLoggedParamById(final String id) {
		// Linear search. parameters is only set after parseGeneralInfoFromLastSystemLog has run.
		for (AbstractLoggedParam param : parameters) {
			if (param.getID().equals(id)) {
				return param;
			}
		}
		return null;
	}

	/**
	 * @return A sorted array containing the GUI group names of all data groups.
	 */
	public String[] getGuiGroups() {
		return guiGroups;
	}

	/**
	 * @return The {@link SystemTiming} object of this manager. Mainly required to call
	 *         the methods for time conversion b/w Hardware and GMT.
	 */
	public SystemTiming getSystemTiming() {
		return systemTiming;
	}

	/**
	 * @return <code>true</code> if the application is currently in live mode.
	 */
	public boolean isLiveMode() {
		return isLiveMode;
	}

	/**
	 * Starts/Stops the live mode. Requires that the {@link #systemTiming} object has been
	 * properly initialized by {@link #updateSystemTiming()} and that the
	 * {@link #parseGeneralInfoFromLastSystemLog()} has already been called.
	 * 
	 * @return True if the system is in live update mode after calling this method.
	 * 
	 * @see #updateSystemTiming()
	 * @see #parseGeneralInfoFromLastSystemLog()
	 */
	public boolean setLiveMode(final boolean liveMode) {
		// In standalone mode, nothing to enable but everything to disable.
		if (isStandalone() && liveMode) {
			return false;
		} else if (liveMode && isLiveMode()) {
			SGUtils.println("Cannot start live mode when already in live mode");
			return true;
		}

		if (!liveMode) {
			// The task and the timer are both cancelled and nulled, so the next start creates a
			// fresh timer.
			if (liveDataFetcherTimer != null) {
				liveDataFetcherTask.cancel();
				liveDataFetcherTimer.cancel();
				liveDataFetcherTimer = null;
				liveDataFetcherTask = null;
			}

			// Listeners are notified even if live mode was already off.
			for (JacConnectionStateListener listener : jacStateListeners) {
				listener.stateChanged(JacConnectionState.NOT_IN_LIVE_MODE);
			}
		} else {
			// Once again prepare the display and fetching window. It may have changed
			// meanwhile.
			// We cannot simply use the old window size, though. System might have restarted
			// or
			// something, so we have to prepare again instead of doing a simple
			// liveUpdate().
			long initialLatestHwTime = latestEntryHwTime;
			liveUpdatePrepare(timeWindowEnd.getTime() - timeWindowStart.getTime());
			// A smaller latest entry time after re-preparing means the hardware time restarted.
			// Cache entries after it are dropped.
			if (latestEntryHwTime < initialLatestHwTime) {
				SGUtils.println("Warning: Hardware time jumped back ("
						+ initialLatestHwTime
						+ " -> "
						+ latestEntryHwTime
						+ ", reconnecting). The cache will be truncated.");
				cacheManager.truncate(latestEntryHwTime);
			}

			if (liveDataFetcherTimer == null) {
				liveDataFetcherTimer = new Timer();
				liveDataFetcherTask = createNewLiveDataFetcherTask();
				// Reset so the first run does not measure the gap since an earlier live session.
				lastLiveDataFetchingTime = -1;
				liveDataFetcherTimer.schedule(liveDataFetcherTask,
						0,
						LIVE_DATA_FETCHING_INTERVAL_MS);
			}
		}

		if (isLiveMode != liveMode) {
			SGUtils.println(liveMode
					? "Live mode started"
					: "Live mode stopped");
			isLiveMode = liveMode;
		}

		// Update cursor time in case it is still out of bounds
		// Also keeps the cursor at the end when stopping the live mode.
		if (systemTiming != null) {
			// In live mode the cursor snaps to the newest entry. Otherwise the current cursor is
			// fired again, so the window moves back around it if it now lies outside.
			fireCursorTimeChanged(liveMode
					? getLatestEntryDate()
					: getCursorTime());
		}

		return isLiveMode();

	}

	private CancelableTimerTask createNewLiveDataFetcherTask() {
		return new CancelableTimerTask(new Runnable() {
			@Override
			public void run() {
				// Check if update fast enough
				long interval = lastLiveDataFetchingTime < 0
						? 0
						: System.currentTimeMillis() - lastLiveDataFetchingTime;
				lastLiveDataFetchingTime = System.currentTimeMillis();
				if (interval >= MAX_LIVE_DATA_FETCHING_INTERVAL_MS) {
					isReconnectingNecessary = true;
					SGUtils.println("Error: The live update task was not able to fetch the data fast enough.");
					return;
				}

				// Check the connection state
				final JacConnectionState state = connectionManager.checkState();
				// Notification runs on the Swing thread. isLiveMode is checked at delivery, so
				// states queued just before live mode stopped are dropped.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (JacConnectionStateListener listener : jacStateListeners) {
							if (isLiveMode) {
								listener.stateChanged(state);
							}
						}
					}
				});

				// Check if a reconnection should be attempted
				if (JacConnectionState.CONNECTION_BROKEN == state) {
					isReconnectingNecessary = true;
					SGUtils.println("Connection broken");
				}
				if (isReconnectingNecessary) {
					// Reset so the GMT timestamp is sent on the first logging run after
					// reconnecting.
					lastGmtTimestampSent = -1;
					connectionManager.disconnectFromSystem();
					SGUtils.println("Trying to repair connection...");
					// After a successful repair the Swing thread cancels the timer, clears
					// isLiveMode and restarts live mode, unless the user stopped it meanwhile.
					// Clearing isLiveMode is required: otherwise setLiveMode(true) would return
					// early as "already in live mode". The restart goes through liveUpdatePrepare
					// again, so a hardware time jump is detected there.
					if (connectionManager.connectToSystem()
							&& connectionManager.checkState() != JacConnectionState.CONNECTION_BROKEN) {
						isReconnectingNecessary = false;
						SGUtils.println("Connection successfully repaired, restarting live mode...");
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (liveDataFetcherTimer != null) {
									liveDataFetcherTimer.cancel();
									liveDataFetcherTimer = null;
									isLiveMode = false;
									setLiveMode(true);
								}
							}
						});
					} else {
						// On failure isReconnectingNecessary stays true, so every following run
						// tries the repair again instead of fetching.
						connectionManager.disconnectFromSystem();
					}
					return;
				}

				// It's cool, go ahead
				liveUpdate();
				SGUtils.println(JacConnectionState.LOGGING == state
						? "Live update successful"
						: "JAC not logging");

				// Send the GMT time to the system every ten hours while it is logging
				final long UPDATE_INTERVAL_MS = 10l * 60 * 60 * 1000;
				if (JacConnectionState.LOGGING == state) {
					if (System.currentTimeMillis() - lastGmtTimestampSent > UPDATE_INTERVAL_MS) {
						connectionManager.sendGmtTimestamp();
						lastGmtTimestampSent = System.currentTimeMillis();
					}
				} else {
					lastGmtTimestampSent = -1;
				}
			}
		});
	}

	/**
	 * Does a live update on the system that is represented by this DataManager.
	 */
	private void liveUpdate() {
		try {
			fetchAndIncludeLiveLogs();

			// Update the timing information
			updateSystemTiming();

			// The task runs on the timer thread, so the cursor change is handed to the Swing
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Date lastEntry = getLatestEntryDate();
					fireCursorTimeChanged(lastEntry);
				}
			});
		} catch (SystemLog.SystemLogParseException e) {
			SGUtils.println("Live update system log snippet could not be parsed");
		}
	}

	/**
	 * Fetches new logs from the connected system to display the new data. Does the logic
	 * for which data is actually live data and which data is normal log files data. Merges
	 * the live logs into {@link #curSysLog}, appends them to the cache and updates
	 * {@link #latestEntryHwTime}.
	 * 
	 * @throws SystemLog.SystemLogParseException
	 *             The live logs could not be parsed.
	 */
	private void fetchAndIncludeLiveLogs() throws SystemLog.SystemLogParseException {

		// Live mode is different: Log files can switch quickly
		boolean newFiles = connectionManager.transferLogfileRange(-1, -1);
		if (newFiles) {
			File lastZip = connectionManager.getLastZipFile();
			// Reads the same part of the file name that liveUpdatePrepare uses as the latest entry
			// time.
			newZipHwTime = ParameterLogger.splitFilename(lastZip.getName(), false);
			// Give the near-end loggings some time to get unlocked
			Utils.sleep(500);
		}
		connectionManager.transferLiveLogs();
		SystemLog[] liveLogs = connectionManager.getLiveLogs();
		// olderLog is modified in place. From here it holds both halves, while newerLog still
		// holds only the newer half.
		SystemLog olderLog = liveLogs[0];
		SystemLog newerLog = liveLogs[1];
		olderLog.append(newerLog);
		SystemLog liveLog = olderLog;

		synchronized (curSysLogLock) {
			// A live log ending before the known latest entry means the hardware time jumped back.
			// Cache and curSysLog are cut to the live log's end.
			if (!liveLog.isEmpty() && liveLog.getLastTimestamp() < latestEntryHwTime) {
				SGUtils.println("Warning: Hardware time jumped back ("
						+ latestEntryHwTime
						+ " -> "
						+ liveLog.getLastTimestamp()
						+ ", live). The cache will be truncated.");
				cacheManager.truncate(liveLog.getLastTimestamp());
				if (curSysLog != null) {
					curSysLog.truncate(liveLog.getLastTimestamp());
				}
			}

			// A new zip appeared during this fetch. curSysLog is replaced only once live data
			// starts after the new zip's time. The whole combined log is preferred; otherwise only
			// the newer half is used. Until one of them qualifies, nothing is appended,
			// newZipHwTime stays set, and the next fetch tries again.
			if (newZipHwTime > 0) {
				if (!liveLog.isEmpty() && liveLog.getFirstTimestamp() > newZipHwTime) {
					curSysLog = liveLog;
					newZipHwTime = -1;
				} else if (!newerLog.isEmpty() && newerLog.getFirstTimestamp() > newZipHwTime) {
					curSysLog = newerLog;
					newZipHwTime = -1;
				}
			} else if (curSysLog == null) {
				curSysLog = liveLog;
			} else {
				curSysLog.append(liveLog);
			}

			// The cache always receives the live log, whether or not curSysLog was replaced.
			cacheManager.appendSystemLogToCache(liveLog);
			// An empty live log leaves the latest entry time unchanged.
			if (liveLog.getLength() != 0) {
				latestEntryHwTime = liveLog.getLastTimestamp();
			}
		}
	}

	/**
	 * Does all the necessary procedures to start the live update mode.
	 * 
	 * Determines the earliest and latest entry times from the remote logfiles and the
	 * current log, updates the system timing, creates the cache files for the time window
	 * ending at the latest entry and notifies about the new time window.
	 * 
	 * @param windowLength
	 *            The length of the displayed time window in milliseconds.
	 */
	public void liveUpdatePrepare(final long windowLength) {

		String[] remoteLogfiles = connectionManager.getListOfRemoteLogfiles();
		boolean hasLogfiles = remoteLogfiles != null && remoteLogfiles.length > 0;
		if (hasLogfiles) {
			// The first remote logfile is taken as the earliest and the last one as the latest, so
			// the list must be in ascending time order.
			latestEntryHwTime = ParameterLogger.splitFilename(new File(remoteLogfiles[remoteLogfiles.length - 1]).getName(), false);
			earliestEntryHwTime = ParameterLogger.splitFilename(new File(remoteLogfiles[0]).getName(), true);
			updateSystemTiming();
			Date start = new Date(getLatestEntryDate().getTime() - windowLength);
			Date end = getLatestEntryDate();
			createCache(start, end, true);
			fireTimeWindowChanged(start, end);
		}
		SystemLog curLog = connectionManager.transferCurrentLog();
		synchronized (curSysLogLock) {
			curSysLog = curLog;
			if (null != curSysLog) {
				cacheManager.appendSystemLogToCache(curSysLog);
				latestEntryHwTime = curSysLog.getLastTimestamp();
				// The current log always overrides the latest entry time. It sets the earliest
				// time only when there are no logfiles.
				earliestEntryHwTime = hasLogfiles
						? earliestEntryHwTime
						: curSysLog.getFirstTimestamp(); // Without logfiles, the data starts with the current log
				updateSystemTiming();
				Date start = new Date(getLatestEntryDate().getTime() - windowLength);
				Date end = getLatestEntryDate();
				createCache(start, end, true);
				fireTimeWindowChanged(start, end);
			} else if (curSysLog == null && !isStandalone) {
				SGUtils.println("Warning: No live data was found on the connected system. Is JAC properly running?");
			}
		}
	}

	/**
	 * @return Date of the last data entry of all parameters in this system, converted to
	 *         GMT time.
	 */
	public Date getLatestEntryDate() {
		return systemTiming.hwTimeToGmt(latestEntryHwTime);
	}

	/**
	 * @return Date of the first data entry of all parameters in this system, converted to
	 *         GMT time.
	 */
	public Date getEarliestEntryDate() {
		return systemTiming.hwTimeToGmt(earliestEntryHwTime);
	}

	/**
	 * Retrieves the live ranges of the system represented by this DataManager.
	 * 
	 * @return The list of {@link SystemTiming.LiveRange}
	 * 
	 * @see SystemTiming#getLiveRanges()
	 */
	public List<SystemTiming.LiveRange> getLiveRanges() {
		return systemTiming.getLiveRanges();
	}

	/**
	 * Returns the time zone of the last data that was acquired.
	 * 
	 * @return The time zone of the last data that was acquired.
	 * 
	 * @see SystemTiming#getDataTimeZone()
	 */
	public TimeZone getDataTimeZone() {
		return systemTiming.getDataTimeZone();
	}

	/**
	 * Creates cache files.
	 * 
	 * @param start
	 *            The start time of the cache.
	 * @param end
	 *            The end time of the cache.
	 * @param forceUpdateOfLastCacheFile
	 *            Whether the last cache file shall be rebuilt as well.
	 */
	public void createCache(final Date start, final Date end,
			final boolean forceUpdateOfLastCacheFile) {
		// Returns without doing anything when the range lies wholly outside the data or is
		// inverted.
		if (end.before(getEarliestEntryDate()) || start.after(getLatestEntryDate()) || end.before(start)) {
			return;
		}

		/*
		 * By taking a little more data than requested it is possible to avoid fetching each
		 * time newly when changing the time window slightly.
		 */
		long startHwTime = systemTiming.gmtToHwTime(start);
		long endHwTime = systemTiming.gmtToHwTime(end);
		// 10% overshoot on each side, clamped to the data. For example, a span of 1000 units
		// becomes [start − 100, end + 100].
		long overshoot = (long) ((endHwTime - startHwTime) * 0.1);
		startHwTime = Math.max(earliestEntryHwTime, startHwTime - overshoot);
		endHwTime = Math.min(latestEntryHwTime, endHwTime + overshoot);

		// 600 × 12 × 60 = 432,000 extra hardware time units are transferred on each side beyond
		// the overshoot range.
		final long cacheMargin = 600L * 12 * 60;
		connectionManager.transferLogfileRange(startHwTime - cacheMargin, endHwTime
				+ cacheMargin);
		// Rebuilds the cache file holding the latest entry before the range itself is built.
		if (forceUpdateOfLastCacheFile) {
			cacheManager.build(latestEntryHwTime);
		}
		cacheManager.build(startHwTime, endHwTime);
	}

	/**
	 * Retrieves the full resolution data for a given date and a given parameter.
	 * 
	 * @param param
	 *            The parameter to be queried
	 * @param cursorTime
	 *            The queried time
	 * 
	 * @return The queried data. <code>Double.NaN</code> if not found.
	 */
	public double getFullResDataAt(final AbstractLoggedParam param, final Date cursorTime) {

		// Go through the all the cursor / existing system logs and use the one that can provide the system log entry
		// containing the required info
		long hwTime = systemTiming.gmtToHwTime(cursorTime);
		SystemLog sysLog = connectionManager.getSystemLogFromBufferOrUnzip(hwTime);		
		synchronized (curSysLogLock) {
			if (null != curSysLog && !curSysLog.isEmpty() && hwTime >= curSysLog.getFirstTimestamp()) {
				sysLog = curSysLog;
			}
			if (sysLog == null) {
				return Double.NaN;
			}
			
			// Event-based parameters have a value only if an event was logged at exactly this
			// hardware time.
			if (param.isLoggedEventBased()) {
				// Check if an event was logged at the exact second we are searching for
				ParameterChangeEvent paramChangeEvent = sysLog.getParameterChangeEvent(hwTime);
				return paramChangeEvent == null
						? Double.NaN
						: paramChangeEvent.getDataValue(param);
			} else {
				for (DataRow dataRow : sysLog.getDataRows()) {
					if (dataRow.getType().equals(param)) {
						// Rows are indexed by hardware time cast to int.
						return dataRow.getValue((int) hwTime);
					}
				}
				return Double.NaN;
			}
		}
	}

	/**
	 * Retrieves the full resolution data for a given parameter.
	 * 
	 * @param paramID
	 *            The id of the parameter to be queried.
	 * @param startTime
	 *            The start of the range to be queried.
	 * @param endTime
	 *            The end of the range to be queried.
	 * 
	 * @return The data in the form [numberOfEntries][4], with the time (in GMT) in the last
	 *         column. <code>null</code> if the system logs could not be read.
	 */
	public double[][] getAllFullResDataValuesInRange(final String paramID,
			final Date startTime, final Date endTime) {

		double[][] totalData = new double[0][4];

		// Returns an empty array when the range is outside the data, and null when reading the
		// logs fails.
		if (endTime.before(getEarliestEntryDate()) || startTime.after(getLatestEntryDate())) {
			return totalData;
		}

		// Determine start and end time
		long startHwTime = Math.max(earliestEntryHwTime, systemTiming.gmtToHwTime(startTime));
		long endHwTime = Math.min(latestEntryHwTime, systemTiming.gmtToHwTime(endTime));

		Vector<SystemLog> sysLogs = new Vector<>(); // A list of all the SysLogs that will be scanned for the parameter
		try {
			// Get the SysLog that houses the startTime
			SystemLog sysLog = connectionManager.getSystemLogFromBufferOrUnzip(startHwTime);

			// Get all the SysLogs that are following the initial one and end after the end time mentioned
			while (sysLog != null) {
				sysLogs.add(sysLog);

				// Stop once we reach or pass the end time
				if (sysLog.getLastTimestamp() >= endHwTime) {
					break;
				}

				// The next log is looked up 10 units after the current log's last entry.
				long nextZipHwTime = sysLog.getLastTimestamp() + 10;
				sysLog = connectionManager.getSystemLogFromBufferOrUnzip(nextZipHwTime);

				// In case of problems at a hardware time restart
				if (sysLog != null && sysLogs.size() > 0 && sysLog.equals(sysLogs.lastElement())) {
					final int HW_TIME_RESTART_OFFSET = 100;
					nextZipHwTime += HW_TIME_RESTART_OFFSET;
					sysLog = connectionManager.getSystemLogFromBufferOrUnzip(nextZipHwTime);
					// Even worse
					if (sysLog != null && sysLog.equals(sysLogs.lastElement())) {
						SGUtils.println("Error: Endless loop detected. Aborting full resolution data fetching.");
						break;
					}
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
			return null;
		}

		// Finding values in seperate system logs fundamentally
		// differs from loading them from cache, because we have not
		// guaranteed contiguity here.
		synchronized (curSysLogLock) {
			// Add the current SysLog too if it lies between the current times
			if (null != curSysLog && !curSysLog.isEmpty() && endHwTime >= curSysLog.getFirstTimestamp()) {
				sysLogs.add(curSysLog);
			}

			// Add the data from each of the collected SysLogs to form the final value over the given expanse of time
			for (SystemLog sysLog : sysLogs) {
				for (DataRow dataRow : sysLog.getDataRows()) {
					if (dataRow.getType().getID().equals(paramID)) {
						// Data is concatenated in log order, and only the first matching row of
						// each log is used.
						double[][] currentData = dataRow.getAllValuesAndPeaksInRange((int) startHwTime, (int) endHwTime);
						double[][] newTotalData = new double[totalData.length + currentData.length][4];
						Utils.arraycopy2D(totalData, 0, newTotalData, 0, totalData.length);
						Utils.arraycopy2D(currentData, 0, newTotalData, totalData.length, currentData.length);
						totalData = newTotalData;
						break; // Only the first matching row of each log is used
					}
				}
			}
		}

		// Convert to GMT
		for (int i = 0; i < totalData.length; i++) {
			// Column 3 holds hardware time until here. Afterwards it holds GMT milliseconds.
			totalData[i][3] = systemTiming.hwTimeToGmt((long) totalData[i][3]).getTime();
		}

		return totalData;
	}

	/**
	 * Retrieves all the cached data for a given parameter and a given date range.
	 * 
	 * @param paramID
	 *            The id of the parameter to be queried.
	 * @param resolution
	 *            The resolutions in which the data shall be displayed.
	 * @param startTime
	 *            The start of the range to be queried.
	 * @param endTime
	 *            The end of the range to be queried.
	 * 
	 * @return The data in the form [numberOfEntries][4], with the time (in GMT) in the last
	 *         column.
	 */
	public double[][] getAllDataValuesAndPeaksInRange(final String paramID,
			final Date startTime, final Date endTime, final double resolution) {

		double[][] totalData = new double[0][4];

		if (endTime.before(getEarliestEntryDate()) || startTime.after(getLatestEntryDate())) {
			return totalData;
		}

		// Determine start and end time
		long startHwTime = Math.max(earliestEntryHwTime, systemTiming.gmtToHwTime(startTime));
		long endHwTime = Math.min(latestEntryHwTime, systemTiming.gmtToHwTime(endTime));
		// The check comes after the outside-range return, so only an inverted range that overlaps
		// the data throws.
		if (startTime.after(endTime) || startHwTime > endHwTime) {
			throw new RuntimeException("End time before start time");
		}

		// Load the data from the caches that lie within the appropriate time
		// interval, going backwards from the end
		DataCacheFile currentCacheFile = cacheManager.getDataCacheFile(endHwTime, paramID, resolution);
		while (true) {
			double[][] currentData = new double[0][4];
			if (currentCacheFile.exists()) {
				DsDataRow currentDataRow = currentCacheFile.loadData();
				currentData = currentDataRow.getAllValuesAndPeaksInRange((int) startHwTime, (int) endHwTime);
			} else {
				SGUtils.println("Error: Missing data cache file!");
			}

			// Merge this new data with the numbers collected so far
			double[][] newTotalData = new double[totalData.length
					+ currentData.length][4];
			Utils.arraycopy2D(currentData, 0, newTotalData, 0, currentData.length);
			Utils.arraycopy2D(totalData, 0, newTotalData, currentData.length,
					totalData.length);

			// Prepare for next while iteration or finish method call
			totalData = newTotalData;
			if (currentCacheFile.getCacheRange().contains(startHwTime)) {
				break;
			}
			currentCacheFile = currentCacheFile.previous();
		}

		// Convert to GMT
		for (int i = 0; i < totalData.length; i++) {
			totalData[i][3] = systemTiming.hwTimeToGmt((long) totalData[i][3]).getTime();
		}

		return totalData;
	}

	/**
	 * Retrieves the error messages within the given range from the cache.
	 * 
	 * @param startTime
	 *            The start of the range to be queried.
	 * @param endTime
	 *            The end of the range to be queried.
	 * @param maxNrOfErrorMsgs
	 *            The maximum number of error messages to be returned.
	 * 
	 * @return The error messages within the given range.
	 */
	public List<ErrorMessage> getAllErrorMessagesInRange(final Date startTime,
			final Date endTime, final int maxNrOfErrorMsgs) {

		if (endTime.before(getEarliestEntryDate()) || startTime.after(getLatestEntryDate())) {
			return new Vector<>();
		}

		// Determine start and end time
		long startHwTime = Math.max(earliestEntryHwTime, systemTiming.gmtToHwTime(startTime));
		long endHwTime = Math.min(latestEntryHwTime, systemTiming.gmtToHwTime(endTime));

		// After clamping to the data, an inverted range is rejected with an exception rather than
		// an empty list.
		if (startTime.after(endTime) || startHwTime > endHwTime) {
			throw new RuntimeException("End time before start time");
		}

		// Delegate to cache
		return cacheManager.getErrorMessages(startHwTime, endHwTime, maxNrOfErrorMsgs);
	}

	/**
	 * Delegates call to the cache manager. Deletes all existing cache files.
	 * 
	 * @return True in case everything could be deleted. False in live mode.
	 * 
	 * @see CacheManager#clear()
	 */
	public boolean clearCache() {
		// The cache is never cleared in live mode, since the fetcher keeps appending to it.
		if (isLiveMode) {
			return false;
		}
		boolean success = cacheManager.clear();
		return success;
	}

	/**
	 * Exports data from the log files. This method does <b>not</b> do any kind of
	 * conversion of filetype or contents.
	 * 
	 * @param targetFile
	 *            The target file for the logfiles.
	 * @param start
	 *            The start of the time to export
	 * @param end
	 *            The end of the time to be exported
	 * @param inclSysMsgLog
	 *            Indicates whether to include the system message log in the exported
	 *            files.
	 * 
	 * @return True if the export was performed. False if not.
	 * 
	 * @throws IOException
	 *             The export failed.
	 */
	public boolean exportLogfiles(final File targetFile, final Date start,
			final Date end, final boolean inclSysMsgLog) throws IOException {
		SimpleDateFormat sdf = SGUtils.getDefaultShortDateFormat();
		SGUtils.println("Request to export range [" + sdf.format(start) + ", " + sdf.format(end)
				+ "] to file " + targetFile);
		if (start.after(end)) {
			SGUtils.println("Inverse export range. Export aborted.");
			return false;
		} else if (end.before(getEarliestEntryDate()) || start.after(getLatestEntryDate())) {
			SGUtils.println("Range to export lies completely outside range of recorded data. Export aborted.");
			return false;
		}

		long startHwTime = Math.max(earliestEntryHwTime, systemTiming.gmtToHwTime(start));
		long endHwTime = Math.min(latestEntryHwTime, systemTiming.gmtToHwTime(end));
		if (startHwTime > endHwTime) {
			SGUtils.println("Corrupt export range. Export aborted.");
			return false;
		}
		
		// Live mode is stopped so no live fetch runs while the logfiles are exported.
		setLiveMode(false);
		
		connectionManager.exportLogfiles(targetFile, 
				startHwTime, endHwTime, inclSysMsgLog, false);
		return true;
	}

	/**
	 * Exports the data of the currently displayed rows as CSV file.
	 * 
	 * @param targetFile
	 *            The target file
	 * @param start
	 *            The start of the time to export
	 * @param end
	 *            The end of the time to be exported
	 * @param resReductionFactor
	 *            Only every nth data point/row will be exported, where n is this factor.
	 *            Does not perform any kind of interpolation.
	 * 
	 * @throws IOException
	 *             The file could not be written.
	 */
	public void exportCsv(final File targetFile,
			final Date start,
			final Date end,
			final int resReductionFactor) throws IOException {

		final String SEPARATOR = ";";
		final String LINE_END = "\r\n";

		// Sanity checks
		if (end.before(getEarliestEntryDate()) || start.after(getLatestEntryDate())) {
			SGUtils.println("Range to export lies completely outside range of recorded data. Nothing to export.");
			return;
		}
		long startHwTime = Math.max(earliestEntryHwTime, systemTiming.gmtToHwTime(start));
		long endHwTime = Math.min(latestEntryHwTime, systemTiming.gmtToHwTime(end));
		if (startHwTime > endHwTime) {
			SGUtils.println("Inverse export range. Nothing to export.");
			return;
		}
		// Transfers the logfiles first, so the full-resolution reads below can find them.
		connectionManager.transferLogfileRange(startHwTime, endHwTime);

		// Init file

		FileWriter writer = new FileWriter(targetFile);
		try {

		// Init header
		writer.append("Date");
		writer.append(SEPARATOR);
		writer.append("Time");
		writer.append(SEPARATOR);
		for (DisplayableDataRow displayableDataRow : sortedDataRows) {
			if (displayableDataRow.isDisplayed()) {
				writer.append(displayableDataRow.getName());
				if (!displayableDataRow.getUnit().isEmpty()) {
					writer.append(" [" + displayableDataRow.getUnit() + "]");
				}
				writer.append(SEPARATOR);
			}
		}
		writer.append(LINE_END);

		// Fetch and write in time-linear fashion, in chunks of six hours
		final int CHUNK_SIZE = 6 * 60 * 60 * 1000;
		TimeZone configuredTimeZone = getConfiguredTimeZone();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy"
				+ SEPARATOR
				+ "HH:mm:ss", SGUtils.getLocale());
		dateFormat.setTimeZone(configuredTimeZone);
		for (long time = start.getTime(); time <= end.getTime(); time += CHUNK_SIZE) {
			// Info message and progress bar
			HeadlessInfoWindow.setProgress((int) (100.0 * (time - start.getTime()) / (end.getTime() - start.getTime())));

			Date chunkStart = new Date(time);
			Date chunkEnd = new Date(time + CHUNK_SIZE - 1);

			// Read full resolution rows
			double[][] dummyDataRow = getAllFullResDataValuesInRange(DUMMY_PARAM_ID, chunkStart, chunkEnd);
			List<double[][]> dataRows = new Vector<>();
			for (DisplayableDataRow displayableDataRow : sortedDataRows) {
				if (displayableDataRow.isDisplayed()) {
					double[][] dataRow = getAllFullResDataValuesInRange(
							displayableDataRow.getID(), chunkStart, chunkEnd);
					dataRows.add(dataRow);
				}
			}
			int[] dataRowReadoutPosition = new int[dataRows.size()];

			// Save as CSV
			for (int i = 0; i < dummyDataRow.length; i += resReductionFactor) {
				writer.append(dateFormat.format(new Date((long) dummyDataRow[i][3])));
				writer.append(SEPARATOR);

				for (int j = 0; j < dataRows.size(); j++) {
					double[][] data = dataRows.get(j);
					if (data != null
							&& dataRowReadoutPosition[j] < data.length
							&& data[dataRowReadoutPosition[j]][3] == dummyDataRow[i][3]) {
						// Column 1 holds the value and column 3 the GMT time.
						writer.append(data[dataRowReadoutPosition[j]][1] + "");
						dataRowReadoutPosition[j] += resReductionFactor;
					}
					writer.append(SEPARATOR);
				}
				writer.append(LINE_END);
			}
		}

		// Done
		writer.flush();
		} finally {
		writer.close();
		}
	}

	/**
	 * Retrieves the time zone to be used for display of text, not for the gui components.
	 * 
	 * 
	 * @see #getDefaultDateFormat()
	 * @see #getDataTimeZone()
	 * @see UserSettings.Type#TIME_ZONE
	 */
	public TimeZone getConfiguredTimeZone() {
		UserSettings userSettings = JacServiceGui.getCurrentUserSettings();
		UserSettings.Option timeZoneOption = (UserSettings.Option) userSettings.get(UserSettings.Type.TIME_ZONE);
		// ORIGINAL falls back to GMT when no data time zone is known. LOCAL uses the JVM default.
		// Any other option also gives GMT.
		switch (timeZoneOption) {
			case ORIGINAL:
				TimeZone dataTimeZone = getDataTimeZone();
				if (dataTimeZone != null) {
					return dataTimeZone;
				}
				break;
			case LOCAL:
				return TimeZone.getDefault();
	
			default:
				break;
		}
		return SGUtils.gmtTimezone;
	}

	/**
	 * Retrieves a {@link SimpleDateFormat} to be used for text display. Configured for the
	 * time zone mentioned in {@link #getConfiguredTimeZone()}.
	 * 
	 * @see SGUtils#getDefaultLongDateFormat()
	 */
	public SimpleDateFormat getDefaultDateFormat() {
		SimpleDateFormat sdf = SGUtils.getDefaultLongDateFormat();
		sdf.setTimeZone(getConfiguredTimeZone());
		return sdf;
	}

	/**
	 * Checks all AbstractLoggedParam object available and creates DisplayableDataRow objects
	 * for them, plus having them in a sorted list in {@link #sortedDataRows} and
	 * also split by GUI-group in {@link #guiGroupMap}.
	 */
	private void createDisplayableDataRows() {
		sortedDataRows = new Vector<>(10, 10);
		guiGroupMap = new TreeMap<>();

		for (int i = 0; i < parameters.length; i++) {
			// Create the DisplayableDataRow
			// ... but only for parameters that are not logged event based
			if (!parameters[i].isLoggedEventBased()) {
				// Use a default range unless a numeric parameter provides one
				ValueRange range = new ValueRange(0, 100);
				if (parameters[i] instanceof LoggedNumericParam) {
					range = ((LoggedNumericParam) parameters[i]).getGuiDefaultRange();
					if (range == null) {
						range = ((LoggedNumericParam) parameters[i]).getRange();
					}
				}

				// The colour comes from the index in parameters, which counts the event-based ones
				// that are skipped.
				Color color = Utils.getPaletteColor(i);
				Comparator<DisplayableDataRow> comparator = DisplayableDataRow.createComparator(getGuiGroups());
				boolean isDisplayed;
				isDisplayed = parameters[i].isDefaultSelectedOnGui();
				DisplayableDataRow ddr = new DisplayableDataRow(parameters[i], color, range, comparator, isDisplayed);
				sortedDataRows.add(ddr);

				// Prepare the gui group list for an entry
				if (ddr.getGuiGroup() != null && !ddr.getGuiGroup().isEmpty()) {
					List<DisplayableDataRow> guiGroupList = guiGroupMap.get(ddr.getGuiGroup());
					if (guiGroupList == null) {
						guiGroupList = new Vector<DisplayableDataRow>();
						guiGroupMap.put(ddr.getGuiGroup(), guiGroupList);
					}
					guiGroupList.add(ddr);
				}
			}
		}
		Collections.sort(sortedDataRows);
	}

	/**
	 * @return see {@link #sortedDataRows}
	 */
	public List<DisplayableDataRow> getDisplayableDataRows() {
		return sortedDataRows;
	}

	/**
	 * @param guiGroup
	 *            The GUI group to be requested. Passing a GUI group with a different
	 *            capitalization will not lead to a result.
	 * @return List of parameters in the specified GUI group (<code>null</code> if non
	 *         existent).
	 */
	public List<DisplayableDataRow> getDisplayableDataRows(final String guiGroup) {
		// TreeMap lookup with exact-case keys; returns null for an unknown group.
		return guiGroupMap.get(guiGroup);
	}

	/**
	 * Adds the given listener to a list of listeners to be notified when the JAC connection
	 * state changes.
	 */
	public void registerJacStateListener(final JacConnectionStateListener listener) {
		jacStateListeners.add(listener);
	}

	@Override
	public void registerCursorTimeManager(final CursorTimeListener cursorTimeManager) {
		this.cursorTimeManager = cursorTimeManager;
	}

	/**
	 * Notifies the registered cursor time manager, or handles the change directly if none
	 * is registered.
	 */
	private void fireCursorTimeChanged(final Date newCursorTime) {
		// With no manager registered, this object handles its own notifications.
		if (cursorTimeManager != null) {
			cursorTimeManager.cursorTimeChanged(newCursorTime);
		} else {
			cursorTimeChanged(newCursorTime);
		}
	}

	/**
	 * Notifies the registered cursor time manager, or handles the change directly if none
	 * is registered.
	 */
	private void fireTimeWindowChanged(final Date newStartTime, final Date newEndTime) {
		if (cursorTimeManager != null) {
			cursorTimeManager.timeWindowChanged(newStartTime, newEndTime);
		} else {
			timeWindowChanged(newStartTime, newEndTime);
		}
	}

	/**
	 * Sets the current cursor time to date. If necessary, moves the cached time window such
	 * as to put the cursor back into the middle.
	 */
	@Override
	public void cursorTimeChanged(final Date newCursorTime) {
		cursorTime = newCursorTime;

		// Stop live mode if the user has navigated out of it
		if (isLiveMode() && !newCursorTime.equals(getLatestEntryDate())) {
			setLiveMode(false);
		}

		// Keep the time window once after live mode was stopped by a window change
		if (preventTimeWindowChangeAfterStoppingLiveMode) {
			preventTimeWindowChangeAfterStoppingLiveMode = false;
			return;
		}
		// Move window if necessary
		if (cursorTime.before(timeWindowStart) || cursorTime.after(timeWindowEnd)) {
			long diff = timeWindowEnd.getTime() - timeWindowStart.getTime();
			long newStart = cursorTime.getTime() - (diff / 2);
			fireTimeWindowChanged(new Date(newStart), new Date(newStart + diff));
		}
	}

	/**
	 * Prepares the data for the new time window. I.e., tries to make sure that the
	 * necessary data files are cached.
	 */
	@Override
	public void timeWindowChanged(Date newStartTime, Date newEndTime) {
		timeWindowStart = newStartTime;
		timeWindowEnd = newEndTime;
		createCache(newStartTime, newEndTime, false);
		// In live mode, a window that no longer shows the data end stops live mode. The flag keeps
		// that new window in place.
		if (isLiveMode() && !isDataEndInTimeWindow()) {
			preventTimeWindowChangeAfterStoppingLiveMode = true;
			setLiveMode(false);
		}
	}

	public Date getTimeWindowStart() {
		return timeWindowStart;
	}

	public Date getTimeWindowEnd() {
		return timeWindowEnd;
	}

	public Date getCursorTime() {
		return cursorTime;
	}

	/**
	 * Checks if the end of the current data represented by this manager is inside the
	 * current time window
	 * 
	 * @return <code>true</code> if the last entry is in the current time window
	 */
	public boolean isDataEndInTimeWindow() {
		// Both window bounds count as inside.
		if (getLatestEntryDate().after(timeWindowEnd) || getLatestEntryDate().before(timeWindowStart)) {
			return false;
		}
		return true;
	}

	/**
	 * Class for occurence of errors that make a successful initialization of the app
	 * impossible.
	 */
	public static class FatalInitializationException extends Exception {

		private static final long serialVersionUID = 5367993248121105886L;

		public FatalInitializationException(final String message) {
			super(message);
		}
	}

	/**
	 * Class for occurence of an illegal data folder specification
	 */
	public static class IllegalDataFolderException extends Exception {

		private static final long serialVersionUID = 8367993248121105886L;

		public IllegalDataFolderException() {
			super("The working directory does not exist or does not contain a data folder");
		}
	}

	/**
	 * Class for occurence of a resource that is already locked by another instance
	 */
	public static class ApplicationLockedException extends Exception {

		private static final long serialVersionUID = 7367993248121105886L;

		public ApplicationLockedException() {
			super("There is already an instance of this program accessing this ressource.");
		}
	}

}
