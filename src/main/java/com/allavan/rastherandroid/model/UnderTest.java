/*
 * Holds one test record: four Integer readings (dianteira/traseira, esquerda/direita), front and
 * rear differences, an axle difference, a UnderTestResult grade for each, a date string and a
 * note, plus three default flags and six limit values. A record is either built empty and filled
 * through setters, or loaded from a database Cursor row. toContentValues writes it back under the
 * same column names the Cursor constructor reads. Grades are stored as their numeric code and read
 * back by position in values(), so the two directions agree only while each code equals its
 * ordinal.
 */
package com.allavan.rastherandroid.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class UnderTest implements Serializable {
	/**
	 * A fixed UID keeps previously serialized instances readable while the field layout stays
	 * compatible, instead of relying on one computed from the class shape.
	 */
	private static final long	serialVersionUID				= 2413924764678483479L;

	/**
	 * Row key read from UNDER_ID. toContentValues never writes it, so it is set only by the Cursor
	 * constructor or setId.
	 */
	private long				id;
	/**
	 * These Integer fields start null on the no-arg constructor. After loading from a Cursor they
	 * are never null, because getInt returns a primitive that is then boxed.
	 */
	private Integer				dianteiraEsquerda;
	private Integer				dianteiraDireita;
	private Integer				traseiraEsquerda;
	private Integer				traseiraDireita;
	private Integer				diferencaDianteira;
	private Integer				diferencaTraseira;
	/**
	 * Grade fields default to NONE so a freshly built record can go through toContentValues
	 * without dereferencing null. Setting one to null through its setter makes toContentValues
	 * throw NullPointerException on .value.
	 */
	private UnderTestResult		resultadoEixoDianteiro			= UnderTestResult.NONE;
	private UnderTestResult		resultadoEixoTraseiro			= UnderTestResult.NONE;
	private UnderTestResult		resultadoDianteiraDireita		= UnderTestResult.NONE;
	private UnderTestResult		resultadoTraseiraDireita		= UnderTestResult.NONE;
	private UnderTestResult		resultadoDianteiraEsquerda		= UnderTestResult.NONE;
	private UnderTestResult		resultadoTraseiraEsquerda		= UnderTestResult.NONE;
	/**
	 * Kept as the raw string from UNDER_DATAHORA, with no parsing or format check in this class.
	 */
	private String				dataHora;
	private String				observacao;
	private Integer				diferencaEixos;
	private UnderTestResult		resultadoDiferencaEixos			= UnderTestResult.NONE;
	/**
	 * Stored under the UNDER_TES_*_PADRAO columns. They load as true only when the column holds
	 * exactly 1.
	 */
	private boolean				testeSuspensaoPadrao;
	private boolean				testeDiferencaSuspensaoPadrao;
	private boolean				testeDiferencaEixoPadrao;
	/**
	 * One aprovado/reprovado pair for each of the three checks named by the flags above. They are
	 * persisted as-is, and nothing in this class compares a reading against them.
	 */
	private Integer				testeSuspensaoLimAprovado;
	private Integer				testeSuspensaoLimReprovado;
	private Integer				testeDifSuspensaoLimAprovado;
	private Integer				testeDifSuspensaoLimReprovado;
	private Integer				testeDifEixoLimAprovado;
	private Integer				testeDifEixoLimReprovado;


	public UnderTest() {

	}

	/**
	 * Loads one row. The cursor must already be positioned on that row, and every column named
	 * below must be present, since each is looked up by name with getColumnIndex.
	 */
	public UnderTest(final Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("UNDER_ID"));

		dianteiraEsquerda = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_DE"));
		dianteiraDireita = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_DD"));
		traseiraEsquerda = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_TE"));
		traseiraDireita = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_TD"));
		diferencaDianteira = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_DIFD"));
		diferencaTraseira = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_DIFT"));
		// Grades are decoded by array position, so a stored 2 becomes values()[2], which is WARN.
		// A stored number outside 0..3 throws ArrayIndexOutOfBoundsException.
		resultadoEixoDianteiro = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_D_RESULT"))];
		resultadoEixoTraseiro = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_T_RESULT"))];
		resultadoDianteiraDireita = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_DD_RESULT"))];
		resultadoTraseiraDireita = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_TD_RESULT"))];
		resultadoDianteiraEsquerda = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_DE_RESULT"))];
		resultadoTraseiraEsquerda = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_TE_RESULT"))];
		dataHora = cursor.getString(cursor.getColumnIndex("UNDER_DATAHORA"));
		observacao = cursor.getString(cursor.getColumnIndex("UNDER_OBSERVATION"));

		// The axle difference and its grade come from their own columns. Nothing here derives them
		// from diferencaDianteira or diferencaTraseira.
		diferencaEixos = cursor.getInt(cursor.getColumnIndex("UNDER_VALUE_DIF_EIXO"));
		resultadoDiferencaEixos = UnderTestResult.values()[cursor.getInt(cursor.getColumnIndex("UNDER_DIF_EIXO_RESULT"))];

		// toContentValues writes these flags as Boolean, and they are compared with 1 here. A
		// stored 0, or any number other than 1, gives false.
		testeSuspensaoPadrao = cursor.getInt(cursor.getColumnIndex("UNDER_TES_SUS_PADRAO")) == 1;
		testeDiferencaSuspensaoPadrao = cursor.getInt(cursor.getColumnIndex("UNDER_TES_DIF_SUS_PADRAO")) == 1;
		testeDiferencaEixoPadrao = cursor.getInt(cursor.getColumnIndex("UNDER_TES_DIF_EIXO_PADRAO")) == 1;

		testeSuspensaoLimAprovado = cursor.getInt(cursor.getColumnIndex("UNDER_TES_SUS_LIM_APROVADO"));
		testeSuspensaoLimReprovado = cursor.getInt(cursor.getColumnIndex("UNDER_TES_SUS_LIM_REPROVADO"));
		testeDifSuspensaoLimAprovado = cursor.getInt(cursor.getColumnIndex("UNDER_TES_DIF_SUS_LIM_APROVADO"));
		testeDifSuspensaoLimReprovado = cursor.getInt(cursor.getColumnIndex("UNDER_TES_DIF_SUS_LIM_REPROVADO"));
		testeDifEixoLimAprovado = cursor.getInt(cursor.getColumnIndex("UNDER_TES_DIF_EIXO_LIM_APROVADO"));
		testeDifEixoLimReprovado = cursor.getInt(cursor.getColumnIndex("UNDER_TES_DIF_EIXO_LIM_REPROVADO"));
	}

	/**
	 * Produces a semicolon-separated dump in this order: id, the four readings, the two
	 * differences, then grades for DE, DD, TE, TD, front axle and rear axle, then dataHora and
	 * observacao. Grades print by enum name, and null fields print as "null". The axle difference,
	 * its grade, the flags and the limits are left out. For example, id 7 with readings 10, 12,
	 * 11, 9 starts "7;10;12;11;9;".
	 */
	@Override
	public String toString() {
		return id + ";" + dianteiraEsquerda + ";" + dianteiraDireita + ";" + traseiraEsquerda + ";" + traseiraDireita + ";" + diferencaDianteira + ";" + diferencaTraseira
				+ ";" + resultadoDianteiraEsquerda + ";" + resultadoDianteiraDireita + ";" + resultadoTraseiraEsquerda + ";" + resultadoTraseiraDireita + ";" + resultadoEixoDianteiro
				+ ";" + resultadoEixoTraseiro + ";" + dataHora + ";" + observacao;
	}

	/**
	 * Builds the column values for storage using the same names the Cursor constructor reads, so a
	 * record round-trips, except for UNDER_ID, which is not included. Grades go in as their code
	 * (OK becomes 3), and the constructor maps that code back by position.
	 */
	public ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		values.put("UNDER_VALUE_DE", dianteiraEsquerda);
		values.put("UNDER_VALUE_DD", dianteiraDireita);
		values.put("UNDER_VALUE_TE", traseiraEsquerda);
		values.put("UNDER_VALUE_TD", traseiraDireita);
		values.put("UNDER_VALUE_DIFD", diferencaDianteira);
		values.put("UNDER_VALUE_DIFT", diferencaTraseira);
		values.put("UNDER_D_RESULT", resultadoEixoDianteiro.value);
		values.put("UNDER_T_RESULT", resultadoEixoTraseiro.value);
		values.put("UNDER_DD_RESULT", resultadoDianteiraDireita.value);
		values.put("UNDER_TD_RESULT", resultadoTraseiraDireita.value);
		values.put("UNDER_DE_RESULT", resultadoDianteiraEsquerda.value);
		values.put("UNDER_TE_RESULT", resultadoTraseiraEsquerda.value);
		values.put("UNDER_DATAHORA", dataHora);
		values.put("UNDER_OBSERVATION", observacao);

		values.put("UNDER_VALUE_DIF_EIXO", diferencaEixos);
		values.put("UNDER_DIF_EIXO_RESULT", resultadoDiferencaEixos.value);

		// The flags go in through put(String, Boolean), while the constructor reads the same
		// columns back with getInt and compares the result to 1.
		values.put("UNDER_TES_SUS_PADRAO", testeSuspensaoPadrao);
		values.put("UNDER_TES_DIF_SUS_PADRAO", testeDiferencaSuspensaoPadrao);
		values.put("UNDER_TES_DIF_EIXO_PADRAO", testeDiferencaEixoPadrao);

		values.put("UNDER_TES_SUS_LIM_APROVADO", testeSuspensaoLimAprovado);
		values.put("UNDER_TES_SUS_LIM_REPROVADO", testeSuspensaoLimReprovado);
		values.put("UNDER_TES_DIF_SUS_LIM_APROVADO", testeDifSuspensaoLimAprovado);
		values.put("UNDER_TES_DIF_SUS_LIM_REPROVADO", testeDifSuspensaoLimReprovado);
		values.put("UNDER_TES_DIF_EIXO_LIM_APROVADO", testeDifEixoLimAprovado);
		values.put("UNDER_TES_DIF_EIXO_LIM_REPROVADO", testeDifEixoLimReprovado);
		return values;
	}

	public long getId() {
		return id;
	}

	/**
	 * Apart from the Cursor constructor, this is the only way to assign the key, since
	 * toContentValues does not carry it.
	 */
	public void setId(final long id) {
		this.id = id;
	}

	public Integer getDianteiraEsquerda() {
		return dianteiraEsquerda;
	}

	public void setDianteiraEsquerda(final Integer dianteiraEsquerda) {
		this.dianteiraEsquerda = dianteiraEsquerda;
	}

	public Integer getDianteiraDireita() {
		return dianteiraDireita;
	}

	public void setDianteiraDireita(final Integer dianteiraDireita) {
		this.dianteiraDireita = dianteiraDireita;
	}

	public Integer getTraseiraDireita() {
		return traseiraDireita;
	}

	public void setTraseiraDireita(final Integer traseiraDireita) {
		this.traseiraDireita = traseiraDireita;
	}

	public Integer getDiferencaDianteira() {
		return diferencaDianteira;
	}

	public void setDiferencaDianteira(final Integer diferencaDianteira) {
		this.diferencaDianteira = diferencaDianteira;
	}

	public Integer getDiferencaTraseira() {
		return diferencaTraseira;
	}

	public void setDiferencaTraseira(final Integer diferencaTraseira) {
		this.diferencaTraseira = diferencaTraseira;
	}

	public Integer getDiferencaEixos() {
		return diferencaEixos;
	}

	public void setDiferencaEixos(final Integer diferencaEixos) {
		this.diferencaEixos = diferencaEixos;
	}

	public Integer getTraseiraEsquerda() {
		return traseiraEsquerda;
	}

	public void setTraseiraEsquerda(final Integer traseiraEsquerda) {
		this.traseiraEsquerda = traseiraEsquerda;
	}

	public UnderTestResult getResultadoEixoDianteiro() {
		return resultadoEixoDianteiro;
	}

	public void setResultadoEixoDianteiro(final UnderTestResult resultadoEixoDianteiro) {
		this.resultadoEixoDianteiro = resultadoEixoDianteiro;
	}

	public UnderTestResult getResultadoEixoTraseiro() {
		return resultadoEixoTraseiro;
	}

	public void setResultadoEixoTraseiro(final UnderTestResult resultadoEixoTraseiro) {
		this.resultadoEixoTraseiro = resultadoEixoTraseiro;
	}

	public UnderTestResult getResultadoDianteiraDireita() {
		return resultadoDianteiraDireita;
	}

	public void setResultadoDianteiraDireita(final UnderTestResult resultadoDianteiraDireita) {
		this.resultadoDianteiraDireita = resultadoDianteiraDireita;
	}

	public UnderTestResult getResultadoTraseiraDireita() {
		return resultadoTraseiraDireita;
	}

	public void setResultadoTraseiraDireita(final UnderTestResult resultadoTraseiraDireita) {
		this.resultadoTraseiraDireita = resultadoTraseiraDireita;
	}

	public UnderTestResult getResultadoDianteiraEsquerda() {
		return resultadoDianteiraEsquerda;
	}

	public void setResultadoDianteiraEsquerda(final UnderTestResult resultadoDianteiraEsquerda) {
		this.resultadoDianteiraEsquerda = resultadoDianteiraEsquerda;
	}

	public UnderTestResult getResultadoTraseiraEsquerda() {
		return resultadoTraseiraEsquerda;
	}

	public void setResultadoTraseiraEsquerda(final UnderTestResult resultadoTraseiraEsquerda) {
		this.resultadoTraseiraEsquerda = resultadoTraseiraEsquerda;
	}

	public UnderTestResult getResultadoDiferencaEixos() {
		return resultadoDiferencaEixos;
	}

	/**
	 * resultadoDiferencaEixos is saved and loaded like the other grades but is not part of
	 * toString.
	 */
	public void setResultadoDiferencaEixos(final UnderTestResult resultadoDiferencaEixos) {
		this.resultadoDiferencaEixos = resultadoDiferencaEixos;
	}

	public String getDataHora() {
		return dataHora;
	}

	public void setDataHora(final String dataHora) {
		this.dataHora = dataHora;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(final String observacao) {
		this.observacao = observacao;
	}

	public boolean isTesteSuspensaoPadrao() {
		return testeSuspensaoPadrao;
	}

	public void setTesteSuspensaoPadrao(final boolean testeSuspensaoPadrao) {
		this.testeSuspensaoPadrao = testeSuspensaoPadrao;
	}

	public boolean isTesteDiferencaSuspensaoPadrao() {
		return testeDiferencaSuspensaoPadrao;
	}

	public void setTesteDiferencaSuspensaoPadrao(final boolean testeDiferencaSuspensaoPadrao) {
		this.testeDiferencaSuspensaoPadrao = testeDiferencaSuspensaoPadrao;
	}

	public boolean isTesteDiferencaEixoPadrao() {
		return testeDiferencaEixoPadrao;
	}

	public void setTesteDiferencaEixoPadrao(final boolean testeDiferencaEixoPadrao) {
		this.testeDiferencaEixoPadrao = testeDiferencaEixoPadrao;
	}

	/**
	 * The limit getters return whatever was loaded or set. A record loaded from a Cursor never
	 * returns null here, while one built empty does until a value is set.
	 */
	public Integer getTesteSuspensaoLimAprovado() {
		return testeSuspensaoLimAprovado;
	}

	public void setTesteSuspensaoLimAprovado(final Integer testeSuspensaoLimAprovado) {
		this.testeSuspensaoLimAprovado = testeSuspensaoLimAprovado;
	}

	public Integer getTesteSuspensaoLimReprovado() {
		return testeSuspensaoLimReprovado;
	}

	public void setTesteSuspensaoLimReprovado(final Integer testeSuspensaoLimReprovado) {
		this.testeSuspensaoLimReprovado = testeSuspensaoLimReprovado;
	}

	public Integer getTesteDifSuspensaoLimAprovado() {
		return testeDifSuspensaoLimAprovado;
	}

	public void setTesteDifSuspensaoLimAprovado(final Integer testeDifSuspensaoLimAprovado) {
		this.testeDifSuspensaoLimAprovado = testeDifSuspensaoLimAprovado;
	}

	public Integer getTesteDifSuspensaoLimReprovado() {
		return testeDifSuspensaoLimReprovado;
	}

	public void setTesteDifSuspensaoLimReprovado(final Integer testeDifSuspensaoLimReprovado) {
		this.testeDifSuspensaoLimReprovado = testeDifSuspensaoLimReprovado;
	}

	public Integer getTesteDifEixoLimAprovado() {
		return testeDifEixoLimAprovado;
	}

	public void setTesteDifEixoLimAprovado(final Integer testeDifEixoLimAprovado) {
		this.testeDifEixoLimAprovado = testeDifEixoLimAprovado;
	}

	public Integer getTesteDifEixoLimReprovado() {
		return testeDifEixoLimReprovado;
	}

	public void setTesteDifEixoLimReprovado(final Integer testeDifEixoLimReprovado) {
		this.testeDifEixoLimReprovado = testeDifEixoLimReprovado;
	}

}
