/*
 * Robolectric tests of the trouble-code and ECU-identification screens against the simulated
 * diagnostic device. They check codes and ECU strings read over its link, shown with texts looked
 * up in the app's databases, and saved into a report. Two tests walk the app from the diagnostic
 * list through the Chain helpers. Two build the trouble-code screen directly with screen(), after
 * the splash has installed the sample data, and call its parsing and lookup methods. stored reads
 * back what was written to the reports database, so each save is checked in the stored rows rather
 * than on screen.
 */
package com.allavan.rastherandroid.functions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.allavan.rastherandroid.Chain;
import com.allavan.rastherandroid.DiagnosticActivity;
import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherAndroid;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.db.DataBaseHelper;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.host.Host;
import com.allavan.rastherandroid.model.CodigoDefeito;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.screens.CreateOrChooseReportActivity;
import com.allavan.rastherandroid.utils.DiagnosticSingleton;
import com.allavan.rastherandroid.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TroubleCodesTest {

	/** The report database's rows for a query, columns joined by "/". */
	private static String stored(String sql) {
		// Opened read-only on the file the app writes, so reading cannot alter the report; cursor
		// and database are closed after each query.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.DB_PATH + DataBaseHelper.DB_REPORTS_NAME, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		String rows = "";
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				rows += c.getString(i) + (i + 1 < c.getColumnCount() ? "/" : ";");
		c.close();
		db.close();
		return rows;
	}

	/** Codes read with their texts, saved to a report created for them, then cleared. */
	@Test
	public void codesReadSavedAndCleared() throws Exception {
		// With no current report, the reports menu has to open the report chooser instead of
		// saving at once.
		DiagnosticSingleton.getInstance().setRelatorio(null);
		Chain.pick(Chain.diagnostic(0), 0);
		TroubleCodesActivity codes = Chain.next(TroubleCodesActivity.class);
		// The simulated device holds P0100 with status 03 and P0300 with status 02 and symptom 1.
		// They show as Present and Intermittent, and symptom 1 shows as Motor falhando. A row is
		// code, status, description and symptom joined by spaces, so P0100, which has no symptom,
		// ends at its description.
		assertEquals(Arrays.asList("P0100 Present Sensor de fluxo de ar - circuito - Presente",
				"P0300 Intermittent Falha de combustão detectada - Intermitente Motor falhando"), Chain.rows(codes));

		shadowOf(codes).clickMenuItem(R.id.menu_reports);
		Activity report = Chain.next(CreateOrChooseReportActivity.class);
		((EditText) report.findViewById(R.id.edtPlate)).setText("ABC1234");
		report.findViewById(R.id.btnChoosePlate).performClick();
		// Robolectric does not deliver the result by itself. The chooser's result intent is handed
		// to the trouble-code screen, matched by the intent that started the chooser, before the
		// stored rows are read.
		shadowOf(codes).receiveResult(report.getIntent(), Activity.RESULT_OK, shadowOf(report).getResultIntent());
		assertEquals("P0100/Present/Sensor de fluxo de ar - circuito - Presente/;P0300/Intermittent/Falha de combustão detectada - Intermitente/Motor falhando;",
				stored("select TROUBLECODES_CODIGO, TROUBLECODES_STATUS, TROUBLECODES_DESCRICAO, TROUBLECODES_SINTOMA from troublecodes_t"));

		shadowOf(codes).clickMenuItem(R.id.menu_erase_memory);
		Chain.confirm();
		// Clearing is confirmed, then the test waits up to 5000 for the success message. After
		// that the device's code list must be empty, since its clear command empties it.
		assertTrue(Chain.run(5000, () -> codes.getString(R.string.dtc_sucess).equals(Chain.dialogMessage())));
		assertTrue(DiagnosticDevice.paired.codes.isEmpty());
		Chain.confirm();
		// After the second confirm the list is read again, and its only row is the no-troubles
		// text.
		assertTrue(Chain.run(5000, () -> Chain.rows(codes).equals(Arrays.asList(codes.getString(R.string.no_troubles_found)))));
	}

	/** The ECU option's help text from the menu, then OK: the identification read, shown with its labels, captured and saved to the report. */
	@Test
	public void ecuIdentifiedAfterItsHelp() throws Exception {
		DiagnosticActivity diagnostic = Chain.diagnostic(0);
		// The option is picked by the position of its label in the list, so the test does not
		// depend on where it sits.
		Chain.pick(diagnostic, Chain.rows(diagnostic).indexOf("Identificação da ECU"));
		InfoManActivity help = Chain.next(InfoManActivity.class);
		assertEquals("Ligue a ignição", ((TextView) help.findViewById(R.id.text_center)).getText().toString());
		// button3 is the help screen's OK, which leads on to the identification screen.
		help.findViewById(R.id.button3).performClick();
		EcuActivity ecu = Chain.next(EcuActivity.class);
		// Each row pairs an app label with the device string of the same index: 036906032 for
		// index 0 and SW 1.02 for index 1.
		assertEquals(Arrays.asList("Número da peça 036906032", "Versão do software SW 1.02"), Chain.rows(ecu));
		assertTrue(ecu.findViewById(R.id.txt_title_2).isShown());
		assertEquals(ecu.getString(R.string.ecu_identification), ((TextView) ecu.findViewById(R.id.txt_title_2)).getText().toString());

		shadowOf(ecu).clickMenuItem(R.id.menu_save_screenshot);
		// File.length is 0 for a missing file, so this checks that the screenshot exists and has
		// content.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Rasther Android/Screenshots/screenshot0.png").length() > 0);

		// The report is inserted directly and made current, so here the reports menu saves at once
		// without the chooser. Each stored row carries that report's id.
		Relatorio report = new DataBaseAdapter(ecu).open(DataBaseAdapter.DB_INDEX_REPORTS).insertReport(new Relatorio("ABC1234"));
		DiagnosticSingleton.getInstance().setRelatorio(report);
		shadowOf(ecu).clickMenuItem(R.id.menu_reports);
		assertEquals(report.getId() + "/Número da peça/036906032;" + report.getId() + "/Versão do software/SW 1.02;",
				stored("select ECUIDENTIFICATIONS_REPORTS_ID, ECUIDENTIFICATIONS_MENSAGEM, ECUIDENTIFICATIONS_VALOR from ecuidentifications_t"));
	}

	/** The screen on module 101 after a fresh install, its device talk left aside. */
	private static TroubleCodesActivity screen() throws Exception {
		Host.install();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		// Waits for the splash to start its next screen; the trouble-code screen is then built
		// directly on module 101 instead of being reached through the menus.
		Host.nextStarted(20000);
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("Module XML", "101").putExtra("System Type Image Path", "none");
		return Robolectric.buildActivity(TroubleCodesActivity.class, intent).setup().get();
	}

	/** Code, status, text with condition, symptom, as shown and saved. */
	private static List<String> shown(TroubleCodesActivity screen, String reply) {
		// The reply becomes a byte message for getDtc, and the four fields are read back through
		// CodigoDefeito's getters.
		CodigoDefeito code = new CodigoDefeito(screen.getDtc(Utils.createMessageFromString(reply)));
		return Arrays.asList(code.getCodigo(), code.getStatus(), code.getDescricao(), code.getSintoma());
	}

	/** A code reply: status, then code and symptom by their lengths; the first table holding the code gives its texts, else INFO 26. */
	@Test
	public void codeRepliesParsed() throws Exception {
		TroubleCodesActivity screen = screen();
		// The bytes 50 00 0A are the reply, its status and a length of 10. Next come 01 as the
		// status byte (Past), 05 with P0300, and 01 with symptom 1. The description still ends in
		// "- Intermitente" under status 01, so that suffix follows the code and not the status
		// byte.
		assertEquals(Arrays.asList("P0300", "Past", "Falha de combustão detectada - Intermitente", "Motor falhando"),
				shown(screen, "50 00 0A 01 05 50 30 33 30 30 01 31"));
		// Status 09 reads Other, and u1234 has no text. Its symptom 7 comes back as sent.
		assertEquals(Arrays.asList("u1234", "Other", "Sem descrição", "7"), shown(screen, "50 00 0A 09 05 75 31 32 33 34 01 37"));
		// Length 09 ends at a symptom length of 00, which gives an empty symptom. The lower-case
		// p0100 keeps its case yet still finds its text, and status 00 reads No status.
		assertEquals(Arrays.asList("p0100", "No status", "Sensor de fluxo de ar - circuito - Presente", ""),
				shown(screen, "50 00 09 00 05 70 30 31 30 30 00"));
	}

	/** Texts by table, index and the language chosen; a missing index reads empty. */
	@Test
	public void textsByIndexAndLanguage() throws Exception {
		TroubleCodesActivity screen = screen();
		String[] misfire = { "Falha de combustão detectada", "Fallo de combustión detectado", "Misfire detected" };
		// Language Position 0, 1 and 2 give Portuguese, Spanish and English. The preference is
		// committed before each lookup and the same screen answers differently each time, so
		// getStringDB reads it on every call.
		for (int language = 0; language < 3; language++) {
			screen.getSharedPreferences("Rasther Preferences", 0).edit().putInt("Language Position", language).commit();
			assertEquals(misfire[language], screen.getStringDB("DTC", "302", "LONG"));
		}
		assertEquals("Intermittent", screen.getStringDB("CONDDTC", "2", "LONG"));
		// An index with no row gives an empty string, not null.
		assertEquals("", screen.getStringDB("DTC", "999", "LONG"));
	}
}
