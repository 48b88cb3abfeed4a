/*
 * Builds one viewer window for a single Source and wires its parts together through the EventBus
 * held in appState.updates. The constructor creates the shared AppState, registers this frame and
 * each tab as subscribers, builds the DataStore, adds the tabs and posts the initial cursor header
 * only after every subscriber is registered. Menu items either act directly on appState, dataStore
 * or source, or post Trigger objects that come back to this frame's @Subscribe handlers, which
 * open the system info and login dialogs or select a tab by its class. The frame stays hidden
 * until display() is called. Closing goes through shutdown(), which exits the process only when no
 * other visible window of this class remains.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.data.DataStore;
import ch.bruker.jac.servicegui.data.Tag;
import ch.bruker.jac.servicegui.data.io.FileSource;
import ch.bruker.jac.servicegui.data.io.SftpSource;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.jac.servicegui.data.io.SourceProperties;
import ch.bruker.jac.servicegui.graphical.GraphTab;
import ch.bruker.jac.servicegui.net.JacDeviceScanner;
import ch.bruker.jac.servicegui.status.StatusTab;
import ch.bruker.jac.servicegui.systems.JacType;
import ch.bruker.jac.servicegui.text.TextLogState;
import ch.bruker.jac.servicegui.text.TextLogTab;
import ch.bruker.jac.servicegui.timer.TimerTab;
import ch.bruker.util.DynamicSelectionDialog;
import ch.bruker.util.FixedOrderTabbedPane;
import ch.bruker.util.ProgressTask;
import ch.bruker.util.ReattachableFrame;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import org.joda.time.DateTime;

/**
 * A main window for one data source; several may exist in one process, each with its own AppState,
 * DataStore and event bus.
 */
public class JacServiceGui extends JFrame {

    public static final int DEFAULT_PORT = 80;
    /**
     * Read once at class load; System.getProperty returns null if the property is not set.
     */
    public static final String USER_HOME = System.getProperty("user.home");
    /**
     * The source passed to the constructor; its api may be null, and its archives are invalidated
     * by the retransmit menu item.
     */
    private Source source;
    /**
     * Replaced by the clear-cache action on a background thread; listeners read this field when
     * they run, so they see whichever store is current at that time.
     */
    private DataStore dataStore;
    /**
     * Shared application state whose updates bus links the menu, tabs and this frame's handlers.
     */
    private AppState appState;
    /**
     * Wraps the JTabbedPane; the mnemonic index tabIdx must follow the order in which tabs are
     * added here.
     */
    private FixedOrderTabbedPane tabbedPane;

    /**
     * main() method for standalone execution of this class.
     * 
     * @param args Command line arguments passed to main()
     * @throws IOException
     * @throws URISyntaxException
     * @see ch.bruker.jac.servicegui.Runner
     */
    public static void main(String[] args) throws IOException, URISyntaxException {
        // Delegates all startup to Runner, which creates and shows windows of this class.
        Runner.main(args);
    }

