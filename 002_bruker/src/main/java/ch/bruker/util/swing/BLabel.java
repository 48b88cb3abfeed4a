package ch.bruker.util.swing;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label of a fixed width, so that changing texts do not move the layout.
 */
public class BLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public BLabel(String text, int width) {
		super(text);
		Dimension size = new Dimension(width, getPreferredSize().height);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}
}
