package ch.bruker.util.treetable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell of class Color as a field of that colour; empty where the value is no colour.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final boolean isBordered;

    public ColorRenderer(boolean isBordered) {
        this.isBordered = isBordered;
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
        setBackground(value instanceof Color ? (Color) value : background);
        setBorder(isBordered ? BorderFactory.createMatteBorder(2, 5, 2, 5, background) : null);
        return this;
    }
}
