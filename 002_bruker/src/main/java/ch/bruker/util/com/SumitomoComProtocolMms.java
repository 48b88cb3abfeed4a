/*
 * Parses Sumitomo compressor answers. messageComplete cuts the received bytes at the first CR, and
 * handleMessageReceived checks the answer against the request, splits out its values and writes
 * them into the holder's parameters, converting Celsius to kelvin and psi to bar.
 */
package ch.bruker.util.com;

import ch.bruker.jac.config.FloatParameter;

/**
 * The answers of a Sumitomo compressor, written into the compressor parameters (temperatures in
 * K, pressures in bar).
 */
public class SumitomoComProtocolMms extends SumitomoComProtocol implements ComProtocol {

	private static final float PSI_TO_BAR = 0.0689476f;
	private final CompressorParameterHolderIfc parameters;

	public SumitomoComProtocolMms(CompressorParameterHolderIfc parameters) {
		this.parameters = parameters;
	}

	@Override
	public int messageComplete(int[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			if (buffer[i] == '\r') {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * The answer must carry the command's code and a right CRC.
	 */
	@Override
	public boolean handleMessageReceived(ComCommandDirected command, int[] answer, ComDeviceEnum device) {
		// trim drops the trailing CR, so the CRC is the last four characters.
		String text = toText(answer, answer.length).trim();
		// The request's first four characters are "$" plus the three-letter code, e.g. "$TEA".
		String code = toText(command.command, 4);
		int crcStart = text.length() - 4;
		if (!text.startsWith(code + ",") || !crc(text.substring(0, crcStart)).equals(text.substring(crcStart))) {
			return false;
		}
		// The values lie after "$XXX," and before the comma ahead of the CRC; e.g. "$PRA,80,0,"
		// plus CRC gives "80" and "0".
		String[] values = text.substring(5, crcStart - 1).split(",");
		switch (code.substring(1)) {
			case "TEA":
				setCelsius(parameters.getHeTemperatureParamerter(), values[0]);
				setCelsius(parameters.getWaterOutputTemperatureParamerter(), values[1]);
				setCelsius(parameters.getWaterInputTemperatureParamerter(), values[2]);
				setCelsius(parameters.getReserveTemperatureParamerter(), values[3]);
				return true;
			case "PRA":
				// e.g. 80 psi * 0.0689476 = 5.516 bar.
				parameters.getReturnLowPressureParamerter().setValue(Float.parseFloat(values[0]) * PSI_TO_BAR);
				// The holder returns null for values it does not keep.
				if (parameters.getReservePressureParamerter() != null) {
					parameters.getReservePressureParamerter().setValue(Float.parseFloat(values[1]) * PSI_TO_BAR);
				}
				return true;
			case "STA":
				// e.g. 0x0103 gives on true, alarms (0x103 >> 1) & 0x7F = 1, solenoid true, state
				// 0.
				int status = Integer.parseInt(values[0], 16);
				parameters.getCompressorOnStateDigParamerter().setValue((status & 1) != 0);
				parameters.getCompressorAlarmParamerter().setValue((status >> 1) & 0x7F);
				parameters.getCompressorSolenoidOnParamerter().setValue((status & 0x100) != 0);
				parameters.getCompressorStateDigParamerter().setValue((status >> 9) & 7);
				return true;
			case "ID1":
				parameters.getCompressorFwVersionParamerter().setValue(values[0]);
				parameters.getCompressorOpHoursParamerter().setValue(Float.parseFloat(values[1]));
				return true;
			default:
				return false;
		}
	}

	private static void setCelsius(FloatParameter parameter, String value) {
		// Skips temperatures the holder does not keep (null).
		if (parameter != null) {
			// e.g. "20.5" becomes 293.65 K.
			parameter.setValue(Float.parseFloat(value) + 273.15f);
		}
	}
}