    /**
     * Contructor for class JacServiceGui
     * @param source a Source object (JAC, JACi or BSMS)
     * @param developerGui If true, developer features of the status tab
     *          are enabled
     * @param guiProps GUI properties from the command line arguments
     * @param noTimeServer If true, the time server is not used
     * @see ch.bruker.jac.servicegui.RunnerArguments
     */
    JacServiceGui(Source source, boolean developerGui, final RunnerArguments.GuiProps guiProps, boolean noTimeServer) {

        // Swing only allows setUndecorated before the frame is displayable, so it must run before
        // pack() in display().
        if (guiProps.undecorated) {
            this.setUndecorated(true);
        }

        // Chooses the AV4i/BSMS variant, which changes the title, omits the Status tab and forces
        // the second bindDataStore argument to true.
        boolean AV4I_BSMS = JacType.AV4I_BSMS.equals(source.origin.type);
        if (AV4I_BSMS) setTitle(source + " - AV4i/BSMS Diagnostics " + Manifest.versionString());
        else setTitle(source + " - JAC Data Viewer and Service GUI " + Manifest.versionString());
        // A process-wide system property, so it affects every window in the JVM, not only this
        // one.
        System.setProperty("iiop.resolvehostname", "false");
        // Disposing instead of exiting lets one window close while others stay open; shutdown()
        // decides whether the process ends.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setIconImages(SGUtils.PROGRAM_ICONS);
        // These ToolTipManager settings are global: tooltips stay up for 20 * 1000 = 20000 ms and
        // reappear after 100 ms.
        ToolTipManager.sharedInstance().setDismissDelay(20 * 1000);
        ToolTipManager.sharedInstance().setReshowDelay(100);
        Locale.setDefault(SGUtils.getLocale());
        JOptionPane.setDefaultLocale(SGUtils.getLocale());

        this.source = source;
        this.appState = new AppState(source.origin.type, noTimeServer);
        // AppState subscribes to its own bus so it also receives events posted by itself and by
        // other components.
        appState.updates.register(appState);
        // The root frame bound here is later used as the parent for ProgressTask dialogs and the
        // settings dialog through getRootFrame().
        appState.bindRootFrame(this);

        // The same handler takes drops on this frame and is stored in appState as the fallback for
        // drops elsewhere.
        final FileDropHandler fileDropHandler = new FileDropHandler();
        this.setTransferHandler(fileDropHandler);
        appState.dropFallback = fileDropHandler;

        // Registration enables handleActiveTabUpdate and both Trigger handlers below.
        appState.updates.register(this);

        // Menu listeners read the dataStore field only when invoked, so building the menu before
        // the DataStore exists is fine.
        this.createMenu(appState.updates, guiProps.undecorated, guiProps.alwaysOnTop);

        dataStore = new DataStore(appState, source);

        // True for AV4i/BSMS sources or whenever the source has an api.
        appState.bindDataStore(dataStore, AV4I_BSMS || source.api != null);
        TextLogState textLogState = new TextLogState(appState);
        appState.updates.register(textLogState);

        // Counts the tabs added so far, so each mnemonic goes on the index just added: Graph 0,
        // Status 1, Text Log 2, Timer 3; without the Status tab, Text Log becomes 1.
        int tabIdx = 0;

        ProgressTask.update("Loading user interface…");
        tabbedPane = new FixedOrderTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        this.getContentPane().setLayout(new GridBagLayout());
        // Weights of 1 and fill BOTH make the tab pane take all free space in the content pane,
        // with 10 px internal padding.
        this.getContentPane().add(tabbedPane.getPane(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 10, 10));

        final GraphTab graphTab = new GraphTab(appState, textLogState);
        tabbedPane.add("Graphical Data", graphTab);
        tabbedPane.setMnemonicAt(tabIdx++, KeyEvent.VK_G);
        appState.updates.register(graphTab);

        if (!AV4I_BSMS) {
            final StatusTab statusTab = new StatusTab(appState, source, developerGui);
            tabbedPane.add("Status", statusTab);
            tabbedPane.setMnemonicAt(tabIdx++, KeyEvent.VK_S);
            statusTab.bindChangeListener();

            // Reads source.api directly, so it relies on a non-null api whenever the mode is
            // interactive and the type is not AV4i/BSMS.
            if (appState.mode.isInteractive) {
                // The api reports busy and idle through these callbacks, which toggle the Status
                // tab's busy indicator.
                source.api.bindBusy(new Runnable() {

                    @Override
                    public void run() {
                        statusTab.setBusy(true);
                    }
                });
                source.api.bindIdle(new Runnable() {

                    @Override
                    public void run() {
                        statusTab.setBusy(false);
                    }
                });
                // A broken connection is reported only by clearing the connected flag in appState;
                // listeners of that state handle the rest.
                source.api.bindConnectionBroken(new Runnable() {

                    @Override
                    public void run() {
                        appState.setConnected(false);
                    }
                });
            }
        }

        TextLogTab textLogTab = new TextLogTab(textLogState);
        tabbedPane.add("Text Log", textLogTab);
        tabbedPane.setMnemonicAt(tabIdx++, KeyEvent.VK_L);

        // The Timer tab needs both timer parameters for the system type and a live api; if either
        // is missing it is left out.
        if (source.origin.type.timerPars.size() > 0 && source.api != null) {
            TimerTab timerTab = new TimerTab(appState, source.api);
            tabbedPane.add("Timer", timerTab);
            tabbedPane.setMnemonicAt(tabIdx++, KeyEvent.VK_T);
        }

        // trigger an initial timeline render. We do this here, after all other
        // componets are registered.
        appState.updates.post(appState.cursorHeader);

        // Detaching tabs is only offered for normal decorated windows that are not always on top.
        if (!guiProps.undecorated && !guiProps.alwaysOnTop) {
            tabbedPane.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent me) {

                    // getTabBounds returns the header rectangle of the selected tab; null means no
                    // header is available and the click is ignored.
                    Rectangle rect = tabbedPane.getUI().getTabBounds(tabbedPane.getPane(),
                            tabbedPane.getSelectedIndex());
                    if (rect == null) {
                        return;
                    }
                    // Only a double click inside the selected tab's own header detaches it; clicks
                    // elsewhere in the tab strip do nothing.
                    if (rect.contains(me.getPoint()) && me.getClickCount() == 2) {
                        JComponent tabComponent = (JComponent) tabbedPane.getSelectedComponent();
                        String title = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                        // A Swing component has one parent, so adding it to the new frame removes
                        // it from the tab pane; the tab pane is passed so the frame can put it
                        // back.
                        ReattachableFrame detached = new ReattachableFrame(title, tabComponent, tabbedPane);
                        detached.setIconImages(SGUtils.PROGRAM_ICONS);
                        detached.getContentPane().add(tabComponent);
                        detached.pack();
                        detached.setVisible(true);
                    }
                }
            });
        }

        // An explicit size wins; otherwise the screen size is clamped to 750–1600 px wide and
        // 750–900 px high, so 1920x1080 gives 1600x900 and 1280x720 gives 1280x750.
        if (null != guiProps.size) {
            this.setPreferredSize(guiProps.size);
        } else {
            // get the screen bounds
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            int width = Math.min(1600, Math.max(750, (int) bounds.getWidth()));
            int height = Math.min(900, Math.max(750, (int) bounds.getHeight()));
            this.setPreferredSize(new Dimension(width, height));
        }

        // Closing from the title bar also runs shutdown(), and DISPOSE_ON_CLOSE then disposes the
        // frame.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                shutdown();
            }
        });

        // Pinning only applies to undecorated windows that were given a fixed position or size.
        if (guiProps.undecorated && (guiProps.position != null || guiProps.size != null)) {
            this.addComponentListener(new MainFrameListener(guiProps));
        }

    }

    /**
     * Keeps an undecorated window at the position and size from the command line by undoing any
     * move.
     */
    private class MainFrameListener implements ComponentListener {

        private RunnerArguments.GuiProps guiProps;

        public MainFrameListener(RunnerArguments.GuiProps guiProps) {
            this.guiProps = guiProps;
        }

        /**
         * Resizes alone are not reverted; the size is restored only when a move event arrives.
         */
        @Override
        public synchronized void componentResized(ComponentEvent e) {
        }

        @Override
        public synchronized void componentMoved(ComponentEvent e) {
            // The equality checks stop the loop, because setLocation and setSize fire new
            // component events that arrive back here.
            if (guiProps.position != null) {
                Point location = JacServiceGui.this.getLocation();

                if (!location.equals(guiProps.position)) {
                    JacServiceGui.this.setLocation(guiProps.position);
                }
            }
            if (guiProps.size != null) {
                Dimension size = JacServiceGui.this.getSize();

                if (!size.equals(guiProps.size)) {
                    JacServiceGui.this.setSize(guiProps.size);
                }
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }
    }

    /**
     * Shutdown the current GUI if more than one JACi data GUI is opened.
     * If the current gui is the last GUI instance, the application exits.
     */
    private void shutdown() {
        // Counts only other visible frames of this class; this frame, other frame types and hidden
        // frames are skipped.
        boolean lastWindowClosing = true;
        for (Frame frame : JFrame.getFrames()) {
            if (frame == this
                    || !(frame instanceof JacServiceGui)
                    || !frame.isVisible()) {
                continue;
            }
            lastWindowClosing = false;

        }
        // With other windows still open, only this window's DataStore is shut down, in the
        // background, and the JVM keeps running.
        if (!lastWindowClosing) {
            appState.doAsync(new Runnable() {

                @Override
                public void run() {
                    dataStore.shutdown();
                }
            });

        } else {
            // As the last window, shutdown runs under a progress dialog and System.exit(0) follows
            // in done(), after the data store has closed.
            new ProgressTask(appState.getRootFrame()) {

                @Override
                public Object work() {
                    dataStore.shutdown();
                    return null;
                }

                @Override
                public void done(Object result) {
                    System.exit(0);
                }
            }.start("Shutting down…");
        }

    }

    /**
     * Opens the GUI. A GUI can be closed without closing the other windows or
     * the application, which is why we do not call setVisible( true ) at the
     * end of the constructor.
     * @param guiProps The GUI properties from the command line arguments
     * @see ch.bruker.jac.servicegui.RunnerArguments
     */
    public void display(final RunnerArguments.GuiProps guiProps) {

        // Starts with the cursor at the end of the timeline; in interactive mode the scope is then
        // set around the cursor with a factor of 0.9.
        DateTime timeLineEnd = appState.getTimeLineEnd();
        appState.setCursor(timeLineEnd);
        if (appState.mode.isInteractive) {
            appState.setScopeOnCursor(0.9);
        }
        // pack() applies the preferred size set in the constructor before the position and
        // maximized state are applied.
        this.pack();
        if (guiProps.position != null) {
            this.setLocation(guiProps.position);
        }
        if (guiProps.maximized) {
            this.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        if (guiProps.alwaysOnTop) {
            this.setAlwaysOnTop(true);
        }

        this.setVisible(true);
    }

    /**
     * a handler for the --login command line parameter (allows a login
     * automatically after GUI is visible - if the necessary command line
     * parameters are supplied).
     * @param user - user name
     * @param password - user's password
     * @param userLevel - user level
     */
    void login(String user, String password, JacPublicDefinitions.UserLevel userLevel) {
        // Logs in only when all three values are given; if any is null, nothing happens and the
        // user can still log in from the menu.
        if (user != null && password != null && userLevel != null) {
            new LoginDialog(this, appState, source.api).login(user, password, userLevel);
        }
    }

    /**
     * Creates the menu of the top of the application GUI.
     * @param updates Application-wide EventBus to post menu triggers
     * @param undecorated If true, the exit item closes only the graph window
     * @param alwaysOnTop If true, the system log item is not shown
     */
    private void createMenu(final EventBus updates, boolean undecorated, boolean alwaysOnTop) {

        final JMenuBar menuBar = new JMenuBar();
        final JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);

        // The accelerator is Ctrl+comma; the mnemonic E is the key for keyboard menu navigation.
        JMenuItem prefs = new JMenuItem("Preferences…", KeyEvent.VK_E);
        prefs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_MASK));
        menu.add(prefs);
        prefs.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                new SettingsDialog(appState.getRootFrame(), appState.settings, appState.updates);
            }
        });

        JMenuItem login = new JMenuItem("Login…", KeyEvent.VK_L);
        menu.add(login);
        login.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
        login.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The login dialog is opened through the bus by handleTrigger_, not here.
                appState.updates.post(new Trigger("loginDialog"));
            }
        });

        menu.addSeparator();

        JMenuItem connect_to = new JMenuItem("Connect to…", KeyEvent.VK_C);
        connect_to.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        connect_to.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The scan is started before the dialog is shown; the scanner reports found
                // systems to the dialog, which it has as its listener.
                final JacDeviceScanner scanner = new JacDeviceScanner(null);
                DynamicSelectionDialog dialog = new DynamicSelectionDialog(
                        "Please select the system to connect:",
                        ImmutableList.of(),
                        scanner);
                NatGatewayManagementPanel panel = new NatGatewayManagementPanel(scanner);
                dialog.addPanel(panel);

                scanner.setListener(dialog);
                scanner.scanForConnectedSystems(null, 0, null);

                // show() returns null when the user cancels; otherwise the selection is a
                // JacHandle.
                Object selection = dialog.show(JacServiceGui.this, SGUtils.PROGRAM_ICONS);
                if (selection == null) {
                    return;
                }
                JacHandle handle = (JacHandle) selection;

                Source source = null;

                try {
                    // Builds an SFTP source from the handle's product id, serial number, address,
                    // port, proxy path and local address; on IOException the error is logged and
                    // no new source is opened.
                    source = SftpSource.create(SourceProperties.JAC(handle.jac.productId, handle.jac.serialNumber), handle.address.getHostAddress(), handle.port, handle.proxyPath, handle.localAddress);
                } catch (IOException e1) {
                    SGUtils.log("Could not connect to system.");
                    e1.printStackTrace();
                    return;
                }
                // The new source goes to Runner.incarnate; this window stays open.
                Runner.incarnate(source);
            }
        });
        menu.add(connect_to);

        JMenuItem open_file = new JMenuItem("Open file…", KeyEvent.VK_O);
        open_file.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        open_file.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Source source = null;
                // A cancelled dialog (null file) breaks out with no source; a file that fails to
                // load runs continue, which in a do-while checks source == null and shows the
                // dialog again; success breaks out.
                do {
                    File file = Runner.showOpenDialog(JacServiceGui.this);
                    try {
                        if (null != file) {
                            source = FileSource.create(file);
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                        if (file != null) {
                            continue;	// try another one
                        }

                    }
                    break;
                } while (source == null);
                if (source == null) {
                    return;
                }
                Runner.incarnate(source);
            }
        });
        menu.add(open_file);

        menu.addSeparator();

        JMenuItem save_log = new JMenuItem("Save log as...", KeyEvent.VK_S);
        save_log.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        save_log.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                appState.showSaveDialog();
            }
        });
        menu.add(save_log);

        JMenuItem export_csv = new JMenuItem("Export as CSV…", KeyEvent.VK_E);
        export_csv.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
        export_csv.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                appState.showExportDialog();
            }
        });
        menu.add(export_csv);

        // In undecorated mode the item only closes this window; shutdown() still ends the process
        // if this is the last visible window.
        final String exitString = (undecorated ? "Close graph window" : "Exit");
        JMenuItem exit = new JMenuItem(exitString, KeyEvent.VK_T);
        exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
        menu.add(exit);
        exit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // shutdown() may call System.exit later from its progress task; the frame is
                // hidden and disposed at once.
                shutdown();
                setVisible(false);
                dispose();
            }
        });

        //
        //	View
        //

        JMenu menu2 = new JMenu("View");
        menu2.setMnemonic(KeyEvent.VK_V);
        menuBar.add(menu2);

        // Subscribes to GuiMode updates: checked only in TRACKING mode and enabled only in
        // interactive modes; it receives them once registered on the bus below.
        final JMenuItem tracking = new JCheckBoxMenuItem("Track newest data") {

            @Subscribe
            public void handleModeUpdate(GuiMode mode) {
                setSelected(mode.equals(GuiMode.TRACKING));
                setEnabled(mode.isInteractive);
            }
        };
        tracking.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
        menu2.add(tracking);
        tracking.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Pushes the new check state to appState, which changes the mode and so updates
                // this item again through the bus.
                appState.setTracking(tracking.isSelected());
            }
        });
        appState.updates.register(tracking);

        JMenuItem info = new JMenuItem("System Info…", KeyEvent.VK_I);
        info.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
        menu2.add(info);
        info.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Handled by handleTrigger, which shows the system info at the current cursor.
                updates.post(new Trigger("systemInfoDialog"));
            }
        });

        // The system log item is left out of always-on-top windows.
        if (!alwaysOnTop) {
            JMenuItem system_msg = new JMenuItem("JAC System Log…", KeyEvent.VK_M);
            system_msg.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_MASK));
            menu2.add(system_msg);
            system_msg.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The log file is fetched off the event thread; done() opens it in the
                    // desktop's default application and only prints an IOException.
                    new ProgressTask<File>(appState.getRootFrame()) {

                        @Override
                        public File work() throws IOException {
                            return dataStore.getSysMsg();
                        }

                        @Override
                        public void done(File result) {
                            try {
                                Desktop.getDesktop().open(result);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start("Loading System Messages…");
                }
            });
        }

        menu2.addSeparator();

        JMenuItem stats = new JMenuItem("Caching Performance…", KeyEvent.VK_M);
        stats.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        menu2.add(stats);
        stats.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                dataStore.queueProducer.printStats(JacServiceGui.this);
            }
        });

        menu2.addSeparator();

        JMenuItem clearRamCache = new JMenuItem("Clear cache", KeyEvent.VK_C);
        // Ctrl+R clears the cache; the retransmit item below uses Ctrl+Shift+R.
        clearRamCache.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
        menu2.add(clearRamCache);
        clearRamCache.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                
                String msg = "After clearing the cache, the logfiles will be "
                		+ "reprocessed. Unprocessed regions are highlighted with "
                		+ "a red bar. Proceed?";
                int userAction = JOptionPane.showConfirmDialog(JacServiceGui.this, msg, "Clear & Reprocess", JOptionPane.OK_CANCEL_OPTION);

                // OK_CANCEL_OPTION returns OK_OPTION, which has the same value 0 as YES_OPTION, so
                // this check matches OK.
                if (userAction == JOptionPane.YES_OPTION) {
                	
                    appState.doAsync(new Runnable() {

                        @Override
                        public void run() {
                        		// The old store's digest is invalidated first, then a new store
                        		// for the same source is bound to appState before the field is
                        		// swapped; listeners that run in between still see the old store.
                        		dataStore.invalidateDigest();
                        		
                            DataStore ds = new DataStore(appState, dataStore.getSource(), false);
                            appState.bindDataStore(ds, appState.mode.isInteractive, true);
                            dataStore = ds;
                            // The repaint trigger lets the timeline show the regions that still
                            // need reprocessing.
                            appState.updates.post(new Trigger("timeLineRepaint"));
                        }
                    });
                }
            }
        });


        JMenuItem clearLocalCopies = new JMenuItem("Retransmit remote files") {

            @Subscribe
            public void handleModeUpdate(GuiMode mode) {
                // Retransmitting only makes sense for remote sources, so the item is disabled in
                // STANDALONE mode.
                setEnabled(!mode.equals(GuiMode.STANDALONE));
            }
        };
        appState.updates.register(clearLocalCopies);
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK);
        clearLocalCopies.setAccelerator(key);
        menu2.add(clearLocalCopies);
        clearLocalCopies.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                String msg = "Local logfile copies of remotely connected JACs will be deleted and "
                		+ "retransmitted (on demand). Proceed?";
                int userAction = JOptionPane.showConfirmDialog(JacServiceGui.this, msg, "Delete & Retransmit", JOptionPane.OK_CANCEL_OPTION);

                if (userAction == JOptionPane.YES_OPTION) {
                    // Only the local copies are invalidated here; as the dialog text says, they
                    // are fetched again on demand.
                    source.archives.invalidateAll();
                }
            }
        });

        this.setJMenuBar(menuBar);
    }

    /**
     * An Event Handler. Whenever a class of an GUI Component is posted,
     * the corresponding tab gets activated.
     * @param clazz The class of the tab component
     * 
     * @see ch.bruker.jac.servicegui.graphical.GraphTab
     * @see ch.bruker.jac.servicegui.text.TextLogTab
     * @see ch.bruker.jac.servicegui.timer.TimerTab
     * @see ch.bruker.jac.servicegui.status.StatusTab
     */
    @Subscribe
    public void handleActiveTabUpdate(Class clazz) {
        // Any Class posted on the bus lands here; only tabs whose class is exactly equal are
        // selected, so subclasses and detached tabs are never matched.
        for (int i = 0 ; i < tabbedPane.getPane().getTabCount(); i++) {
            Component tab = tabbedPane.getPane().getComponentAt(i);
            if (tab.getClass().equals(clazz)) {
                tabbedPane.setSelectedComponent(tab);
            }
        }
    }

    /**
     * An Event Handler for the posting of the "systemInfoDialog" Trigger.
     * @param trigger The posted Trigger
     * @see ch.bruker.jac.servicegui.Trigger
     */
    @Subscribe
    public void handleTrigger(Trigger trigger) {
        // Both Trigger handlers receive every Trigger; each filters on its own name.
        if (!trigger.is("systemInfoDialog")) {
            return;
        }

        // Looks up system info entries at or before the cursor; null means none exist and nothing
        // is shown.
        Collection<Tag<String>> systemInfos = dataStore.timeMap.systemInfo.getLower(appState.getCursor());
        if (systemInfos == null) {
            return;
        }
        // Only the first entry of the returned collection is shown.
        Tag<String> info = systemInfos.iterator().next();
        InfoPanel infoPanel = new InfoPanel(appState.zonedDateTimeFormat().print(info.dateTime), info.getValue());
        Dimension d = infoPanel.getPreferredSize();
        Object displayedObject = infoPanel;
        // Content wider or taller than 600 px is wrapped in a 350x600 scroll pane so the dialog
        // fits on screen.
        if (d.width > 600 || d.height > 600) {
            JScrollPane infoScrollPane = new JScrollPane(infoPanel);
            infoScrollPane.setPreferredSize(new Dimension(350, 600));
            displayedObject = infoScrollPane;
        }
        JOptionPane.showMessageDialog(this, displayedObject, "System Information", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * An Event Handler for the posting of the "loginDialog" Trigger.
     * @param trigger The posted Trigger
     * @see ch.bruker.jac.servicegui.Trigger
     */
    @Subscribe
    public void handleTrigger_(Trigger trigger) {

        // Reached from the Login menu item, which posts this Trigger.
        if (!trigger.is("loginDialog")) {
            return;
        }

        final LoginDialog dialog = new LoginDialog(this, appState, source.api);
        dialog.setVisible(true);
    }
}
