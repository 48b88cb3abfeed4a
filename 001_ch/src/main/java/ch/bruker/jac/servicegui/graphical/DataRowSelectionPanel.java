/*
 * Side panel listing data rows in a tree table. A hidden root holds group names, and each group
 * holds its DisplayableDataRows. The columns show the name, a display check box, the graph colour,
 * the value at the graph cursor and the display range. Edits to the check box, colour and range
 * columns call back into the owning GraphicalDataTab and repaint it. rearrange(true) rebuilds the
 * whole table; rearrange(false) only repaints it, so values are read again from the model. A
 * context menu offers deselect-all.
 */
package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.logger.ValueRange;
import ch.bruker.jac.servicegui.JacServiceGui;
import ch.bruker.util.PopupListener;
import ch.bruker.util.UserSettings;
import ch.bruker.util.UserSettings.Option;
import ch.bruker.util.UserSettings.Type;
import ch.bruker.util.treetable.AbstractTreeTableModel;
import ch.bruker.util.treetable.BooleanCellRenderer;
import ch.bruker.util.treetable.ColorCellEditor;
import ch.bruker.util.treetable.ColorRenderer;
import ch.bruker.util.treetable.JTreeTable;
import ch.bruker.util.treetable.TreeTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;

class DataRowSelectionPanel extends JPanel {
    
    private static final long serialVersionUID = 1703663271654136146L;

    /**
     * Owning tab; supplies the data manager, the cursor time and the selection and repaint calls.
     */
    private final GraphicalDataTab graphicalDataTab;

    /**
     * Replaced by a new instance on every full rebuild.
     */
    private JTreeTable treeTable;
    
    
    /**
     * Model whose nodes are the sentinel root, group-name Strings and DisplayableDataRows; rows
     * are looked up again from the data manager on each call, not cached.
     */
    private class DataRowTreeTableModel extends AbstractTreeTableModel {
        
        /**
         * Columns 1 and 2 have empty headers because they are the 22-pixel check-box and colour
         * columns.
         */
        public final String[] cNames = new String[]{ "Name", "", "", "Value", "Range"};
        /**
         * Column classes select the renderers and editors registered in addTreeTable: Boolean for
         * the check box and Color for the colour swatch.
         */
        public final Class<?>[] cTypes = new Class[] {TreeTableModel.class, Boolean.class, Color.class, String.class, String.class};
        /**
         * Only the display, colour and range columns accept edits on data rows.
         */
        public final boolean[] isEditable = new boolean[] {false, true, true, false, true};
        
        public DataRowTreeTableModel() {
            // The root is a plain Object used only as an identity marker in getChild and
            // getChildCount.
            super( new Object());
        }
        
        @Override
        public int getColumnCount() {
            return this.cNames.length;
        }
        
        @Override
        public String getColumnName( final int column) {
            // The range column is titled "Offs/Div" under the BASE_DIV scaling setting, matching
            // the "offset / division" text produced by getRangeText.
            if (column == 4) {
                UserSettings settings = JacServiceGui.getCurrentUserSettings();
                Option graphScalingMethod = (Option) settings.get( Type.GRAPH_SCALING_METHOD);
                if (graphScalingMethod == Option.BASE_DIV)
                    return "Offs/Div";
            }
            
            return this.cNames[column];
        }
        
        @Override
        public Class<?> getColumnClass( final int column) {
            return this.cTypes[column];
        }
        
        @Override
        public boolean isCellEditable( final Object node, final int column) {
            // Group rows defer to the base class; data rows use the per-column flags.
            if (node instanceof String)
                return super.isCellEditable( node, column);
            
            return this.isEditable[column];
        }
        
        @Override
        public Object getValueAt( final Object node, final int column) {
            // Column 0 returns the row object itself for the tree column; columns 3 and 4 return
            // formatted text.
            if (node instanceof DisplayableDataRow) {
                DisplayableDataRow dataRow = (DisplayableDataRow) node;
                switch (column) {
                    case 0: return dataRow;
                    case 1: return dataRow.isDisplayed();
                    case 2: return dataRow.getGraphColor();
                    case 3: return getValueText( dataRow);
                    case 4: return getRangeText( dataRow);
                }
            }
            
            if (node instanceof String) {
                if (column == 0)
                    return node;
                else
                    return null;
            }
            return null;
        }
        
        @Override
        public void setValueAt( final Object value, final Object node, final int column) {
            // Column 1 changes selection through the tab; column 2 stores the colour on the row.
            // For column 4 the edited value is not applied here; the row's timeline buffer is
            // rebuilt and the views are refreshed. Other columns are ignored.
            if (node instanceof DisplayableDataRow) {
                DisplayableDataRow row = (DisplayableDataRow) node;
                switch (column) {
                    case 1:
                        graphicalDataTab.setSelected( row, (Boolean)value);
                        rearrange( false);
                        graphicalDataTab.repaint();
                        break;
                    case 2:
                        row.setGraphColor( (Color)value);
                        graphicalDataTab.repaint();
                        break;
                    case 4:
                        rearrange( false);
                        graphicalDataTab.updateTimelineBuffer( row);
                        graphicalDataTab.repaint();
                        break;
                }
            }
        }
        
