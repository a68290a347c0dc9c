/*
 * Stand-in for the diagnostic device hardware: answers the app's frames over the Bluetooth socket
 * pipes as the device does (bytes in shared/notes/protocol.md). DiagnosticDeviceShadow links each
 * socket the app opens to it.
 */
package com.allavan.rastherandroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.allavan.rastherandroid.controller.Security;
import com.allavan.rastherandroid.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One session thread a connection reads each request and writes its reply. Frames: [80+n] [A3]
 * [80] [cmd] [payload] [sum], or for n >= 64 [80] [A3] [80] [nHi] [nLo] [cmd] [payload] [sum];
 * the payload goes through Security. Set the public fields before the app connects.
 */
public class DiagnosticDevice {

	public static final String ADDRESS = "00:12:6F:52:41:53";

	/** The device that answers every socket opened from now on. */
	public static DiagnosticDevice paired;

	// What the device reports (catalogue sample: platform 1, version 5, makers 01 02 71)
	public long serial = 123456;
	public int bootId = 15;
	public int platform = 1;
	public int version = 5;
	public int[] makers = { 0x01, 0x02, 0x71 };
	public long seed = 0x12345678L;
	/** Indexes of the module's Value list this vehicle supports (10 27). */
	public int[] measures = { 0, 1, 2, 3 };
	/** The trouble codes stored (10 31, 10 32; 10 33 clears them): "code status [symptom]", status in hex. */
	public final List<String> codes = Collections.synchronizedList(new ArrayList<String>(Arrays.asList("P0100 03", "P0300 02 1")));
	/** The ECU identification strings by index (10 41 01 nn); a missing one answers none. */
	public String[] ecu = { "036906032", "SW 1.02" };
	/** Makes the device reject any key. */
	public boolean failKey;
	/** Damping ratio of the oscillation the motion sensor reads after each start (A0). */
	public volatile double damping = 0.25;
	/** Reads (A2, A4) still to answer with the device key held; 1 to 7 of them are a click. */
	public volatile int keyHeld;
	/** Makes the device answer the next 10 xx with 50 62: the app then runs the LibStart script. */
	public volatile boolean libStart;
	/** The OBD-II protocols the vehicle speaks: 10 11 fails after a 31 init that names another. */
	public volatile List<String> protocols = Arrays.asList("CAN", "ISO", "PWM", "VPW", "SAE");
	/** Pins (10 14 02 x y) no ECU answers on: 10 11 fails there. The first candidate's. */
	public volatile List<String> deadPins = Arrays.asList("0C 0D");
	/** The applications an application search (38) finds. */
	public volatile int[] candidates = { 10, 11 };
	/** Times the device asked again for the user's answer (83 after one that did not move on). */
	public volatile int waits;

	/** Each request as received, plain hex ("10 14 02 07 01"). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The module blocks received (32), after Security.Decrypt. */
	public final List<int[]> module = Collections.synchronizedList(new ArrayList<int[]>());

