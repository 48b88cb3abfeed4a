package ch.bruker.util.com;

/**
 * Whether a command reads a value from the device or writes one to it.
 */
public enum ComCommandDirection {
	READ, WRITE
}
