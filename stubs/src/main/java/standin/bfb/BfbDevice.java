/*
 * Stand-in for a BFB device (a board on the JAC's field bus), which cannot be had here. It sits on
 * the device end of a pseudo-terminal whose other end the JAC opens as its serial port (made with
 * socat, see the README), speaks the BFB frame format and answers what the JAC asks a node it
 * finds: firmware version, maximum baud rate, 24 V current, device type, BIS and the watchdog time.
 * While its automatic scan runs (commands 4 and 5) it sends the measurement telegram (id 40) every
 * 500 ms with the values of the --telegram file; a message without data whose id is given with
 * --answer is answered under that id with the values of its file. Both files are read again each
 * time, so a user can edit them while it runs: one value per line, "float V", "int V", "short V"
 * or "byte V", least significant byte first on the bus; '#' starts a comment. Other messages are
 * acknowledged. It prints what it receives, and "watchdog expired" when a watchdog was set and
 * nothing arrived in its time.
 *
 *   java -cp <jar> standin.bfb.BfbDevice DEVICE_END [--type N] [--firmware YYMMDD]
 *        [--baud ORDINAL] [--current MA_DIV_10] [--bis-name NAME] [--telegram FILE]
 *        [--answer ID FILE]...
 */
package standin.bfb;

import ch.bruker.util.Bis;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BfbDevice {

	/** message ids of the BFB dialogue */
	static final int COMMAND = 131, BIS = 0, TYPE = 1, FIRMWARE = 2, BAUD = 3, CURRENT = 4, WATCHDOG = 32,
			TELEGRAM = 40;
	/** commands in a COMMAND message */
	static final int GET_TYPE = 1, GET_FIRMWARE = 2, GET_BIS = 3, START_AUTOSCAN = 4, STOP_AUTOSCAN = 5, GET_BAUD = 6,
			GET_CURRENT = 9;

	int type = 24;
	String firmware = "200101";
	int baud = 10;
	int current = 0;
	String bisName = "cmuio";
	String telegram = null;
	final Map<Integer, String> answers = new HashMap<Integer, String>();
	private volatile boolean autoscan = false;

	private volatile long watchdogMs = 0;
	private volatile long lastFrame = System.currentTimeMillis();

	private final InputStream in;
	private final OutputStream out;

	BfbDevice(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		BfbDevice device = new BfbDevice(new FileInputStream(args[0]), new FileOutputStream(args[0]));
		for (int i = 1; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--type": device.type = Integer.parseInt(args[i + 1]); break;
				case "--firmware": device.firmware = args[i + 1]; break;
				case "--baud": device.baud = Integer.parseInt(args[i + 1]); break;
				case "--current": device.current = Integer.parseInt(args[i + 1]); break;
				case "--bis-name": device.bisName = args[i + 1]; break;
				case "--telegram": device.telegram = args[i + 1]; break;
				case "--answer": device.answers.put(Integer.parseInt(args[i + 1]), args[++i + 1]); break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		device.startWatchdog();
		device.startTelegrams();
		device.run();
	}

	/** The BIS of a BFB board of this type, with its checksum. */
	String bis() {
		String text = "$Bis, 1, 200101, 150, bfb, 1#$Production, Z000" + type + ", 0001, A, 1, CH, 200101#"
				+ "$Name, " + bisName + "#$Type, 1.0, " + type + ", " + bisName + "#$EndBis,";
		byte[] bytes = Bis.updateChecksum(text.getBytes(StandardCharsets.ISO_8859_1));
		return new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1);
	}

	/** The values of a file as a message payload. */
	static byte[] values(String file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			if (words.length < 2) {
				continue;
			}
			long value;
			int length;
			switch (words[0]) {
				case "float": value = Float.floatToRawIntBits(Float.parseFloat(words[1])); length = 4; break;
				case "int": value = Long.decode(words[1]); length = 4; break;
				case "short": value = Long.decode(words[1]); length = 2; break;
				case "byte": value = Long.decode(words[1]); length = 1; break;
				default: throw new IOException(file + ": " + line);
			}
			for (int i = 0; i < length; i++) {
				bytes.write((int) (value >> (8 * i)));
			}
		}
		return bytes.toByteArray();
	}

	private void startTelegrams() {
		Thread telegrams = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
					if (autoscan && telegram != null) {
						send(TELEGRAM, values(telegram));
					}
				} catch (InterruptedException e) {
					return;
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}, "telegrams");
		telegrams.setDaemon(true);
		telegrams.start();
	}

	private void startWatchdog() {
		Thread watchdog = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				if (watchdogMs > 0 && System.currentTimeMillis() - lastFrame > watchdogMs) {
					System.out.println("watchdog expired");
					watchdogMs = 0;
				}
			}
		}, "watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
	}

	void run() throws IOException {
		while (true) {
			int length = in.read();
			if (length < 0) {
				return;
			}
			int[] frame = new int[length + 2];
			frame[0] = length;
			for (int i = 1; i < frame.length; i++) {
				frame[i] = in.read();
				if (frame[i] < 0) {
					return;
				}
			}
			lastFrame = System.currentTimeMillis();
			int sum = 0;
			for (int i = 0; i < frame.length - 1; i++) {
				sum += frame[i];
			}
			if (sum % 256 != frame[frame.length - 1]) {
				System.out.println("checksum error");
				continue;
			}
			if (length == 0) {
				System.out.println("ping");
				continue;
			}
			handle(frame[1], java.util.Arrays.copyOfRange(frame, 2, frame.length - 1));
		}
	}

	private void handle(int id, int[] payload) throws IOException {
		System.out.println("received id " + id + " " + Arrays.toString(payload));
		if (id == COMMAND && payload.length == 1) {
			switch (payload[0]) {
				case START_AUTOSCAN: autoscan = true; break;
				case STOP_AUTOSCAN: autoscan = false; break;
				case GET_FIRMWARE: send(FIRMWARE, firmware.getBytes(StandardCharsets.ISO_8859_1)); return;
				case GET_TYPE: send(TYPE, new byte[] { (byte) type }); return;
				case GET_BAUD: send(BAUD, new byte[] { (byte) baud }); return;
				case GET_CURRENT: send(CURRENT, new byte[] { (byte) current }); return;
				case GET_BIS: send(BIS, bis().getBytes(StandardCharsets.ISO_8859_1)); return;
				default: break;
			}
		} else if (id == WATCHDOG && payload.length == 1) {
			watchdogMs = payload[0] * 100L;
			System.out.println("watchdog set to " + watchdogMs + " ms");
			send(WATCHDOG, new byte[] { (byte) payload[0] });
			return;
		} else if (answers.containsKey(id) && payload.length == 0) {
			send(id, values(answers.get(id)));
			return;
		}
		send(-1, null);
	}

	/** Sends a frame, or an acknowledge (empty frame) for id -1. */
	synchronized void send(int id, byte[] payload) throws IOException {
		if (id < 0) {
			out.write(new byte[] { 0, 0 });
		} else {
			byte[] frame = new byte[payload.length + 3];
			frame[0] = (byte) (payload.length + 1);
			frame[1] = (byte) id;
			System.arraycopy(payload, 0, frame, 2, payload.length);
			int sum = 0;
			for (int i = 0; i < frame.length - 1; i++) {
				sum += frame[i] & 0xFF;
			}
			frame[frame.length - 1] = (byte) sum;
			out.write(frame);
		}
		out.flush();
	}
}
