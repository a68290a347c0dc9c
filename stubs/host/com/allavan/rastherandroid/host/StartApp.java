package com.allavan.rastherandroid.host;

import android.app.Activity;
import android.content.Intent;

import com.allavan.rastherandroid.RastherAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would, with the device stand-in paired: the launcher (the splash), then each screen
 * it opens until Home shows, and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.install();
		DiagnosticDevice.pair();
		Activity screen = Robolectric.buildActivity(RastherAndroid.class).setup().get();
		System.out.println(Host.describe(screen));
		Intent next = Host.nextStarted(20000);
		screen = Host.start(next);
		System.out.println(Host.describe(screen));
	}
}
