/*
 * Radio-button boolean parameter whose value change first goes through a yes/no confirmation
 * dialog naming the parameter and the target label.
 */
package ch.bruker.jac.servicegui.status.ui;

import javax.swing.JOptionPane;

public class UISafeRadioBooleanParam extends UIRadioBooleanParam {

	public UISafeRadioBooleanParam(String paramId, Controls controls) {
		super(paramId, controls);
	}
	// defaults to detected controls
	public UISafeRadioBooleanParam(String paramId) {
		this(paramId, Controls.DETECT);
	}

	@Override
	protected void sendValue(final boolean value) {
		// ask first
		final String toLabel = value ? labelTrue.getText() : labelFalse.getText();
		final String msg = "Please confirm that you would like to switch \""
				+ par.getName() + "\" to \"" + toLabel + "\"";
		final int userAction = JOptionPane.showOptionDialog(getOwningWindow(),
				msg, "Confirmation required", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		// Only Yes writes the value; No, or closing the dialog (CLOSED_OPTION), leaves the
		// parameter as it was.
		if (userAction == JOptionPane.YES_OPTION) {
			par.setValue(value);
		}
	}
}
