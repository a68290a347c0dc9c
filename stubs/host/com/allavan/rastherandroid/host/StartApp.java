package com.allavan.rastherandroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as a phone would, with the device stand-in paired: the launcher (the splash), then each screen
 * it opens until Home shows, and prints what the screen shows; then connects from Home's diagnosis button and prints the connected
 * Home. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.install();
		DiagnosticDevice device = DiagnosticDevice.pair();
		Activity screen = Robolectric.buildActivity(RastherAndroid.class).setup().get();
		System.out.println(Host.describe(screen));
		Intent next = Host.nextStarted(20000);
		screen = Host.start(next);
		System.out.println(Host.describe(screen));

		// Diagnosis with no device known yet connects; Home then shows what the device enables.
		screen.findViewById(R.id.home_button_diagnostico).performClick();
		for (int i = 0; i < 500 && !(device.requests.contains("06") && !ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Connected: " + device.requests);
		System.out.println(Host.describe(screen));
	}
}
