/*
 * Lists the saved selections from the history table, newest first, and reopens one by running a
 * Bluetooth exchange with the device and then launching the screens that lead to the diagnostic
 * screen. A tap stores the row position, the pins and the module, loads the module's device
 * messages and timeout from its XML, and sends the start command. Each reply then reaches handler,
 * which uses communicatingIndex and isReceivingAck to alternate between acknowledging and sending
 * the next message. Past softwareDeviceMessages.size() + 3 it runs readXml, which loads the
 * measure list once and writes the supported-measure query. The reply sets hasMeasures and
 * hasGraphicAnalysisOption, and the next acknowledged reply calls startNextActivity.
 */
package com.allavan.rastherandroid.choice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.DiagnosticActivity;
import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.screens.ScreenLibStartActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * HandlerLeak is suppressed because handler is an anonymous inner Handler that holds a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class HistoryActivity extends RastherListActivity {
	/**
	 * Order matches the columns of the history cursor: fillData reads column j into ITEM_KEYS[j],
	 * so keys 0 to 23 must follow the table layout. Positions 3, 6, 20 and 22 hold booleans; every
	 * copy loop below tests those four by their INDEX_ constants. "Schematic", position 23, has no
	 * INDEX_ constant but is still copied by every loop.
	 */
	public static final String[] ITEM_KEYS = new String[] { 
		"Automaker ID",	"Automaker Name", "Automaker Image Path", "Motorcycle Flag",
		"Vehicle ID",	"Vehicle Name", "Engine Flag",	"Engine ID", 
		"Engine Name",	"System Type ID","System Type Name", "System Type Image Path",
		"System ID", "System Name", "Conector ID", "Conector Name",
		"Conector Position", "Connector Pin X",	"Connector Pin Y", "Application id",
		"System Type FLAG", "Module XML", "Is Connector D0", "Schematic" };


	public static final int INDEX_AUTOMAKER_ID = 0;
	public static final int INDEX_AUTOMAKER_NAME = 1;
	public static final int INDEX_AUTOMAKER_IMG_PATH = 2;
	public static final int INDEX_IS_MOTORCYCLE_FLAG = 3;
	public static final int INDEX_VEHICLE_ID = 4;
	public static final int INDEX_VEHICLE_NAME = 5;
	public static final int INDEX_HAS_ENGINE_FLAG = 6;
	public static final int INDEX_ENGINE_ID = 7;
	public static final int INDEX_ENGINE_NAME = 8;
	public static final int INDEX_SYSTEM_TYPE_ID = 9;
	public static final int INDEX_SYSTEM_TYPE_NAME = 10;
	public static final int INDEX_SYSTEM_TYPE_IMG_PATH = 11;
	public static final int INDEX_SYSTEM_ID = 12;
	public static final int INDEX_SYSTEM_NAME = 13;
	public static final int INDEX_CONNECTOR_ID = 14;
	public static final int INDEX_CONNECTOR_NAME = 15;
	public static final int INDEX_CONNECTOR_POS = 16;
	public static final int INDEX_PIN_X = 17;
	public static final int INDEX_PIN_Y = 18;
	public static final int INDEX_APLID = 19;
	public static final int INDEX_SYSTEM_TYPE_FLAG = 20;
	public static final int INDEX_MODULE_XML = 21;
	public static final int INDEX_ID_D0 = 22;

	/**
	 * Device messages read from the selected module XML. Their count N sets the exchange bounds: a
	 * firmware match jumps communicatingIndex to N, N + 3 is the last message step, and anything
	 * above N + 3 belongs to the measure query.
	 */
	private ArrayList<String> softwareDeviceMessages = new ArrayList<String>();
	private String pinXToSend;
	private String pinYToSend;
	/**
	 * When true, the next reply is taken as an acknowledgement: handler clears this flag, raises
	 * communicatingIndex and sends the next message or moves on. When false, the reply is answered
	 * with an ack and this flag is set again.
	 */
	private boolean isReceivingAck;
	/**
	 * Initial timeout from the module XML, handed to bluetoothService before the start command.
	 * For module 2000 it keeps whatever an earlier click stored.
	 */
	private int xmlTimeOut;
	/**
	 * Row chosen in onListItemClick. It is kept because the exchange ends later in handler, where
	 * startNextActivity and startLibStartScreens read the entry at this position.
	 */
	private int itemPosition;
	private String xmlModule;
	/**
	 * Measure list built by fillDataMeasures. It is null until the first readXml run succeeds and
	 * is reused after that; its size bounds the indexes that getSupported and checkGraphicAnalysis
	 * accept.
	 */
	private ArrayList<Item> allItemsFromXml;
	/**
	 * Set by readXml before the query is written. Once true, the next acknowledged reply past N +
	 * 3 opens the entry instead of sending the query again.
	 */
	private boolean communicatingGraphicAnalysis = false;
	/**
	 * Both option flags go to DiagnosticActivity and ScreenLibStartActivity, and
	 * checkGraphicAnalysis sets them from the device's supported list.
	 */
	private boolean hasGraphicAnalysisOption = false;
	private boolean hasMeasures = true;
	public static final int MAX_NUMBER_HISTORY = 100;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		// The handler field already exists here, because field initializers run before onCreate,
		// so the base class receives a usable handler.
		super.onCreate(savedInstanceState, this.handler);
		
		// Loads every history row and keeps the cursor on the activity; fillData copies the rows
		// into items before the list view is started.
		this.cursor = db.getAllHistoryEntries();
		this.items = this.fillData(this.cursor);
		// Forces readXml to rebuild the measure list on the first query after creation.
		this.allItemsFromXml=null;
		
		this.startListView(R.id.listview, R.layout.row_history);
	}
	
	/**
	 * Shows the error popup. Its button calls finishActivity, so a failure to read the module XML
	 * leaves this screen.
	 */
	private void handleError(){
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActivity();
			}
		};

		alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title), 
						getResources().getString(R.string.error_popup_msg), 
						HistoryActivity.this, onClickListener);
		alertDialog.show();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// libStartScreens is set by startLibStartScreens, so this branch runs on return from the
		// start screens. The message steps are already done, so communicatingIndex goes straight
		// to N + 4, and handler routes the reply to the ack into the measure query branch.
		if(libStartScreens == true){
			libStartScreens = false;
			isReceivingAck = false;
			HistoryActivity.bluetoothService.setHandler(handler);
			HistoryActivity.bluetoothService.resumeSending();
			this.communicatingIndex = this.softwareDeviceMessages.size() + 4;
			bluetoothService.cmd.sendAck();
		}else{
			// Otherwise the service is re-attached on a separate thread after a 500 ms sleep, so
			// this handler receives replies only after that delay; the catch only prints the
			// error.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(500);
						HistoryActivity.bluetoothService.resumeSending();
						HistoryActivity.bluetoothService.setHandler(handler);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();

			// -2 lets the first reply be checked against the current firmware, and isReceivingAck
			// makes that reply count as an acknowledgement. Example with N = 3: a match sets the
			// index to 3, the ack step raises it to 4, and message 4 is sent. Without a match, the
			// index goes from -2 to -1 and -1 is passed to firmwareDownload.
			this.communicatingIndex = -2;
			isReceivingAck = true;
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);

	}    


	@Override
	protected void loadHeader() {
		setLabel(getResources().getString(R.string.history));
	}

	@Override
	protected void startNextActivity(int position) {

		// Precondition: extras holds Platform as a numeric string, or Integer.valueOf throws. For
		// any platform but 4, the vehicle, optional engine, optional system type and system
		// screens are started first; platform 4 starts at the connector screen.
		if (Integer.valueOf(this.extras.getString("Platform")) != 4){
			Intent vehicleIntent = new Intent(HistoryActivity.this, VehicleActivity.class);
			vehicleIntent.putExtra("Version", extras.getString("Version"));
			vehicleIntent.putExtra("Platform", extras.getString("Platform"));
			vehicleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Each intent gets all 24 keys of the entry. The four flag positions go in as
			// booleans, and every other position, Schematic included, goes in as a string.
			for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {			
				if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG)&& (i != INDEX_ID_D0) ){				
					vehicleIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
				} else{
					vehicleIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
				}
			}
			this.startActivity(vehicleIntent);
			
			// The engine and system type screens are pushed only when the entry's flags say that
			// step was part of the saved selection.
			if (this.items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[INDEX_HAS_ENGINE_FLAG])){
				Intent engineIntent = new Intent(HistoryActivity.this, EngineActivity.class);
				engineIntent.putExtra("Version", extras.getString("Version"));
				engineIntent.putExtra("Platform", extras.getString("Platform"));
				engineIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
					if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ){
						engineIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
					} else{
						engineIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
					}
				}
				this.startActivity(engineIntent);
			}
	
			if (this.items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[INDEX_SYSTEM_TYPE_FLAG])){
				Intent systemTypeIntent = new Intent(HistoryActivity.this, SystemTypeActivity.class);
				systemTypeIntent.putExtra("Version", extras.getString("Version"));
				systemTypeIntent.putExtra("Platform", extras.getString("Platform"));
				systemTypeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
				for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {			
					if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ){				
						systemTypeIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
					} else{
						systemTypeIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
					}
				}
				this.startActivity(systemTypeIntent);
			}
			
			Intent systemIntent = new Intent(HistoryActivity.this, SystemActivity.class);
			systemIntent.putExtra("Version", this.extras.getString("Version"));
			systemIntent.putExtra("Platform", this.extras.getString("Platform"));
			systemIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {			
				if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ){				
					systemIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
				} else{
					systemIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
				}
			}
			this.startActivity(systemIntent);
		}

		// The connector, position and diagnostic screens are always started, in this order and
		// after any earlier ones, so the diagnostic screen is the last one started. The
		// intermediate screens open without animation; the diagnostic intent has no such flag.
		Intent connectorIntent = new Intent(HistoryActivity.this, ConnectorActivity.class);
		connectorIntent.putExtra("Version", this.extras.getString("Version"));
		connectorIntent.putExtra("Platform", this.extras.getString("Platform"));
		connectorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {			
			if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ){				
				connectorIntent.putExtra(HistoryActivity.ITEM_KEYS[i], 	items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
			} else{
				connectorIntent.putExtra(HistoryActivity.ITEM_KEYS[i], 	items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
			}
		}
		this.startActivity(connectorIntent);

		
		Intent positionIntent = new Intent(HistoryActivity.this, PositionActivity.class);
		positionIntent.putExtra("Version", this.extras.getString("Version"));
		positionIntent.putExtra("Platform", this.extras.getString("Platform"));
		positionIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {			
			if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ){				
				positionIntent.putExtra(HistoryActivity.ITEM_KEYS[i], 	items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
			} else{
				positionIntent.putExtra(HistoryActivity.ITEM_KEYS[i], 	items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
			}
		}
		this.startActivity(positionIntent);
	
		Intent diagnosticIntent = new Intent(HistoryActivity.this, DiagnosticActivity.class);
		// All of this activity's extras are copied first, including Is Module 2000 from
		// onListItemClick, and the puts below then override any matching keys.
		diagnosticIntent.putExtras(extras);
		diagnosticIntent.putExtra("has measure",hasMeasures);
		diagnosticIntent.putExtra("Option Graphic Analysis", hasGraphicAnalysisOption);
		diagnosticIntent.putExtra("Version", this.extras.getString("Version"));
		diagnosticIntent.putExtra("Platform", this.extras.getString("Platform"));
		for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
			if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ) {
				// For module 2000, the entry's stored module is replaced by the one
				// bluetoothService reports; startLibStartScreens applies the same rule.
				if(i == INDEX_MODULE_XML && extras.getBoolean("Is Module 2000")){
					diagnosticIntent.putExtra(HistoryActivity.ITEM_KEYS[i], 
						bluetoothService.getXmlModule());
				}else{
					diagnosticIntent.putExtra(HistoryActivity.ITEM_KEYS[i], 
						items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
				}
			} else{
				diagnosticIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
			}
		}
		this.startActivity(diagnosticIntent);
		// The history screen closes itself after launching, so back navigation from the new
		// screens does not come back to this list.
		this.dismissDialog();
		finish();
	}
	
	
	@Override
	protected void makeListItemChanges(View view, Item item, int position) {
		
		// Title
		TextView automaker = (TextView) view.findViewById(R.id.txt_title_automaker);
		automaker.setText(item.getString(HistoryActivity.ITEM_KEYS[INDEX_AUTOMAKER_NAME]));
		automaker.setVisibility(View.VISIBLE);

		TextView vehicle = (TextView) view.findViewById(R.id.txt_title_vehicle);
		vehicle.setText(item.getString(HistoryActivity.ITEM_KEYS[INDEX_VEHICLE_NAME]));
		vehicle.setVisibility(View.VISIBLE);
		
		// Both branches set the separator and engine visibility, so the row shows exactly this
		// item's engine state whatever the view held before. INVISIBLE rather than GONE keeps the
		// hidden views' space.
		if (item.getBoolean(HistoryActivity.ITEM_KEYS[INDEX_HAS_ENGINE_FLAG])) {
			TextView separator = (TextView) view.findViewById(R.id.txt_separator);
			separator.setVisibility(View.VISIBLE);

			TextView engine = (TextView) view.findViewById(R.id.txt_title_engine);
			engine.setText(item.getString(HistoryActivity.ITEM_KEYS[INDEX_ENGINE_NAME]));
			engine.setVisibility(View.VISIBLE);

		} else {
			TextView separator = (TextView) view.findViewById(R.id.txt_separator);
			separator.setVisibility(View.INVISIBLE);

			TextView engine = (TextView) view.findViewById(R.id.txt_title_engine);
			engine.setText("");
			engine.setVisibility(View.INVISIBLE);
		}


		// Right image
		ImageView systemTypeImg = (ImageView) view.findViewById(R.id.img_title_right);
		// The system type image is loaded from the app assets using the path stored in the entry.
		systemTypeImg.setImageBitmap(Utils.getBitmapFromAssets(this, item.getString(HistoryActivity.ITEM_KEYS[INDEX_SYSTEM_TYPE_IMG_PATH])));
		systemTypeImg.setVisibility(View.VISIBLE);

		TextView subtitle = (TextView) view.findViewById(R.id.txt_subtitle);
		// The subtitle reads as the system name followed by the connector name in parentheses.
		subtitle.setText(item.getString(HistoryActivity.ITEM_KEYS[INDEX_SYSTEM_NAME])+ 
				" (" + item.getString(HistoryActivity.ITEM_KEYS[INDEX_CONNECTOR_NAME]) + ")");
		subtitle.setVisibility(View.VISIBLE);

		// Item background
		if (position % 2 ==0) {
			// Even positions use the first background and odd ones the second, which alternates
			// the rows.
			view.setBackgroundResource(R.drawable.row_background_1);
		} else {
			view.setBackgroundResource(R.drawable.row_background_2);
		}

	}

	@Override
	protected void onListItemClick(int position) {

		// Connector D0 entries always use the fixed pins 7 and 1; other entries send their stored
		// pin values.
		if(items.get(position).getBoolean("Is Connector D0")) {
			pinXToSend = "7";
			pinYToSend = "1";
		} else {
			pinXToSend = items.get(position).getString("Connector Pin X");
			pinYToSend = items.get(position).getString("Connector Pin Y");
		}
		this.itemPosition = position;

		// xmlModule must not be null here, because equalsIgnoreCase is called on it next.
		this.xmlModule = items.get(position).getString(HistoryActivity.ITEM_KEYS[INDEX_MODULE_XML]);
		Logger.d("OBD_HISTORY", "xmlModule == " + xmlModule);
		
		// Module 2000 skips the XML read and passes the connector name to bluetoothService
		// instead. softwareDeviceMessages and xmlTimeOut then keep the values from an earlier
		// click, or their initial empty list and 0.
		if(xmlModule.equalsIgnoreCase("2000")){
			Logger.d("OBD_HISTORY", "module == 2000");
			bluetoothService.setObdiiConnectorName(items.get(position).getString("Conector Name"));
			extras.putBoolean("Is Module 2000", true);
		}else{
			// The flag is stored in extras because startNextActivity and startLibStartScreens read
			// it later to choose where the module XML value comes from.
			extras.putBoolean("Is Module 2000", false);
			bluetoothService.setSearchingObdiiFalse();
			try {
				// Each XmlReader call gets its own parser from getXmlParserFromModule. A null
				// parser shows the error popup and nothing is sent.
				if(Utils.getXmlParserFromModule(this, xmlModule) == null){
					handleError();
					return;
				}else{
					this.softwareDeviceMessages = XmlReader.getXmlDataSoftwareDevice(Utils.getXmlParserFromModule(this, xmlModule));
					xmlTimeOut = XmlReader.getInitTimeout(Utils.getXmlParserFromModule(this, xmlModule));
				}
			} catch (Resources.NotFoundException e) {
				// Parse failures show the error popup and the start command below is not sent.
				e.printStackTrace();
				handleError();
				return;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				handleError();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				handleError();
				return;
			}
		}
		
		// Starts the exchange. The wait dialog is shown, and the service gets the timeout,
		// messages, pins and module and is told the protocol has not started. Then the start
		// command goes out, and replies arrive in handler.
		this.showDialog();
		bluetoothService.resumeSending();
		bluetoothService.setXmlTimeOut(xmlTimeOut);
		bluetoothService.setProtocolStarted(false);
		bluetoothService.setSoftwareDeviceMessages(softwareDeviceMessages, pinXToSend, pinYToSend,xmlModule);
		bluetoothService.sendStartCommunication(0);
		
		
	}


	/**
	 * Turns the history cursor into list items, reading column j under ITEM_KEYS[j]; an empty
	 * cursor yields an empty list.
	 */
	protected ArrayList<Item> fillData(Cursor dataCursor) {

		Item item;

		ArrayList<Item> result = new ArrayList<Item>();

		// newest entries first
		dataCursor.moveToLast(); 
		for (int i = 0; i < (dataCursor.getCount() ) ; i++) {
			item = new Item(); 
			for (int j = 0; j < HistoryActivity.ITEM_KEYS.length; j++){
				if( (j!=INDEX_HAS_ENGINE_FLAG) && (j!=INDEX_IS_MOTORCYCLE_FLAG) && (j != INDEX_SYSTEM_TYPE_FLAG) && (j != INDEX_ID_D0) ){
					item.addString(HistoryActivity.ITEM_KEYS[j], dataCursor.getString(j));
				}else{
					// A flag is true only for the text true, in any case, and any other text gives
					// false. The column must not be null, since equalsIgnoreCase is called on it.
					if(dataCursor.getString(j).equalsIgnoreCase("true")){
						item.addBoolean(HistoryActivity.ITEM_KEYS[j], true);
					}else{
						item.addBoolean(HistoryActivity.ITEM_KEYS[j], false);
					}
					
				}
			}
			result.add(item);
			// Moving back one row per pass matches getCount, so the loop ends right after the
			// first row is read.
			dataCursor.moveToPrevious();
		}
		return result;
	}

	/**
	 * Routes service messages to the exchange steps. It runs on the main thread, where the
	 * activity and this field are created.
	 */
	private final Handler handler = new Handler() {
		// Reply data as returned by getDataOrNull; only the query branch below reads it.
		private ArrayList<String> data;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_CONNECTION_LOST:
				dismissAlertDialog();
				showConnectionLost();
				break;

			case BluetoothService.MESSAGE_XML_TIME_OUT:
				// A timeout asks the user whether to retry; see restartProtocol.
				restartProtocol();
				break;

			case BluetoothService.MESSAGE_READ:
				data = bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);
				Logger.d("OBD_HISTORY", "HISTORY READ");
				ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;

				// A reply can skip ahead only while the index is -2, as set by onResume or by a
				// declined retry. If the reply shows the firmware already matches
				// softwareDeviceMessages, communicatingIndex jumps to N, so the ack step below
				// lands on N + 1 and the lower indexes are skipped.
				if(HistoryActivity.this.communicatingIndex == -2 
						&& bluetoothService.cmd.checkCurrentFirmware(softwareDeviceMessages, 
								bluetoothService.cmd.getData (receivedMessage)) ){
					HistoryActivity.this.communicatingIndex = HistoryActivity.this.softwareDeviceMessages.size();
				} 

				// Acknowledgement step. Example with N = 3: indexes 4, 5 and 6 are each sent by
				// firmwareDownload with an ack in between. The ack step that reaches 7 sends the
				// measure query, and once readXml has run, the one that reaches 8 opens the entry.
				if (isReceivingAck) {
					isReceivingAck = false;
					HistoryActivity.this.communicatingIndex++;	
					if(HistoryActivity.this.communicatingIndex > HistoryActivity.this.softwareDeviceMessages.size() + 3){

						if(HistoryActivity.this.communicatingGraphicAnalysis){
							HistoryActivity.this.dismissDialog() ;				
							HistoryActivity.this.startNextActivity(HistoryActivity.this.itemPosition);	
						}else{
							HistoryActivity.this.sendGraphicAnalysisCheckCmd();
						}
						
					} else {
						bluetoothService.cmd.firmwareDownload(HistoryActivity.this.communicatingIndex, softwareDeviceMessages, 
								new String[] {pinXToSend, pinYToSend}, false);
					}

				} else if (HistoryActivity.this.communicatingIndex == HistoryActivity.this.softwareDeviceMessages.size() + 3) {

					// At the last message step, byte 4 of the reply decides. 23 makes
					// firmwareDownload resend step N + 3 with the index unchanged. Anything else
					// is acknowledged, so the next ack step moves past N + 3.
					if ( !receivedMessage.get(4).equalsIgnoreCase("23")){
						isReceivingAck = true;
						bluetoothService.cmd.sendAck();
					} else{
						bluetoothService.cmd.firmwareDownload(HistoryActivity.this.communicatingIndex, 
								softwareDeviceMessages,	new String[] {pinXToSend, pinYToSend}, false);
					}	

				} else if(HistoryActivity.this.communicatingIndex > HistoryActivity.this.softwareDeviceMessages.size() + 3){
					// Query stage. A reply whose first data byte is not a command response sends
					// the query again. A command response is parsed by getSupported into measure
					// indexes, sets the two option flags and is acknowledged, so the next ack step
					// opens the entry.
					if(! bluetoothService.cmd.isCommandResponse(data.get(0))) {
						HistoryActivity.this.sendGraphicAnalysisCheckCmd();	
					}else{
						ArrayList<Integer> supportedList= HistoryActivity.this.getSupported(bluetoothService.cmd.getData(receivedMessage));
						HistoryActivity.this.checkGraphicAnalysis(supportedList);

						isReceivingAck = true;
						bluetoothService.cmd.sendAck();
					}
				}else{
					// Below N + 3 with no ack pending, any reply is acknowledged, and the next
					// reply becomes the ack step.
					isReceivingAck = true;
					bluetoothService.cmd.sendAck();
				}
				break;

			case BluetoothService.MESSAGE_SCREENLIBSTART:	
				// The device asked for the start screens; see startLibStartScreens and the
				// matching branch in onResume.
				HistoryActivity.this.startLibStartScreens(HistoryActivity.this.activityContext);
				break;

			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
				// After a restart, the message steps count as done: the index becomes N + 4 and
				// the query is sent at once.
				isReceivingAck = false;
				HistoryActivity.this.communicatingIndex = HistoryActivity.this.softwareDeviceMessages.size()+4;
				HistoryActivity.this.sendGraphicAnalysisCheckCmd();
				break;
				
			}
		}
	};
	
	/**
	 * Asks whether to retry after an XML timeout. Yes shows the wait dialog and resends the start
	 * command with the settings stored earlier. No returns the exchange to the -2 state that
	 * onResume uses, without sending anything.
	 */
	private void restartProtocol(){
		
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog();
				bluetoothService.setProtocolStarted(false);
				bluetoothService.resumeSending();
				bluetoothService.sendStartCommunication(0);
			}
		};
		
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				communicatingIndex = -2;
				isReceivingAck = true;
			}
		};
		
		dismissDialog();
		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), 
						getResources().getString(R.string.try_again_question), 
						HistoryActivity.this, onClickListenerPositive, onClickListenerNegative);
		alertDialog.show();
	}

