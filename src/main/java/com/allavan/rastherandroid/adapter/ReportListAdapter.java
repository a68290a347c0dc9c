/*
 * Binds each Relatorio to a report row, showing its plate, its change timestamp and a system-type
 * image loaded through Utils.getImage.
 */
package com.allavan.rastherandroid.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.utils.Utils;

import java.util.List;

/**
 * Classe responsavel por adaptar a tabela de Relatórios para a tela de relatórios
 */
public class ReportListAdapter extends ArrayAdapter<Relatorio> {
	
	public ReportListAdapter(Activity context, List<Relatorio> relatorioList) {
		super(context, R.layout.row_report, relatorioList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Relatorio report = getItem(position);
		
		// A recycled row is reused as is, and all three views are overwritten below, so no value
		// from the previous item survives.
		if(convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_report, parent, false);
		}
		
		TextView txtPlate = (TextView) convertView.findViewById(R.id.txt_plate);
		txtPlate.setText(report.getPlaca());
		
		TextView txtDate = (TextView) convertView.findViewById(R.id.txt_date);
		txtDate.setText(report.getDataHoraAlteracao());
		
		ImageView imgSysType = (ImageView) convertView.findViewById(R.id.img_sis_type);
		// The asset path is built from the system type id, so id 3 reads
		// "images/systemtypes/3.rsyt".
		imgSysType.setImageBitmap(Utils.getImage("images/systemtypes/" + report.getSisTypeId() + ".rsyt",this.getContext()));
		
		return convertView;
	}
}
