/*
 * Toggle button that, while selected, fills its whole area with its background color instead of
 * the look-and-feel's content fill.
 */
package ch.bruker.util;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColoredToggleButton extends IconToggleButton {

    private static final long serialVersionUID = -4333370796266512991L;

    /**
     * Null, so a button whose background is null keeps the normal painting.
     */
    public static final Color DEFAULT_COLOR = null;
    
    public ColoredToggleButton(final String tooltip,
                               final Icon   icon    ) {
        super(tooltip, icon);
    }

    public ColoredToggleButton(final Color color,
                               final String tooltip,
                               final Icon   icon    ) {
        super(tooltip, icon);
        setBackground(color);
    }
    
    public ColoredToggleButton(final Color  color,
                               final String tooltip,
                               final String iconName) {
        super(tooltip, iconName);
        setBackground(color);
    }
    
    @Override 
    protected void paintComponent(Graphics g)
    {
        // The custom fill applies only while selected and with a non-null background. Otherwise
        // content filling is switched back on, so deselecting restores the default look.
        if (isSelected() && getBackground() != DEFAULT_COLOR) {
            setContentAreaFilled(false);
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            setContentAreaFilled(true);
        }
        super.paintComponent(g);
    }    
}
