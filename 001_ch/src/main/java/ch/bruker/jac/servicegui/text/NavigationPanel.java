/*
 * Toolbar above the text log that chooses which time range the log shows, switches live mode
 * through the data manager, and shows or accepts the cursor time. User actions go back to the
 * owning TextLogTab, and the tab pushes cursor time and range text in through setCursorTime and
 * setRangeInfo. As a connection-state listener it recolours the live-mode button, and the
 * constructor applies NOT_IN_LIVE_MODE once so the button starts in a defined state.
 */
package ch.bruker.jac.servicegui.text;

import ch.bruker.jac.servicegui.JacConnectionState;
import ch.bruker.jac.servicegui.JacConnectionStateListener;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.img.Images;
import ch.bruker.util.ColoredToggleButton;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

class NavigationPanel extends JPanel implements JacConnectionStateListener {
	public NavigationPanel(TextLogTab textLogTab) {
		this.textLogTab = textLogTab;

		textLogTab.dataManager.registerJacStateListener(this);

		dateFormat.setTimeZone(SGUtils.gmtTimezone);

		// The field starts with a formatted sample timestamp so that its preferred width fits a
		// full date, and that size is then fixed so later text does not resize it.
		Date sampleDate = new Date(978206399757L);   // just a sample date
		cursorTimeTextField = new JTextField(dateFormat.format(sampleDate));
		cursorTimeTextField.setPreferredSize(cursorTimeTextField.getPreferredSize());
		cursorTimeTextField.setHorizontalAlignment(SwingConstants.RIGHT);


		setLayout(new GridBagLayout());

		// All components share one constraints object; only the glue gets weightx 1.0, so it takes
		// the spare width and pushes the cursor-time controls to the right edge.
		GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints(4, 4);
		constraints.fill = GridBagConstraints.BOTH;
		add(new JLabel("Displayed range"), constraints);
		add(rangeOption, constraints);
		add(new JSeparator(JSeparator.VERTICAL), constraints);
		add(rangeInfo, constraints);
		add(new JSeparator(JSeparator.VERTICAL), constraints);
		add(liveModeButton, constraints);
		constraints.weightx = 1.0;
		add(Box.createGlue(), constraints);
		constraints.weightx = 0.0;
		add(cursorTimeLabel, constraints);
		add(cursorTimeTextField, constraints);


		rangeOption.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Index 0 is "As in tab 'Graphical Data'", so true means follow the graph's time
				// window and false means all cached data.
				boolean currentViewOption = rangeOption.getSelectedIndex() == 0;
				NavigationPanel.this.textLogTab.setViewMode(currentViewOption);
			}
		});

		liveModeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setLiveMode returns the state actually reached and the button is reset to it, so
				// a refused switch springs the toggle back.
				boolean state = NavigationPanel.this.textLogTab.dataManager.setLiveMode(liveModeButton.isSelected());
				liveModeButton.setSelected(state);
			}
		});

		cursorTimeTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Parsing uses the formatter's current zone, which is GMT until setCursorTime
				// first runs. A valid entry goes to the tab through fireCursorTimeChanged, and a
				// parse failure restores the tab's current cursor time and selects it for
				// re-entry.
				try {
					Date newCursorTime = dateFormat.parse(cursorTimeTextField.getText());
					NavigationPanel.this.textLogTab.fireCursorTimeChanged(newCursorTime);
				} catch (ParseException e1) {
					// reset to current cursor time
					cursorTimeTextField.setText(dateFormat.format(NavigationPanel.this.textLogTab.getCursorTime()));
					cursorTimeTextField.selectAll();
				}
			}
		});

		stateChanged(JacConnectionState.NOT_IN_LIVE_MODE);
	}


	/**
	 * Switches the shared formatter to the configured zone, so both the shown text and later
	 * parsing of typed input use it, and the label shows the zone text computed for this instant.
	 */
	public void setCursorTime(Date newCursorTime) {
		TimeZone configuredTimeZone = textLogTab.dataManager.getConfiguredTimeZone();
		dateFormat.setTimeZone(configuredTimeZone);
		String timeZoneText = Utils.getTimeZoneText(configuredTimeZone, newCursorTime.getTime());

		cursorTimeLabel.setText("Cursor time (" + timeZoneText + "):");
		cursorTimeTextField.setText(dateFormat.format(newCursorTime));
	}

	/**
	 * Live mode is unavailable when standalone. The button is selected for any state except
	 * NOT_IN_LIVE_MODE; when selected, LOGGING gets the green icon and background and any other
	 * state gets red, and when unselected it gets the plain icon and a null background.
	 */
	public void stateChanged(JacConnectionState newState) {
		boolean isStandalone = textLogTab.dataManager.isStandalone();
		liveModeButton.setEnabled(!isStandalone);
		String tooltipText = isStandalone ? "Live mode is not available in offline mode" : "Enable/disable live mode";
		liveModeButton.setToolTipText(tooltipText);

		boolean isSelected = newState != JacConnectionState.NOT_IN_LIVE_MODE;
		liveModeButton.setSelected(isSelected);
		Icon icon = LIVE_MODE_ICON;
		Color color = null;
		if (isSelected) {
			icon = newState == JacConnectionState.LOGGING ? LIVE_MODE_ICON_GREEN : LIVE_MODE_ICON_RED;
			color = newState == JacConnectionState.LOGGING ? LIVE_MODE_COLOR_GREEN : LIVE_MODE_COLOR_RED;
		}
		liveModeButton.setIcon(icon);
		liveModeButton.setBackground(color);
	}

	public void setRangeInfo(String text) {
		rangeInfo.setText(text);
	}

	private static final long serialVersionUID = 2944066527919425034L;

	private final TextLogTab textLogTab;
	private final SimpleDateFormat dateFormat = SGUtils.getDefaultLongDateFormat();
	private final ImageIcon LIVE_MODE_ICON = new ImageIcon(Images.class.getResource("LiveMode.png"));
	private final ImageIcon LIVE_MODE_ICON_RED = new ImageIcon(Images.class.getResource("LiveModeRed.png"));
	private final ImageIcon LIVE_MODE_ICON_GREEN = new ImageIcon(Images.class.getResource("LiveModeGreen.png"));
	private final Color LIVE_MODE_COLOR_RED = new Color(228, 196, 184);
	private final Color LIVE_MODE_COLOR_GREEN = new Color(196, 228, 184);

	private JLabel rangeInfo = new JLabel();
	private JComboBox rangeOption = new JComboBox(new String[] {"As in tab 'Graphical Data'", "All cached data"});
	/**
	 * Declared after LIVE_MODE_ICON because field initialisers run in textual order, so the icon
	 * is already loaded when this runs.
	 */
	private JToggleButton liveModeButton = new ColoredToggleButton("Enable/disable live mode", LIVE_MODE_ICON);

	/**
	 * Created in the constructor rather than here because its sample text must be formatted after
	 * the formatter's zone is set.
	 */
	private JTextField cursorTimeTextField;

	private JLabel cursorTimeLabel = new JLabel("Cursor time (GMT):");
}
