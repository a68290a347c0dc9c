/*
 * Runs one script-driven screen that talks to a Bluetooth peer, and serves as the base for the
 * concrete screen activities it launches. On start, the subclass parses the forwarded message
 * fields, and the activity then sends a "52" step command. Each incoming frame is sorted by its
 * kind byte into flags and subclass hooks. The frame then either counts as the awaited ACK, which
 * advances communicatingIndex and sends the next command, or is answered with an ACK. A frame
 * announcing a new screen makes startScreen pick the matching subclass, forward the remaining
 * fields and finish this activity. The first send goes through a delayed background thread that
 * attaches this activity's handler to the service.
 */
package com.allavan.rastherandroid.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.InfoFzeroActivity;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

/*
 * Default Activities to show the Screens the Scripts is telling to show. This is a abstract class an
 * code us reused among different screen activities.
 */
@SuppressLint("HandlerLeak")
public abstract class ScreenDefaultActivity extends RastherListActivity {

	// Constants.
	public String SCREEN_CANCEL = "00";
	/**
	 * Unlike the codes below, these are not final, so setConstants can replace them; SCREEN_END
	 * shares the text "01" with SCREEN_BARGRAPH.
	 */
	public String SCREEN_END = "01";

	/**
	 * Screen type codes are two-character hex text, matched case-insensitively against element 7
	 * of a new-screen frame.
	 */
	public static final String SCREEN_BARGRAPH = "01";
	public static final String SCREEN_ON = "02";
	public static final String SCREEN_ON_OFF = "03";
	public static final String SCREEN_WAIT_TIME = "04";
	public static final String SCREEN_WARNING = "05";
	public static final String SCREEN_YES_NO = "06";
	public static final String SCREEN_INFO = "07";
	public static final String SCREEN_OPTION = "08";
	public static final String SCREEN_INC_DEC = "09";
	public static final String SCREEN_VALUE_SHOW = "0A";
	public static final String SCREEN_PRINT_DTC = "0B";
	public static final String SCREEN_INC_DEC_VALUE = "0C";
	public static final String SCREEN_MULTIPLE_VALUE = "0D";
	public static final String SCREEN_SIMPLE_INC = "0E";
	public static final String SCREEN_STARTED_INC = "10";
	public static final String SCREEN_DTC_SHOW = "11";
	public static final String SCREEN_CHANGE_DTC = "12";
	public static final String SCREEN_DIRECT_VALUE = "13";

	public static final String SCREEN_EDIT_BUFFER_ASCII = "21";
	public static final String SCREEN_EDIT_BUFFER_BDC = "22";
	public static final String SCREEN_EDIT_DATE = "23";
	public static final String SCREEN_EDIT_TIME = "24";

	public String SCREEN_NONE = "FF";

	/**
	 * nextState is the status sent with the next "52" after a receive-data frame, and currentState
	 * keeps the last value sent.
	 */
	public String currentState;
	public String nextState;
	private String chosenAction;
	private String chosenItem;
	protected int infoScreenParameter;

	/**
	 * Step counter: 1 sends "51", 2 sends "52", and any value above 2 chooses the action from the
	 * flags; -2 is set when the user declines a retry.
	 */
	private int communicatingIndex;
	/**
	 * When true, the next incoming frame is treated as the ACK for what was last sent rather than
	 * as data to acknowledge.
	 */
	private boolean isReceivingAck;
	/**
	 * started keeps startDefault to one run per instance across repeated onStart calls; the others
	 * are set in onCreate.
	 */
	private Boolean started = false, libConstructor, libReceiveData, end, libSendData;

	/**
	 * While clicked is true, setNextState ignores changes, so a user choice is not overwritten
	 * before it is sent.
	 */
	public boolean clicked = false;
	/**
	 * setConstants runs before setContentView, so a subclass can swap the layout there.
	 */
	protected int layoutResId = R.layout.activity_screen_default;

	// Initialize Class Elements
	private Context context;

	private ProgressDialog waitDialog;
	protected ProgressDialog screenDialog;
	/**
	 * A copy of the full frame that requested a new screen, later handed to startScreen.
	 */
	ArrayList<String> dataToSend;

