package ch.bruker.jac.hmidriver;

import java.util.Collections;
import java.util.List;

/**
 * A part of what the HMI display shows: it paints itself into display cells of HmiGraphics. Its
 * position is given in display pixels.
 */
public abstract class HmiComponent {

    private final int width;
    private final int height;
    private int x = 0;
    private int y = 0;
    private boolean visible = false;

    public HmiComponent(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean isVisible) {
        this.visible = isVisible;
    }

    /**
     * @return the components inside this one, none for a simple component
     */
    public List<HmiComponent> getComponents() {
        return Collections.emptyList();
    }

    /**
     * @return the display cells this component uses, one for a simple component
     */
    protected int getNumberOfCells() {
        return 1;
    }

    public abstract void paint(HmiGraphics graphics);

    /**
     * @return a white buffer of the component's size
     */
    protected HmiPaintBuffer getPaintBuffer() {
        return getPaintBuffer(width, height);
    }

    protected HmiPaintBuffer getPaintBuffer(final int width, final int height) {
        return new HmiPaintBuffer(width, height);
    }

    /**
     * The pixels of a buffer as the display takes them: row by row from the top left, 0 for black
     * and 1 for white; rotated by 180 degrees (the last pixel first) for a display mounted upside
     * down.
     */
    public static int[] getPixelArray(final HmiPaintBuffer buffer, final boolean rotate) {
        int w = buffer.getWidth();
        int[] pixels = new int[w * buffer.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[rotate ? pixels.length - 1 - i : i] = (buffer.image.getRGB(i % w, i / w) & 0xFFFFFF) == 0 ? 0 : 1;
        }
        return pixels;
    }
}
