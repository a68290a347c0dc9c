/*
 * Lets the user either create a report from the Report passed as PRE_REPORT or pick an existing
 * one through ChooseReportActivity. Both paths return the report as POS_REPORT with RESULT_OK.
 * onCreate opens database slot 3 and sets the result to cancelled. createReport inserts into
 * reports_t, while chooseReport passes on the sis id and vehicle type and onActivityResult relays
 * the choice back. onDestroy closes slot 3.
 */
package com.allavan.rastherandroid.functions;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavan.rastherandroid.R;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.DatabaseHelper;
import unnamed.Report;

public class CreateOrChooseReportActivity extends BaseActivity  {

	public DatabaseHelper dbHelper;

	public Report report;
	
	public void createReport(View v) {
		// atualiza placa no report
		EditText plateEdt = (EditText) findViewById(R.id.edtPlate);
		report.setPlaca(plateEdt.getText().toString());
		
		// A blank or all-space plate keeps the screen open with a toast, and nothing is inserted.
		if (report.getPlaca() == null || report.getPlaca().trim().length() < 1) {
			Toast.makeText(CreateOrChooseReportActivity.this, getString(R.string.txt_placa_invalida), Toast.LENGTH_LONG).show();
		} else {
			// insere o novo report no banco e o devolve como resultado
			Intent data = new Intent();
			// Creation and change times share one timestamp, so a new report starts with both
			// equal.
			String dataHora = AppUtils.currentDateTime(dbHelper.context);
			report.setDataHoraCriacao(dataHora);
			report.setDataHoraAlteracao(dataHora);
			// SQLiteDatabase.insert returns the new row id, or -1 on error, and that value becomes
			// the report's id.
			report.setId(dbHelper.databases[3].insert("reports_t", null, report.toContentValues()));
			data.putExtra("POS_REPORT", report);
			setResult(RESULT_OK, data);
			Toast.makeText(CreateOrChooseReportActivity.this, getString(R.string.txt_novo_relatorio_inserido), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	public void chooseReport(View v) {
		Intent gotoChooseReportActivity = new Intent(CreateOrChooseReportActivity.this , ChooseReportActivity.class);
		gotoChooseReportActivity.putExtra("REPORT_SIS_ID", report.getSisId());
		gotoChooseReportActivity.putExtra("VEHICLE_TYPE_INT", report.getVehicleType().value );
		// onActivityResult matches on request code 1.
		startActivityForResult(gotoChooseReportActivity, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled choice leaves this screen open; a chosen report moves from SELECTED_REPORT
		// to POS_REPORT, so callers read one key for both paths.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// retorna report a partir da seleção em outra activity
			Intent _data = new Intent();
			_data.putExtra("POS_REPORT", data.getSerializableExtra("SELECTED_REPORT"));
			setResult(RESULT_OK, _data);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_choose_report);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// database helper (banco de relatórios no índice 3)
		dbHelper = new DatabaseHelper(this);
		try {
			dbHelper.openDatabase(3);
		} catch (Exception e) { }
		
		// recebe pre report com info do vehicle
		report = getIntent().hasExtra("PRE_REPORT") ? 
				(Report) getIntent().getSerializableExtra("PRE_REPORT") : 
				new Report();
				
		// seta resultado como cancelado
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.closeDatabase(3);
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
	
}
