/*
 * Shows a two-state parameter as read-only text. When the parameter is controllable, it adds a
 * button that reads the current value, inverts it and pushes it back. On each update the button's
 * caption is derived from the shown state text through getInverseAction, and the button is enabled
 * only in live mode. The shown text is the first allowed-value name for true and the second for
 * false.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.logger.LoggedBooleanParam;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.servicegui.DataManager;

import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;

public class UIBooleanParam extends UIParam {
	protected JButton button;

	public UIBooleanParam(String paramId, boolean shouldBeControllable,
			DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		super(paramId, shouldBeControllable, dataManager, userLevel);
		
		// isControllable is read after super has run; when it is false, button stays null, which
		// is why getActionComponent and update check the same flag.
		if (isControllable) {
			button = new BoundedButton("Action");
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JacPropertyExt jacPropertyExt = getJacParam();
					
					// If the parameter cannot be read, a generic error is shown and nothing is
					// pushed.
					if (jacPropertyExt == null) {
						showGenericErrorMessage();
						
						return;
					}
					
					// Toggle the current value
					boolean current = jacPropertyExt.value.BooleanVal();
					// The fetched value object is flipped in place and then reused as the payload
					// of the push.
					jacPropertyExt.value.BooleanVal(!current);
					
					// Push the toggled value
					pushJacParam(new JacProperty(UIBooleanParam.this.paramId, jacPropertyExt.value));
				}
			});
		}
		
		valueComponent.setEditable(false);
		valueComponent.setBorder(null);
	}

	public UIBooleanParam(String paramId,
			DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		this(paramId, true, dataManager, userLevel);
	}

	/**
	 * Matching ignores case, so "ON" and "on" both give "Turn off"; any other text, including
	 * empty text, falls back to "Toggle".
	 */
	private static String getInverseAction(String state) {
		String key = state.toLowerCase();
		
		if (key.equals("enabled"))	return "Disable";
		if (key.equals("disabled"))	return "Enable";
		if (key.equals("open"))	return "Close";
		if (key.equals("closed"))	return "Open";
		if (key.equals("off"))	return "Turn on";
		if (key.equals("on"))	return "Turn off";
		
		return "Toggle";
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
			 // The caption follows the text that super.update has just set, so it names the action
			 // that would flip the state now shown.
			 button.setText(getInverseAction(valueComponent.getText()));
	        button.setEnabled(dataManager.isLiveMode());
		}
	}
	
	@Override
	public String jacParamToString(JacPropertyExt param) {
		// True maps to allowedValues[0] and false to allowedValues[1], so the array must hold at
		// least two entries.
		return param.value.BooleanVal() ? 
				param.allowedValues[0].name : param.allowedValues[1].name;
	}

	@Override
	protected int getLongestTextWidth() {
		FontMetrics fm = valueComponent.getFontMetrics(
				valueComponent.getFont());

		// When neither a logged nor a remote parameter is available, the width is that of this
		// placeholder text alone.
		String entry0 = "dummywidth";
		String entry1 = "";
		
		if (isLogged) {
			entry0 = ((LoggedBooleanParam) loggedParam).getEntry0();
			entry1 = ((LoggedBooleanParam) loggedParam).getEntry1();
		} else {
			if (corbaParam != null) {
				entry0 = corbaParam.allowedValues[0].name;
				entry1 = corbaParam.allowedValues[1].name;
			}
		}
		
		return Math.max(fm.stringWidth(entry0), 
				fm.stringWidth(entry1));
	}
	
}
