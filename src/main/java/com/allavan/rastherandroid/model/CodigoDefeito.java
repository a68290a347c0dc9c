/*
 * Holds one trouble code, built either from a diagnostic list item or from a database row, and
 * turns it back into column values for saving. The item constructor reads the code, message,
 * condition, symptom and status, but leaves the id and date-time unset. The cursor constructor
 * reads all six fields, including the TROUBLECODES_ID key.
 */
package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.allavan.rastherandroid.functions.RastherListActivity;

import java.io.Serializable;

public class CodigoDefeito implements Serializable {

	private static final long serialVersionUID = 6277511349289771756L;

	private long id;
	private String codigo;
	private String descricao;
	private String sintoma;
	private String status;
	private String dataHora;
	
	public CodigoDefeito(){
	}
	
	public CodigoDefeito(RastherListActivity.Item item){
		this.codigo = item.getString("DTC");
		// The condition is appended after " - " only when it is present and non-empty. For
		// example, Msg "X" with Cond "Y" gives "X - Y", while an empty or null Cond gives just
		// "X".
		this.descricao = item.getString("Msg") + (item.getString("Cond") != null && !item.getString("Cond").isEmpty() ? " - " + item.getString("Cond") : "");
		this.sintoma = item.getString("Symptom Man");
		this.status = item.getString("Status");
	}
	
	public CodigoDefeito(Cursor cursor){
		// The cursor must already sit on a row that has every TROUBLECODES_ column read below.
		this.id = cursor.getLong(cursor.getColumnIndex("TROUBLECODES_ID"));
		this.codigo = cursor.getString(cursor.getColumnIndex("TROUBLECODES_CODIGO"));
		this.descricao = cursor.getString(cursor.getColumnIndex("TROUBLECODES_DESCRICAO"));
		this.sintoma = cursor.getString(cursor.getColumnIndex("TROUBLECODES_SINTOMA"));
		this.status = cursor.getString(cursor.getColumnIndex("TROUBLECODES_STATUS"));
		this.dataHora = cursor.getString(cursor.getColumnIndex("TROUBLECODES_DATAHORA"));
	}
	
	//Usado para salvar ou atualizar no banco de dados
		public ContentValues toContentValues() {
			// The id is not put, so these values never carry the row key; the caller decides which
			// row they insert or update.
			ContentValues values = new ContentValues();
			values.put("TROUBLECODES_CODIGO", this.codigo);
			values.put("TROUBLECODES_DESCRICAO", this.descricao);
			values.put("TROUBLECODES_SINTOMA", this.sintoma);
			values.put("TROUBLECODES_STATUS", this.status);
			values.put("TROUBLECODES_DATAHORA", this.dataHora);

			return values;
		}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getSintoma() {
		return sintoma;
	}

	public void setSintoma(String sintoma) {
		this.sintoma = sintoma;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDataHora() {
		return dataHora;
	}

	public void setDataHora(String dataHora) {
		this.dataHora = dataHora;
	}
}