	protected boolean hasInfoScreenToShow = false;
	protected boolean hasNewScreenToShow = false;
	/**
	 * Cleared the first time sendMessage or startCommunicationScreen takes its delayed-thread
	 * path; it is cleared right after the thread starts, not when the thread finishes.
	 */
	private boolean first;
	
	// Override methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, (Handler) null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, Handler aHandler) {

		super.onCreate(savedInstanceState, aHandler);
		// Called before SCREEN_NONE is read below, so any value assigned in setConstants is used
		// for the initial states.
		setConstants();
		setContentView(layoutResId);
		getActionBar().hide();

		context = this;
		extras = getIntent().getExtras();
		// Action and item are later sent as the status of the "50" configuration command in
		// initCommunication.
		chosenAction = getIntent().getExtras().getString("Screen Chosen Action");
		chosenItem = getIntent().getExtras().getString("Screen Item Position");

		loadHeader();

		// Boolean to control if is receiving ACK. false = not receiving, true =
		// receiving
		isReceivingAck = false;

		// Variable that controls in which step the communication is with the
		// Nano
		communicatingIndex = 0;

		// Boolean to controls messages actions
		libConstructor = false;
		libReceiveData = false;
		libSendData = false;
		end = false;

		currentState = SCREEN_NONE;
		nextState = SCREEN_NONE;
		