/**
 * Sets communicatingGraphicAnalysis so that the next reply past size + 3 opens the entry instead
 * of sending the query again. The measure list is read from XML only while allItemsFromXml is
 * null. If reading throws, the list stays null, "error" is returned, the query is not written and
 * the error popup is shown.
 */
private class readXml extends AsyncTask<Context, String, String> {

		@Override
		protected String doInBackground(Context... params) {
			// Set on the background thread before the list is loaded, so it becomes true even when
			// loading fails.
			HistoryActivity.this.communicatingGraphicAnalysis = true;
			// A list from an earlier run is reused. A failed load leaves it null, so the next run
			// tries again.
			if (HistoryActivity.this.allItemsFromXml == null){ // if firstTime
				try {
					HistoryActivity.this.allItemsFromXml = HistoryActivity.this.fillDataMeasures();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					return "error";
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					return "error";
				} catch (IOException e) {
					e.printStackTrace();
					return "error";
				}
			}				
			return "success";
		}	

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Success resumes sending and writes the three-byte query; any
			// other result shows the error popup, which finishes the activity.
			if (result.equals("success")) {
				bluetoothService.resumeSending();
				ArrayList<String> message = new ArrayList<String>();
				message.add("10");
				message.add("27");
				message.add("00");
				bluetoothService.write(message);	
			} else {
				handleError();
			}
		}
	}