        @Override
        public Object getChild( final Object parent, final int index) {

            // The group's list is sorted in place on every call, so index i always refers to the
            // i-th row in the rows' natural order; a missing list yields no child.
            if (parent instanceof String) {
                List<DisplayableDataRow> list = graphicalDataTab.dataManager.getDisplayableDataRows( (String) parent);
                if (list == null)
                    return null;
                Collections.sort( list);
                return list.get( index);
            }

            // Groups appear in the order returned by getGuiGroups().
            if (parent == this.root) {
                return graphicalDataTab.dataManager.getGuiGroups()[index];
            }

            return null;
        }
        
        @Override
        public int getChildCount( final Object parent) {
            // A group with no list counts as having no children, which keeps getChild from being
            // asked for one.
            if (parent instanceof String) {
                List<DisplayableDataRow> list = graphicalDataTab.dataManager.getDisplayableDataRows( (String) parent);
                return (list == null ? 0 : list.size());
            }
            if (parent == this.root) {
                return graphicalDataTab.dataManager.getGuiGroups().length;
            }
            
            return 0;
        }
        
    }
    
    
    /**
     * The table is built at once with a full rebuild.
     */
    public DataRowSelectionPanel( final GraphicalDataTab graphicalDataTab) {
        super();
        this.graphicalDataTab = graphicalDataTab;
        setLayout( new GridBagLayout());
        rearrange( true);
    }
    

    /**
     * A full rebuild discards all components and recreates the table, with expansion recomputed
     * from the current selection. Otherwise only the existing table repaints. Both paths
     * revalidate and repaint the tab.
     */
    public void rearrange( final boolean fullRebuild) {
        if (fullRebuild) {
            removeAll();
            addTreeTable();
        }
        else
            updateTreeTable();
        
        revalidate();
        graphicalDataTab.repaint();
    }
    
    
    private void updateTreeTable() {
        this.treeTable.repaint();
    }
    
    private void addTreeTable() {
        // Two model instances exist: the table gets its own, and dataModel is used only to pick
        // the groups to expand. Both read the same tab data, so their group indexes agree.
        DataRowTreeTableModel dataModel = new DataRowTreeTableModel();
        this.treeTable = new JTreeTable( new DataRowTreeTableModel());
        
        // With this Swing client property off, typing into a cell no longer starts an edit.
        this.treeTable.putClientProperty( "JTable.autoStartsEdit", Boolean.FALSE);
        
        // A null background makes the table inherit its parent's background.
        this.treeTable.setBackground( null);
        this.treeTable.setRootVisible( false);

        expandGroupsWithSelectedDataRows( dataModel);

        this.treeTable.setDefaultRenderer( Color.class, new ColorRenderer(true));
        this.treeTable.setDefaultEditor( Color.class, new ColorCellEditor());
        this.treeTable.setDefaultRenderer( Boolean.class, new BooleanCellRenderer());
        this.treeTable.getColumnModel().getColumn( 4).setCellEditor( new RangeCellEditor());
        
        // Renderer whose tooltip is the rendered text, so values and ranges cut off by narrow
        // columns can still be read in full; one right-aligned instance serves both columns 3 and
        // 4.
        DefaultTableCellRenderer tooltippedRenderer = new DefaultTableCellRenderer() {

            private static final long serialVersionUID = 694098202562502088L;

            @Override
            public String getToolTipText( final MouseEvent event) {
                return ((DefaultTableCellRenderer)event.getSource()).getText();
            }
            
        };
        tooltippedRenderer.setHorizontalAlignment( DefaultTableCellRenderer.RIGHT);
        this.treeTable.getColumnModel().getColumn( 3).setCellRenderer( tooltippedRenderer);
        this.treeTable.getColumnModel().getColumn( 4).setCellRenderer( tooltippedRenderer);
        
        
        this.treeTable.getColumnModel().getColumn( 0).setPreferredWidth( 180);
        // The check-box and colour columns are fixed at 22 pixels and cannot be resized.
        this.treeTable.getColumnModel().getColumn( 1).setMinWidth( 22);
        this.treeTable.getColumnModel().getColumn( 1).setMaxWidth( 22);
        this.treeTable.getColumnModel().getColumn( 1).setResizable( false);
        this.treeTable.getColumnModel().getColumn( 2).setMinWidth( 22);
        this.treeTable.getColumnModel().getColumn( 2).setMaxWidth( 22);
        this.treeTable.getColumnModel().getColumn( 2).setResizable( false);
        this.treeTable.getColumnModel().getColumn( 3).setPreferredWidth( 80);
        this.treeTable.getColumnModel().getColumn( 4).setPreferredWidth( 80);
        
        
        
        addContextMenu( this.treeTable);
        
        JScrollPane scrollPane = new JScrollPane( this.treeTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        Dimension d = scrollPane.getPreferredSize();
        // Width fixed at 390 pixels; the preferred height is kept.
        scrollPane.setPreferredSize( new Dimension( 390, d.height));

        add( scrollPane, 
             new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0));
        
    }


