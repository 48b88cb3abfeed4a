/*
 * Shows an enumerated parameter as read-only text. A separate actions parameter can be given; when
 * it can be read and the user's level grants access to it, its allowed actions are offered as
 * buttons or as a drop-down. getActionParameter reads that parameter's current value and allowed
 * list. The control panel is built in the constructor and rebuilt during update only when
 * getActionParameter reports a change. Choosing an action pushes the action's value to the actions
 * parameter, not to the shown parameter, and the controls are enabled only in live mode.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.logger.LoggedEnumParam;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyEntryName;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.servicegui.DataManager;
import ch.bruker.jac.servicegui.SGUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UIEnumParam extends UIParam {
	
	public static enum DisplayType {
		DropDown, Buttons, Auto
	}
	
	/**
	 * In Auto mode a list of up to this many actions gets buttons, and a longer list gets a
	 * drop-down.
	 */
	private static final int MAX_NR_OF_BUTTONS = 2;
	
	protected JPanel controlPanel = new JPanel();
	
	protected final String actionsParamId;
	
	protected final DisplayType displayType;
	
	protected JacPropertyEntryName[] allowedActions;
	
	/**
	 * Also set back to -1 after a drop-down choice, so the next getActionParameter sees a
	 * difference and the panel is rebuilt.
	 */
	protected int currentAction = -1;	// Negative at start means nothing
	
	public UIEnumParam(String paramId, String actionsParamId, 
			DisplayType displayType, DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		super(paramId, dataManager, userLevel);
		
		this.actionsParamId = actionsParamId;
		this.displayType = displayType;
		
		valueComponent.setEditable(false);
		valueComponent.setBorder(null);
		
		isControllable = actionsParamId != null;
		// The view is controllable only if an actions id was given, its parameter could be read,
		// and checkAccess accepts the user level against that parameter's access level.
		JacPropertyExt actionParam = ((actionsParamId == null) ? null 
				: getJacParam(actionsParamId));
		isControllable = (actionParam != null ? 
				checkAccess(userLevel, actionParam.accessLevel) : false);
		
		if (isControllable) {
			// Called here to fill currentAction and allowedActions; the panel is built once
			// whatever the returned flag is.
			getActionParameter();
			populateCtrlPanel();
		}
	}
	
	public UIEnumParam(String paramId, String actionsParamId, 
			boolean forceDropdown, DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		// forceDropdown true gives DropDown; false leaves the choice to Auto.
		this(paramId, actionsParamId, 
				(forceDropdown ? DisplayType.DropDown : DisplayType.Auto), dataManager, userLevel);
	}

	public UIEnumParam(String paramId, String actionsParamId, 
			DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		this(paramId, actionsParamId, false, dataManager, userLevel);
	}

	@Override
	public JComponent getActionComponent() {
        if (isControllable)
        	return controlPanel;
        
        return null;
	}
	
	@Override
	public void update(Date cursorTime) {
		super.update(cursorTime);
		
	    // getActionParameter is queried on every update, so this costs one remote read per update
	    // whenever the view is controllable.
	    if (isControllable) {
			// Update currentAction and allowedActions
			if (getActionParameter())
				populateCtrlPanel();
			
			// En/disable the button controlPanel
			setCtrlPanelEnabled(dataManager.isLiveMode());
	    }
	}

	private void populateCtrlPanel() {
		// Nothing is built until an allowed list has been read, so a failed first query leaves the
		// panel empty.
		if (allowedActions == null)
			return;
		
		controlPanel.removeAll();
		controlPanel.setLayout(new GridBagLayout());
		
        // && binds tighter than ||: Buttons mode always gives buttons, Auto gives buttons for at
        // most two actions, and DropDown, or Auto with three or more actions, gives a combo.
        if (allowedActions.length <= MAX_NR_OF_BUTTONS && displayType == DisplayType.Auto 
        		|| (displayType == DisplayType.Buttons)) {
	        // JButtons
        	int index = 0;
        	for (final JacPropertyEntryName allowedValue : allowedActions) {
        		JButton button = new BoundedButton(allowedValue.name);
        		
        		Dimension d = button.getPreferredSize();
        		// Each button takes a label's height, so the row stays as tall as one line of
        		// text.
        		d.height = (new JLabel("[dummy]")).getPreferredSize().height;
        		button.setPreferredSize(d);
        		
	        	controlPanel.add(button, 
	        			new GridBagConstraints(index++, 0, 1, 1, 1, 1, 
	        					GridBagConstraints.WEST, GridBagConstraints.BOTH, 
	        					new Insets(0, 2, 0, 2), 0, 0));
	        	
	        	button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Each listener holds its own entry, so a click pushes that entry's value
						// and leaves currentAction alone.
						pushJacParamNoUpdate(new JacProperty(actionsParamId, allowedValue.value));
					}
				});
        	}
        } else {
	        // JComboBox
	        final String SELECT_STRING = "[Please Choose]"; 
	        final JComboBox combo = new BoundedCombo();
			
			boolean found = false;
			for (final JacPropertyEntryName allowedAction : allowedActions) {
				combo.addItem(allowedAction.name);
				
				// Preselects the entry whose value equals the current action. If none matches, for
				// example while currentAction is still -1, a placeholder is put first instead.
				if (currentAction == allowedAction.value.Int32Val()) {
	        		combo.setSelectedItem(allowedAction.name);
	        		found = true;
				}
	        } 
			
			final boolean hasAdditionalElement = !found;
			
			if (hasAdditionalElement) {
        		// The placeholder shifts every real item down by one, which the listener undoes
        		// through indexOffset.
        		combo.insertItemAt(SELECT_STRING, 0);
        		combo.setSelectedItem(SELECT_STRING);
			}
			
			combo.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
			controlPanel.add(combo, 
					new GridBagConstraints(0, 0, 1, 1, 1, 1, 
							GridBagConstraints.WEST, GridBagConstraints.BOTH, 
							new Insets(0, 2, 0, 2), 0, 0));
			
			combo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Picking the placeholder pushes nothing.
					if (SELECT_STRING.equals(combo.getSelectedItem()))
						return;
					
					int indexOffset = hasAdditionalElement ? 1 : 0;
					
					// Example: with the placeholder present, combo index 2 maps to
					// allowedActions[1].
					JacPropertyEntryName jacPropertyEntryName = 
							allowedActions[combo.getSelectedIndex() - indexOffset];
					pushJacParamNoUpdate(new JacProperty(actionsParamId, jacPropertyEntryName.value));
					
					// Makes the next getActionParameter report a change, so the combo is rebuilt
					// around the new remote selection.
					currentAction = -1;
				}
			});
        }
	}
	
	/**
	 * Queries the remote system for the current enumerated parameter, as well as the list
	 * of allowed actions
	 * 
	 * @return true if the current action or the allowed actions changed
	 */
	private boolean getActionParameter() {
		// Without a control connection, no change is reported and the fields keep their old
		// values.
		JacControl jacControl = getControlConnection();
		if (jacControl == null)
			return false;
		
		try {
			int prevAction = currentAction;
			JacPropertyEntryName[] prevAllowedActions = allowedActions;
			
			// Only the first result is used, since exactly one id is requested.
			JacPropertyExt param = jacControl.
					getParameters(new String[]{actionsParamId})[0];
			
			currentAction = param.value.Int32Val();
			allowedActions = param.allowedValues;
			
			// The current value is checked first, then the list length, then each entry's value in
			// order; entry names are not compared.
			if (prevAction != currentAction)
				return true;
			
			// The first read, when there is no previous list, always counts as a change.
			if (prevAllowedActions == null || allowedActions.length != prevAllowedActions.length)
				return true;
			
			for (int i = 0; i < allowedActions.length; i++) {
				if (allowedActions[i].value.Int32Val() != prevAllowedActions[i].value.Int32Val())
					return true;
			}
			
			// Nothing changed
			return false;
		} catch (JacParamNotAvailable jpna) {
			// After either error the method reports no change, so the panel is not rebuilt on that
			// update.
			new Exception(jpna.parId + ": " + jpna.statement, jpna).printStackTrace();
		} catch (Exception x) {
			SGUtils.println("CORBA connection error");
		}
		
		return false;
	}

	private void setCtrlPanelEnabled(boolean enabled) {
		// The cast relies on every child being a JComponent, which holds for the buttons and the
		// combo that populateCtrlPanel adds.
		for (Component component : controlPanel.getComponents())
			((JComponent) component).setEnabled(enabled);
	}

	@Override
	public String jacParamToString(JacPropertyExt param) {
		for (JacPropertyEntryName allowedValue : param.allowedValues) {
			// Returns the name of the entry whose value equals the current value, or null if no
			// entry matches.
			if (allowedValue.value.Int32Val() == param.value.Int32Val())
				return allowedValue.name;
		}
		
		return null;
	}

	@Override
	protected int getLongestTextWidth() {
		FontMetrics fm = valueComponent.getFontMetrics(
				valueComponent.getFont());
		
		// 30 is kept only when nothing is known about the parameter; once entries are known the
		// floor drops to 20 and the widest entry name sets the width.
		int width = 30;
		
		if (isLogged) {
			width = 20;
			
			LoggedEnumParam loggedEnum = 
					(LoggedEnumParam) loggedParam;
			for (String entry : loggedEnum.getEntries().values()) {
				width = Math.max(width, fm.stringWidth(entry));
			}
		} else {
			if (corbaParam != null) {
				width = 20;
				
				for (JacPropertyEntryName allowedValue : corbaParam.allowedValues)
					width = Math.max(width, fm.stringWidth(allowedValue.name));
			}
		}
		
		return width;
	}
}
