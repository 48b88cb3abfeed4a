/*
 * Renders Boolean cells as a centred check box and any other value, null included, as a blank
 * cell, both painted in the row's selection or normal background.
 */
package ch.bruker.util.treetable;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell of class Boolean as a check box; empty where the value is no boolean.
 */
public class BooleanCellRenderer implements TableCellRenderer {

    /**
     * One check box and one label serve every cell, since the table only uses the returned
     * component to paint.
     */
    private final JCheckBox checkBox = new JCheckBox();
    private final JLabel empty = new JLabel();

    public BooleanCellRenderer() {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        // Opaque so that its background is painted; a JLabel is transparent by default.
        empty.setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        java.awt.Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
        if (!(value instanceof Boolean)) {
            empty.setBackground(background);
            return empty;
        }
        checkBox.setSelected((Boolean) value);
        checkBox.setBackground(background);
        return checkBox;
    }
}
