package ch.bruker.jac.config;

/**
 * The GMT time that the MICS writes regularly; tells whether it was written since the last asking.
 */
public class MicsRealTimeGmtParameter extends RealTimeGmtParameter
{
	private boolean written = false;

	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects()
	{
		JacPublicDefinitions.ConfigurationError status = super.updateRelatedObjects();
		if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
			written = true;
		}
		return status;
	}

	/**
	 * @return true if a valid time was written since the last call
	 */
	public synchronized boolean wasWritten()
	{
		boolean wasWritten = written;
		written = false;
		return wasWritten;
	}
}
