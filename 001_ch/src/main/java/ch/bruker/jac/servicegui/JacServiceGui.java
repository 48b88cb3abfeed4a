/*
 * Main window and command-line entry point of a log viewer that either connects to a detected
 * system or opens a local log file, then shows its data in three tabs. main parses the arguments,
 * copies console output into a size-limited log file and builds the frame. The constructor picks a
 * data source, creates the DataManager, builds the menu and tabs and, in exporting mode, exports
 * log files and exits without ever showing the window. The frame is the hub for cursor-time and
 * time-window events, passing each one to the DataManager and the tabs. Fatal errors go through
 * die, which always ends the process with the ordinal of a ReturnErrorCode as exit status.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.servicegui.graphical.GraphicalDataTab;
import ch.bruker.jac.servicegui.status.StatusTab;
import ch.bruker.jac.servicegui.text.TextLogTab;
import ch.bruker.util.BUtil;
import ch.bruker.util.DualOutputStream;
import ch.bruker.util.HeadlessInfoWindow;
import ch.bruker.util.JOptionPaneTB;
import ch.bruker.util.ReattachableFrame;
import ch.bruker.util.SizeLimitedFileOutputStream;
import ch.bruker.util.UserSettings;
import ch.bruker.util.Utils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Also receives the cursor and time-window events that the tabs and the DataManager report through
 * registerCursorTimeManager, and forwards them to all views so they stay in step.
 */
public class JacServiceGui extends JFrame implements CursorTimeListener, Application
{
    private static final long serialVersionUID = -6495094497003934730L;
    
    /**
     * Constants for returning error codes to the OS.
     */
    private static enum ReturnErrorCode {
        /**
         * The ordinal of each constant is the process exit status, so the order here matters:
         * NO_ERROR exits with 0, UNEXPECTED_ERROR with 1, and so on up to EMPTY_RANGE with 6.
         * Reordering or inserting constants changes the codes callers see.
         */
        NO_ERROR,
        UNEXPECTED_ERROR,
        DATA_CORRUPT,
        ALREADY_RUNNING,
        NO_MATCHING_SYSTEM,
        INVALID_DESTINATION_DIR,
        EMPTY_RANGE,
    }

    // Important directories/files
	private static final File HOME_FOLDER = new File(System.getProperty("user.home"), "jac_servicegui");
    /**
     * Used for the console copy unless main is given -log=<path>.
     */
    public static final File DEFAULT_SYSTEM_OUTPUT_FILE = new File(HOME_FOLDER, "JacServiceGui.log");
    /**
     * Passed to SizeLimitedFileOutputStream in main: 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final long MAX_SYSTEM_OUTPUT_FILE_SIZE = 10*1024*1024L; // 10 MB
    private static final File USER_SETTINGS_FILE = new File(HOME_FOLDER, "user_settings.config");
    /**
     * Only the presence of this file matters. The "Renew Cache (Complete)" menu item creates it
     * just before exiting, and the next constructor run deletes the data folders.
     */
    private static final File DELETE_DATA_ON_RESTART_FLAG = new File(HOME_FOLDER, "delete_data_on_startup");
    /**
     * Static because main sets it before any frame exists and die reads it for its error text. It
     * stays null if the constructor is reached without going through main.
     */
    private static File systemOutputFile; // set to either DEFAULT_ or path given as command line argument
    
    // DataManager and GUI components
    private DataManager dataManager;
    private JTabbedPane tabbedPane;
    private GraphicalDataTab graphicalDataTab;
    private StatusTab statusTab;
    private TextLogTab textLogTab;
    
    /**
     * Lazily filled by getCurrentUserSettings and then shared: the Preferences handler changes
     * this same object and stores it.
     */
    private static UserSettings userSettings;

    /**
     * Immutable holder for the -export argument. main builds it only when the path, the flag and
     * both dates parse, and its presence switches the constructor into exporting mode.
     */
    private static class LogFileExportingProperties
    {
    	final File exportPath;
    	final Date begin,end;
    	final boolean includeSysMsgLog;
    	
    	public LogFileExportingProperties(File exportPath, Date begin, Date end, boolean includeSysMsgLog)
    	{
    		this.exportPath = exportPath;
    		this.begin = begin;
    		this.end = end;
    		this.includeSysMsgLog = includeSysMsgLog;
    	}
    }
    