	/**
	 * The scripts the device runs for 10 50 02 <action> <item>, by action (00 actuators, 01
	 * adjustments, 02 programming) and the module's item: one entry a screen, its constructor
	 * (82 TT M0 M1...; texts are INFO ids, values the module's Value list) then the data it sends
	 * (84 N S1...), split by "|". Between them they open every screen type.
	 */
	static final String[][][] SCRIPTS = {
		{
			{ "82 03 00 2C 01 2E 01 2F 01 02", // on/off: fuel pump, On / Off, starts off
				"82 01 00 30 01 64 00 00|84 01 32|84 01 64", // progress to 100, no cancel
				"82 07 00 31 01 2F 01" }, // info: test finished, Off
			{ "82 F0 00 00 01", // the module's text 1 first
				"82 02 00 32 01", // on: fan on
				"82 13 00 32 01 00 02|84 0E 00 00 01 C9 00 01 00 20 03 00 00 00 00 00|84 07 00 01 02 CA 00 01 00", // 800 rpm, A/C on
				"82 0D 00 32 01 00 00 02 00 00 00 01 00 00|84 0A 05 00 20 03 00 00 03 00 01 00" } }, // Value 0 and 1
		{
			{ "82 0C 00 33 01 00|84 05 00 20 03 00 00", // idle speed (Value 0): 800
				"82 09 00 33 01 00 00 00 20 03 00 00 00 00 BC 02 00 00 84 03 00 00|84 05 00 20 03 00 00", // 700..900
				"82 10 00 33 01 00 00 00 20 03 00 00 00 00 BC 02 00 00 84 03 00 00|84 05 00 20 03 00 00",
				"82 0E 00 33 01 00 00 00 00 00 00 01|84 03 38 30 30", // as text, unit 1 (rpm)
				"82 0A 00 33 01 00|84 05 00 20 03 00 00" } }, // the value set
		{
			{ "82 06 00 34 01 35 01", // write the injector codes? The engine must be off
				"82 04 00 08 00 01 00", // wait 1 s
				"82 08 00 36 01 00 01 02 37 01 38 01", // injector 1 or 2
				"82 21 00 39 01 30 5A 00 00 00 00 06|84 06 41 42 43 31 32 33", // '0'..'Z', 6: ABC123
				"82 22 00 3A 01 30 39 00 00 00 00 04|84 02 12 34", // 4 digits: 1234
				"82 23 00 3B 01|84 03 05 07 18", // 05/07/24
				"82 24 00 3C 01|84 02 09 05" } } }; // 09:05

	/** The script of libStart: ignition on, the stored codes, the global DTC module 1511, a code. */
	static final String[] LIBSTART = { "82 05 00 2D 01 00 00",
		"82 11 00 02|84 08 00 05 50 30 31 30 30 00|84 08 00 05 50 30 34 32 30 00", // P0100 (module), P0420 (OBD-II)
		"82 12 00 00 E7 05", "82 0B 00|84 05 50 30 34 32 30" };

