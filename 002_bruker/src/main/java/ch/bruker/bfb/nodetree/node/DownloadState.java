package ch.bruker.bfb.nodetree.node;

/**
 * The steps of a BFB firmware download, as reported to BfbFirmwareEventHandlerIfc.
 */
public enum DownloadState
{
	HEX_IMAGE_IMPORTED,
	PREPARING,
	DOWNLOADING,
	DONE,
	ERROR
}
