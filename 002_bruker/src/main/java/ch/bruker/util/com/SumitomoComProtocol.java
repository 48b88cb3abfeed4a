package ch.bruker.util.com;

/**
 * The RS232 protocol of the Sumitomo compressors: ASCII commands "$" + code + CRC + CR, answers
 * "$" + code + "," + values separated by "," + "," + CRC + CR. The CRC is the CRC-16 (polynomial
 * 0xA001, start 0xFFFF) of everything before it, as four upper case hex digits.
 */
public class SumitomoComProtocol {

	public enum SumitomoCommandEnum {
		/** temperatures in degrees Celsius: helium discharge, water out, water in, reserve */
		READ_ALL_TEMP("TEA"),
		/** pressures in psig: return, reserve */
		READ_ALL_PRESS("PRA"),
		/** status word, 4 hex digits: bit 0 on, bits 1..7 alarms, bit 8 solenoid, bits 9..11 state */
		READ_STATUS("STA"),
		/** firmware version and operating hours */
		READ_FW_OPH("ID1");

		public final String code;
		public final ComCommandDirection direction = ComCommandDirection.READ;

		private SumitomoCommandEnum(String code) {
			this.code = code;
		}
	}

	public static int[] getCommand(SumitomoCommandEnum command) {
		String text = "$" + command.code;
		return toInts(text + crc(text) + "\r");
	}

	static String crc(String text) {
		int crc = 0xFFFF;
		for (char c : text.toCharArray()) {
			crc ^= c & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return String.format("%04X", crc);
	}

	static int[] toInts(String text) {
		int[] values = new int[text.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = text.charAt(i) & 0xFF;
		}
		return values;
	}

	static String toText(int[] values, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append((char) values[i]);
		}
		return text.toString();
	}
}
