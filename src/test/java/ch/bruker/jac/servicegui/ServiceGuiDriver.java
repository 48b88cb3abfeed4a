/*
 * Drives the Service GUI from outside its event thread, clicking and typing as a user would. The
 * GUI's own main runs on a second thread, and this thread reaches Swing components by walking the
 * component tree with find. The dialog, click and choose methods build on find; clicks and file
 * choices are queued on the event dispatch thread and followed by short sleeps. main answers the
 * start dialog, waits for the main frame, runs one of the view, export, online or calibrate
 * scripts, then exits through the menu. The steps must run in order, because each one waits for
 * the dialog that the previous click opened.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.servicegui.data.ErrorMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Starts the Service GUI and answers it as a user does: chooses "Local Log File" and the log LOG.
 * With "view" it then prints what the Graphical Data, Status and Text Log tabs show and saves a
 * picture of each into OUT, shows the System Info and renews the graphic cache; with "export" it
 * exports the log files (OUT/exported.bin) and the displayed rows to CSV (OUT/exported.csv) and
 * prints the graph to a file (OUT/printed.ps); both exit through the menu. With "-" it only answers the start (an -export run ends by itself).
 *   ServiceGuiDriver LOG view|export|- OUT [GUI ARGUMENTS...]
 */
public class ServiceGuiDriver {

