package ch.bruker.bfb.nodetree.node.cmuio;

/**
 * The LEDs of the CMU IO board, in the order of CmuIoLedCommand's message.
 */
public enum CmuIoLedId {
	CMU_JUMBO_LED("Jumbo LED"),
	CMU_MICS_LED("MICS LED"),
	CMU_COMPRESSOR_LED("Compressor LED");

	private final String name;

	private CmuIoLedId(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
