/*
 * Lists automakers from the local database and then narrows the list using a reply received over
 * Bluetooth. onCreate builds the items through one of two lookups, chosen by whether extras hold
 * "Function ID", shows a progress dialog, and has a background thread send "2B" after 500 ms. The
 * reply reaches the handler: a battery response goes to verifyBattery, and any other response goes
 * to getAvailable, which filters and sorts the items and shows the list. The fields monIds and
 * items are filled by the lookups and read by getAvailable. A tapped row stores the automaker in
 * extras and opens VehicleActivity.
 */
package com.allavan.rastherandroid.choice;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class AutomakerActivity extends RastherListActivity {

	private static final String ITEM_ID = "ID";
	private static final String ITEM_NAME = "Name";
	private static final String ITEM_IMAGE_PATH = "Image Path";
	private boolean isReconnecting;
	private String[] monIds;
	
	

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		// Runs on the main thread, so list and dialog changes made from here are allowed.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				if (isReconnecting){
					dismissDialog();
					isReconnecting = false;
				}
				@SuppressWarnings("unchecked")
				ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;
				ArrayList<String> data = bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);
				// A battery response is checked first, because in function mode the automaker
				// reply below triggers a battery read whose answer comes back through this same
				// handler.
				if (bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))){
					verifyBattery(bluetoothService.cmd.get4DigitInt(data));
				} else {
					// In function mode, once the list is built, a battery read is requested.
					getAvailable(bluetoothService.cmd.getData(receivedMessage));
					if (extras.containsKey("Function ID")){
						bluetoothService.mpuReadBattery();
					}
				}
				break;
			case BluetoothService.MESSAGE_CONNECTION_LOST:
				dismissAlertDialog();
				showConnectionLost();
				break;
			case BluetoothService.MESSAGE_SCREENLIBSTART:
				// "--" makes showErrorPopUp show the communication error text with no suffix.
				showErrorPopUp("--");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, handler);
		isReconnecting = false;
		sharedPreferences = getSharedPreferences("Rasther Preferences",
				MODE_PRIVATE);
		
		// Both values are kept as strings with "0" as default, and the lookups below parse them
		// with Integer.valueOf.
		extras.putString("Version", sharedPreferences.getString("Version", "0"));
		extras.putString("Platform", sharedPreferences.getString("Platform", "0"));

		
		// Only one of these does any work, because each is guarded by the opposite test on
		// "Function ID".
		listAutomaker();
		listAutomakerFilteredByFunction();
		
		final ArrayList<String> message = new ArrayList<String>();
		message.add("2B");
		
		showDialog();

		// The 500 ms wait runs off the main thread, and the handler is attached before the request
		// is written so the reply is routed here.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);
					bluetoothService.setHandler(handler);
					bluetoothService.resumeSending();
					bluetoothService.write(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Communication is stopped only when the connection state is non-zero and the screen is
		// not in function mode.
		if (bluetoothService.getConnectionState() != 0){
			if (!extras.containsKey("Function ID")){
				bluetoothService.stopCommunication();
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_automaker, menu);
		this.menu = menu;
		// In function mode the favorites and history entries are hidden.
		if (extras.containsKey("Function ID")){
			menu.findItem(R.id.favorites).setVisible(false);
			menu.findItem(R.id.history).setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.favorites:
			Intent intent = new Intent(this, FavoritesActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
			break;
		case R.id.history:
			Intent intent2 = new Intent(this, HistoryActivity.class);
			intent2.putExtras(extras);
			startActivity(intent2);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected void loadHeader() {
		setLabel(getResources().getString(R.string.automaker));
		
		if (extras.containsKey("Function Name")){
			TextView automaker = (TextView) findViewById(R.id.txt_title_automaker);
			automaker.setText(extras.getString("Function Name"));
			automaker.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void startNextActivity(int position) {
		Intent intent = new Intent(this, VehicleActivity.class);
		extras.putString("Automaker ID", items.get(position).getString(ITEM_ID));
		extras.putString("Automaker Name", items.get(position).getString(ITEM_NAME));
		extras.putString("Automaker Image Path", items.get(position).getString(ITEM_IMAGE_PATH));
		// The length check keeps substring from throwing on names shorter than five characters.
		// For example, "MOTOS X" sets the flag true, while "FIAT" and "BMW" set it false.
		if (items.get(position).getString(ITEM_NAME).length() >= 5) {
			if (items.get(position).getString(ITEM_NAME).substring(0, 5).equals("MOTOS")) {
				extras.putBoolean("Motorcycle Flag", true);
			} else {
				extras.putBoolean("Motorcycle Flag", false);
			}
		} else {
			extras.putBoolean("Motorcycle Flag", false);
		}
		intent.putExtras(extras);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void makeListItemChanges(View view, Item item, int position) {
		TextView itemTxt = (TextView) view.findViewById(R.id.txt_item);
		if (itemTxt != null) {
			itemTxt.setText(item.getString(ITEM_NAME));
		}
		Logger.d("Automaker", "Montadora: " + item.getString(ITEM_NAME)+" - ID: "+item.getString(ITEM_ID));
		// Each bound row gets the same image path, which startNextActivity later copies into
		// extras.
		item.addString(ITEM_IMAGE_PATH, "images/automakers/dot.png");
	}
	
	/**
	 * Walks items from the end so that removing index i does not shift items not yet visited. Item
	 * i is paired with response entry i+1, so entry 0 is skipped. Any item named "[EXPERIMENTAL]"
	 * is removed. Outside function mode an item is also removed when its entry is "FF" or its ID
	 * is not in monIds, compared case-insensitively. For example, in normal mode with data [x,
	 * "01", "FF"], the second item is dropped.
	 */
	private void getAvailable(ArrayList<String> data){
		for (int i = items.size() - 1; i >= 0; i--) {
			// The comparison key is set on each item before the sort below orders the list.
			items.get(i).setComparationKey("Name");
			if ((data.get(i+1).equals("FF") && !extras.containsKey("Function ID")) || items.get(i).getString("Name").equalsIgnoreCase("[EXPERIMENTAL]")){
				items.remove(i);
			} else {
				boolean willRemove = true;
				for (int j = 0; j < monIds.length; j++){
					if (items.get(i).getString("ID").equalsIgnoreCase(monIds[j])){
						willRemove = false;
					}
				}
				if (willRemove && !extras.containsKey("Function ID")){
					items.remove(i);
				}
			}
		}
		Collections.sort(items);
		startListView(R.id.listview, R.layout.row_list_no_image);
		// Closes the progress dialog opened in onCreate, now that the list is shown.
		dismissDialog();
	}
	
	private void showErrorPopUp(String send_error) {
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActivity();
			}
		};

		// A real error code is appended to the message, while "--" shows the message alone.
		if (!send_error.equalsIgnoreCase("--")) {
			alertDialog = Utils.showErrorPopUp(getResources().getString(
					R.string.error_popup_title),
					getResources().getString(R.string.communication_error)
							+ send_error, this,			
					onClickListenerPositive);
			alertDialog.show();

		} else {
			alertDialog = Utils.showErrorPopUp(getResources().getString(
					R.string.error_popup_title),
					getResources().getString(R.string.communication_error),
					this, onClickListenerPositive);
			alertDialog.show();
		}
	}
	
	/**
	 * Obtém cursor para motadoras e define mecânismo para função caso banco
	 * esteja desatualizado.
	 */
	public void listAutomaker() {
		// Starts at the stored version and steps down until APLICACAO returns MONIDs for the
		// platform or the version falls below 1. For example, if "Version" is "5" and only version
		// 3 has rows, the loop ends at 3. If no version has rows, it ends at 0. A starting value
		// of "0" runs the loop once.
		if (!extras.containsKey("Function ID")) {
		Cursor cursor1 = null;
		Integer aVerID = Integer.valueOf(extras.getString("Version"));

		try {
			try {
				do {
					// Closes the previous attempt's cursors before querying the next version.
					if (cursor1 != null) { // fecha cursores da versão anterior
						cursor1.close();
						if (cursor != null) {
							cursor.close();
						}
					}
					cursor1 = searchDbFilterVersionPlatform(true,
							aVerID.toString(),
							extras.getString("Platform"),
							db, // handler para BD
							"APLICACAO", // nome da tabela
							new String[] { "MONID" }, // elementos do
														// SELECT
							null,
							null,
							null);
					
					monIds = cursorToString(cursor1, 0);

					// SELECT MONTADORA.MONID, MONTADORA.MONNOME,
					// MONTADORA.MONSPA, MONTADORA.MONENG FROM MONTADORA;
					cursor = searchDataBase(db, "MONTADORA", new String[] {
							"MONID", "MONNOME",
							"MONSPA", "MONENG" }, null,
							null, null);

					// Items come from the whole MONTADORA table on every attempt, and the version
					// limit is applied later through monIds in getAvailable.
					items = fillData(
							cursor,
							"ID", // nome da chave
							"Name", // nome do valor
							true);

					Logger.d("Automaker", "List Montadoras:: VerID="
							+ aVerID.toString() + " - " + monIds);
					if (monIds.length == 0) {						
						aVerID = aVerID - 1;						
					}

				} while ((monIds.length == 0) && (aVerID >= 1));
			
			} catch (Exception e) {

				e.printStackTrace();
				showErrorPopUp(getResources().getString(R.string.try_again));
			}
		} finally {
			if (cursor1 != null) { // fecha cursor de verids
				cursor1.close();
			}
		}

		// When a lower version was used, it replaces "Version" in extras and a toast reports it.
		if (!aVerID.equals(Integer.valueOf(extras.getString("Version")))) { // versão
																		// encontrada
																		// no BD
																		// difere
																		// da
																		// habilitada
			extras.putString("Version", Integer.toString(aVerID)); // salva
																	// versão
																	// encontrada
																	// como VerID
																	// dentro do
																	// campo
																	// Versão
			Logger.d("Automaker",
					"VersaoHabilitada="
							+ sharedPreferences.getString("Version", "0")
							+ " Versão encontrada no BD: " + aVerID);
			Toast.makeText(getApplicationContext(), R.string.update_avaliable,
					Toast.LENGTH_LONG).show();
		}
		}
	}

	/**
	 * Obtém cursor para motadoras automotivas caso function lock Está ativa.
	 */
	public void listAutomakerFilteredByFunction() {
		// This variant serves function mode: the database query combines language, platform,
		// version and all function IDs, and monIds is read from column 0 of that same cursor.
		if (extras.containsKey("Function ID")) {
			Cursor cursor1 = null;
			int versaoID = Integer.valueOf(extras.getString("Version"));
			int plataformaID = Integer.valueOf(extras.getString("Platform"));
			String[] functionIDs = extras.getStringArray("ALL Function ID");
			try {
				while (true) {
					if (cursor1 != null) { // fecha cursor da versão anterior
						cursor1.close();
					}
					// Without a saved "Language Position", language 1 is used.
					int language = sharedPreferences.getInt(
							"Language Position", 1);

					cursor = db.getListAutomaker(
							language, plataformaID, versaoID, functionIDs);

					monIds = cursorToString(
							cursor,
							0);

					items = fillData(cursor, "ID", // nome da chave
							"Name", // nome do valor
							true);
					if (monIds.length == 0) {// se nenhum resultado para mesma
												// versão
						versaoID--;// tenta versão anterior
					}

					// The loop stops on the first version with results, or once the version drops
					// below 1.
					if ((monIds.length != 0) || (versaoID < 1)) {
						break; //para de pesquisar
					}
					// Only an empty result cursor is kept here, to be closed on the next pass,
					// while the last query stays in the cursor field.
					cursor1 = cursor;
				}
			} catch (Exception e) {

				e.printStackTrace();
				showErrorPopUp(getResources().getString(R.string.try_again));
			} finally {
				if (cursor1 != null) {
					cursor1.close();
				}
			}

			// Same as listAutomaker: a version different from the stored one is written back into
			// extras and a toast is shown.
			if (versaoID != Integer.valueOf(extras.getString("Version"))) { // versão
																			// encontrada
																			// no BD
																			// difere
																			// da
																			// habilitada
				extras.putString("Version", Integer.toString(versaoID)); // salva
																			// versão
																			// encontrada
																			// como
																			// VerID
																			// dentro
																			// do
																			// campo
																			// Versão
				Logger.d("Automaker",
						"VersaoHabilitada="
								+ sharedPreferences.getString("Version", "0")
								+ " Versão encontrada no BD: " + versaoID);
				Toast.makeText(getApplicationContext(),
						R.string.update_avaliable, Toast.LENGTH_LONG).show();
			}

		}

	}

}
