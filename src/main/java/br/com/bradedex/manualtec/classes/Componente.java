/*
 * Holds one component's id, name and test table, plus five lists: pins and four kinds of
 * connection. Each list is reached through the same four calls: get by index, isEmpty, size and
 * append. WebViewApresenta reads only the component-to-component list, through Globals.componente,
 * to build its navigation entries. Lists only grow through the append calls until resetComponente
 * clears them.
 */
package br.com.bradedex.manualtec.classes;

import java.util.ArrayList;
import java.util.List;

public class Componente {

	/**
	 * _tabela_testes is not cleared by resetComponente, so it survives a reset until
	 * set_tabela_testes replaces it.
	 */
	private String _id, _name, _tabela_testes;
	
	/* Itens de array */
	private List<Pino> pinos = new ArrayList<Pino>();
	private List<ConexaoCompComp> conexoescompcomp = new ArrayList<ConexaoCompComp>();
	private List<ConexaoPwrComp> conexoespwrcomp = new ArrayList<ConexaoPwrComp>();		
	private List<ConexaoEcuComp> conexoesecucomp = new ArrayList<ConexaoEcuComp>();
	private List<ConexaoConnCompls> conexoesconncompls = new ArrayList<ConexaoConnCompls>();
	
	/**
	 * Does nothing when _id is null. So a component that got pins or connections without ever
	 * receiving an id keeps them after a reset.
	 */
	public void resetComponente(){
		if(_id != null){
			_id = _name = null;
			pinos.clear();
			conexoescompcomp.clear();
			conexoesecucomp.clear();
			conexoespwrcomp.clear();
			conexoesconncompls.clear();
		}
	}
	
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	/**
	 * Returns null for any index at or past the end. A negative index still reaches List.get and
	 * throws. The other get methods behave the same way.
	 */
	public Pino getPino(int iPosicao){
		Pino pino = null;
		if(iPosicao < pinos.size()){
			pino = pinos.get(iPosicao);
		}
		return pino;
	}
	public boolean isEmptyPino(){
		return pinos.isEmpty();
	}
	public int sizePino(){
		return pinos.size();
	}
	public void aPinos(Pino pino){
		pinos.add(pino);			
	}
	/**
	 * WebViewApresenta loops from 0 to sizeConexaoCompCom minus one, so this null branch never
	 * fires there.
	 */
	public ConexaoCompComp getConexaoCompComp(int iPosicao){
		ConexaoCompComp conexao = null;
		if(iPosicao < conexoescompcomp.size()){
			conexao = conexoescompcomp.get(iPosicao);
		}
		return conexao;
	}
	public boolean isEmptyConexaoCompComp(){
		return conexoescompcomp.isEmpty();
	}
	public int sizeConexaoCompCom(){
		return conexoescompcomp.size();
	}
	public void aConexaoCompoComp(ConexaoCompComp conexaocompcomp){
		conexoescompcomp.add(conexaocompcomp);			
	}

	public ConexaoPwrComp getConexaoPwrComp(int iPosicao){
		ConexaoPwrComp conexao = null;
		if(iPosicao < conexoespwrcomp.size()){
			conexao = conexoespwrcomp.get(iPosicao);
		}
		return conexao;
	}
	public boolean isEmptyConexaoPwrComp(){
		return conexoespwrcomp.isEmpty();
	}
	public int sizeConexaoPwrComp(){
		return conexoespwrcomp.size();
	}
	public void aConexaoPwrComp(ConexaoPwrComp conexaopwrcomp){
		conexoespwrcomp.add(conexaopwrcomp);			
	}

	public ConexaoEcuComp getConexaoEcuComp(int iPosicao){
		ConexaoEcuComp conexao = null;
		if(iPosicao < conexoesecucomp.size()){
			conexao = conexoesecucomp.get(iPosicao);
		}
		return conexao;
	}
	public boolean isEmptyConexaoEcuComp(){
		return conexoesecucomp.isEmpty();
	}
	public int sizeConexaoEcuComp(){
		return conexoesecucomp.size();
	}	
	public void aConexaoEcuComp(ConexaoEcuComp conexaoecucomp){
		conexoesecucomp.add(conexaoecucomp);			
	}
	
	/**
	 * Test table text kept apart from the lists. It is left alone by resetComponente.
	 */
	public String get_tabela_testes() {
		return _tabela_testes;
	}
	public void set_tabela_testes(String _tabela_testes) {
		this._tabela_testes = _tabela_testes;
	}
	
	public ConexaoConnCompls getConexaoConnCompls(int iPosicao){
		ConexaoConnCompls conexao = null;
		if(iPosicao < conexoesconncompls.size()){
			conexao = conexoesconncompls.get(iPosicao);
		}
		return conexao;
	}
	public boolean isEmptyConexaoConnCompls(){
		return conexoesconncompls.isEmpty();
	}
	public int sizeConexaoConnCompls(){
		return conexoesconncompls.size();
	}
	public void aConexaoConnCompls(ConexaoConnCompls conexaoconncompls){
		conexoesconncompls.add(conexaoconncompls);			
	}
}
