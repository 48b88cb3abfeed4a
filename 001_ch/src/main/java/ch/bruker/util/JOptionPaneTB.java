/*
 * Wraps JOptionPane dialogs so each one can carry a list of window icon images, even when there is
 * no visible parent. The message and confirm overloads fill in defaults and all funnel into
 * showOptionDialog, which uses the caller's parent or, failing that, a temporary borderless frame
 * holding the icons. The password, selection and input dialogs each build a GridBagLayout panel
 * and pass it as the message of that same call. They read their field back only when the result
 * equals OK_OPTION, and return null otherwise.
 */
package ch.bruker.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class JOptionPaneTB {
	public static void showMessageDialog(Component parentComponent,
			Object message, String title, int messageType,
			List<? extends Image> iconImages) {
		showMessageDialog(parentComponent, message, title, messageType, null,
				iconImages);
	}

	public static void showMessageDialog(Component parentComponent,
			Object message, String title, int messageType, Icon icon,
			List<? extends Image> iconImages) {
		showOptionDialog(parentComponent, message, title,
				JOptionPane.DEFAULT_OPTION, messageType, icon, null, null,
				iconImages);
	}

	/**
	 * This is the shortest confirm overload: it takes the look-and-feel's default title from
	 * UIManager and offers Yes, No and Cancel. The next overloads add QUESTION_MESSAGE and then a
	 * null icon before reaching showOptionDialog.
	 */
	public static int showConfirmDialog(Component parentComponent,
			Object message, List<? extends Image> iconImages) {
		return showConfirmDialog(parentComponent, message, UIManager
				.getString("OptionPane.titleText"),
				JOptionPane.YES_NO_CANCEL_OPTION, iconImages);
	}

	public static int showConfirmDialog(Component parentComponent,
			Object message, String title, int optionType,
			List<? extends Image> iconImages) {
		return showConfirmDialog(parentComponent, message, title, optionType,
				JOptionPane.QUESTION_MESSAGE, iconImages);
	}

	public static int showConfirmDialog(Component parentComponent,
			Object message, String title, int optionType, int messageType,
			List<? extends Image> iconImages) {
		return showConfirmDialog(parentComponent, message, title, optionType,
				messageType, null, iconImages);
	}

	public static int showConfirmDialog(Component parentComponent,
			Object message, String title, int optionType, int messageType,
			Icon icon, List<? extends Image> iconImages) {
		return showOptionDialog(parentComponent, message, title, optionType,
				messageType, icon, null, null, iconImages);
	}

	/**
	 * Returns what JOptionPane returns. With options null, that is the chosen option constant,
	 * such as OK_OPTION (0), or CLOSED_OPTION (-1) when the window is closed.
	 */
	public static int showOptionDialog(Component parentComponent,
			Object message, String title, int optionType, int messageType,
			Icon icon, Object[] options, Object initialValue,
			List<? extends Image> iconImages) {
		Component internalParent = parentComponent;
		JFrame dummyParent = null;
		// A null or hidden parent is replaced by a borderless frame that is centred on screen,
		// titled like the dialog and given the icon images. It is made visible so the dialog has a
		// showing owner.
		if (parentComponent == null || !parentComponent.isVisible()) {
			dummyParent = new JFrame(title);
			dummyParent.setUndecorated(true);
			dummyParent.setLocationRelativeTo(null);
			dummyParent.setIconImages(iconImages);
			dummyParent.setVisible(true);
			internalParent = dummyParent;
		}

		// This call blocks until the user closes the modal dialog, so the temporary frame stays up
		// exactly as long as the dialog.
		int returnValue = JOptionPane.showOptionDialog(internalParent, message,
				title, optionType, messageType, icon, options, initialValue);

		if (dummyParent != null)
			dummyParent.dispose();

		return returnValue;
	}

	/**
	 * Returns a two-element array holding the user name and then the password, or null when the
	 * user cancels or closes the window. The password is copied out of its char array into a
	 * String.
	 */
	public static String[] showPasswordDialog(Component parent,
			List<? extends Image> iconImages) {
		// Create the login panel
		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new GridBagLayout());

		// User name message
		JLabel description = new JLabel(
				"Please provide user name and password");
		// Row 0 holds the prompt, spanning both columns. Rows 1 and 2 put each label in column 0
		// and its field in column 1, all with 5-pixel insets.
		passwordPanel.add(description, new GridBagConstraints(0, 0, 2, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		// User name label
		JLabel usernameLabel = new JLabel("User name: ");
		// User name field
		JTextField usernameField = new JTextField();
		passwordPanel.add(usernameLabel, new GridBagConstraints(0, 1, 1, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		passwordPanel.add(usernameField, new GridBagConstraints(1, 1, 1, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		// Password label
		JLabel passwordLabel = new JLabel("Password: ");
		// Password field
		JPasswordField passwordField = new JPasswordField(10);
		passwordPanel.add(passwordLabel, new GridBagConstraints(0, 2, 1, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		passwordPanel.add(passwordField, new GridBagConstraints(1, 2, 1, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		// Called before the dialog opens, because showOptionDialog does not return until the
		// dialog is closed.
		Utils.focusLater(usernameField);

		int status = JOptionPaneTB.showOptionDialog(parent, passwordPanel,
				"Login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null,
				null, iconImages);

		if (status == JOptionPane.OK_OPTION) // The user pressed on "OK"
			return new String[] { usernameField.getText(),
					new String(passwordField.getPassword()) };
		else
			return null; // The user canceled the login
	}

	/**
	 * Offers the items of options in a combo box and returns the selected item on OK, or null on
	 * cancel or close. An empty list also yields null from getSelectedItem, so callers cannot tell
	 * it apart from a cancel.
	 */
	public static Object showSelectionDialog(Component parent,
			List<?> options, String text, List<? extends Image> iconImages) {
		if (text == null)
			text = "Please choose from the following options:";
		
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new GridBagLayout());

		// Description message
		JLabel description = new JLabel(text);
		selectionPanel.add(description, new GridBagConstraints(0, 0, 1, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		// The list is copied into a Vector for this JComboBox constructor; a null list throws
		// here.
		JComboBox selection = new JComboBox(new Vector(options));
		selectionPanel.add(selection, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(10, 5, 15, 5), 0, 0));

		int status = JOptionPaneTB.showOptionDialog(parent, selectionPanel,
				"Please Choose", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null, iconImages);

		if (status == JOptionPane.OK_OPTION) // The user pressed on "OK"
			return selection.getSelectedItem();
		else
			return null; // The user canceled the selection
	}

	/**
	 * defaultValue prefills the field. Returns the field's text on OK, which may be empty, and
	 * null on cancel or close.
	 */
	public static String showInputDialog(Component parent, String title,
			String message, String defaultValue,
			List<? extends Image> iconImages) {
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new GridBagLayout());

		// Description message
		JLabel description = new JLabel(message);
		selectionPanel.add(description, new GridBagConstraints(0, 0, 1, 1, 1,
				1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		JTextField input = new JTextField(defaultValue);
		selectionPanel.add(input, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(10, 5, 15, 5), 0, 0));

		Utils.focusLater(input);

		int status = JOptionPaneTB.showOptionDialog(parent, selectionPanel,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE, null, null, null, iconImages);

		if (status == JOptionPane.OK_OPTION) // The user pressed on "OK"
			return input.getText();
		else
			return null; // The user canceled the input
	}
}
