package com.allavan.rastherandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Steps the tests share: Home with the device paired, the vehicle choice walked to
 * DiagnosticActivity, list rows, dialogs.
 */
public class Chain {

	/** Every screen next() created, in order. */
	public static final List<Activity> screens = new ArrayList<Activity>();

	/** Fresh install, device paired, splash run: Home, with the prefs a first connection leaves (BootId 15, functions). */
	public static HomeActivity home() throws Exception {
		Host.install();
		DiagnosticDevice.pair();
		screens.clear();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		Intent home = Host.nextStarted(20000);
		RuntimeEnvironment.getApplication().getSharedPreferences("Rasther Preferences", 0).edit().putInt("BootId", 15)
				.putBoolean("functions_maker", true).commit();
		return (HomeActivity) Host.start(home);
	}

	/** Home → Diagnose → automaker row → first row of each later list → OK on Position: DiagnosticActivity with its menu. */
	public static DiagnosticActivity diagnostic(int automakerRow) throws Exception {
		home().findViewById(R.id.home_button_diagnostico).performClick();
		pick(next(Activity.class), automakerRow);
		return walk();
	}

	/** From the screen started last: first row of each list, OK on Position, until DiagnosticActivity shows its menu. */
	public static DiagnosticActivity walk() throws Exception {
		until(PositionActivity.class).findViewById(R.id.button_ok).performClick();
		DiagnosticActivity diagnostic = next(DiagnosticActivity.class);
		rows(diagnostic);
		return diagnostic;
	}

	/** From the screen started last: first row of each list until a screen of this type starts, then its resume settles. */
	public static <T extends Activity> T until(Class<T> type) throws Exception {
		Activity screen;
		while (!type.isInstance(screen = next(Activity.class)))
			if (!screen.isFinishing())
				pick(screen, 0);
		run(700, () -> false);
		return type.cast(screen);
	}

	/** Runs the app until it starts a screen of this type, then creates that screen (earlier ones are skipped). */
	public static <T extends Activity> T next(Class<T> type) throws Exception {
		for (Intent intent; (intent = Host.nextStarted(20000)) != null;)
			if (type.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
				screens.add(Host.start(intent));
				return type.cast(screens.get(screens.size() - 1));
			}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/** The last screen of this type next() created. */
	public static <T extends Activity> T last(Class<T> type) {
		for (int i = screens.size() - 1; i >= 0; i--)
			if (type.isInstance(screens.get(i)))
				return type.cast(screens.get(i));
		return null;
	}

	/** The texts a list screen shows, once its list is filled. */
	public static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.listview);
		run(20000, () -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(text(adapter.getView(i, null, list)));
		return rows;
	}

	/** A row's shown texts, joined by spaces. */
	private static String text(View view) {
		String text = "";
		if (view.getVisibility() != View.VISIBLE)
			return text;
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text = (text + " " + text(((ViewGroup) view).getChildAt(i))).trim();
		return text;
	}

	/** Clicks a row of a list screen once its list is filled. */
	public static void pick(Activity screen, int row) {
		rows(screen);
		((ListView) screen.findViewById(R.id.listview)).performItemClick(null, row, row);
	}

	/** Presses the positive button of the dialog shown last. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	/** Runs the main looper, letting the device and the app's threads work, until done or the time is up. */
	public static boolean run(long millis, BooleanSupplier done) {
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