    /**
     * Walks the groups from last to first because expandRow takes a visible row index. In a fresh
     * table with a hidden root, group i is at row i, and expanding a lower group does not shift
     * the groups above it. Going forwards, expanding group 0 would push group 1 below its
     * children.
     */
    private void expandGroupsWithSelectedDataRows( DataRowTreeTableModel dataModel) {
        for (int i = dataModel.getChildCount( dataModel.getRoot()) - 1; i >= 0; i--) {
            String group = (String)dataModel.getChild( dataModel.getRoot(), i);
            boolean expand = false;
            for (int j = 0; j < dataModel.getChildCount( group); j++) {
                DisplayableDataRow dataRow = (DisplayableDataRow)dataModel.getChild( group, j);
                if (dataRow.isDisplayed()) {
                    expand = true;
                    break;
                }
            }
            
            if (expand)
                this.treeTable.expandRow( i);
        }
    }


    /**
     * Shows a dash placeholder when no cursor time is set or the data is NaN there; otherwise the
     * row formats the full-resolution value.
     */
    private String getValueText( final DisplayableDataRow dataRow) {
        String value = " -       ";
        if (this.graphicalDataTab.getCursorTime() != null) {
            double numValue = this.graphicalDataTab.dataManager.getFullResDataAt( dataRow.getType(), this.graphicalDataTab.getCursorTime());
            if ( ! Double.isNaN( numValue))
                value = dataRow.valueToString( numValue);
        }
        return value;
    }


    /**
     * Example: range 0..5 in V gives format "#.#" and "0 ... 5 V"; under BASE_DIV it gives "0 /
     * 0.5 V", with the division allowed one extra fraction digit. Auto-ranged rows get the prefix
     * "A: ", and a missing range gives " - ".
     */
    private String getRangeText( final DisplayableDataRow dataRow) {
        
        ValueRange displayRange = dataRow.getEffDisplayRange();
        
        if (displayRange == null) return " - ";
        
        double minValue = displayRange.min;
        double maxValue = displayRange.max;
        
        String autoRangePrefix = (dataRow.isAutoRange() ? "A: " : "");
        
        DecimalFormat decimalFormat = determineResolution( minValue, maxValue);
        String range = decimalFormat.format( minValue) + " ... " + decimalFormat.format( maxValue);

        UserSettings settings = JacServiceGui.getCurrentUserSettings();
        Option graphScalingMethod = (Option) settings.get( Type.GRAPH_SCALING_METHOD);
        
        if (graphScalingMethod == Option.BASE_DIV) {
            double division = (maxValue - minValue)/10.0;
            // The clone keeps the base format unchanged for the offset value.
            DecimalFormat decimalFormat2 = (DecimalFormat)decimalFormat.clone();
            decimalFormat2.setMaximumFractionDigits( decimalFormat.getMaximumFractionDigits() + 1);
            range =  decimalFormat.format( minValue) + " / " + decimalFormat2.format( division);
        }

        
        return autoRangePrefix + range + " " + dataRow.getUnit();
    }


    /**
     * Tries 10, 100, 1000 and 10000 steps per unit, stopping at the first where rounding min and
     * max changes the span by under 10%; each failure adds one fraction digit. Example
     * 0.003..0.047: at 10 the span rounds to 0 (error 1), at 100 to 5 versus 4.4 (error 0.136), at
     * 1000 exactly 44, giving "#.###". When min equals max the error is NaN, nothing passes, and
     * "#.#####" is used.
     */
    private static DecimalFormat determineResolution( final double minValue, final double maxValue) {
        
        final int maxRes = 10000;
        final int minRes = 10;
        String format = "#.#";
        final double limit = 0.1;
        
        double delta = maxValue - minValue;
        
        for (int res = minRes; res <= maxRes; res *= 10) {
            double roundedDelta = Math.round( maxValue*res) - Math.round( minValue*res);
            double error = (delta*res - roundedDelta)/(delta*res);
            
            if (Math.abs( error) < limit)
                break;
            
            format += "#";
        }
        
        return new DecimalFormat( format);
    }


    /**
     * Deselect-all clears the selection of every sorted row through the tab, then refreshes the
     * table without a rebuild.
     */
    private void addContextMenu( final Component toComponent) {
        JPopupMenu contextMenu = new JPopupMenu();
        JMenuItem deselectAll = new JMenuItem( "Deselect all");
        deselectAll.addActionListener( new ActionListener() {
            
            @Override
            public void actionPerformed( ActionEvent e) {
                for (DisplayableDataRow dataRow : graphicalDataTab.getSortedDataRows()) {
                    graphicalDataTab.setSelected( dataRow, false);
                }
                rearrange( false);
            }
        });
        contextMenu.add( deselectAll);
        
        toComponent.addMouseListener( new PopupListener( contextMenu));
    }

    
}
