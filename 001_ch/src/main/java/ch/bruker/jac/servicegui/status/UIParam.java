package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueTypes;
import ch.bruker.jac.servicegui.DataManager;
import ch.bruker.jac.servicegui.SGUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class defines a parameter entry of a group of parameters, including the
 * parameter name, its value and an optional user interface component (such as a
 * text field or an edit button) to perform an action with the parameter.
 * UIParam is an abstract class. Actual implementations are the subclasses.
 */
public abstract class UIParam {

	/** constant to alert that the parameter value is not available */
	public static String VALUE_NOT_AVAILABLE = "-";

	/** Parameter Name (if not available) */
	public static String NAME_NOT_AVAILABLE = "[not available]";
	
	/**
	 * Upper bound for the preferred height of the components,
	 * taken from the preferred height of a standard JLabel.
	 */
	protected static int MAX_COMP_HEIGHT = new JLabel("[dummy]").getPreferredSize().height;
	
	/** Parameter ID in the form of id@objID. Equal to the parameter ID in 
	 * the database if the parameter is logged. */
	protected final String paramId;

	/** Parameter Name */
	protected final String paramName;

	/** Reference to the parameter manager object */
	protected final DataManager dataManager;

	/** true if this parameter is logged */
	protected final boolean isLogged;

	/** Reference to the logged parameter object. 
	 * Null if the parameter is not logged. */
	protected final AbstractLoggedParam loggedParam;

	/** name label */
	protected JLabel labelComponent;

	/** value component */
	protected JTextField valueComponent;

	/** true if this parameter is controllable */
	protected boolean isControllable;
	
	/** Corba introspection info of this parameter */
	protected JacPropertyExt corbaParam;

	/** Current Text */
	private String currentText = "";

	/**
	 * Captured once when the class loads, so the edit highlight can switch from red back to the
	 * look-and-feel's normal text colour.
	 */
	private static Color DEFAULT_TEXT_FIELD_FOREGROUND = UIManager.getColor("TextField.foreground");

