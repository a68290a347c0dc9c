/*
 * Checks a fresh install's sample data without walking screens: catalogue queries filtered by
 * version and platform, the conversion of pin names to hex, and every list the reader takes from
 * module 101. Each test installs and runs the splash, so the databases and the module file are in
 * place before any query.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.functions.RastherListActivity.Item;
import com.allavan.rastherandroid.host.Host;
import com.allavan.rastherandroid.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChainRulesTest {

	/** A fresh install after its splash: the sample databases and module in place. */
	private static Application installed() throws Exception {
		// The screen the splash starts is only awaited, for up to 20000 ms, and then dropped; the
		// tests need just the files the splash left.
		Application app = Host.install();
		Robolectric.buildActivity(RastherAndroid.class).setup();
		Host.nextStarted(20000);
		return app;
	}

	/**
	 * Reads the first column of every row and closes the cursor, so the cursor cannot be used
	 * afterwards.
	 */
	private static List<String> column0(Cursor c) {
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		return ids;
	}

	private static List<String> keys(List<Item> items, String key) {
		List<String> values = new ArrayList<String>();
		for (Item item : items)
			values.add(item.getString(key));
		return values;
	}

	/** The list screens take applications of exactly the device's version and platform; function mode takes versions up to it. */
	@Test
	public void catalogueQueriesFilterByVersionAndPlatform() throws Exception {
		// The CR database stays open through every query below and is closed at the end.
		DataBaseAdapter db = new DataBaseAdapter(installed()).open(DataBaseAdapter.DB_INDEX_CR);
		String[] vehicle = { "VEIID" }, automaker = { "MONID" }, one = { "1" };
		// Version 5 with platform 1 finds applications 10 and 11; changing the version to 6 or the
		// platform to 2 finds none, the exact match the test names.
		assertEquals(Arrays.asList("10", "11"), column0(db.getEntriesFilterVersionPlatform(true, "5", "1", "APLICACAO", vehicle, automaker, one, "VEIID")));
		assertEquals(0, column0(db.getEntriesFilterVersionPlatform(true, "6", "1", "APLICACAO", vehicle, automaker, one, null)).size());
		assertEquals(0, column0(db.getEntriesFilterVersionPlatform(true, "5", "2", "APLICACAO", vehicle, automaker, one, null)).size());

		// With the third argument at 6 both vehicles come back, at 4 none, and a 2 as second
		// argument also removes both, so this query accepts versions up to the given one.
		assertEquals(Arrays.asList("10", "11"), column0(db.getListVehicle(0, 1, 6, 1, "101", "111")));
		assertEquals(0, column0(db.getListVehicle(0, 1, 4, 1, "101")).size());
		assertEquals(0, column0(db.getListVehicle(0, 2, 5, 1, "101")).size());
		assertEquals(Arrays.asList("1000", "1001"), column0(db.getListSystem(1, 5, 1, 10, 100, 1, new String[] { "101" })));
		assertEquals(Arrays.asList("1002"), column0(db.getListSystem(1, 5, 2, 21, -1, -1, new String[] { "111" })));
		// Called with the same 11 and 0 as the next call, which returns the single system 1000.
		assertEquals(Arrays.asList("1"), column0(db.getListSytemTypes(0, 1, 5, 1, 11, 0, new String[] { "101" })));
		assertEquals(Arrays.asList("1000"), column0(db.getListSystem(1, 5, 1, 11, 0, 1, new String[] { "101" })));
		db.close(DataBaseAdapter.DB_INDEX_CR);
	}

	/** Database pins: "NONE" is no pin, "PINn" the decimal pin n as one hex byte. */
	@Test
	public void pinsAreHexBytes() {
		// Results here are two upper-case hex digits: 7 gives 07, 15 gives 0F, 255 gives FF.
		assertEquals("00", Utils.getPin("NONE"));
		assertEquals("07", Utils.getPin("PIN7"));
		assertEquals("0F", Utils.getPin("PIN15"));
		assertEquals("FF", Utils.getPin("PIN255"));
	}

	/** Module 101 as the app reads it: download blocks, time-out, menu options with their MSG ids and every list. */
	@Test
	public void moduleParses() throws Exception {
		Application app = installed();
		// Every read asks for its own parser of module 101, so no read depends on where the one
		// before stopped.
		assertEquals(Arrays.asList("59585B5A5D5C5F5E", "5150535255545756"), XmlReader.getXmlDataSoftwareDevice(Utils.getXmlParserFromModule(app, "101")));
		assertEquals(10000, XmlReader.getInitTimeout(Utils.getXmlParserFromModule(app, "101")));
		// Menu ids come back in file order, not sorted: 9 and 12 sit before 3.
		assertEquals(Arrays.asList("1", "9", "12", "3", "4", "5", "7", "8"), XmlReader.getXmlDataMenu(Utils.getXmlParserFromModule(app, "101")));
		List<Item> options = XmlReader.getXmlDataMans(Utils.getXmlParserFromModule(app, "101"), app);
		assertEquals(Arrays.asList("TroubleCodes", "DataValue", "GraphicAnalisis", "Actuator", "Adjustment", "Program", "ClearMemory", "EcuNumber"), keys(options, "Name"));
		// Man runs parallel to Name; options without one give an empty string, and only EcuNumber
		// carries text.
		assertEquals(Arrays.asList("", "", "", "", "", "", "", "Ligue a ignição"), keys(options, "Man"));
		// Actuator, Adjustment and Program items are all read by this one call, told apart by the
		// section name.
		List<Item> actuators = XmlReader.getXmlAdjustmentItems(Utils.getXmlParserFromModule(app, "101"), app, "Actuator");
		assertEquals(Arrays.asList("101", "102"), keys(actuators, "Msg"));
		assertEquals("Ligue a ignição", actuators.get(1).getString("Man"));
		assertEquals(Arrays.asList("111"), keys(XmlReader.getXmlAdjustmentItems(Utils.getXmlParserFromModule(app, "101"), app, "Adjustment"), "Msg"));
		assertEquals(Arrays.asList("121"), keys(XmlReader.getXmlAdjustmentItems(Utils.getXmlParserFromModule(app, "101"), app, "Program"), "Msg"));
		List<Item> values = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(app, "101"), app);
		assertEquals(Arrays.asList("201", "202", "203", "204"), keys(values, "Message"));
		// Typename pairs with Message by position: 201 and 204 are Analogic.
		assertEquals(Arrays.asList("Analogic", "Digital", "String", "Analogic"), keys(values, "Typename"));
		List<Item> dtcs = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(app, "101"), app);
		// DTC, Msg and Cond lists run parallel, one entry per trouble code.
		assertEquals(Arrays.asList("P0100", "P0300"), keys(dtcs, "DTC"));
		assertEquals(Arrays.asList("301", "302"), keys(dtcs, "Msg"));
		assertEquals(Arrays.asList("1", "2"), keys(dtcs, "Cond"));
		assertEquals(Arrays.asList("50", "51"), XmlReader.getXmlDataEcu(Utils.getXmlParserFromModule(app, "101")));
	}
}