	/**
	 * Pairs a new device: the adapter on, the device bonded, its address saved where the app
	 * reads it.
	 */
	@SuppressWarnings("deprecation")
	public static DiagnosticDevice pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName("Rasther");
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		RuntimeEnvironment.getApplication().getSharedPreferences("Rasther Preferences", 0).edit()
				.putString("Bluetooth", ADDRESS).commit();
		return paired = new DiagnosticDevice();
	}

	static void serve(InputStream in, OutputStream out) {
		if (paired != null)
			paired.new Session(in, out).start();
	}

	/** The key the app must send for this seed: CommunicationProtocol.generateKey's algorithm. */
	static long key(long seed, long serial) {
		long key = seed;
		for (int i = 0; i < 23; i++) {
			if ((key & 0x80000000L) != 0)
				key ^= Security.getKeySeedKey() ^ serial;
			key <<= 1;
		}
		return key & 0xFFFFFFFFL;
	}

	/**
	 * The motion sensor's FIFO from sample n: the key, then 10 samples (x, y, z: signed 16-bit
	 * big-endian, 16384 = 1 g, 200 a second). At rest z reads 1 g; from sample 40 a bump sets the
	 * body oscillating at 1.5 Hz, damped by damping.
	 */
	int[] mpuRead(int n) {
		int[] r = new int[61];
		r[0] = keyRead();
		double w = 2 * Math.PI * 1.5;
		for (int i = 0; i < 10; i++) {
			double t = (n + i - 40) * 0.005;
			double z = t < 0 ? 1 : 1 + 0.5 * Math.exp(-damping * w * t) * Math.sin(w * Math.sqrt(1 - damping * damping) * t);
			int counts = (int) Math.round(z * 16384);
			r[6 * i + 5] = counts >> 8;
			r[6 * i + 6] = counts & 0xFF;
		}
		return r;
	}

	/**
	 * Measure i at read n as 10 26 answers it: index, type, value. The sample module's Value list:
	 * 0 engine speed (rpm), 1 A/C (state 0/1), 2 VIN (text), 3 battery (V, one decimal); numbers
	 * are 32-bit little-endian and change with n.
	 */
	static int[] measureValue(int i, int n) {
		if (i == 2) {
			byte[] vin = "9BWZZZ377VT004251".getBytes();
			int[] r = new int[3 + vin.length];
			r[0] = 2;
			r[1] = 0x07;
			r[2] = vin.length;
			for (int k = 0; k < vin.length; k++)
				r[3 + k] = vin[k];
			return r;
		}
		int v = i == 0 ? 800 + 10 * (n % 50) : i == 1 ? n / 8 % 2 : 120 + n % 20;
		return new int[] { i, i == 1 ? 0x01 : 0x00, v & 0xFF, v >> 8 & 0xFF, v >> 16 & 0xFF, v >>> 24 };
	}

	/** 1 while the key is held. */
	int keyRead() {
		if (keyHeld <= 0)
			return 0;
		keyHeld--;
		return 1;
	}

	/** One connection. It lives in its read loop until the app's side of the pipes dies. */
	private class Session extends Thread {
		private final InputStream in;
		private final OutputStream out;
		private boolean keyed;
		/** Measures shown (10 25) and values read (10 26). */
		private int[] shown = {};
		private int reads;
		/** The running script: its screens, the one shown, its data sent and the value it edits. */
		private String[] script = {};
		private int screen, sent, value;
		/** The protocol a 31 init's first block names (null after a 30 start), the pins set. */
		private String protocol, pins;
		private boolean init;

		Session(InputStream in, OutputStream out) {
			super("DiagnosticDevice");
			setDaemon(true);
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			try {
				while (true) {
					int[] frame = frame();
					if (frame != null)
						answer(frame[0], Arrays.copyOfRange(frame, 1, frame.length));
				}
			} catch (IOException e) {
				// The app closed the link.
			}
		}

		/** cmd and payload, decrypted; null on a bad checksum (no reply, as the device). */
		private int[] frame() throws IOException {
			int first;
			while ((first = next()) < 0x80)
				;
			int sum = first + next() + next();
			int n = first - 0x80;
			if (n == 0) {
				int hi = next(), lo = next();
				sum += hi + lo;
				n = hi * 256 + lo;
			}
			int[] f = new int[n];
			for (int i = 0; i < n; i++) {
				sum += f[i] = next();
				if (i > 0)
					f[i] = Integer.parseInt(Security.Decrypt(String.format("%02X", f[i])), 16);
			}
			return (sum & 0xFF) == next() ? f : null;
		}

		private int next() throws IOException {
			int b = in.read();
			if (b < 0)
				throw new IOException("closed");
			return b;
		}

		private void answer(int cmd, int[] p) throws IOException {
			StringBuilder s = new StringBuilder(String.format("%02X", cmd));
			for (int b : p)
				s.append(String.format(" %02X", b));
			requests.add(s.toString());

			// Only start, version, serial, security, ACK and a protocol stop before the key
			if (!keyed && !Arrays.asList(0x01, 0x02, 0x05, 0x0F, 0x21, 0x27).contains(cmd) && !(cmd == 0x10 && p.length > 0 && p[0] == 0x12)) {
				reply(0x7F, cmd, 0x33);
				return;
			}
			try {
				switch (cmd) {
				case 0x01: // start: clear cipher
					keyed = false;
					reply(0x41);
					break;
				case 0x02: // stop: the app closes the link
					break;
				case 0x05:
					reply(0x45, 0x01, 0x00, 0x00, bootId);
					break;
				case 0x21:
					byte[] digits = Long.toString(serial).getBytes();
					int[] ascii = new int[digits.length];
					for (int i = 0; i < digits.length; i++)
						ascii[i] = digits[i];
					reply(0x61, ascii);
					break;
				case 0x27:
					security(p);
					break;
				case 0x2A:
					reply(0x6A, platform, version);
					break;
				case 0x2B:
					reply(0x6B, makers);
					break;
				case 0x30: // module download start / init
				case 0x31:
					module.clear();
					init = cmd == 0x31;
					protocol = null;
					reply(cmd | 0x40);
					break;
				case 0x32:
					module.add(p);
					if (init && protocol == null) { // the block's bytes are stored as the module file holds them
						protocol = "";
						for (int b : p)
							protocol += (char) Integer.parseInt(Utils.decript(String.format("%02X", b)), 16);
					}
					reply(0x72);
					break;
				case 0x38: // application search: the candidates' ids, 4 bytes little-endian each
					int[] ids = new int[4 * candidates.length];
					for (int i = 0; i < ids.length; i++)
						ids[i] = candidates[i / 4] >> 8 * (i % 4) & 0xFF;
					reply(0x78, ids);
					break;
				case 0x34: // module check: no sum in the reply, so the app always downloads
				case 0x33: // module end
				case 0x26: // demonstration mode
				case 0x06: // reset
				case 0x0F: // ACK
					reply(cmd | 0x40);
					break;
				case 0x10:
					command(p);
					break;
				case 0xA3: // battery: 12600 mV, little-endian (the function-led screens poll it)
					reply(0xE3, 0x38, 0x31, 0x00, 0x00);
					break;
				case 0xA0: // motion sensor start: the FIFO size in bytes, little-endian
					reply(0xE0, 0x00, 0x00, 0x03, 0x00);
					break;
				case 0xA1: // motion sensor stop
					reply(0xE1);
					break;
				case 0xA2: // read from a FIFO byte offset, little-endian (6 bytes a sample)
					reply(0xE2, mpuRead((p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24) / 6));
					break;
				case 0xA4: // the device key
					reply(0xE4, keyRead());
					break;
				default:
					reply(0x7F, cmd, 0x11);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				reply(0x7F, cmd, 0x13);
			}
		}

		private void security(int[] p) throws IOException {
			if (p[0] == 0x01) {
				reply(0x67, (int) (seed >> 24) & 0xFF, (int) (seed >> 16) & 0xFF, (int) (seed >> 8) & 0xFF, (int) seed & 0xFF);
			} else if (p[0] == 0x21) {
				long key = (long) p[1] << 24 | p[2] << 16 | p[3] << 8 | p[4];
				keyed = !failKey && key == key(seed, serial);
				if (keyed)
					reply(0x67);
				else
					reply(0x7F, 0x27, 0x35);
			} else {
				reply(0x7F, 0x27, 0x12);
			}
		}

		/** 10 xx: replies are 50 status [length data]. */
		private void command(int[] p) throws IOException {
			if (libStart) {
				libStart = false;
				start(LIBSTART);
				reply(0x50, 0x62);
				return;
			}
			switch (p[0]) {
			case 0x14: // connector pins
				pins = String.format("%02X %02X", p[2], p[3]); // then as 10
			case 0x10: // protocol config
			case 0x12: // protocol stop
				reply(0x50, 0x00);
				break;
			case 0x11: // protocol start: no ECU answers on dead pins or in a protocol the vehicle does not speak
				reply(0x50, deadPins.contains(pins) || protocol != null && !protocols.contains(protocol) ? 0x01 : 0x00);
				break;
			case 0x27: // supported measures
			case 0x21: // the same, asked by the measure screens
				data(measures);
				break;
			case 0x25: // measures shown: 10 25 n+1 n index..., echoed as 50 00 n index...
				shown = Arrays.copyOfRange(p, 3, p.length);
				data(shown);
				break;
			case 0x26: // the next shown measure's value, in turn
				data(measureValue(shown[reads % Math.max(shown.length, 1)], reads++));
				break;
			case 0x31: // trouble codes count
				data(codes.size());
				break;
			case 0x32: { // code nn: status, code and symptom, each text after its length
				String[] c = codes.get(p[2]).split(" ");
				String symptom = c.length > 2 ? c[2] : "";
				data(chars((char) Integer.parseInt(c[1], 16) + "" + (char) c[0].length() + c[0] + (char) symptom.length() + symptom));
				break;
			}
			case 0x33: // clear trouble codes: erased
				codes.clear();
				data();
				break;
			case 0x41: // ECU identification nn: a free byte, the string, 00
				data(p[2] < ecu.length ? chars("\0" + ecu[p[2]] + "\0") : new int[0]);
				break;
			case 0x50: // script config: 10 50 02 action item
				start(SCRIPTS[p[2]][p[3]]); // then as 51
			case 0x51: // script start
				reply(0x50, 0x00);
				break;
			case 0x52: // script run, with the user's answer
				step(Arrays.copyOfRange(p, 2, p.length));
				break;
			default:
				reply(0x7F, 0x10, 0x12);
			}
		}

		private void start(String[] screens) {
			script = screens;
			screen = -1;
			value = -1;
		}

		/**
		 * The script's next frame for the answer s: nothing or FF (none) gets the screen's next
		 * data, else 83; inc/dec, toggles and item requests (01 02 FC FD on the screens that step)
		 * get data or 83; any other answer opens the next screen, FF after the last. A progress
		 * bar and a text before a screen (F0) move on by themselves.
		 */
		private void step(int[] s) throws IOException {
			String[] frames = screen < 0 ? null : script[screen].split("\\|");
			int type = screen < 0 ? 0 : hex(frames[0])[1];
			int a = s.length > 0 ? s[0] : 0xFF;
			boolean stepping = Arrays.asList(0x03, 0x09, 0x0C, 0x0E, 0x10, 0x11, 0x13).contains(type)
					&& Arrays.asList(0x01, 0x02, 0xFC, 0xFD).contains(a);
			if (screen < 0 || a != 0xFF && !stepping) {
				sent = 0;
				data(++screen < script.length ? hex(script[screen].split("\\|")[0]) : new int[] { 0xFF });
			} else if (sent + 1 < frames.length && (type != 0x11 || stepping))
				data(edited(type, hex(frames[++sent])));
			else if (value >= 0 && stepping && a < 3) {
				value += a == 1 ? 50 : -50;
				data(edited(type, new int[] { 0x84, 5, 0, 0, 0, 0, 0 }));
			} else if (type == 0x01 || type == 0xF0)
				step(new int[] { 0 });
			else {
				if (s.length > 0)
					waits++;
				data(0x83);
			}
		}

		/** A value frame (84 05 00 v0..v3, as text on 0E) with the value the user edits. */
		private int[] edited(int type, int[] f) {
			if (type == 0x0E && value >= 0) {
				int[] t = chars("  " + value);
				t[0] = 0x84;
				t[1] = t.length - 2;
				return t;
			} else if (f.length == 7 && f[1] == 5 && f[2] == 0) {
				if (value < 0)
					value = f[3] | f[4] << 8;
				for (int i = 0; i < 4; i++)
					f[3 + i] = value >> 8 * i & 0xFF;
			}
			return f;
		}

		private int[] hex(String bytes) {
			String[] b = bytes.split(" ");
			int[] d = new int[b.length];
			for (int i = 0; i < d.length; i++)
				d[i] = Integer.parseInt(b[i], 16);
			return d;
		}

		/** A text's characters as bytes. */
		private int[] chars(String text) {
			int[] d = new int[text.length()];
			for (int i = 0; i < d.length; i++)
				d[i] = text.charAt(i);
			return d;
		}

		/** 50 00 LL data. */
		private void data(int... data) throws IOException {
			int[] d = new int[data.length + 2];
			d[1] = data.length;
			System.arraycopy(data, 0, d, 2, data.length);
			reply(0x50, d);
		}

		private void reply(int cmd, int... data) throws IOException {
			int n = data.length + 1;
			int[] head = n < 0x40 ? new int[] { 0x80 + n, 0xA3, 0x80 } : new int[] { 0x80, 0xA3, 0x80, n >> 8, n & 0xFF };
			byte[] f = new byte[head.length + n + 1];
			int i = 0, sum = 0;
			for (int b : head)
				sum += f[i++] = (byte) b;
			sum += f[i++] = (byte) cmd;
			for (int b : data)
				sum += f[i++] = (byte) Integer.parseInt(Security.Encrypt(String.format("%02X", b & 0xFF)), 16);
			f[i] = (byte) sum;
			out.write(f);
			out.flush();
		}
	}
}
