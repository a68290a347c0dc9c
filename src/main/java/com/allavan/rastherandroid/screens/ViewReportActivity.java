/*
 * Displays a stored report as an HTML page in a WebView. onCreate loads the full report from the
 * reports database and writes index.html (copied from assets once), content.json and one JPEG per
 * graph into a folder on external storage. It then loads index.html from there. Menu actions print
 * the page to PDF, delete the report, edit its observation or add a visual inspection. Edits go to
 * the database, then content.json is rewritten and the page reloaded so it shows the change; the
 * db adapter and relatorio are shared by all these paths.
 */
package com.allavan.rastherandroid.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.UnderVisualInspection;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.InspecaoVisual;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.utils.GeneralExclusionStrategy;
import com.allavan.rastherandroid.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;

public class ViewReportActivity extends RastherDefaultActivity {

	public static final String REPORT = "REPORT";
	public static final String SHOW_OPTIONS = "SHOW_OPTIONS";
	/**
	 * Folder under external storage that holds index.html, content.json and the graph images
	 * N.jpg.
	 */
	public static final String DIR = "/examplevendor/report/";
	public static final String DIR_ASSET = "report/";
	public static final String FILE = "index.html";
	public static final String CONTENT_FILE = "content.json";
	/**
	 * Result code returned to the caller after a delete; otherwise the result stays RESULT_OK, as
	 * set in onCreate.
	 */
	public static final int DELETED_OK = 11;
	public static final int REQUEST_INSPECAO_VISUAL = 1;
	/**
	 * Serializes the report into content.json; fields rejected by GeneralExclusionStrategy are
	 * left out.
	 */
	private Gson gson = new GsonBuilder().setExclusionStrategies(new GeneralExclusionStrategy()).create();
	private Relatorio relatorio;
	private WebView webView;
	private DataBaseAdapter db;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_report);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		db = new DataBaseAdapter(this);
		db.open(DataBaseAdapter.DB_INDEX_REPORTS);
		Relatorio relatorioParam = (Relatorio) getIntent().getSerializableExtra(REPORT);
		// The Serializable extra only seeds the lookup; the screen works on the object returned by
		// loadReport.
		relatorio = db.loadReport(relatorioParam);
		setTitle(getString(R.string.title_relatorio)+" : " + relatorio.getPlaca());
		// The files are written before loadUrl so the page finds them on first load.
		loadReportStruct();
		setResult(RESULT_OK);
		webView = (WebView) findViewById(R.id.webViewReport);
		webView.setInitialScale(100);
		// The WebView is made visible only when the page finishes loading.
		webView.setWebViewClient(new WebViewClient() {  
			public void onPageFinished(WebView view, String url) { 
				super.onPageFinished(view, url);				
				webView.setVisibility(WebView.VISIBLE);
			}  
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Clearing the cache makes the page read the files just written rather than a cached copy.
		webView.clearCache(true);
		webView.loadUrl("file:///"+Environment.getExternalStorageDirectory()+DIR+FILE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_view_report, menu);
		// Printing uses WebView.createPrintDocumentAdapter and PrintManager, which need API 19, so
		// save is hidden below that level.
		if(Build.VERSION.SDK_INT<19){
			menu.findItem(R.id.save).setVisible(false);
		}
		// SHOW_OPTIONS defaults to true; visual inspection also needs a non-empty under list.
		boolean showOptions = getIntent().getBooleanExtra(SHOW_OPTIONS, true);
		boolean hasUnderVisual = relatorio.getUnderList() != null && relatorio.getUnderList().size() > 0;
		menu.findItem(R.id.deletar).setVisible(showOptions);
		menu.findItem(R.id.obs).setVisible(showOptions);
		menu.findItem(R.id.inspecaoVisual).setVisible(showOptions && hasUnderVisual);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save:
			createWebPrintJob();
			break;
		case R.id.deletar:
			showDeleteReport();
			break;
		case R.id.obs:
			setObsDiag();
			break;	
		case R.id.inspecaoVisual:
			Intent intent = new Intent(this, UnderVisualInspection.class);	
			startActivityForResult(intent, REQUEST_INSPECAO_VISUAL);
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_INSPECAO_VISUAL) {
			if (resultCode == RESULT_OK) {
				// The new inspection is stored, the list is re-read from the database, and
				// content.json is rewritten before the reload, so the page shows it.
				InspecaoVisual inspecaoVisual = (InspecaoVisual) data.getSerializableExtra("INSPECAO_VISUAL_PARAM");
				db.insertInspecaoVisual(inspecaoVisual, relatorio);
				relatorio.setInspecaoVisualList(db.loadInspecaoVisual(relatorio));
				loadJsonFile();
				webView.reload();
			}
		}
	}

	private void createWebPrintJob() {
		PrintManager printManager= (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// Wraps the WebView's own print adapter, passing each callback through while switching the
		// initial scale to 0 for printing and back to 100 when done.
		PrintDocumentAdapter printAdapter= new PrintDocumentAdapter() {
			PrintDocumentAdapter web = webView.createPrintDocumentAdapter();
			int pageCOunt;

			@Override
			public void onStart() {
				web.onStart();
				webView.setInitialScale(0);
			}
			@Override
			public void onFinish() {
				web.onFinish();
				webView.setInitialScale(100);
			}
			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
				pageCOunt=pages.length;
				web.onWrite(pages, destination, cancellationSignal, callback);
			}
			@SuppressLint("WrongCall")
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				PrintDocumentInfo documentInfo= new PrintDocumentInfo.Builder(relatorio.getPlaca()+".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCOunt).build();
				web.onLayout(oldAttributes,newAttributes,cancellationSignal,callback,extras);
			}
		};
		printManager.print(getString(R.string.app_name), printAdapter, new PrintAttributes.Builder().build());
	}	

	/**
	 * Creates the folder if needed, then writes the page template, the JSON and the graph images.
	 */
	public void loadReportStruct(){
		File dir = new File(Environment.getExternalStorageDirectory()+DIR);
		if (!dir.exists())
			dir.mkdirs();

		loadHtmlFile(dir);
		loadJsonFile();
		loadGraphImages();
	}

	public void loadHtmlFile(File dir){
		File file = new File(dir,FILE);
		// The template is copied only if absent, so an existing index.html is kept.
		if(!file.exists())
			Utils.copyFileToExternalStorage(ViewReportActivity.this, DIR_ASSET+FILE, file.getPath());
	}

	public void loadJsonFile(){
		// The language preference (default "PT") is stored on the report before serializing so it
		// ends up in content.json.
		relatorio.setIdioma(getSharedPreferences("Rasther Preferences", Context.MODE_PRIVATE).getString("Language", "PT") );
		String json = gson.toJson(relatorio);
		Utils.writeToExternalStorageFile(json, Environment.getExternalStorageDirectory()+DIR+CONTENT_FILE);
	}

	public void loadGraphImages(){
		for(int i=0;i<relatorio.getGraficoList().size();i++)
			try {
				// Graph i is saved as i.jpg, so two graphs give 0.jpg and 1.jpg; a failed save is
				// logged and the loop goes on.
				Utils.saveImage(relatorio.getGraficoList().get(i).getBitmap(), Environment.getExternalStorageDirectory()+DIR+i+".jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	public void showDeleteReport(){
		// Confirm deletes the report from the database, returns DELETED_OK and closes the screen;
		// cancel does nothing.
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				db.deleteReport(relatorio);
				setResult(DELETED_OK);
				finish();
			}
		};
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		};
		AlertDialog alertDialog = Utils.showDeleteRelatorio(this, relatorio, onClickListenerPositive, onClickListenerNegative);
		alertDialog.show();
	}

	private void setObsDiag() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getString(R.string.observation));
		myAlertDialog.setMessage(getString(R.string.observation_adicional));
		final EditText input = new EditText(this);
		input.setSingleLine(false);
		input.setLines(5);
		input.setMaxLines(10);
		input.setVerticalScrollBarEnabled(true);
		input.setGravity(Gravity.TOP);
		// The editor starts with the current observation, with the cursor at the end.
		input.setText(relatorio.getObservacao());
		input.setSelection(input.getText().length());
		myAlertDialog.setView(input); 
		myAlertDialog.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Save updates the model and the database, then rewrites content.json and reloads
				// the page.
				relatorio.setObservacao(input.getText().toString());
				db.updateObservacaoReport(relatorio);
				loadJsonFile();
				webView.reload();
			}
		});
		myAlertDialog.create();
		myAlertDialog.show();
	}

}
