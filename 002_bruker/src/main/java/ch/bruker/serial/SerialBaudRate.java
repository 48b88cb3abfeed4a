package ch.bruker.serial;

/**
 * The baud rate of a serial line behind a BFB board (the CCA2's RS232 tunnel).
 */
public interface SerialBaudRate
{
	/**
	 * @return the rate's value on the BFB (the ordinal of BfbUtil.BfbBaudRate)
	 */
	int getBfbValue();
}
