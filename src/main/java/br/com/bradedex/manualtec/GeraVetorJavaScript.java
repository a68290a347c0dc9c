/*
 * Flattens the pin connection data of Globals.componente into nine per-pin string arrays, then
 * turns them into JavaScript variable declarations stored as strings on Globals, along with the
 * component name, pin count and test table name. The four connection lists are read in a fixed
 * order: ECU, power, component-to-component, then connector. Each entry goes into the array slot
 * given by its own pin number, so a pin touched by several lists collects '~'-joined values.
 * Globals.componente must be filled before preencherVetores runs, and the results are read back
 * from the Globals strings.
 */
package br.com.bradedex.manualtec;

import android.util.Log;

import br.com.bradedex.manualtec.classes.ConexaoCompComp;
import br.com.bradedex.manualtec.classes.ConexaoConnCompls;
import br.com.bradedex.manualtec.classes.ConexaoEcuComp;
import br.com.bradedex.manualtec.classes.ConexaoPwrComp;
import br.com.bradedex.manualtec.classes.Pino;
import br.com.bradedex.manualtec.funcoes.Const;
import br.com.bradedex.manualtec.funcoes.Globals;

public class GeraVetorJavaScript {

	/**
	 * Rebuilds every Globals.s* script string on each call. The local arrays start all null, and
	 * null slots print as '' in the output. Each connection's pin text is parsed with
	 * Integer.valueOf and used directly as an array index. Non-numeric text throws
	 * NumberFormatException, and a number outside 0..Const.MAX_PINOS-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void preencherVetores(){

		 // Arrays are sized to Const.MAX_PINOS, but only slots 0 to sizePino()-1 are written out
		 // below, so values stored at higher pin numbers never reach the script.
		 String arTipo[]              = new String[Const.MAX_PINOS];
		 String arLabelGenerico[] = new String[Const.MAX_PINOS];
		 String arPinosNome[] = new String[Const.MAX_PINOS];
		 String arECUPin[]              = new String[Const.MAX_PINOS];
		 String arECUColor[] = new String[Const.MAX_PINOS];
		 String arECUBlind[]              = new String[Const.MAX_PINOS];	
		 String arLabelPinoObs[]              = new String[Const.MAX_PINOS];
		 String arLSA[]              = new String[Const.MAX_PINOS];
		 String arLSB[]              = new String[Const.MAX_PINOS];		 
		
		//Vetor para o nome do pino. Pino 01 , Pino 02 .... 
		if(!Globals.componente.isEmptyPino()){
			// Pin names are stored by list position, not by a parsed pin number as in the
			// connection loops that follow.
			for(int i=0;i<Globals.componente.sizePino();i++){
				Pino objPino = Globals.componente.getPino(i);
				arPinosNome[i] = objPino.get_name();
				Log.i("Pino -> arPinosNome[]", objPino.get_name());
			}
		}
		
		//Vetor para ECUPorComp
		if(!Globals.componente.isEmptyConexaoEcuComp()){
			for(int i=0;i<Globals.componente.sizeConexaoEcuComp();i++){
				ConexaoEcuComp objConexaoECU = Globals.componente.getConexaoEcuComp(i);
				int iPino = Integer.valueOf(objConexaoECU.get_pin());				
				// ECU entries are read first, so the type is assigned outright here; the later
				// lists append their own tokens with '~'.
				arTipo[iPino] = "ecu";
				Log.i("ConexaoEcuComp -> arTipo[]=ecu | [x]=", arTipo[iPino].toString());				
				arECUPin[iPino] = objConexaoECU.get_ecu_pin();
				Log.i("ConexaoEcuComp -> arECUPin[]", objConexaoECU.get_ecu_pin());
				
				// Colors from several entries on the same pin are joined with '~'. A pin with ECU
				// color A and then power color B ends up as 'A~B'.
				if(objConexaoECU.get_color() != null){
					 if(arECUColor[iPino] != null){
						 arECUColor[iPino] +="~";
						 arECUColor[iPino] +=objConexaoECU.get_color();
					 }else{
						 arECUColor[iPino] = objConexaoECU.get_color();
					 }
					Log.i("ConexaoCompComp -> arECUColor[]", objConexaoECU.get_color());
				}
				//Apenas sobreescrever quando não for null
				if(objConexaoECU.get_label() != null){
					arLabelPinoObs[iPino] = objConexaoECU.get_label();						
				}
				// Wire type and LSA keep only the last ECU entry for a pin. The LSA slot can be
				// replaced again by the connector loop further down.
				arECUBlind[iPino] = objConexaoECU.get_wire_type();
				Log.i("ConexaoEcuComp -> arECUBlind[]", objConexaoECU.get_wire_type());
				arLSA[iPino] = objConexaoECU.get_ecu_lsa();
				Log.i("ConexaoEcuComp -> arECUlsa[]", objConexaoECU.get_ecu_lsa());
			}
		}
		
		//Vetor para ConexaoPwrComp
		if(!Globals.componente.isEmptyConexaoPwrComp()){			
			for(int i=0;i<Globals.componente.sizeConexaoPwrComp();i++){				
				ConexaoPwrComp objConexaoPwrComp = Globals.componente.getConexaoPwrComp(i);	
				int iPino = Integer.valueOf(objConexaoPwrComp.get_pin());
				//Analisar se a posição já não esta carregada com um valor
				if(arTipo[iPino] !=null){
					// Example: a pin already marked 'ecu' becomes 'ecu~pwr'.
					arTipo[iPino] +="~pwr";
				}else{
					arTipo[iPino] = "pwr";
				}								
				Log.i("ConexaoPwrComp -> arTipo[]=pwr | [x]=", arTipo[iPino].toString());
				// Unlike the component-to-component loop, the power label replaces any earlier
				// generic label instead of appending to it.
				arLabelGenerico[iPino] =  objConexaoPwrComp.get_label();
				Log.i("ConexaoPwrComp -> arLabelGenerico[]", objConexaoPwrComp.get_label());
				//Apenas sobreescrever quando não for null
				if(objConexaoPwrComp.get_pinlabel() != null){			
					arLabelPinoObs[iPino] = objConexaoPwrComp.get_pinlabel();
				}
				if(objConexaoPwrComp.get_color() != null){
					 if(arECUColor[iPino] != null){
						 arECUColor[iPino] +="~";
						 arECUColor[iPino] +=objConexaoPwrComp.get_color();
					 }else{
						 arECUColor[iPino] = objConexaoPwrComp.get_color();
					 }
					Log.i("ConexaoPwrComp -> arECUColor[]", objConexaoPwrComp.get_color());
				}
			}
		}

		//Vetor para ConexaoCompComp
		if(!Globals.componente.isEmptyConexaoCompComp()){
			for(int i=0;i<Globals.componente.sizeConexaoCompCom();i++){
				ConexaoCompComp objConexaoCompComp = Globals.componente.getConexaoCompComp(i);
				int iPino;
				// Entries without a pin value are placed by get_pin2 instead. If both are null,
				// Integer.valueOf throws NumberFormatException.
				if(objConexaoCompComp.get_pin() != null){
					iPino = Integer.valueOf(objConexaoCompComp.get_pin());
				}else{
					iPino = Integer.valueOf(objConexaoCompComp.get_pin2());	
				}
				//Analisar se a posição já não esta carregada com um valor
				if(arTipo[iPino] !=null){
					arTipo[iPino] +="~com";
				}else{
					arTipo[iPino] = "com";
				}
				Log.i("ConexaoCompComp -> arTipo[]=com | [x]=", arTipo[iPino].toString());
				// Other-component names accumulate with '~', so a pin wired to two components
				// lists both names.
				if(objConexaoCompComp.get_other_name() != null){
					 if(arLabelGenerico[iPino] != null){
						 arLabelGenerico[iPino] +="~";
						 arLabelGenerico[iPino] +=objConexaoCompComp.get_other_name();
					 }else{
						 arLabelGenerico[iPino] = objConexaoCompComp.get_other_name();
					 }							
					Log.i("ConexaoCompComp -> arLabelGenerico[]", objConexaoCompComp.get_other_name());	
				}
				//Apenas sobreescrever quando não for null
				if(objConexaoCompComp.get_label_obs() != null){			
					arLabelPinoObs[iPino] = objConexaoCompComp.get_label_obs();
				}
			}
		}

		//Vetor para ConexaoConnCompls
		if(!Globals.componente.isEmptyConexaoConnCompls()){			
			for(int i=0;i<Globals.componente.sizeConexaoConnCompls();i++){				
				ConexaoConnCompls objConexaoConnCompls = Globals.componente.getConexaoConnCompls(i);	
				int iPino = Integer.valueOf(objConexaoConnCompls.get_pin());
				//Analisar se a posição já não esta carregada com um valor
				if(arTipo[iPino] !=null){
					arTipo[iPino] +="~compls";
				}else{
					arTipo[iPino] = "compls";
				}								
				Log.i("ConexaoConnCompls -> arTipo[]=com | [x]=", arTipo[iPino].toString());				
				// Connector LSA overwrites any value the ECU loop stored for the same pin.
				arLSA[iPino] =  objConexaoConnCompls.get_lsa();
				arLSB[iPino] = objConexaoConnCompls.get_lsb();
				
				// Always blanks the observation label, discarding labels set by the earlier loops.
				// The result prints as '', the same as an untouched slot.
				arLabelPinoObs[iPino] = "";
			}
		}		
		
		//Print nas Strings que iram para o javascript
		Log.i("******", "***************************");
		
		/*Vetor com nome do componente*/
		Globals.sNomeComponente = "var sNomeComponente = '" + Globals.componente.get_name().toString() + "';";
		Log.i("strings", Globals.sNomeComponente.toString());		
		//Vetor com número de pinos
		Globals.sNumeroPinos = "var iNumeroPinos = " + Globals.componente.sizePino() + ";";
		Log.i("strings", Globals.sNumeroPinos.toString());
		/*Vetor com o nome da tabela de testes*/
		Globals.sTabelaTestes = "var sTestes = '" + Globals.componente.get_tabela_testes() + "';";
		Log.i("strings", Globals.sTabelaTestes.toString());
		/*Vetor com os Tipos*/
		Globals.sTipo = "var arTipo = [";
		// Each pin adds one quoted element and a comma. With sizePino() = 3 and only slot 1 set to
		// 'pwr', this yields var arTipo = ['','pwr','']; once the trailing comma is cut.
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arTipo[i] !=null){
				Globals.sTipo += "'" + arTipo[i] + "',"; 
			}else{
				Globals.sTipo += "'" + "',";
			}
		}
		// Removes the final comma. When sizePino() is 0 nothing was appended, the string still
		// ends with '[', and the result is var arTipo = [];.
		if(Globals.sTipo.endsWith(","))
			Globals.sTipo = Globals.sTipo.substring(0, Globals.sTipo.length() - 1);	
		Globals.sTipo += "];";
		Log.i("strings", Globals.sTipo.toString());		 		
		/*Vetor com os LabelGenerico*/
		Globals.sLabelGenerico = "var arLabelGenerico = [";
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arLabelGenerico[i] !=null){
				// Label text passes through MontaECU.escapeJs before it is placed inside the
				// single quotes.
				Globals.sLabelGenerico += "'" + MontaECU.escapeJs(arLabelGenerico[i]) + "',";					
			}else{
				Globals.sLabelGenerico += "'" + "',";
			}
		}
		if(Globals.sLabelGenerico.endsWith(","))
			Globals.sLabelGenerico = Globals.sLabelGenerico.substring(0, Globals.sLabelGenerico.length() - 1);	
		Globals.sLabelGenerico += "];";
		Log.i("strings", Globals.sLabelGenerico.toString());		
		
		/*Adicionar Nomes dos Pinos. Pode ser "Pino 01", "Pino 02" ..."Pino ~30" ou conforme xml componente<pin name="A">*/
		Globals.sPinosNome = "var arPinosNome = [";
		// Same build-and-trim pattern as arTipo; element i is the name of the i-th pin in list
		// order.
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arPinosNome[i] !=null){
				Globals.sPinosNome += "'" + MontaECU.escapeJs(arPinosNome[i]) + "',";					
			}else{
				Globals.sPinosNome += "'" + "',";
			}
		}
		if(Globals.sPinosNome.endsWith(","))
			Globals.sPinosNome = Globals.sPinosNome.substring(0, Globals.sPinosNome.length() - 1);	
		Globals.sPinosNome += "];";
		Log.i("strings", Globals.sPinosNome.toString());		
		
		//Vetor para o nome do pino da ECU
		Globals.sECUPin = "var arECUPin = [";
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arECUPin[i] !=null){				
				Globals.sECUPin += "'" + MontaECU.escapeJs(arECUPin[i]) + "',";					
			}else{
				Globals.sECUPin += "'" + "',";
			}
		}
		if(Globals.sECUPin.endsWith(","))
			Globals.sECUPin = Globals.sECUPin.substring(0, Globals.sECUPin.length() - 1);	
		Globals.sECUPin += "];";
		Log.i("strings", Globals.sECUPin.toString());
		
		/*Adicionar Cores ECU*/
		Globals.sECUColor = "var arECUColor = [";
		// Colors keep their '~' separators, so the script receives one string per pin that may
		// hold several colors.
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arECUColor[i] !=null){
				Globals.sECUColor += "'" + arECUColor[i] + "',";					
			}else{
				Globals.sECUColor += "'" + "',";
			}
		}
		if(Globals.sECUColor.endsWith(","))
			Globals.sECUColor = Globals.sECUColor.substring(0, Globals.sECUColor.length() - 1);	
		Globals.sECUColor += "];";
		Log.i("strings", Globals.sECUColor.toString());	
		
		/*Adicionar Tipo ECU*/
		Globals.sECUBlind = "var arECUBlind = [";
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arECUBlind[i] !=null){
				Globals.sECUBlind += "'" + arECUBlind[i] + "',";					
			}else{
				Globals.sECUBlind += "'" + "',";
			}
		}
		if(Globals.sECUBlind.endsWith(","))
			Globals.sECUBlind = Globals.sECUBlind.substring(0, Globals.sECUBlind.length() - 1);	
		Globals.sECUBlind += "];";
		Log.i("strings", Globals.sECUBlind.toString());
		
		/*arLabelPinoObs*/			
		Globals.sLabelPinoObs = "var arLabelPinoObs = [";
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arLabelPinoObs[i] !=null){				
				Globals.sLabelPinoObs += "'" + MontaECU.escapeJs(arLabelPinoObs[i]) + "',";					
			}else{
				Globals.sLabelPinoObs += "'" + "',";
			}
		}
		if(Globals.sLabelPinoObs.endsWith(","))
			Globals.sLabelPinoObs = Globals.sLabelPinoObs.substring(0, Globals.sLabelPinoObs.length() - 1);	
		Globals.sLabelPinoObs += "];";
		Log.i("strings", Globals.sLabelPinoObs.toString());		
		
		/*arLSA*/			
		Globals.sLSA = "var arECUlsa = [";
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arLSA[i] !=null){				
				Globals.sLSA += "'" + arLSA[i] + "',";					
			}else{
				Globals.sLSA += "'" + "',";
			}
		}
		if(Globals.sLSA.endsWith(","))
			Globals.sLSA = Globals.sLSA.substring(0, Globals.sLSA.length() - 1);	
		Globals.sLSA += "];";
		Log.i("strings", Globals.sLSA.toString());	
		
		/*arLSB*/			
		Globals.sLSB = "var arECUlsb = [";
		for(int i =0;i<Globals.componente.sizePino();i++){
			if(arLSB[i] !=null){				
				Globals.sLSB += "'" + arLSB[i] + "',";					
			}else{
				Globals.sLSB += "'" + "',";
			}
		}
		if(Globals.sLSB.endsWith(","))
			Globals.sLSB = Globals.sLSB.substring(0, Globals.sLSB.length() - 1);	
		Globals.sLSB += "];";
		Log.i("strings", Globals.sLSB.toString());	
	}
}
