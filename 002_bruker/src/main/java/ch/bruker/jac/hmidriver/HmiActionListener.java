package ch.bruker.jac.hmidriver;

/**
 * Told when its button is clicked on the HMI display.
 */
public interface HmiActionListener {
    void actionPerformed();
}
