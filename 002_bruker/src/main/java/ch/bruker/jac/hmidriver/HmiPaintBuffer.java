package ch.bruker.jac.hmidriver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A black and white image of a component, drawn with HmiFonts.DEFAULT_FONT in black on white.
 */
public class HmiPaintBuffer {

    /** read by HmiComponent.getPixelArray */
    final BufferedImage image;
    private final Graphics graphics;

    public HmiPaintBuffer(final int width, final int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        graphics = image.getGraphics();
        graphics.setFont(HmiFonts.DEFAULT_FONT);
        clear();
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * Makes the whole image white.
     */
    public void clear() {
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(Color.black);
    }
}
