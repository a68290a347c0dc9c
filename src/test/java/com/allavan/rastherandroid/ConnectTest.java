/*
 * Covers the first connection with the device: Home's diagnosis button running the handshake,
 * settings feeding Home and the device, the connection screen with a refused key and a retry, and
 * the frame codec of CommunicationProtocol. The @Before method installs afresh and pairs the
 * device before every test. Screens are driven by Robolectric controllers, with the main looper
 * idled by hand.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.allavan.rastherandroid.controller.CommunicationProtocol;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	private DiagnosticDevice device;
	private SharedPreferences prefs;

	@Before
	public void pair() {
		prefs = Host.install().getSharedPreferences("Rasther Preferences", 0);
		device = DiagnosticDevice.pair();
	}

	/** Starts a screen once the service it binds is there. */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// After create the looper is idled, so the service the screen binds is connected before
		// start and resume run.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.start().postCreate(null).resume().visible().get();
	}

	/**
	 * Up to 500 rounds of 20 ms, about ten seconds, after which the condition must hold.
	 */
	private static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Diagnosis with no BootId yet connects; the handshake's answers are stored and enable Home's buttons. */
	@Test
	public void diagnosisButtonConnectsHome() throws Exception {
		final HomeActivity home = start(HomeActivity.class, new Intent());
		assertFalse(home.findViewById(R.id.home_button_relatorio).isEnabled());
		home.findViewById(R.id.home_button_diagnostico).performClick();
		// Done once 06 has been sent and the communicating dialog is gone.
		idleUntil(() -> device.requests.contains("06") && !home.isDialogCommunicatingShowing());
		// The exact order is asserted, so an added, dropped or reordered handshake request fails.
		assertEquals(Arrays.asList("01", "05", "21", "27 01", "27 21 F9 29 43 00", "2A", "2B", "06"), device.requests);
		// BootId 15 is the value the device's reply carries, which framesAndReplies reads from its
		// 0F byte.
		assertEquals(15, prefs.getInt("BootId", 0));
		assertEquals("123456", prefs.getString("Serial Number", null));
		assertEquals("5", prefs.getString("Version", null));
		assertEquals("1", prefs.getString("Platform", null));
		assertTrue(prefs.getBoolean("functions_maker", false));
		for (int id : new int[] { R.id.home_button_relatorio, R.id.home_button_shock, R.id.home_button_funcao })
			assertTrue(home.findViewById(id).isEnabled());
	}

	/**
	 * Settings as Home opens it for a 10-digit serial: demonstration on, the device reset and chosen
	 * again from the list; back, Home connects by itself and sends the demonstration command.
	 */
	@Test
	public void settingsChoicesReachHomeAndDevice() throws Exception {
		// 4000000000 exceeds Integer.MAX_VALUE, 2147483647, so this serial cannot fit an int.
		device.serial = 4000000000L;
		SettingsActivity settings = start(SettingsActivity.class, new Intent()
				.putExtra("Version", "5").putExtra("Platform", "1").putExtra("Serial Number", "4000000000"));
		settings.findViewById(R.id.checkBoxDemo).performClick();
		// Reset drops the stored Bluetooth address before one is chosen again.
		settings.onClickBtnReset(null);
		assertFalse(prefs.contains("Bluetooth"));
		settings.onClickBtnBluetooth(null);
		Intent pick = shadowOf(settings).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.devices_list_paired)).performItemClick(0);
		// The list screen's result is fed back to settings as if it had returned from the request
		// settings started.
		shadowOf(settings).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(DiagnosticDevice.ADDRESS, prefs.getString("Bluetooth", null));
		assertTrue(prefs.getBoolean("Demonstration Mode", false));

		settings.onBackPressed();
		final HomeActivity home = start(HomeActivity.class, shadowOf(settings).getNextStartedActivity());
		idleUntil(() -> device.requests.contains("06") && !home.isDialogCommunicatingShowing());
		// 26 FF is the demonstration command; framesAndReplies shows 26 -1 framed as 26 FF.
		assertTrue(device.requests.contains("26 FF"));
		assertEquals("4000000000", prefs.getString("Serial Number", null));
	}

	/**
	 * Diagnosis with Bluetooth off opens Connection; its Bluetooth button turns it on. A refused key
	 * is sent again until the module time-out, then a retry is offered; with the device accepting
	 * it, the handshake ends and the vehicle choice opens.
	 */
	@Test
	public void refusedKeyOffersRetry() throws Exception {
		// A stored BootId, unlike the first test, together with Bluetooth off, sends the button to
		// the connection screen.
		prefs.edit().putInt("BootId", 15).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_button_diagnostico).performClick();
		final InitConnectionActivity init = (InitConnectionActivity) Host.start(shadowOf(home).getNextStartedActivity());
		init.findViewById(R.id.btn_bluetooth).performClick();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Answers the enable request the Bluetooth button started, with RESULT_OK.
		shadowOf(init).receiveResult(shadowOf(init).getNextStartedActivity(), Activity.RESULT_OK, null);
		device.failKey = true;
		init.findViewById(R.id.btn_connection).performClick();
		// Waits until the key was sent at least twice, the refusal having caused a resend.
		idleUntil(() -> device.requests.lastIndexOf("27 21 F9 29 43 00") > device.requests.indexOf("27 21 F9 29 43 00"));
		// Eleven seconds on the main looper clock pass the module time-out, after which the retry
		// dialog appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !init.isDialogCommunicatingShowing());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(init.getString(R.string.try_again_question), shadowOf(retry).getMessage());
		assertFalse(prefs.contains("Version"));

		device.failKey = false;
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = Host.nextStarted(10000);
		assertEquals("com.allavan.rastherandroid.choice.AutomakerActivity", next.getComponent().getClassName());
		assertEquals("5", next.getStringExtra("Version"));
		assertTrue(init.isFinishing());
	}

	private static ArrayList<String> bytes(String frame) {
		// A new mutable ArrayList of the space-separated byte strings, the type createMessage
		// takes and returns.
		return new ArrayList<String>(Arrays.asList(frame.split(" ")));
	}

	/** Frames: command plain, the rest through Security, the sum of all; from 64 bytes the long form. */
	@Test
	public void framesAndReplies() {
		CommunicationProtocol cmd = new CommunicationProtocol(null);
		// Short form: 82 for two data bytes, then 80 A3, the data, and the low byte of the sum;
		// 82+80+A3+27+01 is 0x1CD, giving CD. The 1 given is written as 01.
		assertEquals(bytes("82 80 A3 27 01 CD"), cmd.createMessage(bytes("27 1")));
		assertEquals(bytes("82 80 A3 26 FF CA"), cmd.createMessage(bytes("26 -1")));
		ArrayList<String> block = cmd.createMessage(new ArrayList<String>(Collections.nCopies(70, "32")));
		// 70 data bytes take the long form: five header bytes ending in the length 00 46, which is
		// 70, then the data and a checksum, 76 in all.
		assertEquals(76, block.size());
		assertEquals(bytes("80 80 A3 00 46 32"), block.subList(0, 6));
		// The header 80+80+A3+00+46 sums to 0x1E9 and 70 times 0x32 is 0xDAC, together 0xF95, so
		// the last byte is 95.
		assertEquals("95", block.get(75));

		assertEquals(15, cmd.getBootId(bytes("85 A3 80 45 01 00 00 0F FD")));
		// The data bytes 31 to 36 are the ASCII digits of 123456.
		assertEquals(123456, cmd.getSerialNumber(cmd.getData(bytes("87 A3 80 61 31 32 33 34 35 36 40"))));
		ArrayList<String> enabled = bytes("83 A3 80 6A 01 05 F5");
		assertEquals(1, cmd.getPlatform(enabled));
		assertEquals(5, cmd.getVersion(enabled));
		// getDataInt drops the three header bytes and the trailing checksum 61.
		assertEquals(Arrays.asList(0x6B, 0x01, 0x71), cmd.getDataInt(bytes("83 A3 80 6B 01 71 61")));
		// Two four-byte values read low byte first: 0A 00 00 00 is 10 and 0B 00 00 01 is
		// 0x0100000B.
		assertEquals(Arrays.asList(10, 0x0100000B), cmd.getModuleBySearchingApplication(bytes("89 A3 80 78 0A 00 00 00 0B 00 00 01 00")));
		ArrayList<String> key = cmd.createMessage(bytes("27 21 F9 29 43 00"));
		assertFalse(cmd.checkForErrors(key, bytes("81 A3 80 67 0B")));
		// A 7F reply naming the key's 27 counts as an error; a 67 reply does not.
		assertTrue(cmd.checkForErrors(key, bytes("83 A3 80 7F 27 35 00")));
		assertFalse(cmd.checkFor5000Errors(null, bytes("82 A3 80 50 00 F5")));
		assertTrue(cmd.checkFor5000Errors(null, bytes("82 A3 80 50 12 07")));
	}

	/** The key: 23 rounds of shifting the seed, xored with the mask and serial while bit 31 is set. */
	@Test
	public void keyFromSeedAndSerial() {
		// Seed 12 34 56 78 from the 67 reply, with serial 123456, must give exactly this key.
		assertEquals(bytes("27 21 F9 29 43 00"), new CommunicationProtocol(null).generateKey(bytes("85 A3 80 67 12 34 56 78 23"), 123456));
	}
}
