/*
 * Lists the saved favorite vehicle configurations and, when one is tapped, prepares the Bluetooth
 * link for that configuration's module before opening the diagnostic screens. A tap reads the
 * module's XML steps and timeout (unless the module is "2000"), hands them to the shared
 * BluetoothService and starts communication. Every reply then reaches the handler, which moves
 * communicatingIndex and isReceivingAck through the step exchange. Past the last step, readXml
 * loads the module's measures and sends a request whose reply sets hasMeasures and
 * hasGraphicAnalysisOption. The next acknowledgement makes startNextActivity launch the chain of
 * selection screens ending in the diagnostic screen. The service can instead divert the flow to
 * ScreenLibStartActivity, after which onResume re-enters at the graphic-analysis stage.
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
 * List activity whose rows come from the favorites table; it reuses HistoryActivity's key list and
 * flag indexes, so a favorite row carries the same keys as a history row.
 */
@SuppressLint("HandlerLeak")
public class FavoritesActivity extends RastherListActivity {
	
	public static final int MAX_NUMBER_HISTORY = 100;
	
	/**
	 * Module name of the tapped row. The value "2000" skips XML parsing, and the Module XML extra
	 * is then taken from bluetoothService.getXmlModule() when screens are opened.
	 */
	private String xmlModule;
	/**
	 * Row last tapped. startNextActivity receives it as argument and startLibStartScreens reads it
	 * directly, so it must be set before communication begins.
	 */
	private int itemPosition;
	
	/**
	 * Pin pair sent with each firmwareDownload step and given to the service; rows flagged as D0
	 * connectors get the fixed pair set in onListItemClick instead of their stored pins.
	 */
	private String pinXToSend;
	private String pinYToSend;
	
	/**
	 * Steps read from the module XML. Their count fixes where the step exchange ends: the handler
	 * treats size() + 3 as the last step and anything beyond it as the graphic-analysis stage. For
	 * module "2000" the list is not re-read, so it keeps whatever an earlier tap loaded, initially
	 * empty.
	 */
	private ArrayList<String> softwareDeviceMessages = new ArrayList<String>();
	/**
	 * Initial timeout from the module XML, passed to the service before communication starts; it
	 * stays 0 until a non-"2000" row is tapped.
	 */
	private int xmlTimeOut;
	
	/**
	 * Measures parsed from the module XML by fillDataMeasures. Null until readXml loads them;
	 * getSupported and checkGraphicAnalysis use its size to reject indexes that have no measure.
	 */
	private ArrayList<Item> allItemsFromXml;
	
	/**
	 * True when the next reply counts as the device's acknowledgement, which moves the index
	 * forward; false when the next reply is the answer to a step, which this side then
	 * acknowledges.
	 */
	private boolean isReceivingAck;
	
