/*
 * Displays the given system information text under a fixed heading, in a six-row read-only text
 * area inside a one-column grid.
 */
package ch.bruker.jac.servicegui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class InfoPanel extends JPanel {
	private static final long serialVersionUID = -4101898752694188001L;
	
	public InfoPanel(String systemInfoTxt) {
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints(4, 4);
		constraints.gridy = -1;
		
		constraints.gridx = 0;
		constraints.gridy++;
		add(new JLabel("System information of the currently connected system:"), constraints);

		constraints.gridy++;
		JTextArea textArea = new JTextArea(systemInfoTxt, 6, 20);
		textArea.setEditable(false);
		// Using the label background makes the read-only area look like static text rather than an
		// input field.
		Color backgroundColor = UIManager.getColor("Label.background");
		textArea.setBackground(backgroundColor);
		add(textArea, constraints);
	}
	
}
