-- rpcsqlitecr.db (DataBaseAdapter.DB_INDEX_CR): the vehicle catalogue. Only the tables and columns the code reads.
-- Ids are INTEGER: the code compares them with quoted text (VERID = '5', VERID <= ?) and splices them into IN (...).
-- user_version 1 = DataBaseHelper's version, so forceCreateDataBase can reopen the file with the helper.
-- Pins and UNDCHECK are stored plain: Cryptography hands them on unchanged.
-- Sample device: platform 1, version 5, 2B makers 01 02 71.
PRAGMA user_version = 1;

-- Row i goes with entry i+1 of the device's 2B maker list (AutomakerActivity.getAvailable): keep MONID order.
CREATE TABLE MONTADORA (MONID INTEGER PRIMARY KEY, MONNOME TEXT NOT NULL, MONSPA TEXT, MONENG TEXT);
INSERT INTO MONTADORA VALUES
	(1, 'Marca A', 'Marca A', 'Make A'),
	(2, 'Marca B', 'Marca B', 'Make B');

CREATE TABLE VEICULO (VEIID INTEGER PRIMARY KEY, VEINOME TEXT NOT NULL, VEISPA TEXT, VEIENG TEXT);
INSERT INTO VEICULO VALUES
	(10, 'Compacto', 'Compacto', 'Hatchback'),
	(11, 'Sedã', 'Sedán', 'Sedan'),
	(20, 'Picape', 'Camioneta', 'Pickup'),
	(21, 'Furgão', 'Furgón', 'Van'),
	(22, 'SUV', 'SUV', 'SUV'),
	(23, 'Utilitário', 'Utilitario', 'Utility');

CREATE TABLE MOTORIZACAO (MOTID INTEGER PRIMARY KEY, MOTNOME TEXT NOT NULL, MOTSPA TEXT, MOTENG TEXT);
INSERT INTO MOTORIZACAO VALUES
	(100, '1.0 8V', '1.0 8V', '1.0 8V'),
	(101, '1.6 16V', '1.6 16V', '1.6 16V'),
	(102, '2.0 Diesel', '2.0 Diésel', '2.0 Diesel');

-- icon: asset images/systemtypes/<TPSID>.rsyt
CREATE TABLE TIPOSISTEMA (TPSID INTEGER PRIMARY KEY, TPSNOME TEXT NOT NULL, TPSSPA TEXT, TPSENG TEXT);
INSERT INTO TIPOSISTEMA VALUES
	(1, 'Motor', 'Motor', 'Engine'),
	(2, 'Freios', 'Frenos', 'Brakes');

CREATE TABLE SISTEMA (SISID INTEGER PRIMARY KEY, SISNOME TEXT NOT NULL, SISSPA TEXT, SISENG TEXT);
INSERT INTO SISTEMA VALUES
	(1000, 'Injeção eletrônica', 'Inyección electrónica', 'Fuel injection'),
	(1001, 'Injeção direta', 'Inyección directa', 'Direct injection'),
	(1002, 'ABS', 'ABS', 'ABS');

-- APLMODULO: module file app_Atec/<APLMODULO>.atec (bit 31 = application search). APLREP: schematic file in app_disk.
-- MOTID NULL = no engine; one vehicle's applications are all NULL or all set (EngineActivity tests the first).
CREATE TABLE APLICACAO (APLID INTEGER PRIMARY KEY, MONID INTEGER NOT NULL, VEIID INTEGER NOT NULL, MOTID INTEGER,
	TPSID INTEGER NOT NULL, SISID INTEGER NOT NULL, APLPOSCONECTOR TEXT, APLMODULO INTEGER NOT NULL, APLREP TEXT,
	APLANOINICIAL INTEGER, APLANOFINAL INTEGER);
INSERT INTO APLICACAO VALUES
	(1, 1, 10, 100, 1, 1000, 'F1', 101, '1.edat', 2008, 2012),
	(2, 1, 10, 100, 1, 1001, 'F1', 101, '2.edat', 2010, NULL),
	(3, 1, 10, 100, 2, 1002, 'F2', 101, NULL, 2008, 2012),
	(4, 1, 10, 101, 1, 1000, 'F1', 101, '1.edat', 2012, 2016),
	(5, 1, 11, NULL, 1, 1000, 'F1', 101, '1.edat', 2011, NULL),
	(6, 2, 20, 102, 1, 1000, 'F1', 101, '1.edat', 2015, NULL),
	(7, 2, 21, NULL, 2, 1002, 'F2', 101, NULL, 2014, 2018),
	-- module 2000: the OBD-II protocol search on the connector's name (D1 tries five protocols)
	(8, 2, 22, NULL, 1, 1000, 'F1', 2000, NULL, 2016, NULL),
	-- -2147483547 = module 101 with bit 31: application search; the device names applications
	-- 10 and 11 (38), read under their negative ids (id | bit 31) and kept out of the lists
	(9, 2, 23, NULL, 1, 1000, 'F1', -2147483547, NULL, 2017, NULL),
	(-2147483638, 2, 23, NULL, 1, 1000, 'F1', 101, NULL, NULL, NULL),
	(-2147483637, 2, 23, NULL, 1, 1001, 'F2', 101, NULL, NULL, NULL);

