/*
 * Robolectric tests that build each script screen activity directly and check what it sends and
 * shows. Before each test the splash installs the sample data and module 101. screen() then starts
 * Screen<name>Activity with its constructor bytes as the MESSAGE extra. Tests press buttons or
 * call onScreenSend with a data frame, then read the screen's nextState field or its views. The
 * only state read across screens is the preference written by ChangeDtc, checked as Global DTC.
 */
package com.allavan.rastherandroid.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherAndroid;
import com.allavan.rastherandroid.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The script screens' rules: which screen a frame opens, the states they send, how they read and write values. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

	/** The sample databases and module 101 in place (the splash run). */
	@Before
	public void install() throws Exception {
		// Runs before every test, so each test starts from a fresh install. nextStarted waits for
		// the splash to open its next screen.
		Host.install();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		Host.nextStarted(20000);
	}

	/** Screen<name>Activity opened on module 101 with the constructor's bytes M0 M1... */
	private static ScreenDefaultActivity screen(String name, String m) throws Exception {
		// The class is found by name, so an unknown name throws ClassNotFoundException. A class
		// that is not a ScreenDefaultActivity fails at asSubclass with ClassCastException.
		Class<?> type = Class.forName("com.allavan.rastherandroid.screens.Screen" + name + "Activity");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Module XML", "101")
				.putExtra("System Type Image Path", "images/automakers/dot.png").putExtra("MESSAGE", m.split(" "));
		return (ScreenDefaultActivity) Robolectric.buildActivity(type.asSubclass(ScreenDefaultActivity.class), intent).setup().get();
	}

	private static ArrayList<String> bytes(String data) {
		// Copied into an ArrayList, which can be resized, unlike the fixed-size list Arrays.asList
		// gives.
		return new ArrayList<String>(Arrays.asList(data.split(" ")));
	}

	private static String text(ScreenDefaultActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Byte 7 of the 82 frame names the screen (one digit padded); the bytes after it are the screen's. */
	@Test
	public void frameCodeChoosesTheScreen() throws Exception {
		ScreenDefaultActivity first = screen("On", "00 32 01");
		String opened = "";
		// The first code is the one-digit 1, which opens BarGraphic just as 01 would. Each of the
		// 22 codes opens one screen.
		for (String code : "1 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 10 11 12 13 21 22 23 24".split(" ")) {
			// A reply frame whose byte 6 is 82, byte 7 the screen code, and the rest the
			// constructor bytes 00 2C 01.
			first.startScreen(first, new Bundle(), bytes("86 A3 80 50 00 03 82 " + code + " 00 2C 01"));
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Everything up to Screen and the word Activity are replaced by spaces, so
			// ...ScreenOnOffActivity adds " OnOff ". The extra spaces are collapsed before the
			// comparison.
			opened += intent.getComponent().getClassName().replaceAll(".*Screen|Activity", " ");
			// Each opened screen receives only the bytes after the code.
			assertArrayEquals(new String[] { "00", "2C", "01" }, intent.getStringArrayExtra("MESSAGE"));
		}
		assertEquals("BarGraphic On OnOff WaitTime Warning YesNo Info Option IncDec ValueShow PrintDtc IncDecValue MultipleValue "
				+ "SimpleInc StartedInc DtcShow ChangeDtc DirectValue EditBufferAscii EditBufferBcd EditDate EditTime",
				opened.trim().replaceAll(" +", " "));
		// startScreen also finishes the screen it is called on.
		assertTrue(first.isFinishing());
	}

	/** The state each screen sends for its buttons in turn (- the state it starts with, back the back key). */
	@Test
	public void screensSendTheirStates() throws Exception {
		// In the OnOff rows the last constructor byte sets the starting state. Ending in 02, the
		// toggle sends 01 and then 02. Ending in 01, the screen starts at FF and the first toggle
		// sends 02.
		String[][] cases = { { "BarGraphic", "00 30 01 64 00 01", "- button4", "FF 00" },
				{ "On", "00 32 01", "button4", "00" },
				{ "OnOff", "00 2C 01 2E 01 2F 01 02", "toggleButton1 toggleButton1 button3", "01 02 00" },
				{ "OnOff", "00 2C 01 2E 01 2F 01 01", "- toggleButton1", "FF 02" },
				{ "WaitTime", "00 08 00 05 00", "button4", "00" },
				{ "Warning", "00 2D 01 00 00", "button3 button4", "01 00" },
				{ "YesNo", "00 34 01 35 01", "button1 button2 button4", "01 02 00" },
				{ "Info", "00 31 01 2F 01", "button4", "00" },
				{ "Option", "00 36 01 00 02 02 37 01 38 01", "button3 button4", "FE 02 00" },
				{ "IncDecValue", "00 33 01 00", "button1 button2 button3 button4", "01 02 03 00" },
				{ "ValueShow", "00 33 01 00", "button3 back", "01 00" },
				{ "PrintDtc", "00", "button3 button4", "01 00" },
				{ "MultipleValue", "00 32 01 00 00 01 00 00 00", "button3", "FE" },
				{ "DtcShow", "00 02", "- button3", "01 FE" },
				{ "ChangeDtc", "00 00 E7 05", "button4", "00" },
				{ "DirectValue", "00 32 01 00 02", "- button1 button2 button3 button4", "FC 02 01 FE 00" } };
		for (String[] c : cases) {
			ScreenDefaultActivity screen = screen(c[0], c[1]);
			String states = "";
			// Each entry records nextState after its action. "-" records it before any press, so
			// the first value is the state the screen starts with.
			for (String button : c[2].split(" ")) {
				if (button.equals("back"))
					screen.onBackPressed();
				else if (!button.equals("-"))
					screen.findViewById(R.id.class.getField(button).getInt(null)).performClick();
				states += " " + screen.nextState;
			}
			// The screen's name is the assertion message, so a failure shows which case broke.
			assertEquals(c[0], c[3], states.trim());
		}
		// Only ChangeDtc's constructor carries E7 05, which is 0x05E7 little-endian, or 5×256 +
		// 231 = 1511. The preference outlives that screen and is read here after all cases.
		assertEquals("1511", RuntimeEnvironment.getApplication().getSharedPreferences("Rasther Preferences", 0).getString("Global DTC", null));
	}

	/** Values: little-endian, scaled by the module's (or the frame's) decimal places, with the unit; texts after their length. */
	@Test
	public void valuesAreDecoded() throws Exception {
		// The last constructor byte picks Value entry 03. Its one decimal place turns 7E 00 00 00,
		// which is 126 little-endian, into 12,6, written with a comma.
		ScreenDefaultActivity value = screen("IncDecValue", "00 33 01 03");
		value.onScreenSend(bytes("05 00 7E 00 00 00"));
		ListView list = value.findViewById(R.id.listView);
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_measure_m);
		assertEquals("12,6", row.getText().toString());

		ScreenDefaultActivity show = screen("ValueShow", "00 33 01 02");
		// 06 is the frame length, and 04 is the length of the text that follows, 41 42 43 44.
		show.onScreenSend(bytes("06 02 04 41 42 43 44"));
		assertEquals("ABCD", text(show, R.id.text_center));

		ScreenDefaultActivity direct = screen("DirectValue", "00 32 01 00 01");
		// 39 30 00 00 is 0x3039 = 12345. The 02 after the sign byte 00 gives two decimal places,
		// so the value shows as 123,45.
		direct.onScreenSend(bytes("0E 00 00 01 CC 00 02 00 39 30 00 00 00 02 00"));
		list = direct.findViewById(R.id.listView);
		row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_measure_m);
		assertEquals("123,45", row.getText().toString());
		// Sign byte 01: the value is negative.
		ScreenDefaultActivity negative = screen("DirectValue", "00 32 01 00 01");
		negative.onScreenSend(bytes("0E 00 00 01 CC 00 02 00 39 30 00 00 01 02 00"));
		list = negative.findViewById(R.id.listView);
		row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_measure_m);
		assertEquals("-123,45", row.getText().toString());

		// Limits flag 01, min 10,00 and max 100,00: the row shows the analysis bar.
		ScreenDefaultActivity limits = screen("DirectValue", "00 32 01 00 01");
		// The minimum E8 03 00 00 is 1000 and the maximum 10 27 00 00 is 10000, both over two
		// decimals. The frame length grows from 0E to 16 for these eight extra bytes.
		limits.onScreenSend(bytes("16 00 00 01 CC 00 02 00 39 30 00 00 00 02 01 E8 03 00 00 10 27 00 00"));
		list = limits.findViewById(R.id.listView);
		View analysis = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, analysis.findViewById(R.id.relative_analysis).getVisibility());
		assertEquals("123,45", ((TextView) analysis.findViewById(R.id.txt_measure_a)).getText().toString());
	}

	/** With no module file, a code is still named from the OBD-II codes (module 1511). */
	@Test
	public void dtcNamedWithoutModule() throws Exception {
		// There is no Module XML extra, so no module file is loaded for this screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenDtcShowActivity.class)
				.putExtra("System Type Image Path", "images/automakers/dot.png").putExtra("MESSAGE", "00 01".split(" "));
		ScreenDefaultActivity dtc = Robolectric.buildActivity(ScreenDtcShowActivity.class, intent).setup().get();
		// Eight bytes: status 00, code length 05, P0420, and symptom length 00.
		dtc.onScreenSend(bytes("08 00 05 50 30 34 32 30 00"));
		ListView list = dtc.findViewById(R.id.listView);
		TextView msg = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_type1_txt);
		// startsWith allows more text after the description, and the shown text becomes the
		// failure message.
		assertTrue(msg.getText().toString(), msg.getText().toString().startsWith("Eficiência do catalisador abaixo do limite"));
	}

	/** Date and time go out as one hex byte a field, an empty field asks again, the device's values show with two digits and go back unchanged; buffers as the allowed characters' codes or two BCD digits a byte. */
	@Test
	public void editedValuesAreEncoded() throws Exception {
		ScreenDefaultActivity date = screen("EditDate", "00 3B 01");
		((EditText) date.findViewById(R.id.edittext1)).setText("05");
		((EditText) date.findViewById(R.id.edittext2)).setText("11");
		// The third field is still empty, so a dialog asks again and the state stays FF.
		date.findViewById(R.id.button3).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("FF", date.nextState);
		((EditText) date.findViewById(R.id.edittext3)).setText("9");
		date.findViewById(R.id.button3).performClick();
		// The state is 01 followed by day, month and year, one byte each: 11 goes out as 0B and 9
		// as 09.
		assertEquals("01 05 0B 09", date.nextState);
		date.onScreenSend(bytes("03 05 07 18"));
		// The device's 03 05 07 18 fills the fields with two digits each; 0x18 is 24.
		assertEquals("05/07/24", text(date, R.id.edittext1) + "/" + text(date, R.id.edittext2) + "/" + text(date, R.id.edittext3));
		date.findViewById(R.id.button3).performClick();
		assertEquals("01 05 07 18", date.nextState);
		date = screen("EditDate", "00 3B 01");
		((EditText) date.findViewById(R.id.edittext1)).setText("31");
		((EditText) date.findViewById(R.id.edittext2)).setText("04");
		((EditText) date.findViewById(R.id.edittext3)).setText("24");
		// 31 April is refused just like an empty field. 29 February in year 24 then passes and is
		// sent as 1D 02 18.
		date.findViewById(R.id.button3).performClick();
		assertEquals("FF", date.nextState);
		((EditText) date.findViewById(R.id.edittext1)).setText("29");
		((EditText) date.findViewById(R.id.edittext2)).setText("02");
		date.findViewById(R.id.button3).performClick();
		assertEquals("01 1D 02 18", date.nextState);

		ScreenDefaultActivity time = screen("EditTime", "00 3C 01");
		((EditText) time.findViewById(R.id.edittext1)).setText("23");
		((EditText) time.findViewById(R.id.edittext2)).setText("59");
		time.findViewById(R.id.button3).performClick();
		// 23 and 59 go out as 17 and 3B.
		assertEquals("01 17 3B", time.nextState);
		time.onScreenSend(bytes("02 09 05"));
		assertEquals("09:05", text(time, R.id.edittext1) + ":" + text(time, R.id.edittext2));
		time.findViewById(R.id.button3).performClick();
		assertEquals("01 09 05", time.nextState);

		ScreenDefaultActivity ascii = screen("EditBufferAscii", "00 39 01 30 5A 00 00 00 00 04");
		EditText buffer = ascii.findViewById(R.id.edittext1);
		for (String c : "A : Z 1".split(" "))
			buffer.getText().append(c);
		ascii.findViewById(R.id.button3).performClick();
		// Typed one character at a time, ':' gets into the field, and the send is refused with the
		// invalid-characters message and state FF.
		assertEquals(ascii.getString(R.string.invalid_characters), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("FF", ascii.nextState);
		buffer.getText().append("B");
		ascii.findViewById(R.id.button3).performClick();
		// After one more letter the send goes through as A Z 1 B (41 5A 31 42), without the colon.
		assertEquals("01 41 5A 31 42", ascii.nextState);
		ascii.onScreenSend(bytes("04 41 42 43 44"));
		// Once the device has sent ABCD, deleting the whole text leaves it unchanged.
		buffer.setSelection(0, 4);
		buffer.getText().delete(0, 4);
		assertEquals("ABCD", buffer.getText().toString());
		ascii = screen("EditBufferAscii", "00 39 01 30 5A 00 00 00 00 04");
		buffer = ascii.findViewById(R.id.edittext1);
		// Appended as one chunk, :;<1 adds nothing to what is sent. Lower-case ab and cd go out in
		// upper case as 41 42 43 44.
		buffer.getText().append(":;<1");
		buffer.getText().append("ab");
		buffer.getText().append("cd");
		ascii.findViewById(R.id.button3).performClick();
		assertEquals("01 41 42 43 44", ascii.nextState);

		ScreenDefaultActivity bcd = screen("EditBufferBcd", "00 3A 01 30 39 00 00 00 00 03");
		// The two bytes 01 23 hold four BCD digits. The field shows 123, and the value is sent
		// back as 01 23, with a leading zero digit filling the first byte.
		bcd.onScreenSend(bytes("02 01 23"));
		assertEquals("123", text(bcd, R.id.edittext1));
		bcd.findViewById(R.id.button3).performClick();
		assertEquals("01 01 23", bcd.nextState);
		EditText digits = bcd.findViewById(R.id.edittext1);
		// As with the text buffer, deleting the device's value leaves it unchanged.
		digits.setSelection(0, 3);
		digits.getText().delete(0, 3);
		assertEquals("123", digits.getText().toString());
	}
}
