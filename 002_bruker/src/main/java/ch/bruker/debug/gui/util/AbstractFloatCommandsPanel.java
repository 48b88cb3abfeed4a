/*
 * Lays out one row that edits a single float property: name label, text field, unit label and two
 * empty spacer cells. The field starts with the value read from the command interface. Pressing
 * Enter in it calls the subclass hooks: hardwareAvailable decides whether the value may be sent,
 * and sendChange sends the parsed float. Every rejected edit puts the command's current value back
 * in the field.
 */
package ch.bruker.debug.gui.util;

import ch.bruker.bfb.nodetree.node.io.FloatCommandsIfc;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;
import ch.bruker.util.swing.BLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class AbstractFloatCommandsPanel extends JPanel {
	private static final long serialVersionUID = -895436199283242119L;
	public final PropertyIdIfc prop;
	public final JTextField value;
	protected final FloatCommandsIfc command;
	
	/**
	 * create panel for editing a float property
	 * 
	 * @param prop property to control
	 * @param command reference to the command interface
	 */
	public AbstractFloatCommandsPanel(final PropertyIdIfc prop, final FloatCommandsIfc command) {
		this.command = command;
		this.prop = prop;
		
		value = new JTextField(10);		
		value.setText(command.getFloatPropetryAsString(prop));
		
		// Runs when the user presses Enter in the field; the method is synchronized on the
		// listener object, so two edits are never handled at the same time.
		value.addActionListener(new ActionListener() {
			public synchronized void actionPerformed(ActionEvent e) {
				if (hardwareAvailable()) {
					try {
						String val				= value.getText();
						float f 					= Float.parseFloat(val);
						sendChange(f);					
					} catch (Exception ex) {
						// This catch covers a text that is not a float (for example "1,5") and any
						// exception thrown from sendChange, so the field never keeps a value that
						// was not sent.
						setLastValue();
					}
				} else {
					setLastValue();
				}
			}
		});
		
		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill 			= GridBagConstraints.HORIZONTAL;
		constraints.insets 			= new Insets(0,0,0,0);
		constraints.anchor 			= GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		add(new BLabel(prop.getName(), 160), constraints);

		constraints.gridx = 1;
		add(value, constraints);
		constraints.gridx = 2;
		add(new BLabel(prop.getUnit(), 40), constraints);
		constraints.gridx = 3;
		// The two empty 20-wide cells match the widths of the open/short LED columns in
		// SensorValuePanel, so rows of both panels line up.
		add(new BLabel("", 20), constraints);
		constraints.gridx = 4;
		add(new BLabel("", 20), constraints);
	}
	
	public abstract boolean hardwareAvailable();
	
	public abstract void sendChange(float newValue);
	
	/**
	 * Reads the value again from the command interface instead of caching it, so the field shows
	 * whatever the property holds at that moment.
	 */
	private void setLastValue() {
		value.setText(command.getFloatPropetryAsString(prop));
	}
}
