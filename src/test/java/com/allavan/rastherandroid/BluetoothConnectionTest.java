/*
 * Connects a BluetoothConnection to the paired test device, turns every handler message into a
 * short string and checks the whole sequence: the state changes, the device name, the reply to a
 * written frame and the state after stop.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allavan.rastherandroid.controller.BluetoothConnection;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.host.DiagnosticDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

	private final List<String> messages = new ArrayList<String>();
	/**
	 * Bound to the main looper, so messages reach the list only while the test idles that looper,
	 * as await and the final check do.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 counts the valid bytes of the buffer in obj, and only those are printed, as
			// upper-case hex, giving for instance read 81 A3 80 41 E5.
			if (msg.what == BluetoothService.MESSAGE_READ) {
				StringBuilder read = new StringBuilder("read");
				for (int i = 0; i < msg.arg1; i++)
					read.append(String.format(" %02X", ((byte[]) msg.obj)[i]));
				messages.add(read.toString());
			} else if (msg.what == BluetoothService.MESSAGE_STATE_CHANGE)
				messages.add("state " + msg.arg1);
			else
				messages.add(msg.what == BluetoothService.MESSAGE_DEVICE_NAME
						? "name " + msg.getData().getString(BluetoothService.DEVICE_NAME) : "what " + msg.what);
		}
	};

	/**
	 * Polls at most 250 times with 20 ms sleeps, about five seconds, and the failure text lists
	 * every message seen so far.
	 */
	private void await(String message) throws InterruptedException {
		for (int i = 0; i < 250 && !messages.contains(message); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(messages + " lacks " + message, messages.contains(message));
	}

	/** Connecting goes 1 then 2 and names the device; bytes written reach it and its reply is read; stop ends in 0. */
	@Test
	public void connectsExchangesAndStops() throws Exception {
		DiagnosticDevice.pair();
		BluetoothConnection connection = new BluetoothConnection(RuntimeEnvironment.getApplication(), handler);
		connection.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DiagnosticDevice.ADDRESS));
		await("name Rasther");
		// The list is compared whole, so an extra or reordered message fails here.
		assertEquals(Arrays.asList("state 0", "state 1", "state 2", "name Rasther"), messages);
		assertEquals(2, connection.getState());
		connection.write(new ArrayList<String>(Arrays.asList("81", "80", "A3", "01", "A5")));
		await("read 81 A3 80 41 E5");
		connection.stop();
		assertEquals(0, connection.getState());
		// The state change from stop reaches the handler only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("state 0", messages.get(messages.size() - 1));
	}
}
