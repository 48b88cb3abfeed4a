/*
 * A Swing toolbar row that shows the current user level with service and developer login toggles,
 * a live-mode toggle, and an editable cursor time. It listens for connection-state changes from
 * the status tab's data manager and recolours the live-mode button to match. Clicks and typed
 * times are handed to the parent status tab, and each toggle is then reset from the state actually
 * reached rather than the click. A single date format is shared by display and parsing; it starts
 * in GMT and is switched to the configured zone on each setCursorTime call.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions.UserLevel;
import ch.bruker.jac.servicegui.JacConnectionState;
import ch.bruker.jac.servicegui.JacConnectionStateListener;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.img.Images;
import ch.bruker.util.ColoredToggleButton;
import ch.bruker.util.IconToggleButton;
import ch.bruker.util.Utils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Navigation pannel at top of {@link StatusTab}.
 * 
 */
class NavigationPanel extends JPanel implements JacConnectionStateListener {
	
	private static final long serialVersionUID = 2944066527919425034L;
	
	/** The parent {@link StatusTab} */
	private final StatusTab statusTab;
	
	/** The date format used for {@link #cursorTimeTextField} */
	private final SimpleDateFormat dateFormat = SGUtils.getDefaultLongDateFormat();

	
	/*
	 * Icons etc.
	 */
	
	private final ImageIcon LIVE_MODE_ICON = new ImageIcon(Images.class.getResource("LiveMode.png"));
	/**
	 * Live-mode icon variants: green is used while logging, red for any other live state.
	 */
	private final ImageIcon LIVE_MODE_ICON_RED = new ImageIcon(Images.class.getResource("LiveModeRed.png"));
	private final ImageIcon LIVE_MODE_ICON_GREEN = new ImageIcon(Images.class.getResource("LiveModeGreen.png"));
	
	/**
	 * Button backgrounds paired with the red and green icons; when not live the background is set
	 * to null instead.
	 */
	private final Color LIVE_MODE_COLOR_RED = new Color(228, 196, 184);
	private final Color LIVE_MODE_COLOR_GREEN = new Color(196, 228, 184);
	
	
	/*
	 * Components
	 */
	
	/** Label that shows the current user */
	private JLabel currentLoginLabel = new JLabel();
	
	/** Toggle button for switching between service user and normal user */
	private JToggleButton serviceLoginButton = new IconToggleButton("Service-Login", "Service.png");
	
	/** Toggle button for switching between developer user and normal user */
	private JToggleButton developerLoginButton = new IconToggleButton("Developer-Login", "Developer.png");
	
	/** Live mode button */
	private JToggleButton liveModeButton = new ColoredToggleButton("Enable/disable live mode", LIVE_MODE_ICON);

	/** Shows the cursor time */
	private JTextField cursorTimeTextField;
	
