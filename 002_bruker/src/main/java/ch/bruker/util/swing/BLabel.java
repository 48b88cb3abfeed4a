package ch.bruker.util.swing;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label of a fixed width, so that changing texts do not move the layout.
 */
public class BLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private final int width;

	public BLabel(String text, int width) {
		super(text);
		this.width = width;
	}

	/** the fixed width, and the height of the text or icon it has now */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(width, Math.max(super.getPreferredSize().height, getFontMetrics(getFont()).getHeight()));
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
}
