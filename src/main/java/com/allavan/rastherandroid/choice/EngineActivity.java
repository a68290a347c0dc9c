/*
 * Lists the engines of the chosen vehicle, or skips straight to SystemTypeActivity when there are
 * none. onCreate calls both listing methods, and each one runs only in its own mode: listEngine
 * when no function was chosen, listEngineFilteredByFunction when "Function ID" is in the extras.
 * When no engine is found, startNextActivity records that in the extras and this screen finishes.
 * The header shows the function name, automaker and vehicle, and the Bluetooth handler only reacts
 * to battery-read responses.
 */
package com.allavan.rastherandroid.choice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.RastherListActivity;

import java.util.ArrayList;

public class EngineActivity extends RastherListActivity {

	private static final String ITEM_ID = "ID";
	private static final String ITEM_NAME = "Name";

	/**
	 * Set by whichever listing method runs, before startNextActivity reads it to fill the Engine
	 * keys.
	 */
	private boolean hasEngine;

	private final Handler handler = new Handler() {
		private ArrayList<String> data;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				data = bluetoothService.cmd.getDataOrNull((ArrayList) msg.obj);
				// Only battery-read responses are acted on; other reads are ignored.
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
		// The two calls are guarded by opposite checks on "Function ID", so exactly one of them
		// lists anything.
		listEngine();
		listEngineFilteredByFunction();
	}

	/* Lists the engines of the vehicle when no function was chosen */
	public void listEngine() {
		if (!extras.containsKey("Function ID")) {
			Cursor appMotorization = searchDbFilterVersionPlatform(true, extras.getString("Version"),
					extras.getString("Platform"), this.db, "APLICACAO",
					new String[] { "MOTID" }, new String[] {
							"MONID", "VEIID" },
					new String[] { extras.getString("Automaker ID"), extras.getString("Vehicle ID") }, null);

			appMotorization.moveToFirst();

			// Only the first application row's MOTID decides; a null means the application has no
			// engine.
			if (appMotorization.getString(0) == null) { // not have engine
				hasEngine = false;
				// With no engine, index 0 is never used because startNextActivity sends empty
				// Engine ID and Name, and finish removes this screen so Back skips it.
				startNextActivity(0);
				this.finish();
			} else { // have engine
				hasEngine = true;

				// Engines are matched against the MOTID values in appMotorization and listed
				// sorted by MOTNOME.
				cursor = searchDataBase(this.db, appMotorization, "MOTORIZACAO", new String[] {
						"MOTID", "MOTNOME",
						"MOTSPA", "MOTENG" },
						new String[] { "MOTID" },
						"MOTNOME");

				items = fillData(cursor, ITEM_ID, ITEM_NAME, true);

				startListView(R.id.listview, R.layout.row_list_no_image);
			}
			appMotorization.close();
		}
	}

	/*
	 * Lists the engines of the vehicle filtered by the chosen function
	 */
	public void listEngineFilteredByFunction() {
		if (extras.containsKey("Function ID")) {
			int versionID = Integer.valueOf(extras.getString("Version"));
			int platformID = Integer.valueOf(extras.getString("Platform"));
			int automakerID = Integer.valueOf(extras.getString("Automaker ID"));
			int vehicleID = Integer.valueOf(extras.getString("Vehicle ID"));
			// ALL Function ID is the array FunctionActivity stores after validating the chosen
			// function, so the engines are limited to those functions.
			String[] functionIDs = extras.getStringArray("ALL Function ID");
			// Defaults to language position 1 when the preference was never saved.
			int language = sharedPreferences.getInt("Language Position", 1);

			cursor = db.getListEngine(language, platformID, versionID, automakerID, vehicleID, functionIDs);
			cursor.moveToFirst();
			if (cursor == null || cursor.getCount() == 0) {
				hasEngine = false;
				startNextActivity(0);
				this.finish();
			} else {
				hasEngine = true;

				items = fillData(cursor, ITEM_ID, ITEM_NAME, true);

				startListView(R.id.listview, R.layout.row_list_no_image);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The battery handler is only registered in the function-driven flow.
		if (extras.containsKey("Function ID")) {
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			bluetoothService.mpuReadBattery();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_new_choice, menu);

		this.menu = menu;

		if (extras.containsKey("Function ID")) {
			// The new-choice entry stays in the menu but is hidden in the function-driven flow.
			menu.findItem(R.id.new_choice).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean func;
		switch (item.getItemId()) {
		case R.id.new_choice:
			startActivityForNewChoice();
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
		setLabel(getResources().getString(R.string.engine));

		// With function "A" and automaker "B" the title reads "A - B"; with no function it reads
		// just "B".
		String function = extras.containsKey("Function ID") ? extras.getString("Function Name")
				: "";

		TextView autoText = (TextView) findViewById(R.id.txt_title_automaker);
		String automakerStr = extras.getString("Automaker Name");
		function = function.isEmpty() ? function : function + " - ";
		autoText.setText(String.format("%s%s", function, automakerStr));
		autoText.setVisibility(View.VISIBLE);

		TextView veiText = (TextView) findViewById(R.id.txt_title_vehicle);
		veiText.setText(extras.getString("Vehicle Name"));
		veiText.setVisibility(View.VISIBLE);
	}

	@Override
	protected void startNextActivity(int index) {

		Intent intent = new Intent(this, SystemTypeActivity.class);
		// Engine Flag is what ConnectorActivity reads to decide whether to filter applications by
		// MOTID.
		extras.putBoolean("Engine Flag", hasEngine);
		extras.putString("Engine ID", hasEngine ? items.get(index).getString(ITEM_ID) : "");
		extras.putString("Engine Name", hasEngine ? items.get(index).getString(ITEM_NAME) : "");
		intent.putExtras(extras);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		return;
	}

	@Override
	protected void makeListItemChanges(View view, Item item, int index) {
		TextView itemTxt = (TextView) view.findViewById(R.id.txt_item);
		if (itemTxt != null)
			itemTxt.setText(item.getString(ITEM_NAME));
	}
}
