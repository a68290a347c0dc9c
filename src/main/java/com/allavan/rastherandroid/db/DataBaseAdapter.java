/*
 * Wraps the app's four SQLite databases: the catalogue of vehicle applications ("CR"), the
 * localized message tables, the history/favorites store and the diagnostic reports store. Each
 * database has one DataBaseHelper and one open SQLiteDatabase, kept at the same DB_INDEX_* slot of
 * two parallel arrays; open(index) must run for a slot before any method that uses db[index].
 * Generic lookups choose a database from a table's position in TABLES_INDEXES. Report methods
 * write a parent row in reports_t, child rows tagged with its id, and then stamp the parent's
 * alteration time. Schema strings create the history, favorites and report tables, and ALTER
 * strings add later columns to older files.
 */
package com.allavan.rastherandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.allavan.rastherandroid.choice.HistoryActivity;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.model.CodigoDefeito;
import com.allavan.rastherandroid.model.Grafico;
import com.allavan.rastherandroid.model.IdentificacaoECU;
import com.allavan.rastherandroid.model.InspecaoVisual;
import com.allavan.rastherandroid.model.Leitura;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.model.UnderTest;
import com.allavan.rastherandroid.model.UnderVehicleType;
import com.allavan.rastherandroid.utils.DiagnosticSingleton;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.SelectOrderBy;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Classe de ajuda ao DB.
 * Esta classe abre e controla todos os DBs do app.
 * Abaixo separando por secoes estao todos os indices, constantes de nome de tabelas e nome de colunas ao DB.
 */
public class DataBaseAdapter {
	
	// variaveis estaticas para cada banco de dados
	public static final int DB_INDEX_CR = 0;
	/**
	 * The DB_INDEX_* values are slots in both the db and dbHelper arrays, which the constructor
	 * sizes to 4, so each must stay in the range 0..3 and name a different slot.
	 */
	public static final int DB_INDEX_MSG = 1;
	public static final int DB_INDEX_HIST_FAV = 2;
	public static final int DB_INDEX_REPORTS = 3;
	
	// chave do campo _id das tabelas de historico e favoritos
	private static final String KEY_ID = "_id";
	
	/*
	 * Secao dos campos relacionados as tabelas - CR
	 */
	// indices das tabelas dentro do DB - CR
	public static final int INDEX_APLICACAO_TABLE                  	= 0;
	/**
	 * CR table indices are positions in TABLES_INDEXES. getEntries treats any position up to
	 * INDEX_CR_MAX (14) as a CR table, so a table added here must also go at the matching array
	 * position, and INDEX_CR_MAX must be moved with it.
	 */
	public static final int INDEX_APLICACAO_CONECTOR_TABLE 			= 1;
	public static final int INDEX_CONECTOR_TABLE                    = 2;
	public static final int INDEX_IDIOMA_TABLE                      = 3;
	public static final int INDEX_MONTADORAS_TABLE                 	= 4;
	public static final int INDEX_MOTORIZACAO_TABLE                 = 5;
	public static final int INDEX_PAIS_TABLE                    	= 6;
	public static final int INDEX_PAIS_APLICACAO_TABLE 				= 7;
	public static final int INDEX_PLATAFORMA_TABLE                  = 8;
	public static final int INDEX_PLATAFORMA_APLICACAO_TABLE        = 9;
	public static final int INDEX_SISTEMA_TABLE              	 	= 10;
	public static final int INDEX_TIPO_SISTEMA_TABLE                = 11;
	public static final int INDEX_VEICULOS_TABLE     				= 12;
	public static final int INDEX_VERSAO_TABLE    					= 13;
	public static final int INDEX_VERSAO_APLICACAO_TABLE			= 14;
	
	// marcador de tabelas para a conexao do DB CR
	public static final int INDEX_CR_MAX							= 14;
	
	// nomes das tabelas
	public static final String APLICACAO_TABLE                  	= "APLICACAO";
	public static final String APLICACAO_CONECTOR_TABLE 			= "APLICACAO_CONECTOR";
	public static final String CONECTOR_TABLE                    	= "CONECTOR";
	public static final String IDIOMA_TABLE                      	= "IDIOMA";
	public static final String MONTADORAS_TABLE                 	= "MONTADORA";
	public static final String MOTORIZACAO_TABLE                 	= "MOTORIZACAO";
	public static final String PAIS_TABLE                    		= "PAIS";
	public static final String PAIS_APLICACAO_TABLE 				= "PAIS_APLICACAO";
	public static final String PLATAFORMA_TABLE                  	= "PLATAFORMA";
	public static final String PLATAFORMA_APLICACAO_TABLE         	= "PLATAFORMA_APLICACAO";
	public static final String SISTEMA_TABLE              	 		= "SISTEMA";
	public static final String TIPO_SISTEMA_TABLE                	= "TIPOSISTEMA";
	public static final String VEICULOS_TABLE     					= "VEICULO";
	public static final String VERSAO_TABLE    						= "VERSAO";
	public static final String VERSAO_APLICACAO_TABLE				= "VERSAO_APLICACAO";
	
	// campos da tabela APLICACAO
	public static final String APLICACAO_APLID						= "APLID";
	public static final String APLICACAO_VEIID						= "VEIID";
	public static final String APLICACAO_MONID						= "MONID";
	public static final String APLICACAO_MOTID						= "MOTID";
	public static final String APLICACAO_TPSID						= "TPSID";
	public static final String APLICACAO_SISID						= "SISID";
	public static final String APLICACAO_APLREP						= "APLREP";
	public static final String APLICACAO_APLPOSCONECTOR				= "APLPOSCONECTOR";
	public static final String APLICACAO_APLMODULO					= "APLMODULO";
	public static final String APLICACAO_APLMANOPERACAO				= "APLMANOPERACAO";
	public static final String APLICACAO_APLANOINICIAL				= "APLANOINICIAL";
	public static final String APLICACAO_APLANOFINAL				= "APLANOFINAL";
	
	// campos da tabela APLICACAO_CONECTOR
	public static final String APLICACAO_CONECTOR_APLID				= "APLID";
	public static final String APLICACAO_CONECTOR_CONID				= "CONID";
	public static final String APLICACAO_CONECTOR_APLCONPINOX		= "APLCONPINOX";
	public static final String APLICACAO_CONECTOR_APLCONPINOY		= "APLCONPINOY";
	public static final String APLICACAO_CONECTOR_IMGAPLCONV		= "IMGAPLCONV";
	public static final String APLICACAO_CONECTOR_IMGAPLCONJ		= "IMGAPLCONJ";
	
	// campos da tabela CONECTOR
	public static final String CONECTOR_CONID						= "CONID";
	public static final String CONECTOR_CONNOME						= "CONNOME";
	
	// campos tabela FUNCAOMODULO
	public static final String FUNCAO_MODULO_TABLE					= "FUNCAOMODULO";
	public static final String FUNCAO_MODULO_FNMID					= "FNMID";
	public static final String FUNCAO_MODULO_MODID					= "MODID";
	public static final String FUNCAO_MODULO_TFMID					= "TFMID";
	public static final String FUNCAO_MODULO_FNMMSG					= "FNMMSG";
	
	// campos tabela TIPOFUNCAOMODULO
	public static final String TIPO_FUNCAO_MODULO_TABLE				= "TIPOFUNCAOMODULO";
	public static final String TIPO_FUNCAO_MODULO_TFMID				= "TFMID";
	public static final String TIPO_FUNCAO_MODULO_TFMMSG			= "TFMMSG";	
	public static final String TIPO_FUNCAO_MODULO_TFMNAME			= "TFMNAME";

	// campos tabela IDIOMA
	public static final String IDIOMA_IDIID							= "IDIID";
	public static final String IDIOMA_IDINOME						= "IDINOME";
	public static final String IDIOMA_IDISIGLA						= "IDISIGLA";
	
	// campos tabela MOTORIZACAO
	public static final String MOTORIZACAO_MOTID					= "MOTID";
	public static final String MOTORIZACAO_MOTNOME					= "MOTNOME";
	public static final String MOTORIZACAO_MOTSPA					= "MOTSPA";
	public static final String MOTORIZACAO_MOTENG					= "MOTENG";
	
	// campos tabela UNDERCAR
	public static final String UNDERCAR_TABLE						= "UNDERCAR";
	public static final String UNDERCAR_UNDMSG						= "UNDMSG";
	public static final String UNDERCAR_UNDCHECK					= "UNDCHECK";
	
	// campos tabela UNDERCAR_FUNCAO
	public static final String UNDERCAR_FUNCAO_TABLE				= "UNDERCAR_FUNCAO";
	public static final String UNDERCAR_FUNCAO_UNDMSG		  		= "UNDMSG";
	public static final String UNDERCAR_FUNCAO_UNFMSG		  		= "UNFMSG";
	
	// campos tabela MONTADORA
	public static final String MONTADORAS_MONID						= "MONID";
	public static final String MONTADORAS_MONNOME					= "MONNOME";
	public static final String MONTADORAS_MONSPA					= "MONSPA";
	public static final String MONTADORAS_MONENG					= "MONENG";
	
	// campos tabela PLATAFORMA
	public static final String PLATAFORMA_PLAID						= "PLAID";
	public static final String PLATAFORMA_PLANOME					= "PLANOME";
	
	// campos tabela PLATAFORMA_APLICACAO
	public static final String PLATAFORMA_APLICACAO_APLID			= "APLID";
	public static final String PLATAFORMA_APLICACAO_PLAID			= "PLAID";
	
	// campos tabela PAIS_APLICACAO
	public static final String PAIS_APLICACAO_PAIID					= "PAIID";
	public static final String PAIS_APLICACAO_APLID					= "APLID";
	
	// campos tabela PAIS
	public static final String PAIS_PAIID							= "PAIID";
	public static final String PAIS_PAINOME							= "PAINOME";
	public static final String PAIS_PAISIGLA						= "PAISIGLA";
	public static final String PAIS_PAISPA							= "PAISPA";
	public static final String PAIS_PAIENG							= "PAIENG";
	
	// campos tabela VERSAO_APLICACAO
	public static final String VERSAO_APLICACAO_VERID				= "VERID";
	public static final String VERSAO_APLICACAO_APLID				= "APLID";
	public static final String VERSAO_APLICACAO_VAMODULO			= "VAMODULO";
	
	// campos tabela VERSAO
	public static final String VERSAO_VERID							= "VERID";
	
	// campos da tabela VEICULO
	public static final String VEICULO_VEIID 						= "VEIID";
	public static final String VEICULO_VEINOME 						= "VEINOME";
	public static final String VEICULO_VEISPA 						= "VEISPA";
	public static final String VEICULO_VEIENG						= "VEIENG";
	
	// campos da tabela SISTEMA
	public static final String SISTEMA_SISID 						= "SISID";
	public static final String SISTEMA_SISNOME 						= "SISNOME";
	public static final String SISTEMA_SISSPA 						= "SISSPA";
	public static final String SISTEMA_SISENG						= "SISENG";
	
	// campos da tabela TIPO_SISTEMA
	public static final String TIPO_SISTEMA_TPSID 					= "TPSID";
	public static final String TIPO_SISTEMA_TPSNOME 				= "TPSNOME";
	public static final String TIPO_SISTEMA_TPSSPA 					= "TPSSPA";
	public static final String TIPO_SISTEMA_TPSENG					= "TPSENG";
	
	/*
	 * Secao dos campos relacionados as tabelas - Mensagens
	 */
	
	// indices das tabelas dentro do DB - Mensagens
	public static final int INDEX_CONDDTC_TABLE						= INDEX_CR_MAX + 1;
	/**
	 * Message table indices continue after the CR block (15..21). INDEX_MSG_MAX marks the last
	 * one, and getEntries sends positions 15..21 to the message database.
	 */
	public static final int INDEX_DTC_TABLE							= INDEX_CR_MAX + 2;
	public static final int INDEX_INFO_TABLE						= INDEX_CR_MAX + 3;
	public static final int INDEX_MENU_TABLE						= INDEX_CR_MAX + 4;
	public static final int INDEX_STATE_TABLE						= INDEX_CR_MAX + 5;
	public static final int INDEX_UNIT_TABLE						= INDEX_CR_MAX + 6;
	public static final int INDEX_VALUE_TABLE						= INDEX_CR_MAX + 7;
	
	// marcador de tabelas de mensagens para a consulta no DB
	public static final int INDEX_MSG_MAX							= INDEX_CR_MAX + 7;

	// nomes tabelas de mensagens
	public static final String CONDDTC_TABLE						= "CONDDTC_TAB";
	public static final String DTC_TABLE							= "DTC_TAB";
	public static final String INFO_TABLE							= "INFO_TAB";
	public static final String MENU_TABLE							= "MENU_TAB";
	public static final String STATE_TABLE							= "STATE_TAB";
	public static final String UNIT_TABLE							= "UNIT_TAB";
	public static final String VALUE_TABLE							= "VALUE_TAB";
	
	// campos tabela CONDDTC
	public static final String CONDDTC_IDX							= "CONDDTC_IDX";
	public static final String CONDDTC_EN_SHORT						= "CONDDTC_EN_SHORT";
	public static final String CONDDTC_PT_SHORT						= "CONDDTC_PT_SHORT";
	public static final String CONDDTC_ES_SHORT						= "CONDDTC_ES_SHORT";
	public static final String CONDDTC_EN_MED						= "CONDDTC_EN_MED";
	public static final String CONDDTC_PT_MED						= "CONDDTC_PT_MED";
	public static final String CONDDTC_ES_MED						= "CONDDTC_ES_MED";
	public static final String CONDDTC_EN_LONG						= "CONDDTC_EN_LONG";
	public static final String CONDDTC_PT_LONG						= "CONDDTC_PT_LONG";
	public static final String CONDDTC_ES_LONG						= "CONDDTC_ES_LONG";

