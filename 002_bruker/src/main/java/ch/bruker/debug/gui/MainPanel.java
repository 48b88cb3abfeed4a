package ch.bruker.debug.gui;

import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandler;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The tabs of the BFB debug GUI: all nodes, the hubs, and one tab per board type telling whether
 * such a board is connected. The node tree events reach the tabs through a BfbNodeTreeEventHandler.
 */
public class MainPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final NodeListPanel bfbGeneralPanel = new NodeListPanel(true);
	private final NodeListPanel bfbHubPanel = new NodeListPanel(false);
	private final HardwarePanel pcuIoPanel = new HardwarePanel("PCU IO");
	private final HardwarePanel bfbHmiPanel = new HardwarePanel("BFB HMI");
	private final HardwarePanel cmuIoPanel = new HardwarePanel("CMU IO");
	private final HardwarePanel cmuCcaPanel = new HardwarePanel("CMU CCA");
	private final HardwarePanel jacHub1Panel = new HardwarePanel("JAC hub 1");
	private final transient BfbNodeTreeEventHandler debugGuiNodeTreeEventHandler = new BfbNodeTreeEventHandler(this);

	public MainPanel() {
		super(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Nodes", bfbGeneralPanel);
		tabs.addTab("Hubs", bfbHubPanel);
		tabs.addTab("PCU IO", pcuIoPanel);
		tabs.addTab("BFB HMI", bfbHmiPanel);
		tabs.addTab("CMU IO", cmuIoPanel);
		tabs.addTab("CMU CCA", cmuCcaPanel);
		tabs.addTab("JAC hub 1", jacHub1Panel);
		add(tabs, BorderLayout.CENTER);
		debugGuiNodeTreeEventHandler.start();
	}

	void initialize(BfbNodeTreeManagerIfc nodeTreeManager) {
		bfbGeneralPanel.initialize(nodeTreeManager);
		bfbHubPanel.initialize(nodeTreeManager);
	}

	public BfbNodeTreeEventHandler getDebugGuiNodeTreeEventHandler() {
		return debugGuiNodeTreeEventHandler;
	}

	public NodeListPanel getBfbGeneralPanel() {
		return bfbGeneralPanel;
	}

	public NodeListPanel getBfbHubPanel() {
		return bfbHubPanel;
	}

	public HardwarePanel getPcuIoPanel() {
		return pcuIoPanel;
	}

	public HardwarePanel getBfbHmiPanel() {
		return bfbHmiPanel;
	}

	public HardwarePanel getCmuIoPanel() {
		return cmuIoPanel;
	}

	public HardwarePanel getCmuCcaPanel() {
		return cmuCcaPanel;
	}

	public HardwarePanel getJacHub1Panel() {
		return jacHub1Panel;
	}
}