	/** Label that precedes {@link #cursorTimeTextField} */
	private JLabel cursorTimeLabel = new JLabel("Cursor time (GMT):");
	
	
	/**
	 * Creates a new instance.
	 * @param statusTab the parent {@link StatusTab}
	 */
	public NavigationPanel(StatusTab statusTab) {
		this.statusTab = statusTab;
		// Registers before the layout is built, so stateChanged can run on connection changes from
		// now on.
		this.statusTab.dataManager.registerJacStateListener(this);
		
		// Layout:
		dateFormat.setTimeZone(SGUtils.gmtTimezone);
		// Formatting a fixed sample date gives the field a preferred width that fits a full
		// timestamp.
		Date sampleDate = new Date(978206399757L);
		cursorTimeTextField = new JTextField(dateFormat.format(sampleDate));
		// Pins the current preferred size so later, shorter or longer text does not resize the
		// field within the layout.
		cursorTimeTextField.setPreferredSize(cursorTimeTextField.getPreferredSize());
		cursorTimeTextField.setHorizontalAlignment(JTextField.RIGHT);
		
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints(4, 4);
		constraints.fill = GridBagConstraints.BOTH;
		this.add(currentLoginLabel, constraints);
		// Sets the initial label text and button selection from the status tab's current user
		// level.
		updateLabelsToCurrentUser();
		this.add(serviceLoginButton, constraints);
		this.add(developerLoginButton, constraints);
		this.add(new JSeparator(SwingConstants.VERTICAL), constraints);
		this.add(liveModeButton, constraints);
		// Only the glue takes spare width, pushing the cursor label and field to the right edge;
		// weight is reset so those two keep their natural width.
		constraints.weightx = 1.0;
		this.add(Box.createGlue(), constraints);
		constraints.weightx = 0.0;
		this.add(cursorTimeLabel, constraints);
		this.add(cursorTimeTextField, constraints);
		
		// Event handling:
		serviceLoginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The button's new selection decides the action: selected means log in at SERVICE
				// level, deselected means log out.
				if (serviceLoginButton.isSelected()) {
					statusTab.loginProcedure(UserLevel.SERVICE);
				} else {
					statusTab.logoutProcedure();
				}
				// Re-syncs both toggles to the real user level, so if login leaves the level
				// unchanged, the service button is deselected again.
				updateLabelsToCurrentUser();
			}		});
		developerLoginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (developerLoginButton.isSelected()) {
					statusTab.loginProcedure(UserLevel.DEVELOPER);
				} else {
					statusTab.logoutProcedure();
				}
				updateLabelsToCurrentUser();
			}		});
		liveModeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setLiveMode returns the resulting mode, and the button is set to it so a refused
				// request does not leave the toggle flipped.
				boolean state = statusTab.dataManager.setLiveMode(liveModeButton.isSelected());
				liveModeButton.setSelected(state);
			}
		});
		cursorTimeTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Parsing uses the shared format and so whatever time zone setCursorTime last
					// applied.
					Date newCursorTime = dateFormat.parse(cursorTimeTextField.getText());
					statusTab.fireCursorTimeChanged(newCursorTime);
				} catch (ParseException e1) {
					// On unparsable input the field reverts to the status tab's current cursor
					// time and is selected for retyping.
					cursorTimeTextField.setText(dateFormat.format(statusTab.getCursorTime()));
					cursorTimeTextField.selectAll();
				}
			}
		});
		
		// Gives the live-mode button its initial not-live appearance and sets its enabled state
		// for standalone mode.
		this.stateChanged(JacConnectionState.NOT_IN_LIVE_MODE);
	}

	
	/**
	 * Sets the cursor time.
	 * @param cursorTime the cursor time
	 */
	public void setCursorTime(Date cursorTime) {
		TimeZone tz = statusTab.dataManager.getConfiguredTimeZone();
		// Changing the shared format's zone also changes how typed times are parsed afterwards.
		dateFormat.setTimeZone(tz);
		// The zone text is computed for this instant, and the label is updated to show it.
		String tzText = Utils.getTimeZoneText(tz, cursorTime.getTime());
		cursorTimeLabel.setText("Cursor time (" + tzText + "):");
		cursorTimeTextField.setText(dateFormat.format(cursorTime));
	}

	
	/* (non-Javadoc)
	 * @see ch.bruker.jac.servicegui.JacConnectionStateListener#stateChanged(ch.bruker.jac.servicegui.JacConnectionState)
	 */
	@Override
	public void stateChanged(JacConnectionState newState) {
		boolean isStandalone = statusTab.dataManager.isStandalone();
		// In standalone mode the live-mode button is disabled, and its tooltip explains why.
		liveModeButton.setEnabled( !isStandalone );
		liveModeButton.setToolTipText( isStandalone? "Live mode is not available in offline mode" : "Enable/disable live mode" );

		// Every state except NOT_IN_LIVE_MODE counts as live, e.g. LOGGING gives a selected button
		// with a green icon and background, and any other live state gives red.
		boolean isSelected = (newState != JacConnectionState.NOT_IN_LIVE_MODE);
		liveModeButton.setSelected(isSelected);
		
		Icon icon = LIVE_MODE_ICON;
		Color color = null;
		if (isSelected) {
			icon = (newState == JacConnectionState.LOGGING) ? LIVE_MODE_ICON_GREEN : LIVE_MODE_ICON_RED;
			color = (newState == JacConnectionState.LOGGING) ? LIVE_MODE_COLOR_GREEN : LIVE_MODE_COLOR_RED;
		}
		liveModeButton.setIcon(icon);
		liveModeButton.setBackground(color);
	}

	
	/**
	 * Maps SERVICE and DEVELOPER to their own names and any other level to "User", padding the
	 * text with spaces, then selects at most one toggle matching that level.
	 */
	public void updateLabelsToCurrentUser() {
		String text = "Currently logged in as:   ";
		switch (statusTab.getCurrentUserLevel()) {
		case SERVICE:
			text += "Service";
			break;
		case DEVELOPER:
			text += "Developer";
			break;
		default:
			text += "User";
		}
		currentLoginLabel.setText(text + "    ");
		serviceLoginButton.setSelected(statusTab.getCurrentUserLevel() == UserLevel.SERVICE);
		developerLoginButton.setSelected(statusTab.getCurrentUserLevel() == UserLevel.DEVELOPER);
	}

	
}
