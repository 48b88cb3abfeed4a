package ch.bruker.debug.gui;

import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;

/**
 * The BFB debug GUI: one main frame showing the nodes of the BFB node tree, in the controller's
 * JVM (local mode) or connected to a controller over RPC (client mode).
 */
public final class GUIMain {
	public static MainFrame mainFrame;
	private static volatile BfbNodeTreeManagerIfc nodeTreeManager;
	private static volatile boolean running = false;

	private GUIMain() {
	}

	/**
	 * Creates the main frame; it is shown by its initialize().
	 */
	public static void startup() {
		mainFrame = new MainFrame();
		running = true;
	}

	/**
	 * @param manager the node tree the GUI shows, null if there is none
	 */
	public static void setBfbNodeTreeManager(BfbNodeTreeManagerIfc manager) {
		nodeTreeManager = manager;
	}

	public static BfbNodeTreeManagerIfc getBfbNodeTreeManager() {
		return nodeTreeManager;
	}

	public static boolean isRunning() {
		return running;
	}

	public static void shutdown() {
		running = false;
		if (mainFrame != null) {
			mainFrame.getMainPanel().getDebugGuiNodeTreeEventHandler().stopThread();
			mainFrame.dispose();
		}
	}

	public static void bringMainFrameToFront() {
		if (mainFrame != null) {
			mainFrame.toFront();
		}
	}
}