    /**
     * Collects, depth first and parent before child, every component under the container that is
     * an instance of type, so get(0) is the first one in that order.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            // A menu's items live in its popup menu, which is not one of the menu's child
            // components, so only this branch reaches items such as "Exit" or "System Info".
            if (component instanceof JMenu) {
                found.addAll(find(((JMenu) component).getPopupMenu(), type));
            } else if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Joins the texts of labels, and of text components that are showing, each followed by '|', in
     * find's order; for example, a label "System state" then a label "stopped" give "System
     * state|stopped|".
     */
    private static String texts(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : find(container, Component.class)) {
            // Labels count even when hidden, but labels with null text are skipped.
            if (component instanceof JLabel && ((JLabel) component).getText() != null) {
                text.append(((JLabel) component).getText()).append('|');
            } else if (component instanceof JTextComponent && component.isShowing()) {
                text.append(((JTextComponent) component).getText()).append('|');
            }
        }
        return text.toString();
    }

    /** the dialog with that title that shows, or with a file chooser if title is null */
    private static JDialog dialog(String title) throws Exception {
        // Polls every open window every 200 ms for up to 60 s, then gives up with an
        // IllegalStateException.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // With a null title, a dialog matches when it holds a file chooser anywhere in its
                // tree; otherwise its title must be equal to the one given.
                if (window instanceof JDialog && window.isShowing() && (title == null
                        ? !find((JDialog) window, JFileChooser.class).isEmpty() : title.equals(((JDialog) window).getTitle()))) {
                    // answered once it has settled, as a user's click comes
                    Thread.sleep(500);
                    return (JDialog) window;
                }
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("no dialog " + title);
    }

    /**
     * Presses the first button, in find's order, whose text or tooltip equals text; menu items
     * count as buttons here.
     */
    private static void click(Container container, String text) throws Exception {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText()) || text.equals(button.getToolTipText())) {
                // Queued rather than run with invokeAndWait: a click that opens a modal dialog
                // does not return until that dialog closes, so waiting here would block the driver
                // that has to answer it.
                SwingUtilities.invokeLater(button::doClick);
                Thread.sleep(500);
                return;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    /**
     * Waits for the dialog holding a file chooser and approves the given file on the event thread.
     * It does not wait for the result; callers use waitFor or the next dialog.
     */
    private static void choose(File file) throws Exception {
        JFileChooser chooser = find(dialog(null), JFileChooser.class).get(0);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /**
     * Waits 1.5 s for repainting to settle, then paints the whole frame into an RGB image of the
     * frame's size on the event thread and writes it as PNG. A failure is only printed, so the
     * script goes on.
     */
    private static void picture(Frame frame, File file) throws Exception {
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(() -> {
            try {
                BufferedImage picture = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
                frame.paint(picture.getGraphics());
                ImageIO.write(picture, "png", file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static void waitFor(File file) throws Exception {
        // Polls for up to 300 × 200 ms = 60 s; it returns without error even if the file never
        // appears.
        for (int i = 0; i < 300 && !file.exists(); i++) {
            Thread.sleep(200);
        }
        // The extra second gives the writer time to finish the file after it first appears.
        Thread.sleep(1000);
    }

    /**
     * Arguments are the log file, the script name and the output folder; everything from index 3
     * on goes to the GUI unchanged.
     */
    public static void main(String[] args) throws Exception {
        File log = new File(args[0]);
        File out = new File(args[2]);
        new Thread(() -> JacServiceGui.main(Arrays.copyOfRange(args, 3, args.length))).start();

        // the data source and the log (online, the system given is taken without asking)
        if (Arrays.stream(args).noneMatch(argument -> argument.startsWith("-ip="))) {
            // Picks "Local Log File" in the first combo box of the start dialog, then answers the
            // file chooser that OK opens with the log.
            JDialog source = dialog("Please Choose");
            JComboBox<?> sources = find(source, JComboBox.class).get(0);
            SwingUtilities.invokeAndWait(() -> sources.setSelectedItem("Local Log File"));
            click(source, "OK");
            choose(log);
        }
        // With "-", the driver's thread ends here; the GUI thread goes on and decides when the run
        // ends.
        if (args[1].equals("-")) {
            return;
        }

        JacServiceGui gui = null;
        // There is no deadline here: it waits every 200 ms until a JacServiceGui frame is showing,
        // keeping the last one found if there are several.
        while (gui == null || !gui.isShowing()) {
            Thread.sleep(200);
            for (Frame frame : Frame.getFrames()) {
                gui = frame instanceof JacServiceGui ? (JacServiceGui) frame : gui;
            }
        }
        JTabbedPane tabs = find(gui, JTabbedPane.class).get(0);
        // Gives the GUI 3 s to load the data before reading it.
        Thread.sleep(3000);
        System.out.println("title: " + gui.getTitle());

        if (args[1].equals("view")) {
            view(gui, tabs, out);
        } else if (args[1].equals("export")) {
            export(gui, out);
        } else if (args[1].equals("online")) {
            online(tabs);
        } else {
            calibrate(tabs);
        }
        // "Exit" is found through the menu bar's popup menus.
        click(gui.getJMenuBar(), "Exit");
    }

    private static void view(JacServiceGui gui, JTabbedPane tabs, File out) throws Exception {
        // Tab 0 holds the graph; its range and scale buttons are found by text or tooltip.
        Container graph = (Container) tabs.getComponentAt(0);
        click(graph, "1 Hour");
        click(graph, "Go to the end");
        click(graph, "Auto-Scale: Fit all displayed graphs into panel");
        JTable rows = find(graph, JTable.class).get(0);
        // Prints each table row as "row:" followed by every cell value, each after one space.
        for (int row = 0; row < rows.getRowCount(); row++) {
            StringBuilder line = new StringBuilder("row:");
            for (int column = 0; column < rows.getColumnCount(); column++) {
                line.append(' ').append(rows.getValueAt(row, column));
            }
            System.out.println(line);
        }
        picture(gui, new File(out, "graphical.png"));
        // Tabs are switched on the event thread before each picture, so the picture shows the
        // selected tab.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        picture(gui, new File(out, "status.png"));
        System.out.println("status: " + texts((Container) tabs.getComponentAt(1)));
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(2));
        picture(gui, new File(out, "textlog.png"));
        JList<?> messages = find((Container) tabs.getComponentAt(2), JList.class).get(0);
        for (int i = 0; i < messages.getModel().getSize(); i++) {
            // The list's elements are cast to ErrorMessage, so any other element type ends the run
            // with a ClassCastException.
            System.out.println("message: " + ((ErrorMessage) messages.getModel().getElementAt(i)).getErrorMessage());
        }

        // the menu's jobs
        click(gui.getJMenuBar(), "System Info");
        JDialog info = dialog("System Information");
        // The number of text areas is appended straight after the texts, with no separator.
        System.out.println("system info: " + texts(info) + find(info, JTextArea.class).size());
        click(info, "OK");
        click(gui.getJMenuBar(), "Renew Graphic Cache (Quick)...");
        click(dialog("Confirm delete"), "OK");
        // After the confirmed renewal, it waits 3 s and counts the graph table's rows again.
        Thread.sleep(3000);
        System.out.println("rows after renewal: " + find((Container) tabs.getComponentAt(0), JTable.class).get(0).getRowCount());
    }

    private static void login(Container status, String password) throws Exception {
        click(status, "Service-Login");
        JDialog login = dialog("Login");
        // The first two text fields in find's order get the user name and the password.
        List<JTextField> fields = find(login, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("service");
            fields.get(1).setText(password);
        });
        click(login, "OK");
    }

    /** types the value into the field of the parameter whose name starts so, and presses its Set button */
    private static void set(Container status, String name, String value) throws Exception {
        // Only the first label whose text starts with name is used; its parent must use
        // GridBagLayout, or the cast throws ClassCastException.
        for (JLabel label : find(status, JLabel.class)) {
            if (label.getText() != null && label.getText().startsWith(name)) {
                Container group = label.getParent();
                GridBagLayout layout = (GridBagLayout) group.getLayout();
                for (Component component : group.getComponents()) {
                    // Every component in the label's grid row is handled: each text field gets the
                    // value and each button is pressed. A field must come before its button in the
                    // container's order, because the queued click otherwise runs before the text
                    // is set.
                    if (layout.getConstraints(component).gridy == layout.getConstraints(label).gridy) {
                        if (component instanceof JTextField) {
                            SwingUtilities.invokeAndWait(() -> ((JTextField) component).setText(value));
                        } else if (component instanceof AbstractButton) {
                            SwingUtilities.invokeLater(((AbstractButton) component)::doClick);
                        }
                    }
                }
                return;
            }
        }
        throw new IllegalStateException("no parameter " + name);
    }

    /** the live values; a wrong password refused; as service user the altitude set to 750; logout */
    private static void online(JTabbedPane tabs) throws Exception {
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        Container status = (Container) tabs.getComponentAt(1);
        // Waits 8 s so that the live values have arrived before they are printed.
        Thread.sleep(8000);
        System.out.println("live: " + texts(status));
        login(status, "wrong");
        JDialog refused = dialog("Error");
        System.out.println("refused: " + texts(refused));
        click(refused, "OK");
        login(status, "<SERVICE_PASSWORD>");
        Thread.sleep(3000);
        System.out.println("service: " + texts(status));
        set(status, "Altitude", "750");
        Thread.sleep(6000);
        System.out.println("set: " + texts(status));
        // A second press of the same button logs the service user out.
        click(status, "Service-Login");
        Thread.sleep(3000);
        System.out.println("logged out: " + texts(status));
    }

    /** as service user, the PCU's safety calibration; what it answers */
    private static void calibrate(JTabbedPane tabs) throws Exception {
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        Container status = (Container) tabs.getComponentAt(1);
        login(status, "<SERVICE_PASSWORD>");
        Thread.sleep(3000);
        click(status, "Calibrate");
        // The controller's answer to the calibration arrives in a dialog titled "Error", and its
        // texts are printed.
        JDialog answer = dialog("Error");
        System.out.println("calibration: " + texts(answer));
        click(answer, "OK");
    }

    /**
     * Each export follows the same steps: a menu item, the range dialog's OK, the file chooser,
     * then waiting for the file. The CSV export shows an information dialog first, and printing
     * goes through the print dialog's "Print To File".
     */
    private static void export(JacServiceGui gui, File out) throws Exception {

        click(gui.getJMenuBar(), "Export Logfiles...");
        click(dialog("Time Range Selection"), "OK");
        choose(new File(out, "exported.bin"));
        waitFor(new File(out, "exported.bin"));

        click(gui.getJMenuBar(), "Export to CSV...");
        click(dialog("Information"), "OK");
        JDialog range = dialog("Time Range Selection");
        System.out.println("csv range: " + find(range, JTextField.class).size());
        click(range, "OK");
        choose(new File(out, "exported.csv"));
        waitFor(new File(out, "exported.csv"));

        click(gui.getJMenuBar(), "Print...");
        JDialog print = dialog("Print");
        click(print, "Print To File");
        click(print, "Print");
        choose(new File(out, "printed.ps"));
        waitFor(new File(out, "printed.ps"));
    }
}
