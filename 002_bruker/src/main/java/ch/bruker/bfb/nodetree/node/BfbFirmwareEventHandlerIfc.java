package ch.bruker.bfb.nodetree.node;

import java.io.Serializable;

/**
 * Gets the progress of a node's firmware download.
 */
public interface BfbFirmwareEventHandlerIfc extends Serializable
{
	/**
	 * @param state the new download state
	 * @param progress the sent fraction of the image, 0..1
	 * @param errorReason the reason if state is ERROR, else null
	 */
	void firmwareStateChanged(DownloadState state, float progress, String errorReason);
}