	/**
	 * Dispatches service messages by msg.what; all protocol state it reads and changes lives in
	 * the activity fields, so onResume, restartProtocol and readXml can steer it.
	 */
	private final Handler handler = new Handler() {
		
		// Payload of the latest reply as returned by getDataOrNull; the graphic-analysis stage
		// checks its first element to tell a command response from other traffic.
		private ArrayList<String> data;
		
		@Override
		public void handleMessage(Message msg) {
			
			// Reply protocol in case MESSAGE_READ: communicatingIndex starts at -2, and isReceivingAck
			// alternates between sending a step and acknowledging a reply. Once the index passes
			// softwareDeviceMessages.size() + 3, the download is over and replies belong to the
			// graphic-analysis stage. Example: with 5 messages, steps run through index 8, and
			// index 9 means graphic analysis.
			switch (msg.what) {
			
			case BluetoothService.MESSAGE_READ:
				
				// Both views of the reply are kept: the payload for the command-response test, and
				// the raw list for the firmware check, the "23" test and getSupported.
				data=bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);
				ArrayList<String> receivedMessage =  (ArrayList<String>) msg.obj; 
				
				// At index -2 the first reply is checked against the expected firmware. On a match
				// the index jumps to size(), so the ack below moves straight to the last steps.
				// Example: 5 messages and a match give index 5, the ack makes it 6, and only steps
				// 6, 7 and 8 are sent. Without a match the index becomes -1 and the steps are sent
				// from there.
				if (communicatingIndex ==-2) {
					
					if (bluetoothService.cmd.checkCurrentFirmware(softwareDeviceMessages, bluetoothService.cmd.getData(receivedMessage))) {		
						
						communicatingIndex = softwareDeviceMessages.size();
					}
				}
				// An acknowledgement advances to the next step and sends it. Past the end it
				// either starts the measure check or, when that check has already run, closes the
				// progress dialog and opens the next screens for itemPosition.
				if (isReceivingAck){
					isReceivingAck = false;
					communicatingIndex++;
					
					if (communicatingIndex > softwareDeviceMessages.size()+3) {
						
						if (!communicatingGraphicAnalysis ) {

							sendGraphicAnalysisCheckCmd();
							
						}else {
							
							dismissDialog();
							startNextActivity(itemPosition);
						}														
					
					} else
						
						bluetoothService.cmd.firmwareDownload(communicatingIndex, softwareDeviceMessages,
								new String[] { pinXToSend, pinYToSend }, false);

				
				}else{
					// On the last step, a reply whose fifth value is "23" makes the same step be
					// sent again without advancing; any other reply is acknowledged.
					if (communicatingIndex == softwareDeviceMessages.size() +3) {
						if (receivedMessage.get(4).equalsIgnoreCase("23")) {
							
							bluetoothService.cmd.firmwareDownload(communicatingIndex, softwareDeviceMessages,
									new String[] { pinXToSend, pinYToSend }, false);

						} else {
							isReceivingAck = true;
							bluetoothService.cmd.sendAck();
						}
					} else {
						// In the graphic-analysis stage a payload that is not a command response
						// sends the measure request again, and no ack goes out for it. A command
						// response carries the supported measure indexes, which set hasMeasures
						// and hasGraphicAnalysisOption before the ack.
						if (communicatingIndex > softwareDeviceMessages.size()+3) {
							
							if (!bluetoothService.cmd.isCommandResponse(data.get(0))) {
								
								sendGraphicAnalysisCheckCmd();
								break;
							}
							
							ArrayList<Integer> supportedList = getSupported(bluetoothService.cmd.getData(receivedMessage));						
							
							checkGraphicAnalysis(supportedList);
						}
						// Every other reply to a step is acknowledged, and the flag makes the next
						// reply count as the device's ack.
						isReceivingAck = true;
						bluetoothService.cmd.sendAck();
					}
				}		
				
				
				break;
			// On a timeout restartProtocol offers the user a retry.
			case BluetoothService.MESSAGE_XML_TIME_OUT:
				
				restartProtocol();
				
				break;			
			// After a restart the download counts as done: the index goes one past the last step
			// and the measure request is sent, so the next reply, not being an ack, is parsed as
			// the supported-index list.
			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:

				isReceivingAck = false;
				communicatingIndex = softwareDeviceMessages.size()+4;
				
				sendGraphicAnalysisCheckCmd();
				
				
				break;
			
				case BluetoothService.MESSAGE_CONNECTION_LOST:
				
					dismissAlertDialog();
					showConnectionLost();
					break;

			// The service asks for ScreenLibStartActivity; on return onResume continues from the
			// graphic-analysis stage.
			case BluetoothService.MESSAGE_SCREENLIBSTART:
				
				startLibStartScreens(activityContext);
				break;
									
			}
		}
	};
	/**
	 * Becomes true when readXml starts loading measures and is not set back to false in this
	 * class. It decides whether moving past the last step sends the measure request or opens the
	 * next screens.
	 */
	private boolean communicatingGraphicAnalysis = false;
	/**
	 * Set when any supported measure has its graph flag; checkGraphicAnalysis only ever sets it to
	 * true, so once set it stays true for this activity.
	 */
	private boolean hasGraphicAnalysisOption = false;
	/**
	 * Starts true and becomes false only when a supported-index reply lists no usable measure;
	 * passed on as "has measure".
	 */
	private boolean hasMeasures = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		// The handler is given to the base class here. Rows are read in reverse cursor order, and
		// the measure cache is cleared so the first measure request loads it.
		super.onCreate(savedInstanceState, handler);
		cursor = db.getAllFavoritesEntries();
		items = fillData(cursor);
		allItemsFromXml = null;
		startListView(R.id.listview, R.layout.row_history);
		
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Coming back from ScreenLibStartActivity the step exchange is already done: the handler
		// is registered again, the index is set past the last step and an ack is sent, so the next
		// reply is handled in the graphic-analysis stage.
		if(libStartScreens){
			libStartScreens = false;
			isReceivingAck = false;	
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			
			communicatingIndex = softwareDeviceMessages.size() + 4;
			bluetoothService.cmd.sendAck();
			
		} else{
			// Otherwise the handler is registered again after a 500 ms pause on a background
			// thread. Meanwhile the index is reset to -2 and isReceivingAck set to true at once,
			// so the first reply goes through the firmware check and is then taken as an ack.
			Thread thread = new Thread() {
	    	    @Override
	    	    public void run() {
	    	        
	    	    	try {
	    	    		sleep(500);	    	    		
	    	    		bluetoothService.setHandler(handler);
						bluetoothService.resumeSending();
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
	    	    }		
	    	};
	    	
	    	thread.start();			
			communicatingIndex = -2;
			isReceivingAck = true;			
		}
		
	
	}
		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the error popup; its button finishes the activity, so a failure to load a module's
	 * steps or its measures ends the favorites screen.
	 */
	private void handleError () {
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
	    	
	        @Override
	        public void onClick(DialogInterface arg0, int arg1) {					        	
	            
	        	finishActivity();
	        }
		 };
				
		alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title),
					  getResources().getString(R.string.error_popup_msg),
					  this, onClickListener);
				
		alertDialog.show();
		
	}
	
	@Override
	protected void loadHeader() {
		
		setLabel(getResources().getString(R.string.favorites));
	}

	/**
	 * Rebuilds the selection flow for the favorite at position by starting, in this order:
	 * vehicle, engine when the row has the engine flag, system type when it has the system-type
	 * flag, system, connector, position and finally diagnostic, then finishes this activity. When
	 * Platform is 4 the first four are skipped. Each intent copies every ITEM_KEYS value, the four
	 * flag keys as booleans and all others as strings; the diagnostic intent also carries all of
	 * this activity's extras and both measure results.
	 */
	@Override
	protected void startNextActivity(int position) {
		
		
		if(Integer.valueOf(extras.getString("Platform")) != 4){
			
			// VEHICLE
			Intent vehicleIntent = new Intent(this, VehicleActivity.class);
			vehicleIntent.putExtra("Version", extras.getString("Version"));
			vehicleIntent.putExtra("Platform", extras.getString("Platform"));		
			vehicleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Flag keys were stored with addBoolean in fillData and must be read with getBoolean;
			// the same split is repeated for every intent below.
			for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
				if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i!= HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0)
					vehicleIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
				else
					vehicleIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
			}
			startActivity(vehicleIntent);
			
			if(items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[HistoryActivity.INDEX_HAS_ENGINE_FLAG])) {	

				// ENGINE
				Intent engineIntent = new Intent(this, EngineActivity.class);
				engineIntent.putExtra("Version", extras.getString("Version"));
				engineIntent.putExtra("Platform", extras.getString("Platform"));		
				engineIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
					if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i!= HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0)
						engineIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
					else
						engineIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
				}
				startActivity(engineIntent);
			}
			
			if(items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[HistoryActivity.INDEX_SYSTEM_TYPE_FLAG])) {
	
				// SYSTEM TYPE
				Intent systemTypeIntent = new Intent(this, SystemTypeActivity.class);
				systemTypeIntent.putExtra("Version", extras.getString("Version"));
				systemTypeIntent.putExtra("Platform", extras.getString("Platform"));		
				systemTypeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
					if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i!= HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0)
						systemTypeIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
					else
						systemTypeIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
				}
				startActivity(systemTypeIntent);
			}
			
			// SYSTEM
			Intent systemIntent = new Intent(this, SystemActivity.class);
			systemIntent.putExtra("Version", extras.getString("Version"));
			systemIntent.putExtra("Platform", extras.getString("Platform"));		
			systemIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
				if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i!= HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0)
					systemIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
				else
					systemIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
			}
			startActivity(systemIntent);	
			
		}		
		
		// CONNECTOR
		Intent connectorIntent = new Intent(this, ConnectorActivity.class);
		connectorIntent.putExtra("Version", extras.getString("Version"));
		connectorIntent.putExtra("Platform", extras.getString("Platform"));		
		connectorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
			if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i!= HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0)
				connectorIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
			else
				connectorIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
		}
		startActivity(connectorIntent);
		
		// POSITION
		Intent positionIntent = new Intent(this, PositionActivity.class);
		positionIntent.putExtra("Version", extras.getString("Version"));
		positionIntent.putExtra("Platform", extras.getString("Platform"));		
		positionIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
			if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i!= HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0)
				positionIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
			else
				positionIntent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
		}
		startActivity(positionIntent);
		
		// DIAGNOSTIC
		Intent intent = new Intent(this, DiagnosticActivity.class);
		intent.putExtras(extras);
		intent.putExtra("has measure", hasMeasures);
		intent.putExtra("Option Graphic Analysis", hasGraphicAnalysisOption);
		intent.putExtra("Version", extras.getString("Version"));
		intent.putExtra("Platform", extras.getString("Platform"));
		for(int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
			if(i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i != HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0){
				// For module "2000" the stored module name is replaced by the module the service
				// currently holds; every other key comes from the row.
				if (i == HistoryActivity.INDEX_MODULE_XML && extras.getBoolean("Is Module 2000")) {
					intent.putExtra(HistoryActivity.ITEM_KEYS[i], bluetoothService.getXmlModule());
				}
				else{
					intent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getString(HistoryActivity.ITEM_KEYS[i]));
				}
			}
			else{
				intent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(position).getBoolean(HistoryActivity.ITEM_KEYS[i]));
			}
		}
		startActivity(intent);
		// The progress dialog is closed and this activity finished after the diagnostic intent, so
		// it is not left in the back stack beneath the new screens.
		dismissDialog();
		finish();
	}

	/**
	 * Fills one list row from an Item: automaker and vehicle titles, the engine name only when the
	 * row has the engine flag, the system-type image from its assets path, and "System
	 * (Connector)" as subtitle. Rows alternate between two backgrounds by even and odd position.
	 */
	@Override
	protected void makeListItemChanges(View view, Item item, int position) {

		
		TextView automaker = (TextView) view.findViewById(R.id.txt_title_automaker);
		automaker.setText(item.getString("Automaker Name"));
		automaker.setVisibility(View.VISIBLE);
		
		TextView vehicle = (TextView) view.findViewById(R.id.txt_title_vehicle);
		vehicle.setText(item.getString("Vehicle Name"));
		vehicle.setVisibility(View.VISIBLE);

		// Without an engine the separator and engine text are made INVISIBLE and the text cleared;
		// INVISIBLE keeps their layout space, unlike GONE.
		if (item.getBoolean("Engine Flag")) {
			
			TextView separator = (TextView) view.findViewById(R.id.txt_separator);
			separator.setVisibility(View.VISIBLE);
			
			TextView engine = (TextView) view.findViewById(R.id.txt_title_engine);
			engine.setText(item.getString("Engine Name"));
			engine.setVisibility(View.VISIBLE);
		} else {
			
			TextView separator = (TextView) view.findViewById(R.id.txt_separator);
			separator.setVisibility(View.INVISIBLE);
			
			TextView engine = (TextView) view.findViewById(R.id.txt_title_engine);
			engine.setText("");
			engine.setVisibility(View.INVISIBLE);
		}
		
		ImageView systemTypeImg = (ImageView) view.findViewById(R.id.img_title_right);
		systemTypeImg.setImageBitmap(Utils.getBitmapFromAssets(this, item.getString("System Type Image Path")));
		systemTypeImg.setVisibility(View.VISIBLE);
				
		TextView subtitle = (TextView) view.findViewById(R.id.txt_subtitle);
		subtitle.setText(item.getString("System Name") + " (" + item.getString("Conector Name") + ")");
		subtitle.setVisibility(View.VISIBLE);
		
		if(position%2==0)
			view.setBackgroundResource(R.drawable.row_background_1);
		else
			view.setBackgroundResource(R.drawable.row_background_2);
	}

	/**
	 * Stores the tapped row's pins, position and module, loads the module's steps and timeout from
	 * XML unless the module is "2000", then configures the service and starts communication; the
	 * replies go to the handler. A null parser, or any resource, parsing or I/O failure, shows the
	 * error popup and returns before the progress dialog appears or anything is sent.
	 */
	@Override
	protected void onListItemClick(int position) {
			
		// D0 connector rows use the fixed pin pair set here; other rows use the pins stored with
		// the favorite.
		if(items.get(position).getBoolean("Is Connector D0")){
			pinXToSend = "7";
			pinYToSend = "1";
		}else{
			pinXToSend = items.get(position).getString("Connector Pin X");
			pinYToSend = items.get(position).getString("Connector Pin Y");
		}
		
		itemPosition = position;
				
		xmlModule = items.get(position).getString("Module XML");
		
		Logger.d("OBD_HISTORY", "xmlModule (favorites) == "+xmlModule);
		
		// Module "2000" only gives the service the connector name and marks the extras; steps and
		// timeout are not read, so the values left from before are sent.
		if (xmlModule.equalsIgnoreCase("2000")) {

			bluetoothService.setObdiiConnectorName(items.get(position).getString("Conector Name"));
			
			extras.putBoolean("Is Module 2000", true);
			
		} else {

			extras.putBoolean("Is Module 2000", false);
			bluetoothService.setSearchingObdiiFalse();
			
			try {
				
				if (Utils.getXmlParserFromModule(this, items.get(position).getString("Module XML")) == null)
					
					{
						handleError();
						return;
					}
					
				else {
					
					// A new parser is fetched for each read, since a pull parser only moves
					// forward through the document.
					softwareDeviceMessages = XmlReader.getXmlDataSoftwareDevice(Utils.getXmlParserFromModule(this, xmlModule));
					xmlTimeOut = XmlReader.getInitTimeout(Utils.getXmlParserFromModule(this, xmlModule));
					
				}
				
			} catch (Resources.NotFoundException e) {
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
		
		// The progress dialog stays open until the handler opens the next screens or an error path
		// closes it.
		showDialog();
		bluetoothService.resumeSending();		
		bluetoothService.setXmlTimeOut(xmlTimeOut);
		bluetoothService.setSoftwareDeviceMessages(softwareDeviceMessages, pinXToSend, pinYToSend, xmlModule);
		
		bluetoothService.sendStartCommunication(0);
	}
	
	/**
	 * Builds one Item per cursor row, walking from the last row to the first, so the list shows
	 * rows in reverse cursor order. Column j is stored under ITEM_KEYS[j], so the query must
	 * return columns in that key order. The four flag columns become booleans, true only when the
	 * text equals "true" ignoring case; an empty cursor gives an empty list.
	 */
	protected ArrayList<Item> fillData(Cursor cursor_) {
		
		ArrayList<Item> items_ = new ArrayList<Item>();
        
        cursor_.moveToLast();
        
        for(int i = 0; i < cursor_.getCount(); i++) {
        	
        	Item item = new Item();
        	
        	for(int j = 0; j < HistoryActivity.ITEM_KEYS.length; j++) {
	        	
	        	if(j != HistoryActivity.INDEX_HAS_ENGINE_FLAG && j != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && j != HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && j != HistoryActivity.INDEX_ID_D0)
	        		item.addString(HistoryActivity.ITEM_KEYS[j], cursor_.getString(j));
	        	else
	       			if(cursor_.getString(j).equalsIgnoreCase("true"))
	       				item.addBoolean(HistoryActivity.ITEM_KEYS[j], true);
	       			else
	       				item.addBoolean(HistoryActivity.ITEM_KEYS[j], false);
        	}
        	
        	items_.add(item);
        	cursor_.moveToPrevious();
    	}	        	
        
        return items_;
	}
	
	/**
	 * Closes the progress dialog and offers a retry. Retry reopens it, marks the protocol as not
	 * started and sends the start command again; the other choice resets the index to -2 and
	 * expects an ack, so the next reply goes through the firmware check as after onResume.
	 */
	private void restartProtocol(){
		
		
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
							            
	        @Override
	        public void onClick(DialogInterface arg0, int arg1) {					        	
	            
	        	showDialog();
	        	bluetoothService.setProtocolStarted(false);
	        	bluetoothService.resumeSending();
    			bluetoothService.sendStartCommunication(0);
	    	     
	        }
		};
	    
	    DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface arg0, int arg1) {		        	
	        	
	        	communicatingIndex = -2;
				isReceivingAck = true;       	     
	        }
	    };
				
	    dismissDialog();
		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title),
					  getResources().getString(R.string.try_again),
					  this, onClickListenerPositive, onClickListenerNegative);
				
		alertDialog.show();


	}
	
	
