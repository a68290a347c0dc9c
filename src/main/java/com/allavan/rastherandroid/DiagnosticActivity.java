/*
 * Runs one vehicle diagnostic session as a list screen over a Bluetooth link. On creation a wait
 * dialog is shown and the readXml task parses the module XML on a background thread; fillData
 * builds the menu items, checkUndercarItems filters them when a "Function ID" extra is present,
 * and orderItems sorts them before onPostExecute binds the handler and shows the list. The handler
 * is the single entry point for link replies: battery readings, the stop/ack exchange that closes
 * the screen, and the erase-memory state machine tracked in eraseIndex. The closing flags
 * (isFinishingActivity, isReceivingAck, newChoice) are set by the dialogs and read by both the
 * handler and timeOutThread.
 */
package com.allavan.rastherandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.choice.HistoryActivity;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.EcuActivity;
import com.allavan.rastherandroid.functions.GraphicAnalysisActivity;
import com.allavan.rastherandroid.functions.InfoManActivity;
import com.allavan.rastherandroid.functions.ItemsActivity;
import com.allavan.rastherandroid.functions.MeasuresActivity;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.functions.TroubleCodesActivity;
import com.allavan.rastherandroid.screens.ViewReportActivity;
import com.allavan.rastherandroid.utils.DiagnosticSingleton;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("HandlerLeak")
public class DiagnosticActivity extends RastherListActivity {

	/**
	 * Index in the filtered list of the last item matched to a function type by
	 * checkUndercarItems; opened automatically in onPostExecute when a "Function ID" extra is
	 * present.
	 */
	private int autoSelectedPosition = 0;
	/**
	 * Saved language position; selects which MENU_TAB label column fillData reads, with any value
	 * other than Spanish or English falling back to the Portuguese column.
	 */
	private int language;
	/**
	 * Current step of the erase-memory exchange, one of the ERASE_ constants; starts at 0, which
	 * is ERASE_SEND, so the handler ignores ordinary replies until an erase is confirmed.
	 */
	private int eraseIndex;
	/**
	 * Keys of the Item maps built by fillData: Man holds a manual reference, Name the translated
	 * label, Option the keyword used for dispatch and MSG the raw menu code.
	 */
	public static final String ITEM_MAN = "Man";
	public static final String ITEM_NAME = "Name";
	public static final String ITEM_OPTION = "Option";
	public static final String ITEM_MSG = "MSG";
	/**
	 * Keywords compared case-insensitively with each item's Option value in startNextActivity and
	 * orderItems.
	 */
	private static final String OPTION_TROUBLE_CODES_S = "TROUBLECODES";
	private static final String OPTION_MEASURES_S = "DATAVALUE";
	private static final String OPTION_GRAPHIC_ANALISIS_S = "GRAPHICANALISIS";
	private static final String OPTION_ACTURATORS_S = "ACTUATOR";
	private static final String OPTION_ADJUSTMENTS_S = "ADJUSTMENT";
	private static final String OPTION_PROGRAMMINGS_S = "PROGRAM";
	private static final String OPTION_ERASEMEMORY_S = "CLEARMEMORY";
	private static final String OPTION_ECU_S = "ECUNUMBER";
	/**
	 * Pass numbers used by orderItems; the pass number decides which keyword group is moved
	 * forward in that pass.
	 */
	private static final int ORDER_TROUBLE_CODES = 0;
	private static final int ORDER_GRAPHIC_ANALISIS = 1;
	private static final int ORDER_MEASURES = 2;
	private static final int ORDER_ACTURATORS = 3;
	private static final int ORDER_ADJUSTMENTS = 4;
	private static final int ORDER_PROGRAMMINGS = 5;
	private static final int ORDER_ERASEMEMORY = 6;
	private static final int ORDER_ECU = 7;
	/**
	 * Set once the user confirms leaving; from then on non-battery replies drive the close
	 * sequence instead of the erase state machine.
	 */
	private boolean isFinishingActivity;
	/**
	 * False until the first reply to the stop command arrives; the next reply then ends the
	 * screen.
	 */
	private boolean isReceivingAck;
	/**
	 * States of eraseMemory: ERASE_SEND asks for confirmation and sends the request, ERASE_ACK
	 * acknowledges the first reply, ERASE_SHOW_RESULT reports success on the second.
	 */
	private static final int ERASE_SEND = 0;
	private static final int ERASE_ACK = 1;
	private static final int ERASE_SHOW_RESULT = 2;
	/**
	 * Keeps timeOutThread looping; cleared only by finishActivity.
	 */
	private boolean threadRunning;
	public static final int REQUEST_SHOW_REPORT = 1;
	
