/*
 * Shows a magnet charging-script parameter as a grid row with a label, a "Show script" button and
 * an optional "Load new script" button. Showing the script pulls the parameter's bytes, decodes
 * them as UTF-8 and puts the text into one read-only dialog, created together with the row and
 * reused on every click. Loading writes the raw bytes of a chosen .xml file to the parameter, and
 * a read error is reported in a dialog.
 */
package ch.bruker.jac.servicegui.status.ui;

import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.api.JacControl;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.util.BFileUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

public class UILoadMagnetChargingScriptParam extends UIParam {

	private final JLabel labelComponent;
	private final JButton showButton;
	private final JButton loadButton;
	/**
	 * Built during field initialization, before the constructor body runs. Its owner is whatever
	 * getOwningWindow returns at that moment, while its position is set again on each show.
	 */
	private ChargingScriptFrame chargingScriptFrame = new ChargingScriptFrame();

	public UILoadMagnetChargingScriptParam(String parId) {

		this(parId, true);
	}

	public UILoadMagnetChargingScriptParam(String parId, boolean showLoadButton) {
		super(parId, Controls.PRESENT);
		chargingScriptFrame.setLocationRelativeTo(getOwningWindow());

		showButton = new UIField.BoundedButton("Show script");
		if (showLoadButton) {
			loadButton = new UIField.BoundedButton("Load new script");
		} else {
			loadButton = null;
		}
		labelComponent = new JLabel();
	}

	@Override
	protected void populateComponents(boolean hasControls) {
		this.hasControls = hasControls;
	}

	@Override
	public void bind(Source source, AppState appState) {
		super.bind(source, appState);

		if (loadButton != null) {
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// uploadFile blocks in a modal chooser, and the buttons come back enabled
					// whether the user loads a file or cancels.
					loadButton.setEnabled(false);
					showButton.setEnabled(false);
					uploadFile();
					loadButton.setEnabled(true);
					showButton.setEnabled(true);
				}
			});
		}

		showButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				showScript();
			}
		});
	}

	@Override
	Component[] getLabelComponents() {
		return new Component[] { labelComponent };
	}

	@Override
	Component[] getValueComponents() {
		return new Component[] { showButton };
	}

	@Override
	Component[] getControlComponents() {
		return new Component[] { showButton, loadButton };
	}

	@Override
	void updateValue() {

	}

	@Override
	void updateLabel() {
		labelComponent.setText(par.getName());
	}

	/**
	 * A null pull does nothing. The text is shown as it is, without parsing the XML or checking a
	 * checksum.
	 */
	private synchronized void showScript() {
		JacControl.JacPropertyExt xmlParam = par.pull();
		if (xmlParam != null) {
			byte[] arr = xmlParam.value.ByteArrayVal();
			try {

				// Any array of more than 1,000,000 bytes is rejected before it is decoded.
				if (arr.length > 1e6) {
					JOptionPane.showMessageDialog(getOwningWindow(), "Xml lenght above 1e6!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				String xmlString = new String(arr, "UTF-8");

				// An empty parameter shows a placeholder instead of a blank dialog.
				if (xmlString.isEmpty()) {
					xmlString = "[no script loaded]";
				}

				// Recentring before each show follows the current owning window.
				chargingScriptFrame.setLocationRelativeTo(getOwningWindow());
				chargingScriptFrame.setText(xmlString);
				chargingScriptFrame.setVisible(true);

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getOwningWindow(), "Xml error!", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	private synchronized void uploadFile() {

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter xmlfilter = new FileNameExtensionFilter("xml files (*.xml)", "xml");
		fileChooser.addChoosableFileFilter(xmlfilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setDialogTitle("Please chose the charging script to load");
		int returnVal = fileChooser.showOpenDialog(loadButton);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			byte[] bytes = null;
			try {
				bytes = BFileUtil.readFile(f);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getOwningWindow(), "File read error!", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The file's bytes go to the parameter without any check of their content or size.
			par.setValue(bytes);
		}

	}

	@Override
	public String format(JacControl.JacPropertyExt prop) {
		return "";
	}

	@Override
	public String formatDefaultValue(JacControl.JacPropertyExt prop) {
		return null;
	}

	@Override
	protected int getLongestTextWidth() {
		return 0;
	}

	@Override
	public GridBagConstraints[] getComponentGBCs(int gridy) {
		return new GridBagConstraints[] {// Label
				new GridBagConstraints(0, gridy, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 5, 3,
						5), 0, 0),
				// Value
				new GridBagConstraints(1, gridy, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 5, 3,
						5), 0, 0),
				// Button
				new GridBagConstraints(2, gridy, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 5, 3,
						5), 0, 0) };
	}

	/**
	 * A non-modal dialog that belongs to its enclosing row instance. Its size comes from pack(),
	 * which uses the 40-row, 100-column text area inside a scroll pane.
	 */
	public class ChargingScriptFrame extends JDialog {

		private static final long serialVersionUID = 45946416173L;

		private ChargingScriptPanel chargingScriptPanel = new ChargingScriptPanel();

		public ChargingScriptFrame() {
			super(getOwningWindow(), "Magnet Charging Script");

			setLayout(new GridLayout(1, 1));

			JScrollPane p = new JScrollPane(chargingScriptPanel);
			p.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			p.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

			add(p);

			pack();
		}

		public void setText(String text) {
			chargingScriptPanel.setText(text);
		}

		private class ChargingScriptPanel extends JPanel {

			private static final long serialVersionUID = -1822063031539449895L;
			/**
			 * Read-only. setText replaces its whole content on each show.
			 */
			JTextArea textArea;

			public ChargingScriptPanel() {
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.anchor = GridBagConstraints.WEST;
				Insets defaultInsets = new Insets(0, 0, 0, 0);

				constraints.insets = defaultInsets;
				setLayout(new GridBagLayout());
				constraints.gridx = 0;
				constraints.gridy = 0;
				textArea = new JTextArea(40, 100);
				textArea.setEditable(false);
				add(textArea, constraints);
			}

			/**
			 * Putting the caret at position 0 makes the scroll pane show the top of the script
			 * instead of the end.
			 */
			public void setText(String text) {
				textArea.setText(text);
				if (text.length() > 0) {
					textArea.setCaretPosition(0);
				}

			}
		}
	}
}