/**
 * Builds one measure item per entry of the XML for the module that bluetoothService reports, not
 * the clicked row's xmlModule. The message, unit and manual texts are looked up in the string
 * tables for the language stored in sharedPreferences.
 */
private ArrayList<Item> fillDataMeasures() throws Resources.NotFoundException,
XmlPullParserException, IOException {
	Item item;
	String itemMsg, itemMsgValue, itemUnit, itemType, itemDP, itemMan, analisisGraph;
	ArrayList<Item> returnItem = new ArrayList<Item>();
	ArrayList<Item> xmlData = new ArrayList<Item>();

	xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(this,bluetoothService.getXmlModule()), this);

	for (int i = 0; i < xmlData.size(); i++) {
		itemUnit = null;
		itemMsg = xmlData.get(i).getString("Message");
		itemMsgValue = this.getStringDB("VALUE", xmlData.get(i).getString(
				"Message"), "MED", sharedPreferences.getInt(
						"Language Position", 0));

		// Message text falls back in this order: MED then LONG in the chosen language, then MED,
		// LONG and SHORT for language position 0. Null or empty counts as missing, and if every
		// lookup misses, the last lookup's result is kept.
		if (itemMsgValue == null || itemMsgValue.equals("")) {
			itemMsgValue = this.getStringDB("VALUE", xmlData.get(i).getString(
					"Message"), "LONG", sharedPreferences.getInt(
							"Language Position", 0));

			if (itemMsgValue == null || itemMsgValue.equals("")) {
				itemMsgValue = this.getStringDB("VALUE", xmlData.get(i).getString(
						"Message"), "MED", 0);

				if (itemMsgValue == null || itemMsgValue.equals("")) {
					itemMsgValue = this.getStringDB("VALUE", xmlData.get(i).getString(
							"Message"), "LONG", 0);

					if (itemMsgValue == null || itemMsgValue.equals("")) {
						itemMsgValue = this.getStringDB("VALUE", xmlData.get(i).getString(
								"Message"), "SHORT", 0);
					}
				}
			}
		}

		itemType = xmlData.get(i).getString("Typename");

		// Unit text is looked up only when the XML gives a unit, using LONG size in the chosen
		// language; otherwise itemUnit stays null.
		if (xmlData.get(i).getString("Unit") != null) {
			itemUnit = this.getStringDB("UNIT", xmlData.get(i).getString("Unit"), "LONG",
					sharedPreferences.getInt("Language Position", 0));
		}
		itemDP = xmlData.get(i).getString("Decimal Point");
		analisisGraph = xmlData.get(i).getString("Analisis Graph Flag");
		itemMan = xmlData.get(i).getString("Man");

		// An empty or null manual text falls back to the LONG message text in the chosen language,
		// then to the same text for language position 0.
		if (itemMan == null || (itemMan.equals(""))) {
			itemMan = this.getStringDB("VALUE", xmlData.get(i).getString(
					"Message"), "LONG", sharedPreferences.getInt(
							"Language Position", 0));
			if (itemMan == null || (itemMan.equals(""))) {
				itemMan = this.getStringDB("VALUE", xmlData.get(i).getString(
						"Message"), "LONG", 0);
			}
		}

		// The argument order must match the slots itemConstructor reads: message, value, type,
		// unit, decimal point, manual text, graph flag.
		item = this.itemConstructor(itemMsg, itemMsgValue, itemType,
				itemUnit, itemDP, itemMan, analisisGraph);
		returnItem.add(item);
	}
	return returnItem;
}