	/**
	 * Keeps the battery poller running; cleared in onDestroy and when another screen is launched
	 * from the list.
	 */
	private boolean runBatteryThread;
	
	/**
	 * True when the exit came from the "new choice" menu entry, so the close sequence calls
	 * startActivityForNewChoice instead of finishActivity.
	 */
	private boolean newChoice;
	private Thread timeOutThread;
	private ThreadBattery batteryThread;

	/**
	 * Created on the activity's thread with the default constructor, so it runs on the main
	 * looper, the same thread as the dialog click listeners.
	 */
	private final Handler handler = new Handler() {

		private ArrayList<String> data;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:

				// Reduces the raw reply to its data part; element 0 is then tested to tell battery
				// replies from every other reply.
				data = bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);

				if(bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) {
					// Battery replies are handled apart from the close and erase flows, so the
					// 5-second poll does not advance either of them.
					verifyBattery(bluetoothService.cmd.get4DigitInt(data));
				} else {
					if(isFinishingActivity) {
						// Stop exchange: the first reply after sendStop is acknowledged, and only
						// the reply after that ends the screen or opens a new choice.
						if(isReceivingAck) {
							if(newChoice)
								startActivityForNewChoice();
							else
								finishActivity();
						}else {
							isReceivingAck = true;
							bluetoothService.cmd.sendAck();
						}
						// The stored report in the singleton is cleared on each reply while
						// closing.
						DiagnosticSingleton.getInstance().setRelatorio(null);					
					}else {
						// Outside the close sequence, a reply only matters mid-erase; eraseMemory
						// is called with the current step, which moves it to the next step.
						if(eraseIndex != ERASE_SEND)
							eraseMemory(eraseIndex);
					}
				}

