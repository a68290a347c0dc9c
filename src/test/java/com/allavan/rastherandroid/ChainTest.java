/*
 * Runs the app end to end against the simulated device, using Chain to walk the screens: the
 * catalogue to the diagnosis menu, connector D0, the module and application searches, history,
 * favourites, a function-led run and clear memory. Tests check the request strings the device
 * received, the menu rows and the rows stored in the history and favourites database. The device's
 * request list collects across steps, so tests clear it before the step whose requests they check.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.allavan.rastherandroid.choice.AutomakerActivity;
import com.allavan.rastherandroid.choice.ConnectorActivity;
import com.allavan.rastherandroid.choice.FavoritesActivity;
import com.allavan.rastherandroid.choice.FunctionActivity;
import com.allavan.rastherandroid.choice.HistoryActivity;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.db.DataBaseHelper;
import com.allavan.rastherandroid.functions.ItemsActivity;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChainTest {

	/**
	 * The full diagnosis menu in display order; tests whose module offers fewer options compare
	 * their own lists.
	 */
	private static final List<String> MENU = Arrays.asList("Códigos de defeito", "Análise gráfica", "Leituras",
			"Atuadores", "Ajustes", "Programações", "Apagar memória", "Identificação da ECU");

	/** Rows of history_t (HISTORY_) or favorites_t (FAVORITES_): automaker, vehicle, system, connector, module. */
	private static String stored(String p) {
		// Reads the database file straight from DB_PATH, read-only, so only what the app has
		// committed is seen.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH + DataBaseHelper.DB_HIST_FAV_NAME, null,
				SQLiteDatabase.OPEN_READONLY);
		// The table name comes from the prefix: HISTORY_ gives history_t.
		Cursor c = db.rawQuery("select " + p + "AUTOMAKER_NAME, " + p + "VEHICLE_NAME, " + p + "SYSTEM_NAME, " + p + "CONNECTOR_NAME, "
				+ p + "MODULE_XML from " + p.toLowerCase() + "t", null);
		// All rows in one string, each as five fields joined by slashes and ended by a semicolon,
		// so an equality check also fixes the row count and order.
		String rows = "";
		while (c.moveToNext())
			rows += c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2) + "/" + c.getString(3) + "/" + c.getString(4) + ";";
		c.close();
		db.close();
		return rows;
	}

	/** Catalogue to the diagnosis menu: module downloaded with the connector's pins, options listed, history written. */
	@Test
	public void catalogueReachesTheDiagnosisMenu() throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(0);
		assertEquals(MENU, Chain.rows(diagnostic));
		assertEquals(2, DiagnosticDevice.paired.module.size());
		// containsAll checks presence only; neither the order nor any other request matters here.
		assertTrue(DiagnosticDevice.paired.requests.containsAll(Arrays.asList("10 14 02 07 0F", "10 10 00", "10 11 00", "10 27 00")));
		assertEquals("Marca A/Compacto/Injeção direta (10-)/OBD-II 16 pinos/101;", stored("HISTORY_"));
	}

	/** The D0 connector sends pins 7 and 1, on the first start and again on OK once the diagnosis returns. */
	@Test
	public void d0KeepsItsPinsOnASecondStart() throws Exception {
		Chain.home().findViewById(R.id.home_button_diagnostico).performClick();
		ConnectorActivity connector = Chain.until(ConnectorActivity.class);
		// The last connector row is D0; picking it opens a dialog whose own list then gets its
		// first row clicked.
		Chain.pick(connector, Chain.rows(connector).size() - 1);
		((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		DiagnosticActivity diagnostic = Chain.walk();
		diagnostic.onBackPressed();
		Chain.confirm();
		// Back only asks; the confirmed stop ends with the screen finishing, awaited for up to
		// 5000 ms.
		assertTrue(Chain.run(5000, diagnostic::isFinishing));

		PositionActivity position = Chain.last(PositionActivity.class);
		// The return to Position is driven by hand: a cancelled result for requestDiagnostic, then
		// a resume.
		shadowOf(position).callOnActivityResult(PositionActivity.requestDiagnostic, Activity.RESULT_CANCELED, null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(position);
		// Cleared so that only what the second OK sends is checked.
		DiagnosticDevice.paired.requests.clear();
		// 700 ms lets the work of the resume settle before OK is pressed.
		Chain.run(700, () -> false);
		position.findViewById(R.id.button_ok).performClick();
		Chain.next(DiagnosticActivity.class);
		assertTrue(DiagnosticDevice.paired.requests.contains("10 14 02 07 01"));
	}

	/** Marca B's vehicle of this name, first row of each later list: its Position, settled. */
	private static PositionActivity position(String vehicle) throws Exception {
		Chain.home().findViewById(R.id.home_button_diagnostico).performClick();
		Chain.pick(Chain.next(Activity.class), 1);
		Activity screen = Chain.next(Activity.class);
		// The vehicle is found by its text, so its row number in Marca B's list does not matter.
		Chain.pick(screen, Chain.rows(screen).indexOf(vehicle));
		return Chain.until(PositionActivity.class);
	}

	/** Module 2000 on D1: CAN is refused, ISO (2307) answers and its menu opens; the history entry searches again. */
	@Test
	public void obdSearchOpensTheModuleFound() throws Exception {
		PositionActivity position = position("SUV");
		// The device answers only ISO, so the CAN attempt is refused and the search moves on.
		DiagnosticDevice.paired.protocols = Arrays.asList("ISO");
		position.findViewById(R.id.button_ok).performClick();
		DiagnosticActivity diagnostic = Chain.next(DiagnosticActivity.class);
		// The module the search found reaches the diagnosis as the Module XML extra.
		assertEquals("2307", diagnostic.getIntent().getStringExtra("Module XML"));
		assertEquals(Arrays.asList("Códigos de defeito", "Apagar memória"), Chain.rows(diagnostic));
		assertTrue(DiagnosticDevice.paired.requests.containsAll(Arrays.asList("31", "10 14 02 06 0E", "10 14 02 07 0F")));

		diagnostic.onBackPressed();
		Chain.confirm();
		assertTrue(Chain.run(5000, diagnostic::isFinishing));
		DiagnosticDevice.paired.requests.clear();
		// The automaker screen from the first run still exists and opens History from its menu.
		shadowOf(Chain.last(AutomakerActivity.class)).clickMenuItem(R.id.history);
		Chain.pick(Chain.next(HistoryActivity.class), 0);
		assertEquals("2307", Chain.next(DiagnosticActivity.class).getIntent().getStringExtra("Module XML"));
		// Requests were cleared before, so 31 here shows the history entry searched again instead
		// of reusing 2307.
		assertTrue(DiagnosticDevice.paired.requests.contains("31"));
	}

	/** Module with bit 31: the device names applications 10 and 11; 10 does not answer, so after the time-out 11 runs. */
	@Test
	public void applicationSearchRunsTheCandidateThatAnswers() throws Exception {
		PositionActivity position = position("Utilitário");
		// The device's live list, not a copy, so the conditions below see requests as they arrive.
		List<String> sent = DiagnosticDevice.paired.requests;
		position.findViewById(R.id.button_ok).performClick();
		// List.toString joins entries with a comma and a space, so this matches the requests as
		// one run in exactly this order.
		assertTrue(Chain.run(30000, () -> sent.toString().contains("10 14 02 0C 0D, 0F, 10 10 00, 0F, 10 11 00, 0F")));
		// Moves the clock past the wait for application 10, after which 11 is tried.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		DiagnosticActivity diagnostic = Chain.next(DiagnosticActivity.class);
		assertEquals("Injeção direta", diagnostic.getIntent().getStringExtra("System Name"));
		assertTrue(sent.contains("10 14 02 06 0E"));
	}

	/** D0 on the vehicle whose module has bit 31: module 101 is downloaded on pins 7 and 1 and the application search runs. */
	@Test
	public void d0RunsTheApplicationSearch() throws Exception {
		Chain.home().findViewById(R.id.home_button_diagnostico).performClick();
		Chain.pick(Chain.next(Activity.class), 1);
		Activity screen = Chain.next(Activity.class);
		Chain.pick(screen, Chain.rows(screen).indexOf("Utilitário"));
		ConnectorActivity connector = Chain.until(ConnectorActivity.class);
		Chain.pick(connector, Chain.rows(connector).size() - 1);
		((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		DiagnosticActivity diagnostic = Chain.walk();
		assertEquals(MENU, Chain.rows(diagnostic));
		assertTrue(DiagnosticDevice.paired.requests.containsAll(Arrays.asList("38", "10 14 02 07 01")));
	}

	/** Back stops the diagnosis; the history entry re-runs the stored vehicle to its menu. */
	@Test
	public void historyEntryReruns() throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(0);
		diagnostic.onBackPressed();
		Chain.confirm();
		assertTrue(Chain.run(5000, diagnostic::isFinishing));
		// 10 12 00 is the request the confirmed stop must have sent.
		assertTrue(DiagnosticDevice.paired.requests.contains("10 12 00"));

		shadowOf(Chain.last(AutomakerActivity.class)).clickMenuItem(R.id.history);
		Chain.pick(Chain.next(HistoryActivity.class), 0);
		diagnostic = Chain.next(DiagnosticActivity.class);
		assertEquals(MENU, Chain.rows(diagnostic));
		// The rerun restores the stored vehicle, Compacto, the one automaker row 0 led to.
		assertEquals("Compacto", diagnostic.getIntent().getStringExtra("Vehicle Name"));
	}

	/** A favourite is added once; new choice stops and reopens the automakers, whose favourites re-run it. */
	@Test
	public void favouriteAddedAndReruns() throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(1);
		shadowOf(diagnostic).clickMenuItem(R.id.add_favorite);
		assertEquals(diagnostic.getString(R.string.successfully_add), ShadowToast.getTextOfLatestToast());
		// A second add of the same choice shows already_exists and leaves one stored row.
		shadowOf(diagnostic).clickMenuItem(R.id.add_favorite);
		assertEquals(diagnostic.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("Marca B/Furgão/ABS (14-18)/OBD-II 16 pinos/101;", stored("FAVORITES_"));

		shadowOf(diagnostic).clickMenuItem(R.id.new_choice);
		// New choice needs confirming; then the automaker list starts and the diagnosis is
		// finishing.
		Chain.confirm();
		AutomakerActivity automaker = Chain.next(AutomakerActivity.class);
		assertTrue(diagnostic.isFinishing());
		shadowOf(automaker).clickMenuItem(R.id.favorites);
		Chain.pick(Chain.next(FavoritesActivity.class), 0);
		diagnostic = Chain.next(DiagnosticActivity.class);
		assertEquals(MENU, Chain.rows(diagnostic));
		assertEquals("Furgão", diagnostic.getIntent().getStringExtra("Vehicle Name"));
	}

	/** A function walks the chain its modules allow; the diagnosis keeps its option and opens it. */
	@Test
	public void functionLedRunReachesItsItem() throws Exception {
		Chain.home().findViewById(R.id.home_button_funcao).performClick();
		FunctionActivity functions = Chain.next(FunctionActivity.class);
		List<String> rows = Chain.rows(functions);
		// Only the functions the modules allow are listed, two here.
		assertEquals(Arrays.asList("Ajustes básicos", "Teste de atuadores"), rows);
		Chain.pick(functions, rows.indexOf("Teste de atuadores"));
		DiagnosticActivity diagnostic = Chain.walk();
		assertEquals(Arrays.asList("Códigos de defeito", "Atuadores"), Chain.rows(diagnostic));
		// Nothing is clicked: after its menu the diagnosis itself starts ItemsActivity, awaited
		// for up to 5000 ms.
		Intent item = Host.nextStarted(5000);
		assertEquals(ItemsActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("Atuadores", item.getStringExtra("cameFrom"));
		// The same ids as module 101's Actuator items, 101 and 102.
		assertArrayEquals(new String[] { "101", "102" }, item.getStringArrayExtra("ALL Function ID"));
	}

	/** Clear memory: confirmed, 10 33 00 is sent, acknowledged, and the result shown. */
	@Test
	public void clearMemorySendsItsCommandAndShowsTheResult() throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(0);
		Chain.pick(diagnostic, MENU.indexOf("Apagar memória"));
		Chain.confirm();
		String success = diagnostic.getString(R.string.success);
		// Polls up to 5000 ms for a showing dialog whose message is the success text.
		assertTrue(Chain.run(5000, () -> success.equals(Chain.dialogMessage())));
		List<String> sent = DiagnosticDevice.paired.requests;
		// The last two requests: the clear command, then 0F.
		assertEquals(Arrays.asList("10 33 00", "0F"), sent.subList(sent.size() - 2, sent.size()));
	}
}
