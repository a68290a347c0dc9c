/*
 * Robolectric tests driving the paired DiagnosticDevice's scripts through the app's screens: info
 * lists, actuator tests, an adjustment, injector programming, and a clear-memory run whose screens
 * the device starts itself. Each test picks a row of the diagnosis menu through Chain and follows
 * the chain of ScreenDefaultActivity pages: screen waits until the device's waits counter rises or
 * the page finishes, and answer presses through several pages. Checks read the shown texts and
 * list cells, and the request strings the device recorded, which are the only view of what a
 * script sent.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavan.rastherandroid.functions.InfoActivity;
import com.allavan.rastherandroid.functions.InfoFzeroActivity;
import com.allavan.rastherandroid.functions.InfoMenuActivity;
import com.allavan.rastherandroid.functions.ItemsActivity;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.host.Host;
import com.allavan.rastherandroid.screens.ScreenDefaultActivity;
import com.allavan.rastherandroid.screens.ScreenFirstActivity;
import com.allavan.rastherandroid.screens.ScreenLibStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Actuator tests, adjustments and programming: the device's scripts through their screens. */
@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {

	/**
	 * The one shared device; its waits counter, requests list and libStart flag are read and set
	 * across tests.
	 */
	private static DiagnosticDevice device() {
		return DiagnosticDevice.paired;
	}

	/** The items of a diagnosis menu row (3 actuators, 4 adjustments, 5 programming). */
	private static ItemsActivity items(int row) throws Exception {
		Chain.pick(Chain.diagnostic(0), row);
		return Chain.next(ItemsActivity.class);
	}

	/** The next script screen, once its data is shown and the device waits for the user, or once it has moved on. */
	private static ScreenDefaultActivity screen() throws Exception {
		ScreenDefaultActivity screen = Chain.next(ScreenDefaultActivity.class);
		// The counter is taken before polling; the page is ready once it goes above this value.
		int waits = device().waits;
		// Chain.run, with 10000 as its limit, returns whether the condition came true.
		assertTrue(Chain.run(10000, () -> device().waits > waits || screen.isFinishing()));
		return screen;
	}

	/** Presses OK (else cancel) on the screen and on each of the next n: the screens, the last one ended. */
	private static List<ScreenDefaultActivity> answer(ScreenDefaultActivity screen, int n) throws Exception {
		List<ScreenDefaultActivity> screens = new ArrayList<ScreenDefaultActivity>(Arrays.asList(screen));
		while (true) {
			// A layout without button3 uses button4; a hidden button is not pressed, so a page
			// that moves on by itself is just waited for.
			View button = screen.findViewById(R.id.button3);
			if (button == null)
				button = screen.findViewById(R.id.button4);
			if (button.isShown())
				button.performClick();
			// The given page plus n more are kept, so answer(onOff, 2) returns 3 pages, indexes 0
			// to 2.
			if (screens.size() > n)
				break;
			screens.add(screen = screen());
		}
		// After the last press, the last page must finish.
		assertTrue(Chain.run(10000, screen::isFinishing));
		return screens;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A view's text in a row of the screen's list. */
	private static String cell(Activity screen, int row, int id) {
		ListView list = screen.findViewById(R.id.listView);
		// getView builds the row on demand, so any row can be read without scrolling.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** The info list of a kind the module has none of says so; with no module to read it shows the error. */
	@Test
	public void infoMenuWithoutItems() throws Exception {
		// The adjustments row's extras carry "Module XML", which the info menu reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoMenuActivity.class).putExtras(items(4).getIntent());
		Activity none = Host.start(new Intent(intent).putExtra("cameFrom", "Leituras"));
		// A kind the module has no items of shows "Não possui" once loading is done.
		assertTrue(Chain.run(5000, () -> text(none, R.id.textViewInfo).equals("Não possui")));
		// Without the module XML the info menu has nothing to read and shows the error dialog.
		intent.removeExtra("Module XML");
		Host.start(intent);
		assertTrue(Chain.run(5000, () -> none.getString(R.string.error_popup_msg).equals(Chain.dialogMessage())));
	}

	/** The fuel pump switched on and off, its progress and result; the fan after its help texts, with its values. */
	@Test
	public void actuatorTestsRunToTheEnd() throws Exception {
		ItemsActivity items = items(3);
		assertEquals(Arrays.asList("Bomba de combustível", "Eletroventilador"), Chain.rows(items));
		Chain.pick(items, 0);
		// The first page is a ScreenFirstActivity, before the toggle page.
		assertTrue(screen() instanceof ScreenFirstActivity);
		ScreenDefaultActivity onOff = screen();
		assertEquals("Acionar bomba de combustível", text(onOff, R.id.textView1));
		assertEquals("Desligado", text(onOff, R.id.text_content));
		// Toggling flips the shown state and makes the device receive the switch-on request.
		onOff.findViewById(R.id.toggleButton1).performClick();
		assertEquals("Ligado", text(onOff, R.id.text_content));
		assertTrue(Chain.run(5000, () -> device().requests.contains("10 52 01 01")));
		// Pages 0 to 2: the toggle, the progress bar at 100, then the result.
		List<ScreenDefaultActivity> screens = answer(onOff, 2);
		assertEquals(100, ((ProgressBar) screens.get(1).findViewById(R.id.progressBar1)).getProgress());
		assertEquals("Teste concluído\nDesligado", text(screens.get(2), R.id.text_center));
		assertTrue(device().requests.containsAll(Arrays.asList("10 50 02 00 00", "10 51 00", "10 52 01 00")));

		Chain.pick(items, 1);
		InfoActivity info = Chain.next(InfoActivity.class);
		assertEquals("Ligue a ignição", text(info, R.id.text_center));
		// OK on the help text opens the first page, then InfoFzeroActivity.
		info.findViewById(R.id.button3).performClick();
		ScreenFirstActivity first = Chain.next(ScreenFirstActivity.class);
		InfoFzeroActivity fzero = Chain.next(InfoFzeroActivity.class);
		// Wait until the text is filled before checking its exact value.
		assertTrue(Chain.run(5000, () -> text(fzero, R.id.text_center).length() > 0));
		assertEquals("Ligue a ignição e pressione OK", text(fzero, R.id.text_center));
		fzero.findViewById(R.id.button_ok).performClick();
		// Robolectric does not return the fzero page's result, so it is delivered to the first
		// page by hand.
		shadowOf(first).receiveResult(fzero.getIntent(), Activity.RESULT_OK, null);
		screens = answer(screen(), 2);
		assertEquals("Eletroventilador ligado", text(screens.get(0), R.id.text_center));
		// Row 0 joins title, value and unit.
		assertEquals("Rotação do motor 800 rpm", cell(screens.get(1), 0, R.id.txt_title_m) + " "
				+ cell(screens.get(1), 0, R.id.txt_measure_m) + " " + cell(screens.get(1), 0, R.id.txt_unit_m));
		assertEquals("Ligado", cell(screens.get(1), 1, R.id.txt_measure_m));
		assertEquals("800 Ligado", cell(screens.get(2), 0, R.id.txt_measure_m) + " " + cell(screens.get(2), 1, R.id.txt_measure_m));
		assertTrue(device().requests.contains("10 50 02 00 01"));
	}

	/** The idle speed raised by one step and confirmed: the later screens show the value set. */
	@Test
	public void adjustmentEditsAndSendsTheValue() throws Exception {
		Chain.pick(items(4), 0);
		screen();
		ScreenDefaultActivity adjust = screen();
		assertEquals("Rotação de marcha lenta", text(adjust, R.id.textView1));
		assertEquals("800", cell(adjust, 0, R.id.txt_measure_m));
		// button1 raises the value one step: 800 to 850, a step of 50.
		adjust.findViewById(R.id.button1).performClick();
		assertTrue(Chain.run(5000, () -> "850".equals(cell(adjust, 0, R.id.txt_measure_m))));
		// Four more pages, five in all; each shows the 850 set.
		List<ScreenDefaultActivity> screens = answer(adjust, 4);
		assertEquals("850", cell(screens.get(1), 0, R.id.txt_measure_a));
		assertEquals("850", cell(screens.get(2), 0, R.id.txt_measure_a));
		assertEquals("850", cell(screens.get(3), 0, R.id.txt_measure_m));
		assertEquals("850rpm", text(screens.get(4), R.id.text_center));
		assertTrue(device().requests.containsAll(Arrays.asList("10 50 02 01 00", "10 52 01 01", "10 52 01 03")));
	}

	/** Injector coding: yes, the wait runs out, then an option, the codes, date and time, each sent as typed. */
	@Test
	public void programmingAsksWaitsAndWrites() throws Exception {
		Chain.pick(items(5), 0);
		screen();
		ScreenDefaultActivity yesNo = screen();
		assertEquals("Gravar os códigos dos injetores?\nO motor deve estar desligado", text(yesNo, R.id.text_center));
		// button1 answers yes.
		yesNo.findViewById(R.id.button1).performClick();
		ScreenDefaultActivity wait = screen();
		assertEquals("1 seconds", text(wait, R.id.text_center));
		// The wait page ends by itself once its one second runs out.
		assertTrue(Chain.run(5000, wait::isFinishing));
		screen().findViewById(R.id.button3).performClick();
		ScreenDefaultActivity code = screen();
		assertEquals("ABC123", text(code, R.id.edittext1));
		((EditText) code.findViewById(R.id.edittext1)).setText("XYZ789");
		List<ScreenDefaultActivity> screens = answer(code, 3);
		// Code, date fields and time fields are joined so one assertion checks them all.
		assertEquals("1234 05/07/24 09:05", text(screens.get(1), R.id.edittext1) + " " + text(screens.get(2), R.id.edittext1) + "/"
				+ text(screens.get(2), R.id.edittext2) + "/" + text(screens.get(2), R.id.edittext3) + " "
				+ text(screens.get(3), R.id.edittext1) + ":" + text(screens.get(3), R.id.edittext2));
		assertTrue(device().requests.containsAll(Arrays.asList("10 50 02 02 00", "10 52 01 01", "10 52 02 FE 01",
				"10 52 07 01 58 59 5A 37 38 39", "10 52 03 01 12 34", "10 52 04 01 05 07 18", "10 52 03 01 09 05")));
	}

	/** Clear memory: the device first runs its own screens (the codes, the global DTC module), then the erase ends. */
	@Test
	public void deviceStartsItsScreens() throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(0);
		// With libStart set, the device opens its own pages once the erase starts.
		device().libStart = true;
		Chain.pick(diagnostic, 6);
		Chain.confirm();
		assertTrue(screen() instanceof ScreenLibStartActivity);
		List<ScreenDefaultActivity> screens = answer(screen(), 3);
		assertEquals("Ligue a ignição", text(screens.get(0), R.id.text_center));
		assertEquals("P0100 Sensor de fluxo de ar - circuito - Presente", cell(screens.get(1), 0, R.id.row_type3_defect) + " "
				+ cell(screens.get(1), 0, R.id.row_type1_txt));
		assertEquals("P0420 Eficiência do catalisador abaixo do limite - Presente", cell(screens.get(1), 1, R.id.row_type3_defect)
				+ " " + cell(screens.get(1), 1, R.id.row_type1_txt));
		// The global DTC module leaves its value in the app's preferences under "Global DTC".
		assertEquals("1511", RuntimeEnvironment.getApplication().getSharedPreferences("Rasther Preferences", 0).getString("Global DTC", null));
		assertEquals("P0420 Eficiência do catalisador abaixo do limite", text(screens.get(3), R.id.text_center) + " "
				+ text(screens.get(3), R.id.textView1));
		assertTrue(device().requests.containsAll(Arrays.asList("10 52 02 01 00", "10 52 02 01 01", "10 52 01 FE")));

		// onResume is called by reflection, as on coming back to the diagnosis screen, which then
		// shows the success message.
		ReflectionHelpers.callInstanceMethod(diagnostic, "onResume");
		assertTrue(Chain.run(5000, () -> diagnostic.getString(R.string.success).equals(Chain.dialogMessage())));
	}
}
