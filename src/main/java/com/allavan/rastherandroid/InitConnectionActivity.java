/*
 * Guides the user from enabling Bluetooth, through choosing a device, to a connection, and then
 * drives a fixed request and reply exchange with that device before handing over to the next
 * screen. The connection button starts the service. Each reply reaches handler as MESSAGE_READ and
 * is read according to communicatingIndex; the index is then incremented and startCommunication
 * sends the next request. Later steps depend on earlier ones: the serial read at step 2 feeds the
 * key built from the seed reply at step 3, and step 4 sends that key. The device address, serial,
 * version, platform and boot ID are kept in the "Rasther Preferences" shared preferences.
 */
package com.allavan.rastherandroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.Security;
import com.allavan.rastherandroid.utils.DiagType;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

public class InitConnectionActivity extends RastherDefaultActivity {
	//Intent request codes
	private static final int REQUEST_ENABLE_BT = 0;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Sequence steps reuse the values of the intent request codes: REQUEST_START and
	 * REQUEST_ENABLE_BT are both 0, and REQUEST_VERSION and REQUEST_CONNECT_DEVICE are both 1.
	 * Request codes only reach onActivityResult, while steps only live in communicatingIndex.
	 * Steps run in numeric order from 0 to 8, and index 9 ends the exchange.
	 */
	private static final int REQUEST_START  = 0;
	private static final int REQUEST_SERIAL=2;
	private static final int REQUEST_SEED=3;
	private static final int REQUEST_KEY=4;
	private static final int REQUEST_ENABLED_VERSION=5;
	private static final int REQUEST_ENABLED_MAKERS=6;
	private static final int REQUEST_DEMOSTRATION_MODE = 7;
	private static final int REQUEST_RESET = 8;
	private static final int REQUEST_VERSION=1;


	//Bluetooth Layout Views
	private BluetoothAdapter bluetoothAdapter = null;
	private ImageView bluetoothLed;
	private ImageView deviceLed;
	private ImageView connectionLed;
	private Button bluetoothBtn;
	private Button deviceBtn;
	private Button connectionBtn;
	private TextView macAdressTxt;
	private SharedPreferences sharedPreferences;
	/**
	 * Current step of the exchange, from REQUEST_START up to 9. It selects both what
	 * startCommunication sends and how the handler reads the next reply.
	 */
	private int communicatingIndex;
	/**
	 * Read at the REQUEST_SERIAL step and needed later by generateKey and by startInitialActivity.
	 */
	private long serialNumber;
	/**
	 * Built from the seed reply. It must be set before the REQUEST_KEY step writes it, and it is
	 * installed with Security.SetCrypt after the device replies.
	 */
	private ArrayList<String> keyMessage;
	/**
	 * Filled, together with platform, from the REQUEST_ENABLED_VERSION reply and passed on at step
	 * 9.
	 */
	private int version;
	private int platform;
	
	/**
	 * Taken from the launching intent and passed unchanged to the next activity at step 9.
	 */
	private DiagType diagType;

	//Intent Parameters to the next activity
	public static final String DIAG_TYPE_PARAM = "DIAG_TYPE_PARAM";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// handler is set by a field initializer, so it already exists when it is passed to the
		// base class here.
		super.onCreate(savedInstanceState, handler);

		// Set up the window layout
		setContentView(R.layout.activity_init_connection);

		// The extra is an ordinal into DiagType. A missing extra picks the first constant, and a
		// value outside the range throws ArrayIndexOutOfBoundsException.
		diagType = DiagType.values()[getIntent().getIntExtra(DIAG_TYPE_PARAM, 0)];
		
