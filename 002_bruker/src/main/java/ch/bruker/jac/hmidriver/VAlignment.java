package ch.bruker.jac.hmidriver;

/**
 * Horizontal placement of a text in its component.
 */
public enum VAlignment {
    LEFT, CENTER, RIGHT
}
