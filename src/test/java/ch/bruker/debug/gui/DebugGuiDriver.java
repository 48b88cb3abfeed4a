package ch.bruker.debug.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Starts a program's BFB debug GUI, in local mode or as the client of a controller, and uses it as
 * a user does: in local mode connects the first serial port of the "Nodes" tab; waits for the CMU
 * IO tab's values, types "50" into its first float command, prints the nodes, the hubs and the
 * labels of the CMU IO and JAC hub 1 tabs and saves a picture of the window.
 *   DebugGuiDriver MAIN_CLASS PICTURE.png [local]
 */
public class DebugGuiDriver {

    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private static String labels(Container container) {
        StringBuilder text = new StringBuilder();
        for (JLabel label : find(container, JLabel.class)) {
            text.append(label.getText()).append('|');
        }
        return text.toString();
    }

    public static void main(String[] args) throws Exception {
        String[] mode = Arrays.copyOfRange(args, 2, args.length);
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) mode);
        while (GUIMain.mainFrame == null || !GUIMain.mainFrame.isShowing()) {
            Thread.sleep(200);
        }
        MainPanel panel = GUIMain.mainFrame.getMainPanel();
        SwingUtilities.invokeAndWait(() -> {
            if (mode.length == 0) {
                return;
            }
            find(panel.getBfbGeneralPanel(), JComboBox.class).get(0).setSelectedIndex(0);
            find(panel.getBfbGeneralPanel(), JButton.class).stream().filter(b -> "Connect".equals(b.getText())).findFirst().get()
                    .doClick();
        });
        Container cmuIo = panel.getCmuIoPanel();
        long end = System.currentTimeMillis() + 60000;
        while (!labels(cmuIo).contains("|80.0|") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        SwingUtilities.invokeAndWait(() -> {
            JTextField heater = find(cmuIo, JTextField.class).get(0);
            heater.setText("50");
            heater.postActionEvent();
            JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab("CMU IO"));
        });
        Thread.sleep(2000);
        SwingUtilities.invokeAndWait(() -> {
            try {
                BufferedImage picture = new BufferedImage(GUIMain.mainFrame.getWidth(), GUIMain.mainFrame.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                GUIMain.mainFrame.paint(picture.getGraphics());
                ImageIO.write(picture, "png", new File(args[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        ListModel<?> nodes = find(panel.getBfbGeneralPanel(), JList.class).get(0).getModel();
        for (int i = 0; i < nodes.getSize(); i++) {
            System.out.println("node: " + nodes.getElementAt(i));
        }
        ListModel<?> hubs = find(panel.getBfbHubPanel(), JList.class).get(0).getModel();
        for (int i = 0; i < hubs.getSize(); i++) {
            System.out.println("hub: " + hubs.getElementAt(i));
        }
        System.out.println("CMU IO: " + labels(cmuIo));
        System.out.println("JAC hub 1: " + labels(panel.getJacHub1Panel()));
        System.exit(0);
    }
}
