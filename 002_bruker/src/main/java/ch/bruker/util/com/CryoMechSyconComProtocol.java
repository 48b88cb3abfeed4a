package ch.bruker.util.com;

import ch.bruker.jac.config.FloatParameter;

/**
 * The Sycon multi-drop protocol (SMDP) of the Cryomech compressors, reading values of the
 * compressor's dictionary. A frame is STX (0x02), the address, the command (0x80 request, 0x89 an
 * answer), the data, two checksum characters (the sum of address, command and data modulo 256,
 * each half as 0x30 + nibble) and CR (0x0D). Data bytes 0x02, 0x0D and 0x07 go as 0x07 followed
 * by 0x30, 0x31 or 0x32. A read's data is 0x63, the value's 16 bit hash and its index; the answer
 * repeats them and adds the value as a 32 bit integer, most significant byte first. The hashes are
 * chosen here.
 */
public class CryoMechSyconComProtocol implements ComProtocol {

	public static final int STX = 0x02, CR = 0x0D, ESCAPE = 0x07, REQUEST = 0x80, ANSWER = 0x89, READ = 0x63;
	private static final float PSI_TO_BAR = 0.0689476f;

	public enum CryomechSMDPCommandEnum {
		/** compressor running, 0 or 1 */
		COMPR_ON(0x5F95, 0),
		/** temperatures in 0.1 degrees Celsius */
		INPUT_WATER_T(0x0D8F, 0),
		OUTPUT_WATER_T(0x0D8F, 1),
		HELIUM_T(0x0D8F, 2),
		OIL_T(0x0D8F, 3),
		/** pressures in 0.1 psia */
		HE_LOW_P_AVG(0xBB94, 0),
		HE_HIGH_P_AVG(0x7E90, 0),
		/** operating time in minutes */
		READ_OP_MINUTES(0x454C, 0),
		/** error code bits */
		ERROR_CODE_STATUS(0x65A4, 0);

		public final int hash;
		public final int index;
		public final ComCommandDirection direction = ComCommandDirection.READ;

		private CryomechSMDPCommandEnum(int hash, int index) {
			this.hash = hash;
			this.index = index;
		}
	}

	private final CompressorParameterHolderIfc parameters;

	public CryoMechSyconComProtocol(CompressorParameterHolderIfc parameters) {
		this.parameters = parameters;
	}

	public static int[] getCommand(CryomechSMDPCommandEnum command, int address) {
		return frame(new int[] { address, REQUEST, READ, command.hash >> 8, command.hash & 0xFF, command.index });
	}

	/**
	 * A frame of the body (address, command, data): escaped, with checksum, STX and CR.
	 */
	public static int[] frame(int[] body) {
		int sum = 0;
		int[] frame = new int[2 * body.length + 4];
		int length = 0;
		frame[length++] = STX;
		for (int value : body) {
			sum += value;
			if (value == STX || value == CR || value == ESCAPE) {
				frame[length++] = ESCAPE;
				frame[length++] = value == STX ? 0x30 : value == CR ? 0x31 : 0x32;
			} else {
				frame[length++] = value;
			}
		}
		frame[length++] = 0x30 + ((sum >> 4) & 0x0F);
		frame[length++] = 0x30 + (sum & 0x0F);
		frame[length++] = CR;
		int[] result = new int[length];
		System.arraycopy(frame, 0, result, 0, length);
		return result;
	}

	/**
	 * @return the body (address, command, data) of a frame with a right checksum, null else
	 */
	public static int[] body(int[] frame) {
		int[] body = new int[frame.length];
		int length = 0;
		for (int i = 1; i < frame.length - 3; i++) {
			if (frame[i] == ESCAPE) {
				i++;
				body[length++] = frame[i] == 0x30 ? STX : frame[i] == 0x31 ? CR : ESCAPE;
			} else {
				body[length++] = frame[i];
			}
		}
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += body[i];
		}
		if (frame[0] != STX || frame[frame.length - 3] != 0x30 + ((sum >> 4) & 0x0F) || frame[frame.length - 2] != 0x30 + (sum & 0x0F)) {
			return null;
		}
		int[] result = new int[length];
		System.arraycopy(body, 0, result, 0, length);
		return result;
	}

	@Override
	public int messageComplete(int[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			if (buffer[i] == CR) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * The answer must come from the command's address and carry its hash and index.
	 */
	@Override
	public boolean handleMessageReceived(ComCommandDirected command, int[] answer, ComDeviceEnum device) {
		int[] request = body(command.command);
		int[] body = body(answer);
		if (body == null || body.length != 10 || body[0] != request[0] || body[1] != ANSWER || body[2] != READ
				|| body[3] != request[3] || body[4] != request[4] || body[5] != request[5]) {
			return false;
		}
		int value = (body[6] << 24) | (body[7] << 16) | (body[8] << 8) | body[9];
		int hash = (body[3] << 8) | body[4];
		for (CryomechSMDPCommandEnum read : CryomechSMDPCommandEnum.values()) {
			if (read.hash == hash && read.index == body[5]) {
				store(read, value);
				return true;
			}
		}
		return false;
	}

	private void store(CryomechSMDPCommandEnum read, int value) {
		switch (read) {
			case COMPR_ON: parameters.getCompressorOnStateDigParamerter().setValue(value != 0); break;
			case INPUT_WATER_T: setCelsius(parameters.getWaterInputTemperatureParamerter(), value); break;
			case OUTPUT_WATER_T: setCelsius(parameters.getWaterOutputTemperatureParamerter(), value); break;
			case HELIUM_T: setCelsius(parameters.getHeTemperatureParamerter(), value); break;
			case OIL_T: setCelsius(parameters.getOilTemperatureParamerter(), value); break;
			case HE_LOW_P_AVG: parameters.getReturnLowPressureParamerter().setValue(value / 10f * PSI_TO_BAR); break;
			case HE_HIGH_P_AVG: parameters.getSupplyHighPressureParamerter().setValue(value / 10f * PSI_TO_BAR); break;
			case READ_OP_MINUTES: parameters.getCompressorOpHoursParamerter().setValue(value / 60f); break;
			case ERROR_CODE_STATUS: parameters.getCompressorAlarmParamerter().setValue(value); break;
		}
	}

	private static void setCelsius(FloatParameter parameter, int tenths) {
		parameter.setValue(tenths / 10f + 273.15f);
	}
}
