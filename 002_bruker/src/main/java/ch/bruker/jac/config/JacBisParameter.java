package ch.bruker.jac.config;

/**
 * The BIS of the JAC itself (JAC_BIS).
 */
public class JacBisParameter extends BisParameter {
}
