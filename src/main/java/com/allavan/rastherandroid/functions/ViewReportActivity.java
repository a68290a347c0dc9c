/*
 * Shows one stored report as an HTML page in a WebView. onCreate rereads the report by the id in
 * the "REPORT" intent extra, attaches its rows from five child tables plus the visual inspection
 * list from the helper, and calls loadReport. loadReport writes index.html by placing the report's
 * JSON between two asset fragments, then saves each graphic as a numbered JPEG in the same
 * directory. The menu edits the observation, opens a visual inspection screen whose result is
 * saved and rebuilds the page, prints, or deletes. The report, webView and serializer fields are
 * shared by all of these, so onCreate must finish before the menu or loadReport run.
 */
package com.allavan.rastherandroid.functions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.UnderVisualInspection;
import com.google.gson.internal.Excluder;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.AdapterFactory;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.DatabaseHelper;
import unnamed.DefaultExclusionRule;
import unnamed.DeleteReportAction;
import unnamed.EcuIdentification;
import unnamed.ExclusionRule;
import unnamed.FieldNaming;
import unnamed.GoBackWhenCompleteAction;
import unnamed.Graphic;
import unnamed.JsonParser;
import unnamed.LongFormatPolicy;
import unnamed.Measure;
import unnamed.ObservationSaveListener;
import unnamed.PermissionHelper;
import unnamed.Report;
import unnamed.ReportPrintAdapter;
import unnamed.TroubleCode;
import unnamed.UnderItem;
import unnamed.VisualInspection;

public class ViewReportActivity extends BaseActivity {

    /**
     * Set at the end of onCreate. It is read by the menu, the delete dialog and the JSON export,
     * and its inspection list is replaced after a visual inspection is saved.
     */
    public Report report;
    /**
     * Every query in this activity goes through slot 3 of its databases array, opened in onCreate.
     */
    public DatabaseHelper databaseHelper;
    /**
     * Hidden while loadReport rebuilds the page and shown again by the WebViewClient once loading
     * finishes.
     */
    public WebView webView;

    /**
     * Built once per instance in the constructor and used only by getReportJson.
     */
    public JsonParser serializer;

    /**
     * Runs before onCreate, so the serializer is ready before the first loadReport.
     */
    public ViewReportActivity() {
        // configuracao do serializador JSON do relatorio
        Excluder excluder = Excluder.DEFAULT;
        LongFormatPolicy longPolicy = LongFormatPolicy.DEFAULT;
        FieldNaming fieldNaming = FieldNaming.IDENTITY;
        HashMap instanceCreators = new HashMap<>();
        List<AdapterFactory> factories = new ArrayList<>();
        List hierarchyFactories = new ArrayList<>();
        ExclusionRule[] rules = new ExclusionRule[1];
        DefaultExclusionRule rule = new DefaultExclusionRule();
        int i = 0;
        rules[0] = rule;
        // Runs once, applying the single DefaultExclusionRule with both true flags.
        for (; i < 1; i++) {
            excluder = excluder.withExclusionStrategy(rules[i], true, true);
        }
        int size = factories.size();
        // Both lists are empty here, so capacity is 0 + 0 + 3 = 3 and allFactories ends up empty.
        int capacity = hierarchyFactories.size() + size + 3;
        ArrayList allFactories = new ArrayList<>(capacity);
        allFactories.addAll(factories);
        // allFactories holds the reversed factories followed by the reversed hierarchy factories;
        // with empty lists the reversals have no effect.
        Collections.reverse(allFactories);
        ArrayList reversedHierarchy = new ArrayList<>(hierarchyFactories);
        Collections.reverse(reversedHierarchy);
        allFactories.addAll(reversedHierarchy);
        // The original factories and hierarchyFactories lists are passed along with the combined
        // copy.
        serializer = new JsonParser(excluder, fieldNaming, instanceCreators, false, false, false, true, false, false, false, longPolicy, null, 2, 2, factories, hierarchyFactories, allFactories);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_report);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Slot 3 must be opened before any of the queries below.
        databaseHelper = new DatabaseHelper(this);
        try {
            databaseHelper.openDatabase(3);
        } catch (Exception e){
        }

