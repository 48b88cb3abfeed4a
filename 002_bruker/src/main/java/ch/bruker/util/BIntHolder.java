package ch.bruker.util;

/**
 * A mutable int, for methods that hand a count back to their caller.
 */
public class BIntHolder {
    public int value;
}