	// campos tabela DTC_TABLE
	public static final String DTC_IDX								= "DTC_IDX";
	public static final String DTC_EN_SHORT							= "DTC_EN_SHORT";
	public static final String DTC_PT_SHORT							= "DTC_PT_SHORT";
	public static final String DTC_ES_SHORT							= "DTC_ES_SHORT";
	public static final String DTC_EN_MED							= "DTC_EN_MED";
	public static final String DTC_PT_MED							= "DTC_PT_MED";
	public static final String DTC_ES_MED							= "DTC_ES_MED";
	public static final String DTC_EN_LONG							= "DTC_EN_LONG";
	public static final String DTC_PT_LONG							= "DTC_PT_LONG";
	public static final String DTC_ES_LONG							= "DTC_ES_LONG";

	// campos tabela INFO_TABLE
	public static final String INFO_IDX								= "INFO_IDX";
	public static final String INFO_EN_SHORT						= "INFO_EN_SHORT";
	public static final String INFO_PT_SHORT						= "INFO_PT_SHORT";
	public static final String INFO_ES_SHORT						= "INFO_ES_SHORT";
	public static final String INFO_EN_MED							= "INFO_EN_MED";
	public static final String INFO_PT_MED							= "INFO_PT_MED";
	public static final String INFO_ES_MED							= "INFO_ES_MED";
	public static final String INFO_EN_LONG							= "INFO_EN_LONG";
	public static final String INFO_PT_LONG							= "INFO_PT_LONG";
	public static final String INFO_ES_LONG							= "INFO_ES_LONG";

	// campos tabela MENU_TABLE
	public static final String MENU_IDX								= "MENU_IDX";
	public static final String MENU_EN_SHORT						= "MENU_EN_SHORT";
	public static final String MENU_PT_SHORT						= "MENU_PT_SHORT";
	public static final String MENU_ES_SHORT						= "MENU_ES_SHORT";
	public static final String MENU_EN_MED							= "MENU_EN_MED";
	public static final String MENU_PT_MED							= "MENU_PT_MED";
	public static final String MENU_ES_MED							= "MENU_ES_MED";
	public static final String MENU_EN_LONG							= "MENU_EN_LONG";
	public static final String MENU_PT_LONG							= "MENU_PT_LONG";
	public static final String MENU_ES_LONG							= "MENU_ES_LONG";	
	
	// campos tabela STATE_TABLE
	public static final String STATE_IDX							= "STATE_IDX";
	public static final String STATE_EN_SHORT						= "STATE_EN_SHORT";
	public static final String STATE_PT_SHORT						= "STATE_PT_SHORT";
	public static final String STATE_ES_SHORT						= "STATE_ES_SHORT";
	public static final String STATE_EN_MED							= "STATE_EN_MED";
	public static final String STATE_PT_MED							= "STATE_PT_MED";
	public static final String STATE_ES_MED							= "STATE_ES_MED";
	public static final String STATE_EN_LONG						= "STATE_EN_LONG";
	public static final String STATE_PT_LONG						= "STATE_PT_LONG";
	public static final String STATE_ES_LONG						= "STATE_ES_LONG";	

	// campos tabela UNIT_TABLE
	public static final String UNIT_IDX								= "UNIT_IDX";
	public static final String UNIT_EN_SHORT						= "UNIT_EN_SHORT";
	public static final String UNIT_PT_SHORT						= "UNIT_PT_SHORT";
	public static final String UNIT_ES_SHORT						= "UNIT_ES_SHORT";
	public static final String UNIT_EN_MED							= "UNIT_EN_MED";
	public static final String UNIT_PT_MED							= "UNIT_PT_MED";
	public static final String UNIT_ES_MED							= "UNIT_ES_MED";
	public static final String UNIT_EN_LONG							= "UNIT_EN_LONG";
	public static final String UNIT_PT_LONG							= "UNIT_PT_LONG";
	public static final String UNIT_ES_LONG							= "UNIT_ES_LONG";	
	
	// campos tabela VALUE_TABLE
	public static final String VALUE_IDX							= "VALUE_IDX";
	public static final String VALUE_EN_SHORT						= "VALUE_EN_SHORT";
	public static final String VALUE_PT_SHORT						= "VALUE_PT_SHORT";
	public static final String VALUE_ES_SHORT						= "VALUE_ES_SHORT";
	public static final String VALUE_EN_MED							= "VALUE_EN_MED";
	public static final String VALUE_PT_MED							= "VALUE_PT_MED";
	public static final String VALUE_ES_MED							= "VALUE_ES_MED";
	public static final String VALUE_EN_LONG						= "VALUE_EN_LONG";
	public static final String VALUE_PT_LONG						= "VALUE_PT_LONG";
	public static final String VALUE_ES_LONG						= "VALUE_ES_LONG";	
	
	/*
	 * Secao dos campos relacionados ao Historico
	 */
	/****** Historico Aplicacoes ****/
	public static final String HISTORY_TABLE                  	= "history_t";

	/**
	 * History column names. HISTORY_CREATE declares every one as varchar(255), and insertInHistory
	 * fills them from item strings, so IDs, flags and pin coordinates are all stored and read back
	 * as text.
	 */
	public static final String HISTORY_AUTOMAKER_ID				= "HISTORY_AUTOMAKER_ID";
	public static final String HISTORY_AUTOMAKER_NAME			= "HISTORY_AUTOMAKER_NAME";
	public static final String HISTORY_AUTOMAKER_IMG_PATH		= "HISTORY_AUTOMAKER_IMG_PATH";
	
	/**
	 * The motorcycle flag, like the other *_FLAG and IS_D0 columns, is plain text. Whatever string
	 * the item holds under its key is stored unchanged, with no boolean conversion.
	 */
	public static final String HISTORY_IS_MOTORCYCLE_FLAG		= "HISTORY_IS_MOTORCYCLE_FLAG";
	
	public static final String HISTORY_VEHICLE_ID				= "HISTORY_VEHICLE_ID";
	public static final String HISTORY_VEHICLE_NAME				= "HISTORY_VEHICLE_NAME";
	
	public static final String HISTORY_HAS_ENGINE_FLAG			= "HISTORY_HAS_ENGINE_FLAG";
	
	public static final String HISTORY_ENGINE_ID				= "HISTORY_ENGINE_ID";
	public static final String HISTORY_ENGINE_NAME				= "HISTORY_ENGINE_NAME";
	
	public static final String HISTORY_SYSTEM_TYPE_ID			= "HISTORY_SYSTEM_TYPE_ID";
	public static final String HISTORY_SYSTEM_TYPE_NAME			= "HISTORY_SYSTEM_TYPE_NAME";
	public static final String HISTORY_SYSTEM_TYPE_IMG_PATH		= "HISTORY_SYSTEM_TYPE_IMG_PATH";
	
	public static final String HISTORY_SYSTEM_TYPE_FLAG		    = "HISTORY_SYSTEM_TYPE_FLAG";
	
	public static final String HISTORY_SYSTEM_ID				= "HISTORY_SYSTEM_ID";
	public static final String HISTORY_SYSTEM_NAME				= "HISTORY_SYSTEM_NAME";
	
	public static final String HISTORY_CONNECTOR_ID				= "HISTORY_CONNECTOR_ID";
	public static final String HISTORY_CONNECTOR_NAME			= "HISTORY_CONNECTOR_NAME";
	public static final String HISTORY_CONNECTOR_POS			= "HISTORY_CONNECTOR_POS";
	public static final String HISTORY_PIN_X					= "HISTORY_PIN_X";
	public static final String HISTORY_PIN_Y					= "HISTORY_PIN_Y";
	
	/**
	 * HISTORY_MODULE_XML and HISTORY_APLREP come after the connector columns in the insert/select
	 * arrays. insertInHistory pairs each array position with HistoryActivity.ITEM_KEYS, so that
	 * key order must match the arrays below.
	 */
	public static final String HISTORY_MODULE_XML				= "HISTORY_MODULE_XML";
	public static final String HISTORY_APLID					= "HISTORY_APLID";
	public static final String HISTORY_IS_D0					= "HISTORY_IS_D0";
	public static final String HISTORY_APLREP					= "HISTORY_APLREP";
	
	// Create table statement
    private static final String HISTORY_CREATE =
        "create table " + HISTORY_TABLE + " ("
        + "_id integer primary key autoincrement, "
        
        + HISTORY_AUTOMAKER_ID + " varchar(255), "
        + HISTORY_AUTOMAKER_NAME + " varchar(255), "
        + HISTORY_AUTOMAKER_IMG_PATH + " varchar(255), "
        
        + HISTORY_IS_MOTORCYCLE_FLAG + " varchar(255), " 
        
        + HISTORY_VEHICLE_ID + " varchar(255), " 
        + HISTORY_VEHICLE_NAME + " varchar(255), "
        
        + HISTORY_HAS_ENGINE_FLAG + " varchar(255), "
        + HISTORY_ENGINE_ID + " varchar(255), "
        + HISTORY_ENGINE_NAME + " varchar(255), "
        
        + HISTORY_SYSTEM_TYPE_ID + " varchar(255), "
        + HISTORY_SYSTEM_TYPE_NAME + " varchar(255), "
        + HISTORY_SYSTEM_TYPE_IMG_PATH + " varchar(255), "
        
        + HISTORY_SYSTEM_ID + " varchar(255), "
        + HISTORY_SYSTEM_NAME + " varchar(255), "
        
        + HISTORY_CONNECTOR_ID + " varchar(255), "
        + HISTORY_CONNECTOR_NAME + " varchar(255), "
        + HISTORY_CONNECTOR_POS + " varchar(255), "
        + HISTORY_PIN_X + " varchar(255), "
        + HISTORY_PIN_Y + " varchar(255), "
        
        + HISTORY_APLID + " varchar(255), "
        + HISTORY_SYSTEM_TYPE_FLAG + " varchar(255), "
        + HISTORY_MODULE_XML + " varchar(255), "
        + HISTORY_IS_D0 + " varchar(255), "
        + HISTORY_APLREP + " varchar(255)"
        + ");";
    
    // Update table statement
    private static final String HISTORY_UPDATE =
        "ALTER TABLE " + HISTORY_TABLE + " ADD COLUMN " + HISTORY_APLREP + " varchar(255);";
	
	/**** Historico Aplicacoes ****/
	
	/**** Favoritos Aplicacoes ****/
	public static final String FAVORITES_TABLE                  = "favorites_t";

	/**
	 * Favorites use the same 24 columns as history, with a FAVORITES_ prefix, and are created and
	 * filled the same way. A column added to one table needs a matching column, CREATE entry,
	 * ALTER and array entry in the other.
	 */
	public static final String FAVORITES_AUTOMAKER_ID			= "FAVORITES_AUTOMAKER_ID";
	public static final String FAVORITES_AUTOMAKER_NAME			= "FAVORITES_AUTOMAKER_NAME";
	public static final String FAVORITES_AUTOMAKER_IMG_PATH		= "FAVORITES_AUTOMAKER_IMG_PATH";
	
	public static final String FAVORITES_IS_MOTORCYCLE_FLAG		= "FAVORITES_IS_MOTORCYCLE_FLAG";
	
	public static final String FAVORITES_VEHICLE_ID				= "FAVORITES_VEHICLE_ID";
	public static final String FAVORITES_VEHICLE_NAME			= "FAVORITES_VEHICLE_NAME";
	
	public static final String FAVORITES_HAS_ENGINE_FLAG		= "FAVORITES_HAS_ENGINE_FLAG";
	
	public static final String FAVORITES_ENGINE_ID				= "FAVORITES_ENGINE_ID";
	public static final String FAVORITES_ENGINE_NAME			= "FAVORITES_ENGINE_NAME";
	
	public static final String FAVORITES_SYSTEM_TYPE_ID			= "FAVORITES_SYSTEM_TYPE_ID";
	public static final String FAVORITES_SYSTEM_TYPE_NAME		= "FAVORITES_SYSTEM_TYPE_NAME";
	public static final String FAVORITES_SYSTEM_TYPE_IMG_PATH	= "FAVORITES_SYSTEM_TYPE_IMG_PATH";
	
	public static final String FAVORITES_SYSTEM_TYPE_FLAG		= "FAVORITES_SYSTEM_TYPE_FLAG";
	
	public static final String FAVORITES_SYSTEM_ID				= "FAVORITES_SYSTEM_ID";
	public static final String FAVORITES_SYSTEM_NAME			= "FAVORITES_SYSTEM_NAME";
	
	public static final String FAVORITES_CONNECTOR_ID			= "FAVORITES_CONNECTOR_ID";
	public static final String FAVORITES_CONNECTOR_NAME			= "FAVORITES_CONNECTOR_NAME";
	public static final String FAVORITES_CONNECTOR_POS			= "FAVORITES_CONNECTOR_POS";
	public static final String FAVORITES_PIN_X					= "FAVORITES_PIN_X";
	public static final String FAVORITES_PIN_Y					= "FAVORITES_PIN_Y";
	
	public static final String FAVORITES_MODULE_XML				= "FAVORITES_MODULE_XML";
	public static final String FAVORITES_APLID					= "FAVORITES_APLID";
	public static final String FAVORITES_IS_D0					= "FAVORITES_IS_D0";
	public static final String FAVORITES_APLREP					= "FAVORITES_APLREP";
	
