package ch.bruker.bfb.nodetree;

/**
 * Told by the node tree manager when a BFB firmware download has been run on a node.
 */
public interface BfbFirmwareDowloadListenerIfc
{
	void onBfbFirmwareDownload();
}
