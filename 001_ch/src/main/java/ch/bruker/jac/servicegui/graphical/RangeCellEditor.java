package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.logger.LoggedNumericParam;
import ch.bruker.jac.logger.ValueRange;
import ch.bruker.jac.servicegui.JacServiceGui;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.util.UserSettings;
import ch.bruker.util.Utils;
import ch.bruker.util.treetable.ExternalCellEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * An editor for the display range of a data row.
 */
public class RangeCellEditor extends ExternalCellEditor {
 
	private static final long serialVersionUID = -9139037834271761092L;
	private DisplayableDataRow dataRow;
  
	/**
	 * Edits are written straight to the data row in apply(), so no cell value is passed through
	 * the editor.
	 */
	@Override
	protected Object getValue() {
		return null;
	}

	@Override
	protected void setValue(Object value) {
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		
		// The edited row object is always read from column 0 of the model.
		dataRow = (DisplayableDataRow) table.getModel().getValueAt(row, 0);  
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	protected void showDialog() {
        Component parent = getComponent();
		// Other row types get no dialog and neither the OK nor the cancel listener is fired.
		if (dataRow.getType() instanceof LoggedNumericParam) {
	        RangeEditorPanel rangeEditorPanel = new RangeEditorPanel(dataRow);
			Object[] complexMsg = new Object[] {
					"Please specify the range:   [" + dataRow.getUnit() +"]", rangeEditorPanel};
			int userAction = 0;
			boolean valid = false; 
			// Reopens the dialog after each invalid OK. Cancel or closing the dialog (any result
			// other than 0) ends the loop without applying.
			while (!valid) {
		        userAction = JOptionPane.showOptionDialog(parent, complexMsg,
		    			 "Range Editor", JOptionPane.OK_CANCEL_OPTION,
		    			JOptionPane.QUESTION_MESSAGE, null, null, null);
		        // apply() runs only for OK (0). On false the row may still be partly changed, and
		        // the user is asked again.
		        valid = userAction == 0 ? rangeEditorPanel.apply() : true; 
		        if (!valid) {
		         String errorMsg = "Please enter a valid range or select the auto range option!";
		         JOptionPane.showMessageDialog(parent, errorMsg, "Invalid input", JOptionPane.ERROR_MESSAGE);
		        }
			}
			if (userAction == 0) {
				getOkActionListener().actionPerformed(null);
			} else {
				getCancelActionListener().actionPerformed(null);
			}
		}
	}

	/**
	 * The panel in the range editor dialog,
   * containing the min and max range text fields and the auto range checkbox.
	 */
	private class RangeEditorPanel extends JPanel {
		
		private static final long serialVersionUID = -3068205042246968606L;
		private final JTextField minTextField = new JTextField("");
		private final JTextField maxTextField = new JTextField("");
		/**
		 * Shows at most two decimals, so pressing OK unchanged writes back the rounded values.
		 */
		private final DecimalFormat decimalFormat = new DecimalFormat("#.##",
				DecimalFormatSymbols.getInstance(Locale.ROOT));
		private final UserSettings.Option graphScalingMethod; 
		private final JCheckBox autoRangeCheckBox = new JCheckBox();
    private final DisplayableDataRow dataRowToEdit;
	      
		/**
		 * Creates a data range editor panel for the dialog.
		 * The layout is set by default to show the minimum and maximum,
     * but a different layout with base and division is displayed if
     * that scaling method is configured by the user.
		 * @param dataRowToEdit the data tree node to edit
		 */
		public RangeEditorPanel(DisplayableDataRow dataRowToEdit) {
		  this.dataRowToEdit = dataRowToEdit;
		  UserSettings u = JacServiceGui.getCurrentUserSettings();
      graphScalingMethod = (UserSettings.Option) u.get(UserSettings.Type.GRAPH_SCALING_METHOD);
		  double minValue = dataRowToEdit.getNomDisplayRange().min;
      double maxValue = dataRowToEdit.getNomDisplayRange().max;
		  String minLabel;
		  String maxLabel;
		  switch (graphScalingMethod) {
      case BASE_DIV:
        minLabel = "Baseline:";
        maxLabel = "Division:";
        // BASE_DIV shows a tenth of the span as the division, e.g. min 0 and max 50 give division
        // 5. apply() reverses this: 0 + 10 * 5 = 50.
        maxValue = (maxValue - minValue) / 10;
        break;
      case MIN_MAX:
      default:
        minLabel = "Minimum:";
        maxLabel = "Maximum:";
      }
      setLayout(new GridBagLayout());
			GridBagConstraints constraints = SGUtils.createDefaultGridBagConstraints
					(4, 16);
			constraints.gridx = 0;
			constraints.gridy = 0;
			add(new JLabel(minLabel), constraints);
			constraints.gridx = 1;
			minTextField.setColumns(5);
		  minTextField.setText(decimalFormat.format(minValue));
			add(minTextField, constraints);
			constraints.gridx = 0;
			constraints.gridy++;
			add(new JLabel(maxLabel), constraints);
			constraints.gridx = 1;
			maxTextField.setColumns(5);
		  maxTextField.setText(decimalFormat.format(maxValue));
			add(maxTextField, constraints);
			constraints.gridx = 0;
			constraints.gridy++;
			add(new JLabel("Auto range:"), constraints);
			constraints.gridx = 1;
			add(autoRangeCheckBox, constraints);
			autoRangeCheckBox.setSelected(dataRowToEdit.isAutoRange());
			minTextField.setEnabled(!autoRangeCheckBox.isSelected());
			maxTextField.setEnabled(!autoRangeCheckBox.isSelected());
			autoRangeCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					minTextField.setEnabled(!autoRangeCheckBox.isSelected());
					maxTextField.setEnabled(!autoRangeCheckBox.isSelected());
				}
			});
			Utils.focusLater(minTextField);
		}
	  
		/**
		 * Applies the changes made by the user in the text fields to the tree node,
     * until it returns false at the first discrepancy.
     * If BASE_DIV mode is selected, it reads base and division values,
     * calculates the maximum and generates an appropriate range.
     * @return true if all values were correctly applied to dataRow
		 */
		public boolean apply() {

			// With auto range on, the text fields are ignored and the nominal range is left as it
			// was.
			if (autoRangeCheckBox.isSelected()) {
				dataRowToEdit.setAutoRange(true);
			} else {
			  double minValue = 0;
        double maxValue= 100;
				try {
					minValue = Double.parseDouble(minTextField.getText());
          maxValue = Double.parseDouble(maxTextField.getText());
        } catch (NumberFormatException nfe) {
          return false;
				}
        if (graphScalingMethod == UserSettings.Option.BASE_DIV) {
          // Turns base and division back into a maximum, e.g. base 2 and division 3 give 2 + 30 =
          // 32.
          maxValue = minValue + 10 * maxValue;
        }
        ValueRange valueRange = new ValueRange(minValue, maxValue);
        // A range rejected by ValueRange changes nothing, and the dialog is shown again.
        if (!valueRange.isValid()) {
					return false;
				}
        // The nominal and effective ranges are both set, so the new range is also the one in
        // effect.
        dataRowToEdit.setNomDisplayRange(valueRange);
        dataRowToEdit.setEffDisplayRange(valueRange);
				dataRowToEdit.setAutoRange(false);
			}
			return true;
		}
	}
}