    // Create table statement
    private static final String FAVORITES_CREATE =
        "create table " + FAVORITES_TABLE + " ("
        + "_id integer primary key autoincrement, "
        
        + FAVORITES_AUTOMAKER_ID + " varchar(255), "
        + FAVORITES_AUTOMAKER_NAME + " varchar(255), "
        + FAVORITES_AUTOMAKER_IMG_PATH + " varchar(255), "
        
        + FAVORITES_IS_MOTORCYCLE_FLAG + " varchar(255), " 
        
        + FAVORITES_VEHICLE_ID + " varchar(255), " 
        + FAVORITES_VEHICLE_NAME + " varchar(255), "
        
        + FAVORITES_HAS_ENGINE_FLAG + " varchar(255), "
        + FAVORITES_ENGINE_ID + " varchar(255), "
        + FAVORITES_ENGINE_NAME + " varchar(255), "
        
        + FAVORITES_SYSTEM_TYPE_ID + " varchar(255), "
        + FAVORITES_SYSTEM_TYPE_NAME + " varchar(255), "
        + FAVORITES_SYSTEM_TYPE_IMG_PATH + " varchar(255), "
        
        + FAVORITES_SYSTEM_ID + " varchar(255), "
        + FAVORITES_SYSTEM_NAME + " varchar(255), "
        
        + FAVORITES_CONNECTOR_ID + " varchar(255), "
        + FAVORITES_CONNECTOR_NAME + " varchar(255), "
        + FAVORITES_CONNECTOR_POS + " varchar(255), "
        + FAVORITES_PIN_X + " varchar(255), "
        + FAVORITES_PIN_Y + " varchar(255), "

        + FAVORITES_APLID + " varchar(255), "
        + FAVORITES_SYSTEM_TYPE_FLAG + " varchar(255), "
        + FAVORITES_MODULE_XML + " varchar(255), "
        + FAVORITES_IS_D0 + " varchar(255), "
        + FAVORITES_APLREP + " varchar(255)"
        + ");";
    
    // Update table statement
    private static final String FAVORITES_UPDATE =
        "ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN " + FAVORITES_APLREP + " varchar(255);";

	/**** Favoritos Aplicacoes ****/

    /**
     * Secao de relacionadas ao DB para gerenciar os relatorios testados anteriormente.
     */
	
	public static final int INDEX_FAVORITES_TABLE                  	= 23;
	/**
	 * 22 and 23 are the positions of history_t and favorites_t in TABLES_INDEXES. Both are above
	 * INDEX_MSG_MAX (21), so getEntries sends queries on them to the history/favorites database.
	 */
	public static final int INDEX_HISTORY_TABLE                  	= 22;
	
	// nomes das tabelas na ordem dos indices, usado para escolher o DB de cada consulta
	public static final String[] TABLES_INDEXES = {
		/* 00 --> 14 */ APLICACAO_TABLE, APLICACAO_CONECTOR_TABLE, CONECTOR_TABLE, IDIOMA_TABLE, MONTADORAS_TABLE,
						MOTORIZACAO_TABLE, PAIS_TABLE, PAIS_APLICACAO_TABLE, PLATAFORMA_TABLE, PLATAFORMA_APLICACAO_TABLE,
						SISTEMA_TABLE, TIPO_SISTEMA_TABLE, VEICULOS_TABLE, VERSAO_TABLE, VERSAO_APLICACAO_TABLE,
		/* 15 --> 23 */ CONDDTC_TABLE, DTC_TABLE, INFO_TABLE, MENU_TABLE, STATE_TABLE, UNIT_TABLE, VALUE_TABLE,
						HISTORY_TABLE, FAVORITES_TABLE
	};
	
	/* --- tabela  reports_t --- */
	
	// nome da tabela
	public static final String REPORTS_TABLE = "reports_t";
	
	// campos tabela reports_t
	public static final String REPORTS_ID						=	"REPORTS_ID";
	/**
	 * reports_t is the parent table. REPORTS_ID is the autoincrement key that every child table
	 * (measures, trouble codes, graphics, ECU info, under tests, visual inspection) references
	 * with ON DELETE CASCADE.
	 */
	public static final String REPORTS_MONNOME					= 	"REPORTS_MONNOME";
	public static final String REPORTS_VEINOME					= 	"REPORTS_VEINOME";
	public static final String REPORTS_MOTNOME					= 	"REPORTS_MOTNOME";
	public static final String REPORTS_TIPONOME					= 	"REPORTS_TIPONOME";
	public static final String REPORTS_SISNOME					= 	"REPORTS_SISNOME";
	public static final String REPORTS_SISID					= 	"REPORTS_SISID";
	public static final String REPORTS_SISTIPOID				= 	"REPORTS_SISTIPOID";
	public static final String REPORTS_PLACA					= 	"REPORTS_PLACA";
	public static final String REPORTS_DATAHORACRIACAO			= 	"REPORTS_DATAHORACRIACAO";
	public static final String REPORTS_DATAHORAALTERACAO		= 	"REPORTS_DATAHORAALTERACAO";
	public static final String REPORTS_PLATAFORMA				= 	"REPORTS_PLATAFORMA";
	public static final String REPORTS_VERSAO					= 	"REPORTS_VERSAO";
	public static final String REPORTS_VERSAORASTHERANDROID		= 	"REPORTS_VERSAORASTHERANDROID";
	public static final String REPORTS_NUMSERIE					= 	"REPORTS_NUMSERIE";
	public static final String REPORTS_DELETED					=	"REPORTS_DELETED";
	public static final String REPORTS_VEHICLE_TYPE             =   "REPORTS_VEHICLE_TYPE";
	public static final String REPORTS_OBSERVATION              =   "REPORTS_OBSERVATION";
	
	/* --- tabela  measures_t --- */
	
	// nome da tabela
	public static final String MEASURES_TABLE 					= "measures_t";
	
	// campos tabela measures_t
	public static final String MEASURES_ID						=	"MEASURES_ID";
	/**
	 * MEASURES_REPORTS_ID holds the parent report id and is NOT NULL in MEASURES_CREATE. The
	 * minimum, maximum and value columns are varchar, so numeric readings are kept as text.
	 */
	public static final String MEASURES_REPORTS_ID				= 	"MEASURES_REPORTS_ID";
	public static final String MEASURES_TIPO					= 	"MEASURES_TIPO";
	public static final String MEASURES_NOME					= 	"MEASURES_NOME";
	public static final String MEASURES_MINIMO					= 	"MEASURES_MINIMO";
	public static final String MEASURES_MAXIMO					= 	"MEASURES_MAXIMO";
	public static final String MEASURES_VALOR					= 	"MEASURES_VALOR";
	public static final String MEASURES_UNIDADE					= 	"MEASURES_UNIDADE";
	public static final String MEASURES_DATAHORA				= 	"MEASURES_DATAHORA";
	
	/* --- tabela  troublecodes_t --- */
	
	// nome da tabela
	public static final String TROUBLECODES_TABLE				= "troublecodes_t";
	
	// campos tabela troublecodes_t
	public static final String TROUBLECODES_ID					= "TROUBLECODES_ID";
	/**
	 * Trouble code rows belong to one report through TROUBLECODES_REPORTS_ID. loadTroubleCodes
	 * reads them back by that column, and deleteReport removes them through the cascade.
	 */
	public static final String TROUBLECODES_REPORTS_ID			= "TROUBLECODES_REPORTS_ID";
	public static final String TROUBLECODES_CODIGO				= "TROUBLECODES_CODIGO";
	public static final String TROUBLECODES_DESCRICAO			= "TROUBLECODES_DESCRICAO";
	public static final String TROUBLECODES_SINTOMA				= "TROUBLECODES_SINTOMA";
	public static final String TROUBLECODES_STATUS				= "TROUBLECODES_STATUS";
	public static final String TROUBLECODES_DATAHORA			= "TROUBLECODES_DATAHORA";
	
	/* --- tabela  graphics_t --- */
	
	// nome da tabela
	public static final String GRAPHICS_TABLE					= "graphics_t";
	
	// campos tabela graphics_t
	public static final String GRAPHICS_ID						= "GRAPHICS_ID";
	/**
	 * GRAPHICS_IMG is declared as a blob column, so the graph image bytes are stored inside the
	 * reports database next to their report id.
	 */
	public static final String GRAPHICS_REPORTS_ID				= "GRAPHICS_REPORTS_ID";
	public static final String GRAPHICS_NOME					= "GRAPHICS_NOME";
	public static final String GRAPHICS_IMG						= "GRAPHICS_IMG";
	public static final String GRAPHICS_DATAHORA				= "GRAPHICS_DATAHORA";
	
	/* --- tabela  ecuidentifications_t --- */
	
	// nome da tabela
	public static final String ECUIDENTIFICATIONS_TABLE			= "ecuidentifications_t";
	
	// campos tabela ecuidentifications_t
	public static final String ECUIDENTIFICATIONS_ID			= "ECUIDENTIFICATIONS_ID";
	/**
	 * ECU identification rows pair a message with a value. Both are varchar, linked to their
	 * report by ECUIDENTIFICATIONS_REPORTS_ID.
	 */
	public static final String ECUIDENTIFICATIONS_REPORTS_ID	= "ECUIDENTIFICATIONS_REPORTS_ID";
	public static final String ECUIDENTIFICATIONS_MENSAGEM		= "ECUIDENTIFICATIONS_MENSAGEM";
	public static final String ECUIDENTIFICATIONS_VALOR			= "ECUIDENTIFICATIONS_VALOR";
	public static final String ECUIDENTIFICATIONS_DATAHORA		= "ECUIDENTIFICATIONS_DATAHORA";
	
	/* --- tabela  under_t --- */
	
	// nome da tabela
	public static final String UNDER_TABLE						= "under_t";
	
	// campos tabela under_t
	public static final String UNDER_ID							= "UNDER_ID";
	/**
	 * UNDER_REPORTS_ID is NOT NULL with a cascading foreign key, so an under test row cannot be
	 * inserted without a report id and goes away when its report is deleted with foreign keys on.
	 */
	public static final String UNDER_REPORTS_ID					= "UNDER_REPORTS_ID";
	public static final String UNDER_VALUE_DE					= "UNDER_VALUE_DE";
	public static final String UNDER_VALUE_DD					= "UNDER_VALUE_DD";
	public static final String UNDER_VALUE_TE					= "UNDER_VALUE_TE";
	public static final String UNDER_VALUE_TD					= "UNDER_VALUE_TD";
	public static final String UNDER_VALUE_DIFD					= "UNDER_VALUE_DIFD";
	public static final String UNDER_VALUE_DIFT					= "UNDER_VALUE_DIFT";
	/**
	 * The *_RESULT columns and the measured values are integer columns. UNDER_DATAHORA is text,
	 * set from Utils.getCurrentDateTime in insertUnderTest.
	 */
	public static final String UNDER_D_RESULT					= "UNDER_D_RESULT";
	public static final String UNDER_T_RESULT					= "UNDER_T_RESULT";
	public static final String UNDER_DE_RESULT					= "UNDER_DE_RESULT";
	public static final String UNDER_DD_RESULT					= "UNDER_DD_RESULT";
	public static final String UNDER_TE_RESULT					= "UNDER_TE_RESULT";
	public static final String UNDER_TD_RESULT					= "UNDER_TD_RESULT";
	public static final String UNDER_DATAHORA					= "UNDER_DATAHORA";
	public static final String UNDER_OBSERVATION                = "UNDER_OBSERVATION";
	/**
	 * The axle difference value and result columns are declared in UNDER_CREATE and are also added
	 * by ALTER strings below, so older under_t tables reach the same layout.
	 */
	public static final String UNDER_VALUE_DIF_EIXO             = "UNDER_VALUE_DIF_EIXO";
	public static final String UNDER_DIF_EIXO_RESULT            = "UNDER_DIF_EIXO_RESULT";

	/**
	 * The three *_PADRAO columns default to true, so rows inserted without them read back with the
	 * default rather than NULL.
	 */
	public static final String UNDER_TES_SUS_PADRAO             = "UNDER_TES_SUS_PADRAO";
	public static final String UNDER_TES_DIF_SUS_PADRAO         = "UNDER_TES_DIF_SUS_PADRAO";
	public static final String UNDER_TES_DIF_EIXO_PADRAO        = "UNDER_TES_DIF_EIXO_PADRAO";

	/**
	 * Approval and rejection limits for the suspension test. They are stored per row as integers
	 * next to the measured values.
	 */
	public static final String UNDER_TES_SUS_LIM_APROVADO       = "UNDER_TES_SUS_LIM_APROVADO";
	public static final String UNDER_TES_SUS_LIM_REPROVADO      = "UNDER_TES_SUS_LIM_REPROVADO";

	/**
	 * Approval and rejection limits for the suspension difference test, one integer column each.
	 */
	public static final String UNDER_TES_DIF_SUS_LIM_APROVADO   = "UNDER_TES_DIF_SUS_LIM_APROVADO";
	public static final String UNDER_TES_DIF_SUS_LIM_REPROVADO  = "UNDER_TES_DIF_SUS_LIM_REPROVADO";

	/**
	 * Approval and rejection limits for the axle difference test. They are also added to older
	 * files by the last two ALTER strings.
	 */
	public static final String UNDER_TES_DIF_EIXO_LIM_APROVADO  = "UNDER_TES_DIF_EIXO_LIM_APROVADO";
	public static final String UNDER_TES_DIF_EIXO_LIM_REPROVADO = "UNDER_TES_DIF_EIXO_LIM_REPROVADO";
	
