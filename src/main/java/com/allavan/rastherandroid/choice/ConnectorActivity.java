/*
 * Lists the connectors of the vehicle application chosen on earlier screens and opens
 * PositionActivity for the one the user picks. onCreate finds the application row, pairs each
 * CONECTOR row with its APLICACAO_CONECTOR pins through fillData, then appends a synthetic D0
 * entry when showD0 finds connectors that have both a vehicle image and pins in config.xml. A
 * click on the D0 entry opens a dialog that sets D0choosen before calling startNextActivity, which
 * branches on that field. The shared extras bundle is filled with the connector data and passed
 * on, and the Bluetooth handler only reacts to battery-read responses.
 */
package com.allavan.rastherandroid.choice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class ConnectorActivity extends RastherListActivity {
	private static final String ITEM_ID = "ID";
	private static final String ITEM_NAME = "Name";
	private static final String ITEM_PIN_X = "Pin X";
	private static final String ITEM_PIN_Y = "Pin Y";
	private String connectorPosition, aplId, module, repId;
	/**
	 * Connectors that have a Vei<ID>.jpg image and pins in config.xml, in the order they appear in
	 * items; the D0 dialog lists them in this order, so a dialog position indexes this list
	 * directly.
	 */
	private ArrayList<Item> itemsThatHaveD0;
	/**
	 * Non-null only between a pick in the D0 dialog and the resulting startNextActivity; onResume
	 * clears it so a later normal click is not taken as a D0 choice.
	 */
	private Item D0choosen;
	/**
	 * Kept as a field so the dialog's item listener can dismiss the dialog that contains it.
	 */
	private AlertDialog alert;

	private final Handler handler = new Handler() {

		private ArrayList<String> data;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				// The first element of the parsed data is the response type, and only a
				// battery-read response is acted on; every other read is ignored here.
				data = bluetoothService.cmd.getDataOrNull((ArrayList) msg.obj);
				if (bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) {
					verifyBattery(bluetoothService.cmd.get4DigitInt(data));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] filter, filterIds;

		// Engine Flag is set by EngineActivity; without an engine the MOTID column is left out of
		// the filter instead of being matched against an empty Engine ID.
		if (extras.getBoolean("Engine Flag")) { // If application has engine
			filter = new String[] { "MONID", "VEIID", "MOTID", "TPSID", "SISID" };
			filterIds = new String[] { extras.getString("Automaker ID"), extras.getString("Vehicle ID"),
					extras.getString("Engine ID"), extras.getString("System Type ID"), extras.getString("System ID") };
		} else { // else if you do not have an engine
			filter = new String[] { "MONID", "VEIID", "TPSID", "SISID" };
			filterIds = new String[] { extras.getString("Automaker ID"), extras.getString("Vehicle ID"),
					extras.getString("System Type ID"), extras.getString("System ID") };
		}

		/*
		 * Conector/Pin selection
		 */
		Cursor aplConectores = searchDbFilterVersionPlatform(true, extras.getString("Version"),
				extras.getString("Platform"), this.db, "APLICACAO", new String[] {
						"APLID",
						"APLPOSCONECTOR",
						"APLMODULO", "APLREP" },
				filter, filterIds, null);

		// Only the first matching application row is used, and columns 0 to 3 follow the order of
		// the requested column array.
		aplConectores.moveToFirst();
		Logger.d("ConnectorActivity", "Application COUNT: " + Integer.valueOf(aplConectores.getCount()).toString());

		aplId = aplConectores.getString(0);
		connectorPosition = aplConectores.getString(1);
		module = aplConectores.getString(2);
		repId = aplConectores.getString(3);

		Logger.d("ConnectorActivity", "Application database::AplId:  " + aplId);
		Logger.d("ConnectorActivity", "Module database::Module:  " + module);
		Logger.d("ConnectorActivity", "Reparation database::Repair:  " + repId);

		// A null position becomes an empty string so the value put into the extras is never null.
		if (null == connectorPosition) {
			connectorPosition = "";
		}

		// Both this query and the CONECTOR query below are ordered by CONID, and fillData pairs
		// their rows by index.
		Cursor appConector = searchDataBase(this.db, "APLICACAO_CONECTOR", new String[] {
				"CONID", "APLCONPINOX",
				"APLCONPINOY" }, new String[] {
				"APLID" }, new String[] { aplId },
				"CONID");

		Cursor conectores = searchDataBase(this.db, appConector, "CONECTOR", new String[] {
				"CONID", "CONNOME" }, new String[] {
				"CONID" }, "CONID");

		items = fillData(conectores, new int[] { 0, 1 }, new String[] { ITEM_ID, ITEM_NAME }, appConector, new int[] {
				1, 2 }, new String[] { ITEM_PIN_X, ITEM_PIN_Y });

		// Created before showD0 runs because showD0 adds to it.
		itemsThatHaveD0 = new ArrayList<Item>();
		// showD0 must be called after items initialized
		if (showD0())
			items.add(newConnectorD0());

		startListView(R.id.listview, R.layout.row_list_no_image);
	}

	@Override
	protected void onResume() {
		super.onResume();
		D0choosen = null;
		// The battery handler is only registered in the function-driven flow, where a Bluetooth
		// session was started by FunctionActivity.
		if (extras.containsKey("Function ID")) {
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			bluetoothService.mpuReadBattery();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_system, menu);
		this.menu = menu;
		if (extras.containsKey("Function ID")) {
			// In the function-driven flow the new-choice entry is hidden rather than removed,
			// while the Manualtec entry is removed for platform 4 or in that flow.
			menu.findItem(R.id.new_choice).setVisible(false);
		}

		if (Integer.valueOf(extras.getString("Platform")) == 4
				|| extras.containsKey("Function ID")) {
			menu.removeItem(R.id.manualtec);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean func = false;
		switch (item.getItemId()) {
		// When clicked the options menu re start the activity
		case R.id.new_choice:
			// Both menu actions are consumed here; any other item falls through to the superclass.
			startActivityForNewChoice();
			func = true;
			break;
		// When clicked the options to read the Manualtec
		case R.id.manualtec:
			startManualtec();
			func = true;
			break;
		default:
			func = super.onOptionsItemSelected(item);
			break;
		}

		return func;
	}

	@Override
	protected void loadHeader() {
		super.loadHeader();
		setLabel(getResources().getString(R.string.connector));
	}

	@Override
	protected void onListItemClick(int index) {
		// The D0 entry is the only item built with ID "-1" (see newConnectorD0), so this tells it
		// apart from real connectors.
		if (items.get(index).getString(ITEM_ID).equalsIgnoreCase("-1")) {
			showPopUpMultipleD0();
		} else {
			startNextActivity(index);
		}
	}

	@Override
	protected void startNextActivity(int index) {
		Logger.d("ConnectorActivity", "Connector position: " + index);
		// if D0 was chosen
		if (D0choosen != null) {
			Intent positionActivity = new Intent(this, PositionActivity.class);
			extras.putString("Conector ID", D0choosen.getString(ITEM_ID));
			extras.putString("Conector Name", "D0");
			extras.putBoolean("Is Connector D0", true);
			extras.putString("Conector Position", connectorPosition);
			extras.putString("Application id", aplId);
			bluetoothService.setSearchApplication(Integer.parseInt(module) < 0);
			// Masking clears the sign bit, for example module "-2147483643" (0x80000005) gives
			// search mode true and Module XML "5", while "12" gives false and "12".
			extras.putString("Module XML", Integer.valueOf(Integer.parseInt(module) & 0x7fffffff).toString());
			extras.putString("Connector Pin X", D0choosen.getString(ITEM_PIN_X));
			extras.putString("Connector Pin Y", D0choosen.getString(ITEM_PIN_Y));
			// The same extras bundle is reused and mutated on every screen, so these keys
			// overwrite any values left from an earlier pick.
			positionActivity.putExtras(extras);
			startActivity(positionActivity);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		} else { // if another connector was chosen

			Cursor pinsOfThisConnector = searchDataBase(db, "APLICACAO_CONECTOR",
					new String[] { "APLCONPINOX",
							"APLCONPINOY",
							"IMGAPLCONV" }, new String[] {
							"APLID",
							"CONID" },
					new String[] { aplId, items.get(index).getString(ITEM_ID) }, null);

			pinsOfThisConnector.moveToFirst();

			// Keys match the D0 branch above, but the ID, name and pins come from the clicked row
			// and Is Connector D0 is false.
			Intent positionActivity = new Intent(this, PositionActivity.class);
			extras.putString("Conector ID", items.get(index).getString(ITEM_ID));
			extras.putString("Conector Name", items.get(index).getString(ITEM_NAME));
			extras.putBoolean("Is Connector D0", false);
			extras.putString("Conector Position", connectorPosition);
			extras.putString("Application id", aplId);
			if (Integer.parseInt(module) < 0) {
				bluetoothService.setSearchApplication(true);

			} else {
				bluetoothService.setSearchApplication(false);
			}
			// the sign bit only flags the application search, the rest is the module
			extras.putString("Module XML", Integer.valueOf(Integer.parseInt(module) & 0x7fffffff).toString());
			Logger.d("ConnectorActivity", "Modulo: " + module);
			extras.putString("Connector Pin X", items.get(index).getString(ITEM_PIN_X));
			extras.putString("Connector Pin Y", items.get(index).getString(ITEM_PIN_Y));
			positionActivity.putExtras(extras);
			startActivity(positionActivity);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	@Override
	protected void makeListItemChanges(View view, Item item, int index) {
		// The row layout may lack this view, in which case the row is left unchanged.
		TextView itemTxt = (TextView) view.findViewById(R.id.txt_item);
		if (itemTxt != null)
			itemTxt.setText(item.getString(ITEM_NAME));
	}

	/**
	 * Row i of connectors supplies ID and name, and row i of aplCons supplies the pins after
	 * Utils.getPin. The loop runs connectors.getCount() times and moves both cursors together, so
	 * aplCons needs at least as many rows.
	 */
	protected ArrayList<Item> fillData(Cursor connectors, int[] cIds, String[] cKeys, Cursor aplCons, int[] ids, String[] keys) {

		ArrayList<Item> items = new ArrayList<Item>();
		Item it;

		// Both cursors start at their first row so row i of each lines up in the loop.
		connectors.moveToFirst();
		aplCons.moveToFirst();
		for (int i = 0; i < connectors.getCount(); i++) {
			it = new Item();

			it.addString(cKeys[0], connectors.getString(cIds[0]));
			it.addString(cKeys[1], connectors.getString(cIds[1]));

			it.addString(keys[0], Utils.getPin(aplCons.getString(ids[0])));
			it.addString(keys[1], Utils.getPin(aplCons.getString(ids[1])));

			items.add(it);

			connectors.moveToNext();
			aplCons.moveToNext();
		}
		return items;

	}

	// verify what connectors with imgveiculo have D0 on config.xml
	private boolean showD0() {
		// Image check first: config.xml is parsed only for connectors that have a vehicle image.
		for (int i = 0; i < items.size(); i++) {
			if (hasVeiImg(items.get(i).getString(ITEM_ID))) {
				if (hasDataInConfigXml(items.get(i)))
					itemsThatHaveD0.add(items.get(i));
			}
		}

		return itemsThatHaveD0.size() > 0;
	}

	private boolean hasDataInConfigXml(Item item) {
		String[] data = null;
		try {
			// Looks up the connector's ID and its two pins in config.xml from the app's internal
			// directory.
			data = XmlReader.getTerminalPins(
					Utils.getXmlParserFromInternalDir(activityContext, "config.xml", null),
					item.getString(ITEM_ID), // das_id
					item.getString(ITEM_PIN_X), // pin_x
					item.getString(ITEM_PIN_Y)); // pin_y

		} catch (XmlPullParserException e) {
			// A parse or read error drops this connector from the D0 list instead of failing the
			// screen.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The connector qualifies when either of the second and third returned values is present.
		return data[1] != null || data[2] != null;
	}

	private boolean hasVeiImg(String id) {
		// Lists the app-private Images directory, so for ID "12" the check is for a file named
		// Vei12.jpg.
		return Arrays.asList(getDir("Images", MODE_PRIVATE).getAbsoluteFile().list()).contains(
				"Vei" + id + ".jpg");
	}

	private Item newConnectorD0() {
		Item connectorD0 = new Item();
		// ID "-1" is the marker onListItemClick uses to open the D0 dialog, and it carries no
		// pins.
		connectorD0.addString(ITEM_ID, "-1");
		connectorD0.addString(ITEM_NAME, "D0 - Conector Múltiplo");
		return connectorD0;
	}

	@SuppressLint("InflateParams")
	private void showPopUpMultipleD0() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.connector));
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_connector_d0, null); // Get view
		ListView lv = (ListView) view.findViewById(R.id.listview);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, this
				.toStringArray(itemsThatHaveD0)));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// This method is called when a item is clicked, in this case here we will
			// open the next Activity with the chosen D0 connector
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The chosen item must be stored before startNextActivity, which reads D0choosen
				// to pick the D0 branch.
				D0choosen = itemsThatHaveD0.get(position);
				startNextActivity(position);
				alert.dismiss();
			}
		});
		builder.setView(view)
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// Empty handler: the dialog's own button handling closes it, and
							// D0choosen stays null.
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		alert = builder.create();
		alert.show();
	}

	private ArrayList<String> toStringArray(ArrayList<Item> itemsThatHaveD0) {
		// Names keep the order of itemsThatHaveD0, which keeps adapter positions valid as indexes
		// into that list.
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < itemsThatHaveD0.size(); i++) {
			items.add(itemsThatHaveD0.get(i).getString(ITEM_NAME));
		}
		return items;
	}
}
