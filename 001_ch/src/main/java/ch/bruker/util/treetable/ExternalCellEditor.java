package ch.bruker.util.treetable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * An ExternalCellEditor can be used for JTableTreeTable cells. It shows a
 * dialog for editing.
 */
public abstract class ExternalCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = -9139037834271761092L;

    private final ActionListener okActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Read the dialog's value before firing, because listeners of editingStopped fetch the
            // result through getCellEditorValue.
            currentValue = getValue();
            fireEditingStopped();
        }
    };

    private final ActionListener cancelActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            fireEditingCanceled();
        }
    };

    private Object currentValue;

    /** must return the value chosen in the dialog */
    protected abstract Object getValue();

    /** must set the fields such that value is the one currently edited */
    protected abstract void setValue(Object value);

    /**
     * must open the dialog initialized with the value provided with setValue;
     * the dialog should use the OK and cancel action listeners.
     */
    protected abstract void showDialog();

    /**
     * Returns the rendering component of the cell and opens the editing dialog
     * once the current event has been processed.
     * 
     * @param row the row of the cell being edited
     * @param column the column of the cell being edited
     * @return the rendering component of the edited cell
     */
    @Override
    public Component getTableCellEditorComponent(final JTable table,
            final Object value, final boolean isSelected, final int row,
            final int column) {
        // Stored first because edit() runs later and seeds the dialog from it; after Cancel this
        // value stays the cell's value.
        currentValue = value;

        // open the editing dialog later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                edit();
            }
        });
        // show the cell as rendered, with focus, while the dialog is open
        return table.getCellRenderer(row, column)
                .getTableCellRendererComponent(table, value, isSelected, true,
                        row, column);

    }

    private void edit() {
        // Must precede showDialog: a modal dialog blocks here until it closes, so anything set
        // later is too late.
        setValue(currentValue);
        showDialog();
    }

    /**
     * Returns the value chosen in the dialog or, before that, the value being
     * edited.
     */
    @Override
    public Object getCellEditorValue() {
        return currentValue;
    }

    public ExternalCellEditor() {
        // The text field is never returned as the editor component here; a subclass may still use
        // it through getComponent, as ColorCellEditor does for the dialog's parent.
        super(new JTextField(""));
    }

    public ActionListener getOkActionListener() {
        return okActionListener;
    }

    public ActionListener getCancelActionListener() {
        return cancelActionListener;
    }
}
