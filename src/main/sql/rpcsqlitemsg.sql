-- rpcsqlitemsg.db (DataBaseAdapter.DB_INDEX_MSG): texts by id. Language Position 0 = PT, 1 = ES, 2 = EN.
-- Ids are INTEGER: they arrive as text ("12", "1.0") and MENU_IDX is spliced into IN (...).
-- MENU/INFO/DTC/CONDDTC are read in LONG only; VALUE/UNIT/STATE in SHORT, MED and LONG.
PRAGMA user_version = 1;

-- Module menu options (Menu/<Option>/MSG; 9 measures, 12 graphic analysis), Actuator/Adjustment/Program items,
-- function groups (UNDERCAR.UNDMSG 500, 501) and functions (FUNCAOMODULO.FNMMSG).
CREATE TABLE MENU_TAB (MENU_IDX INTEGER PRIMARY KEY, MENU_PT_LONG TEXT, MENU_ES_LONG TEXT, MENU_EN_LONG TEXT);
INSERT INTO MENU_TAB VALUES
	(1, 'Códigos de defeito', 'Códigos de falla', 'Trouble codes'),
	(3, 'Atuadores', 'Actuadores', 'Actuators'),
	(4, 'Ajustes', 'Ajustes', 'Adjustments'),
	(5, 'Programações', 'Programaciones', 'Programming'),
	(7, 'Apagar memória', 'Borrar memoria', 'Clear memory'),
	(8, 'Identificação da ECU', 'Identificación de la ECU', 'ECU identification'),
	(9, 'Leituras', 'Lecturas', 'Measures'),
	(12, 'Análise gráfica', 'Análisis gráfico', 'Graphic analysis'),
	(101, 'Bomba de combustível', 'Bomba de combustible', 'Fuel pump'),
	(102, 'Eletroventilador', 'Electroventilador', 'Radiator fan'),
	(111, 'Marcha lenta', 'Ralentí', 'Idle speed'),
	(121, 'Codificação de injetores', 'Codificación de inyectores', 'Injector coding'),
	(500, 'Teste de atuadores', 'Prueba de actuadores', 'Actuator test'),
	(501, 'Ajustes básicos', 'Ajustes básicos', 'Basic adjustments');

-- Screen texts sent by the device (16-bit ids), ECU identification labels (Ecu/Item/MSG), fixed ids 8 and 26.
CREATE TABLE INFO_TAB (INFO_IDX INTEGER PRIMARY KEY, INFO_PT_LONG TEXT, INFO_ES_LONG TEXT, INFO_EN_LONG TEXT);
INSERT INTO INFO_TAB VALUES
	(8, 'Aguarde...', 'Espere...', 'Please wait...'),
	(26, 'Sem descrição', 'Sin descripción', 'No description'),
	(50, 'Número da peça', 'Número de pieza', 'Part number'),
	(51, 'Versão do software', 'Versión del software', 'Software version'),
	(300, 'Acionar bomba de combustível', 'Activar bomba de combustible', 'Activate fuel pump'),
	(301, 'Ligue a ignição', 'Encienda el contacto', 'Turn the ignition on'),
	(302, 'Ligado', 'Encendido', 'On'),
	(303, 'Desligado', 'Apagado', 'Off'),
	(304, 'Teste em andamento', 'Prueba en curso', 'Test in progress'),
	(305, 'Teste concluído', 'Prueba concluida', 'Test finished'),
	(306, 'Eletroventilador ligado', 'Electroventilador encendido', 'Radiator fan on'),
	(307, 'Rotação de marcha lenta', 'Régimen de ralentí', 'Idle speed'),
	(308, 'Gravar os códigos dos injetores?', '¿Grabar los códigos de los inyectores?', 'Write the injector codes?'),
	(309, 'O motor deve estar desligado', 'El motor debe estar apagado', 'The engine must be off'),
	(310, 'Escolha o injetor', 'Elija el inyector', 'Choose the injector'),
	(311, 'Injetor 1', 'Inyector 1', 'Injector 1'),
	(312, 'Injetor 2', 'Inyector 2', 'Injector 2'),
	(313, 'Código do injetor', 'Código del inyector', 'Injector code'),
	(314, 'Código de calibração', 'Código de calibración', 'Calibration code'),
	(315, 'Data da programação', 'Fecha de la programación', 'Programming date'),
	(316, 'Hora da programação', 'Hora de la programación', 'Programming time');

