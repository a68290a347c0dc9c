/*
 * Exercises the diagnosis measure screens through the Chain helpers and DiagnosticDevice.paired.
 * open picks a diagnosis menu option by its row text and waits until the screen's rows match given
 * regexes in order. choose ticks rows in a menu's choice list and confirms. The tests then check
 * the requests the device logged, the graph views, and the rows the reports database holds. Two
 * tests check the value-decoding rules and drag reordering without the device.
 */
package com.allavan.rastherandroid.functions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.allavan.rastherandroid.Chain;
import com.allavan.rastherandroid.DiagnosticActivity;
import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.db.DataBaseHelper;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.screens.CreateOrChooseReportActivity;
import com.allavan.rastherandroid.utils.TouchInterceptor;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasuresTest {

	/** The sample module's measures as the rows show them: name, live value, unit. */
	private static final String RPM = "Rotação \\d+ rpm", BATTERY = "Bateria 1[2-3],\\d V";
	/**
	 * The order the Leituras rows show by default. The air-conditioning row may show either state.
	 */
	private static final String[] ALL = { RPM, "Ar cond\\. (Ligado|Desligado)", "Chassi 9BWZZZ377VT004251", BATTERY };

	/** The diagnosis menu option's screen, once its rows show these values. */
	private static <T extends RastherListMeasuresActivity> T open(String option, Class<T> type, String... rows) throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(0);
		// The option's row index in the diagnosis menu. An option that is absent gives -1.
		Chain.pick(diagnostic, Chain.rows(diagnostic).indexOf(option));
		T screen = Chain.next(type);
		assertTrue(live(screen, rows));
		return screen;
	}

	private static boolean live(Activity screen, String... rows) {
		// Rows joined by "|" are matched against the regexes joined by an escaped pipe. So the row
		// count and order must match exactly, and each row must match in full.
		return Chain.run(5000, () -> String.join("|", Chain.rows(screen)).matches(String.join("\\|", rows)));
	}

	/** Checks these rows of a choice list and presses OK once the exchange in flight has ended. */
	private static void choose(MeasuresActivity measures, int menuItem, int list, int... rows) {
		shadowOf(measures).clickMenuItem(menuItem);
		ListView choice = measures.findViewById(list);
		for (int row : rows)
			((CheckBox) choice.getAdapter().getView(row, null, choice).findViewById(R.id.checkbox_title)).performClick();
		// The condition is never true, so this simply waits the full 300 while the looper runs.
		Chain.run(300, () -> false);
		measures.findViewById(R.id.btn_drag_ok).performClick();
	}

	private static int sent(String request) {
		// Copies the log before counting, since the device may still be appending to it.
		return Collections.frequency(new ArrayList<String>(DiagnosticDevice.paired.requests), request);
	}

	private static String stored(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH + DataBaseHelper.DB_REPORTS_NAME, null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		String rows = "";
		// Each row's first column followed by ";", so an empty table gives "".
		while (c.moveToNext())
			rows += c.getString(0) + ";";
		c.close();
		db.close();
		return rows;
	}

	/** Leituras: every supported measure with its live value and unit, polled, and a screenshot. */
	@Test
	public void measuresShowLiveValuesWithUnits() throws Exception {
		MeasuresActivity measures = open("Leituras", MeasuresActivity.class, ALL);
		List<String> first = Chain.rows(measures);
		// A later read differs from the first, which shows the values are being polled.
		assertTrue(Chain.run(5000, () -> !Chain.rows(measures).equals(first)));
		assertTrue(live(measures, ALL));
		assertTrue(DiagnosticDevice.paired.requests.containsAll(Arrays.asList("10 21 00", "10 25 05 04 00 01 02 03", "10 26 00")));

		shadowOf(measures).clickMenuItem(R.id.menu_save_screenshot);
		// The first screenshot is saved as screenshot0.png and must not be empty.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Rasther Android/Screenshots/screenshot0.png").length() > 0);
	}

	/** Análise gráfica: the measures with a graph range, each with its value, unit and bar. */
	@Test
	public void graphicAnalysisShowsBars() throws Exception {
		GraphicAnalysisActivity bars = open("Análise gráfica", GraphicAnalysisActivity.class, RPM, BATTERY);
		assertTrue(DiagnosticDevice.paired.requests.contains("10 25 05 04 00 03"));
		ListView list = bars.findViewById(R.id.listview);
		for (int i = 0; i < 2; i++)
			assertEquals(1, ((ViewGroup) list.getAdapter().getView(i, null, list).findViewById(R.id.linear_drawing)).getChildCount());
	}

	/** Two measures graphed against time; pause stops the polling and resume restarts it. */
	@Test
	public void twoMeasuresGraphedPausedAndResumed() throws Exception {
		MeasuresActivity measures = open("Leituras", MeasuresActivity.class, ALL);
		choose(measures, R.id.graphs, R.id.listview_graph, 0, 1);
		MeasuresGraphsActivity graphs = Chain.next(MeasuresGraphsActivity.class);
		// "Measure" reads "null" until the first value arrives for that graph.
		assertTrue(Chain.run(5000, () -> !graphs.items.get(0).getString("Measure").equals("null")
				&& !graphs.items.get(1).getString("Measure").equals("null")));
		assertEquals("Rotação", graphs.items.get(0).getString("Message value"));
		assertEquals("Bateria", graphs.items.get(1).getString("Message value"));
		assertTrue(DiagnosticDevice.paired.requests.contains("10 25 03 02 00 03"));
		for (int id : new int[] { R.id.linear_graph1, R.id.linear_graph2 })
			assertTrue(((ViewGroup) graphs.findViewById(id)).getChildAt(0) instanceof GraphicalView);

		shadowOf(graphs).clickMenuItem(R.id.pause);
		// The first wait lets a poll already in flight end. The count after the second wait must
		// not have moved.
		Chain.run(300, () -> false);
		int polls = sent("10 26 00");
		Chain.run(300, () -> false);
		assertEquals(polls, sent("10 26 00"));
		shadowOf(graphs).clickMenuItem(R.id.resume);
		// Resuming must send more than five new polls within the wait.
		assertTrue(Chain.run(3000, () -> sent("10 26 00") > polls + 5));
	}

	/** Two measures saved to a report created on the way, then a paused graph saved to it. */
	@Test
	public void measuresAndAGraphSavedToAReport() throws Exception {
		MeasuresActivity measures = open("Leituras", MeasuresActivity.class, ALL);
		// Rows 0 and 3 of the report list are rotation and battery.
		choose(measures, R.id.reports, R.id.listview_report, 0, 3);
		Activity create = Chain.next(CreateOrChooseReportActivity.class);
		((EditText) create.findViewById(R.id.edtPlate)).setText("ABC1234");
		create.findViewById(R.id.btnChoosePlate).performClick();
		// The create screen's own intent stands in as the request, with its result delivered to
		// measures as OK.
		shadowOf(measures).receiveResult(create.getIntent(), Activity.RESULT_OK, shadowOf(create).getResultIntent());
		String saved = stored("select MEASURES_NOME || ' ' || MEASURES_VALOR || ' ' || MEASURES_UNIDADE from measures_t");
		assertTrue(saved, saved.matches(RPM + ";" + BATTERY + ";"));

		// In the graph list, row 1 is the battery, unlike the report list's row 3. Only Rotação
		// and Bateria are listed there.
		choose(measures, R.id.graphs, R.id.listview_graph, 1);
		MeasuresGraphsActivity graphs = Chain.next(MeasuresGraphsActivity.class);
		assertTrue(Chain.run(5000, () -> !graphs.items.get(0).getString("Measure").equals("null")));
		shadowOf(graphs).clickMenuItem(R.id.pause);
		Chain.run(300, () -> false);
		shadowOf(graphs).clickMenuItem(R.id.reports);
		// Only graphs stored with a non-empty image count.
		assertEquals("Bateria;", stored("select GRAPHICS_NOME from graphics_t where length(GRAPHICS_IMG) > 0"));
	}

	/** Rules: values are little-endian, signed by their last byte, scaled by the decimal places. */
	@Test
	public void valuesDecodeWithDecimalsAndSigns() {
		// Bytes D2 04 00 00 between indexes 1 and 5 read little-endian give 0x04D2 = 1234. The end
		// index excludes itself.
		assertEquals(1234, MeasuresActivity.signed(Arrays.asList("00", "D2", "04", "00", "00"), 1, 5), 0);
		assertEquals(-2, MeasuresActivity.signed(Arrays.asList("FE", "FF", "FF", "FF"), 0, 4), 0);
		// Only the bytes in range count, so FE FF alone already gives -2.
		assertEquals(-2, MeasuresActivity.signed(Arrays.asList("FE", "FF"), 0, 2), 0);
		// The decimal point is a comma. For -2 with two places, the leading zero is kept, giving
		// -0,02.
		assertEquals("123,4", MeasuresActivity.decimal(1234, 1));
		assertEquals("-0,02", MeasuresActivity.decimal(-2, 2));
		assertEquals("850", MeasuresActivity.decimal(850, 0));
	}

	/** Rules: a row dragged to another place moves the rows between, and the device is told the new order. */
	@Test
	public void dragReordersTheMeasures() throws Exception {
		MeasuresActivity measures = open("Leituras", MeasuresActivity.class, ALL);
		shadowOf(measures).clickMenuItem(R.id.order);
		TouchInterceptor drag = measures.findViewById(R.id.listview_drag);
		// Gives the drag list time to show its four rows.
		Chain.run(300, () -> drag.getChildCount() == 4);
		drag.getOnItemLongClickListener().onItemLongClick(drag, drag.getChildAt(0), 0, 0);
		View target = drag.getChildAt(2);
		long now = SystemClock.uptimeMillis();
		// Releasing at the middle of row 2 drops row 0 there, so rows 1 and 2 move up one place
		// each.
		drag.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, target.getTop() + target.getHeight() / 2, 0));
		measures.findViewById(R.id.btn_drag_ok).performClick();
		assertTrue(live(measures, ALL[1], ALL[2], ALL[0], ALL[3]));
		// The device is sent the new order once OK is pressed.
		assertTrue(Chain.run(5000, () -> DiagnosticDevice.paired.requests.contains("10 25 05 04 01 02 00 03")));
	}
}
