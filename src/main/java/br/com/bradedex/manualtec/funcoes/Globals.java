/*
 * Process-wide mutable state shared through static fields: string values, a DOM Document and the
 * current Componente. bDesenv starts true, and every other field starts null until some code
 * assigns it.
 */
package br.com.bradedex.manualtec.funcoes;

import br.com.bradedex.manualtec.classes.Componente;

import org.w3c.dom.Document;

public class Globals {

	public static boolean bDesenv = true;
	
	public static String sPinosNome;
	public static String sLSA;
	public static String sLSB;
	
	public static String sECUPin;
	public static String sECUColor;
	public static String sECUBlind;
	
	public static String sTabelaTestes;
	
	public static String sNumeroPinos;
	public static String sTipo;
	public static String sNomeComponente;
	
	public static String sLabelGenerico;
	public static String sLabelPinoObs;
	public static Document docXML;

	public static Componente componente;
}
