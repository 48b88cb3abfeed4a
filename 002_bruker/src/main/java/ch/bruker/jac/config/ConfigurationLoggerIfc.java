package ch.bruker.jac.config;

/**
 * What the parameter logger needs of the configuration: to register its own parameter and to
 * find the parameters it reads.
 */
public interface ConfigurationLoggerIfc {

	void addParameter(String name, Parameter parameter);

	Parameter getParameter(String name);
}
