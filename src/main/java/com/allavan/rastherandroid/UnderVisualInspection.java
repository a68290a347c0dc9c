/*
 * Shows an eight-item visual inspection checklist of image toggles and either returns the filled
 * InspecaoVisual to the caller or stores it against a report. Each toggle keeps its state in its
 * ImageView tag as the string "true" or "false". onCreate may load a saved inspection, which
 * loadCheckList copies onto the toggles, and may load a report. salvar reads every tag back into
 * the inspection and picks its exit path by whether a report was passed in.
 */
package com.allavan.rastherandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.InspecaoVisual;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.screens.ViewReportActivity;

public class UnderVisualInspection extends RastherDefaultActivity {

	public static final String INSPECAO_VISUAL_PARAM = "INSPECAO_VISUAL_PARAM";
	public static final String REPORT_PARAM = "REPORT_PARAM";
	private DataBaseAdapter db;
	private InspecaoVisual inspecaoVisual = new InspecaoVisual();
	private Relatorio relatorio;
	private ImageView ivAmortecedoresDianteiros,
			ivAmortecedoresTraseiros,
			ivRolamentos,
			ivBandejas,
			ivBuchas,
			ivTerminais,
			ivCoxins,
			ivPivos;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.under_visual_inspection);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Leaving by back or up reports RESULT_CANCELED, because only the no-report branch of
		// salvar replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);

		db = new DataBaseAdapter(this);
		// The database stays open for the activity's life, but it is only written in salvar when a
		// report is present.
		db.open(DataBaseAdapter.DB_INDEX_REPORTS);

		ivAmortecedoresDianteiros = (ImageView) findViewById(R.id.ivAmortecedoresDianteiros);
		ivAmortecedoresTraseiros = (ImageView) findViewById(R.id.ivAmortecedoresTraseiros);
		ivRolamentos = (ImageView) findViewById(R.id.ivRolamentos);
		ivBandejas = (ImageView) findViewById(R.id.ivBandejas);
		ivBuchas = (ImageView) findViewById(R.id.ivBuchas);
		ivTerminais = (ImageView) findViewById(R.id.ivTerminais);
		ivCoxins = (ImageView) findViewById(R.id.ivCoxins);
		ivPivos = (ImageView) findViewById(R.id.ivPivos);

		// Without this extra the default empty InspecaoVisual is kept and the toggles keep the
		// state the layout gives them.
		if(getIntent().hasExtra(INSPECAO_VISUAL_PARAM)){
			inspecaoVisual = (InspecaoVisual) getIntent().getSerializableExtra(INSPECAO_VISUAL_PARAM);
			loadCheckList();
		}

		// Whether this is set decides salvar's path: null returns the inspection as a result,
		// non-null persists it.
		if(getIntent().hasExtra(REPORT_PARAM)){
			relatorio = (Relatorio) getIntent().getSerializableExtra(REPORT_PARAM);
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Click handler shared by all eight toggles, which flips the tag and icon together. For
	 * example, tag "false" becomes "true" with the marked icon, and a second click restores
	 * "false" and the blank outline.
	 */
	public void checkChange(View v){
		ImageView img = (ImageView) v;

		if(((String)img.getTag()).equals("false")){
			img.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_marked));
			img.setTag("true");
		}else{
			img.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_blank_outline));
			img.setTag("false");
		}
	}
	
	private void loadCheckList(){
		setChecked(ivAmortecedoresDianteiros, inspecaoVisual.isAmortecedoresDianteiros());
		setChecked(ivAmortecedoresTraseiros, inspecaoVisual.isAmortecedoresTraseiros());
		setChecked(ivRolamentos, inspecaoVisual.isRolamentos());
		setChecked(ivBandejas, inspecaoVisual.isBandejas());
		setChecked(ivBuchas, inspecaoVisual.isBuchas());
		setChecked(ivTerminais, inspecaoVisual.isTerminais());
		setChecked(ivCoxins, inspecaoVisual.isCoxins());
		setChecked(ivPivos, inspecaoVisual.isPivos());
	}
	
	/**
	 * The tags are copied into the inspection before branching, so both paths carry the state
	 * shown on screen.
	 */
	public void salvar(View v){
		inspecaoVisual.setAmortecedoresDianteiros(getIsChecked(ivAmortecedoresDianteiros));
		inspecaoVisual.setAmortecedoresTraseiros(getIsChecked(ivAmortecedoresTraseiros));
		inspecaoVisual.setRolamentos(getIsChecked(ivRolamentos));
		inspecaoVisual.setBandejas(getIsChecked(ivBandejas));
		inspecaoVisual.setBuchas(getIsChecked(ivBuchas));
		inspecaoVisual.setTerminais(getIsChecked(ivTerminais));
		inspecaoVisual.setCoxins(getIsChecked(ivCoxins));
		inspecaoVisual.setPivos(getIsChecked(ivPivos));
		
		if(relatorio == null){
			Intent returnIntent = new Intent();
			returnIntent.putExtra(INSPECAO_VISUAL_PARAM, inspecaoVisual);
			setResult(RESULT_OK,returnIntent);
			finish();
		}else{
			// The inspection is inserted for this report and the report view opens with options
			// hidden, replacing this screen.
			db.insertInspecaoVisual(inspecaoVisual, relatorio);
			
			Intent intent = new Intent(this, ViewReportActivity.class);
			intent.putExtra("REPORT", relatorio);
			intent.putExtra("SHOW_OPTIONS", false);
			startActivity(intent);
			finish();
		}
		
		
	}

	/**
	 * Reads the tag string written by checkChange or setChecked, and anything other than "true"
	 * counts as unchecked.
	 */
	private boolean getIsChecked(ImageView imageView) {
		if(((String)imageView.getTag()).equals("true"))
			return true;
		else
			return false;
	}
	
	/**
	 * Only ever marks a toggle, so a false value leaves both the image and the tag as they already
	 * are.
	 */
	private void setChecked(ImageView imageView, boolean checked){
		if(checked){
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_marked));
			imageView.setTag("true");
		}
	}

}
