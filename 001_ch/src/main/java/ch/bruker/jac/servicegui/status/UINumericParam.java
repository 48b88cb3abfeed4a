/*
 * Shows a numeric parameter, with its unit added to the label. When the parameter is controllable,
 * a Set button parses the field text as a double and writes it to the remote parameter. Before the
 * push, the parameter is read to learn whether it holds an int32, a double or a float; the number
 * is converted to that type, sent, and then shown as formatted by jacParamToString. Formatting
 * builds a String.format pattern from the parameter's own format or from a default for its type.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.logger.LoggedNumericParam;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueTypes;
import ch.bruker.jac.servicegui.DataManager;

import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class UINumericParam extends UIParam {
	protected JButton button;

	public UINumericParam(String paramId, boolean shouldBeControllable,
			DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		super(paramId, shouldBeControllable, dataManager, userLevel);
		
		// The unit comes from the logged parameter if the value is logged, else from the remote
		// parameter, else it is empty; an empty unit leaves the label unchanged.
		String unit = ((isLogged) ? ((LoggedNumericParam) loggedParam).getUnit() 
				: ((corbaParam != null) ? corbaParam.unit : ""));
		if (!unit.isEmpty())
			labelComponent.setText(labelComponent.getText() + " [" + unit + "]");
		
		if (isControllable) {
			button = new BoundedButton("Set");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The typed text is passed on as it is; parsing happens in the String
					// overload.
					pushJacParam(valueComponent.getText());
				}
			});
		}
	}

	public UINumericParam(String paramId, 
			DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		this(paramId, true, dataManager, userLevel);
	}

	@Override
	public JComponent getActionComponent() {
		if (isControllable)
        	return button;
        
        return null;
	}

	@Override
	public void update(Date cursorTime) {
		super.update(cursorTime);
		
		if (isControllable) {
			button.setEnabled(dataManager.isLiveMode());
		}
	}
	
	/**
	 * Returns NaN when the parameter could not be read.
	 */
	private double getJacParameterAsValue() {
		JacPropertyExt jacPropertyExt = getJacParam();
		
		return (jacPropertyExt != null) ? 
				jacNumericValueToNumber(jacPropertyExt.value).doubleValue() : 
				Double.NaN;
	}

	/**
	 * Pushes the value of the text box to the parameter.
	 */
	private void pushJacParam(String numericValue) {
		try {
			// Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3";
			// any other text shows the dialog and pushes nothing.
			pushJacParam(Double.parseDouble(numericValue));
		} catch (NumberFormatException nfe) {
			String msg = "Error: The entered value cannot be pushed, "
					+ "because it is not numeric";
			
			JOptionPane.showMessageDialog(null, msg, "Not numeric", 
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Pushes a double value to the parameter.
	 */
	private void pushJacParam(double numericValue) {
		JacControl jacControl = getControlConnection();
		if (jacControl == null) {
			showGenericErrorMessage();
			
			return;
		}
		
		try {
			JacPropertyExt param = 
					jacControl.getParameters(new String[]{paramId})[0];
			
			// The number is cast to the remote type: for an int32 parameter, 2.9 becomes 2 because
			// the cast truncates toward zero.
			if (param.value.discriminator() == JacValueTypes.ValueInt32) {
				param.value.Int32Val((int) numericValue);
			} else if (param.value.discriminator() == JacValueTypes.ValueDouble) {
				param.value.DoubleVal(numericValue);				
			} else if (param.value.discriminator() == JacValueTypes.ValueFloat) {
				param.value.FloatVal((float) numericValue);				
			} else {
				// Any other type lands in the generic catch below and shows the generic error.
				throw new RuntimeException("Only numeric parameters can be pushed in a generic manner");
			}
			
			pushJacParam(new JacProperty(paramId, param.value));
			
			// Show the pushed value right away
			valueComponent.setText(jacParamToString(param));
		} catch (JacParamNotAvailable jpna) {
			// Reports the server's own statement for a parameter it does not have.
			String title = "Parameter could not be pushed";
			
			String msg = "Error:  " + jpna.statement;
			JOptionPane.showMessageDialog(null, 
					msg, title, JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			showGenericErrorMessage();
		}
	}

	@Override
	public String jacParamToString(JacPropertyExt param) {
		final String DEFAULT_FLOATING_POINT_FORMAT = ".3";
		final String DEFAULT_INTEGER_FORMAT = "";
		
		String format;
		// A null or empty format falls back to a default for the value's type.
		if (param.format == null || param.format.isEmpty()) {
			// We use a default format, depending on data type
			if (param.value.discriminator() == JacValueTypes.ValueInt32) {
				format = DEFAULT_INTEGER_FORMAT;
			} else {				
				format = DEFAULT_FLOATING_POINT_FORMAT;
			}
		} else {
			// We use the user-defined format (e.g. ".2")
			format = param.format;
		}
		
		// Example: a double with format ".2" gives the pattern "%.2f", so 3.14159 shows as "3.14";
		// an int32 with no format gives "%d".
		String conversionSuffix = (param.value.discriminator() == JacValueTypes.ValueInt32) ? "d" : "f";
		
		return String.format("%" + format + conversionSuffix, 
				jacNumericValueToNumber(param.value));
	}

	@Override
	protected int getLongestTextWidth() {
		FontMetrics fm = valueComponent.getFontMetrics(
				valueComponent.getFont());
		
		// 6 is kept only when the format matches neither branch below.
		int width = 6;
		
		String format = "6.2";
		if (isLogged) {
			format = ((LoggedNumericParam) loggedParam).getFormat();
		} else {
			if (corbaParam != null)
				format = corbaParam.format;
		}
		
		// Example: ".3" splits to "" and "3", giving 3 + 4 = 7 characters; "6.2" gives 6 from its
		// first part; an empty format splits to a single "" and keeps 6.
		String[] formatParts = format.split("\\.");
		if (formatParts.length == 2 && formatParts[0].isEmpty()) {
			width = Integer.parseInt(formatParts[1]) + 4;
		} else if (formatParts.length > 0 && !formatParts[0].isEmpty()) {
			width = Integer.parseInt(formatParts[0]);
		}
		
		// The width is counted in '0' characters of the field's current font.
		return width * fm.charWidth('0');
	}
}
