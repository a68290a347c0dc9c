/*
 * Turns the document's connecuecu and connpwrecu elements into JavaScript array declarations
 * stored as strings in Globals, one per column of the pin table, plus a pin count and an empty
 * component name. Building happens in the constructor, which needs Globals.docXML already loaded.
 * Each ECU-to-ECU link fills two slots, one per pin, and each power link fills one, so every array
 * ends with iNumeroPinos entries.
 */
package br.com.bradedex.manualtec;

import android.util.Log;

import br.com.bradedex.manualtec.funcoes.Globals;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MontaECU {

	String sComponente;
	
	public MontaECU(){
		
		sComponente = "ECU";		
		Log.i("MontaECU", "onCreate");
		preencherVetores();
		
	}
		
	private void preencherVetores() {
		// lista de conexões PWR
		NodeList nodeList = Globals.docXML.getElementsByTagName("connpwrecu");
				
		// lista de conexões ECU x ECU
		NodeList nodeListEcuEcu = Globals.docXML.getElementsByTagName("connecuecu");
		
		// cada conexão ECU x ECU ocupa dois pinos
		int totalPinos = nodeList.getLength() + (nodeListEcuEcu.getLength() * 2);
		Globals.sNomeComponente = "var sNomeComponente = '';";
		// For example, 3 power links and 2 ECU-to-ECU links give 3 + 2*2 = 7 pins.
		Globals.sNumeroPinos = "var iNumeroPinos = " + totalPinos + ";";
		Globals.sPinosNome = "var arPinosNome = [";
		Globals.sECUPin = "var arECUPin = [";
		Globals.sECUColor = "var arECUColor = [";
		Globals.sECUBlind = "var arECUBlind = [";
		Globals.sLabelPinoObs = "var arLabelPinoObs = [";
		
		//Montar vetores
		//conexao ecu x ecu
		int i;
		// ECU-to-ECU entries come first, then power entries, so index k refers to the same pin in
		// all five arrays. Both slots of a link share its label, while the name, color and wire
		// type stay empty.
		for (i = 0; i < nodeListEcuEcu.getLength(); i++) {		
			Element elemento = (Element) nodeListEcuEcu.item(i);
			
			Globals.sPinosNome = Globals.sPinosNome + "'',";
			Globals.sPinosNome = Globals.sPinosNome + "'',";
			Globals.sECUPin = Globals.sECUPin + "'" + escapeJs(elemento.getAttribute("ecu_pin1")) + "',";
			Globals.sECUPin = Globals.sECUPin + "'" + escapeJs(elemento.getAttribute("ecu_pin2")) + "',";
			Globals.sECUColor = Globals.sECUColor + "''," ;
			Globals.sECUColor = Globals.sECUColor + "''," ;
			Globals.sECUBlind = Globals.sECUBlind + "'',";
			Globals.sECUBlind = Globals.sECUBlind + "'',";
			Globals.sLabelPinoObs = Globals.sLabelPinoObs + "'"+ escapeJs(elemento.getAttribute("label")) +"',";
			Globals.sLabelPinoObs = Globals.sLabelPinoObs + "'"+ escapeJs(elemento.getAttribute("label")) +"',";			
		}		
				
		//conexao pwr
		for (i = 0; i < nodeList.getLength(); i++) {		
			Element elemento = (Element) nodeList.item(i);
				
			Globals.sPinosNome = Globals.sPinosNome + "'" + escapeJs(elemento.getAttribute("pwr_label")) + "',";
			Globals.sECUPin = Globals.sECUPin + "'" + escapeJs(elemento.getAttribute("pin_label")) + "',";
			Globals.sECUColor = Globals.sECUColor + "'" + escapeJs(elemento.getAttribute("color")) + "'," ;
			Globals.sECUBlind = Globals.sECUBlind + "'" + escapeJs(elemento.getAttribute("wire_type")) + "',";
			Globals.sLabelPinoObs = Globals.sLabelPinoObs + "'"+ escapeJs(elemento.getAttribute("label")) +"',";			
				
		}
				
		//remover a última "," e fechar o "["
		if (Globals.sPinosNome.endsWith(",")) Globals.sPinosNome = Globals.sPinosNome.substring(0, Globals.sPinosNome.length()-1);
		// When both lists are empty no comma was ever written, so the check leaves the bracket
		// alone and the result is var arPinosNome = [];.
		Globals.sPinosNome = Globals.sPinosNome + "];";
		Log.i("strings", Globals.sPinosNome.toString());
		
		if (Globals.sECUPin.endsWith(",")) Globals.sECUPin = Globals.sECUPin.substring(0, Globals.sECUPin.length()-1);
		Globals.sECUPin = Globals.sECUPin + "];";
		Log.i("strings", Globals.sECUPin.toString());

		if (Globals.sECUColor.endsWith(",")) Globals.sECUColor = Globals.sECUColor.substring(0, Globals.sECUColor.length()-1);
		Globals.sECUColor = Globals.sECUColor + "];"; 	
		Log.i("strings", Globals.sECUColor.toString());

		
		if (Globals.sECUBlind.endsWith(",")) Globals.sECUBlind = Globals.sECUBlind.substring(0, Globals.sECUBlind.length()-1);
		Globals.sECUBlind = Globals.sECUBlind + "];";
		Log.i("strings", Globals.sECUBlind.toString());
		

		
		if (Globals.sLabelPinoObs.endsWith(",")) Globals.sLabelPinoObs = Globals.sLabelPinoObs.substring(0, Globals.sLabelPinoObs.length()-1);
		Globals.sLabelPinoObs = Globals.sLabelPinoObs + "];"; 		
		
		
		Log.i("strings", Globals.sLabelPinoObs.toString());
	}

	/**
	 * Backslashes are escaped before quotes so the backslash added for a quote is not doubled
	 * again; O'Neil\ becomes O\'Neil\\, which fits inside the single-quoted literals above. The
	 * input must not be null.
	 */
	static String escapeJs(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
}
