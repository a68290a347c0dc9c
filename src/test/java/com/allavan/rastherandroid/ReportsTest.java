/*
 * Robolectric tests of the report feature: creating or choosing a report for a system, listing,
 * filtering and deleting reports from home, viewing one as an HTML page fed by a written
 * content.json, saving an observation, the DataBaseAdapter queries behind the lists, and that the
 * page's field names match the Gson output. Each test starts from a finished splash and an open
 * reports database held in db; report inserts rows through it. Reports travel between screens as
 * Serializable extras: PRE_REPORT in, POS_REPORT back as the result, REPORT to the viewer.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.host.Host;
import com.allavan.rastherandroid.model.*;
import com.allavan.rastherandroid.screens.*;
import com.allavan.rastherandroid.utils.DiagnosticSingleton;
import com.allavan.rastherandroid.utils.GeneralExclusionStrategy;
import com.allavan.rastherandroid.utils.SelectOrderBy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Opened in splash on the reports database; tests insert and read through it beside the
	 * activities.
	 */
	private DataBaseAdapter db;
	/**
	 * The intent the splash starts, kept so a test can open the home screen.
	 */
	private Intent home;

	@Before
	public void splash() throws Exception {
		Host.install();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		home = Host.nextStarted(20000);
		db = new DataBaseAdapter(RuntimeEnvironment.getApplication());
		// Every insert and query helper below needs the reports database opened first.
		db.open(DataBaseAdapter.DB_INDEX_REPORTS);
	}

	/**
	 * Inserts a report with the plate, the system id and system type 3, and returns what
	 * insertReport gives back, whose id the tests compare.
	 */
	private Relatorio report(String plate, long sisId) {
		Relatorio r = new Relatorio(plate);
		r.setSisId(sisId);
		r.setSisTypeId(3);
		return db.insertReport(r);
	}

	/** The draft RastherListActivity.selectReport hands over. */
	private Activity createOrChoose() {
		// Only system id 7 and its name are set: the create test checks the name reaches the
		// stored row, and the choose test lists by id 7.
		Relatorio pre = new Relatorio();
		pre.setSisId(7);
		pre.setSisNome("Injection");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrChooseReportActivity.class).putExtra("PRE_REPORT", pre);
		return Robolectric.buildActivity(CreateOrChooseReportActivity.class, intent).setup().get();
	}

	/**
	 * Reads the result a create-or-choose screen ends with: it must be finishing with RESULT_OK,
	 * and the report is its POS_REPORT extra.
	 */
	private static Relatorio posReport(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return (Relatorio) shadowOf(activity).getResultIntent().getSerializableExtra("POS_REPORT");
	}

	private ViewReportActivity view(Relatorio r) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewReportActivity.class).putExtra("REPORT", r);
		return Robolectric.buildActivity(ViewReportActivity.class, intent).setup().get();
	}

	private static String content() throws Exception {
		// The viewer writes the report data here, beside the page that loads it; read as UTF-8.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "examplevendor/report/content.json").toPath()), "UTF-8");
	}

	private static void clickOk() {
		// Presses the latest dialog's positive button, then idles the main looper so work posted
		// by the click is done before asserting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportCreatedByPlateGoesBackToCaller() {
		Activity activity = createOrChoose();
		((EditText) activity.findViewById(R.id.edtPlate)).setText("ABC1234");
		activity.findViewById(R.id.btnChoosePlate).performClick();
		Relatorio created = posReport(activity);
		// An id above 0 shows the row was inserted; loadReport reads it back to check the typed
		// plate and the name from PRE_REPORT.
		assertTrue(created.getId() > 0);
		Relatorio stored = db.loadReport(created);
		assertEquals("ABC1234", stored.getPlaca());
		assertEquals("Injection", stored.getSisNome());
	}

	@Test
	public void reportChosenFromTheSystemsList() throws Exception {
		// A report for system 8, which must not show in system 7's list, hence a count of 1.
		report("OTHER1", 8);
		Relatorio mine = report("ABC1234", 7);
		Activity activity = createOrChoose();
		activity.findViewById(R.id.btnChooseReport).performClick();
		// The choice screen is started for a result; the test runs it from the recorded intent.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity choose = Host.start(started);
		ListView list = (ListView) choose.findViewById(R.id.listViewReport);
		assertEquals(1, list.getAdapter().getCount());
		// Clicking row 0 ends the choice screen with RESULT_OK.
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		// Robolectric does not route the result back by itself; receiveResult hands the choice's
		// result intent to the caller, which then ends with it.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertEquals(mine, posReport(activity));
	}

	@Test
	public void listFromHomeFilteredByPlateAndReportDeleted() throws Exception {
		report("ABC1234", 7);
		Relatorio gone = report("XYZ9876", 7);
		Activity started = Host.start(home);
		// The diagnosis in progress saves to it
		DiagnosticSingleton.getInstance().setRelatorio(gone);
		started.findViewById(R.id.home_button_relatorio).performClick();
		// Host.nextStarted takes the intent the home button started, with 1000 as its limit.
		ReportsActivity reports = (ReportsActivity) Host.start(Host.nextStarted(1000));
		((EditText) reports.findViewById(R.id.edtPlate)).setText("xyz");
		ListView list = (ListView) reports.findViewById(R.id.listViewReport);
		assertEquals(1, list.getAdapter().getCount());
		// A long-press is replaced by a delete menu item whose getMenuInfo gives gone's id as the
		// row's id.
		reports.onContextItemSelected(new RoboMenuItem(R.id.deletar) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, gone.getId());
			}
		});
		// Deletion happens only once the confirmation dialog's OK is pressed.
		clickOk();
		assertEquals(0, list.getAdapter().getCount());
		// One report is left in the whole table.
		assertEquals(1, db.getAllReport("REPORTS_ID", SelectOrderBy.DESC).getCount());
		// Deleting the report the diagnosis holds also clears it from DiagnosticSingleton.
		assertNull(DiagnosticSingleton.getInstance().getRelatorio());
	}

	@Test
	public void reportViewedWithItsDataWritten() throws Exception {
		Relatorio r = report("ABC1234", 7);
		// One entry of each kind is stored so every list in content.json has a first element to
		// check.
		CodigoDefeito dtc = new CodigoDefeito();
		dtc.setCodigo("P0300");
		db.insertTroubleCode(Arrays.asList(dtc), r);
		RastherListActivity.Item item = new RastherListActivity.Item();
		// The firsts table below shows where each string lands: Name as the ECU info's mensagem,
		// Message value as the measure and graph nome.
		item.addString("Name", "VIN");
		item.addString("Message value", "RPM");
		db.insertEcuInfo(Arrays.asList(new IdentificacaoECU(item)), r);
		db.insertMeasure(new Leitura(item), r);
		Grafico graph = new Grafico(item);
		// An 8 by 8 bitmap gives the graph an image; it is written as 0.jpg beside the page.
		graph.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		db.insertGraph(graph, r);
		UnderTest under = new UnderTest();
		under.setResultadoEixoDianteiro(UnderTestResult.OK);
		db.insertUnderTest(under, r);
		InspecaoVisual inspection = new InspecaoVisual();
		inspection.setPivos(true);
		db.insertInspecaoVisual(inspection, r);
		// As DiagnosticActivity's menu opens it, with the session report.
		ViewReportActivity activity = view(r);
		File dir = new File(Environment.getExternalStorageDirectory(), "examplevendor/report");
		// The WebView is pointed at index.html in the report folder on external storage.
		assertEquals("file:///" + dir + "/index.html", shadowOf((android.webkit.WebView) activity.findViewById(R.id.webViewReport)).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8").contains("content.json"));
		assertTrue(new File(dir, "0.jpg").exists());
		JsonObject json = JsonParser.parseString(content()).getAsJsonObject();
		// Plate and language are joined so one assertion checks both.
		assertEquals("ABC1234 PT", json.get("placa").getAsString() + " " + json.get("idioma").getAsString());
		// Each row gives a list in the JSON, a field of its first element and the expected text.
		String[][] firsts = { { "codigoDefeitoList", "codigo", "P0300" }, { "identificacaoECUList", "mensagem", "VIN" },
				{ "leituraList", "nome", "RPM" }, { "graficoList", "nome", "RPM" }, { "underList", "resultadoEixoDianteiro", "OK" },
				{ "inspecaoVisualList", "pivos", "true" } };
		for (String[] f : firsts)
			assertEquals(f[2], json.getAsJsonArray(f[0]).get(0).getAsJsonObject().get(f[1]).getAsString());
		// Export to PDF reaches PrintManager.print (Robolectric has no print service: README).
		assertTrue(shadowOf(activity).clickMenuItem(R.id.save));
	}

	@Test
	public void observationSaved() throws Exception {
		Relatorio r = report("ABC1234", 7);
		ViewReportActivity activity = view(r);
		// The obs menu item opens a dialog whose view is the EditText.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.obs));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Worn front tyres");
		clickOk();
		// The observation is stored in the database and written into content.json again.
		assertEquals("Worn front tyres", db.loadReport(r).getObservacao());
		assertTrue(content().contains("\"observacao\":\"Worn front tyres\""));
	}

	/** The lists' queries: by system and vehicle type, by plate in any case, newest first; delete cascades. */
	@Test
	public void reportQueries() {
		// Lowercase plate on purpose, to show the filters ignore case.
		Relatorio a = report("abc1234", 7);
		Relatorio b = report("ABD999", 7);
		Relatorio car = new Relatorio("ABC777");
		car.setSisId(7);
		car.setVehicleType(UnderVehicleType.UTILITARIO);
		db.insertReport(car);
		report("ABC1234", 8);
		// With NONE, all three system 7 reports come back newest first by id: car, b, a; system
		// 8's is left out.
		assertEquals(Arrays.asList(car.getId(), b.getId(), a.getId()), ids(db.getReportBySysId("7", UnderVehicleType.NONE)));
		// UTILITARIO keeps only car.
		assertEquals(Arrays.asList(car.getId()), ids(db.getReportBySysId("7", UnderVehicleType.UTILITARIO)));
		// "Bc" matches abc1234 and ABC777 in any case, not ABD999.
		assertEquals(Arrays.asList(car.getId(), a.getId()), ids(db.getReportBySysIdWithFilter("7", "Bc", UnderVehicleType.NONE)));
		// Over all systems "abc" matches a, car and system 8's ABC1234, so 3.
		assertEquals(3, db.getAllReportWithFilter("REPORTS_ID", SelectOrderBy.DESC, "abc").getCount());
		db.insertUnderTest(new UnderTest(), a);
		db.insertInspecaoVisual(new InspecaoVisual(), a);
		// Deleting a also removes its under test and visual inspection rows.
		db.deleteReport(a);
		assertEquals(0, db.loadUnder(a).size() + db.loadInspecaoVisual(a).size());
		// After the delete only system 8's ABC1234 holds "1234".
		assertEquals(1, db.getAllReportWithFilter("REPORTS_ID", SelectOrderBy.DESC, "1234").getCount());
	}

	/**
	 * Reads the REPORTS_ID column of each row, in the cursor's order.
	 */
	private static List<Long> ids(android.database.Cursor c) {
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext())
			ids.add(c.getLong(c.getColumnIndex("REPORTS_ID")));
		return ids;
	}

	/** Every field the page reads is a name in the JSON ViewReportActivity writes; graphs go as N.jpg, not in it. */
	@Test
	public void pageReadsTheJsonFieldNames() throws Exception {
		// One element per list makes Gson emit every nested field name.
		Relatorio r = new Relatorio();
		RastherListActivity.Item item = new RastherListActivity.Item();
		r.setLeituraList(Arrays.asList(new Leitura(item)));
		r.getCodigoDefeitoList().add(new CodigoDefeito());
		r.getIdentificacaoECUList().add(new IdentificacaoECU(item));
		r.getGraficoList().add(new Grafico());
		r.getUnderList().add(new UnderTest());
		r.getInspecaoVisualList().add(new InspecaoVisual());
		Set<String> names = new HashSet<String>();
		// serializeNulls keeps the names of null fields; the exclusion strategy drops bitmap,
		// checked next.
		collect(new GsonBuilder().serializeNulls().setExclusionStrategies(new GeneralExclusionStrategy()).create().toJsonTree(r), names);
		assertFalse(names.contains("bitmap"));
		String page = new String(Files.readAllBytes(new File("src/main/assets/report/index.html").toPath()), "UTF-8");
		// Either a one-letter name among r, u, c, e, m, g, v followed by a field, or an array
		// entry of a lowercase name then a capitalised one; group 1 or 2 holds the field name.
		Matcher m = Pattern.compile("\\b[rucemgv]\\.(\\w+)|\\[\"([a-z]\\w+)\", \"[A-Z]").matcher(page);
		int read = 0;
		for (; m.find(); read++)
			assertTrue(m.group(), names.contains(m.group(1) != null ? m.group(1) : m.group(2)));
		// More than 50 matches, so the pattern really finds the page's reads and does not pass on
		// none.
		assertTrue(read > 50);
		// Each constant of both enums must appear followed by a colon, for example "OK:".
		for (Enum<?>[] values : new Enum<?>[][] { UnderTestResult.values(), UnderVehicleType.values() })
			for (Enum<?> value : values)
				assertTrue(value.name(), page.contains(value.name() + ":"));
	}

	/**
	 * Walks arrays and objects to any depth, adding each object key; primitives and nulls add
	 * nothing.
	 */
	private static void collect(JsonElement e, Set<String> names) {
		if (e.isJsonArray())
			for (JsonElement child : e.getAsJsonArray())
				collect(child, names);
		else if (e.isJsonObject())
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				names.add(entry.getKey());
				collect(entry.getValue(), names);
			}
	}
}
