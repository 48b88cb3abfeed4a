/*
 * Stand-in for the compressor on the RS232 port of a CCA2 board, which cannot be had here. It sits
 * on a serial device (one end of a socat pseudo-terminal pair; the CCA2 stand-in has the other end
 * as its --rs232 device) and answers the requests of both serial protocols the CMU-CF speaks, with
 * the values of a file that it reads again for each answer, so a user can edit it while it runs:
 *   Sumitomo: "$CODE" + CRC + CR is answered "$CODE,<value>," + CRC + CR, the value being the
 *             file's line "CODE=<value>" (e.g. TEA=20.5,25.0,18.0,0);
 *   Cryomech SMDP: a read of hash H, index I at its --address is answered with the file's line
 *             "H.I=<integer>" (hash in hex, e.g. 0D8F.2=350).
 * It prints each request it answers.
 *
 *   java -cp <jar> standin.compressor.Compressor DEVICE VALUES_FILE [--address N]
 */
package standin.compressor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Compressor {

	static final int STX = 0x02, CR = 0x0D, ESCAPE = 0x07, ANSWER = 0x89;

	public static void main(String[] args) throws Exception {
		String values = args[1];
		int address = args.length > 3 && args[2].equals("--address") ? Integer.parseInt(args[3]) : 16;
		InputStream in = new FileInputStream(args[0]);
		OutputStream out = new FileOutputStream(args[0]);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		int value;
		while ((value = in.read()) >= 0) {
			request.write(value);
			if (value == CR) {
				byte[] bytes = request.toByteArray();
				request.reset();
				byte[] answer = bytes[0] == '$' ? sumitomo(new String(bytes, StandardCharsets.ISO_8859_1).trim(), values)
						: smdp(bytes, address, values);
				if (answer != null) {
					out.write(answer);
					out.flush();
				}
			}
		}
	}

	/** the value of a key in the values file, null if it has none */
	static String value(String file, String key) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (line.startsWith(key + "=")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		return null;
	}

	static String crc16(String text) {
		int crc = 0xFFFF;
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return String.format("%04X", crc);
	}

	static byte[] sumitomo(String request, String file) throws IOException {
		String code = request.substring(1, 4);
		System.out.println("sumitomo " + code);
		String value = value(file, code);
		if (!crc16(request.substring(0, 4)).equals(request.substring(4)) || value == null) {
			return null;
		}
		String answer = "$" + code + "," + value + ",";
		return (answer + crc16(answer) + "\r").getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] smdp(byte[] frame, int address, String file) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 1; i < frame.length - 3; i++) {
			int b = frame[i] & 0xFF;
			body.write(b == ESCAPE ? new int[] { STX, CR, ESCAPE }[(frame[++i] & 0xFF) - 0x30] : b);
		}
		byte[] request = body.toByteArray();
		if ((frame[0] & 0xFF) != STX || request.length != 6 || (request[0] & 0xFF) != address) {
			return null;
		}
		String key = String.format("%02X%02X.%d", request[3] & 0xFF, request[4] & 0xFF, request[5] & 0xFF);
		System.out.println("smdp " + key);
		String value = value(file, key);
		if (value == null) {
			return null;
		}
		int v = Integer.parseInt(value);
		int[] answer = { address, ANSWER, request[2] & 0xFF, request[3] & 0xFF, request[4] & 0xFF, request[5] & 0xFF, v >>> 24,
				(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		int sum = 0;
		for (int b : answer) {
			sum += b;
			if (b == STX || b == CR || b == ESCAPE) {
				out.write(ESCAPE);
				out.write(b == STX ? 0x30 : b == CR ? 0x31 : 0x32);
			} else {
				out.write(b);
			}
		}
		out.write(0x30 + ((sum >> 4) & 0x0F));
		out.write(0x30 + (sum & 0x0F));
		out.write(CR);
		return out.toByteArray();
	}
}
