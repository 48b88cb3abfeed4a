package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.DataManager;

import java.awt.Dimension;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A string parameter whose value field masks its text.
 */
public class UIPasswordParam extends UIStringParam {

	/**
	 * Same height cap and configurable width as ToolTipedTextField. There is no tooltip override,
	 * so hovering never shows the value.
	 */
	static protected class BoundedPasswordField extends JPasswordField implements WidthConfigurable {
		private static final long serialVersionUID = 183222494570444378L;
		private int preferredWidth = Integer.MAX_VALUE;
		@Override
		public void setPreferredWidth(int maxWidth) {
			preferredWidth = maxWidth;
		}
		@Override
		public Dimension getPreferredSize() {
			int maxedHeight = Math.min(MAX_COMP_HEIGHT, super.getPreferredSize().height);
			return new Dimension(preferredWidth, maxedHeight);
		}
	}

	/**
	 * @param paramId ID of the parameter
	 * @param dataManager the existing dataManager
	 */
	public UIPasswordParam(String paramId, DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		super(paramId, dataManager, userLevel);
	}

	/**
	 * @param paramId ID of the parameter
	 * @param shouldBeControllable true if this parameter should be controllable (as long it is technically possible)
	 * @param dataManager the existing dataManager
	 */
	public UIPasswordParam(String paramId, boolean shouldBeControllable, DataManager dataManager, JacPublicDefinitions.UserLevel userLevel) {
		super(paramId, shouldBeControllable, dataManager, userLevel);
	}

	@Override
	protected JTextField createValueComponent() {
		// Called from UIParam's constructor, so the masked field is in place before sizing, the
		// initial text and the listeners are applied.
		return new BoundedPasswordField();
	}

}