/**
 * Returns the first column of the first row of the table TABLE_TAB whose TABLE_IDX matches search,
 * or null when no row matches. The column comes from size and language: the Spanish and English
 * positions get ES and EN, and any other position gets PT. For example, VALUE, LONG and the
 * English position read VALUE_EN_LONG.
 */
private String getStringDB(String table, String search, String size,
		int language) {
	Cursor cursorReturn = null;
	String auxReturn;

	try {
		if (size.equalsIgnoreCase("MED")) {
			if (table.equalsIgnoreCase("UNIT")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_ES_MED" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_EN_MED" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_PT_MED" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				}
			}
			if (table.equalsIgnoreCase("VALUE")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_ES_MED" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_EN_MED" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_PT_MED" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				}
			}
			if (table.equalsIgnoreCase("STATE")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_ES_MED" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_EN_MED" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_PT_MED" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				}
			}

		} else if (size.equalsIgnoreCase("LONG")) {
			if (table.equalsIgnoreCase("UNIT")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_ES_LONG" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_EN_LONG" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_PT_LONG" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				}
			}
			if (table.equalsIgnoreCase("VALUE")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_ES_LONG" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_EN_LONG" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_PT_LONG" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				}
			}
			if (table.equalsIgnoreCase("STATE")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_ES_LONG" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_EN_LONG" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_PT_LONG" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				}
			}
		} else if (size.equalsIgnoreCase("SHORT")) {
			if (table.equalsIgnoreCase("UNIT")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_ES_SHORT" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_EN_SHORT" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("UNIT_TAB",
							new String[] { "UNIT_PT_SHORT" },
							new String[] { "UNIT_IDX" },
							new String[] { search }, null);
				}
			}
			if (table.equalsIgnoreCase("VALUE")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_ES_SHORT" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_EN_SHORT" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("VALUE_TAB",
							new String[] { "VALUE_PT_SHORT" },
							new String[] { "VALUE_IDX" },
							new String[] { search }, null);
				}
			}
			if (table.equalsIgnoreCase("STATE")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_ES_SHORT" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_EN_SHORT" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				} else {
					cursorReturn = this.db.getEntries("STATE_TAB",
							new String[] { "STATE_PT_SHORT" },
							new String[] { "STATE_IDX" },
							new String[] { search }, null);
				}
			}
		}
		// Only the tables UNIT, VALUE and STATE with the sizes MED, LONG and SHORT run a query.
		// With any other pair the cursor stays null, and this call throws NullPointerException.
		cursorReturn.moveToFirst();
		if (cursorReturn.getCount() > 0) {
			auxReturn = cursorReturn.getString(0);
		} else {
			auxReturn = null;
		}
	} finally {
		// The cursor is closed even if reading it throws.
		cursorReturn.close();
	}
	
	return auxReturn;
}