	// Create table statement
    private static final String UNDER_CREATE =
        "create table " + UNDER_TABLE + " ("
        + UNDER_ID + " integer primary key autoincrement, "
        + UNDER_REPORTS_ID + " integer NOT NULL, " 
        + UNDER_VALUE_DE + " integer, "
        + UNDER_VALUE_DD + " integer, "
        + UNDER_VALUE_TE + " integer, "
        + UNDER_VALUE_TD + " integer, " 
        + UNDER_VALUE_DIFD + " integer, " 
        + UNDER_VALUE_DIFT + " integer, "
        + UNDER_D_RESULT + " integer, "
        + UNDER_T_RESULT + " integer, " 
        + UNDER_DE_RESULT + " integer, "
        + UNDER_DD_RESULT + " integer, "
        + UNDER_TE_RESULT + " integer, "
        + UNDER_TD_RESULT + " integer, "
        + UNDER_DATAHORA + " varchar(255), "
        + UNDER_OBSERVATION + " varchar, "
		+ UNDER_VALUE_DIF_EIXO + " integer, "
        + UNDER_DIF_EIXO_RESULT + " integer, "

		+ UNDER_TES_SUS_PADRAO + " boolean default true,"
		+ UNDER_TES_DIF_SUS_PADRAO + " boolean default true,"
		+ UNDER_TES_DIF_EIXO_PADRAO + " boolean default true,"

        + UNDER_TES_SUS_LIM_APROVADO + " integer, "
        + UNDER_TES_SUS_LIM_REPROVADO + " integer, "

        + UNDER_TES_DIF_SUS_LIM_APROVADO + " integer, "
        + UNDER_TES_DIF_SUS_LIM_REPROVADO + " integer, "

        + UNDER_TES_DIF_EIXO_LIM_APROVADO + " integer, "
        + UNDER_TES_DIF_EIXO_LIM_REPROVADO + " integer, "

        + "CONSTRAINT " + "fk_under_reports FOREIGN KEY (" + UNDER_REPORTS_ID + ") "
        + "REFERENCES " + REPORTS_TABLE + "(" + REPORTS_ID + ") ON DELETE CASCADE"
        + ");";
    
    // Update table statement
    private static final String UNDER_TABLE_UPDATE_ADD_OBS =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_OBSERVATION + " varchar;";
    /**
     * Each ALTER adds one column that UNDER_CREATE already has. updateReportDbToShockBox runs them
     * in the order they are declared here.
     */
    private static final String UNDER_TABLE_UPDATE_ADD_VALUE_DIF_EIXO =
            "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_VALUE_DIF_EIXO + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_DIF_EIXO_RESULT =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_DIF_EIXO_RESULT + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_SUS_PADRAO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_SUS_PADRAO + " boolean default true;";
    private static final String UNDER_TABLE_UPDATE_ADD_DIF_SUS_PADRAO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_DIF_SUS_PADRAO + " boolean default true;";
    private static final String UNDER_TABLE_UPDATE_ADD_DIF_EIXO_PADRAO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_DIF_EIXO_PADRAO + " boolean default true;";
    private static final String UNDER_TABLE_UPDATE_ADD_TES_SUS_LIM_APROVADO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_SUS_LIM_APROVADO + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_TES_SUS_LIM_REPROVADO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_SUS_LIM_REPROVADO + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_TES_DIF_SUS_LIM_APROVADO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_DIF_SUS_LIM_APROVADO + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_TES_DIF_SUS_LIM_REPROVADO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_DIF_SUS_LIM_REPROVADO + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_TES_DIF_EIXO_LIM_APROVADO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_DIF_EIXO_LIM_APROVADO + " integer;";
    private static final String UNDER_TABLE_UPDATE_ADD_TES_DIF_EIXO_LIM_REPROVADO =
        "ALTER TABLE " + UNDER_TABLE + " ADD COLUMN " + UNDER_TES_DIF_EIXO_LIM_REPROVADO + " integer;";

	/* --- tabela  visual_inspection_t --- */
	
	// nome da tabela
	public static final String VI_TABLE						= "visual_inspection_t";
	/**
	 * Visual inspection columns. The eight part columns are booleans that default to false, so a
	 * part not set in the insert values is stored as unchecked.
	 */
	public static final String VI_ID							= "VI_ID";
	public static final String VI_REPORTS_ID					= "VI_REPORTS_ID";
	public static final String VI_AMORTECEDORES_DIANTEIROS		= "VI_AMORTECEDORES_DIANTEIROS";
	public static final String VI_AMORTECEDORES_TRASEIROS		= "VI_AMORTECEDORES_TRASEIROS";
	public static final String VI_ROLAMENTOS					= "VI_ROLAMENTOS";
	public static final String VI_BANDEJAS						= "VI_BANDEJAS";
	public static final String VI_BUCHAS						= "VI_BUCHAS";
	public static final String VI_TERMINAIS						= "VI_TERMINAIS";
	public static final String VI_COXINS						= "VI_COXINS";
	public static final String VI_PIVOS							= "VI_PIVOS";
	public static final String VI_DATAHORA						= "VI_DATAHORA";

	// Create table statement
    private static final String VI_CREATE =
        "create table " + VI_TABLE + " ("
        + VI_ID + " integer primary key autoincrement, "
        + VI_REPORTS_ID + " integer NOT NULL, " 
        
        + VI_AMORTECEDORES_DIANTEIROS +  "  boolean default false, "
        + VI_AMORTECEDORES_TRASEIROS + "  boolean default false, "
        + VI_ROLAMENTOS + "  boolean default false, "
        + VI_BANDEJAS + "  boolean default false, "     
        + VI_BUCHAS + "  boolean default false, "
        + VI_TERMINAIS + "  boolean default false, "
        + VI_COXINS + "  boolean default false, " 
        + VI_PIVOS + "  boolean default false, " 
     
        + VI_DATAHORA + " varchar(255), "

        + "CONSTRAINT " + "fk_vi_reports FOREIGN KEY (" + VI_REPORTS_ID + ") "
        + "REFERENCES " + REPORTS_TABLE + "(" + REPORTS_ID + ") ON DELETE CASCADE"
        + ");";
	
	/* --- tabela  reports_t --- */
	
	// Create table statement for table 'reports_t'
	private static final String REPORTS_CREATE =
		"create table " + REPORTS_TABLE + " ("
		+ REPORTS_ID + " integer primary key autoincrement, "
		+ REPORTS_MONNOME + " varchar(255), " 
		+ REPORTS_VEINOME + " varchar(255), "
		+ REPORTS_MOTNOME + " varchar(255), "      
		+ REPORTS_TIPONOME + " varchar(255), "
		+ REPORTS_SISNOME + " varchar(255), "
		+ REPORTS_SISID + " integer, "
		+ REPORTS_SISTIPOID + " integer, "
		+ REPORTS_PLACA + " varchar(255), "
		+ REPORTS_DATAHORACRIACAO + " varchar(255), "
		+ REPORTS_DATAHORAALTERACAO + " varchar(255), "
		+ REPORTS_PLATAFORMA + " varchar(255), "
		+ REPORTS_VERSAO + " varchar(255), "
		+ REPORTS_VERSAORASTHERANDROID + " varchar(255), "
		+ REPORTS_NUMSERIE + " varchar(255), "
		+ REPORTS_DELETED + " boolean default false,"
		+ REPORTS_VEHICLE_TYPE + " integer,"
		+ REPORTS_OBSERVATION + " varchar"
	+ ");";
	
	// Update table statement
    private static final String REPORT_TABLE_UPDATE_ADD_OBS =
        "ALTER TABLE " + REPORTS_TABLE + " ADD COLUMN " + REPORTS_OBSERVATION + " varchar;";
    /**
     * Adds REPORTS_VEHICLE_TYPE to reports_t files created before it. getReportBySysId and
     * getReportBySysIdWithFilter filter on this column whenever the vehicle type is not NONE.
     */
    private static final String REPORT_TABLE_UPDATE_ADD_VEHICLE_TYPE =
            "ALTER TABLE " + REPORTS_TABLE + " ADD COLUMN " + REPORTS_VEHICLE_TYPE + " integer;";
	
	// Create table statement for table  'measures_t'
	private static final String MEASURES_CREATE =
		"create table " + MEASURES_TABLE + " ("
		+ MEASURES_ID + " integer primary key autoincrement, "
		+ MEASURES_REPORTS_ID + " integer NOT NULL, " 
		+ MEASURES_TIPO + " varchar(255), "
		+ MEASURES_NOME + " varchar(255), "
		+ MEASURES_MINIMO + " varchar(255), "      
		+ MEASURES_MAXIMO + " varchar(255), "
		+ MEASURES_VALOR + " varchar(255), "
		+ MEASURES_UNIDADE + " varchar(255), "
		+ MEASURES_DATAHORA + " varchar(255), "

		+ "CONSTRAINT " + "fk_measures_reports FOREIGN KEY (" + MEASURES_REPORTS_ID + ") "
		+ "REFERENCES " + REPORTS_TABLE + "(" + REPORTS_ID + ") ON DELETE CASCADE"
	+ ");";
	
	// Create table statement for table 'troublecodes_t'
	private static final String TROUBLECODES_CREATE =
		"create table " + TROUBLECODES_TABLE + " ("
		+ TROUBLECODES_ID + " integer primary key autoincrement, "
		+ TROUBLECODES_REPORTS_ID + " integer NOT NULL, " 
		+ TROUBLECODES_CODIGO + " varchar(255), "
		+ TROUBLECODES_DESCRICAO + " varchar(255), "
		+ TROUBLECODES_SINTOMA + " varchar(255), "      
		+ TROUBLECODES_STATUS + " varchar(255), "        
		+ TROUBLECODES_DATAHORA + " varchar(255), "

		+ "CONSTRAINT " + "fk_troublecodes_reports FOREIGN KEY (" + TROUBLECODES_REPORTS_ID + ") "
		+ "REFERENCES " + REPORTS_TABLE + "(" + REPORTS_ID + ") ON DELETE CASCADE"
	+ ");";
	
	// Create table statement for table  'graphics_t'
	private static final String GRAPHICS_CREATE =
		"create table " + GRAPHICS_TABLE + " ("
		+ GRAPHICS_ID + " integer primary key autoincrement, "
		+ GRAPHICS_REPORTS_ID + " integer NOT NULL, " 
		+ GRAPHICS_NOME + " varchar(255), "
		+ GRAPHICS_IMG + " blob, "      
		+ GRAPHICS_DATAHORA + " varchar(255), "

		+ "CONSTRAINT " + "fk_graphics_reports FOREIGN KEY (" + GRAPHICS_REPORTS_ID + ") "
		+ "REFERENCES " + REPORTS_TABLE + "(" + REPORTS_ID + ") ON DELETE CASCADE"
	+ ");";
	
	// Create table statement for table 'ecuidentifications_t'
	private static final String ECUIDENTIFICATIONS_CREATE =
		"create table " + ECUIDENTIFICATIONS_TABLE + " ("
		+ ECUIDENTIFICATIONS_ID + " integer primary key autoincrement, "
		+ ECUIDENTIFICATIONS_REPORTS_ID + " integer NOT NULL, " 
		+ ECUIDENTIFICATIONS_MENSAGEM + " varchar(255), "
		+ ECUIDENTIFICATIONS_VALOR + " varchar(255), "
		+ ECUIDENTIFICATIONS_DATAHORA + " varchar(255), "

		+ "CONSTRAINT " + "fk_ecuidentifications_reports FOREIGN KEY (" + ECUIDENTIFICATIONS_REPORTS_ID + ") "
		+ "REFERENCES " + REPORTS_TABLE + "(" + REPORTS_ID + ") ON DELETE CASCADE"
	+ ");";
    
	/**** Helper para os DBs ****/
	private static final String DATABASE_NAME = "RastherSQLite.db";
	private static final int DATABASE_VERSION = 3;

	/**
	 * The Context is kept for the helpers and for Utils.getCurrentDateTime, which stamps every
	 * report insert.
	 */
	private final Context context;
	/**
	 * Open connections, indexed by DB_INDEX_*. A slot stays null until open(index) fills it, so
	 * close, getDb and every query on that slot depend on open having run first.
	 */
	private SQLiteDatabase[] db;
	/**
	 * One helper per database, created eagerly in the constructor. They are used again by
	 * getEntries to reopen a connection that was closed.
	 */
	private DataBaseHelper[] dbHelper;

	/**
	 * Builds only the helpers, one per database name constant of DataBaseHelper. No file is
	 * created or opened here; that happens in open.
	 */
	public DataBaseAdapter(Context _context){
		this.context = _context;
		db = new SQLiteDatabase[4];
		dbHelper = new DataBaseHelper[4];
		dbHelper[DB_INDEX_CR] = new DataBaseHelper(context, DataBaseHelper.DB_CR_NAME);
		dbHelper[DB_INDEX_MSG] = new DataBaseHelper(context, DataBaseHelper.DB_MSG_NAME);
		dbHelper[DB_INDEX_HIST_FAV] = new DataBaseHelper(context, DataBaseHelper.DB_HIST_FAV_NAME);
		dbHelper[DB_INDEX_REPORTS] = new DataBaseHelper(context, DataBaseHelper.DB_REPORTS_NAME);
	}

	/**
	 * Runs the helper's createDataBase and then openDataBase, and only then stores the helper's
	 * connection in db[index]. Failures are rethrown as Error, so callers that catch Exception
	 * will not catch them. Returns this so calls can be chained.
	 */
	public DataBaseAdapter open(int index) throws SQLException{
		try{
			dbHelper[index].createDataBase();
		}catch (IOException ioe){
			throw new Error(ioe);
		}
		try{
			dbHelper[index].openDataBase();
		}catch (SQLException sqle){
			throw new Error(sqle);
		}
		db[index] = dbHelper[index].getSQLiteDatabase();
		return this;
	}

