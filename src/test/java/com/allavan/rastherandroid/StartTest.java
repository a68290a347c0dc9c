/*
 * Checks a first start: after Host.install, the splash must open Home, record database version 12,
 * create the four databases each with one of its tables, write config.xml into the files folder
 * and set RastherDefaultActivity.bluetoothService.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allavan.rastherandroid.db.DataBaseHelper;
import com.allavan.rastherandroid.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** First install: the splash creates the four databases, copies the assets and opens Home. */
	@Test
	public void splashReachesHomeOnFirstInstall() throws Exception {
		Application app = Host.install();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		// The test fails if the splash starts no next screen within the nextStarted wait.
		Intent home = Host.nextStarted(20000);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(12, app.getSharedPreferences("Rasther Preferences", 0).getInt("Database Version", 0));
		String[][] tables = { { DataBaseHelper.DB_CR_NAME, "MONTADORA" }, { DataBaseHelper.DB_MSG_NAME, "INFO_TAB" },
				{ DataBaseHelper.DB_HIST_FAV_NAME, "history_t" }, { DataBaseHelper.DB_REPORTS_NAME, "reports_t" } };
		for (String[] t : tables) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH + t[0], null, SQLiteDatabase.OPEN_READONLY);
			// A name match in sqlite_master proves the table exists. The database path in the
			// message names the database that lacks it.
			Cursor c = db.rawQuery("select name from sqlite_master where name=?", new String[] { t[1] });
			assertTrue(t[0], c.moveToFirst());
			c.close();
			db.close();
		}
		assertTrue(new File(app.getFilesDir(), "config.xml").exists());
		assertNotNull(Host.start(home).findViewById(R.id.home_button_diagnostico));
		assertNotNull(RastherDefaultActivity.bluetoothService);
	}
}