-- The list screens join on VERID = device version, function mode on VERID <= version.
CREATE TABLE VERSAO_APLICACAO (VERID INTEGER NOT NULL, APLID INTEGER NOT NULL, PRIMARY KEY (VERID, APLID));
INSERT INTO VERSAO_APLICACAO SELECT 5, APLID FROM APLICACAO WHERE APLID > 0;

CREATE TABLE PLATAFORMA (PLAID INTEGER PRIMARY KEY, PLANOME TEXT);
INSERT INTO PLATAFORMA VALUES (1, 'Padrão');

CREATE TABLE PLATAFORMA_APLICACAO (APLID INTEGER NOT NULL, PLAID INTEGER NOT NULL, PRIMARY KEY (APLID, PLAID));
INSERT INTO PLATAFORMA_APLICACAO SELECT APLID, 1 FROM APLICACAO WHERE APLID > 0;

-- images: app_Images/Con<CONID>.jpg, Vei<CONID>.jpg (offers D0); D0 terminals: config.xml <Conector><ID<CONID>>
CREATE TABLE CONECTOR (CONID INTEGER PRIMARY KEY, CONNOME TEXT);
INSERT INTO CONECTOR VALUES (1, 'OBD-II 16 pinos'), (2, 'D1');

-- Pins: "NONE" or 3 characters and the decimal pin (Utils.getPin). IMGAPLCONV/J: app_Images/Img<id>.jpg, NULL = none.
CREATE TABLE APLICACAO_CONECTOR (APLID INTEGER NOT NULL, CONID INTEGER NOT NULL, APLCONPINOX TEXT NOT NULL,
	APLCONPINOY TEXT NOT NULL, IMGAPLCONV TEXT, IMGAPLCONJ TEXT, PRIMARY KEY (APLID, CONID));
INSERT INTO APLICACAO_CONECTOR VALUES
	(1, 1, 'PIN7', 'PIN15', NULL, NULL),
	(2, 1, 'PIN7', 'PIN15', '1', NULL),
	(3, 1, 'PIN3', 'NONE', NULL, NULL),
	(4, 1, 'PIN7', 'PIN15', NULL, NULL),
	(5, 1, 'PIN7', 'PIN15', NULL, NULL),
	(6, 1, 'PIN7', 'PIN15', NULL, NULL),
	(7, 1, 'PIN3', 'NONE', NULL, NULL),
	(8, 2, 'PIN7', 'PIN15', NULL, NULL),
	(9, 1, 'PIN7', 'PIN15', NULL, NULL),
	(-2147483638, 1, 'PIN12', 'PIN13', NULL, NULL),
	(-2147483637, 1, 'PIN6', 'PIN14', NULL, NULL);

-- Functions: TFMNAME is matched against the module's menu option tags (DiagnosticActivity.checkUndercarItems).
CREATE TABLE TIPOFUNCAOMODULO (TFMID INTEGER PRIMARY KEY, TFMMSG INTEGER, TFMNAME TEXT NOT NULL);
INSERT INTO TIPOFUNCAOMODULO VALUES (1, 3, 'ACTUATOR'), (2, 4, 'ADJUSTMENT');

-- MODID = APLMODULO; FNMMSG = MENU_IDX of a module's Actuator/Adjustment item.
CREATE TABLE FUNCAOMODULO (MODID INTEGER NOT NULL, TFMID INTEGER NOT NULL, FNMMSG INTEGER NOT NULL);
INSERT INTO FUNCAOMODULO VALUES (101, 1, 101), (101, 1, 102), (101, 2, 111);

-- One row per FunctionActivity group (UNDMSG = MENU_IDX). UNDCHECK = its UNFMSG list, ascending, ';'-joined (FunctionValidator).
CREATE TABLE UNDERCAR (UNDMSG INTEGER PRIMARY KEY, UNDCHECK TEXT NOT NULL);
INSERT INTO UNDERCAR VALUES (500, '101;102'), (501, '111');

CREATE TABLE UNDERCAR_FUNCAO (UNDMSG INTEGER NOT NULL, UNFMSG INTEGER NOT NULL, PRIMARY KEY (UNDMSG, UNFMSG));
INSERT INTO UNDERCAR_FUNCAO VALUES (500, 101), (500, 102), (501, 111);
