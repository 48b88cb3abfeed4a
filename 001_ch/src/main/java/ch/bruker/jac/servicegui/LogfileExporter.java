/*
 * Drives two export flows from a DataManager: a range dialog followed by a binary log export, and
 * a range-plus-resolution dialog followed by a CSV export. Each range dialog loops until the user
 * cancels or enters a valid range that overlaps the stored data. It then saves the range and that
 * flow's extra option in fields of this object. The matching export dialog must run only after its
 * range dialog returned true, because it reads those fields to build the proposed file name and to
 * call the export.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.util.EnhancedFileChooser;
import ch.bruker.util.HeadlessInfoWindow;
import ch.bruker.util.Utils;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class LogfileExporter {
	private final Component dialogParent;
	private final DataManager dataManager;
	/**
	 * Set by either range dialog and read by both export dialogs; it stays null until a range
	 * dialog succeeds.
	 */
	private Date beginDate;
	private Date endDate;
	/**
	 * Set only by showCsvRangeSelectionDialog; it stays 0 if showCsvExportDialog runs first.
	 */
	private int resReductionFactor;
	/**
	 * Set only by showLogRangeSelectionDialog; it tells exportLogfiles whether to include the
	 * system messages log.
	 */
	private boolean checkboxSelected;

	/**
	 * Two date choosers, begin above end, with optional shortcut buttons. getRangeBegin and
	 * getRangeEnd turn the chosen days into exact range borders.
	 */
	static class RangeSelectionPanel extends JPanel {
		private static final long serialVersionUID = 6219651352915861311L;
		private static final String dateFormatString = "MM/dd/yyyy";
		
		private final TimeZone timeZone;

		final JDateChooser beginDateField = new JDateChooser();
		final JDateChooser endDateField = new JDateChooser();
		
		protected final GridBagConstraints constraints;
		
		public RangeSelectionPanel(TimeZone timeZone, boolean shortcuts) {
			this.timeZone = timeZone;
			this.setLayout(new GridBagLayout());

			beginDateField.setDateFormatString(dateFormatString);
			endDateField.setDateFormatString(dateFormatString);
			// This is 86,400,000 ms. Int products of it fit only up to 24 days, since 25 *
			// 86,400,000 exceeds Integer.MAX_VALUE.
			final int DAY_IN_MS = 1000 * 60 * 60 * 24;
			Date yesterday = new Date(System.currentTimeMillis() - DAY_IN_MS);

			// The defaults run from yesterday's border (flag true) to today's border (flag false),
			// both computed in the JVM default zone, so a fresh panel covers two calendar days.
			final Date beginDate = Utils.getBorderOfDay(yesterday, TimeZone.getDefault(), TimeZone.getDefault(), true);
			final Date endDate = Utils.getBorderOfDay(new Date(), TimeZone.getDefault(), TimeZone.getDefault(), false);

			constraints = SGUtils.createDefaultGridBagConstraints(4, 16);
			constraints.weightx = 1.0;
			constraints.insets.top = 10;
			
			constraints.gridx = 0;
			constraints.gridy = 0;

			JLabel beginLabel = new JLabel("Begin");
			add(beginLabel, constraints);

			constraints.gridx = 1;
			beginDateField.setDate(beginDate);
			add(beginDateField, constraints);

			constraints.insets.top = 4;
			constraints.gridx = 0;
			constraints.gridy++;
			JLabel endLabel = new JLabel("End");
			add(endLabel, constraints);

			constraints.gridx = 1;
			endDateField.setDate(endDate);
			add(endDateField, constraints);
			
			if (shortcuts) {
				// Negative top and left insets pull the shortcut row up and left toward the fields
				// above it.
				constraints.insets = new Insets(-5, -2, 0, 16);
				constraints.gridy++;
				
				final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				add(btnPanel, constraints);
				
				final JButton btn1d = new JButton("1d");
				final JButton btn10d = new JButton("10d");
				
				btn1d.setMargin(new Insets(0, 2, 0, 2));
				btn10d.setMargin(new Insets(0, 2, 0, 2));
				btn1d.setPreferredSize(new Dimension(40, 20));
				btn10d.setPreferredSize(new Dimension(40, 20));
				
				btnPanel.add(btn1d);
				btnPanel.add(btn10d);
				
				btn1d.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Restores the default range, from yesterday through today.
						beginDateField.setDate(new Date(beginDate.getTime()));
						endDateField.setDate(endDate);
					}
				});

				btn10d.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Moves the begin nine days before yesterday, ten days before today, so
						// together with today's end the range spans eleven calendar days. The
						// product 9 * DAY_IN_MS is 777,600,000 and fits in an int.
						beginDateField.setDate(new Date(beginDate.getTime() - 9 * DAY_IN_MS));
						endDateField.setDate(endDate);
					}
				});

			}
		}
		
		public Date getRangeBegin() {
			// Passes the JVM default zone and the configured zone to getBorderOfDay, with true
			// here and false for the end. Call it only after isRangeValid, since the chooser date
			// can be null.
			return Utils.getBorderOfDay(beginDateField.getDate(), TimeZone.getDefault(), timeZone, true);
		}
		
		public Date getRangeEnd() {
			return Utils.getBorderOfDay(endDateField.getDate(), TimeZone.getDefault(), timeZone, false);
		}
		
		/**
		 * An empty chooser gives null. A begin equal to the end is accepted; only a begin after
		 * the end is rejected.
		 */
		public boolean isRangeValid() {
			if (beginDateField.getDate() == null || endDateField.getDate() == null)
				return false;
	
			if (beginDateField.getDate().after(endDateField.getDate()))
				return false;
	
			return true;
		}
	}

	/**
	 * Adds a resolution reduction factor below the range and omits the shortcut buttons.
	 */
	private static class RangeAndResolutionSelectionPanel extends RangeSelectionPanel {
		private static final long serialVersionUID = -3346428545954278893L;
		
		/**
		 * The default of 1 keeps every value; a factor of 3 keeps every third value.
		 */
		private final JTextField resReductionFactorField = new JTextField("1");
		
		public RangeAndResolutionSelectionPanel(TimeZone timeZone) {
			super(timeZone, false);
			
			constraints.gridx = 0;
			constraints.gridy++;
			add(new JPanel());
			
			add(new JLabel("Reduce resolution by factor:"), constraints);
			
			constraints.gridx = 1;
			add(resReductionFactorField, constraints);
			
			constraints.gridx = 0;
			constraints.gridy++;
			constraints.gridwidth = 2;
			constraints.insets.top = -3;
			add(new JLabel("(Take every n-th value, ignore the data in between!)"), constraints);
		}
		
		/**
		 * Parses without checking, so it throws NumberFormatException unless isRangeValid has
		 * accepted the text.
		 */
		public int getResReductionFactor() {
			return Integer.parseInt(resReductionFactorField.getText());
		}
		
		@Override
		public boolean isRangeValid() {
			int resReductionFactor;
			
			try {
				resReductionFactor = Integer.parseInt(resReductionFactorField.getText());
			} catch (NumberFormatException nfe) {
				return false;
			}
			
			// Rejects 0 and negative values such as "-2" before the dates are checked.
			if (resReductionFactor < 1)
				return false;
			
			return super.isRangeValid();
		}
	}
	
	private static class CheckboxPanel extends JPanel {
		private static final long serialVersionUID = -2960074606725956486L;
		
		/**
		 * Starts selected.
		 */
		private final JCheckBox checkBox = new JCheckBox("", true);
		
		public CheckboxPanel(String label) {
			this.setLayout(new GridBagLayout());
			GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints(0, 0);
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets.left = 0;
			constraints.weightx = 0;
			add(checkBox, constraints);
			checkBox.setMargin(new Insets(5, 0, 5, 10));
			
			constraints.weightx = 1;
			constraints.gridx = 1;
			add(new JLabel(label), constraints);
		}
		
		public boolean isCheckboxSelected() {
			return checkBox.isSelected();
		}
	}

	public LogfileExporter(Component dialogParent, DataManager dataManager) {
		this.dialogParent = dialogParent;
		this.dataManager = dataManager;
	}

	public boolean showLogRangeSelectionDialog() {
		// The same panel objects are shown on every pass of the loop, so when the dialog reopens
		// after an error the user's entries are still there.
		RangeSelectionPanel rangeSelectionPanel = new RangeSelectionPanel(dataManager.getConfiguredTimeZone(), true);
		CheckboxPanel checkBoxPanel = new CheckboxPanel("Include system messages log");

		Object[] complexMsg = new Object[] {
				"Please specify the date range you want to export",
				rangeSelectionPanel,
				checkBoxPanel
		};

		int userAction = JOptionPane.OK_OPTION;
		boolean valid = false;
		
		while (valid == false) {
			userAction = JOptionPane.showOptionDialog(dialogParent, complexMsg, "Time Range Selection", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

			// Cancelling or closing the dialog returns false and leaves the stored range
			// unchanged.
			if (userAction != JOptionPane.OK_OPTION)
				return false;

			valid = rangeSelectionPanel.isRangeValid();

			if (valid == false) {
				String errorMsg = "Please enter a valid range!";
				JOptionPane.showMessageDialog(dialogParent, errorMsg, "Invalid input", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			
			// Accepts any range that overlaps the stored data. With entries from day 5 to day 9, a
			// range from day 1 to day 4 fails because it ends before day 5, while day 8 to day 12
			// passes.
			valid = !rangeSelectionPanel.getRangeEnd().before(dataManager.getEarliestEntryDate()) && !rangeSelectionPanel.getRangeBegin().after(dataManager.getLatestEntryDate());

			if (valid == false) {
				String errorMsg = "There is no data in the selected range to export!";
				JOptionPane.showMessageDialog(dialogParent, errorMsg, "Nothing to export", JOptionPane.ERROR_MESSAGE);
				continue;
			}
		}

		// These fields feed showLogExportDialog.
		beginDate = rangeSelectionPanel.getRangeBegin();
		endDate = rangeSelectionPanel.getRangeEnd();
		checkboxSelected = checkBoxPanel.isCheckboxSelected();
		return true;
	}

	public void showLogExportDialog() {
		// Needs beginDate and endDate from a successful range dialog. The proposed name is
		// system_hardwareId_begin_end_Log.bin, with the dates written as yyyyMMdd in the JVM
		// default zone.
		JFileChooser fileChooser = new EnhancedFileChooser(".bin");
		fileChooser.setDialogTitle("Specify the file to export log files into");
		fileChooser.setFileFilter(new FileNameExtensionFilter("Exported JAC Log Files (.bin)", "bin"));

		String hardwareId = dataManager.getSystemHardwareId();
		String systemName = dataManager.getSystemType().name;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String beginString = dateFormat.format(beginDate);
		String endString = dateFormat.format(endDate);
		fileChooser.setSelectedFile(new File(systemName + '_' + hardwareId + '_' + beginString + '_' + endString + "_Log.bin"));
		
		int returnVal = fileChooser.showSaveDialog(dialogParent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				// A false return means there is nothing to export in the range, and an IOException
				// means writing failed. Both cases are logged and shown to the user.
				if (dataManager.exportLogfiles(fileChooser.getSelectedFile(), beginDate, endDate, checkboxSelected) == false) {
					String errorMsg = "There is no data to export in the specified time range.";
					SGUtils.println(errorMsg);
					JOptionPane.showMessageDialog(dialogParent, errorMsg, "Exporting not possible", JOptionPane.ERROR_MESSAGE);
				}
			} catch (IOException ioe) {
				String errorMsg = "Could not write exported file to specified file.";
				SGUtils.println(errorMsg + " " + ioe);
				JOptionPane.showMessageDialog(dialogParent, errorMsg + "\n" + ioe, "Exporting not possible", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	public boolean showCsvRangeSelectionDialog() {
		RangeAndResolutionSelectionPanel rangeSelectionPanel = new RangeAndResolutionSelectionPanel(dataManager.getConfiguredTimeZone());

		Object[] complexMsg = new Object[] {
				"Please specify the date range you want to export",
				rangeSelectionPanel
		};

		int userAction = JOptionPane.OK_OPTION;
		boolean valid = false;

		// Same loop as the log dialog. When the overlap check fails, valid stays false, so the
		// loop reopens the dialog even without a continue.
		while (valid == false) {
			userAction = JOptionPane.showOptionDialog(dialogParent, complexMsg, "Time Range Selection", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

			if (userAction != JOptionPane.OK_OPTION)
				return false;

			valid = rangeSelectionPanel.isRangeValid();

			if (valid == false) {
				String errorMsg = "Please enter a valid range!";
				JOptionPane.showMessageDialog(dialogParent, errorMsg, "Invalid input", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			
			valid = !rangeSelectionPanel.getRangeEnd().before(dataManager.getEarliestEntryDate()) && !rangeSelectionPanel.getRangeBegin().after(dataManager.getLatestEntryDate());

			if (valid == false) {
				String errorMsg = "There is no data in the selected range to export!";
				JOptionPane.showMessageDialog(dialogParent, errorMsg, "Nothing to export", JOptionPane.ERROR_MESSAGE);
			}
		}

		beginDate = rangeSelectionPanel.getRangeBegin();
		endDate = rangeSelectionPanel.getRangeEnd();
		// Parsing cannot fail here because the last isRangeValid call accepted the same text.
		resReductionFactor = rangeSelectionPanel.getResReductionFactor();
		
		return true;
	}

	public void showCsvExportDialog() {
		// showCsvRangeSelectionDialog must have returned true first, because resReductionFactor is
		// set only there.
		JFileChooser fileChooser = new EnhancedFileChooser(".csv");
		fileChooser.setDialogTitle("Specify the file to export log files into");

		String hardwareId = dataManager.getSystemHardwareId();
		String systemName = dataManager.getSystemType().name;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String beginString = dateFormat.format(beginDate);
		String endString = dateFormat.format(endDate);
		fileChooser.setSelectedFile(new File(systemName + '_' + hardwareId + '_' + beginString + '_' + endString + "_Log.csv"));

		int returnVal = fileChooser.showSaveDialog(dialogParent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				// The info window stays up while exportCsv runs and is disposed after it returns
				// or throws an IOException.
				HeadlessInfoWindow.showHeadlessInfoWindow("Exporting to CSV", "Exporting data to " + fileChooser.getSelectedFile().getPath(), true);
			
				// exportCsv returns no result here, so unlike the log export an empty range
				// produces no message.
				dataManager.exportCsv(fileChooser.getSelectedFile(), beginDate, endDate, resReductionFactor);
				
				HeadlessInfoWindow.disposeHeadlessInfoWindow();
			} catch (IOException ioe) {
				HeadlessInfoWindow.disposeHeadlessInfoWindow();
				String errorMsg = "Could not write exported file to specified file.";
				SGUtils.println(errorMsg + " " + ioe);
				JOptionPane.showMessageDialog(dialogParent, errorMsg + "\n" + ioe, "Exporting not possible", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
