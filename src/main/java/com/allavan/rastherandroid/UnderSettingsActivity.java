/*
 * Lets the user pick, for five groups of test limits (suspension for three vehicle types,
 * suspension difference and axle difference), either built-in constants or custom numbers, and
 * provides static classifiers that turn a measured value into a color, a progress drawable or an
 * UnderTestResult using whichever limits are active. onCreate opens the preferences file, then
 * each loadCard method binds one card's views, reads its flag and stored numbers into fields, and
 * installs a radio listener that switches the card between a disabled default display and editable
 * custom fields. Leaving by Back or the Up arrow runs salvar, which checks every custom card and,
 * only if all pass, commits all fifteen values and sets RESULT_OK; otherwise the screen stays open
 * and shows a toast. The static getters read the same keys, so a saved change applies to the next
 * classification that is given this preferences file.
 */
package com.allavan.rastherandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.Toast;

import com.allavan.rastherandroid.model.UnderTestResult;
import com.allavan.rastherandroid.model.UnderVehicleType;
import com.allavan.rastherandroid.utils.InputFilterMinMax;
import com.allavan.rastherandroid.utils.Utils;

/**
 * Two layers share this class: static members that work only from the SharedPreferences passed to
 * them, with no activity instance, and instance members that drive the settings screen, where each
 * card keeps its own radio group, two fields, a flag and two working integers.
 */
public class UnderSettingsActivity extends RastherDefaultActivity{
	
	/**
	 * Key of the boolean that selects the built-in limits for the passeio card; every read of it
	 * defaults to true, so with nothing stored the constants below apply.
	 */
	public static final String SUSPENSAO_PASSEIO_PADRAO = "SUSPENSAO_PASSEIO_PADRAO";
	/**
	 * Key of the custom fail limit for passeio; every read of it defaults to 0 when absent.
	 */
	public static final String SUSPENSAO_PASSEIO_REPROVADO = "SUSPENSAO_PASSEIO_REPROVADO";
	public static final String SUSPENSAO_PASSEIO_APROVADO = "SUSPENSAO_PASSEIO_APROVADO";
	/**
	 * Built-in fail ceiling for passeio: a zeta of 40 or lower is FAIL.
	 */
	public static final int SUSPENSAO_PASSEIO_REPROVADO_MAX_PADRAO = 40;
	/**
	 * Built-in pass floor for passeio: 50 or higher is OK, so 41 to 49 fall in the WARN band.
	 */
	public static final int SUSPENSAO_PASSEIO_APROVADO_MIN_PADRAO = 50;
	
	public static final String SUSPENSAO_UTILITARIO_PADRAO = "SUSPENSAO_UTILITARIO_PADRAO";
	public static final String SUSPENSAO_UTILITARIO_REPROVADO = "SUSPENSAO_UTILITARIO_REPROVADO";
	public static final String SUSPENSAO_UTILITARIO_APROVADO = "SUSPENSAO_UTILITARIO_APROVADO";
	/**
	 * Utilitario defaults 35 and 45: 35 or lower fails, 36 to 44 warns, 45 or higher passes.
	 */
	public static final int SUSPENSAO_UTILITARIO_REPROVADO_MAX_PADRAO = 35;
	public static final int SUSPENSAO_UTILITARIO_APROVADO_MIN_PADRAO = 45;
	
	public static final String SUSPENSAO_ESPORTIVO_PADRAO = "SUSPENSAO_ESPORTIVO_PADRAO";
	public static final String SUSPENSAO_ESPORTIVO_REPROVADO = "SUSPENSAO_ESPORTIVO_REPROVADO";
	public static final String SUSPENSAO_ESPORTIVO_APROVADO = "SUSPENSAO_ESPORTIVO_APROVADO";
	/**
	 * Esportivo defaults 60 and 70: 60 or lower fails, 61 to 69 warns, 70 or higher passes.
	 */
	public static final int SUSPENSAO_ESPORTIVO_REPROVADO_MAX_PADRAO = 60;
	public static final int SUSPENSAO_ESPORTIVO_APROVADO_MIN_PADRAO = 70;
	
	/**
	 * For both difference groups the direction is reversed: a larger difference is worse, so the
	 * fail limit is a minimum and the pass limit a maximum.
	 */
	public static final String DIF_SUSPENSAO_PADRAO = "DIF_SUSPENSAO_PADRAO";
	public static final String DIF_SUSPENSAO_REPROVADO = "DIF_SUSPENSAO_REPROVADO";
	public static final String DIF_SUSPENSAO_APROVADO = "DIF_SUSPENSAO_APROVADO";
	/**
	 * With the defaults, a suspension difference of 30 or more fails.
	 */
	public static final int DIF_SUSPENSAO_REPROVADO_MIN_PADRAO = 30;
	/**
	 * With the defaults, a suspension difference of 15 to 29 warns and 14 or less passes.
	 */
	public static final int DIF_SUSPENSAO_APROVADO_MAX_PADRAO = 15;
	
	public static final String DIF_EIXO_PADRAO = "DIF_EIXO_PADRAO";
	public static final String DIF_EIXO_REPROVADO = "DIF_EIXO_REPROVADO";
	public static final String DIF_EIXO_APROVADO = "DIF_EIXO_APROVADO";
	/**
	 * Axle difference defaults 50 and 30: 50 or more fails, 30 to 49 warns, 29 or less passes.
	 */
	public static final int DIF_EIXO_REPROVADO_MIN_PADRAO = 50;
	public static final int DIF_EIXO_APROVADO_MAX_PADRAO = 30;
	
	
	/**
	 * Opened in onCreate before any card is loaded; the loaders read it and salvar writes to it.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Kept so onResume can scroll the content back to the top.
	 */
	private ScrollView scrollView;
	
	/*	Suspensão - Passeio	*/
	private RadioGroup radioGroupSuspensaoPasseio;
	private RadioButton radioButtonSuspensaoPasseioPadrao;	
	private RadioButton radioButtonSuspensaoPasseioUsuario;
	private LinearLayout linearLayoutSuspensaoPasseioReprovado;
	private LinearLayout linearLayoutSuspensaoPasseioAprovado;
	private EditText editTextSuspensaoPasseioReprovado;
	private EditText editTextSuspensaoPasseioAprovado;
	/**
	 * Flag as read when the card loaded; it only chooses the initially checked radio button, and
	 * salvar works the flag out again from the radio group.
	 */
	private boolean useSuspensaoPasseioPadrao;
	/**
	 * Working copy of the custom fail limit: loaded from preferences, refreshed from the field
	 * when the user returns to the default button and again in salvar, then written out; 0 means
	 * no value.
	 */
	private int suspensaoPasseioReprovadoUser;
	/**
	 * Working copy of the custom pass limit, kept the same way as the fail limit above.
	 */
	private int suspensaoPasseioAprovadoUser;
	
	/*	Suspensão - Utilitário	*/
	private RadioGroup radioGroupSuspensaoUtilitario;
	private RadioButton radioButtonSuspensaoUtilitarioPadrao;	
	private RadioButton radioButtonSuspensaoUtilitarioUsuario;
	private LinearLayout linearLayoutSuspensaoUtilitarioReprovado;
	private LinearLayout linearLayoutSuspensaoUtilitarioAprovado;
	private EditText editTextSuspensaoUtilitarioReprovado;
	private EditText editTextSuspensaoUtilitarioAprovado;
	/**
	 * Same roles as the passeio fields, for the utilitario card.
	 */
	private boolean useSuspensaoUtilitarioPadrao;
	private int suspensaoUtilitarioReprovadoUser;
	private int suspensaoUtilitarioAprovadoUser;
	
	/*	Suspensão - Esportivo	*/
	private RadioGroup radioGroupSuspensaoEsportivo;
	private RadioButton radioButtonSuspensaoEsportivoPadrao;	
	private RadioButton radioButtonSuspensaoEsportivoUsuario;
	private LinearLayout linearLayoutSuspensaoEsportivoReprovado;
	private LinearLayout linearLayoutSuspensaoEsportivoAprovado;
	private EditText editTextSuspensaoEsportivoReprovado;
	private EditText editTextSuspensaoEsportivoAprovado;
	/**
	 * Same roles as the passeio fields, for the esportivo card.
	 */
	private boolean useSuspensaoEsportivoPadrao;
	private int suspensaoEsportivoReprovadoUser;
	private int suspensaoEsportivoAprovadoUser;
	
