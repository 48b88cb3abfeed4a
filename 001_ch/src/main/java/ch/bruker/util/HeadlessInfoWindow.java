/*
 * Shows one borderless, always-on-top message window at a time, optionally with a progress bar,
 * through static methods that keep a stack of messages. Each show pushes a message and builds a
 * new window. Each dispose pops one and rebuilds the window for the message now on top, so nested
 * operations bring back their outer message. Shows and disposes must be paired, and setProgress
 * needs a window to exist. The parent and the visibility flag are read when a window is built, so
 * they affect only windows created afterwards.
 */
package ch.bruker.util;

import ch.bruker.jac.servicegui.SGUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class HeadlessInfoWindow extends JFrame {
    
    private static final long serialVersionUID = -320872551501205573L;
    private static final int INSET_WIDTH = 20;
    private static final int BORDER_WIDTH = 1;
    private static final int PROGRESS_BAR_HEIGHT = 8;
    private static final int PROGRESS_BAR_OFFSET = 0;
    private static final Color BORDER_COLOR = Color.black;

    /**
     * Range 0 to 100, so setProgress takes a percentage.
     */
    private final JProgressBar progressBar = new JProgressBar(SwingConstants.HORIZONTAL, 0, 100);
    
    /**
     * Private: windows are built only by the static show and dispose methods.
     */
    private HeadlessInfoWindow(final Component parent,
                               final String    title,
                               final String    message,
                               final boolean   isVisible,
                               final boolean   hasProgressBar) {
        super(title);
        
        setUndecorated(true);
        
        setAlwaysOnTop(true);

        setResizable(false);
        setIconImages(SGUtils.PROGRAM_ICONS);
        
        getContentPane().setLayout(new GridBagLayout());
        
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, BORDER_WIDTH));
        // Default constraints center the bordered panel in the content pane.
        getContentPane().add(panel, new GridBagConstraints());
        
        final JLabel textArea = new JLabel(message);
        
        panel.add(textArea, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                                   GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                   new Insets(INSET_WIDTH, INSET_WIDTH, INSET_WIDTH, INSET_WIDTH),
                                                   0, 0));
        if (hasProgressBar) {
            panel.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                                                          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                          new Insets(0, 0, 0, 0),
                                                          0, 0));
            // Keeps the default preferred width but sets the height to 8 pixels. The BOTH fill
            // stretches the bar to the panel's width.
            progressBar.setPreferredSize(new Dimension((int)progressBar.getPreferredSize().width,
                                                       PROGRESS_BAR_HEIGHT));
            progressBar.setBorder(BorderFactory.createEmptyBorder());
        }
        
        // pack sizes the frame to the padded label and the bar before it is placed relative to
        // parent. A null parent centers it on the screen.
        this.pack();
        setLocationRelativeTo(parent);
        setVisible(isVisible);
        // Paints synchronously instead of queueing a repaint, so the message is drawn before the
        // constructor returns.
        panel.paintImmediately(panel.getBounds());
    }
    
    /**
     * Saved arguments of one shown message, kept so its window can be rebuilt after a later
     * message is disposed.
     */
    private static class InfoMessage {
        public final String title;
        public final String message;
        public boolean hasProgressBar;
        
        public InfoMessage(final String title, final String message, boolean hasProgressBar){
            this.title = title;
            this.message = message;
            this.hasProgressBar = hasProgressBar;
        }
    }
    
    /**
     * Used by every window built after it is set.
     */
    private static Component parent = null;
    /**
     * The top entry is the message currently shown. Deeper entries are shown again as the ones
     * above them are disposed.
     */
    private static Stack<InfoMessage> msgStack = new Stack<InfoMessage>();
    private static HeadlessInfoWindow headlessInfoWindow = null;
    /**
     * When false, windows are still built and stacked but not made visible.
     */
    private static boolean isVisible = true;
    
    public static void setParentComponent(final Component parent) {
        HeadlessInfoWindow.parent = parent;
    }
    
    public static void setGlobalVisible(final boolean isVisible) {
        HeadlessInfoWindow.isVisible = isVisible;
    }
    
    public static synchronized void showHeadlessInfoWindow(final String title,
                                                           final String message,
                                                           final boolean hasProgressBar) {
        final InfoMessage newMsg = new InfoMessage(title, message, hasProgressBar);
        msgStack.push(newMsg);
        
        if (headlessInfoWindow != null) {
            // The previous window is disposed, but its message stays on the stack underneath the
            // new one.
            headlessInfoWindow.dispose();
        }
        headlessInfoWindow = new HeadlessInfoWindow(parent,
                                                    newMsg.title,
                                                    newMsg.message,
                                                    isVisible,
                                                    newMsg.hasProgressBar);
    }
    
    public static synchronized void showHeadlessInfoWindow(final String title, final String message) {
        showHeadlessInfoWindow(title, message, false);
    }
    
    public static synchronized void disposeHeadlessInfoWindow() {
        // Popping an empty stack throws EmptyStackException, so each dispose needs an earlier
        // show.
        msgStack.pop();
        headlessInfoWindow.dispose();
        // When the stack becomes empty no new window is built, and the field keeps the disposed
        // window.
        if (!msgStack.isEmpty()) {
            // show the previous message again
            final InfoMessage prevMsg = msgStack.peek();
            headlessInfoWindow = new HeadlessInfoWindow(parent,
                                                        prevMsg.title,
                                                        prevMsg.message,
                                                        isVisible,
                                                        prevMsg.hasProgressBar);
        }
    }
    public static synchronized void setProgress(final int percent) {
        // Throws NullPointerException if no window was ever shown. Every window has a bar object
        // even when it was built without showing one.
        final JProgressBar p = headlessInfoWindow.progressBar;
        p.setValue(percent);
        // Repaints at once so progress is visible while the caller keeps working on the same
        // thread.
        p.paintImmediately(0, 0, p.getWidth(), p.getHeight());
    }
}
