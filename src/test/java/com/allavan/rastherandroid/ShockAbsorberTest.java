/*
 * Runs the shock-absorber screens end to end after Host.install, a paired DiagnosticDevice and the
 * splash screen, then checks what the reports database holds. Each step follows one loop made of
 * the helpers: idleUntil waits while draining the main looper, started takes the caller's next
 * request for a result, Host.start opens that intent, and result hands the callee's result code
 * and intent back to the caller. The tests steer each wheel's reading through the device's damping
 * and keyHeld fields, and they read its requests log to see what the screens sent.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.host.DiagnosticDevice;
import com.allavan.rastherandroid.host.Host;
import com.allavan.rastherandroid.model.*;
import com.allavan.rastherandroid.screens.ViewReportActivity;
import com.allavan.rastherandroid.under.UnderCalc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShockAbsorberTest {

	/**
	 * Set up in splash. The tests write damping and keyHeld on it and read its requests log.
	 */
	private DiagnosticDevice device;
	private SharedPreferences prefs;
	/**
	 * Opened on the reports index, so reports, under-tests and visual inspections saved by the
	 * screens can be loaded back.
	 */
	private DataBaseAdapter db;

	@Before
	public void splash() throws Exception {
		prefs = Host.install().getSharedPreferences("Rasther Preferences", 0);
		device = DiagnosticDevice.pair();
		// The splash must run before any test opens a screen. The test fails if it starts no next
		// screen within the nextStarted wait.
		Robolectric.buildActivity(RastherAndroid.class).setup();
		assertNotNull(Host.nextStarted(20000));
		db = new DataBaseAdapter(RuntimeEnvironment.getApplication());
		// Opened only after the splash, because the splash is what creates the databases (see
		// StartTest).
		db.open(DataBaseAdapter.DB_INDEX_REPORTS);
	}

	/**
	 * Polls done up to 5000 times, sleeping 3 ms and draining the main looper between polls, so
	 * work that background threads post to the main thread runs. That is about 15 s of sleeping
	 * before "timed out" fails.
	 */
	private static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 5000);
			Thread.sleep(3);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The one-element array lets the lambda hand back the request it fetched. Each fetch takes the
	 * request off the shadow's queue, so a skipped one is gone for good.
	 */
	private static ShadowActivity.IntentForResult started(final Activity activity) throws Exception {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Screens started without a result (request code -1) are passed over.
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0);
		return next[0];
	}

	/**
	 * Must run after the callee has set its result. The request's own intent is passed, so the
	 * caller sees the request code it used.
	 */
	private static void result(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
		shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The wheel the results screen lights next, started by a click of the device key; the device damped by damping. */
	private int wheel(UnderResultadosActivity results, double damping) throws Exception {
		// The results screen reads the damping when it starts the wheel, so it is set before the
		// key.
		device.damping = damping;
		device.keyHeld = 2;
		ShadowActivity.IntentForResult request = started(results);
		final UnderRodaUnicaActivity wheel = (UnderRodaUnicaActivity) Host.start(request.intent);
		final TextView zeta = (TextView) wheel.findViewById(R.id.zetaText);
		// "--" stays in the zeta view until the wheel has a value. The second key hold comes only
		// after that, so the wheel finishes with a value and not empty.
		idleUntil(() -> !"--".equals(zeta.getText().toString()));
		device.keyHeld = 2;
		idleUntil(wheel::isFinishing);
		result(results, request, wheel);
		// -1 marks a missing ZETA_EXTRA. The returned value must also equal the text the wheel
		// showed.
		int efficiency = shadowOf(wheel).getResultIntent().getIntExtra(UnderRodaUnicaActivity.ZETA_EXTRA, -1);
		assertEquals(String.valueOf(efficiency), zeta.getText().toString());
		return efficiency;
	}

	/**
	 * From Home's button, connected: the car type, then four wheels by the device key, each with its
	 * damping; graded with the default limits, front and rear compared; an observation and a visual
	 * inspection; saved to a new report, which opens.
	 */
	@Test
	public void fourWheelsGradedAndSavedToReport() throws Exception {
		prefs.edit().putInt("BootId", 15).commit();
		HomeActivity home = (HomeActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		home.findViewById(R.id.home_button_shock).performClick();
		Intent select = Host.nextStarted(10000);
		assertEquals(UnderSelectTestActivity.class.getName(), select.getComponent().getClassName());
		((UnderSelectTestActivity) Host.start(select)).passeioSelected(null);
		final UnderResultadosActivity results = (UnderResultadosActivity) Host.start(Host.nextStarted(5000));
		// Waits until the results screen has sent A3 to the device, before any key is held.
		idleUntil(() -> device.requests.contains("A3"));

		// DE, DD, TD, TE: the order the screen lights them; each efficiency near the damping's own
		for (double damping : new double[] { 0.25, 0.3, 0.1, 0.4 })
			assertEquals(new UnderCalc().efficiency(damping), wheel(results, damping), 3);
		// The four efficiencies in screen order, DE, DD, TD, TE, then the front, rear and
		// between-axle differences. They hold only for the dampings above and the default limits.
		String[] shown = { "55", "64", "29", "75", "14%", "61%", "13%" };
		int[] views = { R.id.zetaDianteiraEsquerda, R.id.zetaDianteiraDireita, R.id.zetaTraseiraDireita, R.id.zetaTraseiraEsquerda,
				R.id.diferencaDianteiraText, R.id.diferencaTraseiraText, R.id.diferencaEixosText };
		for (int i = 0; i < views.length; i++)
			assertEquals(shown[i], ((TextView) results.findViewById(views[i])).getText().toString());

		// The observation typed here ends up as the report's observation, which is checked further
		// down.
		assertTrue(shadowOf(results).clickMenuItem(R.id.obs));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Rear left leaks");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shadowOf(results).clickMenuItem(R.id.inspecaoVisual));
		// The visual inspection is a request for a result, so its saved state comes back through
		// result().
		ShadowActivity.IntentForResult request = started(results);
		UnderVisualInspection inspection = (UnderVisualInspection) Host.start(request.intent);
		inspection.findViewById(R.id.ivAmortecedoresTraseiros).performClick();
		inspection.salvar(null);
		result(results, request, inspection);

		// Saving starts the report screen for a result. Once the plate comes back, the results
		// screen starts ViewReportActivity next.
		results.salvar(null);
		request = started(results);
		Activity create = Host.start(request.intent);
		((EditText) create.findViewById(R.id.edtPlate)).setText("ABC1234");
		create.findViewById(R.id.btnChoosePlate).performClick();
		result(results, request, create);
		Intent view = started(results).intent;
		assertEquals(ViewReportActivity.class.getName(), view.getComponent().getClassName());
		Relatorio report = db.loadReport((Relatorio) view.getSerializableExtra("REPORT"));
		assertEquals("ABC1234 Rear left leaks", report.getPlaca() + " " + report.getObservacao());
		UnderTest saved = db.loadUnder(report).get(0);
		// The regex strips the leading number field and the last two fields. Note the stored order
		// is DE, DD, TE, TD, not the screen's order. The grades follow the passenger defaults: 29
		// is at or under 40, so FAIL. The rear difference 61 is at or over 30, so FAIL. The front
		// difference 14 is under 15, so OK.
		assertEquals("55;64;75;29;14;61;OK;OK;OK;FAIL;OK;FAIL", saved.toString().replaceAll("^\\d+;|;[^;]*;[^;]*$", ""));
		// No own limits were set, so the passenger default pass limit of 50 is stored with the
		// test.
		assertEquals(50, (int) saved.getTesteSuspensaoLimAprovado());
		InspecaoVisual visual = db.loadInspecaoVisual(report).get(0);
		// Only the rear shock-absorber item was clicked, so the front one stays unset.
		assertTrue(visual.isAmortecedoresTraseiros() && !visual.isAmortecedoresDianteiros());
		assertNotNull(Host.start(view));
	}

	/** Back pressed on a wheel before the device answers the start: the stop is still sent and the screen leaves with no value. */
	@Test
	public void wheelLeftBeforeStartReply() throws Exception {
		prefs.edit().putInt("BootId", 15).commit();
		HomeActivity home = (HomeActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		home.findViewById(R.id.home_button_shock).performClick();
		((UnderSelectTestActivity) Host.start(Host.nextStarted(10000))).passeioSelected(null);
		UnderResultadosActivity results = (UnderResultadosActivity) Host.start(Host.nextStarted(5000));
		// The key is held before any wheel screen exists, so the results screen itself starts the
		// wheel.
		device.keyHeld = 2;
		ShadowActivity.IntentForResult request = started(results);
		final UnderRodaUnicaActivity wheel;
		// The device logs each request before it answers, so holding its log holds the start reply
		synchronized (device.requests) {
			wheel = (UnderRodaUnicaActivity) Host.start(request.intent);
			// Back is pressed while this thread holds the device's log, so the device cannot have
			// answered the start yet.
			wheel.onBackPressed();
		}
		idleUntil(wheel::isFinishing);
		// A1 must reach the device even though back came before the start reply.
		assertTrue(device.requests.contains("A1"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wheel).getResultCode());
	}

	/** Own limits for passenger cars: a value out of 1 to 99 is not taken, a fail limit above the pass limit is refused, kept ones come back. */
	@Test
	public void limitsChangedAndKept() throws Exception {
		UnderSelectTestActivity select = Robolectric.buildActivity(UnderSelectTestActivity.class).setup().get();
		assertTrue(shadowOf(select).clickMenuItem(R.id.settings));
		UnderSettingsActivity settings = (UnderSettingsActivity) Host.start(Host.nextStarted(1000));
		settings.findViewById(R.id.rbSuspensaoPasseioLimUsuario).performClick();
		EditText fail = (EditText) settings.findViewById(R.id.etSuspensaoPasseioLimReprovado);
		EditText pass = (EditText) settings.findViewById(R.id.etSuspensaoPasseioLimAprovado);
		// 150 lies outside 1 to 99, so the field refuses it and reads empty.
		fail.setText("150");
		assertEquals("", fail.getText().toString());
		fail.setText("60");
		pass.setText("30");
		// A fail limit of 60 above a pass limit of 30 is refused: back leaves the screen open.
		settings.onBackPressed();
		assertFalse(settings.isFinishing());
		pass.setText("70");
		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Once the limits are valid, back returns RESULT_OK and the pass limit of 70 is stored in
		// prefs.
		assertEquals(70, UnderSettingsActivity.getLimSuspensaoAprovado(UnderVehicleType.PASSEIO, prefs));

		// A fresh settings screen must restore the own-limit choice and the fail value. The
		// utility fields stay disabled because only the passenger choice changed.
		settings = Robolectric.buildActivity(UnderSettingsActivity.class).setup().get();
		assertTrue(((RadioButton) settings.findViewById(R.id.rbSuspensaoPasseioLimUsuario)).isChecked());
		assertEquals("60", ((EditText) settings.findViewById(R.id.etSuspensaoPasseioLimReprovado)).getText().toString());
		assertFalse(settings.findViewById(R.id.etSuspensaoUtilitarioLimReprovado).isEnabled());
	}

	/** The last vehicle tested, offered on the first screen: its visual inspection saved to its report, which opens. */
	@Test
	public void visualInspectionSavedToLastVehicle() throws Exception {
		// A report holding one UnderTest makes its plate the previous vehicle the select screen
		// offers.
		Relatorio last = db.insertReport(new Relatorio("XYZ9876"));
		db.insertUnderTest(new UnderTest(), last);
		UnderSelectTestActivity select = Robolectric.buildActivity(UnderSelectTestActivity.class).setup().get();
		assertEquals("Previous vehicle : XYZ9876", ((TextView) select.findViewById(R.id.tvVeiculoAnterior)).getText().toString());
		select.inspecaoVisualAnteriorSelected(null);
		UnderVisualInspection inspection = (UnderVisualInspection) Host.start(Host.nextStarted(1000));
		// Buchas is clicked twice, so it ends unset. Pivos is set once and Coxins is never
		// touched.
		for (int id : new int[] { R.id.ivPivos, R.id.ivBuchas, R.id.ivBuchas })
			inspection.findViewById(id).performClick();
		inspection.salvar(null);
		InspecaoVisual saved = db.loadInspecaoVisual(last).get(0);
		assertTrue(saved.isPivos() && !saved.isBuchas() && !saved.isCoxins());
		// After saving, the inspection starts the view of that same report and finishes.
		Intent view = Host.nextStarted(1000);
		assertEquals(last, view.getSerializableExtra("REPORT"));
		assertEquals(ViewReportActivity.class.getName(), view.getComponent().getClassName());
		assertTrue(inspection.isFinishing());
	}
}
