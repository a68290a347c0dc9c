/*
 * Builds the shared Globals.componente from the parsed XML document for the component whose id
 * attribute equals the given ID, then runs GeraVetorJavaScript. The first pass copies the matching
 * component element's attributes into Globals.componente, together with its pin, connecucomp,
 * connpwrcomp, conncompcomp and conncompls children. The second pass scans the whole document for
 * conncompcomp entries of other components that point back to it. The second pass relies on the id
 * set by the first, so the two calls must run in this order.
 */
package br.com.bradedex.manualtec;

import br.com.bradedex.manualtec.classes.ConexaoCompComp;
import br.com.bradedex.manualtec.classes.ConexaoConnCompls;
import br.com.bradedex.manualtec.classes.ConexaoEcuComp;
import br.com.bradedex.manualtec.classes.ConexaoPwrComp;
import br.com.bradedex.manualtec.classes.Pino;
import br.com.bradedex.manualtec.funcoes.Globals;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MontaComponente {
	
	//nodes dentro de component
	private String[] arNodesValidos = { "pin", "connecucomp", "connpwrcomp", "conncompcomp", "conncompls"};
	
	String  sComponente;
	String  sID;
	
	

	
    //construtor
	public MontaComponente(String scomponente, String sID) {
		
		this.sComponente = scomponente;
		this.sID = sID;
		
		// The build runs only when a document is loaded and Globals.componente has no id yet, so a
		// second construction does nothing until that id is cleared. If no component matches sID,
		// the id stays null and the reverse pass matches nothing.
		if (Globals.docXML != null && Globals.componente.get_id() == null){
			montarComponenteBasePai();
			montarComponenteBaseArquivo();
			
			// Runs only after both passes, so it sees the complete component with both its
			// outgoing and its incoming links.
			GeraVetorJavaScript gvJS = new GeraVetorJavaScript();
			gvJS.preencherVetores();
			
		}
		
	}


	/**
	 * Walks the component elements and stops at the first one whose id equals sID. Only that
	 * element's direct children are read, and each kind is mapped into its own object and appended
	 * to Globals.componente.
	 */
	private void montarComponenteBasePai(){
	//monta o pai
		
		
		// Component
		NodeList nodeList = Globals.docXML.getElementsByTagName("component");
	  	
		//Percorre todos os itens do tipo em questão
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elementPai = (Element) nodeList.item(i);
		
			//filtro para obter filhos a partir da componente escolhida
			if(sID.equals(elementPai.getAttribute("id").toString())){
			
				if(elementPai.hasChildNodes()){
					// monta o Node pai
					Globals.componente.set_id(elementPai.getAttribute("id"));
					Globals.componente.set_name(elementPai.getAttribute("name"));
					// Line breaks in the test table become '~' and carriage returns are dropped,
					// so a value of a, CR, LF, b is stored as a~b.
					String tabelaTestes = elementPai.getAttribute("test").replace("\n", "~").replace("\r", "");						
					Globals.componente.set_tabela_testes(tabelaTestes);					
				
					NodeList nodeFilhos = elementPai.getChildNodes();
				
					// lista de filhos
					for (int k = 0; k < nodeFilhos.getLength(); k++) {
						Node nodefilho = nodeFilhos.item(k);
					
						// The filter is a substring test, so text nodes such as #text are skipped,
						// while each branch below still needs a case-insensitive exact name.
						if(stringContinaNoArray(nodefilho.getNodeName().toString(), arNodesValidos)){
							Element elementFilho = (Element) nodeFilhos.item(k);	
						
							if(nodefilho.getNodeName().toString().equalsIgnoreCase(arNodesValidos[0])){
								Pino pino = new Pino();
								pino.set_id(elementFilho.getAttribute("id"));
								pino.set_name(elementFilho.getAttribute("name"));
							
								Globals.componente.aPinos(pino);
							}
						
							if(nodefilho.getNodeName().toString().equalsIgnoreCase(arNodesValidos[1])){
								ConexaoEcuComp conexaoecucomp  = new ConexaoEcuComp();
								conexaoecucomp.set_pin(elementFilho.getAttribute("pin"));
								conexaoecucomp.set_ecu_pin(elementFilho.getAttribute("ecu_pin"));
								conexaoecucomp.set_color(elementFilho.getAttribute("color"));
								conexaoecucomp.set_wire_type(elementFilho.getAttribute("wire_type"));
								conexaoecucomp.set_ecu_lsa(elementFilho.getAttribute("lsa"));
								conexaoecucomp.set_label(elementFilho.getAttribute("label"));
																
								Globals.componente.aConexaoEcuComp(conexaoecucomp);
							}
						
							if(nodefilho.getNodeName().toString().equalsIgnoreCase(arNodesValidos[2])){
								ConexaoPwrComp conexaopwrcomp = new ConexaoPwrComp();
								conexaopwrcomp.set_pin(elementFilho.getAttribute("pin"));
								conexaopwrcomp.set_label(elementFilho.getAttribute("label"));
								conexaopwrcomp.set_color(elementFilho.getAttribute("color"));
								conexaopwrcomp.set_pinlabel(elementFilho.getAttribute("pin_label"));
							
								Globals.componente.aConexaoPwrComp(conexaopwrcomp);								
							}
						
							if(nodefilho.getNodeName().toString().equalsIgnoreCase(arNodesValidos[3])){
								ConexaoCompComp conexaocompcomp = new ConexaoCompComp();
								conexaocompcomp.set_pin(elementFilho.getAttribute("pin"));
								conexaocompcomp.set_other(elementFilho.getAttribute("other"));
								conexaocompcomp.set_pin2(elementFilho.getAttribute("pin2"));								
								
								//busca nome do pai_ other
								conexaocompcomp.set_other_name(RetornaNomePai(elementFilho.getAttribute("other"),
																		  	elementFilho.getAttribute("pin2")));
								
								if(conexaocompcomp.get_pin2()!=null){
									conexaocompcomp.set_other_pin_name("()");
								}
								
								conexaocompcomp.set_label_obs(elementFilho.getAttribute("label"));
																								
								Globals.componente.aConexaoCompoComp(conexaocompcomp);								
							}
						
							if(nodefilho.getNodeName().toString().equalsIgnoreCase(arNodesValidos[4])){
								ConexaoConnCompls conexaoconncompls = new ConexaoConnCompls();
								conexaoconncompls.set_pin(elementFilho.getAttribute("pin"));
								conexaoconncompls.set_lsa(elementFilho.getAttribute("lsa"));
								conexaoconncompls.set_lsb(elementFilho.getAttribute("lsb"));
								conexaoconncompls.set_color(elementFilho.getAttribute("color"));
								conexaoconncompls.set_label(elementFilho.getAttribute("label"));
																
								Globals.componente.aConexaoConnCompls(conexaoconncompls);								
							}
						
						}
					}
				}
				// The loop ends at the first id match even when that element has no children, so
				// later elements with the same id are ignored.
				break;
			}
		}
	
	
	}
	
	/**
	 * Adds the reverse side of component links. Each conncompcomp anywhere in the document whose
	 * other equals the current id becomes an entry in the same list as the outgoing links. Its
	 * other is set to the enclosing component's id and its pin2 is taken from the link. Its
	 * other_name is the enclosing component's name plus the name of the pin the link starts from.
	 */
	private void montarComponenteBaseArquivo(){
	//chave: PAI / other
	//lista_de_other_pin2 -> pino e label de outros componentes
		String sufixoPino = "()";
		// lista de conexões entre componentes da base do arquivo XML.
		NodeList nodeList = Globals.docXML.getElementsByTagName("conncompcomp");
	  
		// Percorre todos os itens do tipo em questão
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elemento = (Element) nodeList.item(i);
			// conexões de outros componentes que apontam para o componente atual
			if(elemento.getAttribute("other").equals(Globals.componente.get_id())){
			
				Node nodePai = elemento.getParentNode();																	
				Element elementoPai = (Element) nodePai;	

				ConexaoCompComp conexaocompcomp = new ConexaoCompComp();

				// The suffix is reset for each link so a pin name found for an earlier link never
				// carries into one whose pin has no match. For example, a parent Relay with a pin
				// named 30 gives Relay(30), and no match gives Relay().
				sufixoPino = "()";
				NodeList nodeListMenor = elementoPai.getElementsByTagName("pin");
				for (int j = 0; j < nodeListMenor.getLength(); j++) {
					Element elemento2 = (Element) nodeListMenor.item(j);
					if (elemento2.getAttribute("id").equals(elemento.getAttribute("pin"))) {
						sufixoPino = "(" + elemento2.getAttribute("name") + ")";
						break;
					}
				}

				// formatação do nome do pai
				conexaocompcomp.set_other_name(elementoPai.getAttribute("name")+sufixoPino.toString());
				conexaocompcomp.set_pin2(elemento.getAttribute("pin2")); // pino do componente filho;

				conexaocompcomp.set_other(elementoPai.getAttribute("id")); // id do pai que está no arquivo	
					
				Globals.componente.aConexaoCompoComp(conexaocompcomp);											
				
			}									
		}	
	
	
	}
	
	/**
	 * Finds the first component whose id equals attributeOther and returns its name with, in
	 * parentheses, the name of its first pin whose id equals attributepin2, for example Sensor(A).
	 * It returns the bare name when no pin matches and null when no component matches.
	 */
	private String RetornaNomePai(String attributeOther, String attributepin2) {
		
		String nomePai = null;
		Element elemento = null;
		// NodeList
		NodeList nodeList = Globals.docXML.getElementsByTagName("component");

		// Percorre todos os itens do tipo em questão
		for (int i = 0; i < nodeList.getLength(); i++) {
			elemento = (Element) nodeList.item(i);

			if (elemento.getAttribute("id").equals(attributeOther)) {
				nomePai =  elemento.getAttribute("name");
				break;
			}
		}
		
		// Without a match, elemento still holds the last component scanned rather than the wanted
		// one, so the pin lookup must be skipped.
		if (nomePai != null){
			NodeList nodeListMenor = elemento.getElementsByTagName("pin");
			for (int j = 0; j < nodeListMenor.getLength(); j++) {
				Element elemento2 = (Element) nodeListMenor.item(j);
				if (elemento2.getAttribute("id").equals(attributepin2.toString())) {
					nomePai =  nomePai + "("+ elemento2.getAttribute("name") +")";
					return nomePai;	
				}			
			}
		
		}
		
		return nomePai;		
	}
	

	/**
	 * Returns true as soon as any array entry occurs inside the given name; this is containment,
	 * not equality.
	 */
	private boolean stringContinaNoArray(String sComponente, String[] arVetorSring) {
		boolean resultado = false; 
		
		for(int i=0; i< arVetorSring.length; i++){
			if(sComponente.contains(arVetorSring[i])){
				resultado = true;
				break;
			}		
		}
		
		return resultado;
	}
	
}
