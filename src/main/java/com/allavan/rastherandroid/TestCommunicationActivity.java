/*
 * Provides a manual test screen for the Bluetooth link: onCreate binds to BluetoothService, and
 * the connection callback fills bluetoothService and commandSender later. The buttons act on those
 * shared fields: connect, send test commands, read the version, disconnect. The service reports
 * back through handler, which only logs each message. A useful test therefore runs the binding
 * first, then a connect click, then the command buttons.
 */
package com.allavan.rastherandroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.allavan.rastherandroid.controller.BluetoothService;

import unnamed.AppLog;
import unnamed.CommandSender;

/**
 * Essa Activity e usada para testar a comunicacao via Bluetooth com o
 * {@link BluetoothService}.
 */
public class TestCommunicationActivity extends Activity {

	/**
	 * Read once in onCreate; the connect click checks whether it is enabled and hands it to the
	 * service's init.
	 */
	public BluetoothAdapter bluetoothAdapter;

	public BluetoothService bluetoothService;

	/**
	 * Wraps the bound service, and both send buttons return early while it is still null.
	 */
	public CommandSender commandSender=null;

	public ServiceConnection serviceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try{
				// Until this runs, bluetoothService and commandSender stay null, and the click
				// handlers below do nothing. If the cast fails, both stay null.
				BluetoothService.LocalBinder serviceBinder = (BluetoothService.LocalBinder) service;
				bluetoothService = serviceBinder.getService();
				commandSender=new CommandSender(bluetoothService);
			}catch(ClassCastException e ){
				e.printStackTrace();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_communication);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		Intent intent = new Intent(this, BluetoothService.class);
		// BIND_AUTO_CREATE starts the service if needed, but onServiceConnected runs later, so the
		// fields are still null when onCreate returns.
		this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

	}
	public static final int zero=0;
	/**
	 * Installed in the service through init or setHandler; codes that are not listed, such as 7 or
	 * 13 to 16, fall through the switch without any log line.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppLog.log("TestCommunication","handleMessage");
			switch (msg.what) {
			case 10:
				AppLog.log("TestCommunication","MESSAGE_CONNECTION_LOST");
				// continua no caso MESSAGE_TOAST
			case 5:
				AppLog.log("TestCommunication","MESSAGE_TOAST");
				break;
			case 6:
				AppLog.log("TestCommunication","MESSAGE_CONNECTED");

				break;
			case 9:
				AppLog.log("TestCommunication","MESSAGE_NO_ADDRESS");
				break;
			case 8:
				AppLog.log("TestCommunication","MESSAGE_ERROR");
				break;
			case 11:
				AppLog.log("TestCommunication","MESSAGE_XML_TIME_OUT");
				break;
			case 12:
				AppLog.log("TestCommunication","MESSAGE_PROTOCOL_RESTARTED");
				break;
			case 17:
				AppLog.log("TestCommunication","MESSAGE_TIMEOUT");
				break;
			case 1:
				AppLog.debug("TestCommunication","Handler - MESSAGE_STATE_CHANGE: "+msg.arg1);

				// Only states 0, 1 and 2 get a named log; any other arg1 value appears only in the
				// debug line above.
				switch(msg.arg1){
				case 2:AppLog.log("TestCommunication","STATE_CONNECTED");
				break;
				case 1:AppLog.log("TestCommunication","STATE_CONNECTING");
				break;
				case 0:AppLog.log("TestCommunication","STATE_NONE");
				break;
				}

				break;

			case 2:
				AppLog.log("TestCommunication","MESSAGE_READ");
				break;
			case 3:
				AppLog.log("TestCommunication","MESSAGE_WRITE");
				break;
			case 4:
				AppLog.log("TestCommunication","MESSAGE_DEVICE_NAME");
				break;
			}
		}
	};



	/**
	 * The protocol codes and the auto-reconnect flag are written on every click, even when
	 * Bluetooth is off and no connection is attempted.
	 */
	public void onClickBtnConecta(View v){
		AppLog.debug("TestCommunication", "onClickBtnConecta");
		if(bluetoothService == null) return;

		// manda alguns valores p/ forcar o PIC ir para a versao CAN do protocolo
		bluetoothService.packet.protocolCode = 0xA3;
		bluetoothService.packet.protocolSubCode = 0x80;
		bluetoothService.setAutoReconnect(false);


		// estado 2 = STATE_CONNECTED
		if( bluetoothAdapter.isEnabled() && bluetoothService.getState() != 2){

			// Mode 1 keeps the existing service setup and swaps only the handler; any other mode
			// re-initialises the service with this handler and adapter.
			if(bluetoothService.connectionMode != 1 ){
				bluetoothService.init(handler, bluetoothAdapter);
			}

			// mantem o contexto
			else{
				bluetoothService.setHandler(handler);
			}

			// Each connect attempt runs reset, prepare and connect in this order.
			bluetoothService.reset();
			bluetoothService.prepare();
			bluetoothService.connect();

			AppLog.debug("TestCommunication", "calling bluetoothService.connect()");
		}
		// ja esta' conectado

		else if(bluetoothService.getState() == 2){
			AppLog.debug("TestCommunication", "J\u00e1 est\u00e1 conectado");

			// acerta novamente o Handler
			bluetoothService.setHandler(handler);
		}

	}
	/**
	 * The four commands are queued one after another as plain strings; "10,27" goes out as a
	 * single string.
	 */
	public void onClickBtnStartCommunication(View v){
		AppLog.debug("TestCommunication", "onClickBtnStartCommunication");
		if(commandSender == null) return;
		commandSender.send("01");
		commandSender.send("05");
		commandSender.send("21");
		commandSender.send("10,27");
	}

	public void onClickBtnGetVersion(View v){
		AppLog.debug("TestCommunication", "onClickBtnGetVersion");
		if(commandSender == null) return;
		commandSender.send("05");
	}

	public void onClickBtnDesconecta(View v){
		AppLog.debug("TestCommunication", "onClickBtnDesconecta");
		if(bluetoothService == null) return;
		// The handler is set first so any messages the service posts while disconnecting reach
		// this activity's logger.
		bluetoothService.setHandler(handler);
		bluetoothService.disconnect();

	}
}
