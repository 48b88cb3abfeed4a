/*
 * Edits Color cells in a modal color chooser dialog. The base editor passes the cell value to
 * setValue before it calls showDialog; OK then stores getValue as the edited value, while Cancel
 * discards it.
 */
package ch.bruker.util.treetable;

import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

/**
 * A ColorCellEditor can be used for JTableTreeTable cells of class Color. It
 * uses a JColorChooser dialog.
 */
public class ColorCellEditor extends ExternalCellEditor {

    private static final long serialVersionUID = -8269704228258865100L;

    private final JColorChooser colorChooser;

    private final JDialog dialog;

    public ColorCellEditor() {
        super();
        colorChooser = new JColorChooser();
        // The dialog is built once and reused for every edit. The true flag makes it modal, so
        // showDialog blocks until OK or Cancel is pressed.
        dialog = JColorChooser.createDialog(getComponent(), "Pick a Color",
                true, colorChooser, getOkActionListener(),
                getCancelActionListener());
    }

    @Override
    protected Object getValue() {
        return colorChooser.getColor();
    }

    @Override
    protected void setValue(final Object value) {
        colorChooser.setColor((Color) value);
    }

    @Override
    protected void showDialog() {
        dialog.setVisible(true);
    }
}
