/*
 * Shows one line of text as a JLabel that fills a whole grid row. The colour and font setters
 * return this, so calls can be chained after construction.
 */
package ch.bruker.jac.servicegui.status.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

public class UILabel extends UIField {

	private JLabel textField;

	public UILabel(String text) {
		textField = new JLabel(text);
	}

	public UILabel(String text, Color color) {
		textField = new JLabel(text);
		textField.setForeground(color);
	}

	public UILabel setColor(Color color) {
		textField.setForeground(color);
		return this;
	}

	public UILabel setFont(Font font) {
		textField.setFont(font);
		return this;
	}

	@Override
	public GridBagConstraints[] getComponentGBCs(int gridy) {
		// One cell spans columns 0 to 2 with weight 1.0 and BOTH fill, so the label covers the
		// same width as the three separate cells of the parameter rows.
		return new GridBagConstraints[] {// Label
				new GridBagConstraints(0, gridy, 3, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(3, 5, 3, 5), 0, 0) };
	}

	@Override
	public Component[] getComponents() {
		return new Component[] { textField };
	}

}
