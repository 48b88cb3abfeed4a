/*
 * Shows one read-only row: name, value, unit and optional "open"/"short" LED icons. Built from a
 * PropertyIdIfc, the panel fills itself from an InputStateIfc through update. Built from a plain
 * name and unit, prop is null, update does nothing, and callers push values through setValue. The
 * LEDs start grey; update turns them green, or red on an open or shorted sensor, and setValue sets
 * them grey again.
 */
package ch.bruker.debug.gui.util;

import ch.bruker.bfb.nodetree.node.cmuio.InputStateIfc;
import ch.bruker.bfb.nodetree.node.io.AbstractSensorValue;
import ch.bruker.bfb.nodetree.node.io.PropertyIdIfc;
import ch.bruker.util.swing.BLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class SensorValuePanel extends JPanel {
	private static final long serialVersionUID = -2367664271507377007L;
	private final PropertyIdIfc prop;
	private final BLabel value;
	private final BLabel	ledOpen;
	private final BLabel	ledShort;
	private final BLabel	name;
	
	/**
	 * create panel showing the value of a sensor property
	 * 
	 * @param prop property to show
	 */
	public SensorValuePanel(final PropertyIdIfc prop) {
		this.prop	= prop;	
		// "-1.0" is only the placeholder text shown until update or setValue supplies a value.
		value		 = new BLabel("-1.0", 100);
		ledOpen		 = new BLabel("", 20);
		ledShort	 = new BLabel("", 20);
		name 		 = new BLabel("", 160);
		
		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill 			= GridBagConstraints.HORIZONTAL;
		constraints.insets 			= new Insets(0,0,0,0);
		constraints.anchor 			= GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		name.setText(prop.getName());
		add(name, constraints);

		constraints.gridx = 1;
		add(value, constraints);
		constraints.gridx = 2;
		add(new BLabel(prop.getUnit(), 40), constraints);
		constraints.gridx = 3;
		add(ledOpen, constraints);
		ledOpen.setToolTipText("open");
		constraints.gridx = 4;
		add(ledShort, constraints);
		ledShort.setToolTipText("short");
		
		// Grey means no state has been read yet; update replaces it with green or red.
		ledOpen.setIcon(Led.greyLed);
		ledShort.setIcon(Led.greyLed);
	}
	
	/**
	 * create panel showing a value with name and unit, without leds
	 * 
	 * @param aName name to show
	 * @param aUnit unit to show
	 */
	public SensorValuePanel(final String aName, final String aUnit) {
		// Delegates with showLeds false, so the LED labels are created but never added to the
		// panel.
		this(aName, aUnit, false);		
	}

	public SensorValuePanel(final String aName, final String aUnit, final boolean showLeds) {
		// A null prop marks the name/unit variant; update checks it and skips all work.
		prop	= null;	
		value			= new BLabel("-1.0", 100);
		ledOpen			= new BLabel("", 20);
		ledShort		= new BLabel("", 20);
		name			= new BLabel("", 160);
		
		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill 			= GridBagConstraints.HORIZONTAL;
		constraints.insets 			= new Insets(0,0,0,0);
		constraints.anchor 			= GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 0;	
		add(name, constraints);
		// This is the setName overridden below, so aName becomes the text of the name label rather
		// than only the Swing component name.
		setName(aName);
		constraints.gridx = 1;
		add(value, constraints);
		constraints.gridx = 2;
		add(new BLabel(aUnit, 40), constraints);
		
		// Columns 3 and 4 stay empty when showLeds is false, so the row is narrower than the LED
		// variant.
		constraints.gridx = 3;
		if (showLeds) {
			add(ledOpen, constraints);
			ledOpen.setToolTipText("open");
			constraints.gridx = 4;
			add(ledShort, constraints);
			ledShort.setToolTipText("short");
			
			ledOpen.setIcon(Led.greyLed);
			ledShort.setIcon(Led.greyLed);
		}
	}
	
	/**
	 * Needs prop to be set; the state must hold an AbstractSensorValue under that property, or the
	 * cast fails.
	 */
	public void update(final InputStateIfc state) {
		if (prop != null) {
			AbstractSensorValue val = (AbstractSensorValue)state.get(prop);
			value.setText(val.toString());
			
			// update leds
			ledOpen.setIcon(Led.greenLed);
			ledShort.setIcon(Led.greenLed);
			if (val.isOpen()) {
				ledOpen.setIcon(Led.redLed);
			}
			if (val.isShorted()) {
				ledShort.setIcon(Led.redLed);
			} 
		}
	}
	
	/**
	 * Shows o.toString(), so o must not be null; the LEDs go grey because a pushed value has no
	 * open/short state.
	 */
	public void setValue(final Object o) {
		value.setText(o.toString());
		ledOpen.setIcon(Led.greyLed);
		ledShort.setIcon(Led.greyLed);
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(final String name) {
		this.name.setText(name);
	}
	

}
