package ch.bruker.jac.hmidriver;

import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNode;
import ch.bruker.bfb.nodetree.node.hmi.ButtonClickedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.ButtonClickedEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.hmi.CellTouchedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.CellTouchedEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.hmi.HeartbeatPacketHandler;
import ch.bruker.bfb.nodetree.node.hmi.HeartbeatPacketHandlerIfc;
import ch.bruker.util.BUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Implements the main controller of the BFB HMI.
 */
public class HmiController
implements
	BfbNodeTreeEventHandlerIfc,
	ButtonClickedEventHandlerIfc,
	CellTouchedEventHandlerIfc,
	HeartbeatPacketHandlerIfc {
	
	/**
	 * The display width
	 */
	public static final int DISPLAY_WIDTH = 240;
	
	/**
	 * The display height
	 */
	public static final int DISPLAY_HEIGHT = 128;

	/**
	 * Use this parameter value to place LEDs above the display.
	 * @see #setOrientation(int)
	 */
	public static final int LEDS_ABOVE = 0;

	/**
	 * Use this parameter value to place LEDs below the display.
	 * @see #setOrientation(int)
	 */
	public static final int LEDS_BELOW = 1;
	
	/**
	 * When the firmware does not send the heartbeat packet for 3000ms,
	 * this software disconnects from the firmware.
	 */
	public static final int HEARTBEAT_TIMEOUT_MS = 3000;
	
	private final ButtonClickedEventHandler buttonClickedEventHandler = new ButtonClickedEventHandler(this);
	private final CellTouchedEventHandler cellTouchedEventHandler = new CellTouchedEventHandler(this);
	private final HeartbeatPacketHandler heartbeatPacketHandler = new HeartbeatPacketHandler(this);
	
	private SpecificBfbHmiNode hardware;
	private Timer dimTimer;
	private Timer watchdogTimer;
	private HmiGraphics graphics;
	private boolean mustDisplay = false;
	private boolean isDisplaying = false;
	private HmiPanel rootPanel;
	private HmiDialog activeDialog = null;
	private boolean rotate = false;
	private HmiLed[] hmiLeds;
	
	/**
	 * Constructor. Creates an empty root panel and the heartbeat watchdog.
	 */
	public HmiController() {
		// Four LEDs with indexes 0 to 3. getHmiLed rejects any higher index.
		hmiLeds = new HmiLed[] {
				new HmiLed(0),
				new HmiLed(1),
				new HmiLed(2),
				new HmiLed(3)
		};
		// isDisplaying is still false here, so this only creates the empty root panel.
		clear();
		watchdogTimer = new Timer(HEARTBEAT_TIMEOUT_MS, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The timer fires on the Swing event thread, so it takes the same monitor as the
				// hardware callbacks and the public methods.
				synchronized (HmiController.this) {
					if (HmiController.this.hardware != null) {
						BUtil.println("Warning: BFB HMI watchdog received no heartbeat for "
								+ HEARTBEAT_TIMEOUT_MS + " ms. Resetting HMI.");
						HmiController.this.hardware.disconnect();
						// Stopped so the disconnect happens only once. It restarts when the node
						// is added again.
						HmiController.this.watchdogTimer.stop();
					}
				}
			}
		});
	}

	@Override
	public synchronized void handleNodeTreeEvent(NodeTreeEvent event, GenericNodeIfc node) {
		switch(event) {
		case EVENT_NODE_ADDED:
			if (node instanceof SpecificBfbHmiNode) {
				hardware = (SpecificBfbHmiNode) node;
				hardware.registerButtonClickedEventHandler(buttonClickedEventHandler);
				hardware.registerCellTouchedEventHandler(cellTouchedEventHandler);
				hardware.registerHeartbeatPacketHandler(heartbeatPacketHandler);
				// A new graphics object is made on each connection, using the orientation in
				// effect at that moment. setOrientation after connecting only takes effect on the
				// next connection.
				graphics = new HmiGraphics(hardware, this.rotate);
				for (HmiLed hmiLed : hmiLeds) {
					hmiLed.initialize(hardware);
				}
				// show() called before the hardware connected only set mustDisplay. The panel is
				// rendered now.
				if (mustDisplay) {
					show();
				}
				BUtil.println("Starting BFB HMI watchdog.");
				watchdogTimer.restart();
			}
			break;
		case EVENT_NODE_REMOVED:
			watchdogTimer.stop();
			hardware = null;
			// graphics is kept, but isDisplaying is false, so clear() will not touch the display.
			isDisplaying = false;
			break;
		default:
			BUtil.println("HmiController.handleEvent(): unknown event: " + event.name());
			break;
		}
	}
	
	@Override
	public synchronized void heartbeatReceived() {
		// Each heartbeat pushes the timeout back by another HEARTBEAT_TIMEOUT_MS.
		watchdogTimer.restart();
	}

	@Override
	public synchronized void cellTouched(int id) {
		if (dimTimer != null) dimTimer.restart();
	}

	@Override
	public synchronized void buttonClicked(int id) {
		if (dimTimer != null) dimTimer.restart();
		if (activeDialog != null) {
			// While a dialog is shown, only its buttons react, and clicks on root panel buttons
			// are ignored.
			buttonClickedRecursive(activeDialog, id);
			// Wakes showMessageDialog, which waits on this monitor until the dialog becomes
			// invisible.
			notify();
		} else {
			buttonClickedRecursive(rootPanel, id);
		}
	}

	/**
	 * Renders the current top-level panel, now if the hardware is connected,
	 * otherwise as soon as it connects.
	 */
	public synchronized void show() {
		mustDisplay = true;
		if (hardware != null) {
			render();
			if (dimTimer != null) dimTimer.start();
		}
	}

	/**
	 * Returns true if the top-level panel was rendered and the hardware
	 * has not been removed since.
	 * @return true if the panel is displayed
	 */
	public synchronized boolean isDisplaying() {
		return isDisplaying;
	}

	/**
	 * Returns the graphics object of this controller. The graphics object
	 * provides low-level graphics access to the HMI hardware. It is null
	 * until the hardware has been connected.
	 * 
	 * @return the graphics object
	 */
	public synchronized HmiGraphics getGraphics() {
		return graphics;
	}
	
	/**
	 * Searches depth-first, children before the container, skipping invisible subtrees. It stops
	 * at the first match.
	 */
	private synchronized boolean buttonClickedRecursive(HmiComponent component, int id) {
		for (HmiComponent subComponent : component.getComponents()) {
			if (subComponent.isVisible()) {
				boolean found = buttonClickedRecursive(subComponent, id);
				if (found) return true;
			}
		}
		if (component instanceof HmiButton) {
			HmiButton button = (HmiButton) component;
			// getActionId returns -1 for an invisible button or one with no graphics yet.
			if (button.isVisible() && button.getActionId() == id) {
				button.getActionListener().actionPerformed();
				return true;
			}
		}
		return false;
	}
	
	private synchronized void render() {
		rootPanel.setVisible(true);
		rootPanel.paint(getGraphics());
		isDisplaying = true;
	}

	/**
	 * Clears the display and drops the current top-level panel.
	 */
	public synchronized void clear() {
		if (isDisplaying) {
			// The display is cleared only after a render. Before the first connection graphics is
			// null.
			getGraphics().clearDisplay();
			rootPanel.setVisible(false);
		}
		// All previously added components are dropped. show() must be called again to display the
		// new panel.
		rootPanel = new HmiPanel(DISPLAY_WIDTH, DISPLAY_HEIGHT);
		rootPanel.setPosition(0, 0);
	}

	/**
	 * Sets the display orientation and LED placement.
	 * 
	 * @param orientation either LEDS_ABOVE or LEDS_BELOW
	 * @see #LEDS_ABOVE
	 * @see #LEDS_BELOW
	 */
	public synchronized void setOrientation(int orientation) {
		this.rotate = orientation == LEDS_BELOW;
	}
	
	/**
	 * Specifies the time after which the display is dimmed when no button
	 * or cell is touched.
	 * <p>
	 * This command should be invoked during JAC startup. 
	 * 
	 * @param dimTimeout the time in seconds until the display driver instructs the HMI hardware to 
	 * dim the display (0 = never)
	 */
	public synchronized void setDimTimeout(int dimTimeout) {
		if (dimTimeout > 0) {
			// Seconds to milliseconds, e.g. 30 gives 30000. The timer is not started here; show(),
			// a touch or a click starts it.
			if (dimTimer != null) dimTimer.stop();
			dimTimer = new Timer(dimTimeout * 1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					synchronized (HmiController.this) {
						if (HmiController.this.hardware != null) {
							HmiController.this.hardware.dimScreen();
							// Dims once. The next touch or click restarts the countdown.
							((Timer) e.getSource()).stop();
						}
					}
				}
			});
		} else {
			if (dimTimer != null) dimTimer.stop();
			dimTimer = null;
		}
	}
	
	/**
	 * Adds a component to the root panel.
	 * 
	 * @param component a component such as button, panel, etc.
	 * @param x x coordinate of the component's upper-left corner relative to the panel's upper-left corner
	 * @param y y coordinate of the component's upper-left corner relative to the panel's upper-left corner
	 */
	public synchronized void add(HmiComponent component, int x, int y) {
		rootPanel.add(component, x, y);
	}

	/**
	 * Displays a modal dialog and blocks until the dialog is closed.
	 *  
	 * @param message the message to be displayed
	 * @param messageType the type of the message
	 * @return the dialog's return state
	 */
	public synchronized boolean showMessageDialog(String message, HmiDialog.MsgType messageType) {
		activeDialog = new HmiDialog(message, messageType);
		activeDialog.setVisible(true);
		activeDialog.paint(getGraphics());
		try {
			while (activeDialog.isVisible()) {
				// wait() releases the monitor so buttonClicked can run on the callback thread. The
				// loop re-checks visibility after every wake-up.
				wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag. The dialog's current return state is still returned.
			Thread.currentThread().interrupt();
		}
		boolean returnState = activeDialog.getReturnState();
		activeDialog = null;
		return returnState;
	}
	
	/**
	 * Returns a HmiLed object at index 'nr'.
	 * 
	 * @param nr the 0-based LED index
	 */
	public synchronized HmiLed getHmiLed(int nr) {
		// A negative nr is not checked here and ends in ArrayIndexOutOfBoundsException.
		if (nr >= hmiLeds.length) {
			throw new RuntimeException("Hardware supports only " + hmiLeds.length + " LEDs");
		}
		return hmiLeds[nr];
	}
	
	/**
	 * Sets the display contrast. Contrast data type and range are driver specific.
	 * <p>
	 * The command has no effect if the graphics hardware is not connected.
	 * 
	 * @param contrast display contrast
	 * @see #setBrightness(int) 
	 */
	public synchronized void setContrast(int contrast) {
		if (hardware != null) {
			hardware.setContrast(contrast);
		} else {
			BUtil.println("Attempt to set the LCD contrast although hardware is not connected.");
		}
	}

	/**
	 * Returns the display contrast. Contrast data type and range are driver specific.
	 * Returns -1 if the graphics hardware is not connected.
	 * 
	 * @see #setContrast(int)
	 */
	public synchronized int getContrast() {
		return hardware != null ? hardware.getContrast() : -1;
	}
	
	/**
	 * Sets the display brightness. Brightness data type and range are driver specific.
	 * <p>
	 * The command has no effect if the graphics hardware is not connected.
	 * 
	 * @param brightness display brightness
	 * @see #setContrast(int) 
	 */
	public synchronized void setBrightness(int brightness) {
		if (hardware != null) {
			hardware.setBrightness(brightness);
		} else {
			BUtil.println("Attempt to set the LCD brightness although hardware is not connected.");
		}
	}

	/**
	 * Returns the display brightness. Brightness data type and range are driver specific.
	 * Returns -1 if the graphics hardware is not connected.
	 * 
	 * @see #setBrightness(int)
	 */
	public synchronized int getBrightness() {
		return hardware != null ? hardware.getBrightness() : -1;
	}

}
