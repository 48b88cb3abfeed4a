package ch.bruker.jac.config;

/**
 * The PICS of the JAC, a read-only text.
 */
public class PicsParameter extends SimpleStringParameter {

	public PicsParameter(ParameterStorageClass storageClass)
	{
		super("", storageClass, ParameterAccessLevel.PAR_READ_ONLY);
	}
}