        // recuperar o relatorio
        Report extraReport = (Report) getIntent().getSerializableExtra("REPORT");
        // Only the id of the passed report is used; the full row is reread from reports_t and
        // built from the cursor's first row.
        Cursor reportCursor = databaseHelper.databases[3]
                .rawQuery("select * from reports_t where REPORTS_ID = ?",
                        new String[]{String.valueOf(extraReport.getId())});
        reportCursor.moveToFirst();
        Report loaded = new Report(reportCursor);
        reportCursor.close();

        // moveToFirst followed by an isAfterLast loop leaves the list empty when no rows match,
        // since isAfterLast is true on an empty cursor. The four blocks below follow the same
        // pattern with other tables.
        ArrayList<Measure> measures = new ArrayList<>();
        Cursor measuresCursor = databaseHelper.databases[3]
                .rawQuery("select * from measures_t where MEASURES_REPORTS_ID = ?",
                        new String[]{String.valueOf(loaded.getId())});
        measuresCursor.moveToFirst();
        while (!measuresCursor.isAfterLast()) {
            measures.add(new Measure(measuresCursor));
            measuresCursor.moveToNext();
        }
        measuresCursor.close();
        loaded.setLeituraList(measures);

        // Keyed on the reloaded report's id, like the other child tables.
        ArrayList<TroubleCode> troubleCodes = new ArrayList<>();
        Cursor troubleCodesCursor = databaseHelper.databases[3]
                .rawQuery("select * from troublecodes_t where TROUBLECODES_REPORTS_ID = ?",
                        new String[]{String.valueOf(loaded.getId())});
        troubleCodesCursor.moveToFirst();
        while (!troubleCodesCursor.isAfterLast()) {
            troubleCodes.add(new TroubleCode(troubleCodesCursor));
            troubleCodesCursor.moveToNext();
        }
        troubleCodesCursor.close();
        loaded.setCodigoDefeitoList(troubleCodes);

        ArrayList<EcuIdentification> ecuIdentifications = new ArrayList<>();
        Cursor ecuCursor = databaseHelper.databases[3]
                .rawQuery("select * from ecuidentifications_t where ECUIDENTIFICATIONS_REPORTS_ID = ?",
                        new String[]{String.valueOf(loaded.getId())});
        ecuCursor.moveToFirst();
        while (!ecuCursor.isAfterLast()) {
            ecuIdentifications.add(new EcuIdentification(ecuCursor));
            ecuCursor.moveToNext();
        }
        ecuCursor.close();
        loaded.setIdentificacaoECUList(ecuIdentifications);

        ArrayList<Graphic> graphics = new ArrayList<>();
        Cursor graphicsCursor = databaseHelper.databases[3]
                .rawQuery("select * from graphics_t where GRAPHICS_REPORTS_ID = ?",
                        new String[]{String.valueOf(loaded.getId())});
        graphicsCursor.moveToFirst();
        while (!graphicsCursor.isAfterLast()) {
            graphics.add(new Graphic(graphicsCursor));
            graphicsCursor.moveToNext();
        }
        graphicsCursor.close();
        loaded.setGraficoList(graphics);

        ArrayList<UnderItem> underItems = new ArrayList<>();
        Cursor underCursor = databaseHelper.databases[3]
                .rawQuery("select * from under_t where UNDER_REPORTS_ID = ?",
                        new String[]{String.valueOf(loaded.getId())});
        underCursor.moveToFirst();
        while (!underCursor.isAfterLast()) {
            underItems.add(new UnderItem(underCursor));
            underCursor.moveToNext();
        }
        underCursor.close();
        loaded.setUnderList(underItems);

