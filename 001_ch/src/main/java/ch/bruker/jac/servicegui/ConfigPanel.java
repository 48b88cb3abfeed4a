/*
 * Shows four user settings (graph scaling method, time zone, peak detection and default log
 * folder) as a label-and-editor grid filled from a UserSettings object. getUserSettings reads the
 * editors back into a fresh UserSettings. Each row takes its label, and for combo boxes its option
 * list, from its UserSettings.Type constant, so a new setting needs one more row here and one more
 * put in getUserSettings.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.util.FileChooserButton;
import ch.bruker.util.UserSettings;
import ch.bruker.util.UserSettings.Type;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.Serializable;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfigPanel extends JPanel {
	private static final long serialVersionUID = 7138951885734012558L;
	
	private JComboBox scalingMethodCombo;
	private JComboBox timeZoneCombo;
	private JComboBox peakDetectionCombo;
	private JTextField logFolderTextField;
	
	public ConfigPanel(UserSettings settings) {
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints(4, 4);
		// Starting at -1 lets each row's gridy++ put the first row at 0. One constraints object is
		// reused for every add because GridBagLayout copies the constraints, insets included, when
		// a component is added.
		constraints.gridy = -1;
		
		Type type = Type.GRAPH_SCALING_METHOD;
		
		constraints.gridx = 0;
		constraints.gridy++;
		// The wider right inset applies only to the first label; it is set back to 4 before the
		// combo box and stays 4 for all later rows.
		constraints.insets.right = 30;
		add(new JLabel(type.getLabel()), constraints);
		
		constraints.gridx = 1;
		constraints.insets.right = 4;
		scalingMethodCombo = new JComboBox(type.getOptions());
		scalingMethodCombo.setSelectedItem(settings.get(type));
		// Falls back to the first option when the stored value leaves nothing selected, for
		// example a null setting; getUserSettings relies on every combo box having a selection.
		if(scalingMethodCombo.getSelectedIndex() < 0)
			scalingMethodCombo.setSelectedIndex(0);
		add(scalingMethodCombo, constraints);
		
		type = Type.TIME_ZONE;
		
		constraints.gridx = 0;
		constraints.gridy++;
		add(new JLabel(type.getLabel()), constraints);
		
		constraints.gridx = 1;
		
		timeZoneCombo = new JComboBox(type.getOptions());
		timeZoneCombo.setSelectedItem(settings.get(type));
		if(timeZoneCombo.getSelectedIndex() < 0)
			timeZoneCombo.setSelectedIndex(0);
		add(timeZoneCombo, constraints);
		
		type = Type.ENABLE_PEAK_DETECTION;
		
		constraints.gridx = 0;
		constraints.gridy++;
		add(new JLabel(type.getLabel()), constraints);
		
		constraints.gridx = 1;
		constraints.insets.right = 4;
		
		peakDetectionCombo = new JComboBox(type.getOptions());
		peakDetectionCombo.setSelectedItem(settings.get(type));
		if(peakDetectionCombo.getSelectedIndex() < 0)
			peakDetectionCombo.setSelectedIndex(0);
		add(peakDetectionCombo, constraints);
		
		type = Type.DEFAULT_LOG_FOLDER;
		
		constraints.gridx = 0;
		constraints.gridy++;
		add(new JLabel(type.getLabel()), constraints);
		
		constraints.gridx = 1;
		
		logFolderTextField = new JTextField(25);
		// The stored setting must be a File; its path fills the text field that the chooser button
		// below edits.
		logFolderTextField.setText(((File)settings.get(type)).getPath());
		add(logFolderTextField, constraints);

		// add button to trigger folder selection dialog
		constraints.gridx = 2;
		FileChooserButton fileChooserButton = new FileChooserButton(logFolderTextField);
		fileChooserButton.getFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		add(fileChooserButton, constraints);
	}
	
	public UserSettings getUserSettings() {
		UserSettings settings = new UserSettings();
		
		Type type = Type.GRAPH_SCALING_METHOD;
		// getSelectedObjects returns the one selected item, which exists because the constructor
		// forced a selection; the option objects must be Serializable for the cast.
		settings.put(type, (Serializable)scalingMethodCombo.getSelectedObjects()[0]);
		
		type = Type.TIME_ZONE;
		settings.put(type, (Serializable)timeZoneCombo.getSelectedObjects()[0]);
		
		type = Type.ENABLE_PEAK_DETECTION;
		settings.put(type, (Serializable)peakDetectionCombo.getSelectedObjects()[0]);
		
		type = Type.DEFAULT_LOG_FOLDER;
		// The field text becomes the folder without any check; empty text gives a File with an
		// empty path.
		settings.put(type, new File(logFolderTextField.getText()));
		
		return settings;
	}
}
