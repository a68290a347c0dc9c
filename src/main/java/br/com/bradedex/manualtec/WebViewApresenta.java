/*
 * Displays a component's technical sheet in a WebView. onCreate fills the action bar's list
 * navigation from the current component's connections and reads the is_ecu extra. parseHTML then
 * fills an asset template into sb_html using strings held in Globals, and arquivoHTML writes that
 * buffer to a file that the WebView loads. bECU must be set before parseHTML runs, because it
 * picks the template. Choosing a connection from the list, or the back or next menu item, ends the
 * activity with a result code for the caller.
 */
package br.com.bradedex.manualtec;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import br.com.bradedex.manualtec.classes.ConexaoCompComp;
import br.com.bradedex.manualtec.classes.ConexaoCompCompSpinner;
import br.com.bradedex.manualtec.funcoes.Const;
import br.com.bradedex.manualtec.funcoes.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewApresenta extends Activity implements
		OnNavigationListener {

	private WebView webView;
	private File filesDir, diretorio;
	private List<ConexaoCompCompSpinner> listConCompComp;
	public static final String dir_html = "/bradedex/arquivos/html";
	/**
	 * Stays false unless the launching intent carries is_ecu. It selects base_code_ecu.html
	 * instead of base_code.html.
	 */
	private boolean bECU = false;

	/**
	 * Accumulates the filled template line by line. arquivoHTML turns it into the file that is
	 * displayed.
	 */
	private StringBuilder sb_html = new StringBuilder();

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tela_navegador);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		this.setTitle("");
		// The list's first entry is a placeholder. onNavigationItemSelected relies on that to
		// ignore position 0.
		addItensComboComponentes();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle params = intent.getExtras();
			if (params != null && params.containsKey("is_ecu")) {
				bECU = params.getBoolean("is_ecu");
			}
		}

		// The WebView is configured and loaded only when the template produced at least one line.
		// Otherwise the layout shows an untouched WebView.
		if (parseHTML()) {

			webView = (WebView) findViewById(R.id.wv_navegador);
			webView.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
				}
			});

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setInitialScale(100);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// A null return means the write failed, so nothing is loaded.
			String sArquivo = arquivoHTML();
			if (sArquivo != null)
				webView.loadUrl("file:///" + sArquivo);
		}
	}

	/**
	 * Position 0 is the "Barra de navegação" placeholder with id "-1", so it does nothing. Any
	 * other position sends the chosen connection's name and id back under RETORNO_BUSCA and closes
	 * the screen.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		if (itemPosition > 0) {
			ConexaoCompCompSpinner con = listConCompComp.get(itemPosition);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("RETORNO_STRING_NAME", con.get_other_name());
			returnIntent.putExtra("RETORNO_STRING_ID", con.get_other_id());
			setResult(Const.RETORNO_BUSCA, returnIntent);
			finish();

		}
		// Returns false for every position, including the one that finishes the activity.
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_nav_manualtec, menu);
		return true;
	}

	/**
	 * Home behaves like the back key. The back and next items return only a result code with no
	 * extras, so the caller decides what to show next.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ok = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.nav_manualtec_back) {
			setResult(Const.RETORNO_ANTERIOR);
			finish();
		} else if (id == R.id.nav_manualtec_next) {
			setResult(Const.RETORNO_PROXIMO);
			finish();
		} else {
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	/**
	 * Builds the navigation list: the placeholder at index 0, then one entry per connection whose
	 * other name is not null, keyed by get_other. Skipped connections shift the indexes. For
	 * example, with three connections where the second has no name, the list holds placeholder,
	 * connection 0 and connection 2.
	 */
	private void addItensComboComponentes() {

		listConCompComp = new ArrayList<ConexaoCompCompSpinner>();
		listConCompComp.add(new ConexaoCompCompSpinner("Barra de navegação",
				"-1"));
		ConexaoCompComp conexao;
		if (!Globals.componente.isEmptyConexaoCompComp()) {
			for (int i = 0; i < Globals.componente.sizeConexaoCompCom(); i++) {
				conexao = Globals.componente.getConexaoCompComp(i);
				if (conexao.get_other_name() != null)
					listConCompComp.add(new ConexaoCompCompSpinner(conexao
							.get_other_name(), conexao.get_other()));
			}
		}
		ArrayAdapter<ConexaoCompCompSpinner> dataAdapter = new ArrayAdapter<ConexaoCompCompSpinner>(
				this, R.layout.spinner_item, R.id.labeComponente,
				listConCompComp);
		// The adapter shows each entry through ConexaoCompCompSpinner.toString, and this activity
		// receives the selections.
		getActionBar().setListNavigationCallbacks(dataAdapter, this);
	}

	/**
	 * Writes sb_html to index.html under dir_html, creating the folders and overwriting any earlier
	 * file. Returns null when writing fails, which is logged.
	 */
	private String arquivoHTML() {

		// Uses app-private internal storage, so the page lives under the app's files directory and
		// not on external storage.
		filesDir = getFilesDir();
		diretorio = new File(filesDir.getAbsolutePath() + dir_html);
		if (!diretorio.exists())
			diretorio.mkdirs();

		String sFinalFile = diretorio.toString() + "/index.html";
		try {
			File file = new File(sFinalFile.toString());
			file.createNewFile();
			FileOutputStream fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(sb_html.toString());
			myOutWriter.close();
			fOut.close();
		} catch (Exception e) {
			Log.e("Erro", e.toString());
			return null;
		}
		return sFinalFile;

	}

	/**
	 * Returns true once at least one template line was read. An empty asset or an open failure
	 * gives false. An IOException after some lines still returns true with partial content.
	 */
	private boolean parseHTML() {

		boolean bTemArquivo = false;
		String customHtml = "";
		AssetManager am = this.getAssets();
		InputStream is = null;
		try {
			if (!bECU) {
				is = am.open("base_code.html");
			} else {
				is = am.open("base_code_ecu.html");
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while ((customHtml = reader.readLine()) != null) {

				// substitui os marcadores do modelo pelos dados do componente
				customHtml = customHtml.trim();
				// These are independent ifs, not else-if. A substituted value is also compared
				// against each later marker.
				if (customHtml.toString().equals("<var_nome_componente>")) {
					customHtml = Globals.sNomeComponente;
				}
				if (customHtml.toString().equals("<var_numero_pinos>")) {
					customHtml = Globals.sNumeroPinos;
				}
				if (customHtml.toString().equals("<var_array_tipos>")) {
					customHtml = Globals.sTipo;
				}
				if (customHtml.toString().equals("<var_array_label_generico>")) {
					customHtml = Globals.sLabelGenerico;
				}
				if (customHtml.toString().equals("<var_array_pinos_nome>")) {
					customHtml = Globals.sPinosNome;
				}
				if (customHtml.toString()
						.equals("<var_array_ecu_pinos_nome>")) {
					customHtml = Globals.sECUPin;
				}
				if (customHtml.toString().equals("<var_array_ecu_color>")) {
					customHtml = Globals.sECUColor;
				}
				if (customHtml.toString().equals("<var_array_ecu_blind>")) {
					customHtml = Globals.sECUBlind;
				}
				if (customHtml.toString().equals("<var_tabela_testes>")) {
					customHtml = Globals.sTabelaTestes;
				}
				if (customHtml.toString().equals(
						"<var_array_label_pino_obs>")) {
					customHtml = Globals.sLabelPinoObs;
				}
				if (customHtml.toString().equals("<var_array_ecu_lsa>")) {
					customHtml = Globals.sLSA;
				}
				if (customHtml.toString().equals("<var_array_ecu_lsb>")) {
					customHtml = Globals.sLSB;
				}

				sb_html.append(customHtml);
				sb_html.append(System.getProperty("line.separator"));

				Log.i("html", customHtml.toString());
				bTemArquivo = true;
			}
		} catch (IOException e) {
			Log.e("erro assets", e.toString());
		} finally {
			// Closing the asset stream here also releases what the reader wraps, on both the
			// normal path and the error path.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("erro assets", e.toString());
				}
			}
		}
		return bTemArquivo;
	}
}
