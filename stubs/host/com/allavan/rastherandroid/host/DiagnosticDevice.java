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

	/** Each request as received, plain hex ("10 14 02 07 01"). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The module blocks received (32), after Security.Decrypt. */
	public final List<int[]> module = Collections.synchronizedList(new ArrayList<int[]>());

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

			// Only start, version, serial, security and ACK before the key
			if (!keyed && !Arrays.asList(0x01, 0x02, 0x05, 0x0F, 0x21, 0x27).contains(cmd)) {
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
					reply(cmd | 0x40);
					break;
				case 0x32:
					module.add(p);
					reply(0x72);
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
				// Later: 38 application search.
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
			switch (p[0]) {
			case 0x10: // protocol config
			case 0x11: // protocol start
			case 0x12: // protocol stop
			case 0x14: // connector pins
				reply(0x50, 0x00);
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
			// Later: 50/51/52 script steps.
			default:
				reply(0x7F, 0x10, 0x12);
			}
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
