/*
 * Toolbar for a graphical data tab. Its scale and axis buttons pass requests straight to the tab.
 * Its zoom buttons resize the tab's time window around a computed center. The go-to-end button and
 * the cursor-time field move the tab's cursor, and the toggle switches live mode through the tab's
 * data manager. The panel registers itself as a connection-state listener, so stateChanged
 * restyles the live-mode toggle on each state change, while setCursorTime is called from outside
 * to show the cursor time.
 */
package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.servicegui.JacConnectionState;
import ch.bruker.jac.servicegui.JacConnectionStateListener;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.img.Images;
import ch.bruker.util.ColoredToggleButton;
import ch.bruker.util.IconButton;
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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * The panel with the navigation buttons.
 */
class NavigationPanel extends JPanel implements JacConnectionStateListener {

	private static final long serialVersionUID = 2944066527919425034L;
	private final GraphicalDataTab graphicalDataTab;
	/**
	 * Shared by setCursorTime for display and by the text-field listener for parsing. Typed text
	 * is therefore read in whichever time zone was set last: GMT from the constructor until
	 * setCursorTime switches it to the configured zone.
	 */
	private final SimpleDateFormat dateFormat = SGUtils.getDefaultLongDateFormat();
	private final ImageIcon LIVE_MODE_ICON =
			new ImageIcon(Images.class.getResource("LiveMode.png"));
	private final ImageIcon LIVE_MODE_ICON_RED =
			new ImageIcon(Images.class.getResource("LiveModeRed.png"));
	private final ImageIcon LIVE_MODE_ICON_GREEN =
			new ImageIcon(Images.class.getResource("LiveModeGreen.png"));
	private final Color LIVE_MODE_COLOR_RED = new Color(0xe4, 0xc4, 0xb8);
	private final Color LIVE_MODE_COLOR_GREEN = new Color(0xc4, 0xe4, 0xb8);
	
	private JButton autoZoomButton = new IconButton("Auto-Scale: Fit all displayed graphs into panel",
			"AutoZoom.png");
	private JButton normalZoomButton = new IconButton("Normal Scale: Apply to each displayed graph its individually defined scaling", "NormalZoom.png");
	private JButton autoAxisButton = new IconButton("<html>Auto-Axis: Create a common axis for all graphs of each of the two most used units.<br/>(Considers only the displayed graphs)</html>",
			"AutoAxis.png");
	private JButton hourZoomButton = new IconButton("1 Hour", "Hour.png");
	private JButton dayZoomButton = new IconButton("1 Day", "Day.png");
	private JButton fortnightZoomButton = new IconButton("14 Days", "Week.png");
	private JButton gotoEndButton = new IconButton("Go to the end", "GoToEnd.png");
	private JToggleButton liveModeButton =
			new ColoredToggleButton("Enable/disable live mode", LIVE_MODE_ICON);
	private JTextField cursorTimeTextField;
	private JLabel cursorTimeLabel = new JLabel("Cursor time (GMT):");
	
