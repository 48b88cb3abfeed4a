/*
 * Builds the tabbed debug view and feeds node tree events to it. Each board tab except JAC hub 1
 * is a BoardPanel configured with the node lookup, the leading sensor properties to show, a
 * factory that turns a state consumer into a message handler, a command object and a sender. The
 * constructor starts the event thread at once. initialize must then be called with the manager so
 * that nodes already present reach the tabs as well.
 */
package ch.bruker.debug.gui;

import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandler;
import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc.NodeTreeEvent;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.bfb.nodetree.BfbPositionNode;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessageEventHandler;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorPropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStateEventHandler;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmCommand;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoPwmPropertyId;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoInputState;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.pcuio.PcuIoMessageParser;
import ch.bruker.bfb.nodetree.node.pcuio.PwmCommand;
import ch.bruker.bfb.nodetree.node.pcuio.PwmPropertyId;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The tabs of the BFB debug GUI: all nodes, the hubs, and one tab per board type telling whether
 * such a board is connected; those of the IO, compressor and JAC hub boards show its values and commands. The node tree events reach the tabs through a BfbNodeTreeEventHandler.
 */
public class MainPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final NodeListPanel bfbGeneralPanel = new NodeListPanel(true);
	private final NodeListPanel bfbHubPanel = new NodeListPanel(false);
	/**
	 * Only the input state properties up to and including PCU_RID_EXHAUST are shown. copyOf with
	 * ordinal + 1 keeps that many from the start of values(); for example, ordinal 5 keeps six.
	 */
	private final HardwarePanel pcuIoPanel = new BoardPanel("PCU IO", BfbNodeTreeManagerIfc::getRemotePcuIoNode,
			Arrays.copyOf(PcuIoInputStatePropertyId.values(), PcuIoInputStatePropertyId.PCU_RID_EXHAUST.ordinal() + 1),
			handler -> data -> {
				// This handler parses the raw bytes itself. A null result is dropped, so the rows
				// keep their last values.
				PcuIoInputState state = new PcuIoMessageParser().parseInputState(data.getByteMessage());
				if (state != null) {
					handler.accept(state);
				}
			}, new PwmCommand(), PwmPropertyId.values(), (node, pwm) -> node.setPwm((PwmCommand) pwm));
	/**
	 * A plain HardwarePanel, so this tab only reports the connection state and never shows rows.
	 */
	private final HardwarePanel bfbHmiPanel = new HardwarePanel("BFB HMI");
	private final HardwarePanel cmuIoPanel = new BoardPanel("CMU IO", BfbNodeTreeManagerIfc::getRemoteCmuIoNode,
			Arrays.copyOf(CmuIoInputStatePropertyId.values(), CmuIoInputStatePropertyId.HE_PRESSURE.ordinal() + 1),
			handler -> new CmuIoInputStateEventHandler(handler::accept), new CmuIoPwmCommand(), CmuIoPwmPropertyId.values(),
			(node, pwm) -> node.setPwm((CmuIoPwmCommand) pwm));
	/**
	 * The empty property array creates no command rows. BoardPanel therefore never uses the null
	 * command or the null sender.
	 */
	private final HardwarePanel cmuCcaPanel = new BoardPanel("CMU CCA", BfbNodeTreeManagerIfc::getRemoteCmuCcaNode,
			Arrays.copyOf(BfbSensorPropertyId.values(), BfbSensorPropertyId.FLOAT_VALUE_2.ordinal() + 1),
			handler -> new BfbSensorMessageEventHandler(handler::accept), null, new PropertyIdIfc[0], null);
	private final HardwarePanel jacHub1Panel = new JacHub1Panel();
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
		// Started only after every tab is in place. GUIMain.shutdown stops it through
		// getDebugGuiNodeTreeEventHandler.
		debugGuiNodeTreeEventHandler.start();
	}

	/**
	 * The nodes and hubs the tree already has reach the tabs as if they were added now.
	 */
	void initialize(BfbNodeTreeManagerIfc nodeTreeManager) {
		bfbGeneralPanel.initialize(nodeTreeManager);
		bfbHubPanel.initialize(nodeTreeManager);
		// The hubs are appended to the node list so that both go through one replay loop. With no
		// manager, or a null node list, nothing is replayed.
		Vector<BfbPositionNode> present = nodeTreeManager == null ? null : nodeTreeManager.getBfbNodeList();
		if (present != null) {
			present.addAll(nodeTreeManager.getBfbHubNodeList());
			for (BfbPositionNode positionNode : present) {
				// Each present node is replayed as EVENT_NODE_ADDED through the same handler that
				// receives live events.
				debugGuiNodeTreeEventHandler.handleNodeTreeEvent(NodeTreeEvent.EVENT_NODE_ADDED, positionNode.node);
			}
		}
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
