/*
 * Lists stored reports for one system and vehicle type, and returns the tapped one to the caller.
 * onCreate opens database slot 3, loads the unfiltered list with queryReportsBySis and binds it to
 * the list view. A text watcher on the plate field re-queries reports_t on each change and
 * rebuilds the adapter. Both paths fill the shared reports list through loadReports, so list
 * positions match adapter rows. The result stays cancelled unless an item click sets RESULT_OK
 * with a SELECTED_REPORT extra.
 */
package com.allavan.rastherandroid.functions;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.DatabaseHelper;
import unnamed.Report;
import unnamed.ReportAdapter;
import unnamed.SortOrder;
import unnamed.StringHelper;
import unnamed.VehicleType;

public class ChooseReportActivity extends BaseActivity {
	
	// utils
	public static final int DEFAULT_RESULT = RESULT_CANCELED;

	public ListView reportListView;
	public EditText plateEdit;
	
	public DatabaseHelper dbHelper;
	
	/**
	 * Shared backing list: loadReports clears and refills it, and the click handler indexes it by
	 * adapter position, so it is reloaded before each new adapter is set.
	 */
	public List<Report> reports = new ArrayList<Report>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_report);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// database helper (banco de relatórios no índice 3)
		dbHelper = new DatabaseHelper(this);
		// Exceptions from opening are ignored; every query below uses slot 3.
		try {
			dbHelper.openDatabase(3);
		} catch (Exception e) { }
		
		// Without extras the sis id defaults to 1 and the vehicle type to NONE; the int extra is
		// used directly as an index into VehicleType.values().
		loadReports(
			dbHelper.queryReportsBySis(
				String.valueOf(getIntent().getLongExtra("REPORT_SIS_ID", 1L)), 
				VehicleType.values()[getIntent().getIntExtra(
						"VEHICLE_TYPE_INT", 
						VehicleType.NONE.value
				)]
			)
		);
		
		// seta listener e adapter da lista
		reportListView = (ListView) findViewById(R.id.listViewReport);
		reportListView.setAdapter(new ReportAdapter(this, reports));
		reportListView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent data = new Intent();
					// CreateOrChooseReportActivity reads this extra back with
					// getSerializableExtra.
					data.putExtra("SELECTED_REPORT", reports.get(position));
					setResult(RESULT_OK, data);
					finish();
				}
	
			}
		);
		
		// seta listener no campo pesquisar placa
		plateEdit = (EditText) findViewById(R.id.edtPlate);
		plateEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				Cursor c = null;
				// Empty or all-space text takes the else branch, which reloads the unfiltered
				// list.
				if ( (text != null) && (text != "") && (text.trim().length() > 0) ) {
					SQLiteDatabase db = dbHelper.databases[3];
					
					// prepara consulta
					StringBuilder sb = StringHelper.newBuilder(
						"select * from reports_t where REPORTS_SISID = ? and upper(REPORTS_PLACA) like ?"
					);
					
					VehicleType filterVehicleType = VehicleType
							.values()[getIntent().getIntExtra(
									"VEHICLE_TYPE_INT", 
									VehicleType.NONE.value
							)];
					// The vehicle-type clause and its bound argument are added under the same
					// test, so the placeholders and the argument array stay in step: three
					// arguments when filtering by type, two otherwise.
					if (filterVehicleType != VehicleType.NONE) {
						sb.append(" and REPORTS_VEHICLE_TYPE = ?");
					}
					
					sb.append(" order by ");
					sb.append("REPORTS_ID");
					sb.append(" ");
					sb.append(SortOrder.DESC);
					
					// Typing "abc" binds "%ABC%", and because the column is upper-cased as well,
					// it matches any plate containing abc in any case.
					c = db.rawQuery( sb.toString(), 
						filterVehicleType != VehicleType.NONE ? 
						new String[] { 
							String.valueOf(getIntent().getLongExtra("REPORT_SIS_ID", 1L)), 
							StringHelper.newBuilder("%").append(text.toUpperCase()).append("%").toString(),
							String.valueOf(filterVehicleType.value)
						} : 
						
						new String[] { 
							String.valueOf(getIntent().getLongExtra("REPORT_SIS_ID", 1L)), 
							StringHelper.newBuilder("%").append(text.toUpperCase()).append("%").toString()
						}
					);
				} else {
					c =	dbHelper.queryReportsBySis(
						String.valueOf(getIntent().getLongExtra("REPORT_SIS_ID", 1L)), 
						VehicleType.values()[getIntent().getIntExtra(
								"VEHICLE_TYPE_INT", 
								VehicleType.NONE.value
						)]
					);
				}
				
				// loadReports closes the cursor after copying it; a fresh adapter is then set so
				// the list shows the new contents.
				loadReports(c);
				reportListView.setAdapter(new ReportAdapter(ChooseReportActivity.this, reports));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		// seta resultado como não informado
		setResult(DEFAULT_RESULT);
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

	/**
	 * Copies every cursor row into reports in cursor order, then closes the cursor; an empty
	 * cursor leaves the list empty.
	 */
	public final void loadReports(Cursor c) {
		reports.clear();
		c.moveToFirst();
		while (!c.isAfterLast()) {			
			reports.add(new Report(c));
			c.moveToNext();
		}
		c.close();
	}
	
}
