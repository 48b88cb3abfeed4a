/*
 * Button showing an icon and a tooltip, taken either from a given Icon or from an image resource
 * looked up by name.
 */
package ch.bruker.util;

import ch.bruker.jac.servicegui.img.Images;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class IconButton extends JButton {

    private static final long serialVersionUID = -1083070796266512991L;

    public IconButton(final String tooltip,
                      final Icon icon    ) {
        super(icon);
        setToolTipText(tooltip);
    }
    
    /* use the Images class as the reference point */
    public IconButton(final String tooltip,
                      final String iconName) {
        // A name without a leading slash resolves inside the package of Images; one with a slash
        // resolves from the classpath root. A missing resource yields null, which makes the
        // ImageIcon constructor throw.
        this(tooltip, new ImageIcon(Images.class.getResource(iconName)));
    }
}
