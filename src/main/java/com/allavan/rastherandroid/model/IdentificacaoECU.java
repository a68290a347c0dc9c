package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.allavan.rastherandroid.functions.RastherListActivity;

import java.io.Serializable;

/**
 * An ECU identification line saved into a report (ECUIDENTIFICATIONS table): the message shown and
 * the value read. The id is 0 until it is read from a row.
 */
public class IdentificacaoECU implements Serializable {

	private static final long serialVersionUID = 4518730925367119203L;

	private long id;
	private String mensagem;
	private String valor;
	private String dataHora;

	/**
	 * Takes an EcuActivity row: "Name" is the message, "ID" the value read.
	 */
	public IdentificacaoECU(RastherListActivity.Item item){
		this.mensagem = item.getString("Name");
		this.valor = item.getString("ID");
	}

	public IdentificacaoECU(Cursor cursor){
		this.id = cursor.getLong(cursor.getColumnIndex("ECUIDENTIFICATIONS_ID"));
		this.mensagem = cursor.getString(cursor.getColumnIndex("ECUIDENTIFICATIONS_MENSAGEM"));
		this.valor = cursor.getString(cursor.getColumnIndex("ECUIDENTIFICATIONS_VALOR"));
		this.dataHora = cursor.getString(cursor.getColumnIndex("ECUIDENTIFICATIONS_DATAHORA"));
	}

	//Usado para salvar no banco de dados; the caller adds ECUIDENTIFICATIONS_REPORTS_ID
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("ECUIDENTIFICATIONS_MENSAGEM", this.mensagem);
		values.put("ECUIDENTIFICATIONS_VALOR", this.valor);
		values.put("ECUIDENTIFICATIONS_DATAHORA", this.dataHora);

		return values;
	}

	public void setDataHora(String dataHora) {
		this.dataHora = dataHora;
	}
}
