/*
 * Lists every stored report, highest REPORTS_ID first, with a plate filter box above the list.
 * Tapping a row opens ViewReportActivity, and a long press offers deletion behind a confirmation
 * dialog. relatorioList is rebuilt from a cursor when the filter changes, after a delete, and when
 * the viewer returns DELETED_OK; each rebuild sets a fresh adapter. A menu item, hidden at menu
 * creation, writes db.loadReportsWithUnder() as text to a file on external storage. The reports
 * database stays open from onCreate to onDestroy.
 */
package com.allavan.rastherandroid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.adapter.ReportListAdapter;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.utils.SelectOrderBy;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReportsActivity extends RastherDefaultActivity {

    /**
     * Request code for ViewReportActivity, checked in onActivityResult.
     */
    public static final int REQUEST_SHOW_REPORT = 1;
    private DataBaseAdapter db;
    private ListView listViewReports;
    private EditText edtPlate;
    /**
     * Shared by the click handler, the context menu and every reload; list positions index into
     * it.
     */
    private List<Relatorio> relatorioList = new ArrayList<Relatorio>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the chooser's layout, which supplies the listViewReport and edtPlate ids used
        // here.
        setContentView(R.layout.activity_choose_report);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        db = new DataBaseAdapter(this);
        db.open(DataBaseAdapter.DB_INDEX_REPORTS);
        // Sorted by REPORTS_ID descending, so the report with the highest id comes first.
        Cursor cursor = db.getAllReport("REPORTS_ID",
                                        SelectOrderBy.DESC);
        laodReportList(cursor);

        listViewReports = (ListView) findViewById(R.id.listViewReport);
        listViewReports.setAdapter(new ReportListAdapter(ReportsActivity.this,
                                                         relatorioList));

        listViewReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View v, int pos, long id) {
                // Vai pra activity de visualizar o relatório
                Intent intent = new Intent(ReportsActivity.this, ViewReportActivity.class);
                // The report is passed under the key "REPORT", which is where ViewReportActivity
                // has to look for it.
                intent.putExtra("REPORT", relatorioList.get(pos));
                startActivityForResult(intent, REQUEST_SHOW_REPORT);
            }
        });

        listViewReports.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Every row gets the same menu; the row itself is found later from the menu info
                // position.
                getMenuInflater().inflate(R.menu.activity_reports_context, menu);
            }
        });

        edtPlate = (EditText) findViewById(R.id.edtPlate);
        edtPlate.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reloads the list through the same filter path used after deletes.
                filterReportListByPlate(s.toString());
            }
        });

        // Default result for whoever started this screen.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate, before the superclass teardown runs.
        db.close(DataBaseAdapter.DB_INDEX_REPORTS);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_reports, menu);
        // The save item is inflated but hidden, so the export case below is not shown in the menu
        // while it stays hidden.
        menu.findItem(R.id.save).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.save:
                // Loads the reports together with their under-vehicle data and writes the list's
                // toString() to a fixed path under the external storage root.
                List<Relatorio> relatorios = db.loadReportsWithUnder();
                Utils.writeToExternalStorageFile(relatorios.toString(),
                                                 Environment.getExternalStorageDirectory()
                                                         + "/bradedex/report/export.txt");
                break;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, used as an index into relatorioList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {

            case R.id.deletar:
                showDeleteReport(relatorioList.get(info.position));
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //passou pela acitvity de ViewReportActivity
            case REQUEST_SHOW_REPORT:
                // 11: a tela de visualizacao pediu para atualizar a lista
                if (resultCode == ViewReportActivity.DELETED_OK) {
                    // Runs the current filter again so a deleted report drops out while the typed
                    // plate is kept.
                    filterReportListByPlate(edtPlate.getText().toString());
                }
                break;
        }
    }

    /**
     * Works like the loader in ChooseReportActivity but reads five named columns. Every cursor
     * passed here, from getAllReport or getAllReportWithFilter, must contain all five names; the
     * cursor is closed at the end.
     */
    private void laodReportList(Cursor cursor) {
        relatorioList.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            relatorioList.add(new Relatorio(cursor.getLong(cursor.getColumnIndex("REPORTS_ID")),
                                            cursor.getString(cursor.getColumnIndex("REPORTS_PLACA")),
                                            cursor.getLong(cursor.getColumnIndex("REPORTS_SISTIPOID")),
                                            cursor.getString(cursor.getColumnIndex("REPORTS_DATAHORACRIACAO")),
                                            cursor.getString(cursor.getColumnIndex("REPORTS_DATAHORAALTERACAO"))));
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void filterReportListByPlate(String plate) {
        Cursor cursor;
        // Blank or whitespace-only text uses the unfiltered query; both branches keep the
        // descending REPORTS_ID order.
        if (plate != null && plate != "" && plate.trim().length() > 0) {
            cursor = db.getAllReportWithFilter("REPORTS_ID",
                                               SelectOrderBy.DESC,
                                               plate);
        } else {
            cursor = db.getAllReport("REPORTS_ID",
                                     SelectOrderBy.DESC);
        }
        laodReportList(cursor);
        // Binds a new adapter so the view reflects the refilled list.
        listViewReports.setAdapter(new ReportListAdapter(ReportsActivity.this, relatorioList));
    }

    /**
     * The report is deleted only in the positive callback, which then reloads with the current
     * filter text. The negative callback does nothing, so that button just closes the dialog.
     */
    public void showDeleteReport(final Relatorio relatorio) {
        DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                db.deleteReport(relatorio);
                filterReportListByPlate(edtPlate.getText()
                                                .toString());
            }
        };
        DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        AlertDialog alertDialog = Utils.showDeleteRelatorio(ReportsActivity.this,
                                                            relatorio,
                                                            onClickListenerPositive,
                                                            onClickListenerNegative);
        alertDialog.show();
    }

}