/**
 * Turns each measure of the service's current module XML into an Item with display text from the
 * database. The message text falls back in five steps: medium then long in the saved language
 * position, then medium, long and short for language position 0; each next lookup runs only when
 * the previous one gave null or an empty string. Units are looked up long in the saved language
 * only and stay null when the XML item has none.
 */
private ArrayList<Item> fillDataMeasures() throws Resources.NotFoundException, XmlPullParserException, IOException{
		
		ArrayList<Item> returnItem = new ArrayList<Item>();
		ArrayList<Item> xmlData = new ArrayList<Item>();
		
		xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(this, bluetoothService.getXmlModule()), this);
		
		for(int i = 0; i < xmlData.size(); i++) {
			
			String itemMsg = xmlData.get(i).getString("Message");
			
			String itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "MED", sharedPreferences.getInt("Language Position", 0));
	    	
	    	if(itemMsgValue == null || itemMsgValue.equals("")) {
	    		
	    		itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", sharedPreferences.getInt("Language Position", 0));
	    		
	    		if(itemMsgValue == null || itemMsgValue.equals("")) {
	        		
	    			itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "MED", 0);
	        		
	        		if(itemMsgValue == null || itemMsgValue.equals("")) {

	        			itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", 0);
	            		
	            		if(itemMsgValue == null || itemMsgValue.equals("")) 
	            			itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "SHORT", 0);
	        		}
	        	}
	    	}
	    	
	    	String itemType = xmlData.get(i).getString("Typename");
			
	    	String itemUnit = null;
	    	
	    	if(xmlData.get(i).getString("Unit") != null)
	    		itemUnit = getStringDB("UNIT", xmlData.get(i).getString("Unit"), "LONG", (sharedPreferences.getInt("Language Position", 0)));
			
	    	String itemDP = xmlData.get(i).getString("Decimal Point");
			String analisisGraph = xmlData.get(i).getString("Analisis Graph Flag");
			String itemMan = xmlData.get(i).getString("Man");
			
			// An empty Man value is filled with the long message text, saved language first, then
			// language position 0.
			if(itemMan == null || itemMan.equals("")){
				
				itemMan = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", (sharedPreferences.getInt("Language Position", 0)));
				
	        	if(itemMan == null || itemMan.equals("")) {
	        		
	        		itemMan = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", 0);	        		     		
	        	}
	        }

			returnItem.add(itemConstructor(itemMsg, itemMsgValue, itemType, itemUnit, itemDP, itemMan, analisisGraph));
			
		}
		
		return returnItem;
		
	}

