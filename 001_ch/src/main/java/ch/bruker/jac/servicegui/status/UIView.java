/*
 * Places parameter groups in a grid-bag panel, each at its own constraints, and forwards every
 * cursor-time update to each group in the order they were passed.
 */
package ch.bruker.jac.servicegui.status;

import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JPanel;

public class UIView extends JPanel {

	private static final long serialVersionUID = -1742285909759149970L;
	private UIParamGroup[] paramGroups;

	public UIView(UIParamGroup... paramGroups) {
		this.paramGroups = paramGroups;

		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		for (UIParamGroup paramGroup : paramGroups) {
			add(paramGroup, paramGroup.getConstraints());
		}
	}

	public void updateParams(Date cursorTime) {
		for (UIParamGroup paramGroup : paramGroups)
			paramGroup.updateParams(cursorTime);

	}

}