-- DTC/Item/MSG and DTC/Item/COND (303: module 1511, OBD-II)
CREATE TABLE DTC_TAB (DTC_IDX INTEGER PRIMARY KEY, DTC_PT_LONG TEXT, DTC_ES_LONG TEXT, DTC_EN_LONG TEXT);
INSERT INTO DTC_TAB VALUES
	(301, 'Sensor de fluxo de ar - circuito', 'Sensor de flujo de aire - circuito', 'Mass air flow sensor circuit'),
	(302, 'Falha de combustão detectada', 'Fallo de combustión detectado', 'Misfire detected'),
	(303, 'Eficiência do catalisador abaixo do limite', 'Eficiencia del catalizador bajo el límite', 'Catalyst efficiency below threshold');

CREATE TABLE CONDDTC_TAB (CONDDTC_IDX INTEGER PRIMARY KEY, CONDDTC_PT_LONG TEXT, CONDDTC_ES_LONG TEXT, CONDDTC_EN_LONG TEXT);
INSERT INTO CONDDTC_TAB VALUES
	(1, 'Presente', 'Presente', 'Present'),
	(2, 'Intermitente', 'Intermitente', 'Intermittent');

-- Measure names (Value/Item/MSG)
CREATE TABLE VALUE_TAB (VALUE_IDX INTEGER PRIMARY KEY,
	VALUE_PT_SHORT TEXT, VALUE_ES_SHORT TEXT, VALUE_EN_SHORT TEXT,
	VALUE_PT_MED TEXT, VALUE_ES_MED TEXT, VALUE_EN_MED TEXT,
	VALUE_PT_LONG TEXT, VALUE_ES_LONG TEXT, VALUE_EN_LONG TEXT);
INSERT INTO VALUE_TAB VALUES
	(201, 'RPM', 'RPM', 'RPM', 'Rotação', 'Régimen', 'Engine speed', 'Rotação do motor', 'Régimen del motor', 'Engine speed'),
	(202, 'A/C', 'A/A', 'A/C', 'Ar cond.', 'Aire acond.', 'A/C', 'Ar condicionado', 'Aire acondicionado', 'Air conditioning'),
	(203, 'VIN', 'VIN', 'VIN', 'Chassi', 'Bastidor', 'VIN', 'Número do chassi', 'Número de bastidor', 'Vehicle identification number'),
	(204, 'Bat.', 'Bat.', 'Batt.', 'Bateria', 'Batería', 'Battery', 'Tensão da bateria', 'Tensión de batería', 'Battery voltage');

-- Units (Value/Item/Unit)
CREATE TABLE UNIT_TAB (UNIT_IDX INTEGER PRIMARY KEY,
	UNIT_PT_SHORT TEXT, UNIT_ES_SHORT TEXT, UNIT_EN_SHORT TEXT,
	UNIT_PT_MED TEXT, UNIT_ES_MED TEXT, UNIT_EN_MED TEXT,
	UNIT_PT_LONG TEXT, UNIT_ES_LONG TEXT, UNIT_EN_LONG TEXT);
INSERT INTO UNIT_TAB VALUES
	(1, 'rpm', 'rpm', 'rpm', 'rpm', 'rpm', 'rpm', 'rpm', 'rpm', 'rpm'),
	(2, 'V', 'V', 'V', 'V', 'V', 'V', 'Volts', 'Voltios', 'Volts');

-- Digital values (state number sent by the device)
CREATE TABLE STATE_TAB (STATE_IDX INTEGER PRIMARY KEY,
	STATE_PT_SHORT TEXT, STATE_ES_SHORT TEXT, STATE_EN_SHORT TEXT,
	STATE_PT_MED TEXT, STATE_ES_MED TEXT, STATE_EN_MED TEXT,
	STATE_PT_LONG TEXT, STATE_ES_LONG TEXT, STATE_EN_LONG TEXT);
INSERT INTO STATE_TAB VALUES
	(0, 'Desl.', 'Apag.', 'Off', 'Desligado', 'Apagado', 'Off', 'Desligado', 'Apagado', 'Off'),
	(1, 'Lig.', 'Enc.', 'On', 'Ligado', 'Encendido', 'On', 'Ligado', 'Encendido', 'On');