    /**
     * Normal visible mode; the specific system type and address may be null.
     */
    public JacServiceGui(final SystemType systemType, final InetAddress ipAddress)
    {
    	this(systemType, ipAddress, null);
    }
    /**
     * The order of steps matters. The deletion flag is handled before the DataManager is created
     * so the folders it opens are already gone. User settings load before createMenu and the file
     * chooser read them. The tabs exist before the first time-window and cursor events are pushed
     * to them. If system type or address is given but no system matches, the process exits with
     * code 4.
     */
    public JacServiceGui(final SystemType systemType, final InetAddress ipAddress, final LogFileExportingProperties exportingProps)
    {
        super();
        // With null the title shows only the program name until a data source is chosen.
        setJacTitle(null);
        printSystemInfo();
        final boolean exportingMode = (exportingProps != null);
        SGUtils.println("Starting in "+(exportingMode ? "invisible/exporting mode." : "visible/normal mode."));

        // Setting default java settings
        System.setProperty("iiop.resolvehostname", "false");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImages(SGUtils.PROGRAM_ICONS);
        // Tooltips stay visible for 20000 ms (20 s) and reappear after 100 ms when moving between
        // components.
        ToolTipManager.sharedInstance().setDismissDelay(20000);
        ToolTipManager.sharedInstance().setReshowDelay(100);
        Locale.setDefault(SGUtils.getLocale());
        JOptionPane.setDefaultLocale(SGUtils.getLocale());
        HeadlessInfoWindow.setParentComponent(this);
        // Exporting mode must run without pop-ups, so the info window is switched off there.
        HeadlessInfoWindow.setGlobalVisible(!exportingMode);
        
        // Delete Data Folders if requested
        if (DELETE_DATA_ON_RESTART_FLAG.exists()) {
        	// Runs before any DataManager exists, so nothing holds these folders open yet.
        	SGUtils.println("Detected data deletion flag. Removing "+DataManager.HOME_FOLDER
        			+" and "+DataManager.TEMP_FOLDER);
        	DELETE_DATA_ON_RESTART_FLAG.delete(); // remove the flag so the deletion is done only once
        	Utils.deleteDirectory(DataManager.HOME_FOLDER);
			Utils.deleteDirectory(DataManager.TEMP_FOLDER);
        }
        
        // Load User Settings (from file or defaults)
        getCurrentUserSettings();

        // Create and register listeners for the menu bar
        createMenu();

    	// Determine mode of operation (connection or file)
        boolean specificArgumentProvided = (ipAddress != null || systemType != null);
    	Object location = null;

        // A Vector of Object so the plain string entry for the local file can be added after the
        // found systems.
        List<Object> list = new Vector<Object>(ConnectionManager.scanForConnectedSystems(systemType, ipAddress));
        // An empty scan without specific arguments is not fatal: the user can still choose the
        // local log file.
        if (specificArgumentProvided && list.isEmpty()) {
        	String msg = "No matching system found to connect to. Terminating.";
        	if (!exportingMode) {
        		JOptionPaneTB.showMessageDialog(this, msg, "No matching system", JOptionPane.ERROR_MESSAGE,	SGUtils.PROGRAM_ICONS);
        	}
        	SGUtils.println(msg);
        	System.exit(ReturnErrorCode.NO_MATCHING_SYSTEM.ordinal());
        }
        String localDirString = "Local Log File";
        // Compared with equals below to tell the file choice from a system choice, so this string
        // doubles as a marker.
        list.add(localDirString);
        
        
        setCapsLockKeyState(false); // Ensure that Caps Lock is off at start

        String text = "<html>Please choose the data source:<br/>" +
                      "(Either a connected system or a local log file)</html>";
        // Only one match plus the local-file entry gives size 2, e.g. -ip given and one system
        // found gives [system, "Local Log File"], so index 0 is taken without asking. With two
        // matches the size is 3 and the dialog is shown.
        boolean skipUserSelection = specificArgumentProvided && (list.size() == 2);
        location = skipUserSelection ? 
        		list.get(0) /* either connection found with required parameters or file*/
        		: JOptionPaneTB.showSelectionDialog(this, list, text, SGUtils.PROGRAM_ICONS);

        // Also false when the dialog is cancelled, since location is then null.
        boolean standalone = localDirString.equals(location);

        // Now initialize data manager with user's choice:
        
        do { // do...while because we return to this point when the IllegalDataFolderException occurs.
            
            // Let user choose local log file
        	if (standalone) {
        		// Asked again on every pass, so after an invalid file the user can pick another or
        		// cancel.
        		location = showLogFileChooser();
        	}
        	
            // Exit application if the file chooser or device selection has been cancelled
            if (location == null) {
                // Exits with 0 because a cancel by the user is not an error.
                System.exit(0);
            }
            
            try {
                // The loop ends only when this succeeds; dataManager stays null after an
                // IllegalDataFolderException.
                dataManager = new DataManager(location, standalone);
                setJacTitle(location);
            }
            catch(DataManager.IllegalDataFolderException idfe) {
                String msg = "The selected file is not a valid JAC log file.";
                JOptionPaneTB.showMessageDialog(this, msg, "Not a valid log file",
                        JOptionPane.ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);
            }
            catch (Exception e) { // calls System.exit() and does not return
                // In exporting mode the error is only logged, never shown in a dialog.
                die(e, !exportingMode);
            }
        }
        while (dataManager == null);

        tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        getContentPane().setLayout(new GridBagLayout());
        // Weights 1,1 with fill BOTH let the tabbed pane take all space when the frame is resized;
        // the last two values add 10 pixels of internal padding.
        getContentPane().add(tabbedPane, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,
        		GridBagConstraints.BOTH, new Insets(0,0,0,0),10,10));
        
        graphicalDataTab = new GraphicalDataTab(dataManager);
        statusTab         = new StatusTab(dataManager);
        textLogTab       = new TextLogTab(dataManager, this);
        