	/**
	 * Creates the navigation panel.
	 * @param graphicalDataTab the graphicalDataTab this is applied to
	 */
	public NavigationPanel(GraphicalDataTab graphicalDataTab) {
		
		this.graphicalDataTab = graphicalDataTab;
		this.graphicalDataTab.dataManager.registerJacStateListener(this);
		dateFormat.setTimeZone(SGUtils.gmtTimezone);
		// A fixed sample date is formatted only to give the field text of full date length, so its
		// preferred width fits a complete timestamp.
		Date sampleDate = new Date(978206399757L);
		
		cursorTimeTextField = new JTextField(dateFormat.format(sampleDate));
		// Freezing the preferred size keeps the field at that width, so later texts of other
		// lengths do not make the grid layout shift.
		cursorTimeTextField.setPreferredSize(cursorTimeTextField.getPreferredSize());
		cursorTimeTextField.setHorizontalAlignment(JTextField.RIGHT);
		
		setLayout(new GridBagLayout());
		
		// One constraints object is reused for every component, so each one added is placed in the
		// next cell of the same row.
		GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints
				(4, 4);
		constraints.fill = GridBagConstraints.BOTH;
		
		add(autoZoomButton, constraints);
		add(normalZoomButton, constraints);
		add(autoAxisButton, constraints);
		add(new JSeparator(SwingConstants.VERTICAL), constraints);
		add(hourZoomButton, constraints);
		add(dayZoomButton, constraints);
		add(fortnightZoomButton, constraints);
		add(new JSeparator(SwingConstants.VERTICAL), constraints);
		add(gotoEndButton, constraints);
		add(new JSeparator(SwingConstants.VERTICAL), constraints);
		add(liveModeButton, constraints);
		// Only the glue gets horizontal weight, so it absorbs all spare width and pushes the label
		// and field to the right edge. The weight is reset so they do not stretch.
		constraints.weightx = 1.0;
		add(Box.createGlue(), constraints);
		constraints.weightx = 0.0;
		add(cursorTimeLabel, constraints);
		add(cursorTimeTextField, constraints);
		
		autoZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NavigationPanel.this.graphicalDataTab.autoScale();
			}
		});
		
		normalZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NavigationPanel.this.graphicalDataTab.normalScale();
			}
		});

		autoAxisButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NavigationPanel.this.graphicalDataTab.autoAxis();
			}
		});
		
		hourZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each zoom button uses the same steps with a different length in milliseconds:
				// pick a center, refit the window to that length, then repaint the tab.
				final long newWindowLength = 1000L * 60 * 60;	// 1 hour
				zoomAroundCenter(getZoomCenter(), newWindowLength);
				NavigationPanel.this.graphicalDataTab.repaint();
			}
		});

		dayZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final long newWindowLength = 1000L * 60 * 60 * 24;	// 1 day
				zoomAroundCenter(getZoomCenter(), newWindowLength);
				NavigationPanel.this.graphicalDataTab.repaint();
			}
		});

		fortnightZoomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final long newWindowLength = 1000L * 60 * 60 * 24 * 14;	// 14 days
				zoomAroundCenter(getZoomCenter(), newWindowLength);
				NavigationPanel.this.graphicalDataTab.repaint();
			}
		});

		gotoEndButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Date latestEntry = NavigationPanel.this.graphicalDataTab.dataManager.getLatestEntryDate();
				// Moves the cursor to the newest data point without changing the window length.
				NavigationPanel.this.graphicalDataTab.fireCursorTimeChanged(latestEntry);
			}
		});

		liveModeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setLiveMode returns the state actually reached, and the toggle is set to it. If
				// the switch is refused, the button reverts instead of showing a state the data
				// manager does not have.
				boolean state = NavigationPanel.this.graphicalDataTab.dataManager.setLiveMode(liveModeButton.isSelected());
				liveModeButton.setSelected(state);
			}
		});
		
		cursorTimeTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Date newCursorTime = NavigationPanel.this.dateFormat.parse
							(NavigationPanel.this.cursorTimeTextField.getText());
					NavigationPanel.this.graphicalDataTab.fireCursorTimeChanged(newCursorTime);
				} catch (ParseException e1) {
					// On unparsable input, the field is refilled with the tab's current cursor
					// time, and the text is selected so the next keystrokes replace it.
					NavigationPanel.this.cursorTimeTextField.setText
							(NavigationPanel.this.dateFormat.format
							(NavigationPanel.this.graphicalDataTab.getCursorTime()));
					NavigationPanel.this.cursorTimeTextField.selectAll();
				}
			}
		});
		
		// Gives the toggle its enabled state, tooltip, icon and background before any real state
		// change arrives.
		stateChanged(JacConnectionState.NOT_IN_LIVE_MODE);
	}
	
	/**
	 * Returns the zoom center to apply to the time window.
	 * If the end of the data is in view, the latest entry date. Otherwise the center of the
	 * time window that is currently in view.
	 */
	private Date getZoomCenter() {
		// When the newest data is visible, zooming anchors on it, so the data end stays in view.
		// Otherwise the midpoint is used; for example, a window from 10:00 to 12:00 gives 11:00.
		if (graphicalDataTab.dataManager.isDataEndInTimeWindow())
			return graphicalDataTab.dataManager.getLatestEntryDate();
		Date start = graphicalDataTab.getTimeWindow(true);
		Date end = graphicalDataTab.getTimeWindow(false);
		return new Date((start.getTime() + end.getTime()) / 2);
	}
	
	/**
	 * Sets the time window to a given length
	 * @param center the center of the new time window
	 * @param newTimeWindowLength the new length of the time window
	 */
	private void zoomAroundCenter(Date center, long newTimeWindowLength) {
		long oldTimeWindowStart = graphicalDataTab.getTimeWindow(true).getTime();
		long oldTimeWindowEnd = graphicalDataTab.getTimeWindow(false).getTime();
		long centerTime = center.getTime();
		// The center keeps its relative position in the window. Example: old window 0 to 7,200,000
		// ms, center 3,600,000, new length 3,600,000 gives a factor of 0.5, a start of 3,600,000 −
		// 3,600,000 × 0.5 = 1,800,000 and an end of 5,400,000. A center equal to the old end keeps
		// that end fixed.
		double zoomFactor = newTimeWindowLength / ((double)
				(oldTimeWindowEnd - oldTimeWindowStart));
		long newTimeWindowStart = (long) (centerTime -
				(centerTime - oldTimeWindowStart) * zoomFactor);
		long newTimeWindowEnd = newTimeWindowStart + newTimeWindowLength;
		graphicalDataTab.fireTimeWindowChanged(new Date(newTimeWindowStart),
				new Date(newTimeWindowEnd));
	}

	/**
	 * Sets the date in the cursor field
	 * @param newCursorTime the new date displayed in the field
	 */
	public void setCursorTime(Date newCursorTime) {
		// The format's time zone is switched to the configured zone before formatting, and later
		// parses use the same zone. The instant is passed to getTimeZoneText so the label text is
		// computed for that moment.
		TimeZone configuredTimeZone = graphicalDataTab.dataManager.getConfiguredTimeZone();
		dateFormat.setTimeZone(configuredTimeZone);
		String timeZoneText = Utils.getTimeZoneText
				(configuredTimeZone, newCursorTime.getTime());
		cursorTimeLabel.setText("Cursor time (" + timeZoneText + "):");
		cursorTimeTextField.setText(dateFormat.format(newCursorTime));
	}
	
	public void stateChanged(JacConnectionState newState) {
		boolean isStandalone = graphicalDataTab.dataManager.isStandalone();
		// In standalone operation the toggle is disabled, and its tooltip explains why.
		liveModeButton.setEnabled(!isStandalone);
		liveModeButton.setToolTipText(isStandalone ?
				"Live mode is not available in offline mode" : "Enable/disable live mode");
		// Any state other than NOT_IN_LIVE_MODE shows the toggle as selected. LOGGING gets the
		// green icon and background, and every other live state gets red. Outside live mode the
		// plain icon and a null background are used.
		boolean isSelected = newState != JacConnectionState.NOT_IN_LIVE_MODE;
		liveModeButton.setSelected(isSelected);
		Icon icon = LIVE_MODE_ICON;
		Color color = null;
		if (isSelected) {
			icon = (newState == JacConnectionState.LOGGING) ?
					LIVE_MODE_ICON_GREEN : LIVE_MODE_ICON_RED;
			color = (newState == JacConnectionState.LOGGING) ?
					LIVE_MODE_COLOR_GREEN : LIVE_MODE_COLOR_RED;
		}
		liveModeButton.setIcon(icon);
		liveModeButton.setBackground(color);
	}
}