	/**
	 * Delegates to the helper's forceCreateDataBase and wraps an IOException in Error. db[index]
	 * is not reassigned here, so it keeps whatever connection open last stored.
	 */
	public void forceCreateDataBase(int index) throws SQLException{
		try{
			dbHelper[index].forceCreateDataBase();
		}catch (IOException ioe){
			throw new Error(ioe);
		}
	}

	/**
	 * Needs open(DB_INDEX_HIST_FAV) first. Each CREATE has its own try, so an existing history
	 * table does not stop the favorites table from being created.
	 */
	public void addExtras() {

		try {
			db[DataBaseAdapter.DB_INDEX_HIST_FAV].execSQL(HISTORY_CREATE);
		} catch (Exception e) { /*Tabela ja existe*/ }

		try {
			db[DataBaseAdapter.DB_INDEX_HIST_FAV].execSQL(FAVORITES_CREATE);
		} catch (Exception e) { /*Tabela ja existe*/ }
		
		Logger.d("DataBaseAdapter", "creating table sin history & favorites");
	}

	/**
	 * On a table made by HISTORY_CREATE or FAVORITES_CREATE the APLREP column already exists, so
	 * the ALTER throws and is ignored. The separate try blocks let each table be updated on its
	 * own.
	 */
	public void updateExtras() {
		try {
			db[DataBaseAdapter.DB_INDEX_HIST_FAV].execSQL(HISTORY_UPDATE);
		} catch (Exception e) { /*Coluna ja existe*/ }
		
		try {
			db[DataBaseAdapter.DB_INDEX_HIST_FAV].execSQL(FAVORITES_UPDATE);
		} catch (Exception e) { /*Coluna ja existe*/ }
	}