        // All three tabs and the DataManager report user changes back to this frame, which then
        // pushes the change to everyone, including the sender.
        graphicalDataTab.registerCursorTimeManager(this);
        statusTab.registerCursorTimeManager(this);
        textLogTab.registerCursorTimeManager(this);
        dataManager.registerCursorTimeManager(this);
        
        // set up correct state without entering live mode
        timeWindowChanged(dataManager.getTimeWindowStart(), dataManager.getTimeWindowEnd());
        // Calling the handlers directly pushes the DataManager's stored window and cursor into
        // every view before the first display.
        cursorTimeChanged(dataManager.getCursorTime());
        
        tabbedPane.add("Graphical Data", graphicalDataTab);
        tabbedPane.add("Status", statusTab);
        tabbedPane.add("Text Log", textLogTab);
        // Double-clicking the title of the selected tab moves that tab's component into its own
        // ReattachableFrame.
        tabbedPane.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent me)
            {
                // Only a double click inside the bounds of the selected tab counts; clicks on
                // other tabs or on the empty tab strip are ignored, and null bounds are skipped.
                Rectangle rect = tabbedPane.getUI().getTabBounds(tabbedPane, tabbedPane.getSelectedIndex());
                if ((rect != null) && rect.contains(me.getPoint()) && (me.getClickCount() == 2))
                {
                    JComponent tabComponent = (JComponent) tabbedPane.getSelectedComponent();
                    String title = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());

                    ReattachableFrame detached = new ReattachableFrame(title, tabComponent, tabbedPane);
                    detached.setIconImages(SGUtils.PROGRAM_ICONS);
                    // Adding the component to another container removes it from the tabbed pane in
                    // Swing, so the tab disappears while detached.
                    detached.getContentPane().add(tabComponent);
                    detached.pack();
                    detached.setVisible(true);
                }
            }
        });

        
        // The window opens at 1600 x 700 pixels.
        setPreferredSize(new Dimension(1600, 700));
        pack();
        setVisible(!exportingMode); // create this window, but don't show it (yet) for exportingMode
        
        // Copied into final locals because the anonymous Runnable can only capture effectively
        // final values.
        final boolean startLiveModeImmediately = !standalone;
        final LogFileExportingProperties props = exportingProps;
        // Deferred to the event thread so it runs after the constructor has returned and the frame
        // is laid out.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Start live mode if using a connected system (and if NOT switched for exporting)
            	if (!exportingMode) {
                    // Live mode starts only for a connected system; a local file stays in offline
                    // view.
                    dataManager.setLiveMode(startLiveModeImmediately);
            	} else {
            		// EXPORTING MODE (NO GUI IN THIS CASE)
            		// Initiate export of log files of connected system into a ZIP file, then terminate
            		try {
						// exportLogfiles returning false means nothing was in the range, giving
						// exit code 6 (EMPTY_RANGE); otherwise 0.
						boolean empty = !dataManager.exportLogfiles(
								props.exportPath, props.begin, props.end, props.includeSysMsgLog);
						SGUtils.println("Self-terminating after logfile exporting procedure");
						System.exit(empty ? ReturnErrorCode.EMPTY_RANGE.ordinal() : ReturnErrorCode.NO_ERROR.ordinal());
					} catch (IOException ioe) {
						SGUtils.println("Exporting files into archive failed: "+ioe);
						// Any IOException while exporting is reported as code 5
						// (INVALID_DESTINATION_DIR).
						System.exit(ReturnErrorCode.INVALID_DESTINATION_DIR.ordinal());
					}
                }
            }
        });
    }
    
    /**
     * Builds "<source> - <program name and version>". For a File the source is "Offline: " plus
     * the file name, for a connected system "Online: " plus its type name and host address; for
     * null or any other object only the program name is shown.
     */
    private void setJacTitle(final Object location)
    {
        String programName = "JAC Data Viewer and Service GUI "+SGUtils.getVersion();
		String resourceName = ""; // empty unless a file or connection
		if (location instanceof File) {
        	resourceName="Offline: "+((File)location).getName();
        } else if (location instanceof ConnectionManager.ConnectedSystem) {
        	ConnectionManager.ConnectedSystem conSys = (ConnectionManager.ConnectedSystem)location;
        	resourceName="Online: "+conSys.systemType.name+" "+conSys.address.getHostAddress();
        }
		// The separator is added only when there is a source name, so the title never starts with
		// " - ".
		String title = (resourceName.isEmpty() ? "" : resourceName+" - ")+programName;
        setTitle(title);
    }

    
    // Remember the last location that has been chosen in the file chooser
    private File lastFileChooserLocation = null;
    
    /**
     * Returns the chosen file or directory, or null on cancel. The remembered folder is updated
     * only on approval, to the parent of the selection.
     */
    private File showLogFileChooser()
    {
        if (lastFileChooserLocation == null) {
            lastFileChooserLocation = (File) getCurrentUserSettings().get(UserSettings.Type.DEFAULT_LOG_FOLDER);
        }
        
        // If caps lock is ON, enable access to "exported" folders. Otherwise only *.bin files are shown and folders are not selectable
        boolean specialFeature = getCapsLockKeyState(); 
        // Turned off right after reading, so the special mode applies to this one dialog only.
        setCapsLockKeyState(false); // switch off caps lock again
        
        JFileChooser fileChooser = new JFileChooser();
        if (!specialFeature) {
        	fileChooser.setFileFilter(new FileNameExtensionFilter("Exported JAC Log Files (.bin)", "bin"));
        }
        fileChooser.setFileSelectionMode(specialFeature ?  JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Choose the local log file");
        fileChooser.setCurrentDirectory(lastFileChooserLocation);
        Utils.sleep(100); // short pause after creating the file chooser before showing it
        int returnVal = fileChooser.showOpenDialog(this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            lastFileChooserLocation = selectedFile.getParentFile();
            return selectedFile; // return chosen local log file
        }
        return null;
    }
    
    /**
     * Platforms that cannot set locking keys throw UnsupportedOperationException, which is ignored
     * so startup and the chooser keep working.
     */
    @SuppressWarnings("static-access")
	private static void setCapsLockKeyState(final boolean on) {
    	try {
    	    Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_CAPS_LOCK, on);
    	} catch (UnsupportedOperationException e) {}
    }
    
    /**
     * Reports false where the key state cannot be read, which keeps the chooser in its normal file
     * mode.
     */
    @SuppressWarnings("static-access")
	private static boolean getCapsLockKeyState() {
    	try {
    		return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
    	} catch (UnsupportedOperationException uoe) {
    		return false;
    	}
    }
    
    /**
     * Loads the settings only on the first call and caches them in the static field. Without a
     * settings file, completeWithWDefaultValues gets null and supplies all defaults; with a file,
     * it only fills in the entries that are missing.
     */
    public static UserSettings getCurrentUserSettings()
    {
        if (userSettings == null)
        {
            if (USER_SETTINGS_FILE.exists()) {
            	// Load user's settings from file
                userSettings = (UserSettings) SGUtils.load(USER_SETTINGS_FILE);
            }
            // Fill any empty settings with default values (always do this)
            userSettings = UserSettings.completeWithWDefaultValues(userSettings);
        }
        // Every later call returns the same cached object, so changes made through the Preferences
        // dialog are visible to all callers.
        return userSettings;
    }
    
    /**
     * Builds the File menu. The handlers run later on the event thread and use the dataManager and
     * tab fields, which the constructor sets right after this call.
     */
    private void createMenu()
    {
        // Menu
        JMenuBar menuBar = new JMenuBar();

        // File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        menuBar.add(fileMenu);

        JMenuItem prefsMenuItem = new JMenuItem("Preferences", 'F');
        fileMenu.add(prefsMenuItem);

        prefsMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The panel edits a copy of the settings; nothing changes unless OK is pressed.
                ConfigPanel cf = new ConfigPanel(userSettings);
                
                int userAction = JOptionPane.showOptionDialog(JacServiceGui.this, cf, "Preferences",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

                if (userAction == JOptionPane.OK_OPTION)
                {
                    // Merged into the shared object and written to disk at once, then the views
                    // refresh at the current cursor and the graphical tab reloads its toolbar.
                    userSettings.putAll(cf.getUserSettings());
                    SGUtils.store(userSettings, USER_SETTINGS_FILE);
                    cursorTimeChanged(dataManager.getCursorTime()); // refresh data
                    graphicalDataTab.reload(); // reload view toolbar
                }
            }
        });
        
        JMenuItem systemInfoMenuItem = new JMenuItem("System Info", 'S');
        fileMenu.add(systemInfoMenuItem);
        
        systemInfoMenuItem.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
        	{
        		final String systemInfoParameterText = dataManager.getSystemInfo();
                InfoPanel infoPanel = new InfoPanel(systemInfoParameterText);

                JOptionPane.showMessageDialog(JacServiceGui.this, infoPanel, "System Information",
                        JOptionPane.PLAIN_MESSAGE);
        	}
        });
        
        fileMenu.addSeparator();
        
        JMenuItem deleteCacheMenuItem = new JMenuItem("Renew Graphic Cache (Quick)...", 'R');
        fileMenu.add(deleteCacheMenuItem);
        
        deleteCacheMenuItem.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent ae)
			{
                // Refused in live mode; the user has to stop live mode first.
                if (dataManager.isLiveMode()) {
                    String msg = "The cache cannot be deleted in live mode. Stop live mode first!";
                    JOptionPane.showMessageDialog(JacServiceGui.this, msg, "Cannot delete cache", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                String msg = "Do you want to remove the (auto-generated) graphical cache for the currently displayed dataset?";
                int userAction = JOptionPane.showConfirmDialog(JacServiceGui.this, msg, "Confirm delete", JOptionPane.OK_CANCEL_OPTION);

                if (userAction == JOptionPane.OK_OPTION)
                {
                	// startOver below runs even when clearing failed, so the view is rebuilt
                	// either way.
                	final boolean success = dataManager.clearCache();
                    if (!success) {
                        String errMsg = "Cache could not be deleted.";
                        JOptionPane.showMessageDialog(JacServiceGui.this, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    try {
                    	dataManager.startOver();
					} catch (Exception e) {
						 // die never returns; it always ends the process.
						 die(e, true);
					}
                }
			}
        });
        
        JMenuItem deleteAllCacheMenuItem = new JMenuItem("Renew Cache (Complete)...");
        fileMenu.add(deleteAllCacheMenuItem);
        
        deleteAllCacheMenuItem.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent ae)
			{
                String msg = "<html><p>Do you want to remove ALL the local copies of the log files<br/>" +
                                            "on this computer and the auto-generated graphical cache?<br/>" +
                                            "(The original log files on the machines will remain)</p><br/>" +
                             
                             "<p>This operation requires the application to terminate, and<br/>" +
                                            "must be manually restarted afterwards.</p><br></html>";
                // Even if the flag file cannot be created, the program still exits, but then no
                // deletion happens on the next start.
                int userAction = JOptionPane.showConfirmDialog(JacServiceGui.this, msg, "Confirm delete", JOptionPane.OK_CANCEL_OPTION);

                if (userAction == JOptionPane.OK_OPTION)
                {
                	// Actual deleting of folders will happen at next startup of the program (of this class JacServiceGui);
                	// Create the flag file now before continuing with exit
                	try {
                		DELETE_DATA_ON_RESTART_FLAG.createNewFile();
                	} catch (IOException ioe) {
                		ioe.printStackTrace();
                	}
                    // Terminate the program normally (just like e.g. closing the main frame would)
                    System.exit(ReturnErrorCode.NO_ERROR.ordinal());
                }
			}
        });
        
        fileMenu.addSeparator();
        
        JMenuItem systemConnectMenuItem = new JMenuItem("Connect to System...", 'C');
        fileMenu.add(systemConnectMenuItem);
        
        systemConnectMenuItem.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent ae)
			{
				// Check for connected systems
                List<ConnectionManager.ConnectedSystem> list = ConnectionManager.scanForConnectedSystems(null,null);

                // Stops here with an error dialog when no system is found, and the current data
                // source stays unchanged.
                if (list.size() == 0)
                {
                    String msg = "Cannot connect as there were no systems detected to connect to.";
                    String title = "No systems detected";
                    JOptionPane.showMessageDialog(JacServiceGui.this, msg, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String text = "Please choose the system you want to connect to:";
                // The dialog returns null when cancelled, and then nothing changes.
                ConnectionManager.ConnectedSystem connectedSystem = (ConnectionManager.ConnectedSystem) JOptionPaneTB.showSelectionDialog(JacServiceGui.this, list, text, SGUtils.PROGRAM_ICONS);

                if (connectedSystem != null)
                {
                    try
                    {
                    	// Finally switch to new location and start live mode
                        dataManager.switchLocation(connectedSystem, false);
                        // The title and the graphical and status tabs are updated only after the
                        // switch succeeds.
                        setJacTitle(connectedSystem);
                        graphicalDataTab.reload();
                        statusTab.reload();
                        // Live mode is started in a later event-thread task, after the reloads of
                        // this handler have finished.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                dataManager.setLiveMode(true); // Start real-live mode in GUI Thread (safe)
                            }
                        });
                    }
                    catch (Exception e) { // calls System.exit() and does not return
                        die(e, true);
                    }
                }
			}
        });
        
        JMenuItem switchFolderMenuItem = new JMenuItem("Open Local Log File...", 'O');
        fileMenu.add(switchFolderMenuItem);
        
        switchFolderMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
            	// Repeats until a valid file is loaded or the chooser is cancelled; other
            	// exceptions go to die, which exits.
            	do
            	{
            		final File selectedFile = showLogFileChooser();
                    if (selectedFile == null) {
                        break; // leave method if user cancelled file chooser
                    }

                    try
                    {
                        // Switch to the selected local log file
                        dataManager.switchLocation(selectedFile, true);
                        setJacTitle(selectedFile);
                        graphicalDataTab.reload();
                        statusTab.reload();
                        break;
                    }
                    catch(DataManager.IllegalDataFolderException idfe) {
                    	String msg = "The selected file is not a valid JAC log file.";
                        JOptionPane.showMessageDialog(JacServiceGui.this, msg, "Not a valid log file", JOptionPane.ERROR_MESSAGE);
                    }
                    catch (Exception e) { // calls System.exit() and does not return
                    	die(e, true);
                    }
            		
            	} // repeat if exception occurred
            	while (true);
            }
        });

        JMenuItem getJavaLogMenuItem = new JMenuItem("Open System Messages Log", 'M');
        // Index 12 of "Open System Messages Log" is the capital M of "Messages"; without this the
        // first m, in "System" at index 10, would be underlined.
        getJavaLogMenuItem.setDisplayedMnemonicIndex(12);
        fileMenu.add(getJavaLogMenuItem);

        getJavaLogMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
            	boolean cannotAutoOpen = false;
            	// Opens a copy with changed line endings, SystemMessages.txt next to the original,
            	// and not the log itself.
            	final File sysMsgLog = dataManager.getSystemMessageLogFilePath();
            	final File sysMsgLogReplaced = new File(sysMsgLog.getParent(), "SystemMessages.txt");
                try
                {
                    // If live mode, copy file from JAC now (manually triggered)
                    if(!dataManager.isStandalone()) {
                        SGUtils.println("Transfering newest version of SystemMessages.log from JAC");
                        dataManager.transferSystemMessagesLog();
                    }
                    // A missing log is normal for a local file (info message) but an error after a
                    // failed transfer from a connected system.
                    if (!sysMsgLog.exists()) {
                    	final String msg = dataManager.isStandalone() ? "There is no system messages log included in this log file!"
                    			: "Could not get the system messages log.";
                    	final int messageType = dataManager.isStandalone() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE;
                        JOptionPane.showMessageDialog(JacServiceGui.this, msg, "Opening not possible", messageType);
                        return;
                    }

                    // Replace end-lines in file and store as new file, then open that
                    SGUtils.println("Replacing end-lines in: "+sysMsgLog+" -> "+sysMsgLogReplaced.getName());
            		Utils.replaceEndlinesInFile(sysMsgLog, sysMsgLogReplaced);
                    
                    // Open file with OS's default editor
                    if (BUtil.isWindows && System.getProperty("os.name").toLowerCase().contains("xp"))
                    {
                        // special handling for WinXP: open via "cmd /c start" with quoted spaces in the path
                        SGUtils.println("Opening in WinXP default editor: "+sysMsgLogReplaced);
                        // Each space is wrapped in quotes so cmd reads the path as one argument,
                        // e.g. C:\My Docs\a.txt becomes C:\My" "Docs\a.txt.
                        String escapedPath = sysMsgLogReplaced.getPath().replace(" ", "\" \"");

                        Process p = Runtime.getRuntime().exec("cmd /c \"start " + escapedPath +"\"");
                        // A non-zero exit status from cmd means the file could not be opened, so
                        // the manual-open hint is shown.
                        if (p.waitFor() != 0) {
                            cannotAutoOpen = true;
                        }
                    }
                    else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
                    {
                    	SGUtils.println("Opening in system default editor: "+sysMsgLogReplaced);
                        Desktop.getDesktop().open(sysMsgLogReplaced);
                    }
                    else {
                    	cannotAutoOpen = true;
                    }
                }
                catch(IOException e) {
                    SGUtils.println("Could not open file with default application: "+e.getMessage());
                    cannotAutoOpen = true;
                } catch (InterruptedException e) {
                } // ignore, thrown only by the WinXP code

                // All failure paths end here and show the full path of the converted copy so the
                // user can open it by hand.
                if (cannotAutoOpen) {
                    String msg = "<html>Opening files automatically is not supported on this platform for this file type.<br/>" +
                                 "Please open the file manually:<br/>" +
                                  sysMsgLogReplaced.getPath() +
                                   "</html>";
                    String title = "Cannot auto-open";
                    JOptionPane.showMessageDialog(JacServiceGui.this, msg, title, JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        
        fileMenu.addSeparator();
        
        JMenuItem exportLogfilesMenuItem = new JMenuItem("Export Logfiles...", 'E');
        fileMenu.add(exportLogfilesMenuItem);
        exportLogfilesMenuItem.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent ae)
        	{
        		// A fresh exporter for each use. The export dialog appears only if the range
        		// dialog returns true.
        		final LogfileExporter exporter = new LogfileExporter(JacServiceGui.this, dataManager);
        			if (exporter.showLogRangeSelectionDialog()) {
        				exporter.showLogExportDialog();
        			}
        	}
        });
        
        JMenuItem exportCsvMenuItem = new JMenuItem("Export to CSV...", 'X');
        fileMenu.add(exportCsvMenuItem);
        exportCsvMenuItem.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent ae)
        	{
        		final LogfileExporter exporter = new LogfileExporter(JacServiceGui.this, dataManager);
        			String msg = "All the currently displayed (selected) data rows will be exported.\n"+
        					"The data will be exported in full resolution.\n"+
        					"Exporting big date ranges results in huge files.";
        			JOptionPane.showMessageDialog(JacServiceGui.this,msg,"Information", JOptionPane.INFORMATION_MESSAGE);
        			// Same two-step flow as the log file export, after a notice that
        			// full-resolution exports of long ranges get large.
        			if (exporter.showCsvRangeSelectionDialog()) {
        				exporter.showCsvExportDialog();
        			}
        	}
        });
        
        JMenuItem printMenuItem = new JMenuItem("Print...", 'P');
        // Ctrl+P starts printing from anywhere in the frame.
        printMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
        fileMenu.add(printMenuItem);
        printMenuItem.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent e)
			{
				PrinterJob printJob = PrinterJob.getPrinterJob();
				// Prints the graphical tab, whichever tab is currently shown.
				printJob.setPrintable(graphicalDataTab);
				// printDialog returns false on cancel, and then nothing is printed.
				if (printJob.printDialog())
				{
					try
					{
						printJob.setJobName("JAC Service GUI print");
						printJob.print();
					}
					catch (PrinterException pe) {
						// Print errors are only logged; the application keeps running.
						SGUtils.println("Error printing: "+pe);
					}
				}	
			}
        });
        
        fileMenu.addSeparator();
        
        JMenuItem exitMenuItem = new JMenuItem("Exit", 'T');
        fileMenu.add(exitMenuItem);

        exitMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hiding and disposing before exit matches what the close button does through
                // EXIT_ON_CLOSE.
                setVisible(false);
                dispose();
                System.exit(ReturnErrorCode.NO_ERROR.ordinal());
            }
        });

        // Done with menu
        setJMenuBar(menuBar);
    }
    
    /**
     * Always ends the process, so callers can treat it as not returning. The default message names
     * the console log and data folders. A FatalInitializationException puts its own message first
     * and exits with 2. An ApplicationLockedException shows only its own message and exits with 3.
     * Anything else exits with 1. The dialog is shown only when visibleFeedback is true.
     */
    private void die(final Exception e, final boolean visibleFeedback)
    {
    	String DEFAULT_MESSAGE = 
				"Program terminated unexpectedly.\nIf this problem persists, contact Acme service.\n\n"+
                "When contacting Acme service, please include:\n"+systemOutputFile+"\n\n"+
                "Data folders:\n"+DataManager.HOME_FOLDER+"\n"+DataManager.TEMP_FOLDER+"\n";
        // The stack trace goes to System.err, which main copies into the program log file.
        e.printStackTrace();
        SGUtils.println("Program is in inconsistent state... terminating");
        String message = DEFAULT_MESSAGE;
        String title = "Unhandled Program Error";
        ReturnErrorCode errorCode = ReturnErrorCode.UNEXPECTED_ERROR;
        // customize message for known severe exception types
        if (e instanceof DataManager.FatalInitializationException) {
        	message = e.getMessage()+"\n"+DEFAULT_MESSAGE;
        	title = "Fatal Initialization Error";
        	errorCode = ReturnErrorCode.DATA_CORRUPT;
        }
        else if (e instanceof DataManager.ApplicationLockedException) {
        	message = e.getMessage();
        	title = "Application already running";
        	errorCode = ReturnErrorCode.ALREADY_RUNNING;
        }
        if (visibleFeedback) {
        	JOptionPaneTB.showMessageDialog(this, message,title, JOptionPane.ERROR_MESSAGE, SGUtils.PROGRAM_ICONS);
        }
        System.exit(errorCode.ordinal());
    }

    // Listen to GUI events on time cursor dragging
    @Override
    public void cursorTimeChanged(final Date newCursorTime)
    {
    	// Call the respective tab-panels (views)
        dataManager.cursorTimeChanged(newCursorTime);
        // The DataManager gets the new time first, so the tabs read data that already match it.
        graphicalDataTab.cursorTimeChanged(newCursorTime);
        statusTab.cursorTimeChanged(newCursorTime);
        textLogTab.cursorTimeChanged(newCursorTime);
    }

    // Listen to GUI events on zooming and panning in the graphical data view
    @Override
    public void timeWindowChanged(Date newStartTime, Date newEndTime)
    {
        // The status tab is not told about time-window changes; it only gets cursor updates.
        dataManager.timeWindowChanged(newStartTime, newEndTime);
        graphicalDataTab.timeWindowChanged(newStartTime, newEndTime);
        textLogTab.timeWindowChanged(newStartTime, newEndTime);
    }
    
    @Override
    public void bringGraphicalDataTabToFront()
    {
        // A detached tab is no longer in the tabbed pane, and indexOfComponent then returns -1, so
        // nothing is selected.
        if(tabbedPane.indexOfComponent(graphicalDataTab) >= 0) {
            tabbedPane.setSelectedComponent(graphicalDataTab);
        }
    }

    /**
     * Runs from the constructor after main has redirected output, so this header also lands in the
     * program log file.
     */
    private static void printSystemInfo()
    {
        SGUtils.println("Protocol of JAC Data Viewer and Service GUI "+SGUtils.getVersion());
        SGUtils.println("Operating System: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "
                +System.getProperty("os.arch"));
        SGUtils.println("Java Runtime: "+System.getProperty("java.version")+" ("+System.getProperty("java.home")+")");
    }

	/**
	 * Each argument is tested against all four patterns, and a later match overwrites an earlier
	 * one. Arguments that match nothing or fail to parse are dropped silently and only noticed
	 * through the count check below. The log redirection must run before the frame is built so all
	 * startup output reaches the file.
	 */
	public static void main(String[] args)
    {
        // Without arguments the regular GUI is started.
        // Args which will be recognized:
        // -type=<System Type>, e.g. "MAXIS", "IMPACT"
        // -ip=<IP Address>, e.g. 192.168.0.1
        // -log=<Path>, e.g. C:\Programs\jac_log.bin
        // -export=<Path>,<include sys_msg.log>,<StartDate>,<EndDate> (exporting mode without GUI popups)
        SystemType   systemType = null;
        InetAddress  ipAddress = null;
        File         programLogfile = null;
        LogFileExportingProperties exportingProperties = null;
        
        // With matches() the optional quotes around the value are dropped, so -type="X" and
        // -type=X both give X.
        Pattern systemTypePattern = Pattern.compile("-type=\"?(.*?)\"?");
        Pattern ipAddressPattern = Pattern.compile("-ip=(.*)");
        Pattern programLogfilePattern = Pattern.compile("-log=\"?(.*?)\"?");
        // Four comma-separated parts: path, include flag, start date, end date. The lazy groups
        // plus matches() force the commas to separate them, so the path part cannot contain a
        // comma.
        Pattern exportAddressPattern = Pattern.compile("-export=\"?(.*?)\"?,(.*?),(.*?),(.*?)");
        
        for (String arg : args) {
        	Matcher systemTypeMatcher = systemTypePattern.matcher(arg);
        	if (systemTypeMatcher.matches()) {
        		String systemTypeString = systemTypeMatcher.group(1);
        		systemType = SystemType.getByName(systemTypeString);
        	}
        	
        	Matcher ipAddressMatcher = ipAddressPattern.matcher(arg);
        	if (ipAddressMatcher.matches()) {
        		try {
        			String ipAddressString = ipAddressMatcher.group(1);
        			// An unresolvable host is ignored, leaving ipAddress null and making the
        			// argument count as invalid.
        			ipAddress = InetAddress.getByName(ipAddressString);
        		} catch (UnknownHostException e) {}
        	}
        	
        	Matcher programLogfileMatcher = programLogfilePattern.matcher(arg); 
        	if (programLogfileMatcher.matches()) {
        		String programLogfileString = programLogfileMatcher.group(1);
        		programLogfile = new File(programLogfileString);
        	}
        	
        	Matcher exportAddressMatcher = exportAddressPattern.matcher(arg);
        	if (exportAddressMatcher.matches()) {
        		try {
	        		File path = new File(exportAddressMatcher.group(1));
	        		boolean includeSysMsg = Utils.parseBoolean(exportAddressMatcher.group(2));
	
	        		SimpleDateFormat sdf = SGUtils.getDefaultShortDateFormat();
	        		// The start date becomes the beginning and the end date the end of its day in
	        		// GMT, so a single-day range still covers the whole day.
	        		Date start = Utils.getBorderOfDay(sdf.parse(exportAddressMatcher.group(3)),
	        				SGUtils.gmtTimezone, SGUtils.gmtTimezone, true); // "Start of day" time variant of start date
	        		Date end = Utils.getBorderOfDay(sdf.parse(exportAddressMatcher.group(4)),
	        				SGUtils.gmtTimezone, SGUtils.gmtTimezone, false); // "End of day" time variant of end date
	
	        		exportingProperties = new LogFileExportingProperties(path, start, end, includeSysMsg);
        		} catch (Exception e) {}
        	}
        }
        
        try {
            // Redirect console output additionally into the program log file
            systemOutputFile = (programLogfile == null) ? DEFAULT_SYSTEM_OUTPUT_FILE : programLogfile;
            HOME_FOLDER.mkdirs();
            // The file from a previous run is removed so each run starts with a fresh log.
            systemOutputFile.delete(); // delete file from previous run(s)
            SizeLimitedFileOutputStream lfos = new SizeLimitedFileOutputStream(MAX_SYSTEM_OUTPUT_FILE_SIZE, systemOutputFile);
            // Both streams are copied into the same size-limited file as well as the console, with
            // auto-flush enabled so lines reach the file at once.
            System.setOut(new PrintStream(new DualOutputStream(lfos, System.out), true));
            System.setErr(new PrintStream(new DualOutputStream(lfos, System.err), true));
        } catch (FileNotFoundException e) {
            // Without the file, output stays on the console only and startup continues.
            e.printStackTrace();
        }
        System.out.println(systemOutputFile.getAbsolutePath());
        // Counts recognized options and compares them with the argument count. For example, one
        // valid -ip and one unknown argument give 1 against 2, so the warning is printed.
        int nrOfValidArgs = (systemType == null ? 0 : 1) + (ipAddress == null ? 0 : 1) + (programLogfile == null ? 0 : 1) +
                            (exportingProperties == null ? 0 : 1);
        if (nrOfValidArgs != args.length) {
        	SGUtils.println("Recognized arguments: "+(systemType != null ? "system type, " : "")+(ipAddress != null ? "IP address, " : "")
        			+(programLogfile != null ? "program logfile, " : "")+(exportingProperties != null ? "data exporting, " : ""));
        	String pattern = SGUtils.getDefaultShortDateFormat().toPattern();
        	SGUtils.println("Warning: Not all arguments are valid. Possible arguments are:"+Utils.NL+
                    "			-type=<system type>"+Utils.NL+
                    "			-ip=<IP address>"+Utils.NL+
                    "			-log=<path>"+Utils.NL+
                    "			-export=<path>,<incl_sys_msg>,<startdate>,<enddate>   (GMT, "+pattern+")");
        }

        try {
            // The frame reference is not kept; after the constructor returns, the event thread
            // keeps the program running.
            new JacServiceGui(systemType, ipAddress, exportingProperties);
        } catch (Exception e) {
            // Exceptions that escape the constructor are only printed; no exit code is set here.
            e.printStackTrace(); // catch all initialization errors
        }
    }
}
