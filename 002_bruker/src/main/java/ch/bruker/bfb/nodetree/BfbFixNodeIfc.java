package ch.bruker.bfb.nodetree;

/**
 * What the tree keeps per position across node instances: whether the firmware of the node at a
 * position has already been downloaded automatically.
 */
public interface BfbFixNodeIfc
{
	boolean firmwareAutomaticallyDownloaded(BfbTreePosition position);

	/**
	 * @return true if too many errors occurred at that position
	 */
	boolean notifyAutoFirmwareDownload(BfbTreePosition position, boolean autoDownload);
}
