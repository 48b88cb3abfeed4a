/*
 * A toggle button that shows an icon and a tooltip, the icon either given directly or loaded as a
 * class resource by name.
 */
package ch.bruker.util;

import ch.bruker.jac.servicegui.img.Images;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class IconToggleButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    public IconToggleButton(final String tooltip,
                            final Icon icon    ) {
        super(icon);
        setToolTipText(tooltip);
    }

    /* use the Images class as the reference point */
    public IconToggleButton(final String tooltip,
                            final String iconName) {
        // The name resolves relative to the package of Images unless it starts with a slash.
        this(tooltip, new ImageIcon(Images.class.getResource(iconName)));
    }
}
