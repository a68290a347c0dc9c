/*
 * Lets the user either insert a new report built from the typed plate or pick an existing one
 * through ChooseReportActivity. Both paths hand the outcome back with RESULT_OK under POS_REPORT.
 * The working Relatorio comes from the PRE_REPORT extra when present, otherwise it is a new
 * instance. Its sis id and vehicle type are forwarded to the chooser. The reports database is
 * opened in onCreate and closed in onDestroy.
 */
package com.allavan.rastherandroid.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.Relatorio;

/**
 * Activity que é disparada pra criar um novo relatório
 * ou selecionar um existente.
 */
public class CreateOrChooseReportActivity extends RastherDefaultActivity {

    /**
     * Incoming extra holding the Relatorio to start from.
     */
    public static final String PRE_REPORT = "PRE_REPORT";
    /**
     * Result extra key: it holds the value from db.insertReport after a create, or the chooser's
     * selected report.
     */
    public static final String POS_REPORT = "POS_REPORT";
    private DataBaseAdapter db;
    /**
     * Request code matched in onActivityResult for the chooser's reply.
     */
    public static final int CHOOSE_REPORT_REQUEST = 1;
    private Relatorio relatorio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_choose_report);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        db = new DataBaseAdapter(this);
        db.open(DataBaseAdapter.DB_INDEX_REPORTS);
        if (getIntent().hasExtra(PRE_REPORT)) {
            relatorio = (Relatorio) getIntent().getSerializableExtra(PRE_REPORT);
        } else {
            relatorio = new Relatorio();
        }
        // Default result until a report is created or chosen.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    public void createReport(View view) {
        // The plate is stored before validation, so relatorio keeps the typed text even when it is
        // rejected.
        relatorio.setPlaca(((EditText) findViewById(R.id.edtPlate)).getText().toString());
        // A plate with at least one non-space character is accepted. For example, "   " trims to
        // length 0, so the invalid-plate toast appears and the screen stays open.
        if (relatorio.getPlaca() != null && relatorio.getPlaca().trim().length() >= 1) {
            Intent intent = new Intent();
            // The caller receives whatever insertReport returns, not the local relatorio.
            intent.putExtra(POS_REPORT, db.insertReport(relatorio));
            setResult(Activity.RESULT_OK, intent);
            Toast.makeText(CreateOrChooseReportActivity.this,
                            getString(R.string.txt_novo_relatorio_inserido),
                            Toast.LENGTH_LONG).show();
            finish();
        } else
            Toast.makeText(CreateOrChooseReportActivity.this,
                            getString(R.string.txt_placa_invalida),
                            Toast.LENGTH_LONG).show();
    }

    public void chooseReport(View view) {
        Intent intent = new Intent(CreateOrChooseReportActivity.this, ChooseReportActivity.class);
        // ChooseReportActivity reads these as a long and an int, and the int must be a valid
        // position in UnderVehicleType.values().
        intent.putExtra(ChooseReportActivity.REPORT_SIS_ID, relatorio.getSisId());
        intent.putExtra(ChooseReportActivity.VEHICLE_TYPE_INT,
                        relatorio.getVehicleType().value);
        startActivityForResult(intent, CHOOSE_REPORT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //passou pela acitvity de ChooseReportActivity
            case CHOOSE_REPORT_REQUEST:
                // On a cancel from the chooser this screen stays open, still carrying its earlier
                // RESULT_CANCELED.
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent();
                    // The chosen report is passed on unchanged under POS_REPORT, so the caller
                    // reads the same key for both paths.
                    intent.putExtra(POS_REPORT,
                                    data.getSerializableExtra(ChooseReportActivity.SELECTED_REPORT));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with db.open(DataBaseAdapter.DB_INDEX_REPORTS) in onCreate.
        db.close(DataBaseAdapter.DB_INDEX_REPORTS);
    }

}
