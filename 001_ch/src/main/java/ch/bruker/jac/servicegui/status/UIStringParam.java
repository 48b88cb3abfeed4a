/*
 * Shows a text-valued parameter and, when it is controllable, adds a "Set" button that sends the
 * text field's current content as a string value. The button is enabled only in live mode, and
 * incoming values are shown by reading the string member of the property value.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.servicegui.DataManager;

import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;

public class UIStringParam extends UIParam {

	protected JButton button;

	protected static final int MIN_WIDTH = 10;

	public UIStringParam(String paramId, boolean shouldBeControllable, DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		super(paramId, shouldBeControllable, dataManager, userLevel);
		// The button exists only when controllable; getActionComponent and update check the same
		// flag, so with isControllable false the null field is never touched.
		if (isControllable) {
			button = new UIParam.BoundedButton("Set");
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					pushJacParam(valueComponent.getText());
				}
			});
		}
	}

	public UIStringParam(String paramId, DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		this(paramId, true, dataManager, userLevel);
	}

	public JComponent getActionComponent() {
		if (isControllable)
			return button;
		else
			return null;
	}

	public void update(Date cursorTime) {
		super.update(cursorTime);
		if (isControllable)
			button.setEnabled(dataManager.isLiveMode());
	}

	/**
	 * Wraps the text in a string-typed value and passes it to the JacProperty overload of
	 * pushJacParam; any exception shows the generic error message instead of propagating.
	 */
	private void pushJacParam(String value) {
		try {
			JacValueType valueType = new JacValueType();
			valueType.StringVal(value);
			pushJacParam(new JacProperty(paramId, valueType));
		} catch (Exception e) {
			showGenericErrorMessage();
		}
	}

	public String jacParamToString(JacPropertyExt param) {
		return param.value.StringVal();
	}

	/**
	 * Reserves room for MIN_WIDTH digits whatever the value is, e.g. 10 × 7 px = 70 px when '0' is
	 * 7 px wide.
	 */
	@Override
	protected int getLongestTextWidth() {
		FontMetrics fm = valueComponent.getFontMetrics(valueComponent.getFont());
		return MIN_WIDTH * fm.charWidth('0');
	}

}
