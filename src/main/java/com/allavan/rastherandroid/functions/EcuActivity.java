package com.allavan.rastherandroid.functions;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.model.IdentificacaoECU;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity responsible for ECU communication
 */
@SuppressLint("HandlerLeak")
public class EcuActivity extends RastherListActivity {

	/**
	 * Keys into RastherListActivity.Item. MSG and MSG INFO come from the module XML and the
	 * database. ID and Name are filled from ECU replies for display.
	 */
	public static final String ITEM_NAME = "Name", ITEM_ID = "ID", ITEM_MSG = "MSG", ITEM_MSGINFO = "MSG INFO";
	/**
	 * The three script-lib codes are the decimal values of hex ids 82, 83 and 84. receiceFfRoutine
	 * parses command codes with radix 16, so they match those ids.
	 */
	private static final int SCREEN_STRING = 15, SCREEN_SCRIPT_LIB_CONSTRUCTOR = 130, SCREEN_SCRIPT_LIB_RECEIVE_DATA = 131, SCREEN_SCRIPT_LIB_SEND_DATA = 132;
	/**
	 * SCREEN_STRING_NONE also marks, at data position 3, a reply whose name must be fetched
	 * through the FF exchange.
	 */
	private static final String SCREEN_STRING_CANCEL = "00", SCREEN_STRING_END = "01", SCREEN_STRING_NONE = "FF";

	private ArrayList<RastherListActivity.Item> ecuData = new ArrayList<RastherListActivity.Item>();
	private int numberOfEcuRequests, 
				communicatingIndex;
	private boolean isReceivingAck;
	
	/**
	 * FF exchange state. loopFF counts data blocks received, and two end the exchange. totalFF is
	 * how many entries of dataToSend the next reply carries. itemFF is the screen type from the
	 * last constructor command.
	 */
	private int loopFF, totalFF, itemFF;
	private boolean isReceivingFF;
	private ArrayList<String> dataFromFF;
	ArrayList<String> dataToSend;
	
	private Thread timeOutThread;
	private long initFinishTimeOut;
	private boolean threadRunning;

	/**
	 * Every reply is followed by an ack turn. isReceivingAck flips on each type-2 message, so the
	 * handler alternates between parsing a reply and acting on the ack after it.
	 */
	private final Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				
				/*
				 * For FF support parsing commands here.
				 * 1) id: 82 | data: [X][0][END][END][END][END]
				 * 2) id: 83 | data: [END][END][END][END][END][END]
				 * 3) id: 84 | data: [NUMBER OF DATA TO SEND][DATA]
				 * 
				 * 2a) repeat 3
				 * 2b) repeat 2 & 3
				 */
				if (isReceivingFF) {

					// Ack turn in FF mode: answer with whatever receiceFfRoutine prepared for the
					// last command.
					if (isReceivingAck) {
						isReceivingAck = false;
						sendFfRoutine(totalFF, dataToSend);
						
					} else {
						isReceivingAck = true;
						@SuppressWarnings("unchecked")
						ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;
						receiceFfRoutine(bluetoothService.cmd.getData(receivedMessage));
	
						RastherListActivity.Item item;
						// After two data blocks the name is complete. isReceivingAck stays true,
						// so the next message takes the non-FF ack branch and moves on to the next
						// index.
						if (loopFF >= 2) {
							isReceivingFF = false;
							dismissDialog();										
							String ecuNumber = getEcuFromFF(dataFromFF);
							item = new RastherListActivity.Item();
							item.addString(ITEM_ID, ecuNumber);
							item.addString(ITEM_NAME, getEcuName(communicatingIndex));
							items.add(item);
							
						} 
						
						bluetoothService.cmd.sendAck();
					}

				} else {
					// Ack turn: request the next index. startCommunication shows the list once the
					// index reaches numberOfEcuRequests.
					if (isReceivingAck) {
						isReceivingAck = false;
						communicatingIndex++;
						startCommunication(communicatingIndex);

					} else {

						isReceivingAck = true;
						@SuppressWarnings("unchecked")
						ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;

						String ecuNumber = getEcu(bluetoothService.cmd.getData(receivedMessage));

						RastherListActivity.Item item;
						// FF support here
						if (ecuNumber.equalsIgnoreCase(SCREEN_STRING_NONE)) {
							isReceivingFF = true;
							if (dataFromFF == null) {
								dataFromFF = new ArrayList<String>();
							} else {
								dataFromFF.clear();
							}
							
							loopFF = 0;
							totalFF = 0;
							if (dataToSend == null) {
								dataToSend = new ArrayList<String>();
							} else {
								dataToSend.clear();
							}
							// send ack here to proceed for sending FF response
							bluetoothService.cmd.sendAck();							

						} else {
							item = new RastherListActivity.Item();
							item.addString(ITEM_ID, ecuNumber);
							item.addString(ITEM_NAME, getEcuName(communicatingIndex));
							items.add(item);
							bluetoothService.cmd.sendAck();
						}
					}
				}
			break;

