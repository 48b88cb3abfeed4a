package ch.bruker.jac.config;

/**
 * A read-only text holding the history of another value, as many entries as historySize tells.
 */
public abstract class HistoryStringParameter extends SimpleStringParameter
{
	private static final long serialVersionUID = 1L;

	/** The number of entries kept, none if null. */
	protected Int32Parameter historySize = null;

	public HistoryStringParameter()
	{
		super("", ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_READ_ONLY);
	}

	/**
	 * Adds the current value to the history.
	 */
	public abstract void updateHistory();
}
