package ch.bruker.jac.hmidriver;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Displays a button with a one-line or multi-line text label inside a
 * rounded rectangle.
 */
public class HmiButton extends HmiComponent {
	private static final int ROUND_X = 0x08;
	private static final int ROUND_Y = 0x0c;

	private static final boolean AUTO_LINE_BREAK = true;
	
	protected static final int INSETS = 1;
	protected static final int TEXT_INSETS = 5;
	
	protected String label;
	protected VAlignment alignment = VAlignment.CENTER;
	protected HmiGraphics updateGraphics;

	private HmiActionListener listener = new HmiActionListener() {
		@Override
		public void actionPerformed() {
		}
	};
	
	/**
	 * Constructor. 
	 * 
	 * @param label the button text, use \n for multi-line text labels
	 * @param width the button width
	 * @param height the button height
	 */
	public HmiButton(String label, int width, int height) {
		super(width, height);
		this.label = label;
	}

	/**
	 * Sets the button label.
	 * 
	 * @param label the new button text
	 */
	public void setLabel(String label) {
		// label.equals throws NullPointerException when the new label is null. A redraw happens
		// only when the text actually changed and the button is visible.
		boolean isDifferent = !label.equals(this.label);
		this.label = label;
		if (isVisible() && isDifferent && updateGraphics != null) {
			update(updateGraphics);
		}
	}
	
	/**
	 * Sets the vertical alignment of the button label.
	 * 
	 * @param alignment the label alignment
	 */
	public void setVerticalAlignment(VAlignment alignment) {
		this.alignment = alignment;
		if (isVisible()) {
			update(updateGraphics);
		}
	}
	
	/**
	 * Sets the action listener.
	 * 
	 * @param listener the listener invoked when the button is clicked
	 */
	public void setActionListener(HmiActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns the action listener.
	 * 
	 * @return the listener invoked when the button is clicked
	 */
	public HmiActionListener getActionListener() {
		return listener;
	}
	
	/**
	 * Returns the button's cell ID as defined by the graphics hardware.
	 * The ID is valid only if this compontent is visible and
	 * if paint(graphics) was called. 
	 * <p>
	 * A better way to handle button events is to call setActionListener(listener).
	 * 
	 * @return the button's cell ID, -1 if the button is invisible
	 * @see #setActionListener(HmiActionListener)
	 */
	public int getActionId() {
		return isVisible() && updateGraphics != null ? updateGraphics.getBaseCellId(this) : -1;
	}

	@Override
	public void paint(HmiGraphics graphics) {
		// Kept so that setLabel and setVerticalAlignment can redraw later without a graphics
		// argument.
		updateGraphics = graphics;
		graphics.requestCellId(this);
		update(updateGraphics);
	}
	
	private void update(HmiGraphics graphics) {
		HmiPaintBuffer buffer = getPaintBuffer();
		buffer.clear();
		paint(buffer.getGraphics());
		graphics.displayButton(graphics.getBaseCellId(this), getX(), getY(), buffer, null);
	}

	protected void paint(Graphics graphics) {
		FontMetrics fm = graphics.getFontMetrics();
		// Copied into a Vector because Arrays.asList is fixed-size, and the loop below removes and
		// inserts lines.
		List<String> lines = new Vector<String>(Arrays.asList(label.split("\n")));
		int w = getWidth();
		int h = getHeight();
		for (int i = 0; i < lines.size(); i++) {
			// Replaces line i with its pieces. The second piece lands at i+1 and is visited next,
			// so a long line keeps being split until each piece fits or has no space left.
			lines.addAll(i, autoLineBreak(lines.remove(i), w - 2 * TEXT_INSETS, fm));
		}
		int n = lines.size();
		for (int i = 0; i < n; i++) {
			int fw = fm.stringWidth(lines.get(i));
			int fa = fm.getAscent();
			int fh = fm.getHeight();
			switch (alignment) {
			case LEFT:
				// Centers the block of n lines vertically. For example, h=30, n=2 and fh=10 put
				// the top at 5, so line 0 has its baseline at 5+ascent and line 1 at 15+ascent.
				graphics.drawString(lines.get(i), TEXT_INSETS, (h - n * fh) / 2 + i * fh + fa);
				break;
			case RIGHT:
				graphics.drawString(lines.get(i), w - TEXT_INSETS - fw, (h - n * fh) / 2 + i * fh + fa);
				break;
			default:
				graphics.drawString(lines.get(i), (w - fw) / 2, (h - n * fh) / 2 + i * fh + fa);
				break;
			}
		}
		graphics.drawRoundRect(INSETS, INSETS, w - 2 * INSETS, h - 2 * INSETS, ROUND_X, ROUND_Y);
	}

	/**
	 * Splits at most once per call, at the last space whose prefix still fits, or at the first
	 * space if no prefix fits. The rest is returned whole, and the caller checks it again.
	 */
	private static List<String> autoLineBreak(String line, int maxPixelLength, FontMetrics fm) {
		List<String> multiLine = new Vector<String>();
		if (AUTO_LINE_BREAK) {
			String lastSubstring = "";
			// Stops when no further space exists (-1). A space at index 0 ends the loop at once,
			// so such a line is returned unsplit.
			for (int i = line.indexOf(" "); i < line.length() && i > 0; i = line.indexOf(" ", i+1)) {
				String substring = line.substring(0, i);
				if (fm.stringWidth(substring) > maxPixelLength) {
					if (lastSubstring.length() == 0) {
						lastSubstring = substring;
					}
					multiLine.add(lastSubstring.trim());
					multiLine.add(line.substring(lastSubstring.length()).trim());
					return multiLine;
				}
				lastSubstring = substring;
			}
		}
		multiLine.add(line.trim());
		return multiLine;
	}

	@Override
	public String toString() {
		return new StringBuilder("HmiButton: ").append(this.label).toString();
	}
	
}
