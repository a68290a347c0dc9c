/*
 * Represents one diagnostic report for a vehicle. Header data such as names, system ids, plate,
 * versions, serial number, timestamps, observation and vehicle type are read from and written to
 * REPORTS_ columns. The child lists of readings, trouble codes, ECU identifications, graphs, under
 * tests and visual inspections are only carried in memory by this class. Identity rests on id
 * alone, so equals and hashCode treat two reports with the same id as one, and any two new reports
 * whose id is still 0 as equal. The vehicle type is written by its value and read back by its
 * position in the enum, so the two must match.
 */
package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Relatorio implements Serializable {

	private static final long serialVersionUID = -2113071765004692165L;

	private long id;
	private String monNome;
	private String veiNome;
	private String motNome;
	private String tipoNome;
	private String sisNome;
	private long sisTypeId;
	private long sisId;
	private String placa;
	private String plataforma;
	private String versao;
	private String versaoRastherAndroid;
	private String numSerie;	
	private String dataHoraCriacao;
	private String dataHoraAlteracao;
	private String observacao;

	/**
	 * Unlike the other lists, this one starts null, so callers must set it before adding readings.
	 */
	private List<Leitura> leituraList;
	private List<CodigoDefeito> codigoDefeitoList = new ArrayList<CodigoDefeito>();
	private List<IdentificacaoECU> identificacaoECUList = new ArrayList<IdentificacaoECU>();
	private List<Grafico> graficoList = new ArrayList<Grafico>();

	//Under não é salvo no banco de dados
	private List<UnderTest> underList = new ArrayList<UnderTest>();
	/**
	 * Starts empty and, like the other child lists, is neither read by the cursor constructor nor
	 * put by toContentValues.
	 */
	private List<InspecaoVisual> inspecaoVisualList = new ArrayList<InspecaoVisual>();
	/**
	 * The language starts as an empty string and has no REPORTS_ column here, so a report rebuilt
	 * from the cursor always has "".
	 */
	private String idioma = "";

	/**
	 * Defaults to NONE so toContentValues can read its value even when no type was given. Passing
	 * null through the six-argument constructor or the setter removes that guarantee.
	 */
	private UnderVehicleType vehicleType = UnderVehicleType.NONE;

	public Relatorio() {

	}

	/**
	 * Leaves the vehicle type at NONE and the names, versions and observation null.
	 */
	public Relatorio(long id, String placa, long sisTypeId,
			String dataHoraCriacao, String dataHoraAlteracao) {
		this.id = id;
		this.placa = placa;
		this.sisTypeId = sisTypeId;
		this.dataHoraCriacao = dataHoraCriacao;
		this.dataHoraAlteracao = dataHoraAlteracao;
	}

	public Relatorio(long id, String placa, long sisTypeId,
			String dataHoraCriacao, String dataHoraAlteracao,
					 UnderVehicleType vehicleType) {
		this.id = id;
		this.placa = placa;
		this.sisTypeId = sisTypeId;
		this.dataHoraCriacao = dataHoraCriacao;
		this.dataHoraAlteracao = dataHoraAlteracao;
		this.vehicleType = vehicleType;
	}

	/**
	 * Only header fields come from the row; the lists keep their initial values and idioma stays
	 * "". The cursor must sit on a row holding every REPORTS_ column read below.
	 */
	public Relatorio(Cursor cursor){
		this.id = cursor.getLong(cursor.getColumnIndex("REPORTS_ID"));
		this.monNome = cursor.getString(cursor.getColumnIndex("REPORTS_MONNOME"));
		this.veiNome = cursor.getString(cursor.getColumnIndex("REPORTS_VEINOME"));
		this.motNome = cursor.getString(cursor.getColumnIndex("REPORTS_MOTNOME"));
		this.tipoNome = cursor.getString(cursor.getColumnIndex("REPORTS_TIPONOME"));
		this.sisNome = cursor.getString(cursor.getColumnIndex("REPORTS_SISNOME"));
		this.sisId = cursor.getLong(cursor.getColumnIndex("REPORTS_SISID"));
		this.sisTypeId = cursor.getLong(cursor.getColumnIndex("REPORTS_SISTIPOID"));
		this.placa = cursor.getString(cursor.getColumnIndex("REPORTS_PLACA"));
		this.dataHoraCriacao = cursor.getString(cursor.getColumnIndex("REPORTS_DATAHORACRIACAO"));
		this.dataHoraAlteracao = cursor.getString(cursor.getColumnIndex("REPORTS_DATAHORAALTERACAO"));	
		this.plataforma = cursor.getString(cursor.getColumnIndex("REPORTS_PLATAFORMA"));
		this.versao = cursor.getString(cursor.getColumnIndex("REPORTS_VERSAO"));
		this.versaoRastherAndroid = cursor.getString(cursor.getColumnIndex("REPORTS_VERSAORASTHERANDROID"));
		this.numSerie = cursor.getString(cursor.getColumnIndex("REPORTS_NUMSERIE"));
		// The stored integer is used as an index into values(): 0 picks the first constant, 1 the
		// second, and a number outside the enum's range throws ArrayIndexOutOfBoundsException.
		this.vehicleType = UnderVehicleType.values()[cursor.getInt(cursor.getColumnIndex("REPORTS_VEHICLE_TYPE"))];
		this.observacao = cursor.getString(cursor.getColumnIndex("REPORTS_OBSERVATION"));
	}

	public Relatorio(String placa){
		this.placa = placa;
	}

	/**
	 * Joins the id and six header fields with semicolons and ends with the under list's own text;
	 * null fields print as null. For id 5, plate ABC1234, other fields null and an empty under
	 * list, the result is 5;ABC1234;null;null;null;null;null;[].
	 */
	public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(id).append(";");
			buffer.append(placa).append(";");
			buffer.append(dataHoraCriacao).append(";");
			buffer.append(dataHoraAlteracao).append(";");
			buffer.append(plataforma).append(";");
			buffer.append(versao).append(";");
			buffer.append(numSerie).append(";");
			buffer.append(underList);

			return buffer.toString();
	}

	//Usado para salvar ou atualizar no banco de dados
	public ContentValues toContentValues() {
		// The id, idioma and all child lists are left out, so saving touches only the report's
		// header columns.
		ContentValues values = new ContentValues();
	
		values.put("REPORTS_MONNOME", this.monNome);
		values.put("REPORTS_VEINOME", this.veiNome);
		values.put("REPORTS_MOTNOME", this.motNome);
		values.put("REPORTS_TIPONOME", this.tipoNome);
		values.put("REPORTS_SISNOME", this.sisNome);
		// The type id goes to REPORTS_SISTIPOID, the same column the cursor constructor reads back
		// into sisTypeId.
		values.put("REPORTS_SISTIPOID", this.sisTypeId);
		values.put("REPORTS_SISID", this.sisId);
		values.put("REPORTS_PLACA", this.placa);
		values.put("REPORTS_DATAHORACRIACAO", this.dataHoraCriacao);
		values.put("REPORTS_DATAHORAALTERACAO", this.dataHoraAlteracao);
		values.put("REPORTS_PLATAFORMA", this.plataforma);
		values.put("REPORTS_VERSAO", this.versao);
		values.put("REPORTS_VERSAORASTHERANDROID", this.versaoRastherAndroid);
		values.put("REPORTS_NUMSERIE", this.numSerie);
		// This writes the enum's value, which must equal its position in UnderVehicleType because
		// the cursor constructor reads the column as an index.
		values.put("REPORTS_VEHICLE_TYPE",vehicleType.value);
		values.put("REPORTS_OBSERVATION",observacao);

		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMonNome() {
		return monNome;
	}

	public void setMonNome(String monNome) {
		this.monNome = monNome;
	}

	public String getVeiNome() {
		return veiNome;
	}

	public void setVeiNome(String veiNome) {
		this.veiNome = veiNome;
	}

	public String getMotNome() {
		return motNome;
	}

	public void setMotNome(String motNome) {
		this.motNome = motNome;
	}

	public String getTipoNome() {
		return tipoNome;
	}

	public void setTipoNome(String tipoNome) {
		this.tipoNome = tipoNome;
	}

	public String getSisNome() {
		return sisNome;
	}

	public void setSisNome(String sisNome) {
		this.sisNome = sisNome;
	}

	public long getSisTypeId() {
		return sisTypeId;
	}

	public void setSisTypeId(long sisTypeId) {
		this.sisTypeId = sisTypeId;
	}

	public long getSisId() {
		return sisId;
	}

	public void setSisId(long sisId) {
		this.sisId = sisId;
	}

	public String getPlaca() {
		return placa;
	}

	public void setPlaca(String placa) {
		this.placa = placa;
	}

	public String getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(String dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public String getDataHoraAlteracao() {
		return dataHoraAlteracao;
	}

	public void setDataHoraAlteracao(String dataHoraAlteracao) {
		this.dataHoraAlteracao = dataHoraAlteracao;
	}

	public String getPlataforma() {
		return plataforma;
	}

	public void setPlataforma(String plataforma) {
		this.plataforma = plataforma;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public String getVersaoRastherAndroid() {
		return versaoRastherAndroid;
	}

	public void setVersaoRastherAndroid(String versaoRastherAndroid) {
		this.versaoRastherAndroid = versaoRastherAndroid;
	}

	public String getNumSerie() {
		return numSerie;
	}

	public void setNumSerie(String numSerie) {
		this.numSerie = numSerie;
	}

	public List<Leitura> getLeituraList() {
		return leituraList;
	}

	public void setLeituraList(List<Leitura> leituraList) {
		this.leituraList = leituraList;
	}

	public List<CodigoDefeito> getCodigoDefeitoList() {
		return codigoDefeitoList;
	}

	public void setCodigoDefeitoList(List<CodigoDefeito> codigoDefeitoList) {
		this.codigoDefeitoList = codigoDefeitoList;
	}

	public List<IdentificacaoECU> getIdentificacaoECUList() {
		return identificacaoECUList;
	}

	public void setIdentificacaoECUList(List<IdentificacaoECU> identificacaoECUList) {
		this.identificacaoECUList = identificacaoECUList;
	}

	public List<Grafico> getGraficoList() {
		return graficoList;
	}

	public void setGraficoList(List<Grafico> graficoList) {
		this.graficoList = graficoList;
	}

	public List<UnderTest> getUnderList() {
		return underList;
	}

	public void setUnderList(List<UnderTest> underList) {
		this.underList = underList;
	}

	public List<InspecaoVisual> getInspecaoVisualList() {
		return inspecaoVisualList;
	}

	public void setInspecaoVisualList(List<InspecaoVisual> inspecaoVisualList) {
		this.inspecaoVisualList = inspecaoVisualList;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}
	public UnderVehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(UnderVehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its high and low halves. For id 5 the result
		// is 31 * 1 + 5 = 36.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two reports are equal only when they are the same object or share exact class and id;
		// other fields are ignored, matching hashCode.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Relatorio other = (Relatorio) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