/**
 * Reads one localized text from the table chosen by table (UNIT, VALUE or STATE), picking the
 * column by size (MED, LONG or SHORT) and language: the Spanish position selects ES, the English
 * position EN, and any other position PT. Example: "VALUE", "LONG" and the English position read
 * column VALUE_EN_LONG of VALUE_TAB where VALUE_IDX equals search. Returns the first column of the
 * first row, or null when nothing matches; the cursor is closed in the finally block.
 */
private String getStringDB(String table, String search, String size, int language) {
	
	Cursor cursorReturn = null;
	String auxReturn;
	
	try{
		
		if(size.equalsIgnoreCase("MED")) {
			
			if(table.equalsIgnoreCase("UNIT")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_ES_MED"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_EN_MED"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_PT_MED"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
			}
			if(table.equalsIgnoreCase("VALUE")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_ES_MED"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_EN_MED"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_PT_MED"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
			}
			if(table.equalsIgnoreCase("STATE")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_ES_MED"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_EN_MED"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_PT_MED"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
			}
		}
		else if(size.equalsIgnoreCase("LONG")) {
			
			if(table.equalsIgnoreCase("UNIT")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_ES_LONG"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_EN_LONG"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_PT_LONG"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
			}
			if(table.equalsIgnoreCase("VALUE")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_ES_LONG"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_EN_LONG"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_PT_LONG"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
			}
			if(table.equalsIgnoreCase("STATE")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_ES_LONG"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_EN_LONG"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_PT_LONG"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
			}
		}
		else if(size.equalsIgnoreCase("SHORT")) {
			
			if(table.equalsIgnoreCase("UNIT")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_ES_SHORT"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_EN_SHORT"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("UNIT_TAB", new String[]{"UNIT_PT_SHORT"}, new String[]{"UNIT_IDX"}, new String[]{search}, null);
			}
			if(table.equalsIgnoreCase("VALUE")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_ES_SHORT"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_EN_SHORT"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("VALUE_TAB", new String[]{"VALUE_PT_SHORT"}, new String[]{"VALUE_IDX"}, new String[]{search}, null);
			}
			if(table.equalsIgnoreCase("STATE")) {
				
				if(language == SettingsActivity.IDIOMA_POS_ESPANHOL)
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_ES_SHORT"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
				else if(language == SettingsActivity.IDIOMA_POS_INGLES)
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_EN_SHORT"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
				else
					cursorReturn = db.getEntries("STATE_TAB", new String[]{"STATE_PT_SHORT"}, new String[]{"STATE_IDX"}, new String[]{search}, null);
			}	
		}
			
		// Only the first matching row is used when several share the same index.
		cursorReturn.moveToFirst();
		
		if(cursorReturn.getCount() > 0)		
			auxReturn = cursorReturn.getString(0);
		else
			auxReturn = null;
		
	}finally{
		cursorReturn.close();		
	}	
	
	return auxReturn;
}
	
