/*
 * Stand-in for the boards on the JAC's BFB field bus, which cannot be had here. It sits on the
 * device end of a pseudo-terminal whose other end the JAC opens as its serial port (made with
 * socat, see the README), speaks the BFB frame format and plays one board, or a tree of boards
 * behind hubs (types 22 and 23 are hubs with four ports; frames for a board behind a hub come
 * after a routing frame, id 16, and its answers go back the same way). Each board answers what the
 * JAC asks a node it finds: firmware version, maximum baud rate, 24 V current, device type, BIS,
 * the watchdog time (root) and the clock calibration (type 23); a hub answers its info and status
 * and switches its ports as the JAC writes them. While its automatic scan runs (commands 4 and 5)
 * a board sends the measurement telegram (id 40) every 500 ms with the values of its --telegram
 * file; an HMI board (type 21) sends its heartbeat (id 62). A message without data reads the
 * values of the --answer file given for its id, or else the data last written to that id. A BIS
 * written in blocks (id 254) becomes the board's BIS; firmware blocks (id 253) are counted. Bytes
 * for the RS232 port of a CCA2 (id 49) go to the --rs232 device, and what that device sends comes
 * back as id 49. The files are read again each time, so a user can edit them while it runs: one
 * value per line, "float V", "int V", "short V" or "byte V", least significant byte first on the
 * bus; '#' starts a comment. Other messages are acknowledged. A line "ID BYTE..." on standard input
 * sends that frame from the root board, "@PATH ID BYTE..." from the board at PATH (e.g. an HMI
 * button press). It prints what it receives, and "watchdog expired" when a watchdog was set and
 * nothing arrived in its time; the boards then stop their telegrams and the hubs switch their ports off.
 *
 *   java -cp <jar> standin.bfb.BfbDevice DEVICE_END BOARD [--port PATH BOARD]...
 *   BOARD: [--type N] [--firmware YYMMDD] [--baud ORDINAL] [--current MA_DIV_10] [--bis-name NAME]
 *          [--telegram FILE] [--answer ID FILE]... [--rs232 DEVICE]
 *   PATH:  the hub ports from the root board, e.g. 0 or 0/2
 */
package standin.bfb;