	/*	Diferença de Suspensão	*/
	private RadioGroup radioGroupDifSuspensao;
	private RadioButton radioButtonDifSuspensaoPadrao;	
	private RadioButton radioButtonDifSuspensaoUsuario;
	private LinearLayout linearLayoutDifSuspensaoReprovado;
	private LinearLayout linearLayoutDifSuspensaoAprovado;
	private EditText editTextDifSuspensaoReprovado;
	private EditText editTextDifSuspensaoAprovado;
	/**
	 * Same roles for the suspension-difference card, where the fail number must be the larger one.
	 */
	private boolean useDifSuspensaoPadrao;
	private int difSuspensaoReprovadoUser;
	private int difSuspensaoAprovadoUser;
	
	/*	Diferença de Eixo	*/
	private RadioGroup radioGroupDifEixo;
	private RadioButton radioButtonDifEixoPadrao;	
	private RadioButton radioButtonDifEixoUsuario;
	private LinearLayout linearLayoutDifEixoReprovado;
	private LinearLayout linearLayoutDifEixoAprovado;
	private EditText editTextDifEixoReprovado;
	private EditText editTextDifEixoAprovado;
	/**
	 * Same roles for the axle-difference card, where the fail number must be the larger one.
	 */
	private boolean useDifEixoPadrao;
	private int difEixoReprovadoUser;
	private int difEixoAprovadoUser;
	
	
	
	
	/**
	 * Builds the screen and loads all five cards from the stored preferences; nothing is written
	 * here.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the loaders run, since each one looks its views up by id.
        setContentView(R.layout.under_settings2);
        // The Up arrow this turns on is handled in onOptionsItemSelected, which routes it through
        // the same save as Back.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Resultado padrão é não mudar as configurações
        setResult(RESULT_CANCELED);
        
        // Used later by onResume to reset the scroll position.
        scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Private preferences file that salvar writes to; the static classifiers read whatever
		// preferences object they are handed.
		sharedPreferences = getSharedPreferences(
				"Rasther Preferences", MODE_PRIVATE);
        
		// sharedPreferences must already be assigned here, because each loader reads its flag and
		// limits from it while binding the card.
		loadCardSuspensaoPasseio();
		loadCardSuspensaoUtilitario();
        loadCardSuspensaoEsportivo();
		loadCardDifSuspensao();
		loadCardDifEixo();
        // Tabs are set up after the cards, so it does not matter to the cards which tab is
        // showing.
        loadTab();
	}
	

	/**
	 * Maps a suspension zeta to a color; higher is better. With passeio defaults (40 and 50), 55
	 * gives green, 45 yellow and 40 red.
	 */
	public static int getColorSuspensao(Integer zeta, UnderVehicleType vehicleType, Context context, SharedPreferences pref) {
		int color;
		
		// A null or negative zeta counts as no measurement and gets the neutral dark gray, without
		// reading any preferences.
		if ( zeta == null || zeta < 0 ) {
			color = context.getResources().getColor(R.color.underGrayDark);
		} else {
			// Each of these two getters reads the default flag on its own, so both come from the
			// same mode only when the preferences are unchanged between the calls.
			int threshold_reprovado = getLimSuspensaoReprovado(vehicleType, pref);
			int threshold_aprovado = getLimSuspensaoAprovado(vehicleType, pref);
			
			// The pass test runs first, so when custom limits are equal (salvar accepts, say, 45
			// and 45), 45 is green, 44 red, and no value is yellow.
			if ( zeta >= threshold_aprovado ) {
				color = context.getResources().getColor(R.color.underGreen);
			} else if ( zeta > threshold_reprovado ) {
				color = context.getResources().getColor(R.color.underYellow);
			} else {
				color = context.getResources().getColor(R.color.underRed);
			}
		}
		
		return color;
	}
	
