/*
 * Shows a searchable list of the components found in an encrypted XML data file, plus a fixed ECU
 * row, and opens the chosen entry in WebViewApresenta. onCreate takes the directory and file names
 * from the launching intent, decrypts and parses the file into Globals.docXML, and builds one row
 * per component element from its name and id. A row click resets Globals.componente, builds it
 * with MontaComponente or MontaECU, and starts the viewer for a result. onActivityResult uses that
 * result to open the previous row, the next row or a searched-for row through the same click
 * listener.
 */
package br.com.bradedex.manualtec;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import br.com.bradedex.manualtec.classes.Componente;
import br.com.bradedex.manualtec.funcoes.Const;
import br.com.bradedex.manualtec.funcoes.Crypt;
import br.com.bradedex.manualtec.funcoes.Globals;
import br.com.bradedex.manualtec.funcoes.XMLDOMParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListaSensores extends Activity implements SearchView.OnQueryTextListener{
	
	private ListView lvieOpcoes;
	private SearchView mSearchView;
	private String sDirEDAT = null;
	private String sFileEDAT = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//Suporte a actionbar e customização
		ActionBar actionbar = getActionBar();
				// Enables the up arrow, which onOptionsItemSelected maps to a back press.
				actionbar.setDisplayHomeAsUpEnabled(true);            
        setTitle("");
        
		setContentView(R.layout.lista);		
		
		// Campo de pesquisa; o "teclado virtual" fica sempre oculto
		mSearchView = (SearchView) findViewById(R.id.search_view);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//Pega o Extra do Intent
		Intent intent = this.getIntent();        
		if(intent != null) {
		    Bundle params = intent.getExtras();
		    if(params != null) {
		    	// Either extra may be absent; the list is loaded only when both names are present,
		    	// and otherwise stays empty.
		    	sDirEDAT = params.getString("dir_edat");
		    	sFileEDAT = params.getString("file_edat");
		    }
		}
		
        //Cria o nosso ListView 
		lvieOpcoes = (ListView)findViewById(R.id.compListView);
        
		//Adiciona um Listener para os eventos de click
        lvieOpcoes.setOnItemClickListener(onClickItem);
        
        // Single choice mode keeps a checked position, which onActivityResult uses to find the
        // previous or next row.
        lvieOpcoes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // Turns on the list's text filtering, which onQueryTextChange drives through
        // setFilterText.
        lvieOpcoes.setTextFilterEnabled(true);
        
        //Cria a caixa de pesquisa
        setupSearchView();
        
        //Define os campos de acordo com a linha.xml
        String[] vetor_dados = { "rowname", "rowid" };
        // Pairs with vetor_dados by position: rowname goes to labeName and rowid to labeID, the
        // two views the click listener reads back.
        int[] obj_destino = { R.id.labeName, R.id.labeID };
        //estancia a lista e o objeto que tera a lista
      	List<HashMap<String, String>> lista_hahsmap = new ArrayList<HashMap<String, String>>(); 
      	
      	if(sDirEDAT != null && sFileEDAT != null){
      		Log.i("Abrir", sDirEDAT.toString() + "/" + sFileEDAT.toString());
          	// Abre o BANCO DE DADOS
    		XMLDOMParser xmldomParser = new XMLDOMParser();
    		FileInputStream fin = null;
    		try {
    			// getDir returns this app-private directory, creating it if needed; the data file
    			// is opened inside it.
    			File dirEDAT = getDir(sDirEDAT, 0);				
    			System.out.println(dirEDAT.getCanonicalPath());
    								
    			//Referência ao arquivo edat dentro do diretório
    			fin = new FileInputStream(new File(dirEDAT,sFileEDAT));
    				// The file stream is decrypted into a new stream before parsing, and the
    				// parsed document is kept in Globals.docXML rather than a local.
    				InputStream xml = Crypt.Decrypt(fin);	//  Descriptografa		
    				Globals.docXML = xmldomParser.getDocument(xml);
    				NodeList nodeList = Globals.docXML.getElementsByTagName("component");
    		         
    				// getElementsByTagName returns component elements at any depth, in document
    				// order. A missing name or id attribute yields an empty string.
    				for (int i = 0; i < nodeList.getLength(); i++) {
    					Element e = (Element) nodeList.item(i);			
    					String sName = e.getAttribute("name");
    					String sID = e.getAttribute("id");
    					
    					//Constroi a arrayList do listview
    					HashMap<String, String> map_item = new HashMap<String, String>(); 
    					map_item.put("rowname", sName);
    					map_item.put("rowid", sID); 
    					lista_hahsmap.add(map_item);
    					
    					Log.i("Componentes", sName.toString());
    				}
    				
    				//Insere o botão da ECU fixa na lista
    				String sName = "ECU";
    				HashMap<String, String> map_item = new HashMap<String, String>(); 
					map_item.put("rowname", sName);
					map_item.put("rowid", getResources().getString(R.string.str000)); 
					lista_hahsmap.add(map_item);
					
    				Log.i("Componentes", sName.toString());	    			
					
			        //Adapter para montar a lista
			        SimpleAdapter adaptador = new SimpleAdapter
			            (
			              getBaseContext(),
			              lista_hahsmap, 
			              R.layout.linha, 
			              vetor_dados, 
			              obj_destino
			            );
			        
			        //Define o Adapter
			        lvieOpcoes.setAdapter(adaptador);
				} catch (Exception e) {
					// Any failure while opening, decrypting or parsing is only logged. The adapter
					// is then never set, so the list shows no rows.
					e.printStackTrace();			
					Log.e("*Erro*", String.valueOf(e.getMessage()));   			
				} finally {
					// Closes the file stream whether or not loading succeeded.
					if (fin != null) {
						try {
							fin.close();
						} catch (IOException eClose) {
							eClose.printStackTrace();
						}
					}
				}
      	}
      	
      	
	}
	
	//Listener de click na lista
	private AdapterView.OnItemClickListener onClickItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int i, long id) {
			// Globals.componente is created on first use and reset on later clicks, so each click
			// starts from an empty component before it is built.
			if (Globals.componente == null){
				Globals.componente = new Componente();
				if(Globals.bDesenv){Log.i("app", "Globals.componente = new Componente();");}
			}else{
				Globals.componente.resetComponente();
			}			
			
			boolean isECU = false;			
						
			TextView labelName = (TextView)v.findViewById(R.id.labeName);
			// Name and id are read back from the row's TextViews, which is why onActivityResult
			// can pass a freshly built row view to performItemClick.
			String tempName = labelName.getText().toString();
			TextView labelID = (TextView)v.findViewById(R.id.labeID);
			String tempID = labelID.getText().toString();
			// Any row whose name text is exactly ECU takes the ECU path; every other row is built
			// from its name and id.
			if (!tempName.equals("ECU")){
				//Montar o Componente 
				new MontaComponente(tempName, tempID);		
			}else{
				//Montar a ECU
				new MontaECU();
				isECU = true;
			}							
			
			// is_ecu tells the viewer which kind was built. The request code
			// Const.REQUISICAO_WEBVIEW brings the viewer's result back to onActivityResult.
			Intent it = new Intent(ListaSensores.this.getBaseContext(), WebViewApresenta.class);
			Bundle parametros = new Bundle();					
			parametros.putBoolean("is_ecu", isECU);			
			it.putExtras(parametros);
        	startActivityForResult(it, Const.REQUISICAO_WEBVIEW);
        	// Clears the filter and the query text so the full list is shown when the user
        	// returns.
        	lvieOpcoes.clearTextFilter();
        	mSearchView.setQuery("", /* Submit? */ false);
        	mSearchView.clearFocus();
    	}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
			// The action bar's up arrow behaves like the back button.
			case android.R.id.home:
				this.onBackPressed();
				b = true;
				break;
			default:
				b = super.onOptionsItemSelected(item);
		}
		return b;
	}
	private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint(getString(R.string.pesquisar));
    }
	
	@Override
	public boolean onQueryTextChange(String newText) {
        // An empty query removes the filter; any other text filters the rows through the adapter's
        // filter.
        if (TextUtils.isEmpty(newText)) {
        	lvieOpcoes.clearTextFilter();
        } else {
        	lvieOpcoes.setFilterText(newText.toString());
        }
        return true;
    }
	
	/**
	 * Returning false leaves submit handling to the SearchView; filtering already happens on every
	 * text change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		//Não faz nada.
        return false;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		//Rodando para cima
		if (resultCode == Const.RETORNO_ANTERIOR){			
			// getCheckedItemPosition returns -1 when nothing is checked, so iCount becomes -2 and
			// nothing happens. With row 3 checked, row 2 is opened.
			int iCount = lvieOpcoes.getCheckedItemPosition()-1;			
			if (iCount >= 0){
				// getView builds a new row view for the listener to read its labels from.
				// performItemClick runs onClickItem and, in single choice mode, checks that row.
				lvieOpcoes.performItemClick(lvieOpcoes.getAdapter().getView(iCount, null ,null),iCount,lvieOpcoes.getAdapter().getItemId(iCount));
			}
			
		}
		//Rodando para baixo
		if (resultCode == Const.RETORNO_PROXIMO){			
			// With nothing checked, -1 + 1 gives 0, so the first row is opened. From the last row
			// there is no next row, and the call is skipped.
			int iCount = lvieOpcoes.getCheckedItemPosition()+1;			
			if (iCount < lvieOpcoes.getCount( )){
				lvieOpcoes.performItemClick(lvieOpcoes.getAdapter().getView(iCount, null ,null),iCount,lvieOpcoes.getAdapter().getItemId(iCount));
			}
			
		}
		//Seleciona o componente pela STRING_ID devolvida
		if (resultCode == Const.RETORNO_BUSCA){
			//Recebe a STRING_ID do componente solicitado
	        String strID = data.getStringExtra("RETORNO_STRING_ID").trim();
			//Procura o componente na lista cujo ID é igual a strID
			int iPos = 0;			
			System.out.println(lvieOpcoes.getCount( ));
			for (int iCount=0;iCount < lvieOpcoes.getCount( );iCount++){
				// Each item is the row's HashMap; strID is a component id, so it must equal
				// the rowid value.
				HashMap<?, ?> mapItem = (HashMap<?, ?>) lvieOpcoes.getItemAtPosition (iCount);
		
				// If no row matches, iPos stays 0 and the first row is checked and opened.
				if (strID.equals(mapItem.get("rowid"))){					
					iPos = iCount;
					break;
				}				
			}
			// iPos is either 0 or a matched index, so this test fails only when the list has no
			// rows.
			if (iPos < lvieOpcoes.getCount()){
				lvieOpcoes.setItemChecked(iPos, true);				
				lvieOpcoes.performItemClick(lvieOpcoes.getAdapter().getView(iPos, null ,null),iPos,lvieOpcoes.getAdapter().getItemId(iPos));			
			}			
			return ;
		}
	}
}