				break;
			case BluetoothService.MESSAGE_CONNECTION_LOST:
				dismissAlertDialog();
				showConnectionLost();
				break;
			// A reply timeout offers a retry instead of closing the screen.
			case BluetoothService.MESSAGE_XML_TIME_OUT:
				restartProtocol();
				break;
			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
				showErrorDialog();
				break;
			case BluetoothService.MESSAGE_SCREENLIBSTART:
				startLibStartScreens(activityContext);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler is passed to the base class with the saved state.
		super.onCreate(savedInstanceState, handler);
		isFinishingActivity = false;
		isReceivingAck = false;
		setLabel(getResources().getString(R.string.diagnostic));
		language = sharedPreferences.getInt("Language Position", 0);
		threadRunning = true;
		newChoice = false;
		// Closes the screen if the stop command gets no answer in time
		timeOutThread = new Thread() {
			@Override
			public void run() {

				// Start time is taken when the thread starts, so the first check never fires;
				// after the 1100 ms sleep the elapsed time exceeds 1000 ms and the screen is
				// closed, and the check repeats every 1.1 s until finishActivity clears
				// threadRunning.
				long initFinishTimeOut = SystemClock.uptimeMillis();

				while(threadRunning) {
					if(SystemClock.uptimeMillis() > initFinishTimeOut + (long)1000) {
						dismissAlertDialog();
						dismissDialog();
						if(newChoice)
							startActivityForNewChoice();
						else
							finishActivity();
					}
					try {
						sleep(1100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The wait dialog stays up while readXml runs and is dismissed in its onPostExecute.
		showDialog();
		new readXml().execute(this);
	}

	/**
	 * Creates a new wait dialog only when none exists or the existing one is hidden, so repeated
	 * calls do not stack dialogs.
	 */
	@Override
	protected void showDialog() {
		if(communicatingDialog != null){
			if(!communicatingDialog.isShowing())
				communicatingDialog = Utils.showDialog(this, getResources().getString(R.string.wait));
		}else
			communicatingDialog = Utils.showDialog(this, getResources().getString(R.string.wait));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(menu != null)
			menu.findItem(R.id.view_report).setVisible(existReport());
		// Returning from the lib-start screens: the link is rebound to this handler and an ack is
		// sent, with isReceivingAck already true so a later stop ends the screen on its first
		// reply.
		if(libStartScreens) {
			libStartScreens = false;
			isReceivingAck = true;
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			bluetoothService.cmd.sendAck();
		}
		// In function mode a fresh battery poller is started on each resume; assigning
		// batteryThread first makes any older poller leave its loop the next time it wakes.
		if(extras.containsKey("Function ID")) {
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			runBatteryThread = true;
			batteryThread = new ThreadBattery();
			batteryThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		runBatteryThread = false;
		super.onDestroy();
	}
	
	/**
	 * Polls the battery every 5 s; the reply reaches the handler, which passes it to
	 * verifyBattery.
	 */
	private class ThreadBattery extends Thread {
		@Override
		public void run() {
			// The identity check stops an old instance once onResume has replaced batteryThread
			// with a newer one.
			while(runBatteryThread && batteryThread == this) {
				bluetoothService.mpuReadBattery();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks before leaving the diagnosis; on yes the stop is sent and the close sequence and its
	 * timeout begin.
	 */
	private void createAlertFinishDiag(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.finish_diagnostic);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				bluetoothService.setHandler(handler);
				bluetoothService.resumeSending();
				// isFinishingActivity is set after sendStop, yet the reply cannot be handled
				// earlier because both this listener and the handler run on the main thread.
				bluetoothService.cmd.sendStop();
				isFinishingActivity = true;
				if(!timeOutThread.isAlive())
					timeOutThread.start();
				// Clears the stored global DTC string, which readXml wrote at start.
				sharedPreferences.edit().putString("Global DTC", "").commit();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		AlertDialog sairDiagnostico = builder.create();
		sairDiagnostico.show();
	}

	@Override
	public void onBackPressed() {
		Logger.d("dialog", "onBackPressed");
		createAlertFinishDiag();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_diagnostic, menu);
		this.menu = menu;

		// The "Platform" extra must be a numeric string; platform 4 and function mode hide the
		// technical manual and favorite entries.
		if(Integer.valueOf(extras.getString("Platform")) == 4 || extras.containsKey("Function ID")) {
			menu.removeItem(R.id.manualtec);
			menu.removeItem(R.id.add_favorite);
		}

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.new_choice:
			newChoice();
			return true;
		case R.id.manualtec:
			startManualtec();
			return true;
		case R.id.add_favorite:
			addFavorite();
			return true;
		// Opens the report screen for a result so a deletion there can clear the report held here.
		case R.id.view_report:
			Intent intent = new Intent(this, ViewReportActivity.class);
			intent.putExtra("REPORT", getReportAvaiable());
			startActivityForResult(intent, REQUEST_SHOW_REPORT);
			return true;
		default: 
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only the report request is handled; a DELETED_OK result drops the report from the singleton.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SHOW_REPORT) {
			if(resultCode == ViewReportActivity.DELETED_OK) {
				DiagnosticSingleton.getInstance().setRelatorio(null);
			}
		}
	}

	/**
	 * Same exit flow as createAlertFinishDiag, except that it leaves the global DTC in place and
	 * flags newChoice so the close sequence opens a new choice instead of finishing.
	 */
	private	void newChoice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.finish_diagnostic);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
				// Set before sendStop so both the handler and the timeout thread see it when they
				// end the screen.
				newChoice = true;
				bluetoothService.setHandler(handler);
				bluetoothService.resumeSending();
				bluetoothService.cmd.sendStop();
				isFinishingActivity = true;
				if(!timeOutThread.isAlive())
					timeOutThread.start();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		AlertDialog sairDiagnostico = builder.create();
		sairDiagnostico.show();
	}

	/**
	 * Builds one list item per menu code read from the module XML, with a label translated from
	 * MENU_TAB. The code list and the manual list are parsed from two separate parsers of the same
	 * module and are paired by index, so they must stay the same length and in the same order.
	 */
	private ArrayList<Item> fillData() throws Resources.NotFoundException, XmlPullParserException, IOException {
		ArrayList<String> xmlData = new ArrayList<String>();
		Item aux; 
		xmlData = XmlReader.getXmlDataMenu(Utils.getXmlParserFromModule(this, extras.getString("Module XML"))); 

		ArrayList<Item> xmlDataMans = new ArrayList<Item>();
		xmlDataMans = XmlReader.getXmlDataMans(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this);
		ArrayList<Item> items = new ArrayList<Item>();
		int index;
		// Without measures, the first "9" and first "12" codes are removed from both lists; only
		// the first occurrence of each is removed.
		if(!extras.getBoolean("has measure")){
			index = -1;
			for(int i=0; i<xmlData.size(); i++){
				if(xmlData.get(i).equals("9")){
					index = i;
					break;
				}
			}
			if(index != -1)
				xmlData.remove(index);
			index = -1;
			for(int i=0; i<xmlData.size(); i++){
				if(xmlData.get(i).equals("12")){
					index = i;
					break;
				}
			}
			if(index != -1)
				xmlData.remove(index);
			index = -1;
			for(int i=0;i<xmlDataMans.size(); i++){
				if(xmlDataMans.get(i).getString("Option").equals("9")){
					index = i;
					break;
				}
			}
			if(index != -1)
				xmlDataMans.remove(index);
			index = -1;
			for(int i=0;i<xmlDataMans.size(); i++){
				if(xmlDataMans.get(i).getString("Option").equals("12")){
					index = i;
					break;
				}
			}
			if(index != -1)
				xmlDataMans.remove(index);
		}

		// When the graphic-analysis option is on and no "12" code exists, one is appended to both
		// lists, keeping them paired by index; its Name carries the GRAPHICANALISIS keyword used
		// later for dispatch.
		boolean hasGraphicOption = false;
		if(extras.getBoolean("Option Graphic Analysis")){
			
			for(int i = 0; i < xmlData.size(); i++){
				if(xmlData.get(i).equalsIgnoreCase("12")){
					hasGraphicOption = true;
					break;
				}
			}
			
			if(!hasGraphicOption){
				xmlData.add("12");
				aux = new Item();
				aux.addString(ITEM_OPTION, "12");
				aux.addString(ITEM_MAN, "");
				aux.addString(ITEM_NAME, OPTION_GRAPHIC_ANALISIS_S);
				xmlDataMans.add(aux);
			}
		}
		Cursor cursorXmlData;
		String msg;

		// Example: code "9" with language English queries MENU_EN_LONG where MENU_IDX is "9"; with
		// no matching row the label becomes the not_found string.
		for(Integer i=0; i < xmlData.size(); i++){
			if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
				cursorXmlData = searchDataBase(db, "MENU_TAB", new String[]{"MENU_ES_LONG"}, new String[]{"MENU_IDX"}, new String[]{xmlData.get(i)}, null);
			}else if(language == SettingsActivity.IDIOMA_POS_INGLES){
				cursorXmlData = searchDataBase(db, "MENU_TAB", new String[]{"MENU_EN_LONG"}, new String[]{"MENU_IDX"}, new String[]{xmlData.get(i)}, null);
			}else{
				cursorXmlData = searchDataBase(db, "MENU_TAB", new String[]{"MENU_PT_LONG"}, new String[]{"MENU_IDX"}, new String[]{xmlData.get(i)}, null);
			}
			cursorXmlData.moveToFirst();
			msg = "";
			if(cursorXmlData.getCount() > 0){
				msg = cursorXmlData.getString(0);
			}else{
				msg = getResources().getString(R.string.not_found);
			}
			cursorXmlData.close();

			aux = new Item();
			// Option takes the paired manual entry's Name, which holds the dispatch keyword, while
			// MSG keeps the raw code.
			aux.addString(ITEM_OPTION, xmlDataMans.get(i).getString(ITEM_NAME));
			aux.addString(ITEM_NAME, msg);
			aux.addString(ITEM_MSG, xmlData.get(i));
			aux.addString(ITEM_MAN, "");
			// Man ends as the Man of the last manual entry whose Option equals the code ignoring
			// case, or stays empty when none match.
			for(int j=0; j < xmlDataMans.size(); j++){
				if(xmlDataMans.get(j).getString(ITEM_OPTION).equalsIgnoreCase(xmlData.get(i))){
					aux.addString(ITEM_MAN, xmlDataMans.get(j).getString(ITEM_MAN));
				}
			}
			items.add(aux);

		}

		items = checkUndercarItems(items);

		return items;
	}
	
	/**
	 * Returns the list unchanged outside function mode. In function mode it keeps only items whose
	 * uppercased Option contains a function type from the database or contains TROUBLECODES; with
	 * no function rows the result is empty.
	 */
	private ArrayList<Item> checkUndercarItems(ArrayList<Item> items_) {
		
		if(extras.containsKey("Function ID")) {
		
			ArrayList<Item> items = items_;
			int versionID = Integer.valueOf(extras.getString("Version"));
			int platformID = Integer.valueOf(extras.getString("Platform"));
			int automakerID = Integer.valueOf(extras.getString("Automaker ID"));
			int vehicleID = Integer.valueOf(extras.getString("Vehicle ID"));
			String[] functionIDs = extras.getStringArray("ALL Function ID");
			int engineID;
			
			// A missing or blank engine id is passed to the query as -1; the other ids must be
			// numeric strings or Integer.valueOf throws.
			String engineIDS = extras.getString("Engine ID");
			if (engineIDS != null && !engineIDS.trim().equals(""))
				engineID = Integer.valueOf(engineIDS);
			else
				engineID = -1;
			
			Cursor functionsType = db.getListFunctionType(platformID, versionID, automakerID, vehicleID, engineID, functionIDs);
			functionsType.moveToFirst();
			
			ArrayList<Item> functions = new ArrayList<Item>();
			functionsType.moveToFirst();
			String functionType;
			for(int i = 0; i < functionsType.getCount(); i++) {
				// Column 1 of the current row holds the function type, read before the cursor
				// advances to the next row.
				functionType = functionsType.getString(1);
				functionsType.moveToNext();
				for(Item item : items) {
					String itemOption = item.getString(DiagnosticActivity.ITEM_OPTION).toUpperCase();
					// Matching runs once per function row; an item already in the list is not
					// added again.
					if(!functions.contains(item) && (itemOption.contains(functionType.toUpperCase())
							|| (itemOption.contains("TROUBLECODES")))) {
						functions.add(item);
						// Example: items TROUBLECODES, DATAVALUE, ACTUATOR and one row "actuator"
						// give TROUBLECODES at 0 and ACTUATOR at 1, so autoSelectedPosition
						// becomes 1; TROUBLECODES is kept without changing the position.
						if(itemOption.toUpperCase().contains(functionType.toUpperCase()))
							autoSelectedPosition = functions.size() - 1;
					}
				}
			}
			
			functionsType.close();
			return functions;
		}
		
		
		
		return items_;
		
	}

	/**
	 * Opens the screen for the tapped item's Option keyword and writes a cameFrom tag into both
	 * the shared extras and the intent.
	 */
	@Override
	protected void startNextActivity(int position) {
		boolean active = true;
		Intent intent = null;

		String option = items.get(position).getString(ITEM_OPTION);
		Logger.d("Diagnostic", "Option: " + option);

		if(option.equalsIgnoreCase(OPTION_TROUBLE_CODES_S)){
			
			intent = new Intent(this, TroubleCodesActivity.class);
			extras.putString("cameFrom", "Defeitos");
			intent.putExtra("cameFrom", "Defeitos");
			
		} else if(option.equalsIgnoreCase(OPTION_MEASURES_S)){
			
			intent = new Intent(this, MeasuresActivity.class);
			extras.putString("cameFrom", "Leituras");
			intent.putExtra("cameFrom", "Leituras");
			
		} else if(option.equalsIgnoreCase(OPTION_GRAPHIC_ANALISIS_S)){
			
			intent = new Intent(this, GraphicAnalysisActivity.class);
			extras.putString("cameFrom", "Grafica");
			intent.putExtra("cameFrom", "Grafica");
			
		}else if(option.equalsIgnoreCase(OPTION_ACTURATORS_S)){
			
			intent = new Intent(this, ItemsActivity.class);
			extras.putString("cameFrom", "Atuadores");
			intent.putExtra("cameFrom", "Atuadores");
			
		} else if(option.equalsIgnoreCase(OPTION_ADJUSTMENTS_S)){
			
			intent = new Intent(this, ItemsActivity.class);
			extras.putString("cameFrom", "Ajustes");
			intent.putExtra("cameFrom", "Ajustes");
			
		} else if(option.equalsIgnoreCase(OPTION_PROGRAMMINGS_S)){
			
			intent = new Intent(this, ItemsActivity.class);
			extras.putString("cameFrom", "Programacoes");
			intent.putExtra("cameFrom", "Programacoes");
			
		} else if(option.equalsIgnoreCase(OPTION_ERASEMEMORY_S)){
			// Clear memory opens no screen; it starts the erase confirmation instead.
			active = false;
			eraseMemory(ERASE_SEND);
		} else if(option.equalsIgnoreCase(OPTION_ECU_S)){
			
			intent = new Intent(this, EcuActivity.class);
			extras.putString("cameFrom", "ECU");
			intent.putExtra("cameFrom", "ECU");
			
		}

		if(active){
			// An item with a manual reference opens InfoManActivity instead, with the cameFrom tag
			// chosen above still carried in the copied extras.
			if(!"".equals(items.get(position).getString(ITEM_MAN))){
				intent = new Intent(this, InfoManActivity.class);
				extras.putString("Man", items.get(position).getString(ITEM_MAN));
			}
			intent.putExtras(extras);
			startActivity(intent);

			// Polling stops while the next screen is open; onResume starts a new poller on return
			// in function mode.
			runBatteryThread = false;
		}

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Each row shows the translated Name, not the Option keyword.
	 */
	@Override
	protected void makeListItemChanges(View view, Item item, int position) {
		TextView itemTxt = (TextView) view.findViewById(R.id.txt_item);
		
		if(itemTxt != null)
			itemTxt.setText(item.getString("Name"));
	}

	/**
	 * Called with the items field itself, so items_ and items are one list. Each pass moves the
	 * items matching one keyword to slot auxNumber, shifting the slots between down by one, so the
	 * groups come first in pass order and the rest keep their order.
	 */
	private void orderItems(ArrayList<Item> items_){
		int auxNumber=0;
		Item auxItem;
		// Passes 0 through 6 run; auxNumber counts the items placed so far.
		for(int orderIdx = 0; orderIdx < 7; orderIdx++){
			for(int i = 0; i < items_.size(); i++){

				switch(orderIdx){

				case ORDER_TROUBLE_CODES:   if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_TROUBLE_CODES_S)){
					auxItem = items_.get(i);
					// Example for DATAVALUE, ACTUATOR, TROUBLECODES: pass 0 moves TROUBLECODES to
					// 0, then passes 2 and 3 leave DATAVALUE at 1 and ACTUATOR at 2 in place, with
					// auxNumber reaching 3.
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_GRAPHIC_ANALISIS: if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_GRAPHIC_ANALISIS_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_MEASURES: 	if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_MEASURES_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_ACTURATORS: if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_ACTURATORS_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_ADJUSTMENTS: if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_ADJUSTMENTS_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_PROGRAMMINGS: if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_PROGRAMMINGS_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_ERASEMEMORY: if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_ERASEMEMORY_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				case ORDER_ECU: if(items_.get(i).getString(ITEM_OPTION).equalsIgnoreCase(OPTION_ECU_S)){
					auxItem = items_.get(i);
					for(int j = i; j > auxNumber; j--){
						items.set(j, items.get(j-1));
					}
					items.set(auxNumber, auxItem);
					auxNumber++;
				}
				break;
				}

				// Items whose name starts with "MOTOR" are moved to the top
				if(items_.get(i).getString(ITEM_NAME).length() >= 5){
					if(items_.get(i).getString(ITEM_NAME).substring(0, 5).equalsIgnoreCase("MOTOR")){
						auxItem = items_.get(i);
						for(int j = i; j > 0; j--){
							items.set(j, items.get(j-1));
						}
						items.set(0, auxItem);
					}
				}
			}
		}
	}

	/**
	 * Records the current vehicle selection in the history table; onPostExecute calls it unless
	 * the platform is 4.
	 */
	private void saveInHistory(){
		Cursor cursor_;
		// If the history table cannot be read, try to update its structure first
		try{
			db.getAllHistoryEntries().close();
		}catch(Exception e){
			try{
				db.updateExtras();
			}catch(Exception e2){
				
			}
		}finally{
			cursor_ = db.getAllHistoryEntries();
		}
		Item item = new Item();

		// The four flag keys are stored as "true" or "false" from boolean extras, and the module
		// XML key becomes "2000" for module-2000 selections; every other key copies its string
		// extra.
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++){
			if(i == HistoryActivity.INDEX_HAS_ENGINE_FLAG || i == HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG || i == HistoryActivity.INDEX_SYSTEM_TYPE_FLAG || i == HistoryActivity.INDEX_ID_D0)
				item.addString(HistoryActivity.ITEM_KEYS[i], String.valueOf(extras.getBoolean(HistoryActivity.ITEM_KEYS[i])));
			else if(i == HistoryActivity.INDEX_MODULE_XML && extras.getBoolean("Is Module 2000"))
				item.addString(HistoryActivity.ITEM_KEYS[i], "2000");
			else
				item.addString(HistoryActivity.ITEM_KEYS[i], extras.getString(HistoryActivity.ITEM_KEYS[i]));
		}
		// The second argument is true once the table holds 100 or more rows.
		if(cursor_.getCount() >= 100){
			db.insertInHistory(item, true);
		}else{
			db.insertInHistory(item, false);
		}
		cursor_.close();
	}

	/**
	 * Adds the current selection to favorites unless a row with all the same values already
	 * exists, and shows a toast either way.
	 */
	private void addFavorite(){
		Cursor cursor_ = db.getAllFavoritesEntries();
		Item item = new Item();
		
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++){
			if(i == HistoryActivity.INDEX_HAS_ENGINE_FLAG || i == HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG || i == HistoryActivity.INDEX_SYSTEM_TYPE_FLAG || i == HistoryActivity.INDEX_ID_D0)
				item.addString(HistoryActivity.ITEM_KEYS[i], String.valueOf(extras.getBoolean(HistoryActivity.ITEM_KEYS[i])));
			else if(i == HistoryActivity.INDEX_MODULE_XML && extras.getBoolean("Is Module 2000"))
				item.addString(HistoryActivity.ITEM_KEYS[i], "2000");
			else
				item.addString(HistoryActivity.ITEM_KEYS[i], extras.getString(HistoryActivity.ITEM_KEYS[i]));
		}
		boolean containsAlready = false;
		cursor_.moveToFirst();
		// A row is a duplicate when every column j matches key j ignoring case, with a null column
		// matching only a null value; this depends on the favorites columns following the
		// ITEM_KEYS order.
		for(int i = 0; i < cursor_.getCount(); i++){
			int countAux = 0;
			for(int j = 0; j < HistoryActivity.ITEM_KEYS.length; j++){
				if(cursor_.getString(j) != null){
					if(cursor_.getString(j).equalsIgnoreCase(item.getString(HistoryActivity.ITEM_KEYS[j]))) 
						countAux++;
				}
				else if(item.getString(HistoryActivity.ITEM_KEYS[j]) == null)
					countAux++;
			}
			if(countAux == HistoryActivity.ITEM_KEYS.length)
				containsAlready = true;
			cursor_.moveToNext();
		}
		cursor_.close();
		if(containsAlready){
			Toast.makeText(this, getResources().getString(R.string.already_exists), Toast.LENGTH_LONG).show();
		}else{
			db.insertInFavorites(item, false);
			Toast.makeText(this, getResources().getString(R.string.successfully_add), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Steps the erase exchange: the confirm dialog sends the request, the first reply is
	 * acknowledged, and the second reply shows the success dialog and resets to ERASE_SEND. The
	 * contents of the replies are not read here.
	 */
	private void eraseMemory(int state){
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		switch(state){
		case ERASE_SEND:
			
			myAlertDialog.setTitle(getResources().getString(R.string.warning));
			myAlertDialog.setMessage(getResources().getString(R.string.erase_memory_question));
			myAlertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {

					// Set before the request is sent, so the first answer to it is routed to
					// ERASE_ACK by the handler.
					eraseIndex = ERASE_ACK;

					ArrayList<String> message = new ArrayList<String>();

					message = Utils.createMessageFromString("10 33 00");

					showDialog();

					bluetoothService.setHandler(handler);
					bluetoothService.resumeSending();
					bluetoothService.write(message);
				}});
			myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
				}});
			myAlertDialog.show();