			case BluetoothService.MESSAGE_XML_TIME_OUT:
				restartProtocol();
			break;
			
			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED: 
				// Restart identification from index 0, expecting a reply turn first.
				isReceivingAck = false;
				initCommunication();
			break;	
			
			case BluetoothService.MESSAGE_SCREENLIBSTART:
				startLibStartScreens(activityContext);
			break;
			
			default:
				// Ignore other messages
			}
		}
	};

	/* (non-Javadoc)
	 * @see com.allavan.rastherandroid.functions.RastherListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing the handler lets the base class route messages to it.
		super.onCreate(savedInstanceState, handler);
		setLabel(getResources().getString(R.string.ecu_identification));
		libStartScreens = false;
		isReceivingAck = false;
		communicatingIndex = 0;		
		threadRunning = true;

		items = new ArrayList<RastherListActivity.Item>();
		
		// Send request to identify the ECU
		showDialog();
		final ArrayList<String> message = Utils.createMessageFromString("10 41 01 00"); // 1041 0100
		// The handler is attached and sending resumed only after the 500 ms delay, off the UI
		// thread.
		Thread thread = new Thread() {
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

		try {
			// If the XML can't be read, numberOfEcuRequests stays 0, and the list is shown after
			// the first reply.
			numberOfEcuRequests = XmlReader.getXmlNroOfEcu(Utils.getXmlParserFromModule(this, extras.getString("Module XML")));
			
		} catch (XmlPullParserException e) { 
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// Replies are matched to ecuData by communicatingIndex, so it needs one entry per
			// request.
			ecuData = fillDataEcu();
			
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_screenshot, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resScreenShot = true;
		switch (item.getItemId()) {
			case R.id.menu_save_screenshot:
				int contagem = 0;
				View v = listView.getRootView();
				try {
					if (sharedPreferences.contains("Print Count")) {
						contagem = sharedPreferences.getInt("Print Count", 0);
					}
				} catch (NullPointerException e1) {
					Logger.d("TroubleCodes", "onOptionsItemSelected:: NULL POINTER NO COMMIT");
					e1.printStackTrace();
				}
				
				resScreenShot = Utils.getScreenShot(getApplicationContext(), v, contagem);
				if (resScreenShot) {
					// The counter advances only after a successful capture, so a failed capture
					// reuses the same number.
					sharedPreferences.edit().putInt("Print Count", contagem + 1).commit();
				}
				break;
			case R.id.menu_reports:
				// Without a report, one is chosen first. onActivityResult saves once request 1
				// returns RESULT_OK.
				if(!existReport()){
					selectReport();
				}else{
					saveECUInfoToReport();
				}
				
				break;
			case R.id.exit:
				exitApplication();
				break;
		default:
			resScreenShot = super.onOptionsItemSelected(item);
			break;
		}
		return resScreenShot;
	}

	protected void saveECUInfoToReport() {
		List<IdentificacaoECU> identificacaoECUList = new ArrayList<IdentificacaoECU>();
		// One IdentificacaoECU per listed item, all stored under the report from
		// getReportAvaiable.
		for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
			identificacaoECUList.add(new IdentificacaoECU(items.get(itemIndex)));
		}
		
		db.insertEcuInfo(identificacaoECUList, getReportAvaiable());
		
		Toast.makeText(this, getString(R.string.txt_ecu_inserida), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case CREATE_OR_CHOOSE_REPORT_REQUEST:
				// Report selected, save the ECU information into it
				if (resultCode == RESULT_OK) {
					saveECUInfoToReport();
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		/*
		 * Starts a thread that finishes the activity once the timeout has
		 * elapsed, checking periodically while the thread is running.
		 */
		timeOutThread = new Thread() {
			public void run() {
				initFinishTimeOut = SystemClock.uptimeMillis();
				// Polls every 600 ms. The first check runs at once (0 ms elapsed, under 500), so
				// nothing happens. The second runs at about 600 ms, which passes the limit.
				// finishActivity then clears threadRunning and ends the loop, so the screen closes
				// about 600 ms after Back.
				while (threadRunning) {
					if (SystemClock.uptimeMillis() > initFinishTimeOut + 500L) {
						finishActivity();
					}
					try {
						sleep(600L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		timeOutThread.start();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * se falta ler a tela à frente.. espera, lê... e manda ACK
		 */
		if (libStartScreens) {
			libStartScreens = false;
			// With isReceivingAck set, the next message is handled as an ack turn and advances to
			// the next index.
			isReceivingAck = true;
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			bluetoothService.cmd.sendAck();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.allavan.rastherandroid.RastherDefaultActivity#finishActivity()
	 */
	@Override
	protected void finishActivity() {
		bluetoothService.pauseSending();
		// Clearing threadRunning stops the timeout loop started in onBackPressed.
		threadRunning = false;
		finish();
	}

	/**
	 * Method that retrieves String from database
	 * 
	 * @param moduleName
	 *            module to be searched
	 * @param dbIndex
	 *            string index
	 * @return string searched
	 */
	private String getStringDB(String moduleName, String dbIndex) {
		Cursor c = null;
		String auxReturn = null;
		try {
			int language = sharedPreferences.getInt("Language Position", 0);
			
			// Only the "INFO" module is looked up; any other name leaves c null. Language 1 reads
			// INFO_ES_LONG, 2 reads INFO_EN_LONG, and any other value reads INFO_PT_LONG.
			if (moduleName.equals("INFO")) {
				if (language == SettingsActivity.IDIOMA_POS_ESPANHOL) {
					c = searchDataBase(db, "INFO_TAB" ,new String[] { "INFO_ES_LONG" } , new String[] { "INFO_IDX" }, new String[] { dbIndex }, null);
					
				} else if (language == SettingsActivity.IDIOMA_POS_INGLES) {
					c = searchDataBase(db, "INFO_TAB", new String[] { "INFO_EN_LONG" }, new String[] { "INFO_IDX" }, new String[] { dbIndex }, null);
					
				} else {
					c = searchDataBase(db, "INFO_TAB", new String[] { "INFO_PT_LONG" }, new String[] { "INFO_IDX" }, new String[] { dbIndex }, null);
				}				
			}

			c.moveToFirst();
			 // Returns null when no row matches dbIndex.
			 if (c.getCount() > 0) {
				auxReturn = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			
		}
		return auxReturn;
	}

	/**
	 * Method to fill the list with ECU information contained in XML. The name
	 * of ECU is fetched in the database with the string id
	 * 
	 * @return list of items from all equipment
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws Resources.NotFoundException
	 */
	private ArrayList<RastherListActivity.Item> fillDataEcu() throws Resources.NotFoundException, XmlPullParserException, IOException {
		ArrayList<RastherListActivity.Item> returnItem = new ArrayList<RastherListActivity.Item>();
		ArrayList<String> xmlData = XmlReader.getXmlDataEcu(Utils.getXmlParserFromModule(this, extras.getString("Module XML")));

		for (int i = 0; i < xmlData.size(); i++) {
			// The XML message string is also the INFO_IDX key for the name. A missing row leaves
			// the header null.
			returnItem.add(itemConstructor(xmlData.get(i), getStringDB("INFO", xmlData.get(i))));
		}

		return returnItem;
	}

	/**
	 * Method that assembles the Item of ecu screen
	 * 
	 * @param msg
	 *            String used to send and receive ecu information
	 * @param header
	 *            ecu name
	 * @return Item completely built
	 */
	private RastherListActivity.Item itemConstructor(String msg, String header) {
		RastherListActivity.Item item = new RastherListActivity.Item();
		item.addString(ITEM_MSG, msg);
		item.addString(ITEM_MSGINFO, header);
		return item;
	}

	/**
	 * Name for the given index, or null when ecuData has no entry for it.
	 */
	private String getEcuName(int index) {
		if (index >= 0 && index < ecuData.size()) {
			return ecuData.get(index).getString(ITEM_MSGINFO);
		}
		return null;
	}

	/**
	 * No next window for this screen
	 */
	protected void startNextActivity(int position) {
		/** Not necessary */
	}

	/**
	 * Make changes to each item of the list. Set text for each list
	 * row
	 * 
	 * @param v
	 *            View of the list
	 * @param item
	 *            Item fetched from a position of the list
	 */
	protected void makeListItemChanges(View v, RastherListActivity.Item item, int position) {
		TextView txtTitle = (TextView) v.findViewById(R.id.txt_title);
		TextView txtValue = (TextView) v.findViewById(R.id.txt_value);

		// The null checks allow row layouts that lack either view.
		if (txtTitle != null) {
			txtTitle.setText(item.getString(ITEM_NAME));
		}
		if (txtValue != null) {
			txtValue.setText(item.getString(ITEM_ID));
		}
	}

	/**
	 * Parses an identification reply. Only "00" or "0" at position 1 is accepted; otherwise ""
	 * comes back and the dialog stays. Position 2 is a hex byte count, and zero gives the
	 * unavailable text. FF at position 3 returns the FF marker.
	 */
	private String getEcu(ArrayList<String> data) {
		String ecuNumber = "";
		String stringRet = data.get(1);
		if (stringRet.equalsIgnoreCase("00") || stringRet.equalsIgnoreCase("0")) {
			int nBytes = Integer.parseInt(data.get(2), 16);						
			if (nBytes > 0) {
				if (data.get(3).equalsIgnoreCase(SCREEN_STRING_NONE)) {					
					return SCREEN_STRING_NONE;
				}
				
				// Takes characters from position 4 up to but not including the last element, e.g.
				// [.., "41", "42", last] gives "AB". The bound comes from the list size, not
				// nBytes.
				for (int i=4; i < data.size()-1; i++) {
					ecuNumber += String.valueOf((char) Integer.parseInt(data.get(i), 16));
				}

			} else {
				ecuNumber = getResources().getString(R.string.unavailable_information);
			}
			dismissDialog();
		}
		return ecuNumber;
	}
	
	/**
	 * Builds the name from hex bytes and stops at the first zero: ["31","32","00","33"] gives
	 * "12".
	 */
	private String getEcuFromFF(ArrayList<String> data) {
		String ecuNumber = "";
		for (int i=0; i < data.size(); i++) {
			if (Integer.parseInt(data.get(i), 16) == 0) {
				break;
			}
			ecuNumber += String.valueOf((char) Integer.parseInt(data.get(i), 16));
		}
		
		return ecuNumber;
	}

	/**
	 * Same request as onCreate, starting again from index 0.
	 */
	private void initCommunication() {
		isReceivingAck = false;
		communicatingIndex = 0;
		// Send request to identify the ECU
		showDialog();
		final ArrayList<String> message = Utils.createMessageFromString("10 41 01 00"); // 1041 0100
		Thread thread = new Thread() {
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

	private void startCommunication(int index) {
		
	  if (index >= numberOfEcuRequests) {
		// All ECU screens parsed
		startListView(R.id.listview, R.layout.row_ecu);
		
		
	  } else {
		  // The index is written in decimal and padded to two digits, then appended to "10 41 01"
		  // with no separator. Index 5 gives "10 41 0105"; 12 gives "10 41 0112".
		  String aux = String.valueOf(index);
		  if (aux.length() == 1) {
			  aux = "0"+aux;
		  }
		  ArrayList<String> message = Utils.createMessageFromString("10 41 01"+aux); // 104101+INDEX

		  bluetoothService.write(message);
	  }
	}
	
	/**
	 * The header is "10 52" plus len in decimal, padded to two digits. The payload is appended
	 * only when payload holds at least len entries; otherwise the header goes alone. For len 1 and
	 * ["FF"], "10 52 01" is followed by "FF".
	 */
	private void sendFfRoutine(int len, ArrayList<String> payload) {
		String aux = String.valueOf(len);
		if (aux.length() < 2) {
			aux = "0" + aux;
		}
		ArrayList<String> message = Utils.createMessageFromString("10 52 " + aux); // 10 52 + len
		if (payload != null && len > 0 && payload.size() >= len)  {
			for (int i = 0; i < len; i++) {
				message.add(payload.get(i));
			}
		}
		bluetoothService.write(message);
	}
	
	private void receiceFfRoutine(ArrayList<String> response) {
		

		// Each command resets the answer, so an ack turn answers only the latest command.
		totalFF = 0;
		if (dataToSend == null) {
			dataToSend = new ArrayList<String>();
		} else {
			dataToSend.clear();
		}
		ArrayList<String> auxList = new ArrayList<String>();
		
		// The first three elements are dropped. The command code is read from auxList[0], so a
		// reply needs at least four elements.
		if (response.size() > 3) {
			for (int i = 3; i < response.size(); i++) {
				auxList.add(response.get(i));
			}
		}
		
		// Once two data blocks are in, further commands are ignored.
		if (loopFF < 2) {
			switch(Integer.parseInt(auxList.get(0), 16)) {
				case SCREEN_SCRIPT_LIB_CONSTRUCTOR:
					itemFF = Integer.parseInt(auxList.get(1), 16);
					totalFF = 0;
					
				break;
				
				case SCREEN_SCRIPT_LIB_RECEIVE_DATA:
					// send data based on current step
					switch (itemFF) {
						case SCREEN_STRING:
							if (loopFF == 0) {
								dataToSend.add(SCREEN_STRING_NONE);
								
							} else {
								dataToSend.add(SCREEN_STRING_END);
							}
						break;
					}
					totalFF = 1;
							
				break;
				
				case SCREEN_SCRIPT_LIB_SEND_DATA:
					// receive N and then data
					if (Integer.parseInt(auxList.get(1), 16) > 0) {
						for (int i = 0; i < Integer.parseInt(auxList.get(1), 16); i++) {
							dataFromFF.add(auxList.get(i+2));
						}
						totalFF = 0;
						loopFF = loopFF + 1;
					}
				break;
				
				default:
					//nothing
				break;
			}
		}
	}

	/**
	 * Method to restart protocol after error.
	 */
	private void restartProtocol() {
		// OK
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Disconnected from vehicle, restart password communication
				showDialog();
				bluetoothService.resumeSending();
				bluetoothService.handleError5000Message(false);
			}
		};
		
		// Cancel
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				communicatingIndex = -2;
				backToPosition();
				isReceivingAck = true;
			}
		};
		
		dismissDialog();

		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.try_again), this,
				onClickListenerPositive, onClickListenerNegative);

		alertDialog.show();
	}
	
	/**
	 * Method to return to Vehicle Position activity.
	 */
	private void backToPosition() {
		Intent intent = new Intent(this, PositionActivity.class);
		intent.putExtras(extras);
		// CLEAR_TOP returns to an existing PositionActivity and drops the activities above it,
		// this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
