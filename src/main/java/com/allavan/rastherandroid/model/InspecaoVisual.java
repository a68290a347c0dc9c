/*
 * Records a visual inspection as eight yes/no flags for suspension parts, plus an id and a
 * date-time, and maps them to and from VI_ columns. Flags are saved as booleans through
 * ContentValues and read back from the cursor as integers, where only the value 1 counts as true.
 * The id is read from the row but never written, so the database key stays outside the saved
 * values.
 */
package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class InspecaoVisual implements Serializable {

	private static final long serialVersionUID = 42980553078730352L;

	private long id;
	private boolean amortecedoresDianteiros;
	private boolean amortecedoresTraseiros;
	private boolean rolamentos;
	private boolean bandejas;
	private boolean buchas;
	private boolean terminais;
	private boolean coxins;
	private boolean pivos;
	private String dataHora;
	
	/**
	 * A new inspection starts with every part unmarked; dataHora stays null until it is set.
	 */
	public InspecaoVisual(){
		this.amortecedoresDianteiros = false;
		this.amortecedoresTraseiros = false;
		this.rolamentos = false;
		this.bandejas = false;		
		this.buchas = false;
		this.terminais = false;
		this.coxins = false;
		this.pivos = false;	
	}
	
	/**
	 * The flags are cleared first and then each is overwritten from the row, so the final values
	 * come only from the cursor. The cursor must sit on a row holding every VI_ column read below.
	 */
	public InspecaoVisual(Cursor cursor){
		this.amortecedoresDianteiros = false;
		this.amortecedoresTraseiros = false;
		this.rolamentos = false;
		this.bandejas = false;		
		this.buchas = false;
		this.terminais = false;
		this.coxins = false;
		this.pivos = false;	
		this.id = cursor.getLong(cursor.getColumnIndex("VI_ID"));
		// Only an exact 1 maps to true: a stored 1 gives true, while 0, 2 or -1 all give false.
		this.amortecedoresDianteiros = cursor.getInt(cursor.getColumnIndex("VI_AMORTECEDORES_DIANTEIROS")) == 1		? true : false;
		this.amortecedoresTraseiros = cursor.getInt(cursor.getColumnIndex("VI_AMORTECEDORES_TRASEIROS")) == 1		? true : false;
		this.rolamentos = cursor.getInt(cursor.getColumnIndex("VI_ROLAMENTOS")) == 1		? true : false;
		this.bandejas = cursor.getInt(cursor.getColumnIndex("VI_BANDEJAS")) == 1		? true : false;		
		this.buchas = cursor.getInt(cursor.getColumnIndex("VI_BUCHAS")) == 1		? true : false;
		this.terminais = cursor.getInt(cursor.getColumnIndex("VI_TERMINAIS")) == 1		? true : false;
		this.coxins = cursor.getInt(cursor.getColumnIndex("VI_COXINS")) == 1		? true : false;
		this.pivos = cursor.getInt(cursor.getColumnIndex("VI_PIVOS")) == 1		? true : false;	
		// The date-time is kept as the stored text, with no parsing.
		this.dataHora = cursor.getString(cursor.getColumnIndex("VI_DATAHORA"));
	}
	
	//Usado para salvar ou atualizar no banco de dados
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
	
		// Each flag is put as a Java boolean, which SQLite stores as 1 or 0, matching the == 1
		// test used when reading.
		values.put("VI_AMORTECEDORES_DIANTEIROS", this.amortecedoresDianteiros);
		values.put("VI_AMORTECEDORES_TRASEIROS", this.amortecedoresTraseiros);
		values.put("VI_ROLAMENTOS", this.rolamentos);
		values.put("VI_BANDEJAS", this.bandejas);
		values.put("VI_BUCHAS", this.buchas);
		values.put("VI_TERMINAIS", this.terminais);
		values.put("VI_COXINS", this.coxins);
		values.put("VI_PIVOS", this.pivos);
		// VI_DATAHORA is written as is, so a null dataHora is saved as a null column value.
		values.put("VI_DATAHORA", this.dataHora);
		
		return values;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isAmortecedoresDianteiros() {
		return amortecedoresDianteiros;
	}

	public void setAmortecedoresDianteiros(boolean amortecedoresDianteiros) {
		this.amortecedoresDianteiros = amortecedoresDianteiros;
	}

	public boolean isAmortecedoresTraseiros() {
		return amortecedoresTraseiros;
	}

	public void setAmortecedoresTraseiros(boolean amortecedoresTraseiros) {
		this.amortecedoresTraseiros = amortecedoresTraseiros;
	}

	public boolean isRolamentos() {
		return rolamentos;
	}

	public void setRolamentos(boolean rolamentos) {
		this.rolamentos = rolamentos;
	}

	public boolean isBandejas() {
		return bandejas;
	}

	public void setBandejas(boolean bandejas) {
		this.bandejas = bandejas;
	}

	public boolean isBuchas() {
		return buchas;
	}

	public void setBuchas(boolean buchas) {
		this.buchas = buchas;
	}

	public boolean isTerminais() {
		return terminais;
	}

	public void setTerminais(boolean terminais) {
		this.terminais = terminais;
	}

	public boolean isCoxins() {
		return coxins;
	}

	public void setCoxins(boolean coxins) {
		this.coxins = coxins;
	}

	public boolean isPivos() {
		return pivos;
	}

	public void setPivos(boolean pivos) {
		this.pivos = pivos;
	}

	public String getDataHora() {
		return dataHora;
	}

	public void setDataHora(String dataHora) {
		this.dataHora = dataHora;
	}
}