	/**
	 * constructor
	 * @param paramId id of the parameter
	 * @param dataManager reference to the data manager
	 */
	public UIParam(String paramId, boolean shouldBeControllable,
			final DataManager dataManager, final JacPublicDefinitions.UserLevel userLevel) {

		this.paramId     = paramId;
		this.dataManager = dataManager;
		// The logged parameter is looked up first because both isLogged and paramName depend on
		// it.
		this.loggedParam = dataManager.getLoggedParamById(paramId);
		this.isLogged    = loggedParam != null;

		// A missing connection or an unavailable parameter leaves corbaParam null. The name then
		// falls back to NAME_NOT_AVAILABLE, and the parameter can never be controllable.
		this.corbaParam = getJacParam();
		this.paramName  = isLogged ? loggedParam.getName() :
						(corbaParam != null ? corbaParam.parName : NAME_NOT_AVAILABLE);
		// Controllable only when the caller allows it, the server knows the parameter, and the
		// user level passes checkAccess.
		this.isControllable  = shouldBeControllable && corbaParam != null ?
				checkAccess(userLevel, corbaParam.accessLevel) : false;
		this.labelComponent = new JLabel(paramName);
		// createValueComponent and getLongestTextWidth run inside this constructor, before
		// subclass fields are initialized, so overrides must not rely on those fields.
		this.valueComponent = createValueComponent();
		// The width is the longest text plus 6 pixels of slack, e.g. a longest text of 80 gives
		// 86. Components without WidthConfigurable keep their own sizing.
		if (valueComponent instanceof WidthConfigurable) {
			((WidthConfigurable)valueComponent).setPreferredWidth(getLongestTextWidth() + 6);
		}
		this.valueComponent.setText(VALUE_NOT_AVAILABLE);
		this.valueComponent.setHorizontalAlignment(SwingConstants.RIGHT);
		if (!isControllable) {
			valueComponent.setEditable(false);
			// Read-only fields drop their border so they look like plain labels.
			valueComponent.setBorder(BorderFactory.createEmptyBorder());
		}

		// Turns the text red while it differs from the last value shown by update(), so unsent
		// edits stand out. Text that parses to a number within 1E-6 of the current one stays in
		// the normal colour, e.g. "1.50" against "1.5".
		valueComponent.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				boolean textEquality = currentText.equals(valueComponent.getText());
				boolean numValueEquality = false;
				try {
					double d1 = Double.parseDouble(valueComponent.getText());
					double d2 = Double.parseDouble(currentText);
					numValueEquality = Math.abs(d1 - d2) < 1E-6;
				} catch (Exception x) {}
				if (!textEquality && !numValueEquality) {
					valueComponent.setForeground(Color.red);
				} else {
					valueComponent.setForeground(DEFAULT_TEXT_FIELD_FOREGROUND);
				}
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
		});
		valueComponent.addKeyListener(new KeyAdapter() { 
			@Override
			public void keyTyped(KeyEvent e) {
				super.keyTyped(e);
				// Escape restores the current value
				if (e.getKeyChar() == 27) {
					valueComponent.setText(currentText);
					valueComponent.setForeground(DEFAULT_TEXT_FIELD_FOREGROUND);
				}
			}
		});
	}

	protected JTextField createValueComponent() {
		return new ToolTipedTextField();
	}

	/**
	 * constructor
	 * @param paramId id of the parameter
	 * @param dataManager reference to the data manager
	 */
	public UIParam(String paramId, final DataManager dataManager, final JacPublicDefinitions.UserLevel userLevel) {
		this(paramId, true, dataManager, userLevel);
	}

	/**
	 * returns an UI component that can be placed inside a Panel containing
	 * the parameter name
	 */
	public JComponent getLabelComponent() {
		return labelComponent;
	}

	/**
	 * returns an UI component that can be placed inside a Panel containing
	 * the parameter value
	 */
	public JComponent getValueComponent() {
		return valueComponent;
	}

	/**
	 * returns an UI component that can be placed inside a Panel to perform
	 * an action with the parameter (like pulling up a table or triggering an
	 * update)
	 */
	public abstract JComponent getActionComponent();

	/**
	 * Updates the displayed text from the live parameter value or,
	 * if not in live mode, from the logged value at the cursor time.
	 */
	public void update(Date cursorTime) {
		String textToSet;
		if (dataManager.isLiveMode()) {
			textToSet = getJacParamAsString();
		} else {
			if (isLogged) {
				double paramValue = dataManager.getFullResDataAt(loggedParam, cursorTime);
				if (Double.isNaN(paramValue)) {
					textToSet = VALUE_NOT_AVAILABLE;
				} else {
					textToSet = loggedParam.valueToString(paramValue);
				}
			} else {
				textToSet = VALUE_NOT_AVAILABLE;
			}
		}
		// currentText is set before setText, so the document listener sees equal text and keeps
		// the normal colour. When the value is unchanged nothing is rewritten, so a pending user
		// edit stays until the value itself changes.
		if (!textToSet.equals(currentText)) {
			currentText = textToSet;
			valueComponent.setText(textToSet);
		}
	}

	public abstract String jacParamToString(JacPropertyExt parameter);

	/** Performs jacParamToString(getJacParam()), and returns VALUE_NOT_AVAILABLE if null. */
	protected final String getJacParamAsString() {
		// Queries the server on every call, so in live mode each update is a round trip.
		JacPropertyExt jacParam = getJacParam();
		return jacParam != null ? jacParamToString(jacParam) : VALUE_NOT_AVAILABLE;
	}

	/** Returns JacParameter or null. */
	protected final JacPropertyExt getJacParam() {
		JacControl jacControl = getControlConnection();
		if (jacControl == null) {
			return null;
		}
		try {
			// Only one id is requested, so index 0 is the only entry read. Any failure is logged
			// and ends in null.
			return jacControl.getParameters(new String[] {paramId})[0];
		} catch (JacParamNotAvailable e) {
			SGUtils.println("Error: Parameter "+paramId+" could not be fetched");
		} catch (Exception x) {
			SGUtils.println("CORBA connection error");
		}
		return null;
	}

	/**
	 * Probes for the parameter. If reachable a param is returned.
	 * If the parameter isn't supported by the JAC or if no JAC is
	 * connected anymore null is returned. It also returns null if
	 * no connection to a JAC is available.
	 * 
	 * @param paramId the ID of the parameter under concern
	 * @return {@link JacPropertyExt} or null 
	 */
	protected final JacPropertyExt getJacParam(String paramId) {
		// Same lookup as getJacParam() but for any id. It returns null without logging.
		JacControl jacControl = getControlConnection();
		if (jacControl == null) {
			return null;
		}
		try {
			return jacControl.getParameters(new String[] {paramId})[0];
		} catch (Exception e) {
			return null;
		}
	}
    
	/**
	 * Reads the value back right after the push. The null cursor time is only used when not in
	 * live mode.
	 */
	protected final void pushJacParam(JacProperty jacParam) {
        pushJacParamNoUpdate(jacParam);
        update(null);
	}
	
	protected final void pushJacParamNoUpdate(JacProperty jacParam) {
		JacControl jacControl = getControlConnection();
		if (jacControl == null) {
			// Failures are reported by dialog, not thrown, so callers cannot tell whether the push
			// took effect.
			showGenericErrorMessage();
			return;
		}
		try {
			jacControl.pushParameters(dataManager.getControlConnectionKey(), new JacProperty[] {jacParam});
		} catch (JacParamNotAvailable jpna) {
			String message = jpna.statement;
			// Only this exact server statement gets the range appended, e.g. "Parameter is out of
			// static range [0, 100]". If re-reading the range fails, the plain message is shown.
			if (message.equals("Parameter is out of static range")) {
				// Try to fetch min and max values from the corba parameter
				try {
					JacPropertyExt jacParameters = jacControl.getParameters(new String[]{jacParam.parId})[0];
					Number min = jacNumericValueToNumber(jacParameters.min);
					Number max = jacNumericValueToNumber(jacParameters.max);
					message += " ["+min+", "+max+"]";
				} catch (Exception e) {
					// If this operation fails don't update the message...
				}
			}
			JOptionPane.showMessageDialog(null,
					"Error: " + " " + message,
					"Parameter could not be pushed",
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception x) {
			showGenericErrorMessage();
		}
	}

	/**
	 * Converts a numeric JacValueType into a Number
	 * @param any input JacValueType
	 * @return {@link Number}
	 */
	public static Number jacNumericValueToNumber(JacValueType any) {
		// Only Int32, Double and Float are handled, autoboxed to Integer, Double or Float. Any
		// other discriminator throws.
		if (any.discriminator() == JacValueTypes.ValueInt32) {
			return any.Int32Val();
		} else if (any.discriminator() == JacValueTypes.ValueDouble) {
			return any.DoubleVal();
		} else if (any.discriminator() == JacValueTypes.ValueFloat) {
			return any.FloatVal();
		}
		throw new RuntimeException("Only numeric parameters can be converted into a value in a generic manner");
	}

	/**
	 * @return the longest possible JTextField text width
	 */
	protected abstract int getLongestTextWidth();
	
	/**
	 * Levels are cumulative: public for everyone, protected from SERVICE upward, private from
	 * DEVELOPER upward. This relies on the declaration order of UserLevel. An unknown level denies
	 * access.
	 */
	public static boolean checkAccess(JacPublicDefinitions.UserLevel userLevel, int paramAccessLevel) {
		switch (Parameter.ParameterAccessLevel.getLevel(paramAccessLevel)) {
		case PAR_PUBLIC:
			return true;
		case PAR_PROTECTED:
			if (userLevel.compareTo(JacPublicDefinitions.UserLevel.SERVICE) >= 0)
				return true;
			return false;
		case PAR_PRIVATE:
			if (userLevel.compareTo(JacPublicDefinitions.UserLevel.DEVELOPER) >= 0)
				return true;
			return false;
		default:
			return false;
		}
	}

	protected JacControl getControlConnection() {
		return dataManager.getControlConnection();
	}

	protected void showGenericErrorMessage() {
		String message = "Action could not be executed";
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * returns a GridBagConstraints object that can be used to position this component
	 * inside a GridBagLayout object. The GridBagConstraints properties used depend on
	 * the row.
	 * @param row row (0...)
	 */
	public GridBagConstraints getLabelComponentGBC(int row) {
		// Columns are fixed at label 0, value 1 and action 2, so each UIParam fills exactly one
		// grid row.
		return new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				new Insets(3,5,3,25), 0, 0);
	}

	/**
	 * returns a GridBagConstraints object that can be used to position this component
	 * inside a GridBagLayout object. The GridBagConstraints properties used depend on
	 * the row.
	 * @param row row (0...)
	 */
	public GridBagConstraints getValueComponentGBC(int row) {
		return new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, 
				new Insets(3,5,3,5), 0, 0);
	}

	/**
	 * returns a GridBagConstraints object that can be used to position this component
	 * inside a GridBagLayout object. The GridBagConstraints properties used depend on
	 * the row.
	 * @param row row (0...)
	 */
	public GridBagConstraints getActionComponentGBC(int row) {
		return new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, 
				new Insets(3,15,3,5), 0, 0);
	}

	/**
	 * A {@link JButton} that has its preferred Height bounded
	 * by {@link UIParam#MAX_COMP_HEIGHT}.
	 */
	protected static class BoundedButton extends JButton {
		private static final long serialVersionUID = 7068540460733719423L;
		private static final int HORIZONTAL_INSETS = 8;
		public BoundedButton(String text) {
			super(text);
			this.setMargin(new Insets(0, HORIZONTAL_INSETS, 0, HORIZONTAL_INSETS));
		}
		@Override
		public Dimension getPreferredSize() {
			// The height is capped to a label's height so every row keeps the same height. The
			// width stays natural.
			int maxedHeight = Math.min(MAX_COMP_HEIGHT, super.getPreferredSize().height);
			return new Dimension(super.getPreferredSize().width, maxedHeight);
		}
	}

	/**
	 * A {@link JComboBox} that has its preferred Height bounded
	 * by {@link UIParam#MAX_COMP_HEIGHT}. This component behaves
	 * like {@link BoundedButton}.
	 */
	protected static class BoundedCombo extends JComboBox {
		private static final long serialVersionUID = 7068530460733719423L;
		@Override
		public Dimension getPreferredSize() {
			int maxedHeight = Math.min(MAX_COMP_HEIGHT, super.getPreferredSize().height);
			return new Dimension(super.getPreferredSize().width, maxedHeight);
		}
	}

	protected static class ToolTipedTextField extends JTextField implements WidthConfigurable {
		private static final long serialVersionUID = 3834342394560444374L;
		/**
		 * Until setPreferredWidth is called, the preferred width is Integer.MAX_VALUE. UIParam's
		 * constructor always sets it.
		 */
		private int preferredWidth = Integer.MAX_VALUE;
		public ToolTipedTextField() {
			// Setting any tooltip registers the field with Swing's ToolTipManager. The text then
			// comes from getToolTipText(MouseEvent), which shows the full value even when it is
			// wider than the field.
			setToolTipText("");
		}
		@Override
		public void setPreferredWidth(int maxWidth) {
			preferredWidth = maxWidth;
		}
		@Override
		public String getToolTipText(MouseEvent event){
			return getText();
		}
		@Override
		public Dimension getPreferredSize() {
			int maxedHeight = Math.min(MAX_COMP_HEIGHT, super.getPreferredSize().height);
			// The width ignores the text's own size, so all fields of one parameter type line up.
			return new Dimension(preferredWidth, maxedHeight);
		}		
	}

	/**
	 * Internal Interface Definition
	 * Implementors of this method can configure their maximum width.
	 */
	protected static interface WidthConfigurable {
		/**
		 * Configures this component to have the given maxWidth
		 * for your Preferred Size Value.
		 * @param maxWidth maximum width
		 */
		public void setPreferredWidth(int maxWidth);
	}
}
