package ch.bruker.jac.config;

/**
 * The precision with which a float parameter is written to the data log.
 */
public enum FloatPrecision {
	/** the full precision of a 32 bit float */
	SINGLE
}
