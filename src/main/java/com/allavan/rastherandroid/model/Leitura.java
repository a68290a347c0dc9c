package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.allavan.rastherandroid.functions.RastherListActivity;

import java.io.Serializable;

/**
 * A measure reading saved into a report (MEASURES table). The id is 0 until it is read from a row.
 */
public class Leitura implements Serializable {

	private static final long serialVersionUID = -3106411582375320917L;

	private long id;
	private String tipo;
	private String nome;
	private String minimo;
	private String maximo;
	private String valor;
	private String unidade;
	private String dataHora;

	/**
	 * Takes the keys of a measure row: "Message value", "Typename", "Measure", "Unit", "Min", "Max".
	 */
	public Leitura(RastherListActivity.Item item){
		this.tipo = item.getString("Typename");
		this.nome = item.getString("Message value");
		this.minimo = item.getString("Min");
		this.maximo = item.getString("Max");
		this.valor = item.getString("Measure");
		this.unidade = item.getString("Unit");
	}

	public Leitura(Cursor cursor){
		this.id = cursor.getLong(cursor.getColumnIndex("MEASURES_ID"));
		this.tipo = cursor.getString(cursor.getColumnIndex("MEASURES_TIPO"));
		this.nome = cursor.getString(cursor.getColumnIndex("MEASURES_NOME"));
		this.minimo = cursor.getString(cursor.getColumnIndex("MEASURES_MINIMO"));
		this.maximo = cursor.getString(cursor.getColumnIndex("MEASURES_MAXIMO"));
		this.valor = cursor.getString(cursor.getColumnIndex("MEASURES_VALOR"));
		this.unidade = cursor.getString(cursor.getColumnIndex("MEASURES_UNIDADE"));
		this.dataHora = cursor.getString(cursor.getColumnIndex("MEASURES_DATAHORA"));
	}

	//Usado para salvar no banco de dados; the caller adds MEASURES_REPORTS_ID
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("MEASURES_TIPO", this.tipo);
		values.put("MEASURES_NOME", this.nome);
		values.put("MEASURES_MINIMO", this.minimo);
		values.put("MEASURES_MAXIMO", this.maximo);
		values.put("MEASURES_VALOR", this.valor);
		values.put("MEASURES_UNIDADE", this.unidade);
		values.put("MEASURES_DATAHORA", this.dataHora);

		return values;
	}

	public void setDataHora(String dataHora) {
		this.dataHora = dataHora;
	}
}