		first = true;
		isActivityScreen = true;

	}

	@Override
	protected void onResume() {
		Logger.d("ScreenDefault", "onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!started) {
			started = true;
			startDefault();
		}
	}

	public void startDefault() {
		// Copies the forwarded "MESSAGE" fields into a list for the subclass.
		String[] messageSplit = extras.getStringArray("MESSAGE");
		ArrayList<String> receivedMessage = new ArrayList<String>();

		for (int i = 0; i < messageSplit.length; i++) {
			receivedMessage.add(messageSplit[i]);
		}

		onScreenCreate(receivedMessage);

		// Jumps past steps 1 and 2 with only libSendData set, so the first call sends "52" with an
		// empty status.
		communicatingIndex =  3;
		libSendData = true;
		startCommunication(communicatingIndex);

	}
	
	
	public void startScreen(Context context, Bundle extras, ArrayList<String> receivedMessage){
		
		
		// Element 7 carries the screen type; a one-character value such as "A" becomes "0A" and
		// selects the value-show screen.
		String screenType = receivedMessage.get(7);//if not have leading 0, add it
		if(screenType.length() == 1){
			screenType = "0" + screenType;
		}
		
		Intent intent = null;
		
		if(screenType.equalsIgnoreCase(SCREEN_BARGRAPH)){
			intent = new Intent(context, ScreenBarGraphicActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_DIRECT_VALUE)){
			intent = new Intent(context, ScreenDirectValueActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_CHANGE_DTC)){
			intent = new Intent(context, ScreenChangeDtcActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_DTC_SHOW)){
			intent = new Intent(context, ScreenDtcShowActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_EDIT_BUFFER_ASCII)){
			intent = new Intent(context, ScreenEditBufferAsciiActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_EDIT_BUFFER_BDC)){
			intent = new Intent(context, ScreenEditBufferBcdActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_EDIT_DATE)){
			intent = new Intent(context, ScreenEditDateActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_EDIT_TIME)){
			intent = new Intent(context, ScreenEditTimeActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_INC_DEC)){
			intent = new Intent(context, ScreenIncDecActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_INC_DEC_VALUE)){
			intent = new Intent(context, ScreenIncDecValueActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_INFO)){
			intent = new Intent(context, ScreenInfoActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_MULTIPLE_VALUE)){
			intent = new Intent(context, ScreenMultipleValueActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_ON)){
			intent = new Intent(context, ScreenOnActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_ON_OFF)){
			intent = new Intent(context, ScreenOnOffActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_OPTION)){
			intent = new Intent(context, ScreenOptionActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_PRINT_DTC)){
			intent = new Intent(context, ScreenPrintDtcActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_SIMPLE_INC)){
			intent = new Intent(context, ScreenSimpleIncActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_STARTED_INC)){
			intent = new Intent(context, ScreenStartedIncActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_VALUE_SHOW)){
			intent = new Intent(context, ScreenValueShowActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_WAIT_TIME)){
			intent = new Intent(context, ScreenWaitTimeActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_WARNING)){
			intent = new Intent(context, ScreenWarningActivity.class);
		}
		else if(screenType.equalsIgnoreCase(SCREEN_YES_NO)){
			intent = new Intent(context, ScreenYesNoActivity.class);
		}
		// Only the fields after element 7 are forwarded; for example, a 12-element frame yields 4
		// entries under "MESSAGE".
		String[] message = new String[receivedMessage.size() - 8];

		for (int i = 0; i < message.length; i++){
			message[i] = receivedMessage.get(8+i);
		}

		extras.putStringArray("MESSAGE", message);
		intent.putExtras(extras);

		// Closes the communicating dialog before this activity is replaced.
		if (screenDialog != null) {
			if (screenDialog.isShowing()) {
				screenDialog.dismiss();
			}
		}
		startActivity(intent);
		overridePendingTransition(0, 0);
		// The toast shows the target's short class name with its first 12 characters dropped.
		Logger.showToast(getApplicationContext(), intent.getComponent().getShortClassName().substring(12));
		// Finishing makes the new screen replace this one rather than stack above it.
		finish();	
	}

	// Send ACKs and information to nano
	public void sendMessage(String cmd, String status) {
		String toSend;
		
		final ArrayList<String> message;
		toSend = "10 "+ cmd;
		// Counts space-separated two-character bytes: "01 02" has length 5, and (5+1)/3 gives 2,
		// padded to "02".
		String dataSize = String.valueOf((status.length()+1)/3);

		if(dataSize.length() == 1)
		{
			dataSize = "0" + dataSize;
		}

		// An empty status is sent as a zero length with no data, e.g. "10 51 00".
		if(status.equalsIgnoreCase("")){
			toSend = toSend + " 00";
		}
		else{
			toSend = toSend + " " + dataSize;
			toSend = toSend + " " + status;
		}
		message = Utils.createMessageFromString(toSend);
 		
		// The first call waits 500 ms on a worker thread, then attaches the handler, resumes
		// sending and enables script state before writing; later calls write at once.
		if(first){
			
			Thread thread = new Thread(){
			    @Override
			    public void run() {

			    	try {
			    	sleep(500);
					bluetoothService.setHandler(handler);
					bluetoothService.resumeSending();
					bluetoothService.setScriptState(true);
					bluetoothService.write(message);
			    	
			      } catch (Exception e) {
			        e.printStackTrace();
			       
			      }
			    }
			};
			 
				thread.start();
				first=false;
		}
		else{
			bluetoothService.write(message);	
		}
	}

	private void showWaitAlertDialog() {
		// A new dialog is created only when none exists or the previous one is no longer showing,
		// so dialogs are not stacked.
		if (waitDialog == null) {
			waitDialog = Utils.showDialog(this, getResources().getString(R.string.canceling));
		} else {
			if (!waitDialog.isShowing()) {
				waitDialog = Utils.showDialog(this, getResources().getString(R.string.canceling));
			}
		}
	}

	protected void showCommunicatingDialog() {
		if (screenDialog == null) {
			screenDialog = Utils.showDialog(this, getResources().getString(R.string.communicating));
		} else {
			if (!screenDialog.isShowing()) {
				screenDialog = Utils.showDialog(this, getResources().getString(R.string.communicating));
			}
		}
	}

	@Override
	public void onBackPressed() {
		showWaitAlertDialog();
		// Back does not leave the screen: it records the cancel code, sent with the next "52"
		// after a receive-data frame. It bypasses setNextState, so clicked cannot block it.
		nextState = SCREEN_CANCEL;
	}

	@Override
	protected void onDestroy() {
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void startNextActivity(int position) {
		// Nothing to do
	}

	@Override
	protected void makeListItemChanges(View view, Item item, int position) {
		// Nothing to do
	}

	/**
	 * Starting at step 0 means the ACK to this "50" raises the step to 1 and sends "51", and the
	 * next ACK sends "52".
	 */
	protected void initCommunication() {
		isReceivingAck = false;
		communicatingIndex = 0;
		Logger.d("ScreenDefault","startCommunication: Script config");
		sendMessage("50", chosenAction + " " + chosenItem);

	}

	protected void startCommunicationScreen() {
		// Start receiving message out of message queue
		Logger.d("ScreenDefault","startCommunicationScreen");
		
		if(first){
			
			Thread thread = new Thread(){
			    @Override
			    public void run() {

			    	try {
			    	sleep(500);
					bluetoothService.setHandler(handler);
					bluetoothService.resumeSending();
					bluetoothService.setScriptState(true);

					// With the step at 1 and an ACK awaited, the next frame raises the step to 2,
					// which sends "52".
					communicatingIndex = 1;
					isReceivingAck = true;
					bluetoothService.cmd.sendAck();		
			    	
			      } catch (Exception e) {
			        e.printStackTrace();
			       
			      }
			    }
			  };
			 
				thread.start();
				
				first=false;
			
		}
		else{
			communicatingIndex = 1;
			isReceivingAck = true;
			bluetoothService.cmd.sendAck();		
		}
	}

	private void restartProtocol() {

		// Retrying resumes sending and hands the error back to the service.
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				bluetoothService.resumeSending();
				bluetoothService.handleError5000Message(false);
			}
		};

		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With the step at -2 and an ACK awaited, the next frame raises it to -1, which
				// matches no branch in startCommunication, so nothing more is sent.
				communicatingIndex = -2;
				backToPosition();
				isReceivingAck = true;
			}
		};

		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.try_again), this, onClickListenerPositive,
				onClickListenerNegative);
		alertDialog.show();

	}

	private void backToPosition() {
		Intent positionIntent = new Intent(this, PositionActivity.class);
		positionIntent.putExtras(extras);
		// CLEAR_TOP brings an existing PositionActivity forward and removes the activities above
		// it.
		positionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(positionIntent);
	}

	private void startCommunication(int index) {
		if (index == 1) {
			Logger.d("ScreenDefault","startCommunication: Script start");	
			sendMessage("51", "");
		} else if (index == 2) {
			Logger.d("ScreenDefault","startCommunication: Script run1");
			sendMessage("52", "");
		} else if (index > 2) {
			// Only one flag is handled per step, in this priority: screen constructor, receive
			// data, send data, end.
			if (libConstructor) {
				libConstructor = false;

				if (hasNewScreenToShow) {
					// The info screen appears only if an earlier non-F0 constructor frame set
					// hasNewScreenToShow; otherwise a constructor frame without a new screen just
					// sends "52".
					if (hasInfoScreenToShow) {
						if (infoScreenParameter > 0) {
							showInfoScreen(infoScreenParameter);
						} else {
							startScreen(context, extras, dataToSend);
						}
					} else {
						startScreen(context, extras, dataToSend);
					}
				} else {
					Logger.d("ScreenDefault","startCommunication: Script run2");	
					sendMessage("52", "");

				}

			} else if (libReceiveData) {
				libReceiveData = false;

				// define next state and send to the script
				Logger.d("ScreenDefault","startCommunication: Script run3");
				// With nextState at SCREEN_NONE, this sends "10 52 01 FF", since (2+1)/3 is 1.
				sendMessage("52", nextState);
				currentState = nextState;
				clicked = false;
				// clicked was just cleared, so this reset always applies and the next choice can
				// be recorded.
				setNextState(SCREEN_NONE);

			} else if (libSendData) {
				libSendData = false;
				Logger.d("ScreenDefault","startCommunication: Script run4");	
				sendMessage("52", "");

			} else if (end) {
				end = false;
				
				// An end frame closes the screen once its ACK step is reached.
				finish();
			}
		}
	}

	public void showInfoScreen(int manNumber) {

		Intent intent = new Intent(this, InfoFzeroActivity.class);
		extras.putInt("ManNumber", manNumber);
		intent.putExtras(extras);
		// Request code 1 ties the result back to onActivityResult, which then opens the pending
		// screen.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Any result other than RESULT_OK leaves this activity open without launching the
			// screen.
			if (resultCode == RESULT_OK) {
				startScreen(this, extras, dataToSend);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screen_default, menu);
		return true;
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// These variable controls how to handle each message type
			switch (msg.what) {
			case BluetoothService.MESSAGE_READ:
				// Message received from the communication

				ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;
				// Element 6 is the frame kind; shorter frames skip dispatch but still take part in
				// the ACK exchange below.
				if (receivedMessage.size() > 6) {
					if (receivedMessage.get(6).equals("82")) {
						libConstructor = true;
						if (receivedMessage.get(7).equals("F0")) {
							hasInfoScreenToShow = true;
							// Two hex bytes form a 16-bit value, e.g. "01" and "2C" give 1*256+44
							// = 300.
							infoScreenParameter = (Integer.parseInt(receivedMessage.get(9), 16)) * 256
									+ Integer.parseInt(receivedMessage.get(10), 16);
						} else {
							hasNewScreenToShow = true;
							// A separate list copy is kept for startScreen.
							dataToSend = (ArrayList<String>) receivedMessage.clone();

						}
					} else if (receivedMessage.get(6).equals("83")) {
						libReceiveData = true;
						ArrayList<String> dataReceived = new ArrayList<String>();

						// Copy the data received into another array
						for (int i = 7; i < receivedMessage.size(); i++) {
							dataReceived.add(receivedMessage.get(i));
						}

						onScreenReceive(dataReceived);

					} else if (receivedMessage.get(6).equals("84")) {
						libSendData = true;
						ArrayList<String> dataReceived = new ArrayList<String>();

						// Copy the data received into another array
						for (int i = 7; i < receivedMessage.size(); i++) {
							dataReceived.add(receivedMessage.get(i));
						}

						onScreenSend(dataReceived);

					} else if (receivedMessage.get(6).equals("FF")) {
						end = true;
						ArrayList<String> dataReceived = new ArrayList<String>();

						// Copy the data received into another array
						for (int i = 7; i < receivedMessage.size(); i++) {
							dataReceived.add(receivedMessage.get(i));
						}

						onScreenEnd(dataReceived);

					}
				}

				// ACK has been handled.
				if (isReceivingAck) {
					isReceivingAck = false;
					communicatingIndex++;
					startCommunication(communicatingIndex);
				} else {
					isReceivingAck = true;
					bluetoothService.cmd.sendAck();

				}

				break;
			case BluetoothService.MESSAGE_XML_TIME_OUT:
				// Protocol restart requested
				restartProtocol();
				break;
			case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
				// Communication restart requested
				isReceivingAck = false;
				// After a protocol restart, communication begins again from step 0 with "50".
				initCommunication();
				break;
			case BluetoothService.MESSAGE_SCREENLIBSTART:
				// Screen start requested
				startCommunicationScreen();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Ignored while clicked is true, so a pending user choice wins over later automatic changes.
	 */
	public void setNextState(String newState) {
		if (!clicked) {
			nextState = newState;
		}

	}

	/*-----------------------------------------------------------*/
	/*------------- Abstract Methods ----------------------------*/
	/*-----------------------------------------------------------*/
	abstract void setConstants();

	/**
	 * Receives the forwarded "MESSAGE" fields once, from startDefault.
	 */
	abstract void onScreenCreate(ArrayList<String> receivedMessage);

	/**
	 * Receives the payload of a receive-data frame; the resulting nextState is sent with the
	 * following step.
	 */
	abstract void onScreenReceive(ArrayList<String> dataReceived);

	/**
	 * Receives the payload of a send-data frame before an empty "52" is sent.
	 */
	abstract void onScreenSend(ArrayList<String> dataReceived);

	/**
	 * Receives the payload of an end frame; the activity finishes at the next step.
	 */
	abstract void onScreenEnd(ArrayList<String> dataReceived);

}
