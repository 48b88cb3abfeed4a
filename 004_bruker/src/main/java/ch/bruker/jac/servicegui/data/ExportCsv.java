/*
 * Builds and shows a modeless dialog that collects a CSV export request: a parameter set, a time
 * range, and a sampling step in seconds or days. The constructor lays out the widgets and ends by
 * making the dialog visible, so creating an instance is enough to open it. Date-picker listeners
 * snap picked dates to whole days unless the exactFrom/exactUntil flags are raised first. The
 * Export button checks the range, asks for a target file, then hands the request to the data store
 * inside a progress task.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.Jac;
import ch.bruker.util.AbortableProgressTask;

import com.google.common.collect.Range;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * CSV export dialog
 */
public class ExportCsv extends JDialog {

	private final JPanel contentPanel = new JPanel();
	/**
	 * Backs the interval spinner; it starts at 30 with a minimum of 1 and no maximum, so the
	 * sampling step is never zero or negative.
	 */
	private final SpinnerNumberModel intervalNumber;
	private final JDateChooser from;
	private final JDateChooser until;
	private final JRadioButton allPars;
	/**
	 * Seconds and days are in one exclusive group, so only this button is kept: when it is not
	 * selected, days is the unit.
	 */
	private final JToggleButton seconds;
	/**
	 * One-shot flags, each set to true just before a programmatic setDate. The matching listener
	 * then keeps the exact time once, instead of snapping it to the day boundary, and clears the
	 * flag.
	 */
	private boolean exactFrom = false;
	private boolean exactUntil = false;