	/**
	 * Uses the same three bands as getColorSuspensao but returns a progress bar drawable, neutral
	 * for a missing or negative zeta.
	 */
	public static Drawable getProgressStyleSuspensao(Integer zeta, UnderVehicleType vehicleType, Context context, SharedPreferences pref) {
		Drawable progress;
		
		if ( zeta == null || zeta < 0 ) {
			progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_neutral);
		} else {
			int threshold_reprovado = getLimSuspensaoReprovado(vehicleType, pref);
			int threshold_aprovado = getLimSuspensaoAprovado(vehicleType, pref);
			
			if ( zeta >= threshold_aprovado ) {
				progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_green);
			} else if ( zeta > threshold_reprovado ) {
				progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_yellow);
			} else {
				progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_red);
			}
		}
		
		return progress;
	}

	/**
	 * Same banding as the color and drawable versions, as an enum. With esportivo defaults (60 and
	 * 70), 65 gives WARN, 70 OK and 60 FAIL; null or negative gives NONE.
	 */
	public static UnderTestResult getResultSuspensao(Integer zeta, UnderVehicleType vehicleType, SharedPreferences pref) {
		UnderTestResult result;
		
		if ( zeta == null || zeta < 0 ) {
			result = UnderTestResult.NONE;
		} else {
			int threshold_reprovado = getLimSuspensaoReprovado(vehicleType, pref);
			int threshold_aprovado = getLimSuspensaoAprovado(vehicleType, pref);
			
			if ( zeta >= threshold_aprovado ) {
				result = UnderTestResult.OK;
			} else if ( zeta > threshold_reprovado ) {
				result = UnderTestResult.WARN;
			} else {
				result = UnderTestResult.FAIL;
			}
		}
		
		return result;
	}
	
	/**
	 * For a suspension difference lower is better, so the checks run from the fail limit down.
	 * With defaults 30 and 15: 30 is red, 20 yellow, 14 green.
	 */
	public static Drawable getProgressStyleDiferencaSuspensao(Integer diferenca, Context context, SharedPreferences pref) {
		Drawable progress;
		
		if ( diferenca == null || diferenca < 0 ) {
			progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_neutral);
		} else {
			int threshold_reprovado = getLimDifSuspensaoReprovado(pref);
			int threshold_aprovado = getLimDifSuspensaoAprovado(pref);
			
			// The fail test comes first and uses >=, so a difference exactly at the fail limit is
			// red.
			if ( diferenca >= threshold_reprovado ) {
				progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_red);
			} else if ( diferenca >= threshold_aprovado ) {
				progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_yellow);
			} else {
				progress = context.getResources().getDrawable(R.drawable.custom_progress_bar_green);
			}
		}
		
		return progress;
	}


	/**
	 * Enum form of the suspension-difference bands. With custom limits both 20, which salvar
	 * allows, 20 gives FAIL and 19 gives OK, with no WARN.
	 */
	public static UnderTestResult getResultByDiferencaSuspensao(Integer diferenca, SharedPreferences pref) {
		UnderTestResult result;
		
		if ( diferenca == null || diferenca < 0 ) {
			result = UnderTestResult.NONE;
		} else {
			int threshold_reprovado = getLimDifSuspensaoReprovado(pref);
			int threshold_aprovado = getLimDifSuspensaoAprovado(pref);
			
			if ( diferenca >= threshold_reprovado ) {
				result = UnderTestResult.FAIL;
			} else if ( diferenca >= threshold_aprovado ) {
				result = UnderTestResult.WARN;
			} else {
				result = UnderTestResult.OK;
			}
		}
		
		return result;
	}
	
	/**
	 * Axle difference as a color, lower being better. With defaults 50 and 30: 50 is red, 30
	 * yellow, 29 green; null or negative is dark gray.
	 */
	public static int getColorDiferencaEixo(Integer diferenca, Context context, SharedPreferences pref) {
		int color;
		
		if ( diferenca == null || diferenca < 0 ) {
			color = context.getResources().getColor(R.color.underGrayDark);
		} else {
			int threshold_reprovado = getLimDifEixoReprovado(pref);
			int threshold_aprovado = getLimDifEixoAprovado(pref);
			
			if ( diferenca >= threshold_reprovado ) {
				color = context.getResources().getColor(R.color.underRed);
			} else if ( diferenca >= threshold_aprovado ) {
				color = context.getResources().getColor(R.color.underYellow);
			} else {
				color = context.getResources().getColor(R.color.underGreen);
			}
		}
		
		return color;
	}


	/**
	 * Enum form of the axle bands: with defaults, 60 gives FAIL, 35 WARN, 10 OK, and null or
	 * negative NONE.
	 */
	public static UnderTestResult getResultByDiferencaEixo(Integer diferenca, SharedPreferences pref) {
		UnderTestResult result;
		
		if ( diferenca == null || diferenca < 0 ) {
			result = UnderTestResult.NONE;
		} else {
			int threshold_reprovado = getLimDifEixoReprovado(pref);
			int threshold_aprovado = getLimDifEixoAprovado(pref);
			
			if ( diferenca >= threshold_reprovado ) {
				result = UnderTestResult.FAIL;
			} else if ( diferenca >= threshold_aprovado ) {
				result = UnderTestResult.WARN;
			} else {
				result = UnderTestResult.OK;
			}
		}
		
		return result;
	}

	
	/**
	 * Retorna o limite de APROVAÇÃO da suspensão, dependendo do tipo de veículo
	 */
	public static int getLimSuspensaoAprovado(UnderVehicleType type, SharedPreferences pref) {
		// Result holds either the type's built-in pass floor or its stored custom value, depending
		// on that type's flag.
		int limSuspensaoAprovado;
		
		// The flag is looked up first, and that lookup switches on type, so type must not be null
		// or a NullPointerException is thrown.
		boolean isPadrao = getSuspensaoIsPadraoByVehicleType(type, pref);
		String preferenceName;
		int limPadrao;

		// Any type other than the three named ones falls to the default branch and uses the
		// passeio key and constant.
		switch (type) {
		case PASSEIO:
			preferenceName = UnderSettingsActivity.SUSPENSAO_PASSEIO_APROVADO;
			limPadrao = SUSPENSAO_PASSEIO_APROVADO_MIN_PADRAO;
			break;
		case UTILITARIO:
			preferenceName = UnderSettingsActivity.SUSPENSAO_UTILITARIO_APROVADO;
			limPadrao = SUSPENSAO_UTILITARIO_APROVADO_MIN_PADRAO;
			break;
		case ESPORTIVO:
			preferenceName = UnderSettingsActivity.SUSPENSAO_ESPORTIVO_APROVADO;
			limPadrao = SUSPENSAO_ESPORTIVO_APROVADO_MIN_PADRAO;
			break;
		default:
			preferenceName = UnderSettingsActivity.SUSPENSAO_PASSEIO_APROVADO;
			limPadrao = SUSPENSAO_PASSEIO_APROVADO_MIN_PADRAO;
			break;
		}
		
		if ( isPadrao ) {
			limSuspensaoAprovado = limPadrao;
		} else {
			// Custom mode returns the stored number, or 0 if none is stored. salvar only stores
			// the flag as false after checking that both numbers are above 0.
			limSuspensaoAprovado = pref.getInt(preferenceName, 0);
		}
		
		return limSuspensaoAprovado;
	}
	
	/**
	 * Retorna o limite de REPROVAÇÃO da suspensão, dependendo do tipo de veículo
	 */
	public static int getLimSuspensaoReprovado(UnderVehicleType type, SharedPreferences pref) {
		// Same lookup as getLimSuspensaoAprovado, but for the fail ceiling, using the REPROVADO
		// keys and MAX constants.
		int limSuspensaoReprovado;
		
		boolean isPadrao = getSuspensaoIsPadraoByVehicleType(type, pref);
		String preferenceName;
		int limPadrao;

		switch (type) {
		case PASSEIO:
			preferenceName = UnderSettingsActivity.SUSPENSAO_PASSEIO_REPROVADO;
			limPadrao = SUSPENSAO_PASSEIO_REPROVADO_MAX_PADRAO;
			break;
		case UTILITARIO:
			preferenceName = UnderSettingsActivity.SUSPENSAO_UTILITARIO_REPROVADO;
			limPadrao = SUSPENSAO_UTILITARIO_REPROVADO_MAX_PADRAO;
			break;
		case ESPORTIVO:
			preferenceName = UnderSettingsActivity.SUSPENSAO_ESPORTIVO_REPROVADO;
			limPadrao = SUSPENSAO_ESPORTIVO_REPROVADO_MAX_PADRAO;
			break;
		default:
			preferenceName = UnderSettingsActivity.SUSPENSAO_PASSEIO_REPROVADO;
			limPadrao = SUSPENSAO_PASSEIO_REPROVADO_MAX_PADRAO;
			break;
		}
		
		// With passeio in default mode this returns 40 whatever number is stored under the custom
		// key.
		if ( isPadrao ) {
			limSuspensaoReprovado = limPadrao;
		} else {
			limSuspensaoReprovado = pref.getInt(preferenceName, 0);
		}
		
		return limSuspensaoReprovado;
	}
	
	/**
	 * Reads the per-type default flag, true when absent; as with the limit getters, other types
	 * fall back to the passeio flag.
	 */
	public static boolean getSuspensaoIsPadraoByVehicleType(UnderVehicleType type, SharedPreferences pref) {
		boolean isPadrao = false;
		
		switch(type) {
			case PASSEIO:
				isPadrao = pref.getBoolean(UnderSettingsActivity.SUSPENSAO_PASSEIO_PADRAO, true);
				break;
			case UTILITARIO:
				isPadrao = pref.getBoolean(UnderSettingsActivity.SUSPENSAO_UTILITARIO_PADRAO, true);
				break;
			case ESPORTIVO:
				isPadrao = pref.getBoolean(UnderSettingsActivity.SUSPENSAO_ESPORTIVO_PADRAO, true);
				break;
			default:
				isPadrao = pref.getBoolean(UnderSettingsActivity.SUSPENSAO_PASSEIO_PADRAO, true);
				break;
		}
		
		return isPadrao;
	}


	/**
	 * Fail minimum for suspension difference: 30 in default mode, else the stored custom value or
	 * 0.
	 */
	public static int getLimDifSuspensaoReprovado(SharedPreferences pref) {
		int limReprovado;
		
		boolean isPadrao = getDiferencaSuspensaoIsPadrao(pref);
		
		if ( isPadrao ) {
			limReprovado = DIF_SUSPENSAO_REPROVADO_MIN_PADRAO;
		} else {
			limReprovado = pref.getInt(UnderSettingsActivity.DIF_SUSPENSAO_REPROVADO, 0);
		}
		
		return limReprovado;
	}
	
	/**
	 * Pass maximum for suspension difference: 15 in default mode, else the stored custom value or
	 * 0.
	 */
	public static int getLimDifSuspensaoAprovado(SharedPreferences pref) {
		int limAprovado;
		
		boolean isPadrao = getDiferencaSuspensaoIsPadrao(pref);
		
		if ( isPadrao ) {
			limAprovado = DIF_SUSPENSAO_APROVADO_MAX_PADRAO;
		} else {
			limAprovado = pref.getInt(UnderSettingsActivity.DIF_SUSPENSAO_APROVADO, 0);
		}
		
		return limAprovado;
	}

	/**
	 * True when nothing is stored, matching the default the loader uses for this card.
	 */
	public static boolean getDiferencaSuspensaoIsPadrao(SharedPreferences pref){
		return pref.getBoolean(UnderSettingsActivity.DIF_SUSPENSAO_PADRAO, true);
	}
	

	/**
	 * Fail minimum for axle difference: 50 in default mode, else the stored custom value or 0.
	 */
	public static int getLimDifEixoReprovado(SharedPreferences pref) {
		int limReprovado;
		
		boolean isPadrao = getDiferencaEixoIsPadrao(pref);
		
		if ( isPadrao ) {
			limReprovado = DIF_EIXO_REPROVADO_MIN_PADRAO;
		} else {
			limReprovado = pref.getInt(UnderSettingsActivity.DIF_EIXO_REPROVADO, 0);
		}
		
		return limReprovado;
	}

	/**
	 * Pass maximum for axle difference: 30 in default mode, else the stored custom value or 0.
	 */
	public static int getLimDifEixoAprovado(SharedPreferences pref) {
		int limAprovado;
		
		boolean isPadrao = getDiferencaEixoIsPadrao(pref);
		
		if ( isPadrao ) {
			limAprovado = DIF_EIXO_APROVADO_MAX_PADRAO;
		} else {
			limAprovado = pref.getInt(UnderSettingsActivity.DIF_EIXO_APROVADO, 0);
		}
		
		return limAprovado;
	}

	/**
	 * True when nothing is stored, so a new preferences file classifies with the built-in axle
	 * limits.
	 */
	public static boolean getDiferencaEixoIsPadrao(SharedPreferences pref){
		return pref.getBoolean(UnderSettingsActivity.DIF_EIXO_PADRAO, true);
	}
	
	
	
	
	/**
	 * Binds the passeio card, loads its saved state into fields and installs the listener; the
	 * final setChecked call then brings the card into its starting look through that listener.
	 */
	private void loadCardSuspensaoPasseio() {
		radioGroupSuspensaoPasseio = (RadioGroup) findViewById(R.id.rgSuspensaoPasseio);
		radioButtonSuspensaoPasseioPadrao = (RadioButton) findViewById(R.id.rbSuspensaoPasseioLimPadrao);
		radioButtonSuspensaoPasseioUsuario = (RadioButton) findViewById(R.id.rbSuspensaoPasseioLimUsuario);
		linearLayoutSuspensaoPasseioReprovado = (LinearLayout) findViewById(R.id.llSuspensaoPasseioLimReprovado);
		linearLayoutSuspensaoPasseioAprovado = (LinearLayout) findViewById(R.id.llSuspensaoPasseioLimAprovado);
		editTextSuspensaoPasseioReprovado = (EditText) findViewById(R.id.etSuspensaoPasseioLimReprovado);
		editTextSuspensaoPasseioAprovado = (EditText) findViewById(R.id.etSuspensaoPasseioLimAprovado);

		// Each field gets an InputFilterMinMax with bounds 1 and 99; a field can still be empty,
		// which the parsing below turns into 0.
		editTextSuspensaoPasseioReprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		editTextSuspensaoPasseioAprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		
		// These reads use the same defaults as the static getters, so the screen opens in the mode
		// the classifiers are using.
		useSuspensaoPasseioPadrao = sharedPreferences.getBoolean(SUSPENSAO_PASSEIO_PADRAO, true);
		suspensaoPasseioReprovadoUser = sharedPreferences.getInt(SUSPENSAO_PASSEIO_REPROVADO, 0);
		suspensaoPasseioAprovadoUser = sharedPreferences.getInt(SUSPENSAO_PASSEIO_APROVADO, 0);
		
		// One listener per card, with its own changeToUserLimits flag, so switching one card never
		// touches another card's fields.
		radioGroupSuspensaoPasseio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// False until the custom button has been checked once; it keeps the first default
			// check at load time from parsing the empty fields into 0 and wiping the stored custom
			// values.
			private boolean changeToUserLimits = false;
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Default button: show the built-in numbers read-only, first keeping whatever the
				// user had typed.
				if ( checkedId == R.id.rbSuspensaoPasseioLimPadrao ) {
					
					// Must run before setText below, which replaces the typed custom values with
					// the defaults.
					if ( changeToUserLimits ) { // alteração sobre RadioButton padrão
						String limSuspensaoReprovado = editTextSuspensaoPasseioReprovado.getText().toString().trim();
						String limSuspensaoAprovado = editTextSuspensaoPasseioAprovado.getText().toString().trim();
						
						// Empty text becomes 0, which the custom branch later shows as an empty
						// field.
						suspensaoPasseioReprovadoUser = (limSuspensaoReprovado.length() > 0 ? Integer.valueOf(limSuspensaoReprovado) : 0);
						suspensaoPasseioAprovadoUser = (limSuspensaoAprovado.length() > 0 ? Integer.valueOf(limSuspensaoAprovado) : 0);
					}					
					
					// Disabled backgrounds and disabled fields make clear the numbers shown are
					// not editable.
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoPasseioReprovado, getCardDisabled());
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoPasseioAprovado, getCardDisabled());
					editTextSuspensaoPasseioReprovado.setEnabled(false);
					editTextSuspensaoPasseioAprovado.setEnabled(false);					
					// Showing the built-in numbers lets the user see the limits that are in
					// effect, e.g. 40 and 50 for passeio.
					editTextSuspensaoPasseioReprovado.setText(String.valueOf(SUSPENSAO_PASSEIO_REPROVADO_MAX_PADRAO));
					editTextSuspensaoPasseioAprovado.setText(String.valueOf(SUSPENSAO_PASSEIO_APROVADO_MIN_PADRAO));
				}
				else { // RadioButton customizado
					// From now on, switching back to the default button will first keep the typed
					// values in the working fields.
					changeToUserLimits = true;
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoPasseioReprovado, getCardReprovado());
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoPasseioAprovado, getCardAprovado());
					editTextSuspensaoPasseioReprovado.setEnabled(true);
					editTextSuspensaoPasseioAprovado.setEnabled(true);
					// A working value of 0 means none, so the field is left empty for the user to
					// fill in rather than showing 0.
					editTextSuspensaoPasseioReprovado.setText(suspensaoPasseioReprovadoUser > 0 ? String.valueOf(suspensaoPasseioReprovadoUser) : "");
					editTextSuspensaoPasseioAprovado.setText(suspensaoPasseioAprovadoUser > 0 ? String.valueOf(suspensaoPasseioAprovadoUser) : "");
					
					// Focus goes to the fail field only when there is no saved fail limit, e.g.
					// the first time custom is chosen.
					if ( suspensaoPasseioReprovadoUser <= 0 ) {
						Utils.setFocus(editTextSuspensaoPasseioReprovado, UnderSettingsActivity.this);
					}
				}
			}
			
		});
		
		// Runs after the listener is set, so that checking the button can go through the listener
		// to set up the fields and backgrounds.
		if ( useSuspensaoPasseioPadrao ) {
			radioButtonSuspensaoPasseioPadrao.setChecked(true);
		} else {
			radioButtonSuspensaoPasseioUsuario.setChecked(true);
		}
	}
	
	/**
	 * Same sequence as the passeio card, with the utilitario keys, views and the 35 and 45
	 * defaults.
	 */
	private void loadCardSuspensaoUtilitario() {
		radioGroupSuspensaoUtilitario = (RadioGroup) findViewById(R.id.rgSuspensaoUtilitario);
		radioButtonSuspensaoUtilitarioPadrao = (RadioButton) findViewById(R.id.rbSuspensaoUtilitarioLimPadrao);
		radioButtonSuspensaoUtilitarioUsuario = (RadioButton) findViewById(R.id.rbSuspensaoUtilitarioLimUsuario);
		linearLayoutSuspensaoUtilitarioReprovado = (LinearLayout) findViewById(R.id.llSuspensaoUtilitarioLimReprovado);
		linearLayoutSuspensaoUtilitarioAprovado = (LinearLayout) findViewById(R.id.llSuspensaoUtilitarioLimAprovado);
		editTextSuspensaoUtilitarioReprovado = (EditText) findViewById(R.id.etSuspensaoUtilitarioLimReprovado);
		editTextSuspensaoUtilitarioAprovado = (EditText) findViewById(R.id.etSuspensaoUtilitarioLimAprovado);
		
		editTextSuspensaoUtilitarioReprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		editTextSuspensaoUtilitarioAprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		
		
		useSuspensaoUtilitarioPadrao = sharedPreferences.getBoolean(SUSPENSAO_UTILITARIO_PADRAO, true);
		suspensaoUtilitarioReprovadoUser = sharedPreferences.getInt(SUSPENSAO_UTILITARIO_REPROVADO, 0);
		suspensaoUtilitarioAprovadoUser = sharedPreferences.getInt(SUSPENSAO_UTILITARIO_APROVADO, 0);
		
		radioGroupSuspensaoUtilitario.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			private boolean changeToUserLimits = false;
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Default branch: keep typed values when coming from custom, then lock the fields
				// and show 35 and 45.
				if ( checkedId == R.id.rbSuspensaoUtilitarioLimPadrao ) {
					
					if ( changeToUserLimits ) { // alteração sobre RadioButton padrão
						String limSuspensaoReprovado = editTextSuspensaoUtilitarioReprovado.getText().toString().trim();
						String limSuspensaoAprovado = editTextSuspensaoUtilitarioAprovado.getText().toString().trim();
						
						suspensaoUtilitarioReprovadoUser = (limSuspensaoReprovado.length() > 0 ? Integer.valueOf(limSuspensaoReprovado) : 0);
						suspensaoUtilitarioAprovadoUser = (limSuspensaoAprovado.length() > 0 ? Integer.valueOf(limSuspensaoAprovado) : 0);
					}					
					
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoUtilitarioReprovado, getCardDisabled());
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoUtilitarioAprovado, getCardDisabled());
					editTextSuspensaoUtilitarioReprovado.setEnabled(false);
					editTextSuspensaoUtilitarioAprovado.setEnabled(false);					
					editTextSuspensaoUtilitarioReprovado.setText(String.valueOf(SUSPENSAO_UTILITARIO_REPROVADO_MAX_PADRAO));
					editTextSuspensaoUtilitarioAprovado.setText(String.valueOf(SUSPENSAO_UTILITARIO_APROVADO_MIN_PADRAO));
				}
				else { // RadioButton customizado
					// Custom branch: enable the fields and show the working values, leaving an
					// empty field for 0.
					changeToUserLimits = true;
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoUtilitarioReprovado, getCardReprovado());
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoUtilitarioAprovado, getCardAprovado());
					editTextSuspensaoUtilitarioReprovado.setEnabled(true);
					editTextSuspensaoUtilitarioAprovado.setEnabled(true);
					editTextSuspensaoUtilitarioReprovado.setText(suspensaoUtilitarioReprovadoUser > 0 ? String.valueOf(suspensaoUtilitarioReprovadoUser) : "");
					editTextSuspensaoUtilitarioAprovado.setText(suspensaoUtilitarioAprovadoUser > 0 ? String.valueOf(suspensaoUtilitarioAprovadoUser) : "");
					
					if ( suspensaoUtilitarioReprovadoUser <= 0 ) {
						Utils.setFocus(editTextSuspensaoUtilitarioReprovado, UnderSettingsActivity.this);
					}
				}
			}
			
		});
		
		if ( useSuspensaoUtilitarioPadrao ) {
			radioButtonSuspensaoUtilitarioPadrao.setChecked(true);
		} else {
			radioButtonSuspensaoUtilitarioUsuario.setChecked(true);
		}
	}
	
	/**
	 * Same sequence as the passeio card, with the esportivo keys, views and the 60 and 70
	 * defaults.
	 */
	private void loadCardSuspensaoEsportivo() {
		radioGroupSuspensaoEsportivo = (RadioGroup) findViewById(R.id.rgSuspensaoEsportivo);
		radioButtonSuspensaoEsportivoPadrao = (RadioButton) findViewById(R.id.rbSuspensaoEsportivoLimPadrao);
		radioButtonSuspensaoEsportivoUsuario = (RadioButton) findViewById(R.id.rbSuspensaoEsportivoLimUsuario);
		linearLayoutSuspensaoEsportivoReprovado = (LinearLayout) findViewById(R.id.llSuspensaoEsportivoLimReprovado);
		linearLayoutSuspensaoEsportivoAprovado = (LinearLayout) findViewById(R.id.llSuspensaoEsportivoLimAprovado);
		editTextSuspensaoEsportivoReprovado = (EditText) findViewById(R.id.etSuspensaoEsportivoLimReprovado);
		editTextSuspensaoEsportivoAprovado = (EditText) findViewById(R.id.etSuspensaoEsportivoLimAprovado);		
		
		editTextSuspensaoEsportivoReprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		editTextSuspensaoEsportivoAprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		
		useSuspensaoEsportivoPadrao = sharedPreferences.getBoolean(SUSPENSAO_ESPORTIVO_PADRAO, true);
		suspensaoEsportivoReprovadoUser = sharedPreferences.getInt(SUSPENSAO_ESPORTIVO_REPROVADO, 0);
		suspensaoEsportivoAprovadoUser = sharedPreferences.getInt(SUSPENSAO_ESPORTIVO_APROVADO, 0);
		
		radioGroupSuspensaoEsportivo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			private boolean changeToUserLimits = false;
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Default branch: keep typed values when coming from custom, then lock the fields
				// and show 60 and 70.
				if ( checkedId == R.id.rbSuspensaoEsportivoLimPadrao ) {
					
					if ( changeToUserLimits ) { // alteração sobre RadioButton padrão
						String limSuspensaoReprovado = editTextSuspensaoEsportivoReprovado.getText().toString().trim();
						String limSuspensaoAprovado = editTextSuspensaoEsportivoAprovado.getText().toString().trim();						
						
						suspensaoEsportivoReprovadoUser = (limSuspensaoReprovado.length() > 0 ? Integer.valueOf(limSuspensaoReprovado) : 0);
						suspensaoEsportivoAprovadoUser = (limSuspensaoAprovado.length() > 0 ? Integer.valueOf(limSuspensaoAprovado) : 0);
					}					
					
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoEsportivoReprovado, getCardDisabled());
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoEsportivoAprovado, getCardDisabled());
					editTextSuspensaoEsportivoReprovado.setEnabled(false);
					editTextSuspensaoEsportivoAprovado.setEnabled(false);					
					editTextSuspensaoEsportivoReprovado.setText(String.valueOf(SUSPENSAO_ESPORTIVO_REPROVADO_MAX_PADRAO));
					editTextSuspensaoEsportivoAprovado.setText(String.valueOf(SUSPENSAO_ESPORTIVO_APROVADO_MIN_PADRAO));
				}
				else { // RadioButton customizado
					// Custom branch: enable the fields, fill them from the working values and
					// focus the fail field when it has no value.
					changeToUserLimits = true;
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoEsportivoReprovado, getCardReprovado());
					Utils.setBackgroundDrawableOnView(linearLayoutSuspensaoEsportivoAprovado, getCardAprovado());
					editTextSuspensaoEsportivoReprovado.setEnabled(true);
					editTextSuspensaoEsportivoAprovado.setEnabled(true);
					editTextSuspensaoEsportivoReprovado.setText(suspensaoEsportivoReprovadoUser > 0 ? String.valueOf(suspensaoEsportivoReprovadoUser) : "");
					editTextSuspensaoEsportivoAprovado.setText(suspensaoEsportivoAprovadoUser > 0 ? String.valueOf(suspensaoEsportivoAprovadoUser) : "");
					
					if ( suspensaoEsportivoReprovadoUser <= 0 ) {
						Utils.setFocus(editTextSuspensaoEsportivoReprovado, UnderSettingsActivity.this);
					}
				}
			}
			
		});
		
		if ( useSuspensaoEsportivoPadrao ) {
			radioButtonSuspensaoEsportivoPadrao.setChecked(true);
		} else {
			radioButtonSuspensaoEsportivoUsuario.setChecked(true);
		}
	}
	
	/**
	 * Same sequence as the suspension cards, for the suspension difference with defaults 30 (fail)
	 * and 15 (pass).
	 */
	private void loadCardDifSuspensao() {
		radioGroupDifSuspensao = (RadioGroup) findViewById(R.id.rgDifSuspensao);
		radioButtonDifSuspensaoPadrao = (RadioButton) findViewById(R.id.rbDifSuspensaoLimPadrao);
		radioButtonDifSuspensaoUsuario = (RadioButton) findViewById(R.id.rbDifSuspensaoLimUsuario);
		linearLayoutDifSuspensaoReprovado = (LinearLayout) findViewById(R.id.llDifSuspensaoLimReprovado);
		linearLayoutDifSuspensaoAprovado = (LinearLayout) findViewById(R.id.llDifSuspensaoLimAprovado);
		editTextDifSuspensaoReprovado = (EditText) findViewById(R.id.etDifSuspensaoLimReprovado);
		editTextDifSuspensaoAprovado = (EditText) findViewById(R.id.etDifSuspensaoLimAprovado);
		
		editTextDifSuspensaoReprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		editTextDifSuspensaoAprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		
		
		useDifSuspensaoPadrao = sharedPreferences.getBoolean(DIF_SUSPENSAO_PADRAO, true);
		difSuspensaoReprovadoUser = sharedPreferences.getInt(DIF_SUSPENSAO_REPROVADO, 0);
		difSuspensaoAprovadoUser = sharedPreferences.getInt(DIF_SUSPENSAO_APROVADO, 0);
		
		radioGroupDifSuspensao.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			private boolean changeToUserLimits = false;
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if ( checkedId == R.id.rbDifSuspensaoLimPadrao ) {
					
					if ( changeToUserLimits ) { // alteração sobre RadioButton padrão
						String limDifSuspensaoReprovado = editTextDifSuspensaoReprovado.getText().toString().trim();
						String limDifSuspensaoAprovado = editTextDifSuspensaoAprovado.getText().toString().trim();
						
						difSuspensaoReprovadoUser = (limDifSuspensaoReprovado.length() > 0 ? Integer.valueOf(limDifSuspensaoReprovado) : 0);
						difSuspensaoAprovadoUser = (limDifSuspensaoAprovado.length() > 0 ? Integer.valueOf(limDifSuspensaoAprovado) : 0);
					}					
					
					Utils.setBackgroundDrawableOnView(linearLayoutDifSuspensaoReprovado, getCardDisabled());
					Utils.setBackgroundDrawableOnView(linearLayoutDifSuspensaoAprovado, getCardDisabled());
					editTextDifSuspensaoReprovado.setEnabled(false);
					editTextDifSuspensaoAprovado.setEnabled(false);					
					// Here the fail field shows the larger default, 30, and the pass field 15,
					// since larger differences are worse.
					editTextDifSuspensaoReprovado.setText(String.valueOf(DIF_SUSPENSAO_REPROVADO_MIN_PADRAO));
					editTextDifSuspensaoAprovado.setText(String.valueOf(DIF_SUSPENSAO_APROVADO_MAX_PADRAO));
				}
				else { // RadioButton customizado
					// Custom branch for the difference card; unlike the suspension cards, the
					// focus check below looks at the pass value.
					changeToUserLimits = true;
					Utils.setBackgroundDrawableOnView(linearLayoutDifSuspensaoReprovado, getCardReprovado());
					Utils.setBackgroundDrawableOnView(linearLayoutDifSuspensaoAprovado, getCardAprovado());
					editTextDifSuspensaoReprovado.setEnabled(true);
					editTextDifSuspensaoAprovado.setEnabled(true);
					editTextDifSuspensaoReprovado.setText(difSuspensaoReprovadoUser > 0 ? String.valueOf(difSuspensaoReprovadoUser) : "");
					editTextDifSuspensaoAprovado.setText(difSuspensaoAprovadoUser > 0 ? String.valueOf(difSuspensaoAprovadoUser) : "");
					
					// Focus goes to the pass field when no saved pass limit exists.
					if ( difSuspensaoAprovadoUser <= 0 ) {
						Utils.setFocus(editTextDifSuspensaoAprovado, UnderSettingsActivity.this);
					}
				}
			}
			
		});
		
		if ( useDifSuspensaoPadrao ) {
			radioButtonDifSuspensaoPadrao.setChecked(true);
		} else {
			radioButtonDifSuspensaoUsuario.setChecked(true);
		}
	}

	/**
	 * Same sequence for the axle difference, with defaults 50 (fail) and 30 (pass).
	 */
	private void loadCardDifEixo() {
		radioGroupDifEixo = (RadioGroup) findViewById(R.id.rgDifEixo);
		radioButtonDifEixoPadrao = (RadioButton) findViewById(R.id.rbDifEixoLimPadrao);
		radioButtonDifEixoUsuario = (RadioButton) findViewById(R.id.rbDifEixoLimUsuario);
		linearLayoutDifEixoReprovado = (LinearLayout) findViewById(R.id.llDifEixoLimReprovado);
		linearLayoutDifEixoAprovado = (LinearLayout) findViewById(R.id.llDifEixoLimAprovado);
		editTextDifEixoReprovado = (EditText) findViewById(R.id.etDifEixoLimReprovado);
		editTextDifEixoAprovado = (EditText) findViewById(R.id.etDifEixoLimAprovado);
		
		editTextDifEixoReprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		editTextDifEixoAprovado.setFilters(new InputFilter[] { new InputFilterMinMax(1, 99) });
		
		
		useDifEixoPadrao = sharedPreferences.getBoolean(DIF_EIXO_PADRAO, true);
		difEixoReprovadoUser = sharedPreferences.getInt(DIF_EIXO_REPROVADO, 0);
		difEixoAprovadoUser = sharedPreferences.getInt(DIF_EIXO_APROVADO, 0);
		
		radioGroupDifEixo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			private boolean changeToUserLimits = false;
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if ( checkedId == R.id.rbDifEixoLimPadrao ) {
					
					if ( changeToUserLimits ) { // alteração sobre RadioButton padrão
						String limDifEixoReprovado = editTextDifEixoReprovado.getText().toString().trim();
						String limDifEixoAprovado = editTextDifEixoAprovado.getText().toString().trim();
						
						difEixoReprovadoUser = (limDifEixoReprovado.length() > 0 ? Integer.valueOf(limDifEixoReprovado) : 0);
						difEixoAprovadoUser = (limDifEixoAprovado.length() > 0 ? Integer.valueOf(limDifEixoAprovado) : 0);
					}					
					
					Utils.setBackgroundDrawableOnView(linearLayoutDifEixoReprovado, getCardDisabled());
					Utils.setBackgroundDrawableOnView(linearLayoutDifEixoAprovado, getCardDisabled());
					editTextDifEixoReprovado.setEnabled(false);
					editTextDifEixoAprovado.setEnabled(false);					
					// The fail field shows 50 and the pass field 30 while the default button is
					// checked.
					editTextDifEixoReprovado.setText(String.valueOf(DIF_EIXO_REPROVADO_MIN_PADRAO));
					editTextDifEixoAprovado.setText(String.valueOf(DIF_EIXO_APROVADO_MAX_PADRAO));
				}
				else { // RadioButton customizado
					// Custom branch: same as the suspension-difference card, including focusing
					// the pass field when its saved value is 0.
					changeToUserLimits = true;
					Utils.setBackgroundDrawableOnView(linearLayoutDifEixoReprovado, getCardReprovado());
					Utils.setBackgroundDrawableOnView(linearLayoutDifEixoAprovado, getCardAprovado());
					editTextDifEixoReprovado.setEnabled(true);
					editTextDifEixoAprovado.setEnabled(true);
					editTextDifEixoReprovado.setText(difEixoReprovadoUser > 0 ? String.valueOf(difEixoReprovadoUser) : "");
					editTextDifEixoAprovado.setText(difEixoAprovadoUser > 0 ? String.valueOf(difEixoAprovadoUser) : "");
					
					if ( difEixoAprovadoUser <= 0 ) {
						Utils.setFocus(editTextDifEixoAprovado, UnderSettingsActivity.this);
					}
				}
			}
			
		});
		
		if ( useDifEixoPadrao ) {
			radioButtonDifEixoPadrao.setChecked(true);
		} else {
			radioButtonDifEixoUsuario.setChecked(true);
		}
	}
    
    
	/**
	 * Every time the screen comes to the front it is scrolled back to its top.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rola a tela para o topo
		final ScrollView mainScroll = scrollView;
        // Posted to the view's queue so the scroll runs after the pending layout pass, when the
        // content height is known.
        mainScroll.post(new Runnable() { @Override public void run() {
            mainScroll.fullScroll(ScrollView.FOCUS_UP);
        } });
	}
	
	
    /**
     * Only the home item has an action, but every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        // Up goes through onBackPressed, so it saves and checks exactly as the Back key does.
        case android.R.id.home:
            onBackPressed();
            break;
        }
        return true;
    }
    
	/**
	 * Salva os parâmetros customizados dos limites de suspensão, de
	 * diferença entre suspensões e diferença entre eixos.
	 * 
	 * Se os valores forem inválidos, uma mensagem será mostrada e nada
	 * será salvo. Se for possível salvar, a atualização dos valores será
	 * feita em SharedPreferences. OBS: a verificação do limite de um
	 * veículo é feita dinamicamente, de acordo com o tipo de veículo
	 * sendo testado.
	 * 
	 * @return se os valores dos limites foram salvos ou não
	 */
	private boolean salvar() {
		// Returns false from the first card that fails a check, before any write; the value
		// returned at the end is reached only when every check passed.
		boolean isValid = true;
		
		// The flag is taken from the radio group as it is now, not from the field read at load
		// time.
		boolean usePadraoSuspensaoPasseio = (radioGroupSuspensaoPasseio.getCheckedRadioButtonId() == R.id.rbSuspensaoPasseioLimPadrao ? true : false);
	    if ( !usePadraoSuspensaoPasseio ) {
	        String limSuspensaoReprovado = editTextSuspensaoPasseioReprovado.getText().toString().trim();
	        String limSuspensaoAprovado = editTextSuspensaoPasseioAprovado.getText().toString().trim();
            
            // Parsed straight from the field text; an empty field becomes 0 and fails the next
            // check.
            suspensaoPasseioReprovadoUser = (limSuspensaoReprovado.length() > 0 ? Integer.valueOf(limSuspensaoReprovado) : 0);
            suspensaoPasseioAprovadoUser = (limSuspensaoAprovado.length() > 0 ? Integer.valueOf(limSuspensaoAprovado) : 0);
            
            // Both limits are required in custom mode; 0 here means a field was left empty.
            if ( suspensaoPasseioReprovadoUser <= 0 || suspensaoPasseioAprovadoUser <= 0 ) {
                Toast.makeText(this, getString(R.string.under_todos_limites), Toast.LENGTH_LONG).show();
                return false;
            }
            // Equal values pass this check. For example 45 and 45 is accepted, and the classifiers
            // then give no WARN band.
            if ( suspensaoPasseioReprovadoUser > suspensaoPasseioAprovadoUser ) { // Limites de reprovação e aprovação. No primeiro (menor parâmetro) o veículo deve ser reprovado,
                // no segundo (maior parâmetro) ele deve ser aprovado. Portanto, REPROVADO não pode ser maior que APROVADO
                Toast.makeText(this, getString(R.string.under_requisito_limites), Toast.LENGTH_LONG).show();
                return false;
            }
	    }
	    
	    // Same checks for utilitario; a failure here returns before the later cards are checked.
	    boolean usePadraoSuspensaoUtilitario = (radioGroupSuspensaoUtilitario.getCheckedRadioButtonId() == R.id.rbSuspensaoUtilitarioLimPadrao ? true : false);
        if ( !usePadraoSuspensaoUtilitario ) {
            String limSuspensaoReprovado = editTextSuspensaoUtilitarioReprovado.getText().toString().trim();
            String limSuspensaoAprovado = editTextSuspensaoUtilitarioAprovado.getText().toString().trim();
            
            suspensaoUtilitarioReprovadoUser = (limSuspensaoReprovado.length() > 0 ? Integer.valueOf(limSuspensaoReprovado) : 0);
            suspensaoUtilitarioAprovadoUser = (limSuspensaoAprovado.length() > 0 ? Integer.valueOf(limSuspensaoAprovado) : 0);
            
            if ( suspensaoUtilitarioReprovadoUser <= 0 || suspensaoUtilitarioAprovadoUser <= 0 ) {
                Toast.makeText(this, getString(R.string.under_todos_limites), Toast.LENGTH_LONG).show();
                return false;
            }
            if ( suspensaoUtilitarioReprovadoUser > suspensaoUtilitarioAprovadoUser ) { // Limites de reprovação e aprovação. No primeiro (menor parâmetro) o veículo deve ser reprovado,
                // no segundo (maior parâmetro) ele deve ser aprovado. Portanto, REPROVADO não pode ser maior que APROVADO
                Toast.makeText(this, getString(R.string.under_requisito_limites), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        
        // Same checks for esportivo.
        boolean usePadraoSuspensaoEsportivo = (radioGroupSuspensaoEsportivo.getCheckedRadioButtonId() == R.id.rbSuspensaoEsportivoLimPadrao ? true : false);
        if ( !usePadraoSuspensaoEsportivo ) {
            String limSuspensaoReprovado = editTextSuspensaoEsportivoReprovado.getText().toString().trim();
            String limSuspensaoAprovado = editTextSuspensaoEsportivoAprovado.getText().toString().trim();
            
            suspensaoEsportivoReprovadoUser = (limSuspensaoReprovado.length() > 0 ? Integer.valueOf(limSuspensaoReprovado) : 0);
            suspensaoEsportivoAprovadoUser = (limSuspensaoAprovado.length() > 0 ? Integer.valueOf(limSuspensaoAprovado) : 0);
            
            if ( suspensaoEsportivoReprovadoUser <= 0 || suspensaoEsportivoAprovadoUser <= 0 ) {
                Toast.makeText(this, getString(R.string.under_todos_limites), Toast.LENGTH_LONG).show();
                return false;
            }
            if ( suspensaoEsportivoReprovadoUser > suspensaoEsportivoAprovadoUser ) { // Limites de reprovação e aprovação. No primeiro (menor parâmetro) o veículo deve ser reprovado,
                // no segundo (maior parâmetro) ele deve ser aprovado. Portanto, REPROVADO não pode ser maior que APROVADO
                Toast.makeText(this, getString(R.string.under_requisito_limites), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        
        // Difference cards use the opposite order rule, so a fail value below the pass value is
        // rejected.
        boolean usePadraoDifSuspensao = (radioGroupDifSuspensao.getCheckedRadioButtonId() == R.id.rbDifSuspensaoLimPadrao ? true : false);
        if ( !usePadraoDifSuspensao ) {
            String limDifSuspensaoReprovado = editTextDifSuspensaoReprovado.getText().toString().trim();
            String limDifSuspensaoAprovado = editTextDifSuspensaoAprovado.getText().toString().trim();
            
            difSuspensaoReprovadoUser = (limDifSuspensaoReprovado.length() > 0 ? Integer.valueOf(limDifSuspensaoReprovado) : 0);
            difSuspensaoAprovadoUser = (limDifSuspensaoAprovado.length() > 0 ? Integer.valueOf(limDifSuspensaoAprovado) : 0);
            
            
		    if ( difSuspensaoReprovadoUser <= 0 || difSuspensaoAprovadoUser <= 0 ) {
		        Toast.makeText(this, getString(R.string.under_todos_limites), Toast.LENGTH_LONG).show();
		        return false;
		    }
		    // For example fail 10 and pass 20 is rejected, while 20 and 20 is accepted.
		    if ( difSuspensaoReprovadoUser < difSuspensaoAprovadoUser ) { // Limites de reprovação e aprovação. No primeiro (maior parâmetro) o veículo deve ser reprovado,
		        // no segundo (menor parâmetro) ele deve ser aprovado. Portanto, REPROVADO deve ser maior ou igual a APROVADO
		        Toast.makeText(this, getString(R.string.under_requisito_limites_dif), Toast.LENGTH_LONG).show();
		        return false;
		    }
        }
	    

        // Same checks for the axle-difference card, with the same reversed order rule.
        boolean usePadraoDifEixo = (radioGroupDifEixo.getCheckedRadioButtonId() == R.id.rbDifEixoLimPadrao ? true : false);
        if ( !usePadraoDifEixo ) {
            String limDifEixoReprovado = editTextDifEixoReprovado.getText().toString().trim();
            String limDifEixoAprovado = editTextDifEixoAprovado.getText().toString().trim();
            
            
            difEixoReprovadoUser = (limDifEixoReprovado.length() > 0 ? Integer.valueOf(limDifEixoReprovado) : 0);
            difEixoAprovadoUser = (limDifEixoAprovado.length() > 0 ? Integer.valueOf(limDifEixoAprovado) : 0);
            
            
            if ( difEixoReprovadoUser <= 0 || difEixoAprovadoUser <= 0 ) {
                Toast.makeText(this, getString(R.string.under_todos_limites), Toast.LENGTH_LONG).show();
                return false;
            }
            if ( difEixoReprovadoUser < difEixoAprovadoUser ) { // Limites de reprovação e aprovação. No primeiro (maior parâmetro) o veículo deve ser reprovado,
                // no segundo (menor parâmetro) ele deve ser aprovado. Portanto, REPROVADO deve ser maior ou igual a APROVADO
                Toast.makeText(this, getString(R.string.under_requisito_limites_dif), Toast.LENGTH_LONG).show();
                return false;
            }
        }
	    
	    /*
	     * A atualização dos dados só será feita se eles estiverem corretos 
	     */
        // Suspensão - Passeio
        sharedPreferences.edit().putBoolean(SUSPENSAO_PASSEIO_PADRAO, usePadraoSuspensaoPasseio).commit();
        // Custom numbers are written even when the card's flag is true, so a card set back to
        // default keeps its last custom values for the next time custom is chosen.
        sharedPreferences.edit().putInt(SUSPENSAO_PASSEIO_REPROVADO, suspensaoPasseioReprovadoUser).commit();
        sharedPreferences.edit().putInt(SUSPENSAO_PASSEIO_APROVADO, suspensaoPasseioAprovadoUser).commit();
        
        // Suspensão - Utilitário
        sharedPreferences.edit().putBoolean(SUSPENSAO_UTILITARIO_PADRAO, usePadraoSuspensaoUtilitario).commit();
        // Each value uses its own editor and commit, so each of the fifteen writes is a separate
        // synchronous write to the file.
        sharedPreferences.edit().putInt(SUSPENSAO_UTILITARIO_REPROVADO, suspensaoUtilitarioReprovadoUser).commit();
        sharedPreferences.edit().putInt(SUSPENSAO_UTILITARIO_APROVADO, suspensaoUtilitarioAprovadoUser).commit();
        
        //Suspensão - Esportivo
        sharedPreferences.edit().putBoolean(SUSPENSAO_ESPORTIVO_PADRAO, usePadraoSuspensaoEsportivo).commit();
        sharedPreferences.edit().putInt(SUSPENSAO_ESPORTIVO_REPROVADO, suspensaoEsportivoReprovadoUser).commit();
        sharedPreferences.edit().putInt(SUSPENSAO_ESPORTIVO_APROVADO, suspensaoEsportivoAprovadoUser).commit();
        
        //Diferença de Suspensão
        sharedPreferences.edit().putBoolean(DIF_SUSPENSAO_PADRAO, usePadraoDifSuspensao).commit();
        // The difference values are written in the same way: the flag, then the fail value, then
        // the pass value.
        sharedPreferences.edit().putInt(DIF_SUSPENSAO_REPROVADO, difSuspensaoReprovadoUser).commit();
        sharedPreferences.edit().putInt(DIF_SUSPENSAO_APROVADO, difSuspensaoAprovadoUser).commit();
        
        //Diferença de Eixo
        sharedPreferences.edit().putBoolean(DIF_EIXO_PADRAO, usePadraoDifEixo).commit();
        // Last group written; once these commits finish the static classifiers will read the new
        // values.
        sharedPreferences.edit().putInt(DIF_EIXO_REPROVADO, difEixoReprovadoUser).commit();
        sharedPreferences.edit().putInt(DIF_EIXO_APROVADO, difEixoAprovadoUser).commit();
		
		// Only reached when all five cards passed, so this is true here.
		return isValid;
	}
	
	/**
	 * Back only closes the screen after a successful save; on failure the toast from salvar is
	 * shown and the activity stays open.
	 */
	@Override
	public void onBackPressed() {
		
		if ( salvar() ) {
	    	// Replaces the RESULT_CANCELED set in onCreate, so the caller sees RESULT_OK only
	    	// after a save.
	    	setResult(RESULT_OK);
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Builds a TabHost with two tabs, passeio and utilitario, each showing a layout section by id
	 * and an icon with no label.
	 */
	private void loadTab() {
		final TabHost host = (TabHost) findViewById(R.id.tabHost);
        // setup is needed before adding tabs to a TabHost found by id rather than hosted by a
        // TabActivity.
        host.setup();

        //Tab 1 - Veículo de passeio
        TabHost.TabSpec spec = host.newTabSpec(getString(R.string.under_veiculo_passeio));
        spec.setContent(R.id.tabPasseio);
        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_car_side));
        host.addTab(spec);
        
        //Tab 2 - Veículo utilitário
        spec = host.newTabSpec(getString(R.string.under_veiculo_utilitario));
        spec.setContent(R.id.tabUtilitario);
        spec.setIndicator("", getResources().getDrawable(R.drawable.ic_car_pickup));
        host.addTab(spec);
        
        // Slides the newly shown tab in from the side that matches the direction of the change,
        // and hides the soft keyboard.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	
        	// Starts at 0, matching the first tab, which is current after the first addTab.
        	private int currentTab;
        	
			@Override
			public void onTabChanged(String tabId) {
				View currentView = host.getCurrentView();
				// Moving to a higher index slides in from the right; any other change, including
				// reselecting the same index, slides in from the left.
				if (host.getCurrentTab() > currentTab) {
					currentView.setAnimation(inFromRightAnimation());
				} else {
					currentView.setAnimation(outToRightAnimation());
				}

				// Stored after choosing the animation so the next change is compared with this
				// tab.
				currentTab = host.getCurrentTab();
				
				// The focused view provides the window token the keyboard is hidden from; with no
				// focused view there is no keyboard step.
				View view = UnderSettingsActivity.this.getCurrentFocus();
				if ( view != null ) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}

			// Starts the view one parent width to the right and moves it to its normal place.
			public Animation inFromRightAnimation() {
				Animation inFromRight = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, +1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f);
				// 240 ms with an accelerating curve, so the slide starts slowly and ends fast.
				inFromRight.setDuration(240);
				inFromRight.setInterpolator(new AccelerateInterpolator());
				return inFromRight;
			}

			// Mirror of inFromRightAnimation: the view starts one parent width to the left and
			// slides to its normal place.
			public Animation outToRightAnimation() {
				Animation outtoLeft = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, -1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f);
				// Same 240 ms and accelerating curve as the right-hand slide, so both directions
				// feel alike.
				outtoLeft.setDuration(240);
				outtoLeft.setInterpolator(new AccelerateInterpolator());
				return outtoLeft;
			}
		});
	}
	
	
	/**
	 * Background for a card's limit rows while its default button is checked.
	 */
	private Drawable getCardDisabled() {
		return getResources().getDrawable(R.drawable.card_disabled);
	}
	/**
	 * Background for the fail-limit row while custom limits are being edited.
	 */
	private Drawable getCardReprovado() {
		return getResources().getDrawable(R.drawable.card_reprovado);
	}
	/**
	 * Background for the pass-limit row while custom limits are being edited.
	 */
	private Drawable getCardAprovado() {
		return getResources().getDrawable(R.drawable.card_aprovado);
	}
}
