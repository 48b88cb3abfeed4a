/*
 * Builds a one-row Swing status bar with a login button, a user-level label, a clickable
 * connection status, a flash-storage warning icon, optional extra controls, a cursor-time field
 * and a tracking toggle. User actions write to the shared AppState or post Trigger events on its
 * updates bus. The @Subscribe handlers react to cursor, mode, user-level and flash-permission
 * events, and the constructor calls three of them once so the row matches the current state before
 * any event arrives. setExtrasInset adjusts column 3's width after a layout pass so the extras
 * line up with controls elsewhere.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.data.FlashWriteEventData;
import ch.bruker.jac.servicegui.img.Images;
import ch.bruker.util.IconButton;
import ch.bruker.util.JDateTimeField;

import com.google.common.eventbus.Subscribe;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.joda.time.DateTime;

public class GlobalPanel extends JPanel {

	/**
	 * Shared application state that the listeners write and the handlers read.
	 */
	private final AppState appState;
	private final ImageIcon
		MODE_ICON_BLUE = new ImageIcon(Images.class.getResource("LiveModeBlue.png")),
		MODE_ICON_RED = new ImageIcon(Images.class.getResource("LiveModeRed.png")),
		MODE_ICON_GREEN = new ImageIcon(Images.class.getResource("LiveModeGreen.png")),
		NO_SAVE_ICON = new ImageIcon(Images.class.getResource("no_save_3.png"));

	private AbstractButton trackingButton;

	private JLabel connectionLabel; 	//display connection info (product info, connection lost)
	private JLabel noSaveLabel; 		//notification for missing flash write permissions
	private JLabel userLevelLabel;
	private JLabel cursorTimeLabel;
	private JDateTimeField cursorTimeTextField;

	public GlobalPanel(final AppState appState, JComponent... extras) {
		this.appState = appState;

		// Design row of controls:
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Nine column minimum widths; column 3 holds connectionLabel (login 0, user level 1,
		// separator 2) and gets 222, and setExtrasInset later overwrites that entry.
		gridBagLayout.columnWidths = new int[]{0, 0, 0, (int) (222), 0, 0, 0, 0, 0};
		setLayout(gridBagLayout);

		// One constraints object is reused for every add; GridBagLayout copies constraints when a
		// component is added, so later weightx changes affect only components added afterwards.
		GridBagConstraints defaultConstraints = SGUtils.createDefaultGridBagConstraints(4, 4);
		defaultConstraints.fill = GridBagConstraints.BOTH;

		IconButton loginButton = new IconButton("Login", "key.png");
		loginButton.setPreferredSize(new Dimension(30, 20));
		loginButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent actionEvent) {
				// Posts the request on the application event bus rather than opening a dialog
				// here.
				appState.updates.post(new Trigger("loginDialog"));
			}
		});
		add(loginButton, defaultConstraints);

		userLevelLabel = new JLabel("");
		add(userLevelLabel, defaultConstraints);
		userLevelLabel.setToolTipText("Currently logged in as\u2026");

		add(new JSeparator(JSeparator.VERTICAL), defaultConstraints);

		// Starts with the blue icon; handleModeUpdate replaces icon and text once the mode is
		// known.
		connectionLabel = new JLabel(MODE_ICON_BLUE);
		connectionLabel.setHorizontalAlignment(JLabel.LEFT);
		connectionLabel.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				appState.updates.post(new Trigger("systemInfoDialog"));
			}
		});
		add(connectionLabel, defaultConstraints);

		noSaveLabel = new JLabel();
		noSaveLabel.setHorizontalAlignment(JLabel.RIGHT);
		noSaveLabel.setToolTipText("<html>Storing to the external flash is disabled or not possible.<br>" +
				"Configuration changes and log files will be saved as soon as storing is enabled and possible again.<br>" +
				"After startup or after a power outage, this may take up to half an hour.</html>");
		add(noSaveLabel, defaultConstraints);

		// The extras toolbar is added only when extras are passed, and add(toolBar) gives no
		// constraints, so GridBagLayout applies its default constraints to it rather than
		// defaultConstraints.
		if (extras.length > 0) {
			FlowLayout layout = new FlowLayout();
			layout.setVgap(0);
			JPanel toolBar = new JPanel(layout);
			for (JComponent extra : extras) {
				toolBar.add(extra);
			}
			add(new JSeparator(JSeparator.VERTICAL), defaultConstraints);
			add(toolBar);
		}

		defaultConstraints.weightx=1; // have an invisible, stretchable object with high weight, to make the constraint weight work
		add(Box.createGlue(), defaultConstraints);

		// Reset so components added after the glue keep their preferred width and do not share the
		// extra space.
		defaultConstraints.weightx=0;
		cursorTimeLabel = new JLabel("Cursor time (GMT):");
		cursorTimeLabel.setHorizontalAlignment(JLabel.LEFT);
		add(cursorTimeLabel, defaultConstraints);

		cursorTimeTextField = new JDateTimeField(SGUtils.DATE_TIME_FORMATTER);
		cursorTimeTextField.setPreferredSize(new Dimension(130, 0));
		cursorTimeTextField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On Enter the typed time becomes the cursor and the scope is placed around it
				// with a factor of 0.5.
				appState.setCursor(cursorTimeTextField.getDateTime());
				appState.setScopeOnCursor(0.5);
				getParent().requestFocusInWindow(); //defocus the textfield, prevents accidental overwriting of timestamp
			}
		});
		add(cursorTimeTextField, defaultConstraints);

		trackingButton = new AnimatedToggleButton("Track newest Data (Ctrl+T)", "GoToEnd.png", "Tracking", ".png");
		trackingButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The early return stops a feedback loop: handleModeUpdate calls setSelected,
				// which fires this listener again, and the listener then finds button and mode
				// already in agreement.
				boolean doTrack = (e.getStateChange() == ItemEvent.SELECTED);
				boolean isTrack = appState.isMode(GuiMode.TRACKING);
				if (doTrack == isTrack) {
					return;
				}

				appState.setTracking(doTrack);
				if (doTrack) {
					// Jumps the cursor to the newest data and moves the scope, with factor 0.9,
					// only when the cursor falls outside it.
					appState.setCursor(appState.getTimeLineEnd());
					if (!appState.getScope().contains(appState.getCursor())) {
						appState.setScopeOnCursor(0.9);
					}
					if (appState.isMode(GuiMode.LIVE_DISCONNECTED)) {
						// No more tracking in disconnected live mode
						trackingButton.setSelected(false);
						getParent().requestFocusInWindow(); //defocus the button
					}
				}
			}
		});
		add(trackingButton, defaultConstraints);

		// Direct calls sync the labels and button with the current state, since event handlers
		// only fire on later posts.
		handleCursorUpdate(appState.getCursor());
		handleModeUpdate(appState.mode);
		handleUserLevelUpdate(appState.getUserLevel());
	}

	/**
	 * The time-zone label is rebuilt on every cursor update, so a changed zone shows at the next
	 * one.
	 */
	@Subscribe public void handleCursorUpdate(DateTime newCursorTime) {
		cursorTimeLabel.setText("Cursor time (" + appState.getConfiguredTimeZone() + "):");
		cursorTimeTextField.setText(appState.zonedDateTimeFormat().print(newCursorTime));
	}

	/**
	 * Allows to set an offset-to-the-left at which column stops,
	 * and the 'extra' column begins (for aligning with buttons
	 * on the tracks below)
	 */
	public void setExtrasInset(int inset) {
		// getLayoutDimensions reports the column widths of the last layout pass, so this needs a
		// completed layout: before one it returns empty arrays and widths[0] fails. Example: inset
		// 400 with columns 0 to 2 at 30, 60 and 5 gives column 3 a width of 305.
		GridBagLayout layout = (GridBagLayout) getLayout();

		int[] widths = layout.getLayoutDimensions()[0];

		// Column 3 takes the space left between the first three columns and the inset
		layout.columnWidths[3] = inset - widths[0] - widths[1] - widths[2];

		// Re-sets the same layout object; revalidate schedules a new layout pass so the changed
		// width takes effect.
		setLayout(layout);
		revalidate();
		repaint();
	}

	/**
	 * newUserLevel must not be null, since a switch on a null enum throws NullPointerException.
	 */
	@Subscribe public void handleUserLevelUpdate(JacPublicDefinitions.UserLevel newUserLevel) {
		String text;
		switch (newUserLevel) {
			case DEVELOPER:
				text = "Developer";
				break;
			case SERVICE:
				text = "Service";
				break;
			case USER:
			default:
				text = "User";
		}
		userLevelLabel.setText(text);
	}

	@Subscribe public void handleModeUpdate(GuiMode mode) {
		// Keeps the button in line with the mode; the item listener then returns early because
		// both already agree.
		trackingButton.setSelected(appState.isMode(GuiMode.TRACKING));
		Container parent = getParent();
		// During the constructor the panel has no parent yet, so the focus request is skipped.
		if (parent != null) {
			parent.requestFocusInWindow();
		}
		// The cursor field is read-only while tracking moves the cursor.
		cursorTimeTextField.setEditable(!mode.equals(GuiMode.TRACKING));

		switch (mode) {
			case TRACKING:
			case LIVE:
				connectionLabel.setIcon(MODE_ICON_GREEN);
				connectionLabel.setText("Connected with " + appState.system.toString());
				break;
			case TRACKING_DISCONNECTED:
			case LIVE_DISCONNECTED:
				connectionLabel.setIcon(MODE_ICON_RED);
				connectionLabel.setText("Connection lost");
				// In disconnected and standalone modes the flash warning is cleared; connected
				// modes leave it to handleFlashWritingAllowedUpdate.
				noSaveLabel.setIcon(null);
				break;
			case STANDALONE:
				connectionLabel.setIcon(MODE_ICON_BLUE);
				connectionLabel.setText("Standalone");
				noSaveLabel.setIcon(null);
				break;
			// Any other mode leaves icon and text as they were.
			default:
				break;
		}
	}

	@Subscribe public void handleFlashWritingAllowedUpdate(FlashWriteEventData data) {
		// The icon changes only when its shown state disagrees with the permission, so repeated
		// events with the same value cause no update.
		if (data.usbFlashWritingAllowed) {
			if (noSaveLabel.getIcon() != null) {
				noSaveLabel.setIcon(null);
			}
		} else {
			if (noSaveLabel.getIcon() == null) {
				noSaveLabel.setIcon(NO_SAVE_ICON);
			}
		}
	}
}
