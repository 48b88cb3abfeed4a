package ch.bruker.jac.servicegui.status;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * This UI component displays a group of parameters (it represents one of the
 * tabs in the main status panel).
 * 
 */
public class UIParamGroup extends JPanel {

	private static final long serialVersionUID = -1105194290568763849L;

	/**
	 * Elements with the individual parameters
	 */
	private UIParam[] uiParams;

	/**
	 * Usable Contraints of this {@link JPanel} for outsiders.
	 */
	private GridBagConstraints constraints;
	
	/**
	 * constructor
	 * @param title title displayed in the group's border
	 * @param x column in the GridBag
	 * @param y row in the GridBag
	 * @param width number of columns spanned
	 * @param height number of rows spanned
	 * @param uiParams array of UI parameter objects that will be displayed in the group
	 */
	public UIParamGroup(String title, int x, int y, int width, int height, UIParam... uiParams) {
		// The array is kept for updateParams and is used as passed, without a copy.
		this.uiParams = uiParams;
		this.setLayout(new GridBagLayout());
		// These constraints place the whole group in its parent's layout. They are not used inside
		// this panel.
		this.constraints = new GridBagConstraints(x,y,width,height,1,1,GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(5,5,5,5),0,0);
		// Build parameter panel
		int counter= 0;
		// Each parameter gets one row, equal to its index in uiParams.
		for (UIParam uiParam : uiParams) {
			add(uiParam.getLabelComponent(), uiParam.getLabelComponentGBC(counter));
			add(uiParam.getValueComponent(), uiParam.getValueComponentGBC(counter));
			// getActionComponent() is called again for the add, so it must return the same
			// instance each time. A null action leaves column 2 empty for that row.
			if (uiParam.getActionComponent() != null) {
				add(uiParam.getActionComponent(), uiParam.getActionComponentGBC(counter));
			}
			counter++;
		}
		// Adds some glue below the last items to fill up the remaining space
		this.add(Box.createGlue(), new GridBagConstraints(0, counter, 3, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5),0,0));
		setBorder(new TitledBorder(title));
	}

	/**
	 * @return Usable Contraints of this {@link JPanel} for outsiders
	 */
	public GridBagConstraints getConstraints() {
		return constraints;
	}

	/**
	 * Updates every single parameter, one after the other.
	 */
	public void updateParams(Date cursorTime) {
		for (UIParam uiParam : uiParams) {
			uiParam.update(cursorTime);
		}
	}

}
