package ch.bruker.util.com;

/**
 * The devices on serial lines behind the BFB boards: the compressor of the CCA2 board.
 */
public enum ComDeviceEnum {
	COMPRESSOR_1
}