    /**
     * Adds the observation column to under_t. If the column is already there, the exception is
     * swallowed and nothing changes.
     */
    public void updateUnderTableRelatorio() {
        try {
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_OBS);
        } catch (Exception e) { /*Coluna ja existe*/ }
    }

    /**
     * Adds REPORTS_OBSERVATION to reports_t. A second call fails on the existing column, and that
     * failure is ignored.
     */
    public void updateRelatorioAddObservation() {
        try {
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(REPORT_TABLE_UPDATE_ADD_OBS);
        } catch (Exception e) { /*Coluna ja existe*/ }
    }

    /**
     * Applies the vehicle type ALTER to reports_t and then the eleven under_t ALTERs, all inside
     * one try block, in the order written.
     */
    public void updateReportDbToShockBox() {
        try {

            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(REPORT_TABLE_UPDATE_ADD_VEHICLE_TYPE);

            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_VALUE_DIF_EIXO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_DIF_EIXO_RESULT);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_SUS_PADRAO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_DIF_SUS_PADRAO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_DIF_EIXO_PADRAO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_TES_SUS_LIM_APROVADO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_TES_SUS_LIM_REPROVADO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_TES_DIF_SUS_LIM_APROVADO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_TES_DIF_SUS_LIM_REPROVADO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_TES_DIF_EIXO_LIM_APROVADO);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_TABLE_UPDATE_ADD_TES_DIF_EIXO_LIM_REPROVADO);
        } catch (Exception e) { /*Coluna ja existe*/ }
    }

    /*
	 * Secao da criacao de tabelas para relatorios
	 */
	public void addReportTables(){
		// The seven CREATE statements share one try block and run in order, parent table first, so
		// the tables that reference reports_t are created after it.
		try {
			db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(REPORTS_CREATE);
			db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(MEASURES_CREATE);
			db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(TROUBLECODES_CREATE);
			db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(GRAPHICS_CREATE);
			db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(ECUIDENTIFICATIONS_CREATE);
			db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_CREATE);
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(VI_CREATE);
		} catch (Exception e) { /*Tabela ja existe*/ }
	}

    /**
     * Runs only the under_t CREATE in its own try, so this table can be created whatever the
     * outcome of the other CREATE statements.
     */
    public void addUnderReportTable(){
        try {
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(UNDER_CREATE);
        } catch (Exception e) { /*Tabela ja existe*/ }
    }

    /**
     * Runs only the visual_inspection_t CREATE in its own try. An existing table makes it throw,
     * and that is ignored.
     */
    public void addInspecaoVisualTable(){
        try {
            db[DataBaseAdapter.DB_INDEX_REPORTS].execSQL(VI_CREATE);
        } catch (Exception e) { /*Tabela ja existe*/ }
    }
	

	/**
	 * Fecha o DB.
	 * 
	 * @param index - database to be closed 
	 *
	 */
	public void close(int index){
		// Closes only the connection in that slot. The slot keeps the closed object, which
		// getEntries detects with isOpen and replaces.
		db[index].close();
	}
	/**
	 * Returns null for a slot that open has never filled.
	 */
	public SQLiteDatabase getDb(int index){ return db[index]; }

	/*
	 * Secao de metodos para consulta no DB
	 */

	/**
	 * Realiza consulta simples ao DB.
	 * 
	 * @param table - nome da tabela a ser consultada
	 * @param select - todas as colunas envolvidas na query a serem retornadas
	 * @param filter - nome das colunas que servira como filtragem
	 * @param filterIds - valor filtrado da coluna
	 * @param orderBy - coluna utilizada como ordenacao
	 * @return - cursor com o resultado da query requerida
	 */
	public Cursor getEntries(String table, String[] select, String[] filter, String[] filterIds, String orderBy){
		// Builds the selection from filter and filterIds. One filter column gives an OR over all
		// ids, for example {"MONID"} with {"3","5"} gives "MONID=? OR MONID=?". Several columns
		// need one id each and give an AND chain. An empty or mismatched filter drops both where
		// and args and returns the whole table.
		String where = null;
		if (filter != null) {
			if (filter.length == 1) {
				where = filter[0] + "=?";
				for (int i = 1; i < filterIds.length; i++) {
					where += (" OR " + filter[0] + "=?");
				}
			} else if (filter.length == 0 || filter.length != filterIds.length) {
				filterIds = null;
			} else {
				where = filter[0] + "=?";
				for (int i = 1; i < filterIds.length; i++) {
					where += (" AND " +filter[i] + "=?");
				}
			}
		} else {
			filterIds = null;
		}
		Cursor cursor = null;
		// Routes by the table's position in TABLES_INDEXES: 0..14 go to the CR database, 15..21 to
		// messages, and anything else to history/favorites. A name not in the array gives -1,
		// which takes the CR branch.
		if(Arrays.asList(TABLES_INDEXES).indexOf(table) <= INDEX_CR_MAX){
			// The connection is reopened through its helper when it was closed, and the new handle
			// replaces the stale one in db, so later calls also see an open connection.
			if(!db[DB_INDEX_CR].isOpen()){
				dbHelper[DB_INDEX_CR].openDataBase();
				db[DB_INDEX_CR] = dbHelper[DB_INDEX_CR].getSQLiteDatabase();
			}
			cursor = db[DB_INDEX_CR].query(table, select, where, filterIds, null, null, orderBy);
		}else if(Arrays.asList(TABLES_INDEXES).indexOf(table) <= INDEX_MSG_MAX){
			if(!db[DB_INDEX_MSG].isOpen()){
				dbHelper[DB_INDEX_MSG].openDataBase();
				db[DB_INDEX_MSG] = dbHelper[DB_INDEX_MSG].getSQLiteDatabase();
			}
			cursor = db[DB_INDEX_MSG].query(table, select, where, filterIds, null, null, orderBy);
		}else{
			if(!db[DB_INDEX_HIST_FAV].isOpen()){
				dbHelper[DB_INDEX_HIST_FAV].openDataBase();
				db[DB_INDEX_HIST_FAV] = dbHelper[DB_INDEX_HIST_FAV].getSQLiteDatabase();
			}
			cursor = db[DB_INDEX_HIST_FAV].query(table, select, where, filterIds, null, null, orderBy);
		}
		
		return cursor;
	}
	
	
	/**
	 * Faz uma query na tabela especificada sem usar a funcao query da API.
	 * Utilizado neste caso para consultar as tabelas de aplicacao utilizando a
	 * plataforma e versao de aplicacao.
	 * 
	 * @param isDistinct - define se a query utilizara a palavra chave DISTINCT
	 * @param version - versao escolhida pelo usuario
	 * @param platform - plataforma escolhida pelo usuario
	 * @param table - tabela a ser consultada
	 * @param select - colunas a serem retornadas na query
	 * @param filter - colunas que serao filtradas
	 * @param filterIds - valores a serem filtrados na query
	 * @param orderBy - coluna utilizada na ordenacao
	 * @return - cursor com o resultado da query requerida
	 */
	public Cursor getEntriesFilterVersionPlatform(boolean isDistinct, String version, String platform, 
			String table, String[] select, String[] filter, String[] filterIds, String orderBy){
		// Builds raw SQL: each selected column is qualified with the table name, and the table is
		// joined to VERSAO_APLICACAO and PLATAFORMA_APLICACAO on its APLID. The table must
		// therefore have an APLID column.
		String query = "SELECT ";
		if(isDistinct){
			query += "DISTINCT ";
		}
		
		for(int i = 0; i < select.length; i++){
			if(i == 0){
				query += table + "." + select[i] + " ";
			}else{
				query += ", " + table + "." + select[i] + " ";
			}
		}
		
		query += "FROM " + table + " ";
		// version and platform are written into the join conditions as quoted text literals. Only
		// the filter values further down are passed as bound ? arguments.
		query += "INNER JOIN " + VERSAO_APLICACAO_TABLE + 
				" ON ( " + VERSAO_APLICACAO_TABLE + "." + VERSAO_APLICACAO_APLID + " = " + table + "." + APLICACAO_APLID + 
				" AND " + VERSAO_APLICACAO_TABLE + "." + VERSAO_APLICACAO_VERID + " = '" + version + "' ) ";
		query += "INNER JOIN " + PLATAFORMA_APLICACAO_TABLE + 
				" ON ( " + PLATAFORMA_APLICACAO_TABLE + "." + PLATAFORMA_APLICACAO_APLID + " = " + table + "." + APLICACAO_APLID + 
				" AND " + PLATAFORMA_APLICACAO_TABLE + "." + PLATAFORMA_APLICACAO_PLAID + " = '" + platform + "' ) ";
		
		
		String [] filterWhere = null;
		String where = null;
		// Same filter rules as getEntries, except that a bad combination only leaves where null.
		// The query then runs with no WHERE and no bound arguments.
		if (filter != null) {
			if (filter.length == 1) {
				where = filter[0] + "=?";
				for (int i = 1; i < filterIds.length; i++) {
					where += (" OR " +filter[0] + "=?");
				}
				filterWhere = filterIds;
			} else if (filter.length != 0 && filter.length == filterIds.length) {
				where = filter[0] + "=?";
				for (int i = 1; i < filterIds.length; i++) {
					where += (" AND " +filter[i] + "=?");
				}
				filterWhere = filterIds;
			}
		}
		
		Cursor cursor;
		if(where != null){
			// With a filter, the query also keeps only rows whose APLID is above 0. Filter column
			// names are added unqualified, so they must not be ambiguous across the joined tables.
			query += "WHERE (" + table + "." + APLICACAO_APLID + " > 0)" + " AND " + where + ";";
			Logger.d("DataBaseAdapter", "VER_PLAT:: Query:: " + query);
			// Database choice follows the same TABLES_INDEXES ranges as getEntries. This method
			// does not reopen a closed connection first.
			if(Arrays.asList(TABLES_INDEXES).indexOf(table) <= INDEX_CR_MAX){
				cursor = db[DB_INDEX_CR].rawQuery(query, filterWhere);
			}else if(Arrays.asList(TABLES_INDEXES).indexOf(table) <= INDEX_MSG_MAX){
				cursor = db[DB_INDEX_MSG].rawQuery(query, filterWhere);
			}else{
				cursor = db[DB_INDEX_HIST_FAV].rawQuery(query, filterWhere);
			}			
		}else{
			query += ";";
			Logger.d("DataBaseAdapter", "VER_PLAT:: Query:: " + query);
			if(Arrays.asList(TABLES_INDEXES).indexOf(table) <= INDEX_CR_MAX){
				cursor = db[DB_INDEX_CR].rawQuery(query, null);
			}else if(Arrays.asList(TABLES_INDEXES).indexOf(table) <= INDEX_MSG_MAX){
				cursor = db[DB_INDEX_MSG].rawQuery(query, null);
			}else{
				cursor = db[DB_INDEX_HIST_FAV].rawQuery(query, null);
			}
		}
		
		return cursor;
	}

	/*
	 * Secao das operacoes da tabela de histórico (CRUD)
	 */
	/**
	 * Recupera linhas de todos os registro do historico de aplicacao.
	 * @return Cursor para todo o historico.
	 */
	public Cursor getAllHistoryEntries(){
		// Returns history rows oldest first by ordering on _id. _id is not among the returned
		// columns, so callers get only the 24 item fields.
		return db[DB_INDEX_HIST_FAV].query(HISTORY_TABLE, new String [] { HISTORY_AUTOMAKER_ID, HISTORY_AUTOMAKER_NAME, HISTORY_AUTOMAKER_IMG_PATH,
				HISTORY_IS_MOTORCYCLE_FLAG, HISTORY_VEHICLE_ID, HISTORY_VEHICLE_NAME,
				HISTORY_HAS_ENGINE_FLAG, HISTORY_ENGINE_ID, HISTORY_ENGINE_NAME,
				HISTORY_SYSTEM_TYPE_ID, HISTORY_SYSTEM_TYPE_NAME, HISTORY_SYSTEM_TYPE_IMG_PATH,
				HISTORY_SYSTEM_ID, HISTORY_SYSTEM_NAME,
				HISTORY_CONNECTOR_ID, HISTORY_CONNECTOR_NAME, HISTORY_CONNECTOR_POS, HISTORY_PIN_X, HISTORY_PIN_Y,
				HISTORY_APLID, HISTORY_SYSTEM_TYPE_FLAG, HISTORY_MODULE_XML, HISTORY_IS_D0, HISTORY_APLREP}, null, null, null, null, KEY_ID);
	}		
	
	/**
	 * Insert an item into the elemental history.
	 * When maxRowReached is set, the row inserted 100 ids before the new one is removed.
	 */
	public void insertInHistory(RastherListActivity.Item item, boolean maxRowReached) {
		// Positions here pair with HistoryActivity.ITEM_KEYS: column i receives
		// item.getString(ITEM_KEYS[i]). ITEM_KEYS must not be longer than this array and must list
		// its keys in the same order.
		String[] columnNames = new String[] { HISTORY_AUTOMAKER_ID, HISTORY_AUTOMAKER_NAME, HISTORY_AUTOMAKER_IMG_PATH,
								HISTORY_IS_MOTORCYCLE_FLAG, HISTORY_VEHICLE_ID, HISTORY_VEHICLE_NAME,
								HISTORY_HAS_ENGINE_FLAG, HISTORY_ENGINE_ID, HISTORY_ENGINE_NAME,
								HISTORY_SYSTEM_TYPE_ID, HISTORY_SYSTEM_TYPE_NAME, HISTORY_SYSTEM_TYPE_IMG_PATH,
								HISTORY_SYSTEM_ID, HISTORY_SYSTEM_NAME, HISTORY_CONNECTOR_ID,
								HISTORY_CONNECTOR_NAME, HISTORY_CONNECTOR_POS, HISTORY_PIN_X, HISTORY_PIN_Y,
								HISTORY_APLID, HISTORY_SYSTEM_TYPE_FLAG, HISTORY_MODULE_XML, HISTORY_IS_D0, HISTORY_APLREP };

		ContentValues values = new ContentValues();
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++){
			values.put(columnNames[i], item.getString(HistoryActivity.ITEM_KEYS[i]));
		}
		long insertedRow = 0;
		if(maxRowReached){
			// The delete uses the id just returned. For example, inserting row 250 deletes row
			// 150, which keeps the last 100 autoincrement ids. If insert fails it returns -1, and
			// the delete then targets id -101, which matches no row.
			insertedRow = db[DB_INDEX_HIST_FAV].insert(HISTORY_TABLE, null, values);
			db[DB_INDEX_HIST_FAV].delete(HISTORY_TABLE, 
					KEY_ID + "=?", 
					new String[]{ String.valueOf(insertedRow - 100L) });
		}else{
			insertedRow = db[DB_INDEX_HIST_FAV].insert(HISTORY_TABLE, null, values);
		}
		Logger.d("DataBaseAdapter", "Historico:: Inserido: " + insertedRow);
	}
	
	/*
	 * Secao das operacoes da tabela de favoritos (CRUD)
	 */
	/**
	 * Recupera linhas de todos os registro dos favoritos de aplicacao.
	 * @return Cursor para todos os favoritos.
	 */
	public Cursor getAllFavoritesEntries(){
		// Favorites are returned in insertion order by _id, with the same 24 columns as history.
		return db[DB_INDEX_HIST_FAV].query(FAVORITES_TABLE, new String [] { FAVORITES_AUTOMAKER_ID, FAVORITES_AUTOMAKER_NAME, FAVORITES_AUTOMAKER_IMG_PATH,
				FAVORITES_IS_MOTORCYCLE_FLAG, FAVORITES_VEHICLE_ID, FAVORITES_VEHICLE_NAME,
				FAVORITES_HAS_ENGINE_FLAG, FAVORITES_ENGINE_ID, FAVORITES_ENGINE_NAME,
				FAVORITES_SYSTEM_TYPE_ID, FAVORITES_SYSTEM_TYPE_NAME, FAVORITES_SYSTEM_TYPE_IMG_PATH,
				FAVORITES_SYSTEM_ID, FAVORITES_SYSTEM_NAME,
				FAVORITES_CONNECTOR_ID, FAVORITES_CONNECTOR_NAME, FAVORITES_CONNECTOR_POS, FAVORITES_PIN_X, FAVORITES_PIN_Y,
				FAVORITES_APLID, FAVORITES_SYSTEM_TYPE_FLAG, FAVORITES_MODULE_XML, FAVORITES_IS_D0, FAVORITES_APLREP}, null, null, null, null, KEY_ID);
	}
	
	/**
	 * Insert an item into the favorites.
	 * When maxRowReached is set, the row inserted 100 ids before the new one is removed.
	 */
	public void insertInFavorites(RastherListActivity.Item item, boolean maxRowReached) {
		// Same pairing as insertInHistory: favorites column i is filled from
		// HistoryActivity.ITEM_KEYS[i], so both tables rely on the one key list.
		String[] columnNames = new String[] { FAVORITES_AUTOMAKER_ID, FAVORITES_AUTOMAKER_NAME, FAVORITES_AUTOMAKER_IMG_PATH,
								FAVORITES_IS_MOTORCYCLE_FLAG, FAVORITES_VEHICLE_ID, FAVORITES_VEHICLE_NAME,
								FAVORITES_HAS_ENGINE_FLAG, FAVORITES_ENGINE_ID, FAVORITES_ENGINE_NAME,
								FAVORITES_SYSTEM_TYPE_ID, FAVORITES_SYSTEM_TYPE_NAME, FAVORITES_SYSTEM_TYPE_IMG_PATH,
								FAVORITES_SYSTEM_ID, FAVORITES_SYSTEM_NAME, FAVORITES_CONNECTOR_ID,
								FAVORITES_CONNECTOR_NAME, FAVORITES_CONNECTOR_POS, FAVORITES_PIN_X, FAVORITES_PIN_Y,
								FAVORITES_APLID, FAVORITES_SYSTEM_TYPE_FLAG, FAVORITES_MODULE_XML, FAVORITES_IS_D0, FAVORITES_APLREP };

		ContentValues values = new ContentValues();
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++){
			values.put(columnNames[i], item.getString(HistoryActivity.ITEM_KEYS[i]));
		}
		
		long insertedRow = 0;
		
		if(maxRowReached){
			// Trims favorites the same way as history: after inserting id n, row n - 100 is
			// deleted. The caller decides through maxRowReached when trimming applies.
			insertedRow = db[DB_INDEX_HIST_FAV].insert(FAVORITES_TABLE, null, values);
			db[DB_INDEX_HIST_FAV].delete(FAVORITES_TABLE, 
					KEY_ID + "=?", 
					new String[]{ String.valueOf(insertedRow - 100L) });
		}else{
			insertedRow = db[DB_INDEX_HIST_FAV].insert(FAVORITES_TABLE, null, values);
		}
		
		Logger.d("DataBaseAdapter", "Favoritos:: Inserido: " + insertedRow);
	}
	
	/*
	 * Secao da recuperacao de dados da tabelas de relatorios
	 */
	
	/**
	 * Load report from report table
	 * @param relatorio - report whose id is loaded
	 * @return - report (with all data if previously inserted in DB) for the given id
	 */
	public Relatorio loadReport(Relatorio relatorio){
		// Only the id of the argument is read. A new Relatorio is built from the first row, and
		// then the six child loaders fill its lists with separate queries on the same id.
		Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + REPORTS_TABLE + " where " + REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		Relatorio relatorioEncontrado = new Relatorio(cursor);		
		cursor.close();
		relatorioEncontrado.setLeituraList(loadMeasures(relatorioEncontrado));
		relatorioEncontrado.setCodigoDefeitoList(loadTroubleCodes(relatorioEncontrado));
		relatorioEncontrado.setIdentificacaoECUList(loadECUInfo(relatorioEncontrado));
		relatorioEncontrado.setGraficoList(loadGraph(relatorioEncontrado));
		relatorioEncontrado.setUnderList(loadUnder(relatorioEncontrado));
		relatorioEncontrado.setInspecaoVisualList(loadInspecaoVisual(relatorioEncontrado));
		return relatorioEncontrado;
	}
	
	/**
	 * Recover the measures from DB table (use param which is related to report)
	 * @param relatorio - report for the real-time measures
	 * @return - list with all real-time measures for the report
	 */
	public List<Leitura> loadMeasures(Relatorio relatorio){
		// Loop pattern shared by every loader: moveToFirst and then stop at isAfterLast. An empty
		// result leaves the cursor after the last row at once, so the method returns an empty
		// list. The cursor is closed before returning.
		List<Leitura> leituraList = new ArrayList<Leitura>();
		Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + MEASURES_TABLE + " where " + MEASURES_REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
			leituraList.add(new Leitura(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return leituraList;
	}
	
	/**
	 * Load all troubles codes from report
	 * @param relatorio - report for the trouble codes
	 * @return - list with all trouble codes for the report
	 */
	public List<CodigoDefeito> loadTroubleCodes(Relatorio relatorio){
		// Collects every troublecodes_t row with this report id, one CodigoDefeito per row, in the
		// order SQLite returns them.
		List<CodigoDefeito> codigoDefeitos = new ArrayList<CodigoDefeito>();
		Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + TROUBLECODES_TABLE + " where " + TROUBLECODES_REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
			codigoDefeitos.add(new CodigoDefeito(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return codigoDefeitos;
	}
	
	/**
	 * Load all ECU info from report
	 * @param relatorio - report for the ecu info
	 * @return - list with all ecu info for the report
	 */
	public List<IdentificacaoECU> loadECUInfo(Relatorio relatorio){
		// Collects every ecuidentifications_t row with this report id into IdentificacaoECU
		// objects. No rows gives an empty list.
		List<IdentificacaoECU> identificacaoECUList = new ArrayList<IdentificacaoECU>();
		Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + ECUIDENTIFICATIONS_TABLE + " where " + ECUIDENTIFICATIONS_REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
			identificacaoECUList.add(new IdentificacaoECU(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return identificacaoECUList;
	}
	
	/**
	 * Load all graphics for report
	 * @param relatorio - report for the graphics
	 * @return - list with all graphics for the report
	 */
	public List<Grafico> loadGraph(Relatorio relatorio){
		// Loads each graphics_t row, image blob included, for this report id. The whole result is
		// read before the cursor closes.
		List<Grafico> graficoList = new ArrayList<Grafico>();
		Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + GRAPHICS_TABLE + " where " + GRAPHICS_REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
			graficoList.add(new Grafico(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return graficoList;
	}

    /**
     * Recover all Under tests for a report
     * @param relatorio - report for the under tests
     * @return - list with all under tests for the report
     */
    public List<UnderTest> loadUnder(Relatorio relatorio){
        // Loads every under_t row for the report into UnderTest objects. loadReportsWithUnder
        // builds the same objects from joined rows.
        List<UnderTest> underTestList = new ArrayList<UnderTest>();
        String query = "select * from " + UNDER_TABLE + " where " + UNDER_REPORTS_ID + " = ?";
        Cursor cursor = db[DB_INDEX_REPORTS].rawQuery(query, new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
			underTestList.add(new UnderTest(cursor));
			cursor.moveToNext();
		}
        cursor.close();
        return underTestList;
    }
	
	/**
	 * Loads each visual_inspection_t row for the report into an InspecaoVisual, in the same cursor
	 * pattern as the other loaders.
	 */
	public List<InspecaoVisual> loadInspecaoVisual(Relatorio relatorio){
        List<InspecaoVisual> inspecaoVisualList = new ArrayList<InspecaoVisual>();
        String query = "select * from " + VI_TABLE + " where " + VI_REPORTS_ID + " = ?";
        Cursor cursor = db[DB_INDEX_REPORTS].rawQuery(query, new String[]{ String.valueOf(relatorio.getId()) });
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
			inspecaoVisualList.add(new InspecaoVisual(cursor));
			cursor.moveToNext();
		}
        cursor.close();
        return inspecaoVisualList;
    }

    /**
     * Primeiro iremos buscar todos os relatorios que possuem linhas em under_t,
     * em seguida iremos percorrer todos os relatorios e adicionar seus respectivos testes.
     * @return Lista com todos os relatorios trazidos do banco de dados
     */
    public List<Relatorio> loadReportsWithUnder(){
        // The inner join returns one row per under test, so reports with no under rows are left
        // out. For example, report 7 with three tests gives three rows, one Relatorio and three
        // UnderTests. Deduplication uses Relatorio.equals through contains and indexOf.
        List<Relatorio> relatorios = new ArrayList<Relatorio>();
        Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + REPORTS_TABLE + " inner join " + UNDER_TABLE + " on " + UNDER_REPORTS_ID + " = " + REPORTS_ID, new String[]{});
		cursor.moveToFirst();
		while(true){
			if(cursor.isAfterLast()){
				break;
			}
            Relatorio relAux = new Relatorio(cursor);
            if(!relatorios.contains(relAux)){
                relatorios.add(relAux);
            }
			// The under test goes to the list held by the Relatorio already stored in the result,
			// not to relAux, so every row of one report adds to the same object.
			relatorios.get(relatorios.indexOf(relAux)).getUnderList().add(new UnderTest(cursor));
			cursor.moveToNext();
		}
        cursor.close();
        return relatorios;
    }

    /**
     * Ordering by REPORTS_ID descending makes the first joined row the newest report that has at
     * least one under test. Returns null when there is none. The report's under list is not filled
     * here.
     */
    public Relatorio getLastReportWithUnder(){
        Cursor cursor = db[DB_INDEX_REPORTS].rawQuery("select * from " + REPORTS_TABLE + " inner join " + UNDER_TABLE + 
        			" on " + UNDER_REPORTS_ID + " = " + REPORTS_ID + " order by " + REPORTS_ID + " desc", new String[]{});
		cursor.moveToFirst();
		Relatorio report;
		if(cursor.isAfterLast()){
			report = null;
		}else{
			report = new Relatorio(cursor);
		}
		cursor.close();
		return report;
    }

	/**
	 * Get all reports
	 * @param orderColumn - column for result order
	 * @param orderQualifier - qualifier for the order column
	 * @return - ordered cursor list with all results
	 */
	public Cursor getAllReport(final String orderColumn, final SelectOrderBy orderQualifier){
		// The order column and qualifier are concatenated into the SQL, so orderColumn must be a
		// reports_t column name. The qualifier's string form becomes the sort direction. The
		// caller must close the returned cursor.
		return db[DB_INDEX_REPORTS].rawQuery("select * from " + REPORTS_TABLE + " order by " + orderColumn + " " + orderQualifier, null);
	}

	/**
	 * Get all reports with filter applied
	 * @param orderColumn - column for result order
	 * @param orderQualifier - qualifier for the order column
	 * @param placaPartial - partial full filter by 'like' w/ plate string
	 * @return - ordered cursor with result for the filters and order applied
	 */
	public Cursor getAllReportWithFilter(final String orderColumn, final SelectOrderBy orderQualifier, final String placaPartial) {
		// Plate matching ignores case by upper-casing both sides and wrapping the input in %. For
		// example, "abc" becomes "%ABC%" and matches "XABC1234". An empty string gives "%%", which
		// matches every non-null plate.
		String query = "select * from " + REPORTS_TABLE + " where upper(" + REPORTS_PLACA + ") like ? order by " + orderColumn + " " + orderQualifier;
		return db[DB_INDEX_REPORTS].rawQuery(query, new String[]{"%" + placaPartial.toUpperCase() + "%"});
	}

	/**
	 * Retorna uma query com todos os relatorios que sao relacionados ao sistema recebido
	 * @param sysId - sistem id
	 * @param vehicleType - vehicle (axle, front&back or both)
	 * @return - ordered feed with reports
	 */
	public Cursor getReportBySysId(final String sysId, UnderVehicleType vehicleType) {
		// The vehicle type condition and its argument are added together, so the ? count and the
		// array length stay equal: one argument for NONE, two otherwise. Results are newest first
		// by id.
		String query = "select * from " + REPORTS_TABLE + " where " + REPORTS_SISID + " = ?" +
				(vehicleType == UnderVehicleType.NONE ? "" : " and " + REPORTS_VEHICLE_TYPE + " = ?") +
				" order by " + REPORTS_ID + " " + SelectOrderBy.DESC;
		return db[DB_INDEX_REPORTS].rawQuery(query,
                vehicleType == UnderVehicleType.NONE ? new String[]{sysId} : new String[]{sysId, String.valueOf(vehicleType.value)});
	}

	/**
	 * Retorna todos os relatorios filtrados por sistema e pela placa do veiculo, tambem
	 * levando em consideracao o tipo de vistoria requerida
	 */
	public Cursor getReportBySysIdWithFilter(final String sysId, final String placaPartial, UnderVehicleType vehicleType) {
		// Bound arguments follow placeholder order: system id, plate pattern, then vehicle type
		// only when it is not NONE. The plate is matched as in getAllReportWithFilter.
		String query = "select * from " + REPORTS_TABLE + " where " + REPORTS_SISID + " = ?"
				+ " and upper(" + REPORTS_PLACA + ") like ?" +
				(vehicleType == UnderVehicleType.NONE ? "" : " and " + REPORTS_VEHICLE_TYPE + " = ?") +
				" order by " + REPORTS_ID + " " + SelectOrderBy.DESC;
		return db[DB_INDEX_REPORTS].rawQuery(query,
                vehicleType == UnderVehicleType.NONE
                        ? new String[]{ sysId, "%" + placaPartial.toUpperCase() + "%" }
                        : new String[]{ sysId, "%" + placaPartial.toUpperCase() + "%", String.valueOf(vehicleType.value) });
	}
	
	/*
	 * Secao da insercao de dados em tabelas de relatorios
	 */
	
	/**
	 * Insert report in reports table
	 * @param relatorio - inserting report
	 * @return - inserted report with ID
	 */
	public Relatorio insertReport(final Relatorio relatorio){
		// Creation and alteration times get the same value. The id returned by insert (-1 if the
		// insert fails) is written back into the same object, which is returned.
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		relatorio.setDataHoraCriacao(dataHoraAtual);
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		long reportId = db[DB_INDEX_REPORTS].insert(REPORTS_TABLE, null, relatorio.toContentValues());
		relatorio.setId(reportId);
		return relatorio;
	}
	
	/**
	 * Insert trouble code in trouble tables
	 * @param codigoDefeitoList - list with trouble codes
	 * @param relatorio - report for the trouble codes
	 */
	public void insertTroubleCode(final List<CodigoDefeito> codigoDefeitoList, final Relatorio relatorio){
		// One timestamp is taken before the loop, so all codes in the batch and the report's
		// alteration time share it. Each row gets the report id, so the report must already have
		// its id from insertReport. An empty list still updates the alteration time.
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		for(CodigoDefeito codigoDefeito : codigoDefeitoList){
			codigoDefeito.setDataHora(dataHoraAtual);
			ContentValues values = codigoDefeito.toContentValues();
			values.put(TROUBLECODES_REPORTS_ID, relatorio.getId());
			db[DB_INDEX_REPORTS].insert(TROUBLECODES_TABLE, null, values);
		}
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		updateAlterDataReport(relatorio);
	}
	
	/**
	 * Save all and each ECU infos
	 * @param identificacaoECUList - ECU infos to be inserted in DB
	 * @param relatorio - parent report for the infos
	 */
	public void insertEcuInfo(final List<IdentificacaoECU> identificacaoECUList, final Relatorio relatorio){
		// Same batch pattern as insertTroubleCode: one shared timestamp, each row tagged with the
		// report id, and then the parent's alteration time is written.
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		for(IdentificacaoECU identificacaoECU : identificacaoECUList){
			identificacaoECU.setDataHora(dataHoraAtual);
			ContentValues values = identificacaoECU.toContentValues();
			values.put(ECUIDENTIFICATIONS_REPORTS_ID, relatorio.getId());
			db[DB_INDEX_REPORTS].insert(ECUIDENTIFICATIONS_TABLE, null, values);
		}
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		updateAlterDataReport(relatorio);
	}
	
	/**
	 * Save all measures in DB
	 * @param leituraList - the measure list
	 * @param relatorio - the parent report for the measures
	 */
	public void insertMeasure(final List<Leitura> leituraList, final Relatorio relatorio){
		// Inserts each measure with a shared timestamp and the parent id, then updates the
		// report's alteration column once for the whole list.
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		for(Leitura leitura : leituraList){
			leitura.setDataHora(dataHoraAtual);
			ContentValues values = leitura.toContentValues();
			values.put(MEASURES_REPORTS_ID, relatorio.getId());
			db[DB_INDEX_REPORTS].insert(MEASURES_TABLE, null, values);
		}
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		updateAlterDataReport(relatorio);
	}
	
	/**
	 * Save measures in DB
	 * @param leitura - a single measure to be inserted in table
	 * @param relatorio - the parent report for the measure
	 */
	public void insertMeasure(final Leitura leitura, final Relatorio relatorio){
		// Single-measure form: stamps the reading, inserts it under the report id, and also stamps
		// the report, so each call makes two database writes.
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		leitura.setDataHora(dataHoraAtual);
		ContentValues values = leitura.toContentValues();
		values.put(MEASURES_REPORTS_ID, relatorio.getId());
		db[DB_INDEX_REPORTS].insert(MEASURES_TABLE, null, values);
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		updateAlterDataReport(relatorio);
	}
	
	/**
	 * Save one graphic in DB
	 * @param grafico - graphic to be inserted
	 * @param relatorio - parent report for the graphic
	 */
	public void insertGraph(Grafico grafico, Relatorio relatorio){
		// The graph's timestamp is set on the object before toContentValues, so the stored row and
		// the object carry the same time as the report's alteration column.
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		grafico.setDataHora(dataHoraAtual);
		ContentValues values = grafico.toContentValues();
		values.put(GRAPHICS_REPORTS_ID, relatorio.getId());
		db[DB_INDEX_REPORTS].insert(GRAPHICS_TABLE, null, values);
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		updateAlterDataReport(relatorio);
	}

	/**
	 * Tags the under test with the report id required by the NOT NULL foreign key column, inserts
	 * it, and refreshes the report's alteration time.
	 */
	public void insertUnderTest(UnderTest underTest, Relatorio relatorio) {
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		underTest.setDataHora(dataHoraAtual);
		ContentValues values = underTest.toContentValues();
		values.put(UNDER_REPORTS_ID, relatorio.getId());
		db[DB_INDEX_REPORTS].insert(UNDER_TABLE, null, values);
		relatorio.setDataHoraAlteracao(dataHoraAtual);
        updateAlterDataReport(relatorio);
	}
	
	/**
	 * Same order as insertUnderTest: stamp the inspection, insert it with VI_REPORTS_ID, then
	 * update the parent report.
	 */
	public void insertInspecaoVisual(InspecaoVisual inspecaoVisual, Relatorio relatorio) {
		final String dataHoraAtual = Utils.getCurrentDateTime(context);
		inspecaoVisual.setDataHora(dataHoraAtual);
		ContentValues values = inspecaoVisual.toContentValues();
		values.put(VI_REPORTS_ID, relatorio.getId());
		db[DB_INDEX_REPORTS].insert(VI_TABLE, null, values);
		relatorio.setDataHoraAlteracao(dataHoraAtual);
		updateAlterDataReport(relatorio);
	}
	
	/**
	 * Update the update date-time report column with the report's value
	 * @param relatorio - for update DataHoraAlteracao column
	 */
	public void updateAlterDataReport(Relatorio relatorio){
		// Writes only REPORTS_DATAHORAALTERACAO, taken from the object, to the row whose id
		// matches. An id not found in the table updates zero rows.
		ContentValues values = new ContentValues();
		values.put(REPORTS_DATAHORAALTERACAO, relatorio.getDataHoraAlteracao());
		db[DB_INDEX_REPORTS].update(REPORTS_TABLE, values, REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
	}

	/**
	 * Writes only the observation column of the report with this id. The other columns keep their
	 * stored values.
	 */
	public void updateObservacaoReport(Relatorio relatorio){
		ContentValues values = new ContentValues();
		values.put(REPORTS_OBSERVATION, relatorio.getObservacao());
		db[DB_INDEX_REPORTS].update(REPORTS_TABLE, values, REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
	}

	/**
	 * Delete report and, by cascade, all its child rows
	 * @param relatorio - report to be deleted
	 */

	public void deleteReport(Relatorio relatorio) {
		enableForeignKey(true);
        db[DB_INDEX_REPORTS].delete(REPORTS_TABLE, REPORTS_ID + " = ?", new String[]{ String.valueOf(relatorio.getId()) });
		enableForeignKey(false);
		// The diagnosis no longer saves to, or shows, a report that is gone
		Relatorio relatorioAtual = DiagnosticSingleton.getInstance().getRelatorio();
		// Compares ids, not objects, so an equal report loaded separately also clears the
		// singleton. A null current report is skipped.
		if(relatorioAtual != null && relatorioAtual.getId() == relatorio.getId())
			DiagnosticSingleton.getInstance().setRelatorio(null);
	}
    
    public void enableForeignKey(boolean enable)
    {
    	db[DB_INDEX_REPORTS].execSQL("PRAGMA foreign_keys = " + (enable ? "ON" : "OFF") + ";");
    }

	public Cursor getAllUndercarFunctionSimpleMessage(final int aplVersion) {
        // Joins undercar messages through their functions, the module functions and applications
        // to versions. Keeping VERID at or below aplVersion lists the messages of applications
        // available up to that version, without duplicates and in ascending order.
        String query = "select distinct(u.UNDMSG) from UNDERCAR u " +
                " inner join UNDERCAR_FUNCAO uf on uf.UNDMSG=u.UNDMSG " +
                " inner join FUNCAOMODULO fm on fm.FNMMSG=uF.UNFMSG" +
                " inner join APLICACAO apl on apl.APLMODULO=fm.MODID" +
                " inner join VERSAO_APLICACAO va on va.APLID=apl.APLID" +
                " where va.VERID<= ? " +
                " group by u.UNDMSG having (count(uf.UNDMSG) > 0) order by u.UNDMSG asc";

        return this.db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(aplVersion)});
	}

    public Cursor getCheckFunction(final int undmsg) {
        // Returns the UNDCHECK value of the UNDERCAR row or rows whose UNDMSG equals the given id.
        String query = "select UNDCHECK from UNDERCAR u" +
                " where u.UNDMSG= ? ";
        return this.db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(undmsg)});
    }

    public Cursor getAllUndercarFunctionCompleteMessage(final int aplVersion, final int idFunctionSimpleMessage) {
        // Lists the distinct function messages that belong to one simple message, keeping only
        // those whose application is in a version at or below aplVersion. Arguments bind in order:
        // version, then UNDMSG.
        final String query = "select distinct(uf.UNFMSG) from UNDERCAR_FUNCAO uf" +
                " inner join UNDERCAR u on u.UNDMSG=uf.UNDMSG" +
                " inner join FUNCAOMODULO fm on fm.FNMMSG=uF.UNFMSG" +
                " inner join APLICACAO apl on apl.APLMODULO=fm.MODID" +
                " inner join VERSAO_APLICACAO va on va.APLID=apl.APLID" +
                " where va.VERID<= ? and uf.UNDMSG = ? " +
                " order by uf.UNFMSG asc";
        return this.db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(aplVersion), String.valueOf(idFunctionSimpleMessage)});
    }

	// language: 1 = espanhol, 2 = ingles, outro = portugues
	public Cursor getMessages(final int language, final String... params) {
		String select;
		// Language codes: 1 gives the Spanish column, 2 the English one, and any other value the
		// Portuguese one. Here the choice only sets the ORDER BY column; all three texts are
		// selected.
		if (language == 1) {
			select = MENU_ES_LONG;
		} else if (language == 2) {
			select = MENU_EN_LONG;
		} else {
			select = MENU_PT_LONG;
		}

        // The ids are joined with commas and written into the IN list directly, not bound. For
        // example, "12","15" gives "12,15," and then "12,15". params must hold at least one value,
        // because with none substring(0, -1) throws.
        String paramsLong = "";
        for(String s : params){
            paramsLong += s + ",";
        }
        paramsLong = paramsLong.substring(0, paramsLong.length() - 1);

        String query = String.format("select %s, %s, %s, %s  from %s where %s in (" + paramsLong + ") order by %s asc",
                                        MENU_IDX, MENU_PT_LONG, MENU_ES_LONG, MENU_EN_LONG, MENU_TABLE, MENU_IDX, select);
        return db[DataBaseAdapter.DB_INDEX_MSG].rawQuery(query,new String[]{});
	}

	/**
	 * Same id list and language rules as getMessages, but only the chosen language column is
	 * selected, so the cursor has one column.
	 */
	public Cursor getOnlyMessage(final int language, final String... params) {
		String select;
		if (language == 1) {
			select = MENU_ES_LONG;
		} else if (language == 2) {
			select = MENU_EN_LONG;
		} else {
			select = MENU_PT_LONG;
		}

        String paramsLong = "";
        for(String s : params){
            paramsLong += s + ",";
        }
        paramsLong = paramsLong.substring(0, paramsLong.length() - 1);

        String query = String.format("select %s  from %s where %s in (" + paramsLong + ") order by %s asc",
                select, MENU_TABLE, MENU_IDX, select);
        return db[DataBaseAdapter.DB_INDEX_MSG].rawQuery(query,new String[]{});
	}

    /**
     * Function ids are joined into the IN clause the same way as message ids, so at least one is
     * needed. Bound arguments are version then platform, matching the ? order. The language column
     * only sets the sort.
     */
    public Cursor getListAutomaker(int language, int typePlatformID, int typeVersionID, final String... functions) {

        String functionsString = "";
        for(String function: functions){
            functionsString+= function +',';
        }
        functionsString = functionsString.substring(0,functionsString.length() - 1);

        String dbField;
        if (language == 1) {
            dbField = MONTADORAS_MONSPA;
        } else if (language == 2) {
            dbField = MONTADORAS_MONENG;
        } else {
            dbField = MONTADORAS_MONNOME;
        }

        // DISTINCT covers all four selected columns, so one automaker appears once for each
        // distinct combination of its names.
        String query = "select distinct(m.MONID), m.MONNOME, m.MONSPA, m.MONENG from APLICACAO apl "+
                " inner join MONTADORA m on m.MONID=apl.MONID "+
                " inner join VERSAO_APLICACAO va on va.APLID=apl.APLID "+
                " inner join PLATAFORMA_APLICACAO pa on pa.APLID= apl.APLID "+
                " inner join FUNCAOMODULO fm on fm.MODID=apl.APLMODULO" +
                " where (va.VERID<= ?) and (fm.FNMMSG in (" + functionsString + ")) and (pa.PLAID= ?) order by m."+dbField+" asc";

        return db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(typeVersionID),String.valueOf(typePlatformID)});
    }

	/**
	 * Adds the automaker id as a third bound argument, after version and platform. The ORDER BY
	 * column depends on the language and has no direction, so SQLite sorts ascending.
	 */
	public Cursor getListVehicle(int language, int typePlatformID, int typeVersionID, int automakerId, final String... functions) {

		String functionsString = "";
        for(String function: functions){
            functionsString+= function +',';
        }
        functionsString = functionsString.substring(0,functionsString.length() - 1);

		String dbField;
        if (language == 1) {
            dbField = VEICULO_VEISPA;
        } else if (language == 2) {
            dbField = VEICULO_VEIENG;
        } else {
            dbField = VEICULO_VEINOME;
        }

        String query = "select  distinct(v.VEIID), v.VEINOME,v.VEISPA,v.VEIENG from APLICACAO apl "+
                "inner join VEICULO v on v.VEIID=apl.VEIID "+
                "inner join VERSAO_APLICACAO va on va.APLID=apl.APLID " +
                "inner join FUNCAOMODULO fm on fm.MODID=apl.APLMODULO " +
                "inner join PLATAFORMA_APLICACAO pa on pa.APLID= apl.APLID " +
                "where va.VERID<= ? and fm.FNMMSG in ("+functionsString+") and pa.PLAID= ? and apl.MONID= ? " +
                "order by v."+dbField;

		return db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID), String.valueOf(automakerId)});
	}

    /**
     * Narrows the vehicle query further with the vehicle id. Bound order: version, platform,
     * automaker, vehicle.
     */
    public Cursor getListEngine(int language, int typePlatformID, int typeVersionID,
                                int automakerId, int vehicleId, final String[] functions) {

        String functionsString = "";
        for(String function: functions){
            functionsString+= function +',';
        }
        functionsString = functionsString.substring(0,functionsString.length() - 1);

        String strOrder;
        if (language == 1) {
            strOrder = MOTORIZACAO_MOTSPA;
        } else if (language == 2) {
            strOrder = MOTORIZACAO_MOTENG;
        } else {
            strOrder = MOTORIZACAO_MOTNOME;
        }

		String query = "select  distinct(m.MOTID), m.MOTNOME,m.MOTSPA,m.MOTENG from APLICACAO apl "+
				"inner join MOTORIZACAO m on m.MOTID=apl.MOTID "+
				"inner join VERSAO_APLICACAO va on va.APLID=apl.APLID " +
				"inner join FUNCAOMODULO fm on fm.MODID=apl.APLMODULO " +
				"inner join PLATAFORMA_APLICACAO pa on pa.APLID= apl.APLID " +
				"where va.VERID<= ? and fm.FNMMSG in ("+functionsString+") " +
				"and pa.PLAID= ? and apl.MONID= ? and apl.VEIID= ? " +
				"order by m."+strOrder;

		return db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
				String.valueOf(automakerId), String.valueOf(vehicleId)});

    }

    /**
     * An engine id above 0 adds the MOTID condition and its fifth argument together. With 0 or
     * below, engines are not filtered and four arguments are bound.
     */
    public Cursor getListSytemTypes(int language, int typePlatformID, int typeVersionID,
                                    int automakerId, int vehicleId, int engineId, final String[] functions) {

		String functionsString = "";
        for(String function: functions){
            functionsString+= function +",";
        }
        functionsString = functionsString.substring(0,functionsString.length() - 1);

		String strOrder;
        if (language == 1) {
            strOrder = TIPO_SISTEMA_TPSSPA;
        } else if (language == 2) {
            strOrder = TIPO_SISTEMA_TPSENG;
        } else {
            strOrder = TIPO_SISTEMA_TPSNOME;
        }

		String query = "select  distinct(t.TPSID), t.TPSNOME,t.TPSSPA,t.TPSENG from APLICACAO apl "+
				"inner join TIPOSISTEMA t on t.TPSID=apl.TPSID "+
				"inner join VERSAO_APLICACAO va on va.APLID=apl.APLID " +
				"inner join FUNCAOMODULO fm on fm.MODID=apl.APLMODULO " +
				"inner join PLATAFORMA_APLICACAO pa on pa.APLID= apl.APLID " +
				"where va.VERID<= ? and fm.FNMMSG in ("+functionsString+") and pa."+PLATAFORMA_APLICACAO_PLAID+"= ?" +
				" and apl."+APLICACAO_MONID+"= ?  and apl."+APLICACAO_VEIID+"= ? " +
				((engineId > 0) ? " and apl."+APLICACAO_MOTID+"=? " : "") +
				" order by t."+strOrder;

		String[] whereArgs;

		if(engineId > 0){
			whereArgs = new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
					String.valueOf(automakerId), String.valueOf(vehicleId), String.valueOf(engineId)};
		}else{
			whereArgs = new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
					String.valueOf(automakerId), String.valueOf(vehicleId)}; 
		}

		return db[DB_INDEX_CR].rawQuery(query, whereArgs);

	}

	/**
	 * Retorna todos os sistemas disponiveis
	 * @return query com todos os sistemas
	 */
	public Cursor getListSystem(int typePlatformID, int typeVersionID, int automakerId,
				int vehicleId, int engineId, int systemTypeId, final String[] functions) {
		// The four branches build arguments in the order the conditions appear in the query:
		// engine before system type. For example, engine 0 with system type 4 gives five arguments
		// whose last, "4", binds to the TPSID placeholder.
		String functionsString = "";
		for(String function: functions){
			functionsString+= function +',';
		}
		functionsString = functionsString.substring(0,functionsString.length() - 1);

		String[] whereArgs;

		if (engineId > 0 && systemTypeId > 0) {
			whereArgs = new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
					String.valueOf(automakerId), String.valueOf(vehicleId), String.valueOf(engineId), String.valueOf(systemTypeId)};
		}else if(engineId <= 0 && systemTypeId > 0){
			whereArgs = new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
					String.valueOf(automakerId), String.valueOf(vehicleId), String.valueOf(systemTypeId)};
		}else if(engineId > 0 && systemTypeId <= 0){
			whereArgs = new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
					String.valueOf(automakerId), String.valueOf(vehicleId), String.valueOf(engineId)};
		}else{
			whereArgs = new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
					String.valueOf(automakerId), String.valueOf(vehicleId)};
		}

		// Inner joins on SISTEMA and FUNCAOMODULO keep only applications with a known system and a
		// listed function. Rows are ordered by APLREP, not by name, and no language parameter
		// applies.
		String query = "select  distinct(apl.SISID),apl.APLANOINICIAL,apl.APLANOFINAL,apl.APLREP from APLICACAO apl "+
				"inner join VERSAO_APLICACAO va on va.APLID=apl.APLID " +
				"inner join PLATAFORMA_APLICACAO pa on pa.APLID= apl.APLID " +
				"inner join FUNCAOMODULO fm on fm.MODID=apl.APLMODULO " +
				"inner join SISTEMA s on s.SISID=apl.SISID "+
				"where va.VERID<= ? and pa.PLAID= ? "+ "and fm.FNMMSG in ("+functionsString+")" +
				" and apl."+APLICACAO_MONID+"= ? and apl."+APLICACAO_VEIID+"= ? " +
				((engineId > 0) ? " and apl."+APLICACAO_MOTID+"=? " : "") +
				((systemTypeId > 0) ? " and apl."+APLICACAO_TPSID+"=? " : "") +
				" order by apl." + APLICACAO_APLREP;

		return db[DB_INDEX_CR].rawQuery(query, whereArgs);
	}

    public Cursor getListFunctionType(int typePlatformID, int typeVersionID, int automakerId,
                                      int vehicleId, int engineId, final String[] functions) {

        String functionsString = "";
        for(String function: functions){
            functionsString+= function +',';
        }
        functionsString = functionsString.substring(0,functionsString.length() - 1);

        // The engine condition is written as a literal: any engineId of -1 or below selects rows
        // with a NULL MOTID, while 0 or more adds "=engineId". Only four values are bound, so the
        // literal must stay out of the argument array.
        String query = "select  distinct(tfm."+TIPO_FUNCAO_MODULO_TFMMSG+"), tfm."+TIPO_FUNCAO_MODULO_TFMNAME+" from APLICACAO apl " +
				"inner join VERSAO_APLICACAO va on va.APLID=apl.APLID " +
				"inner join FUNCAOMODULO fm on fm.MODID=apl.APLMODULO " +
				"inner join TIPOFUNCAOMODULO tfm on tfm.TFMID=fm.TFMID " +
				"inner join PLATAFORMA_APLICACAO pa on pa.APLID= apl.APLID " +
				"where va.VERID<= ? and fm.FNMMSG in ("+functionsString+") " +
				"and pa."+PLATAFORMA_APLICACAO_PLAID+"= ?" +
				" and apl."+APLICACAO_MONID+"= ? " +
                "and apl."+APLICACAO_VEIID+"= ? " +
				"and apl."+ APLICACAO_MOTID + (engineId > -1 ? " =" + engineId : " is null") +
				" order by tfm."+TIPO_FUNCAO_MODULO_TFMNAME;

        return db[DB_INDEX_CR].rawQuery(query, new String[]{String.valueOf(typeVersionID), String.valueOf(typePlatformID),
                String.valueOf(automakerId), String.valueOf(vehicleId)});

    }

}
