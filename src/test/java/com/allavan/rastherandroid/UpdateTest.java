/*
 * Drives "update now" from SettingsActivity against UpdateServer. The server serves a site folder
 * whose config.dat names folder "1" and publishes a list for platform 3, while the app's Atec
 * folder holds one changed file and one unchanged one. Each test clicks btnUpdate and waits on the
 * dialogs through nextDialog. That method remembers the dialog it returned last, so each call
 * yields a new one. The tests then check which paths the server logged, the files on disk and the
 * stored "Update Date". A newer date with success replaces the stored date, a failed fetch keeps
 * it, and a matching date fetches nothing but the list.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.allavan.rastherandroid.host.Host;
import com.allavan.rastherandroid.host.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Settings → update now, against the update server stand-in (over the JDK's own TLS). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {

	private UpdateServer server;
	private SharedPreferences prefs;
	private File site, atec;
	/**
	 * The last dialog nextDialog returned. A later call skips it, even while it is still showing.
	 */
	private Dialog shown;

	@Before
	public void setUp() throws Exception {
		Application app = Host.install();
		site = Files.createTempDirectory("update").toFile();
		// Its content "1" is the folder the request paths start with, as in "1/Atec/5.atec".
		write(new File(site, "config.dat"), "1");
		write(new File(site, "1/Atec/5.atec"), "new");
		write(new File(site, "1/Atec/6.atec"), "same");
		server = new UpdateServer(site);
		server.publish("3", "20/05/2015 10:00");
		server.start();
		atec = app.getDir("Atec", 0);
		write(new File(atec, "5.atec"), "old");
		// 6.atec matches the site's bytes and 5.atec does not, so only 5.atec has a differing MD5.
		write(new File(atec, "6.atec"), "same");
		prefs = app.getSharedPreferences("Rasther Preferences", 0);
		// Platform 3 matches the published list, and the stored date is older than the list's
		// date.
		prefs.edit().putString("Platform", "3").putString("Update Date", "01/01/2000 00:00").commit();
	}

	@After
	public void tearDown() {
		// Stopped after each test, since setUp starts a new server each time.
		server.stop();
	}

	/** A newer list date: on confirmation only the file whose MD5 differs is fetched; the date is kept. */
	@Test
	public void newerDateReplacesChangedFile() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnUpdate).performClick();
		((AlertDialog) nextDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(settings.getString(R.string.update_success), shadowOf((AlertDialog) nextDialog()).getMessage());
		assertEquals("new", new String(Files.readAllBytes(new File(atec, "5.atec").toPath())));
		// 6.atec's MD5 matches, so it is never requested.
		assertFalse(server.requests.contains("1/Atec/6.atec"));
		assertEquals("20/05/2015 10:00", prefs.getString("Update Date", ""));
		// The label shows only the date part of the stored date and time.
		assertEquals(settings.getString(R.string.update_last_check) + " 20/05/2015",
				((TextView) settings.findViewById(R.id.txt_last_update)).getText().toString());
	}

	/** A listed file the server fails to send: no success, the date stays, so the next check fetches it again. */
	@Test
	public void failedFileKeepsTheDate() throws Exception {
		// With 5.atec gone from the site, the listed file cannot be sent.
		new File(site, "1/Atec/5.atec").delete();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnUpdate).performClick();
		((AlertDialog) nextDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog last = ShadowDialog.getLatestDialog();
		// Waits up to about 10 s until the latest dialog is neither the confirmation nor a
		// progress dialog still showing.
		for (int waited = 0; waited < 10000 && (last == shown || last instanceof ProgressDialog && last.isShowing()); waited += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			last = ShadowDialog.getLatestDialog();
		}
		assertTrue(server.requests.contains("1/Atec/5.atec"));
		assertEquals("01/01/2000 00:00", prefs.getString("Update Date", ""));
		// The dialog left at the end is not showing, so no success message stays on screen.
		assertFalse(last.isShowing());
	}

	/** No list for the platform: the list an earlier check left is not read again, no update is offered. */
	@Test
	public void missingListOffersNothing() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnUpdate).performClick();
		((AlertDialog) nextDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// No list is published for platform 4.
		prefs.edit().putString("Platform", "4").commit();
		settings.findViewById(R.id.btnUpdate).performClick();
		// The platform 4 list must be requested and no dialog left showing, so the old platform 3
		// list offers nothing.
		assertTrue(Chain.run(10000, () -> server.requests.contains("1/UpdateRastherAndroid14_4.xml")
				&& !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** The list carries the date already stored: nothing to do, nothing else fetched. */
	@Test
	public void sameDateFindsNothingToDo() throws Exception {
		prefs.edit().putString("Update Date", "20/05/2015 10:00").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnUpdate).performClick();
		assertEquals(settings.getString(R.string.update_up_to_date), shadowOf((AlertDialog) nextDialog()).getMessage());
		// Only config.dat and the platform's list are requested, in that order.
		assertEquals(Arrays.asList("config.dat", "1/UpdateRastherAndroid14_3.xml"), server.requests);
		assertEquals("old", new String(Files.readAllBytes(new File(atec, "5.atec").toPath())));
	}

	/** Runs the main looper until a new dialog other than the progress one shows. */
	private Dialog nextDialog() throws InterruptedException {
		// At most 500 rounds of 20 ms, draining the main looper before each look.
		for (int waited = 0; waited < 10000; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs and the dialog returned last are skipped, so only a new dialog
			// counts.
			if (d != null && d != shown && d.isShowing() && !(d instanceof ProgressDialog))
				return shown = d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	private static void write(File file, String text) throws Exception {
		// Creates the missing parent folders, such as "1/Atec" under the site.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}
}
