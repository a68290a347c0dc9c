package com.allavan.rastherandroid;

import static com.allavan.rastherandroid.model.UnderTestResult.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.allavan.rastherandroid.model.UnderTestResult;
import com.allavan.rastherandroid.model.UnderVehicleType;
import com.allavan.rastherandroid.under.*;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the shock-absorber test rests on: UnderCalc, the grading, the filter and the FFT. */
@RunWith(RobolectricTestRunner.class)
public class ShockAbsorberRulesTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Rasther Preferences", 0);

	/**
	 * UnderCalc on a 2 Hz oscillation damped by 0.2, as UnderRodaUnicaActivity feeds it: the curve
	 * starts with the 10 samples before the first one above 0.1 g and ends after 210 samples at or
	 * under 0.01 g; the FFT peaks at 2 Hz and its half-power width gives the damping.
	 */
	@Test
	public void underCalcOnDampedSignal() {
		UnderCalc calc = new UnderCalc();
		calc.dataConfig(0.05, 1.0);
		XYSeries curve = new XYSeries("");
		double w = 2 * Math.PI * 2;
		int end = -1;
		for (int i = 0; end < 0; i++) {
			double t = (i - 30) * 0.005;
			double g = t < 0 ? 0 : 0.5 * Math.exp(-0.2 * w * t) * Math.sin(w * Math.sqrt(0.96) * t);
			if (!calc.dataProcess(new double[] { 0, 0, 1 + g }, 0, curve) && curve.getItemCount() > 0)
				end = i;
		}
		// Sample 34 triggers (0.115 g); 24 to 33 come first, then 35 on, at 5 ms each
		assertEquals(487, end);
		assertEquals(10 + 487 - 35, curve.getItemCount());
		assertEquals(0.088, curve.getY(9), 0.001);
		assertEquals(0.05, curve.getX(10), 1e-9);
		XYSeries fft = calc.dataFFT(curve, 3);
		assertEquals(2, calc.dataMaxFrequency(fft), 0.025);
		assertEquals(0.2, calc.dataCalc(fft, 1), 0.005);
		assertEquals(47.3, calc.efficiency(0.2), 0.05);
		assertEquals(83.7, calc.efficiency(0.5), 0.05);
		assertNull(calc.efficiency(Double.NaN));
	}

	/** A sample axis is a signed 16-bit word, 16384 a g: FF FF is one count under zero, C0 00 is -1 g. */
	@Test
	public void negativeSampleWord() {
		UnderCalc calc = new UnderCalc();
		ArrayList<String> data = new ArrayList<String>(Arrays.asList("00", "FF", "FF", "C0", "00"));
		assertEquals(-1 / 16384.0, calc.getDataAcc(data, 0), 0);
		assertEquals(-1, calc.getDataAcc(data, 2), 0);
	}

	/** Higher is better for a shock absorber, lower for the differences; own limits apply once chosen. */
	@Test
	public void gradingAgainstLimits() {
		// sports cars with own limits 20 and 30, instead of 60 and 70
		prefs.edit().putBoolean(UnderSettingsActivity.SUSPENSAO_ESPORTIVO_PADRAO, false).putInt(UnderSettingsActivity.SUSPENSAO_ESPORTIVO_REPROVADO, 20)
				.putInt(UnderSettingsActivity.SUSPENSAO_ESPORTIVO_APROVADO, 30).commit();
		UnderTestResult[] expected = { NONE, FAIL, WARN, OK, OK, WARN, FAIL, OK, WARN, FAIL, FAIL, WARN };
		UnderTestResult[] got = {
				// passenger defaults: fail up to 40, pass from 50
				UnderSettingsActivity.getResultSuspensao(-1, UnderVehicleType.PASSEIO, prefs),
				UnderSettingsActivity.getResultSuspensao(40, UnderVehicleType.PASSEIO, prefs),
				UnderSettingsActivity.getResultSuspensao(41, UnderVehicleType.PASSEIO, prefs),
				UnderSettingsActivity.getResultSuspensao(50, UnderVehicleType.PASSEIO, prefs),
				// within an axle: pass under 15, fail from 30; between axles: 30 and 50
				UnderSettingsActivity.getResultByDiferencaSuspensao(14, prefs),
				UnderSettingsActivity.getResultByDiferencaSuspensao(15, prefs),
				UnderSettingsActivity.getResultByDiferencaSuspensao(30, prefs),
				UnderSettingsActivity.getResultByDiferencaEixo(29, prefs),
				UnderSettingsActivity.getResultByDiferencaEixo(30, prefs),
				UnderSettingsActivity.getResultByDiferencaEixo(50, prefs),
				UnderSettingsActivity.getResultSuspensao(20, UnderVehicleType.ESPORTIVO, prefs),
				UnderSettingsActivity.getResultSuspensao(25, UnderVehicleType.ESPORTIVO, prefs) };
		assertArrayEquals(expected, got);
	}

	/**
	 * The FFT of 3 cycles of a cosine over 8 points: 4 at bins 3 and 5, none elsewhere. At 200 Hz a
	 * low-pass at 10 Hz passes a constant and gives Q at its cut-off; the band-pass keeps its centre
	 * at 0 dB and stops a constant.
	 */
	@Test
	public void filterAndFft() {
		Complex[] x = new Complex[8];
		for (int i = 0; i < 8; i++)
			x[i] = new Complex(Math.cos(2 * Math.PI * 3 * i / 8), 0);
		Complex[] bins = FFT.fft(x);
		for (int k = 0; k < 8; k++)
			assertEquals(k == 3 || k == 5 ? 4 : 0, Math.hypot(bins[k].re(), bins[k].im()), 1e-9);

		assertEquals(1, peak(SFRBJFilter.FilterType.LOWPASS, 0), 1e-3);
		assertEquals(0.707, peak(SFRBJFilter.FilterType.LOWPASS, 10), 1e-3);
		assertEquals(1, peak(SFRBJFilter.FilterType.BANDPASS_PEAK, 10), 1e-3);
		assertEquals(0, peak(SFRBJFilter.FilterType.BANDPASS_PEAK, 0), 1e-3);
	}

	/** The largest output, over the last of 4 seconds, of a unit cosine at hz (0: a constant) through a 10 Hz, Q 0.707 filter. */
	private static double peak(SFRBJFilter.FilterType type, double hz) {
		SFRBJFilter filter = new SFRBJFilter(200);
		filter.calc_filter_coeffs(type, 10, 0.707, 0);
		double max = 0;
		for (int i = 0; i < 800; i++) {
			double y = filter.filter(Math.cos(2 * Math.PI * hz * i / 200));
			if (i >= 600)
				max = Math.max(max, Math.abs(y));
		}
		return max;
	}
}
