/*
 * Shows the reports for one system id and vehicle type, both taken from the launching intent, and
 * returns the tapped report to the caller with RESULT_OK under SELECTED_REPORT. On create it
 * queries the reports database, fills relatorioList through laodReportList and binds that list to
 * a ReportListAdapter. Each edit of the plate field runs the query again, filtered by plate when
 * the text is not blank. It then refills the same list and sets a new adapter. The click handler
 * reads relatorioList, so a tapped position always refers to the rows of the last query.
 */
package com.allavan.rastherandroid.screens;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.allavan.rastherandroid.model.UnderVehicleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity que mostra uma lista de relatórios inseridos para o veiculo.
 * O usuario pode ir filtrando os resultados por placa,
 * e depois clicando no item da lista o mesmo é selecionado.
 */
public class ChooseReportActivity extends RastherDefaultActivity {

    /**
     * Result extra key under which the chosen Relatorio goes back to the caller.
     */
    public static final String SELECTED_REPORT = "SELECTED_REPORT";
    /**
     * Int extra used as a position in UnderVehicleType.values(); when it is absent,
     * UnderVehicleType.NONE.value is used instead.
     */
    public static final String VEHICLE_TYPE_INT = "VEHICLE_TYPE_INT";
    /**
     * Long extra with the system id; when it is absent, both queries below use 1.
     */
    public static final String REPORT_SIS_ID = "REPORT_SIS_ID";
    private DataBaseAdapter db;
    private ListView listViewReports;
    private EditText edtPlate;
    /**
     * Refilled in place by laodReportList and shared by the adapter and the click handler.
     */
    private List<Relatorio> relatorioList = new ArrayList<Relatorio>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_report);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        db = new DataBaseAdapter(this);
        // The database stays open after onCreate because the text watcher issues more queries
        // later.
        db.open(DataBaseAdapter.DB_INDEX_REPORTS);
        // The long id becomes a String for the query, and the vehicle type is chosen by indexing
        // values() with the int extra, so that int must be a valid position in the enum array.
        Cursor cursor = db.getReportBySysId(String.valueOf(getIntent().getLongExtra(REPORT_SIS_ID,
                                                                                    1)),
                                            UnderVehicleType.values()[getIntent().getIntExtra(VEHICLE_TYPE_INT,
                                                                                              UnderVehicleType.NONE.value)]);
        laodReportList(cursor);

        listViewReports = (ListView) findViewById(R.id.listViewReport);
        listViewReports.setAdapter(new ReportListAdapter(ChooseReportActivity.this,
                                                         relatorioList));

        listViewReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View v, int pos, long id) {
                Intent intent = new Intent();
                // pos indexes relatorioList, which holds the same rows as the adapter because both
                // come from the same load.
                intent.putExtra(SELECTED_REPORT, relatorioList.get(pos));
                setResult(Activity.RESULT_OK, intent);
                finish();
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
                // Called after every edit, so each keystroke runs a new database query.
                filterReportListByPlate(s.toString());
            }
        });

        // Default result, so leaving by back or up reports RESULT_CANCELED; a tap replaces it with
        // RESULT_OK just before finish.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so even unhandled items count as consumed.
        return true;
    }

    /**
     * Builds one Relatorio per cursor row and then closes the cursor, so callers must not read it
     * afterwards. On an empty cursor, moveToFirst leaves it past the last row, the loop adds
     * nothing and the list ends up empty.
     */
    private void laodReportList(Cursor cursor) {
        relatorioList.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            relatorioList.add(new Relatorio(cursor));
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void filterReportListByPlate(String plate) {
        Cursor cursor;

        // Text made only of spaces, such as "  ", fails the trim check and falls back to the
        // unfiltered query, which shows every report for the id and type again.
        if (plate != null && plate != "" && plate.trim().length() > 0) {
            cursor = db.getReportBySysIdWithFilter(String.valueOf(getIntent().getLongExtra(REPORT_SIS_ID,
                                                                                            1)),
                                                   plate,
                                                   UnderVehicleType.values()[getIntent().getIntExtra(VEHICLE_TYPE_INT,
                                                                                                     UnderVehicleType.NONE.value)]);
        } else {
            cursor = db.getReportBySysId(String.valueOf(getIntent().getLongExtra(REPORT_SIS_ID, 1)),
                                         UnderVehicleType.values()[getIntent().getIntExtra(VEHICLE_TYPE_INT,
                                                                                           UnderVehicleType.NONE.value)]);
        }
        laodReportList(cursor);
        // A new adapter is bound to the refilled list so the view shows the new rows.
        listViewReports.setAdapter(new ReportListAdapter(ChooseReportActivity.this, relatorioList));
    }

}
