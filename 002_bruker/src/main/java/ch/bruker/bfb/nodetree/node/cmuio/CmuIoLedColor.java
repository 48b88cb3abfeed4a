package ch.bruker.bfb.nodetree.node.cmuio;

/**
 * The colours of the CMU IO board's LEDs; the value is the one sent to the board.
 */
public enum CmuIoLedColor {
	LED_OFF(0, "off"),
	LED_RED(1, "red"),
	LED_GREEN(2, "green"),
	LED_YELLOW(3, "yellow");

	private final int value;
	private final String text;

	private CmuIoLedColor(int value, String text) {
		this.value = value;
		this.text = text;
	}

	public int getValue() {
		return value;
	}

	public String getText() {
		return text;
	}
}