/**
 * Builds a measure Item from seven strings in fixed order: message, message value, typename, unit,
 * decimal point, man and graph flag; fewer than seven arguments throw
 * ArrayIndexOutOfBoundsException. Measure and Original Measure start as empty strings.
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
 * Loads the measures off the UI thread and then, on the UI thread, writes the fixed request whose
 * reply lists the supported measures.
 */
private class readXml extends AsyncTask<Context, String, String>{

	    @Override
	    protected String doInBackground(Context...	_context) {
	    	
	       	// Set before loading, so the handler, on the ack after the reply, opens the next
	       	// screens instead of sending the request again; it is set even when loading fails.
	       	communicatingGraphicAnalysis = true;
	    	
	    	// The measures are loaded once per activity. If loading throws, the field stays null
	    	// and the next call tries again. "success" is returned only when the measures are
	    	// loaded, so the request is written only then.
	    	if(allItemsFromXml == null){
	    		try {
					allItemsFromXml = fillDataMeasures();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}		
	    	}
	    		    	
	    	return allItemsFromXml == null ? "error" : "success";
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	// A failed load closes the progress dialog and shows the error popup, whose button
	    	// finishes the activity; nothing is written.
	    	if(!result.equals("success")) {
	    		dismissDialog();
	    		handleError();
	    		return;
	    	}
	    	
	    	if(result.equals("success")) {
				
	    		bluetoothService.resumeSending();
	    		
				// The three values form the request whose reply the handler parses with
				// getSupported.
				ArrayList<String> message =  new ArrayList<String>();
				
				message.add("10");
				message.add("27");
				message.add("00");
				
				bluetoothService.write(message);
	    		
	    	}
	    }
}

