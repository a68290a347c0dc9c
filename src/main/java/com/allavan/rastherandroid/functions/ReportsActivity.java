/*
 * Browses all stored reports with a plate search, opens a tapped report in ViewReportActivity, and
 * offers delete through a long-press context menu. searchReports rebuilds the shared reports list,
 * either from a plate substring query or from all reports newest id first, and then resets the
 * adapter. It runs on every text change and when the viewer returns result code 11. The save
 * action joins reports with their under records and writes the grouped text to a file on external
 * storage; onCreateOptionsMenu hides it. onCreate opens database slot 3, and every query here uses
 * that slot.
 */
package com.allavan.rastherandroid.functions;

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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.CancelDeleteListener;
import unnamed.ConfirmDeleteListener;
import unnamed.DatabaseHelper;
import unnamed.Report;
import unnamed.ReportAdapter;
import unnamed.SortOrder;
import unnamed.StringHelper;
import unnamed.UnderReport;

public class ReportsActivity extends BaseActivity {
	
	// utils
	public static final int DEFAULT_RESULT = RESULT_CANCELED;

	public ListView reportListView;
	public EditText plateEdit;
	
	public DatabaseHelper dbHelper;
	
	/**
	 * Backs the adapter; the click and context-menu handlers index it by position, so it must
	 * match the adapter that is shown.
	 */
	public List<Report> reports = new ArrayList<Report>();

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.deletar:
			// info.position is the long-pressed row, which lines up with reports because the
			// adapter is built from that list.
			final Report report = reports.get(info.position);
			AppUtils.buildDeleteDialog(
				this,
				report, 
				new ConfirmDeleteListener(ReportsActivity.this, report), 
				new CancelDeleteListener(ReportsActivity.this)
			).show();
			break;
		}
		// Returning true marks every context item as handled, including ids the switch does not
		// match.
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.save:
			// agrupa os registros de under por report
			List<Report> list = new ArrayList<Report>();
			// The inner join yields one row per under record, so a report with three under records
			// appears three times, and reports with none are left out.
			Cursor c = dbHelper.databases[3].rawQuery(
				"select * from reports_t inner join under_t on UNDER_REPORTS_ID = REPORTS_ID",
				new String[0]
			);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Report report = new Report(c);
				// Repeats are found through Report equality; each under record is attached to the
				// first matching instance already in the list.
				if (!list.contains(report)) {
					list.add(report);
				}
				list.get(list.indexOf(report)).getUnderList().add(new UnderReport(c));
				c.moveToNext();
			}
			String export = list.toString();
			// PrintWriter needs the directory to exist; otherwise the exception is caught and
			// printed, no file is written, and the user sees no message.
			String path = Environment.getExternalStorageDirectory() + "/diagvendor/report/export.txt";
			Float defaultScale = AppUtils.defaultScale;
			PrintWriter arq = null;
			try {
				arq = new PrintWriter(path);
				arq.print(export);
				arq.flush();
				arq.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return true;
	}
	
	public final void searchReports(String searchString) {
		Cursor c = null;
		// Blank or all-space input falls through to the full list.
		if ( (searchString != null) && (searchString != "") && (searchString.trim().length() > 0) ) {
			// prepara consulta
			StringBuilder sb = StringHelper.newBuilder(
				"select * from reports_t where upper(REPORTS_PLACA) like ?"
			);
			
			sb.append(" order by ");
			sb.append("REPORTS_ID");
			sb.append(" ");
			sb.append(SortOrder.DESC);
			
			// For example "ab" binds "%AB%", which matches any plate containing ab in any case.
			c = dbHelper.databases[3].rawQuery( 
				sb.toString(),
				new String[] {
					StringHelper.newBuilder("%").append(searchString.toUpperCase()).append("%").toString()
				}
			);
		} else {
			c = dbHelper.queryAllReports("REPORTS_ID", SortOrder.DESC);
		}
		loadReports(c);
		reportListView.setAdapter(new ReportAdapter(ReportsActivity.this, reports));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 11 from the viewer reloads the list, and the reload keeps the current
		// plate filter; any other result leaves the list as it is.
		if (requestCode == 1 && resultCode == 11) {
			// recarrega a lista com o filtro atual
			searchReports(plateEdit.getText().toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the choose-report layout, which provides the list and plate field looked up
		// below.
		setContentView(R.layout.activity_choose_report);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// database helper (banco de relatórios no índice 3)
		dbHelper = new DatabaseHelper(this);
		try {
			dbHelper.openDatabase(3);
		} catch (Exception e) { }
		
		loadReports(dbHelper.queryAllReports("REPORTS_ID", SortOrder.DESC));
		
		// seta listener e adapter da lista
		reportListView = (ListView) findViewById(R.id.listViewReport);
		reportListView.setAdapter(new ReportAdapter(this, reports));
		reportListView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent viewReportActivity = new Intent(ReportsActivity.this, ViewReportActivity.class);
					viewReportActivity.putExtra("REPORT", reports.get(position));
					startActivityForResult(viewReportActivity, 1);
				}
			}
		);
		
		reportListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.activity_reports_context, menu);
			}
		});
		
		// seta listener no campo pesquisar placa
		plateEdit = (EditText) findViewById(R.id.edtPlate);
		plateEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				searchReports(s.toString());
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_reports, menu);
		// The save item is inflated but hidden, so the export branch runs only if the item is made
		// visible.
		menu.findItem(R.id.save).setVisible(false);
		return true;
	}
	
	/**
	 * Builds each Report from five named columns instead of the cursor constructor; an empty
	 * cursor leaves the list empty.
	 */
	public final void loadReports(Cursor c) {
		reports.clear();
		c.moveToFirst();
		while (!c.isAfterLast()) {			
			reports.add(
				new Report(
					c.getLong(c.getColumnIndex("REPORTS_ID")),
					c.getString(c.getColumnIndex("REPORTS_PLACA")),
					c.getLong(c.getColumnIndex("REPORTS_SISTIPOID")),
					c.getString(c.getColumnIndex("REPORTS_DATAHORACRIACAO")),
					c.getString(c.getColumnIndex("REPORTS_DATAHORAALTERACAO"))
				)
			);
			c.moveToNext();
		}
	}
	
}
