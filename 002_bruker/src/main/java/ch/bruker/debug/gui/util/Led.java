/*
 * Draws fixed-size round status icons, each a filled oval with a dark grey outline. Because the
 * constructor is private, the three shared constants are the only instances.
 */
package ch.bruker.debug.gui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * The LED icons of the debug GUI's value rows: grey (no state), green (ok), red (fault).
 */
public final class Led implements Icon {
	private static final int SIZE = 12;
	public static final Icon greyLed = new Led(Color.GRAY);
	public static final Icon greenLed = new Led(Color.GREEN.darker());
	public static final Icon redLed = new Led(Color.RED);

	private final Color color;

	private Led(Color color) {
		this.color = color;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		g.fillOval(x, y, SIZE, SIZE);
		g.setColor(Color.DARK_GRAY);
		g.drawOval(x, y, SIZE, SIZE);
	}

	public int getIconWidth() {
		// One pixel more than SIZE, because drawOval with width SIZE covers SIZE + 1 pixels, for
		// example 13 pixels for 12.
		return SIZE + 1;
	}

	public int getIconHeight() {
		return SIZE + 1;
	}
}