import ch.bruker.util.Bis;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BfbDevice {

	/** message ids of the BFB dialogue */
	static final int COMMAND = 131, BIS = 0, TYPE = 1, FIRMWARE = 2, BAUD = 3, CURRENT = 4, WATCHDOG = 32,
			TELEGRAM = 40, ROUTING = 16, ROUTED_ACK = 18, HUB_STATUS = 20, HUB_INFO = 21, HUB_OPERATION = 22,
			DCO_DIAGNOSTICS = 34, RS232 = 49, HMI_HEARTBEAT = 62, FIRMWARE_BLOCK = 253, BIS_BLOCK = 254;
	/** commands in a COMMAND message */
	static final int GET_TYPE = 1, GET_FIRMWARE = 2, GET_BIS = 3, START_AUTOSCAN = 4, STOP_AUTOSCAN = 5, GET_BAUD = 6,
			GET_CURRENT = 9, GET_DCO_DIAGNOSTICS = 34;

	/** One board; position is its routing byte, -1 for the root. */
	class Board {
		int type = 24;
		String firmware = "200101";
		int baud = 10;
		int current = 0;
		String bisName = null;
		String telegram = null;
		String rs232 = null;
		final Map<Integer, String> answers = new HashMap<Integer, String>();
		final Map<Integer, byte[]> written = new HashMap<Integer, byte[]>();
		final Board[] ports = new Board[4];
		final String path;
		final int position;
		private volatile boolean autoscan = false;
		private volatile boolean identified = false;
		private int ports5V = 0;
		private OutputStream rs232Out;
		private final ByteArrayOutputStream bisBlocks = new ByteArrayOutputStream();
		private String writtenBis = null;
		private int firmwareBytes = 0;

		Board(String path, int position) {
			this.path = path;
			this.position = position;
		}

		boolean isHub() {
			return type == 22 || type == 23;
		}

		String name() {
			if (bisName != null) {
				return bisName;
			}
			switch (type) {
				case 16: return "ln2sensor";
				case 20: return "pcuio";
				case 21: return "hmi";
				case 22: return "jacusb";
				case 23: return "jachub";
				case 25: return "cmucca";
				case 26: return "cmucca2";
				default: return "cmuio";
			}
		}

		/** The BIS of a BFB board of this type, with its checksum. */
		String bis() {
			if (writtenBis != null) {
				return writtenBis;
			}
			String text = "$Bis, 1, 200101, 150, bfb, 1#$Production, Z000" + type + ", 0001, A, 1, CH, 200101#"
					+ "$Name, " + name() + "#$Type, 1.0, " + type + ", " + name() + "#" + (isHub() ? "$Hub, 4#" : "")
					+ "$EndBis,";
			byte[] bytes = Bis.updateChecksum(text.getBytes(StandardCharsets.ISO_8859_1));
			return new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1);
		}

		/** hub status: byte 0 ports connected (bits 0..3) and with 5V (bits 4..7), no overcurrent or power failure */
		byte[] hubStatus() {
			int connected = 0;
			for (int i = 0; i < 4; i++) {
				connected |= ports[i] != null ? 1 << i : 0;
			}
			return new byte[] { (byte) (connected | ports5V << 4), 0, 0 };
		}

		void handle(int id, int[] payload) throws IOException {
			System.out.println((position < 0 ? "" : path + ": ") + "received id " + id + " " + Arrays.toString(payload));
			if (id == COMMAND && payload.length == 1) {
				switch (payload[0]) {
					case START_AUTOSCAN: autoscan = true; break;
					case STOP_AUTOSCAN: autoscan = false; break;
					case GET_FIRMWARE: send(this, FIRMWARE, firmware.getBytes(StandardCharsets.ISO_8859_1)); return;
					case GET_TYPE: send(this, TYPE, new byte[] { (byte) type }); return;
					case GET_BAUD: send(this, BAUD, new byte[] { (byte) baud }); return;
					case GET_CURRENT: send(this, CURRENT, new byte[] { (byte) current }); return;
					case GET_BIS: identified = true; send(this, BIS, bis().getBytes(StandardCharsets.ISO_8859_1)); return;
					case GET_DCO_DIAGNOSTICS: send(this, DCO_DIAGNOSTICS, new byte[] { 1 }); return;
					default: break;
				}
			} else if (id == WATCHDOG && payload.length == 1) {
				watchdogMs = payload[0] * 100L;
				System.out.println("watchdog set to " + watchdogMs + " ms");
				send(this, WATCHDOG, new byte[] { (byte) payload[0] });
				return;
			} else if (isHub() && id == HUB_INFO && payload.length == 0) {
				// 4 downlinks, 256 byte fifos, the board's baud rate on each, 1000 mA of its own, 500 mA per port
				send(this, HUB_INFO, new byte[] { 4, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, (byte) baud, (byte) baud,
						(byte) baud, (byte) baud, 100, 50, 50, 50, 50 });
				return;
			} else if (isHub() && id == HUB_STATUS && payload.length == 0) {
				send(this, HUB_STATUS, hubStatus());
				return;
			} else if (isHub() && id == HUB_OPERATION && payload.length > 0) {
				int before = ports5V;
				ports5V = payload[0] & 0x0F;
				acknowledge(this);
				if (ports5V != before) {
					send(this, HUB_STATUS, hubStatus());
				}
				return;
			} else if (id == BIS_BLOCK && payload.length >= 2) {
				// blocks of up to 251 bytes behind the block number; a shorter one is the last
				if (payload[0] == 0 && payload[1] == 0) {
					bisBlocks.reset();
				}
				for (int i = 2; i < payload.length; i++) {
					bisBlocks.write(payload[i]);
				}
				if (payload.length < 253) {
					writtenBis = new String(bisBlocks.toByteArray(), StandardCharsets.ISO_8859_1).replace("\0", "");
					System.out.println("BIS written: " + writtenBis);
				}
			} else if (id == FIRMWARE_BLOCK && payload.length > 4) {
				firmwareBytes += payload.length - 4;
				System.out.println("firmware block at 0x" + Integer.toHexString(payload[0] | payload[1] << 8 | payload[2] << 16
						| payload[3] << 24) + ", " + firmwareBytes + " bytes loaded");
			} else if (id == RS232 && rs232Out != null) {
				for (int value : payload) {
					rs232Out.write(value);
				}
				rs232Out.flush();
			} else if (payload.length == 0 && (answers.containsKey(id) || written.containsKey(id))) {
				send(this, id, answers.containsKey(id) ? values(answers.get(id)) : written.get(id));
				return;
			} else if (payload.length > 0) {
				byte[] data = new byte[payload.length];
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) payload[i];
				}
				written.put(id, data);
			}
			acknowledge(this);
		}

		/** every 500 ms: the measurement telegram while the automatic scan runs, an HMI's heartbeat */
		void tick() throws IOException {
			if (autoscan && telegram != null) {
				send(this, TELEGRAM, values(telegram));
			}
			if (type == 21 && identified) {
				send(this, HMI_HEARTBEAT, new byte[0]);
			}
		}

		/** passes what the device on the RS232 port sends to the JAC */
		void startRs232() throws IOException {
			rs232Out = new FileOutputStream(rs232);
			InputStream rs232In = new FileInputStream(rs232);
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[200];
				try {
					int length;
					while ((length = rs232In.read(buffer)) > 0) {
						send(this, RS232, Arrays.copyOf(buffer, length));
					}
				} catch (IOException e) {
					System.out.println(e);
				}
			}, "rs232 " + path);
			reader.setDaemon(true);
			reader.start();
		}
	}

	private volatile long watchdogMs = 0;
	private volatile long lastFrame = System.currentTimeMillis();

	private final InputStream in;
	private final OutputStream out;
	final Board root = new Board("", -1);
	final List<Board> boards = new ArrayList<Board>(Arrays.asList(root));

	BfbDevice(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		BfbDevice device = new BfbDevice(new FileInputStream(args[0]), new FileOutputStream(args[0]));
		Board board = device.root;
		for (int i = 1; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": board = device.addBoard(args[i + 1]); break;
				case "--type": board.type = Integer.parseInt(args[i + 1]); break;
				case "--firmware": board.firmware = args[i + 1]; break;
				case "--baud": board.baud = Integer.parseInt(args[i + 1]); break;
				case "--current": board.current = Integer.parseInt(args[i + 1]); break;
				case "--bis-name": board.bisName = args[i + 1]; break;
				case "--telegram": board.telegram = args[i + 1]; break;
				case "--answer": board.answers.put(Integer.parseInt(args[i + 1]), args[++i + 1]); break;
				case "--rs232": board.rs232 = args[i + 1]; break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		for (Board b : device.boards) {
			if (b.rs232 != null) {
				b.startRs232();
			}
		}
		device.startWatchdog();
		device.startTelegrams();
		device.startInput();
		device.run();
	}

	/** a board on the hub port at path (ports from the root, separated by '/') */
	Board addBoard(String path) {
		String[] ports = path.split("/");
		int position = ports.length << 6;
		Board hub = root;
		for (int layer = 0; layer < ports.length; layer++) {
			int port = Integer.parseInt(ports[layer]);
			position |= port << (2 * layer);
			if (layer < ports.length - 1) {
				hub = hub.ports[port];
			} else {
				hub.ports[port] = new Board(path, position);
				boards.add(hub.ports[port]);
				return hub.ports[port];
			}
		}
		throw new IllegalArgumentException(path);
	}

	Board boardAt(int position) {
		for (Board board : boards) {
			if (board.position == position) {
				return board;
			}
		}
		return null;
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
					for (Board board : boards) {
						board.tick();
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

	/** frames typed on standard input: "[@PATH] ID BYTE..." */
	private void startInput() {
		Thread input = new Thread(() -> {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
					Board board = root;
					if (words.get(0).startsWith("@")) {
						String path = words.remove(0).substring(1);
						board = boards.stream().filter(b -> b.path.equals(path)).findFirst().orElse(null);
					}
					byte[] payload = new byte[words.size() - 1];
					for (int i = 0; i < payload.length; i++) {
						payload[i] = (byte) Integer.decode(words.get(i + 1)).intValue();
					}
					send(board, Integer.decode(words.get(0)), payload);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}, "input");
		input.setDaemon(true);
		input.start();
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
					// the boards reset: no telegrams, hub ports off
					System.out.println("watchdog expired");
					watchdogMs = 0;
					for (Board board : boards) {
						board.autoscan = false;
						board.ports5V = 0;
					}
				}
			}
		}, "watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
	}

	void run() throws IOException {
		Board routedTo = null;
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
			if (frame[1] == ROUTING && length == 2) {
				routedTo = boardAt(frame[2]);
				continue;
			}
			Board board = routedTo != null ? routedTo : root;
			routedTo = null;
			board.handle(frame[1], Arrays.copyOfRange(frame, 2, frame.length - 1));
		}
	}

	/** Sends a frame of the board: behind a hub, after a routing frame with its position. */
	synchronized void send(Board board, int id, byte[] payload) throws IOException {
		if (board.position >= 0) {
			write(ROUTING, new byte[] { (byte) board.position });
		}
		write(id, payload);
		out.flush();
	}

	/** The acknowledge of the root board is an empty frame, that of a board behind a hub an id 18 frame with its position. */
	synchronized void acknowledge(Board board) throws IOException {
		if (board.position >= 0) {
			write(ROUTED_ACK, new byte[] { (byte) board.position });
		} else {
			out.write(new byte[] { 0, 0 });
		}
		out.flush();
	}

	private void write(int id, byte[] payload) throws IOException {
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
}