/**
 * Expects at least seven strings in the order listed; fewer throws ArrayIndexOutOfBoundsException.
 * Measure and Original Measure start empty, and a false boolean is also stored under the Man key.
 */
protected Item itemConstructor(String... strings) {
	Item item = new Item();
	item.addString("Message", strings[0]);
	item.addString("Message value", strings[1]);
	item.addString("Typename", strings[2]);
	item.addString("Unit", strings[3]);
	item.addString("Decimal Point", strings[4]);
	item.addString("Man", strings[5]);
	item.addString("Analisis Graph Flag", strings[6]);
	item.addString("Measure", "");
	item.addString("Original Measure", "");
	item.addBoolean("Man", false);

	return item;
}

/**
 * After the count come N hex indexes, and indexes at or beyond the measure list size are dropped.
 * Example with 10 measures: 03, 00, 05, 1A from position 2 gives [0, 5], since 1A is 26. The
 * message must hold at least 3 + N elements, and readXml must already have loaded allItemsFromXml.
 */
private ArrayList<Integer> getSupported(ArrayList<String> message){
	int size;
	int index = 2;
	ArrayList<Integer> supportedIndex = new ArrayList<Integer>(); 
	
	// byte 2 holds the count of supported indexes that follow
	size = Integer.parseInt(message.get(index), 16);
	index++;
	if(size > 0){
		for(int j = 0 ; j < size; j++){	 
			if (Integer.parseInt(message.get(index), 16) < this.allItemsFromXml.size()){
				supportedIndex.add(Integer.parseInt(message.get(index), 16));
			}			
			index++;	
		}
		return supportedIndex;
	}	
	return supportedIndex;			
}

