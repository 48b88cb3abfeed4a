/*
 * Drives one hardware LED through the states off, on and flashing. setState only records the
 * requested state. The cyclic updateLed call turns that state into a colour and sends it to the
 * hardware only when the colour object changes. In FLASH mode each call toggles between the on
 * colour and off, so one blink period takes two calls.
 */
package ch.bruker.jac.hmidriver;

import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNode;
import ch.bruker.util.BUtil;

import java.awt.Color;

public class HmiLed {

    public static enum HmiLedState {
        OFF, ON, FLASH
    };

    // Color of a switched-off LED
    private static final Color LED_OFF_COLOR = new Color(0, 0, 0);

    private Color ledOnColor;

    /**
     * The colour last applied, which updateLed compares against to toggle.
     */
    private Color ledColor;

    private int nr;

    private HmiLedState ledState;

    /**
     * Interface to hardware layer
     */
    private SpecificBfbHmiNode hardware;

    public HmiLed(final int ledNr) {
        super();
        this.nr = ledNr;
        ledColor = LED_OFF_COLOR;
        ledState = HmiLedState.OFF;
    }

    public synchronized void initialize(final SpecificBfbHmiNode hardware) {
        this.hardware = hardware;
        // Resets the colour without sending it, so the next update with ON pushes the on colour to
        // the new hardware.
        this.ledColor = LED_OFF_COLOR;
    }

    public synchronized void setOnColor(final Color defColor) {
        this.ledOnColor = defColor;
    }

    private void setColor(final Color ledColor) {
        // Compares references, not Color.equals, so an equal but different object is still sent.
        // With hardware null, only the local state changes.
        if (this.ledColor != ledColor) {
            this.ledColor = ledColor;
            if (hardware != null) {
                hardware.setLED(nr, ledColor.getRed(), ledColor.getGreen(), ledColor.getBlue());
            }
        }
    }

    public synchronized void setState(final HmiLedState ledState) {
        this.ledState = ledState;
    }

    /**
     * Needs to be called cyclically from outside, to handle blinking
     */
    public synchronized void updateLed() {
        switch (ledState) {
        case OFF:
            setColor(LED_OFF_COLOR);
            break;
        case ON:
            setColor(ledOnColor);
            break;
        case FLASH:
            // Example: the LED is on, so this call turns it off, and the next call turns it back
            // on.
            if (ledColor.equals(ledOnColor)) {
                setColor(LED_OFF_COLOR);
            } else {
                setColor(ledOnColor);
            }
            break;
        default:
            BUtil.print((new StringBuilder("HmiLed.updateLed(): Unknown led state: ")).append(ledState.name()).toString());
        }
    }
}