        // The visual inspection list comes from the helper rather than a direct query.
        loaded.setInspecaoVisualList(databaseHelper.getInspecaoVisualList(loaded));
        report = loaded;
        // The title is the title string, " : ", then report.getPlaca().
        setTitle(getString(R.string.title_relatorio) + " : " + report.getPlaca());

        // Set now, before any menu action runs.
        setResult(Activity.RESULT_OK);

        webView = (WebView)findViewById(R.id.webViewReport);
        // JavaScript is needed because the report data reaches the page as the script statement
        // "$scope.relatorio = ..." written by loadReport.
        webView.setInitialScale(100);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Clearing the cache makes the WebView read the freshly written files on every rebuild.
        webView.clearCache(true);

        // Called only after report and webView are set, since loadReport reads both.
        loadReport();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_view_report, menu);

        // Defaults to true when the extra is absent.
        Boolean showOptions = getIntent().getBooleanExtra("SHOW_OPTIONS", true);

        // Visibility depends on the under list, not on the visual inspection list.
        Boolean hasInspecaoVisual = report.getUnderList() != null && report.getUnderList().size() > 0;

        // The save item is never hidden; only these three depend on the extras and data.
        menu.findItem(R.id.deletar).setVisible(showOptions);
        menu.findItem(R.id.obs).setVisible(showOptions);
        menu.findItem(R.id.inspecaoVisual).setVisible(showOptions && hasInspecaoVisual);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case returns true, and so does the fall-through, so unhandled items are
        // reported as consumed too.
        switch (item.getItemId()) {
            case R.id.obs:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.observation));
                alert.setMessage(getString(R.string.observation_adicional));

                // Set an EditText view to get user input
                final EditText text = new EditText(this);
                // Multi-line editor pre-filled with the current observation, with the cursor
                // placed after the last character.
                text.setSingleLine(false);
                text.setLines(5);
                text.setMaxLines(10);
                text.setVerticalScrollBarEnabled(true);
                text.setGravity(Gravity.TOP);
                text.setText(report.getObservacao());
                text.setSelection(text.getText().length());
                alert.setView(text);

                // The listener receives this activity and the EditText.
                alert.setPositiveButton(R.string.save, new ObservationSaveListener(this, text));

                AlertDialog alertDialog = alert.create();
                // Called on the created dialog before show().
                AppUtils.prepareDialog(alertDialog);
                alertDialog.show();

                return true;
            case R.id.inspecaoVisual:
                Intent intent = new Intent(this, UnderVisualInspection.class);
                // Request code 1 is the only one onActivityResult acts on.
                startActivityForResult(intent, 1);

                return true;
            case R.id.save:
                // Printing uses the system PrintManager with a ReportPrintAdapter, a job named
                // after the app name and default attributes.
                PrintManager printManager = (PrintManager) this
                        .getSystemService(Context.PRINT_SERVICE);

                PrintDocumentAdapter printAdapter =
                        new ReportPrintAdapter(this);

                printManager.print(getString(R.string.app_name), printAdapter,
                        new PrintAttributes.Builder().build());
                return true;
            case R.id.deletar:
                // The delete dialog receives the report together with both actions.
                GoBackWhenCompleteAction actionGoBackWhenComplete = new GoBackWhenCompleteAction(this);
                DeleteReportAction action = new DeleteReportAction(this);
                AppUtils.createDeleteDialog(this, report, actionGoBackWhenComplete, action).show();

                return true;
            case android.R.id.home:
                // Routed through onBackPressed so its index.html cleanup also runs for the up
                // button.
                onBackPressed();
                return true;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled inspection, or any other request code, leaves the report and page unchanged.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){

            VisualInspection inspecao = (VisualInspection) data.getSerializableExtra("INSPECAO_VISUAL_PARAM");

            // The inspection is saved first and the list reread from the database, so the rebuilt
            // page shows what was stored.
            databaseHelper.saveInspecaoVisual(inspecao, report);
            report.setInspecaoVisualList(databaseHelper.getInspecaoVisualList(report));
            loadReport();
        }
    }

    /**
     * Rebuilds the whole page from report on every call: hide the view, write index.html, delete
     * the temporary fragments, write the images, then load the page.
     */
    public void loadReport(){

        webView.setVisibility(View.INVISIBLE);

        File reportDir = new File(getReportDir());
        if(!reportDir.exists()){
            reportDir.mkdirs();
        }

        File index = new File(reportDir, "index.html");

        File index1 = new File(reportDir, "index1");
        // Both fragments are copied from assets to files on each call and deleted once index.html
        // is written.
        AppUtils.copyAsset(this, "report/index1", index1.getPath());

        File index2 = new File(reportDir, "index2");
        AppUtils.copyAsset(this, "report/index2", index2.getPath());

        BufferedReader br1 = null, br2 = null;
        FileOutputStream fos = null;
        String line;

        try {
            fos = new FileOutputStream(index);

            br1 = new BufferedReader(new FileReader(index1));
            br2 = new BufferedReader(new FileReader(index2));
            // Each fragment line is written with " \n" appended. The JSON statement gets no line
            // break, so the first line of index2 follows it directly: fragment lines "a" and "b"
            // give "a \nb \n$scope.relatorio = {...}" and then index2's first line.
            while ((line = br1.readLine()) != null)
                fos.write((line + " \n").getBytes());

            // getBytes uses the platform default charset.
            String json = "$scope.relatorio = " + getReportJson();
            fos.write(json.getBytes());

            while ((line = br2.readLine()) != null)
                fos.write((line + " \n").getBytes());

            // closeQuietly in finally closes fos again; closing a closed FileOutputStream has no
            // effect.
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(br1);
            closeQuietly(br2);
            closeQuietly(fos);
        }

        // The temporary copies are removed even when writing failed.
        index1.delete();
        index2.delete();

        // Each graphic is named by its list index, so the first becomes getReportDir() + "0.jpg";
        // an existing file is truncated and rewritten as JPEG at quality 100.
        for(int i = 0; i < report.getGraficoList().size(); i++){
            try {
                Bitmap image = report.getGraficoList().get(i).getBitmap();
                String fileName = getReportDir() + i + ".jpg";
                Float floatValue = AppUtils.floatValue;
                File fileImage = new File(fileName);
                if(!fileImage.exists()){
                    fileImage.createNewFile();
                }
                FileOutputStream imageOs = new FileOutputStream(fileImage);
                image.compress(Bitmap.CompressFormat.JPEG, 100, imageOs);
                imageOs.flush();
                imageOs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A new client is set on each rebuild; it makes the view visible once the page finishes
        // loading.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);
            }
        });
        // Points at the same directory index.html was written to.
        String url = new StringBuilder()
                .append("file:///")
                .append(getReportDir())
                .append("index.html").toString();
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Without WRITE_EXTERNAL_STORAGE, index.html is deleted on leaving; the images and
        // directory stay either way.
        if ((PermissionHelper.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
            File index = new File(getReportDir(), "index.html");
            if(index.exists()){
                index.delete();
            }
        }

        super.onBackPressed();
    }

    public String getReportDir(){
        // Ends with a slash, so callers append file names directly, as in "index.html" or "0.jpg".
        return getFilesDir() + "/bradedex/report/";
    }

    public String getReportJson(){
        // The language from the "Language" preference, default "PT", is stored on the report
        // before serializing so the JSON carries it.
        report.setIdioma(getSharedPreferences("Rasther Preferences", MODE_PRIVATE).getString("Language", "PT"));
        String jsonReport = serializer.toJson(report);
        return jsonReport;
    }

    /**
     * A null argument is skipped and close errors are only printed, so one failing close in
     * loadReport's finally does not stop the others.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
