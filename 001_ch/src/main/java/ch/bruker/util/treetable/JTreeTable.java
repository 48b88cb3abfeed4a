/*
 * Shows a tree inside a table: one JTree, laid out over the whole table, paints the tree column
 * one row at a time and receives the clicks made there, while TableModelAdapter makes the tree's
 * visible rows the table rows and reads each cell from the TreeTableModel. Expanding or collapsing
 * a node fires a table data change, so the row count follows the tree. The tree must exist before
 * the adapter, which listens to it.
 */
package ch.bruker.util.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A table whose tree column (class TreeTableModel.class) shows the nodes of a tree, one row per
 * visible node; the other columns show the node's values.
 */
public class JTreeTable extends JTable {

    private static final long serialVersionUID = 1L;

    private final TreeRenderer tree;

    public JTreeTable(TreeTableModel model) {
        tree = new TreeRenderer(model);
        super.setModel(new TableModelAdapter(model, tree));
        // Any column whose class is TreeTableModel.class gets the tree as its renderer and the
        // click-forwarding editor.
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeEditor());
        setShowGrid(false);
        // Equal row heights keep tree row n level with table row n, which the painting and the
        // click forwarding rely on.
        tree.setRowHeight(getRowHeight());
    }

    public void setRootVisible(boolean visible) {
        tree.setRootVisible(visible);
    }

    public void expandRow(int row) {
        tree.expandRow(row);
    }

    /** The tree, painted row by row into the tree column. */
    private final class TreeRenderer extends JTree implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        private int visibleRow;

        TreeRenderer(TreeTableModel model) {
            super(model);
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            // Whatever bounds the table gives for a cell, the tree is laid out from y 0 at the
            // full table height, so all its rows sit where the table rows are.
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        @Override
        public void paint(Graphics g) {
            // Shifts the tree up so the rendered row falls into the cell: for row 3 with 16-pixel
            // rows, the tree is drawn 48 pixels higher.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            // Remembered for the next paint of this component.
            visibleRow = row;
            return this;
        }
    }

    /** Hands clicks in the tree column to the tree, which expands and collapses its nodes. */
    private final class TreeEditor extends AbstractCellEditor implements TableCellEditor {

        private static final long serialVersionUID = 1L;

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return tree;
        }

        public Object getCellEditorValue() {
            return null;
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            // Forwards a mouse event to the tree for the first tree column: x is moved into that
            // column by subtracting its left edge, y is kept because the tree spans the table from
            // its top, and the first-button mask is added so the tree treats it as a left press.
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) e;
                for (int column = 0; column < getColumnCount(); column++) {
                    if (getColumnClass(column) == TreeTableModel.class) {
                        MouseEvent forTree = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiersEx() | InputEvent.BUTTON1_DOWN_MASK,
                                me.getX() - getCellRect(0, column, true).x, me.getY(), me.getClickCount(), me.isPopupTrigger());
                        tree.dispatchEvent(forTree);
                        break;
                    }
                }
            }
            // Always false, so the table never enters editing; the click has already gone to the
            // tree.
            return false;
        }
    }

    /** Shows the tree's visible nodes as table rows. */
    private static final class TableModelAdapter extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private final TreeTableModel model;
        private final JTree tree;

        TableModelAdapter(TreeTableModel model, JTree tree) {
            this.model = model;
            this.tree = tree;
            // Expansion changes which nodes are visible rows, so the whole table data is
            // refreshed.
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent event) {
                    fireTableDataChanged();
                }

                public void treeCollapsed(TreeExpansionEvent event) {
                    fireTableDataChanged();
                }
            });
        }

        public int getColumnCount() {
            return model.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return model.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return model.getColumnClass(column);
        }

        public int getRowCount() {
            return tree.getRowCount();
        }

        private Object nodeForRow(int row) {
            // Row n of the table is the node at visible tree row n.
            return tree.getPathForRow(row).getLastPathComponent();
        }

        public Object getValueAt(int row, int column) {
            return model.getValueAt(nodeForRow(row), column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return model.isCellEditable(nodeForRow(row), column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            model.setValueAt(value, nodeForRow(row), column);
        }
    }
}