/**
 * Reads the supported measure indexes from a reply payload: the value at position 2 is a hex
 * count, and that many hex values follow from position 3. Example: ["x", "x", "03", "00", "05",
 * "1A"] with 20 XML measures gives count 3, reads 0, 5 and 26, and keeps [0, 5]. A null or
 * too-short payload, or a count of 0, gives an empty list; a count larger than the payload stops
 * at its end.
 */
private ArrayList<Integer> getSupported(ArrayList<String> message) {
	
	ArrayList<Integer> supportedIndex = new ArrayList<Integer>();
	int index = 2;
	
	if (message == null || message.size() <= index) {
		return supportedIndex;
	}
	
	int size = Integer.parseInt(message.get(index), 16);
	
	index++;
	
	
	if (size > 0 ) {

		for (int i = index; i < size + 3 && i < message.size(); i++) {

			// Indexes beyond the known XML items are ignored
			if (Integer.parseInt(message.get(i), 16) < allItemsFromXml.size()) {

				supportedIndex.add(Integer.parseInt(message.get(i), 16));
			}
		}

		return supportedIndex;

	} else {

		return supportedIndex;

	}

}

/**
 * The request is written only after the measures are loaded, so getSupported has allItemsFromXml
 * to check the reply against.
 */
private void sendGraphicAnalysisCheckCmd() {
	
	//Read xml.
	new readXml().execute(FavoritesActivity.this);	
		
}

