package ch.bruker.jac.logic.monitoring;

import ch.bruker.jac.config.ByteArrayParameter;
import ch.bruker.jac.config.JacPublicDefinitions;

import java.util.Set;
import java.util.TreeSet;

/**
 * The XML that tells which parameters are monitored remotely. Blacklisted parameters must not be
 * in it: an XML naming one is refused.
 */
public class MonitoringXmlByteArrayParameter extends ByteArrayParameter {

	private static final long serialVersionUID = 1L;

	private final Set<String> blacklist = new TreeSet<String>();

	public MonitoringXmlByteArrayParameter() {
		super(new byte[0], ParameterStorageClass.NON_VOLATILE, ParameterAccessLevel.PAR_PROTECTED);
	}

	/**
	 * Excludes a parameter from remote monitoring.
	 */
	public synchronized void blacklist(String parameterName) {
		blacklist.add(parameterName);
	}

	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		String xml = new String(getValue());
		for (String name : blacklist) {
			if (xml.contains("\"" + name + "\"") || xml.contains(">" + name + "<")) {
				return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_OUT_OF_STATIC_RANGE;
			}
		}
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
}