/**
 * Starts a new readXml each time; the query is written only after its background load ends.
 */
private void sendGraphicAnalysisCheckCmd(){
	new readXml().execute(this);
}

/**
 * hasMeasures becomes true when any index is supported. hasGraphicAnalysisOption turns true at the
 * first supported measure whose graph flag is true and is never cleared here, so an earlier true
 * stays.
 */
private void checkGraphicAnalysis( ArrayList<Integer> supportedList){
	this.hasMeasures = supportedList.size() > 0;
	for (int i = 0; i < supportedList.size(); i++){
		if (supportedList.get(i) < this.allItemsFromXml.size()){
			if (this.allItemsFromXml.get(supportedList.get(i)).getString("Analisis Graph Flag").equalsIgnoreCase("true")){
				this.hasGraphicAnalysisOption = true;
				break;
			}
		}
	}
}

/**
 * Opens the start screens with the same extras that DiagnosticActivity would get for the row at
 * itemPosition. It also sets libStartScreens, so onResume resumes the exchange at the query stage
 * on return.
 */
@Override
protected void startLibStartScreens(Context thisContext){
	
	Intent intent = new Intent(thisContext, ScreenLibStartActivity.class);
	intent.putExtras(extras);
	intent.putExtra("has measure",hasMeasures);
	intent.putExtra("Option Graphic Analysis", hasGraphicAnalysisOption);
	intent.putExtra("Version", this.extras.getString("Version"));
	intent.putExtra("Platform", this.extras.getString("Platform"));
	for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {	
		if( (i != INDEX_HAS_ENGINE_FLAG) && (i != INDEX_IS_MOTORCYCLE_FLAG) && (i != INDEX_SYSTEM_TYPE_FLAG) && (i != INDEX_ID_D0) ) {
			if(i == INDEX_MODULE_XML && extras.getBoolean("Is Module 2000")){
				intent.putExtra(HistoryActivity.ITEM_KEYS[i], bluetoothService.getXmlModule());
			}else{
				intent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(this.itemPosition).getString(HistoryActivity.ITEM_KEYS[i]));
			}
		} else{
			intent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(this.itemPosition).getBoolean(HistoryActivity.ITEM_KEYS[i]));
		}
	}
	libStartScreens = true;	
	this.startActivity(intent);
}


}