			break;
		// Called by the handler on the first reply; moves to ERASE_SHOW_RESULT before the ack so
		// the next reply shows the result.
		case ERASE_ACK:
			eraseIndex = ERASE_SHOW_RESULT;
			bluetoothService.cmd.sendAck();
			break;
		// Resets to ERASE_SEND first, so later replies are ignored again until a new erase is
		// confirmed.
		case ERASE_SHOW_RESULT:
			eraseIndex = ERASE_SEND;
			myAlertDialog.setTitle(getResources().getString(R.string.warning));
			myAlertDialog.setMessage(getResources().getString(R.string.success));
			myAlertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
				}});
			dismissDialog();
			myAlertDialog.show();
			break;
		}
	}
	


	/**
	 * Pauses the link, stops the timeout loop and marks the protocol as not started before closing
	 * the screen.
	 */
	@Override
	protected void finishActivity() {
		bluetoothService.pauseSending();
		threadRunning = false;
		dismissAlertDialog();
		dismissDialog();
		bluetoothService.setProtocolStarted(false);
		finish();
	}

	/**
	 * Offers a retry after a reply timeout. Retry resumes sending through handleError5000Message;
	 * cancel returns to PositionActivity, with isReceivingAck set so that any later stop exchange
	 * ends on its first reply.
	 */
	private void restartProtocol() {
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				showDialog();

				bluetoothService.resumeSending();
				bluetoothService.handleError5000Message(false);

			}
		};
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dismissDialog();
				communicatingIndex = -2;
				backToPosition();
				isReceivingAck = true;
			}
		};

		dismissDialog();
		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.try_again_question), this,
				onClickListenerPositive, onClickListenerNegative);
		alertDialog.show();
	}

	/**
	 * Shows an error popup that uses the error title as both title and message; its button only
	 * closes it.
	 */
	private void showErrorDialog() {

		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		};

		dismissDialog();
		alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.error_popup_title), this,
				onClickListenerPositive);

		alertDialog.show();
	}

	private void backToPosition() {
		Intent positionIntent = new Intent(this, PositionActivity.class);
		positionIntent.putExtras(extras);
		// CLEAR_TOP finishes the activities above PositionActivity when it is already in the task,
		// this screen included.
		positionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(positionIntent);
	}

	/**
	 * Loads the menu off the main thread and starts the session on the main thread once the load
	 * is done.
	 */
	private class readXml extends AsyncTask<Context, String, String>{

		@Override
		protected String doInBackground(Context... _context) {
			String dtcGlobal =  "";
			String result = "success";
			// Parse errors are printed. Global DTC is then stored as empty, and "error" is
			// returned.
			try {
				dtcGlobal = XmlReader.getDtcGlobalModule(Utils.getXmlParserFromModule(activityContext, extras.getString("Module XML")));
				items = fillData();
				orderItems(items);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				result = "error";
			} catch (IOException e) {
				e.printStackTrace();
				result = "error";
			}
			// Runs on both the success and the error path, so the preference always holds the
			// latest read, or "" after a parse failure.
			sharedPreferences.edit().putString("Global DTC", dtcGlobal).commit();
			return result;
		}

		/**
		 * Runs on the main thread after doInBackground and needs items to be filled.
		 */
		protected void onPostExecute(String result){
			if(result.equals("success")){	

				// History is kept for every platform except 4, matching the menu entries hidden
				// for that platform.
				if(Integer.valueOf(extras.getString("Platform")) != 4)
					saveInHistory();
				
				bluetoothService.setHandler(handler);
				bluetoothService.setProtocolStarted(true);
				bluetoothService.setSearchingObdiiFalse();

				dismissDialog();
				
				// Function mode opens the auto-selected item at once; the list is still set up
				// below, so it is in place when the user returns.
				if(extras.containsKey("Function ID")) 
					startNextActivity(autoSelectedPosition);
				
				startListView(R.id.listview, R.layout.row_list_no_image);

			}else
				showErrorDialog();
		}

	}
}
