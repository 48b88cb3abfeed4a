/*
 * Draws one line of text into a single display cell. The first paint reserves a cell id and keeps
 * the graphics object. After that, changing the text or alignment redraws the label into its base
 * cell, so the existing cell is replaced rather than a new one being added.
 */
package ch.bruker.jac.hmidriver;

import java.awt.FontMetrics;

public class HmiLabel extends HmiComponent {

    /**
     * Horizontal gap in pixels between the text and the left or right edge.
     */
    private static final int INSETS = 2;
    private String text;
    private VAlignment alignment = VAlignment.LEFT;
    private HmiGraphics updateGraphics;

    public HmiLabel(final String text, final int width, final int height) {
        super(width, height);
        setText(text);
    }

    public void setText(final String text) {
        // When the text is unchanged, or the label has not been painted yet (updateGraphics is
        // null), nothing is sent to the display.
        boolean isDifferent = !text.equals(this.text);
        this.text = text;
        if (isVisible() && isDifferent && updateGraphics != null) {
            update(updateGraphics);
        }
    }

    /**
     * Changes the alignment of the text on the label between left, right
     * and center.
     *
     * @param alignment left, right or center
     */
    public void setVerticalAlignment(VAlignment alignment) {
        this.alignment = alignment;
        // Unlike setText, this redraws even when the value has not changed.
        if (isVisible()) {
            update(updateGraphics);
        }
    }

    @Override
    public void paint(final HmiGraphics graphics) {
        updateGraphics = graphics;
        graphics.requestCellId(this);

        update(updateGraphics);

    }

    /**
     * The baseline is ascent + (h - fh) / 2, which centres the line vertically. For example, h =
     * 20, fh = 14 and ascent 11 give y = 14.
     */
    private void update(final HmiGraphics graphics) {
        HmiPaintBuffer buffer = getPaintBuffer();
        buffer.clear();
        // Calculate the position of the text dependent to the alignment
        FontMetrics fm = buffer.getGraphics().getFontMetrics();
        int fa = fm.getAscent();
        int fh = fm.getHeight();
        int fw = fm.stringWidth(text);
        int h = getHeight();
        int w = getWidth();
        switch (alignment) {
        case RIGHT:
            buffer.getGraphics().drawString(text, w - INSETS - fw, fa + (h - fh) / 2);
            break;
        case CENTER:
            buffer.getGraphics().drawString(text, (w - fw) / 2, fa + (h - fh) / 2);
            break;
        case LEFT:
        default:
            buffer.getGraphics().drawString(text, INSETS, fa + (h - fh) / 2);
        }
        // Uses the base id from paint, so HmiGraphics overwrites the label's existing cell.
        graphics.displaySimpleCell(graphics.getBaseCellId(this), getX(), getY(), buffer);
    }

    @Override
    public String toString() {
        return (new StringBuilder("HmiLabel: ")).append(text).toString();
    }
}