		// Get local Bluetooth adapter
		sharedPreferences=getSharedPreferences("Rasther Preferences",0);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.bluetooth__not_available), Toast.LENGTH_LONG).show();
		}
		else {
			// Views are bound only when an adapter exists, which is why onResume checks
			// bluetoothAdapter before it touches them.
			bluetoothLed=(ImageView)findViewById(R.id.img_led_bluetooth);
			deviceLed=(ImageView)findViewById(R.id.img_led_device);
			connectionLed=(ImageView)findViewById(R.id.img_led_connection);
			macAdressTxt=(TextView)findViewById(R.id.txt_device_mac);
			bluetoothBtn=(Button)findViewById(R.id.btn_bluetooth);
			deviceBtn=(Button)findViewById(R.id.btn_device);
			connectionBtn=(Button)findViewById(R.id.btn_connection);
			bluetoothService.resumeSending();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bluetoothAdapter != null)
			loadLedImgs(); //atualiza o estado dos leds de confurgarcao.
	}

	/**
	 * Rebuilds button and LED state from two facts: whether Bluetooth is on and whether an address
	 * is stored under "Bluetooth". For example, with Bluetooth off and an address saved, the
	 * device LED is on but the device and connection buttons stay disabled until Bluetooth is
	 * enabled. The connection LED is always reset to off.
	 */
	private void loadLedImgs() {
		if (bluetoothAdapter.isEnabled()) {
			bluetoothLed.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
			bluetoothBtn.setEnabled(false);
		}
		else {
			bluetoothLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
			bluetoothBtn.setEnabled(true);
		}

		if (sharedPreferences.contains("Bluetooth")) {
			deviceLed.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
			macAdressTxt.setText(sharedPreferences.getString("Bluetooth", ""));
			if (bluetoothAdapter.isEnabled()) { 
				connectionBtn.setEnabled(true);
				deviceBtn.setEnabled(true);
			}
			else {
				connectionBtn.setEnabled(false);
				deviceBtn.setEnabled(false);
			}
		}
		else {
			deviceLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
			macAdressTxt.setText(getResources().getString(R.string.none_device));
			connectionBtn.setEnabled(false);
			if (bluetoothAdapter.isEnabled()) {
				deviceBtn.setEnabled(true);
			}
			else {
				deviceBtn.setEnabled(false);
			}
		}

		connectionLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
	}

	/**
	 * Returns whether Bluetooth is on. When it is off, it also turns the Bluetooth LED off and
	 * re-enables the enable button so the user can try again.
	 */
	private boolean checkBluetooth() {
		boolean enabled=true;
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
			bluetoothBtn.setEnabled(true);
			enabled=false;
		}
		return enabled;
	}

	/**
	 * Returns true only when Bluetooth is on and the service's connection state equals 2.
	 * Otherwise it resets the LEDs and buttons that apply, and it enables the connection button
	 * only when Bluetooth is on.
	 */
	private boolean checkConnection() {
		boolean enabled=false;
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
			bluetoothBtn.setEnabled(true);
			connectionLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
			connectionBtn.setEnabled(false);
		}
		else 
			if (bluetoothService.getConnectionState()!= 2) {
				connectionLed.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
				connectionBtn.setEnabled(true);
			}
			else 
				enabled=true;

		return enabled;
	}

	public void onClickBtnBluetooth(View view) {
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result comes back in onActivityResult under REQUEST_ENABLE_BT.
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	public void onClickBtnDevice(View view) {
		if (checkBluetooth()) {
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			// The chosen address comes back through onActivityResult under REQUEST_CONNECT_DEVICE.
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}

	public void onClickBtnConnection(View view) {
		// Resetting the step here makes every connect attempt start the exchange from the
		// beginning.
		communicatingIndex=REQUEST_START;
		if (checkBluetooth()) {
			showDialog();
			// A service that is already initialized only needs this activity's handler attached,
			// so that its replies arrive here.
			if (bluetoothService.getState() != BluetoothService.STATE_INITIALIZED) {
				bluetoothService.initialize(handler,bluetoothAdapter);
			} else {
				bluetoothService.setHandler(handler);
			}
			bluetoothService.connect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				bluetoothLed.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
				bluetoothBtn.setEnabled(false);
				deviceBtn.setEnabled(true);
				// The connection button is enabled only when an address was saved earlier.
				if (sharedPreferences.contains("Bluetooth"))
					connectionBtn.setEnabled(true);
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, getResources().getString(R.string.bluetooth__not_on), Toast.LENGTH_SHORT).show();
			}
			break;
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				macAdressTxt.setText(address);
				// Saving the address under "Bluetooth" is what loadLedImgs checks on later resumes
				// to show a device as chosen.
				sharedPreferences.edit().putString("Bluetooth",address).commit();
				deviceLed.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
				connectionBtn.setEnabled(true);
			}
			break;
		}
	}

	/**
	 * Sends the request for the current step. Most steps write a list of hex byte strings, such as
	 * "27","01" for the seed, and the handler advances the step when the reply arrives. Step 9
	 * sends nothing and launches the next activity with the gathered values.
	 */
	protected void startCommunication()
	{
		ArrayList<String> message= new ArrayList<String>();
		switch (communicatingIndex) {
		case REQUEST_START:
			message.add("01");
			bluetoothService.write(message);
			break;
		case REQUEST_VERSION: //obtem o boot ID
			message.add("05");
			bluetoothService.write(message);
			break;
		case REQUEST_SERIAL:
			//request serial
			message.add("21");
			bluetoothService.write(message);
			break;
		case REQUEST_SEED:
			//request seed
			message.add("27");
			message.add("01");
			bluetoothService.write(message);
			break;
		case REQUEST_KEY:
			//Send key
			bluetoothService.write(keyMessage);
			break;
		case REQUEST_ENABLED_VERSION:
			//request version and platform
			message.add("2A");
			bluetoothService.write(message);
			break;
		case REQUEST_ENABLED_MAKERS:
			//request enabled functions
			message.add("2B");
			bluetoothService.write(message);
			break;
		case REQUEST_DEMOSTRATION_MODE:
			// This step sends no message list through write. It passes the stored demonstration
			// flag to cmd.startDemonstrationMode and shows a toast when the flag is on.
			bluetoothService.cmd.startDemonstrationMode(sharedPreferences.getBoolean("Demonstration Mode", false));
			if(sharedPreferences.getBoolean("Demonstration Mode", false))
			{
				Toast.makeText(this,R.string.demonstration_mode_enable, Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_RESET:
			message.add("06");
			bluetoothService.write(message);
			break;
		// Past the last request: the gathered values go to the next screen, and this one is
		// closed.
		case 9:
			startInitialActivity(this, version, platform, serialNumber, diagType);
			finishActivity();
			break;
		}
	}


	/*	*
	 * The Handler that gets information back from the BluetoothService*/
	private final Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				Log.i("Handler","MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// State 0 dismisses the progress dialog; other states are only logged.
				case 0:
					dismissDialog();	
					break;
				}
				break;

			case BluetoothService.MESSAGE_READ:
				// The reply is read according to the step that sent the request, before
				// communicatingIndex moves on.
				ArrayList<String> receivedMessage=(ArrayList<String>) msg.obj;
				// The maker flag is stored as true when any data value of the reply equals 0x71.
				if(communicatingIndex==REQUEST_ENABLED_MAKERS)
					sharedPreferences.edit().putBoolean("functions_maker", bluetoothService.cmd.getDataInt(receivedMessage).contains(0x71)).commit();
				if(communicatingIndex==REQUEST_START) {
					// The first reply clears any crypt state left over from an earlier session.
					Security.ClearCrypt();
				}

				if(communicatingIndex==REQUEST_SERIAL){
					//get Serial Number
					serialNumber=bluetoothService.cmd.getSerialNumber(bluetoothService.cmd.getData(receivedMessage));
					sharedPreferences.edit().putString("Serial Number", String.valueOf(serialNumber)).commit();
					Logger.d("Rasther Log", "SERIAL: "+serialNumber);
				}

				// The key is installed only after the device has replied to it.
				if(communicatingIndex==REQUEST_KEY)
					Security.SetCrypt(keyMessage);
				if(communicatingIndex==REQUEST_SEED)
				{
					
					//get Key
					keyMessage=new ArrayList<String>();
					// generateKey combines the seed reply with serialNumber, so the serial step
					// has to come before the seed step.
					keyMessage=bluetoothService.cmd.generateKey(receivedMessage,serialNumber);
				}
				if(communicatingIndex==REQUEST_ENABLED_VERSION) {
					//version and platform
					version=bluetoothService.cmd.getVersion(receivedMessage);
					platform=bluetoothService.cmd.getPlatform(receivedMessage);
					sharedPreferences.edit().putString("Version", String.valueOf(version)).commit();
					sharedPreferences.edit().putString("Platform", String.valueOf(platform)).commit();
					Logger.d("VER_PLAT", "Versao e plataforma: " + version + " e " + platform);
				}
				if(communicatingIndex==REQUEST_VERSION){
					//bootId
					sharedPreferences.edit().putInt("BootId", bluetoothService.cmd.getBootId(receivedMessage)).commit();
				}

				// Each reply moves the exchange one step forward and sends the next request at
				// once, so the sequence advances without further user action.
				communicatingIndex++;
				startCommunication();
				break;

			case BluetoothService.MESSAGE_CONNECTED:
				// restart the communication sequence
				communicatingIndex=REQUEST_START;
				bluetoothService.resumeSending();
				startCommunication();
				break;

			case BluetoothService.MESSAGE_ERROR:
				// An error resends the request of the current step without advancing it.
				startCommunication();
				break;

			case BluetoothService.MESSAGE_NO_ADDRESS:			
				dismissDialog();
				break;
			case BluetoothService.MESSAGE_CONNECTION_LOST:
				// A lost link, like a time-out below, asks the user whether to reconnect.
				retryConnection();
				break;
			case BluetoothService.MESSAGE_XML_TIME_OUT:
				retryConnection();
				break;
			}
		}
	};

	/**
	 * Method that shows a dialog for retrying the connection or not
	 */ 
	private void retryConnection() {
		// Choosing yes shows progress again and connects anew, also over a link still up after a
		// time-out. Choosing no does nothing more.
		dismissDialog();
		// Setting two separate OnClickListener for the AlertDialog
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				showDialog();
				bluetoothService.connect();
			}
		};

		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		};

		if (alertDialog!=null) {
			alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), 
					getResources().getString(R.string.try_again_question), this,
					onClickListenerPositive, onClickListenerNegative);
			alertDialog.show();
		}
	}
}
