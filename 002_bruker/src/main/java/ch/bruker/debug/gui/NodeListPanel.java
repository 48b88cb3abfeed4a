/*
 * Keeps a Swing list of node descriptions, each made of the position string and device type. The
 * list grows and shrinks with the added and removed calls. Those calls may come from any thread,
 * because every change to the list model is moved onto the Swing thread. With withPorts set,
 * initialize also adds a port chooser whose Connect button starts the root device.
 */
package ch.bruker.debug.gui;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lists nodes by position and device type: the general list all nodes, the hub list the hubs. The
 * general list also offers the serial ports, to start a node tree on one (local mode starts none by
 * itself).
 */
public class NodeListPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final DefaultListModel<String> nodes = new DefaultListModel<String>();
	private final boolean withPorts;

	public NodeListPanel(boolean withPorts) {
		super(new BorderLayout());
		this.withPorts = withPorts;
		add(new JScrollPane(new JList<String>(nodes)), BorderLayout.CENTER);
	}

	/**
	 * Offers the ports.
	 */
	void initialize(final BfbNodeTreeManagerIfc nodeTreeManager) {
		// Without a manager, no port chooser is added.
		if (nodeTreeManager == null) {
			return;
		}
		if (withPorts) {
			Vector<AbstractComportDevice> ports = nodeTreeManager.getSerialPortNameList();
			// A null port list gives an empty chooser instead of an exception.
			final JComboBox<AbstractComportDevice> portBox = new JComboBox<AbstractComportDevice>(ports == null ? new Vector<AbstractComportDevice>() : ports);
			JButton connect = new JButton("Connect");
			connect.addActionListener(e -> {
				final AbstractComportDevice device = (AbstractComportDevice) portBox.getSelectedItem();
				if (device != null) {
					// initRootDevice runs on its own thread so that the Swing thread is not
					// blocked while it works. Every click starts another thread.
					new Thread(() -> nodeTreeManager.initRootDevice(device), "BFB connect").start();
				}
			});
			JPanel portPanel = new JPanel();
			portPanel.add(portBox);
			portPanel.add(connect);
			add(portPanel, BorderLayout.NORTH);
			revalidate();
		}
	}

	/**
	 * The text serves as the entry's identity. Adding skips a text that is already listed, and
	 * removing drops the equal text, so two nodes with the same position and device type appear as
	 * one line.
	 */
	private static String describe(GenericNodeIfc node) {
		return node.getPositionString() + "  " + node.getDeviceType();
	}

	public void specificNodeAdded(GenericNodeIfc node) {
		final String text = describe(node);
		SwingUtilities.invokeLater(() -> {
			if (!nodes.contains(text)) {
				nodes.addElement(text);
			}
		});
	}

	public void specificNodeRemoved(GenericNodeIfc node) {
		final String text = describe(node);
		SwingUtilities.invokeLater(() -> nodes.removeElement(text));
	}
}
