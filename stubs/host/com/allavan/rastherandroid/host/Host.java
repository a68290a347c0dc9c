package com.allavan.rastherandroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.db.DataBaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The host's part under Robolectric (it plays the phone): points the app's fixed database folder
 * at this machine, starts screens as Android would and reports what a screen shows.
 */
public class Host {

	/** A fresh install: the app's own folders on this machine, no service bound yet. */
	public static Application install() {
		Application app = RuntimeEnvironment.getApplication();
		DataBaseHelper.DB_PATH = app.getDatabasePath("x").getParent() + "/";
		new File(DataBaseHelper.DB_PATH).mkdirs();
		RastherDefaultActivity.bluetoothService = null;
		return app;
	}

	/** Runs the main looper, letting real background threads work, until a screen is started. */
	public static Intent nextStarted(long timeoutMillis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (long waited = 0; waited < timeoutMillis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(20);
		}
		return null;
	}

	/** Starts the screen an intent names, as Android would. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen's name and the texts and buttons that are visible on it. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		else if (view.hasOnClickListeners())
			out.append("  button: ").append(idName(view)).append(view.isEnabled() ? "" : " (disabled)").append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}

	private static String idName(View view) {
		return view.getId() == View.NO_ID ? "?" : view.getResources().getResourceEntryName(view.getId());
	}
}
