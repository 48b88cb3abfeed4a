/*
 * Gives subclasses the tree side of a TreeTableModel: a root, listener storage, and defaults under
 * which a node without children is a leaf and only a column of class TreeTableModel.class is
 * editable.
 */
package ch.bruker.util.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A TreeTableModel with the tree plumbing done: a root, listeners, leaves are nodes without
 * children, and only the tree column is editable (so that clicks reach the tree).
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    protected Object root;

    private final EventListenerList listeners = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        // Compares by equals and calls getChildCount on each step; -1 when the child is not found.
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(TreeModelListener.class, listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(TreeModelListener.class, listener);
    }

    public Class<?> getColumnClass(int column) {
        return Object.class;
    }

    public boolean isCellEditable(Object node, int column) {
        // The tree column must be editable for JTreeTable to hand its clicks to the tree; with the
        // default Object column class no column is, until a subclass returns TreeTableModel.class
        // for one.
        return getColumnClass(column) == TreeTableModel.class;
    }

    public void setValueAt(Object value, Object node, int column) {
    }
}