/**
 * hasMeasures is false only for an empty list. The graph option is turned on by the first
 * supported index whose measure has Analisis Graph Flag equal to "true", ignoring case, and is
 * never turned off here. Example: supported [0, 5] where only item 5 is flagged sets both to true.
 */
private void checkGraphicAnalysis(ArrayList<Integer> supportedList) {
	
	hasMeasures = !(supportedList.size() > 0) ? false : true;		
	
	for(int i=0;i< supportedList.size();i++){
		
		if( supportedList.get(i) < allItemsFromXml.size() && allItemsFromXml.get(supportedList.get(i)).getString("Analisis Graph Flag").equalsIgnoreCase("true")){				
			
			hasGraphicAnalysisOption = true;				
			break;
		}							
	}
}

/**
 * Opens ScreenLibStartActivity with the same extras the diagnostic screen gets, using the row
 * saved in itemPosition. libStartScreens is set so that onResume, on return, resumes in the
 * graphic-analysis stage instead of restarting the firmware check.
 */
@Override
protected void startLibStartScreens(Context thisContext) {
	
	Intent intent = new Intent(thisContext, ScreenLibStartActivity.class);
	intent.putExtras(extras);
	intent.putExtra("has measure", hasMeasures);
	intent.putExtra("Option Graphic Analysis", hasGraphicAnalysisOption);
	intent.putExtra("Version", extras.getString("Version"));
	intent.putExtra("Platform", extras.getString("Platform"));

	for (int i = 0; i < HistoryActivity.ITEM_KEYS.length; i++) {
		if (i != HistoryActivity.INDEX_HAS_ENGINE_FLAG && i != HistoryActivity.INDEX_IS_MOTORCYCLE_FLAG && i != HistoryActivity.INDEX_SYSTEM_TYPE_FLAG && i != HistoryActivity.INDEX_ID_D0) {
			if (i == HistoryActivity.INDEX_MODULE_XML && extras.getBoolean("Is Module 2000")) {
				intent.putExtra(HistoryActivity.ITEM_KEYS[i],
						bluetoothService.getXmlModule());
			} else {
				intent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(itemPosition)
						.getString(HistoryActivity.ITEM_KEYS[i]));
			}
		} else {
			intent.putExtra(HistoryActivity.ITEM_KEYS[i], items.get(itemPosition)
					.getBoolean(HistoryActivity.ITEM_KEYS[i]));
		}
	}
    libStartScreens = true;
	startActivity(intent);

	
}


}
