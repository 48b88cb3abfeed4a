package ch.bruker.jac.config;

/**
 * The JAC definitions that only the controller itself uses, beside those it shares with its
 * clients in {@link JacPublicDefinitions}.
 */
public interface JacDefinitions extends JacPublicDefinitions {
}