	public ExportCsv(final AppState appState, final DataStore dataStore, final Jac jac) {
		super(appState.getRootFrame());
		setTitle("CSV Data Export");
		setResizable(false);
		// Keeps this dialog usable while an application-modal dialog is open elsewhere.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setBounds(100, 100, 300, 417);
		{
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setVgap(6);
			borderLayout.setHgap(5);
			getContentPane().setLayout(borderLayout);
		}
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		// One 250 px column holds the four stacked sections. Only the sampling-interval row gets
		// vertical weight, so it takes any extra height.
		gbl_contentPanel.columnWidths = new int[]{250, 0};
		gbl_contentPanel.rowHeights = new int[]{20, 50, 0, 50, 0};
		gbl_contentPanel.columnWeights = new double[]{1, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0, 0, 0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			JLabel intro = new JLabel("<html>Export data as comma-separated values.<br>This may produce huge files. </html>");
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 10, 5, 9);
			gbc.ipady = 20;
			gbc.gridx = 0;
			gbc.gridy = 0;
			contentPanel.add(intro, gbc);
		}
		{
			JPanel panel = new JPanel();
			panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Parameter Set", TitledBorder.LEADING,
							TitledBorder.TOP, null, new Color(0, 0, 0)));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets = new Insets(0, 10, 10, 0);
			gbc.gridx = 0;
			gbc.gridy = 1;
			contentPanel.add(panel, gbc);
			GridBagLayout layout = new GridBagLayout();
			layout.columnWidths = new int[]{200, 0};
			layout.rowHeights = new int[]{0, 0, 0};
			layout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			layout.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
			panel.setLayout(layout);
			final ButtonGroup parGroup = new ButtonGroup();
			GridBagConstraints gbc_ = new GridBagConstraints();
			gbc_.fill = GridBagConstraints.HORIZONTAL;
			gbc_.insets = new Insets(10, 20, 5, 0);
			gbc_.gridx = 0;
			gbc_.gridy = 0;
			// Both counts are read once here, so the labels do not follow later changes to the
			// parameter selection while the dialog is open.
			int count = appState.getActivePars().size();
			JRadioButton selectedPars = new JRadioButton("Selected only (" + count + " Parameters)");
			selectedPars.setSelected(true);
			parGroup.add(selectedPars);
			panel.add(selectedPars, gbc_);
			GridBagConstraints gbc_1 = new GridBagConstraints();
			gbc_1.fill = GridBagConstraints.HORIZONTAL;
			gbc_1.insets = new Insets(0, 20, 10, 0);
			gbc_1.gridx = 0;
			gbc_1.gridy = 1;
			// Same call the Export button makes for the all-parameters case, so this count matches
			// the set that gets exported.
			int count1 = appState.getPerLoggedPars(null).size();
			allPars = new JRadioButton("All parameters (" + count1 + " Parameters)");
			parGroup.add(allPars);
			panel.add(allPars, gbc_1);
		}
		{
			JPanel panel1 = new JPanel();
			panel1.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Time Range", TitledBorder.LEADING,
							TitledBorder.TOP, null, new Color(0, 0, 0)));
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.fill = GridBagConstraints.BOTH;
			gbc2.insets = new Insets(0, 10, 10, 0);
			gbc2.gridx = 0;
			gbc2.gridy = 2;
			contentPanel.add(panel1, gbc2);
			GridBagLayout layout1 = new GridBagLayout();
			layout1.columnWidths = new int[]{120, 0, 120, 0};
			layout1.rowHeights = new int[]{0, 0, 0};
			layout1.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
			layout1.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
			panel1.setLayout(layout1);
			// Default start is midnight ten days before the timeline end. Together with the until
			// default, this covers the end day plus the ten days before it, eleven calendar days
			// in all.
			from = new JDateChooser(appState.getTimeLineEnd().minus(Period.days(10)).withTime(0, 0, 0, 0).toDate());
			from.getDateEditor().addPropertyChangeListener("date", new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// A user-picked date is moved to 00:00:00.000 of its day by calling setDate
					// again. A raised exactFrom flag, or a non-Date value such as a cleared field,
					// skips the snap and only lowers the flag.
					if (!exactFrom && (evt.getNewValue() instanceof Date)) {
						DateTime dt = new DateTime(evt.getNewValue());
						dt = dt.withTime(0, 0, 0, 0);
						from.setDate(dt.toDate());
					} else {
						exactFrom = false;
					}
				}

			});
			GridBagConstraints gbc_2 = new GridBagConstraints();
			gbc_2.fill = GridBagConstraints.HORIZONTAL;
			gbc_2.insets = new Insets(10, 20, 10, 0);
			gbc_2.gridx = 0;
			gbc_2.gridy = 0;
			panel1.add(from, gbc_2);
			JLabel lblUntil = new JLabel("\u2026");
			GridBagConstraints gbc__ = new GridBagConstraints();
			gbc__.insets = new Insets(10, 0, 10, 0);
			gbc__.gridx = 1;
			gbc__.gridy = 0;
			panel1.add(lblUntil, gbc__);
			// Default end is the last millisecond of the timeline's final day, so that day is
			// included in full.
			until = new JDateChooser(appState.getTimeLineEnd().withTime(23, 59, 59, 999).toDate());
			until.getDateEditor().addPropertyChangeListener("date", new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Mirrors the start listener but snaps to the last millisecond of the day; a
					// pick at 14:20 becomes 23:59:59.999 of the same day.
					if (!exactUntil && (evt.getNewValue() instanceof Date)) {
						DateTime dt = new DateTime(evt.getNewValue());
						dt = dt.withTime(23, 59, 59, 999);
						until.setDate(dt.toDate());
					} else {
						exactUntil = false;
					}
				}

			});
			GridBagConstraints gbc_dateChooser = new GridBagConstraints();
			gbc_dateChooser.fill = GridBagConstraints.HORIZONTAL;
			gbc_dateChooser.insets = new Insets(10, 0, 10, 20);
			gbc_dateChooser.gridx = 2;
			gbc_dateChooser.gridy = 0;
			panel1.add(until, gbc_dateChooser);
			final JButton visibleRangeBtn = new JButton("Visible Range");
			visibleRangeBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Each flag must be raised before its setDate call; otherwise the listener
					// would widen the visible scope to whole days.
					exactFrom = true;
					from.setDate(appState.getScope().getStart().toDate());
					exactUntil = true;
					until.setDate(appState.getScope().getEnd().toDate());
				}

			});
			final JButton fullRangeBtn = new JButton("Full Range");
			fullRangeBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// No exact flags are set here, so the listeners snap the coverage span: the
					// start moves to midnight and the end to the day's last millisecond, widening
					// the range to whole days.
					Range<DateTime> span = appState.getCoverage().span();
					from.setDate(span.lowerEndpoint().toDate());
					until.setDate(span.upperEndpoint().toDate());
				}

			});
			GridBagConstraints gbc___ = new GridBagConstraints();
			gbc___.fill = GridBagConstraints.HORIZONTAL;
			gbc___.insets = new Insets(0, 20, 10, 0);
			gbc___.gridx = 0;
			gbc___.gridy = 1;
			panel1.add(fullRangeBtn, gbc___);
			GridBagConstraints gbc____ = new GridBagConstraints();
			gbc____.fill = GridBagConstraints.HORIZONTAL;
			gbc____.insets = new Insets(0, 0, 10, 20);
			gbc____.gridx = 2;
			gbc____.gridy = 1;
			panel1.add(visibleRangeBtn, gbc____);
		}
		{
			JPanel panel2 = new JPanel();
			panel2.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Sampling Interval", TitledBorder.LEADING,
							TitledBorder.TOP, null, new Color(0, 0, 0)));
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.insets = new Insets(0, 10, 0, 0);
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 3;
			contentPanel.add(panel2, gbc_panel);
			GridBagLayout gbl_panel = new GridBagLayout();
			gbl_panel.columnWidths = new int[]{86, 0, 0};
			gbl_panel.rowHeights = new int[]{0, 0};
			gbl_panel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
			panel2.setLayout(gbl_panel);
			{
				JSpinner spinner = new JSpinner();
				intervalNumber = new SpinnerNumberModel(30, 1, null, 1);
				spinner.setModel(intervalNumber);
				GridBagConstraints gbc3 = new GridBagConstraints();
				gbc3.fill = GridBagConstraints.HORIZONTAL;
				gbc3.insets = new Insets(10, 20, 10, 5);
				gbc3.gridx = 0;
				gbc3.gridy = 0;
				panel2.add(spinner, gbc3);
			}
			{
				JPanel flow = new JPanel();
				GridBagConstraints gbc4 = new GridBagConstraints();
				gbc4.anchor = GridBagConstraints.EAST;
				gbc4.insets = new Insets(10, 0, 10, 20);
				gbc4.fill = GridBagConstraints.VERTICAL;
				gbc4.gridx = 1;
				gbc4.gridy = 0;
				panel2.add(flow, gbc4);
				flow.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
				{
					final ButtonGroup unitGroup = new ButtonGroup();
					// Seconds is the default unit, so the untouched dialog samples every 30
					// seconds.
					seconds = new JToggleButton("seconds");
					seconds.setSelected(true);
					unitGroup.add(seconds);
					flow.add(seconds);
					JToggleButton days = new JToggleButton("days");
					unitGroup.add(days);
					flow.add(days);
				}
			}
		}
		{
			JPanel flow = new JPanel();
			flow.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(flow, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("Export CSV");
				okButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						Set<String> pars = new HashSet<>();
						// Both radio buttons share one group, so when 'all' is not selected, the
						// selected-only set is used.
						if (allPars.isSelected()) {
							pars = appState.getPerLoggedPars(null);
						} else {
							pars = appState.getActivePars();
						}

						// Joda's Interval rejects an end before the start with
						// IllegalArgumentException, so an end date picked earlier than the start
						// date is reported to the user before the range is built.
						if (until.getDate().before(from.getDate())) {
							JOptionPane.showMessageDialog(ExportCsv.this, "The end date must not be before the start date.",
											"Invalid Time Range", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// Built from the epoch milliseconds of the two picker dates. Equal dates
						// pass the check above and give a zero-length range.
						final Interval range = new Interval(from.getDate().getTime(), until.getDate().getTime());
						final Duration interval;
						// The step is stored in milliseconds: 30 with seconds gives 30,000 ms, and
						// 30 with days gives 30 × 86,400,000 = 2,592,000,000 ms.
						if (seconds.isSelected()) {
							interval = Duration.standardSeconds(intervalNumber.getNumber().longValue());
						} else {
							interval = Duration.standardDays(intervalNumber.getNumber().longValue());
						}

						// propose a reasonable filename
						final JFileChooser chooser = new JFileChooser();
						DateTimeFormatter f = DateTimeFormat.forPattern("yyyyMMdd");
						// The suffix holds the start and end day in yyyyMMdd form, so with the
						// default range the name ends in two eight-digit day stamps ten calendar
						// days apart.
						String span = "_" + f.print(range.getStart()) + "_" + f.print(range.getEnd());
						// Joins the device type's filesystem name, product id and serial number
						// with underscores, then adds the day span and .csv.
						String targetName = jac.type.getFsName() + "_" + jac.productId + "_" + jac.serialNumber + span + ".csv";
						chooser.setSelectedFile(new File(targetName));
						int option = chooser.showSaveDialog(getParent());
						// Cancelling or closing the chooser returns without exporting and leaves
						// this dialog open.
						if (option != JFileChooser.APPROVE_OPTION) return;

						if (chooser.getSelectedFile().exists()) {
							String msg = "'" + chooser.getSelectedFile().getName() + "' already exists. Overwrite?";
							int response = JOptionPane.showOptionDialog(getParent(), msg, "Overwrite existing?", JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE, null, new String[]{"Overwrite", "Cancel"}, "Cancel");
							// Index 0 is Overwrite. Cancel gives 1 and closing the dialog gives
							// CLOSED_OPTION (-1); both return with this dialog still open.
							if (response != 0) return;
						}

						// execute export
						final Set<String> finalPars = pars;
						new AbortableProgressTask<Void>(appState.getRootFrame()) {

							@Override
							public void aborted() {
							}

							@Override
							public Void work() {
								// Runs as the task's work step with the chosen parameter set,
								// range, step and file. It returns nothing, and the empty aborted
								// and done handlers add no further handling.
								dataStore.exportCsv(finalPars, range, false, interval, chooser.getSelectedFile());
								return null;
							}

							@Override
							public void done(Void result) {
							}

						}.start("");
						// Disposes the dialog once start has returned.
						dispose();
					}

				});
				okButton.setActionCommand("OK");
				flow.add(okButton);
				// Pressing Enter in the dialog triggers the export.
				getRootPane().setDefaultButton(okButton);
			}
		}
		pack();
		setLocationRelativeTo(getParent());
		// A JDialog created with only an owner is modeless, so this call returns at once instead
		// of blocking the caller.
		setVisible(true);
	}

}
