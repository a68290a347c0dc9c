/*
 * Home screen that turns stored handshake results into enabled buttons and drives a numbered
 * Bluetooth handshake with the device. Each button picks a DiagType and then takes one of three
 * routes: it opens the link through the shared bluetoothService, goes straight to
 * startInitialActivity when the link is already up (state 2), or sends the user to
 * InitConnectionActivity. Once connected, the handler handles each MESSAGE_READ reply for the
 * current communicatingIndex, advances the index and sends the next command, until step 8 hands
 * off to startInitialActivity. BootId, functions_maker, serial number, version and platform are
 * saved in SharedPreferences and read back to set the buttons.
 */
package com.allavan.rastherandroid;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.Security;
import com.allavan.rastherandroid.screens.ReportsActivity;
import com.allavan.rastherandroid.screens.TestAtecActivity;
import com.allavan.rastherandroid.utils.DiagType;
import com.allavan.rastherandroid.utils.DiagnosticSingleton;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

public class HomeActivity extends RastherDefaultActivity{
	
	/**
	 * Boolean extra. When it is true, onResume runs connect(), which uses the JUST_CONNECT flow.
	 */
	public static final String CONNECT_PARAM = "CONNECT_PARAM";
	
	
	private BluetoothAdapter bluetoothAdapter = null;
	
	private SharedPreferences sharedPreferences;
	
	private TextView tvReport;
	private TextView tvDiag;
	private TextView tvFunctions;
	
	private ImageButton buttonFunctions;
	private ImageButton buttonDiag;
	private ImageButton buttonShock;
	private ImageButton buttonReport;
	
	
	/**
	 * Set from CONNECT_PARAM in onCreate and cleared in onRestart, so coming back to this activity
	 * does not connect again.
	 */
	private boolean connectDevice = false;
	
	
	/**
	 * Built from the seed reply at step 3, installed with Security.SetCrypt at step 4, and passed
	 * along with every command sent.
	 */
	private ArrayList<String> keyMessage;
	/**
	 * Version, platform and serial number use -1 for unknown. onResume ignores extras equal to -1,
	 * so a known value is not overwritten.
	 */
	private int version, platform;
	/**
	 * Handshake step. It is reset to 0 before each connection attempt and raised once per reply
	 * read, so it decides both how a reply is parsed and which command goes next.
	 */
	private int communicatingIndex;
	private long serialNumber;
	
	/**
	 * Set by showConfig so that onDestroy keeps the Bluetooth link open while moving to the
	 * settings screen.
	 */
	private boolean openingSettingsActivity;
	
	
	private DiagType diagType = DiagType.DIAG;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes the handler to the parent's two-argument onCreate. The handler field is already
		// set, because field initializers run before onCreate.
		onCreate(savedInstanceState, handler);
		Logger.d("HomeActivity", "onCreate");
		this.openingSettingsActivity = false;
		setContentView(R.layout.activity_home2);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		this.version = -1;
		this.platform = -1;
		this.serialNumber = -1;
		
		sharedPreferences = getSharedPreferences("Rasther Preferences", 0);
		sharedPreferences.edit().remove("");
		sharedPreferences.edit().remove("");
		
		//Prepara a variavel que cria o relatorio do diagnostico
		DiagnosticSingleton.getInstance().setRelatorio(null);
		
		buttonDiag = (ImageButton) findViewById(R.id.home_button_diagnostico);
		tvDiag = (TextView) findViewById(R.id.tv_diagnostico);
		buttonReport = (ImageButton) findViewById(R.id.home_button_relatorio);
		tvReport = (TextView) findViewById(R.id.tv_relatorio);
		buttonShock = (ImageButton) findViewById(R.id.home_button_shock);
		buttonFunctions = (ImageButton) findViewById(R.id.home_button_funcao);
		tvFunctions = (TextView) findViewById(R.id.tv_funcao);
		
		connectDevice  = getIntent().getBooleanExtra(CONNECT_PARAM, false);
	}
	
	@Override
	protected void onRestart(){
		connectDevice = false;
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// State 2 is what the connect paths treat as an open link, and it is stopped whenever this
		// screen comes back to the front.
		if(bluetoothService.getConnectionState() == 2)
			bluetoothService.stopCommunication();
		// With no extras, getExtras returns null and the NullPointerException is swallowed,
		// leaving version, platform and serial number as they were.
		try{
			Bundle bExtra = getIntent().getExtras();
			// finish() does not return, so the remaining extras are still parsed and the buttons
			// still refreshed.
			if(bExtra.containsKey("Exit Apllication") && bExtra.getBoolean("Exit Apllication"))
				this.finish();
			// For example, the extra "-1" that showConfig sends for an unknown version leaves
			// version unchanged, while "3" sets it to 3.
			if(bExtra.containsKey("Version") && Integer.parseInt(bExtra.getString("Version")) != -1)
				this.version = Integer.parseInt(bExtra.getString("Version"));
			
			if(bExtra.containsKey("Platform") && Integer.parseInt(bExtra.getString("Platform")) != -1)
				this.platform = Integer.parseInt(bExtra.getString("Platform"));
			
			if(bExtra.containsKey("Serial Number") && Long.parseLong(bExtra.getString("Serial Number")) != -1)
				this.serialNumber = Long.parseLong(bExtra.getString("Serial Number"));
		}
		catch(NullPointerException e){
			
		}

		changeVisibilityUnderFunctions();
		if(connectDevice){
			connect();
		}
		
	}
	
	/**
	 * Change the button style when the user finds the ShockHunter
	 * tested
	 */
	private void changeVisibilityUnderFunctions(){
		// BootId defaults to 0 before any handshake. For example, BootId 7 enables the diagnostic
		// and report buttons but leaves shock and functions disabled. Only 15 enables shock, and
		// functions also needs functions_maker saved as true.
		int bootId = sharedPreferences.getInt("BootId", 0);
		boolean hasFuncionsMaker = sharedPreferences.getBoolean("functions_maker", false);
		
		// menu stays null until onCreateOptionsMenu runs, which can come after onResume.
		if(this.menu != null)
			this.menu.findItem(R.id.about).setVisible(bootId > 0);
		
		if(bootId > 0){
			buttonDiag.setImageDrawable(getResources().getDrawable(R.drawable.home_button_diagnostico));
			tvDiag.setText(getString(R.string.diagnostic));
			buttonReport.setImageDrawable(getResources().getDrawable(R.drawable.home_button_relatorio));
			buttonReport.setEnabled(true);
			tvReport.setVisibility(View.VISIBLE);
			
		}
		else{
			buttonReport.setEnabled(false);
		}
		
		if(bootId == 15){
			buttonShock.setImageDrawable(getResources().getDrawable(R.drawable.home_button_shock));
			buttonShock.setEnabled(true);
			if(hasFuncionsMaker){
				buttonFunctions.setImageDrawable(getResources().getDrawable(R.drawable.home_button_funcoes));
				buttonFunctions.setEnabled(true);
				tvFunctions.setVisibility(View.VISIBLE);
			}
			else{
				buttonFunctions.setImageDrawable(getResources().getDrawable(R.drawable.home_button_bottom_right_empty));
				buttonFunctions.setEnabled(false);
				tvFunctions.setVisibility(View.INVISIBLE);
			}
		}
		else{
			buttonShock.setImageDrawable(getResources().getDrawable(R.drawable.home_button_bottom_left_empty));
			buttonShock.setEnabled(false);
			buttonFunctions.setImageDrawable(getResources().getDrawable(R.drawable.home_button_bottom_right_empty));
			buttonFunctions.setEnabled(false);
			tvFunctions.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(!openingSettingsActivity && bluetoothService.getConnectionState() == 2)
			bluetoothService.stopCommunication();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_default,menu);
		this.menu = menu;
		// Hides About until a BootId above 0 has been saved, matching
		// changeVisibilityUnderFunctions.
		if(sharedPreferences.getInt("BootId", 0) == 0) menu.findItem(R.id.about).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case (R.id.settings):
				showConfig();
				break;
			case(R.id.about):
				showPopUpAbout();
				break;
			default:
		}
		return true;
	}
	
	
	/**
	 * Handles messages received by the bluetooth module
	 * and the ones sent by the activity to itself
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ArrayList<String> receivedMessage;
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				Log.i("Handler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch(msg.arg1){
				// State 0 dismisses the progress dialog. Other states are only logged.
				case 0:
					dismissDialog();
					break;
				}
				break;
			case BluetoothService.MESSAGE_READ:
				
				receivedMessage = (ArrayList<String>) msg.obj;
				// From step 8 on, a reply ends the handshake and hands off without sending another
				// command.
				if(communicatingIndex>=8){
	            	startInitialActivity(HomeActivity.this, version, platform, serialNumber, diagType);
	            	break;
	            }
				// The step checks are not in numeric order, but each one matches a single index,
				// so at most one reply handler runs per read.
				if(communicatingIndex == 6){	
					// Step 6 saves, as functions_maker, whether the reply's integer data contains
					// 0x71, and redraws the buttons at once.
					sharedPreferences.edit().putBoolean("functions_maker", bluetoothService.cmd.getDataInt(receivedMessage).contains(0x71)).commit();
					changeVisibilityUnderFunctions();
				}
				if(communicatingIndex == 0){
					Security.ClearCrypt();
				}
				if(communicatingIndex == 2){
					serialNumber = bluetoothService.cmd.getSerialNumber(bluetoothService.cmd.getData(receivedMessage));
					sharedPreferences.edit().putString("Serial Number", String.valueOf(serialNumber)).commit();
					Logger.d("HomeActivity", "SERIAL: "+serialNumber);
				}
				
				if(communicatingIndex == 3){
					keyMessage = new ArrayList<String>();
					// The key depends on serialNumber, which step 2 must have read first.
					keyMessage= bluetoothService.cmd.generateKey(receivedMessage, serialNumber);
					Logger.d("HomeActivity", "REQUEST_SEED:: Serial: " + serialNumber);
				}
				if(communicatingIndex == 4){
					Security.SetCrypt(keyMessage);
				}
				
				if(communicatingIndex == 5){
					version = bluetoothService.cmd.getVersion(receivedMessage);
					platform = bluetoothService.cmd.getPlatform(receivedMessage);
					sharedPreferences.edit().putString("Version", String.valueOf(version)).commit();
					sharedPreferences.edit().putString("Platform", String.valueOf(platform)).commit();
					Logger.d("HomeActivity", "Versao e plataforma: "+version+""+platform);
				}
				
				if(communicatingIndex == 1){
					// Step 1 saves BootId and redraws the buttons to match the device just
					// connected.
					sharedPreferences.edit().putInt("BootId", bluetoothService.cmd.getBootId(receivedMessage)).commit();
					changeVisibilityUnderFunctions();
				}
				
				communicatingIndex++;
				// For every flow except UNDER, step 7 is skipped: a stored demonstration setting
				// is sent to the device and the index jumps to 8. Example: the reply to step 6
				// makes the index 7, then 8, so command 8 is sent and the next reply reaches the
				// hand-off above.
				if(diagType != DiagType.UNDER && communicatingIndex == 7){
					//verificar o modo de demonstracao
					if(sharedPreferences.contains("Demonstration Mode")){
						bluetoothService.cmd.startDemonstrationMode(sharedPreferences.getBoolean("Demonstration Mode", false));
						if(sharedPreferences.getBoolean("Demonstration Mode", false))
							Toast.makeText(HomeActivity.this, R.string.demonstration_mode_enable, Toast.LENGTH_LONG).show();
					}
					communicatingIndex++;
				}
				bluetoothService.cmd.sendCommand(communicatingIndex, keyMessage);
				break;
			case BluetoothService.MESSAGE_CONNECTED:
				// A new connection restarts the handshake at step 0 and resumes sending before the
				// first command.
				communicatingIndex = 0;
				bluetoothService.resumeSending();
				bluetoothService.cmd.sendCommand(communicatingIndex, keyMessage);
				break;
			case BluetoothService.MESSAGE_CONNECTION_LOST:
				retryStartCommunication();
				break;
			case BluetoothService.MESSAGE_ERROR:
				// An error resends the current step's command without advancing the index.
				bluetoothService.cmd.sendCommand(communicatingIndex, keyMessage);
				break;
			case BluetoothService.MESSAGE_NO_ADDRESS:
				dismissDialog();
				break;
			case BluetoothService.MESSAGE_XML_TIME_OUT:
				// On timeout the user is sent to InitConnectionActivity with the current flow's
				// DiagType value.
				Intent intent = new Intent(HomeActivity.this, InitConnectionActivity.class);
				intent.putExtra("DIAG_TYPE_PARAM", diagType.value);
				startActivity(intent);
				break;
			}
		}
	};
	
	/**
	 * Opens the settings screen, passing the device data
	 */
	public void showConfig(){
		// Passes the device data as strings, the same form onResume parses. It sets
		// openingSettingsActivity before finishing this activity, so onDestroy keeps the link
		// open.
		Intent intent = new Intent(this, SettingsActivity.class);
		Bundle extras = new Bundle();
		this.openingSettingsActivity = true;
		extras.putString("Version", String.valueOf(this.version));
		extras.putString("Platform", String.valueOf(this.platform));
		extras.putString("Serial Number", String.valueOf(this.serialNumber));
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
	
	private void connect(){
		
		showDialog();
		// Waits two seconds on a background thread before checking Bluetooth, then forces the
		// JUST_CONNECT flow from step 0.
		final Thread connectThread = new Thread(){
			public void run(){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				diagType = DiagType.JUST_CONNECT;
				communicatingIndex = 0;
				bluetoothService.setProtocolStarted(false);
				/*
				 * Verify Bluetooth state
				 */
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && sharedPreferences.contains("Bluetooth") &&
						HomeActivity.bluetoothService.getConnectionState() != 2){
					
					
					// Reached only when the adapter exists and is enabled, a "Bluetooth"
					// preference is saved and no link is open. The service is initialized once;
					// later calls only redirect its messages to this handler, so replies arrive
					// here as MESSAGE_CONNECTED and MESSAGE_READ.
					if(HomeActivity.bluetoothService.getState() != BluetoothService.STATE_INITIALIZED ){
						HomeActivity.bluetoothService.initialize(handler, bluetoothAdapter);
					}
					else{
						HomeActivity.bluetoothService.setHandler(handler);
					}
					HomeActivity.bluetoothService.pauseSending();
					HomeActivity.bluetoothService.resumeSending();
					HomeActivity.bluetoothService.connect();
				}
				else if(HomeActivity.bluetoothService.getConnectionState() == 2){
					// A link that is already open skips the handshake and goes straight on.
					startInitialActivity(HomeActivity.this, version, platform, serialNumber, DiagType.JUST_CONNECT);
				}
				else{
					// When Bluetooth is off or missing, or no "Bluetooth" preference is saved, the
					// user is sent to InitConnectionActivity.
					dismissDialog();
					Intent intent = new Intent(HomeActivity.this, InitConnectionActivity.class);
					intent.putExtra("DIAG_TYPE_PARAM", diagType.value);
					startActivity(intent);
				}
			}
		};	
		connectThread.start();
	}
	
	public void onClickBtnDiag(View view){
		// Before any BootId is saved, the diagnostic button runs the JUST_CONNECT handshake
		// instead of DIAG.
		if(sharedPreferences.getInt("BootId", 0)<1)
			connect();
		else{
			diagType = DiagType.DIAG;
			communicatingIndex = 0;
			bluetoothService.setProtocolStarted(false);
			/*
			 * Verify Bluetooth state
			 */
			if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && sharedPreferences.contains("Bluetooth") &&
					HomeActivity.bluetoothService.getConnectionState() != 2){
				
				showDialog(); 
				if(HomeActivity.bluetoothService.getState() != BluetoothService.STATE_INITIALIZED ){
					HomeActivity.bluetoothService.initialize(handler, bluetoothAdapter);
				}
				else{
					HomeActivity.bluetoothService.setHandler(handler);
				}
				HomeActivity.bluetoothService.pauseSending();
				HomeActivity.bluetoothService.resumeSending();
				HomeActivity.bluetoothService.connect();
			}
			else if(HomeActivity.bluetoothService.getConnectionState() == 2){
				startInitialActivity(this, version, platform, serialNumber, diagType);
			}
			else{
				dismissDialog(); 
				Intent intent = new Intent(this, InitConnectionActivity.class);
				intent.putExtra("DIAG_TYPE_PARAM", diagType.value);
				startActivity(intent);
			}
		}
	}

	public void onClickBtnShock(View view){
		communicatingIndex = 0;
		// The field must be set before showView, because its parameter shadows the field while the
		// handler reads the field.
		diagType = DiagType.UNDER;
		showView(diagType);
	}
	
	public void onClickBtnFunction(View view){
		communicatingIndex = 0;
		diagType = DiagType.FUNCTION;
		showView(diagType);
	}
	
	/**
	 * The parameter is used only for the direct hand-off and the setup intent. Handshake replies
	 * use the diagType field, so callers set both to the same value.
	 */
	public void showView(DiagType diagType){
		communicatingIndex = 0;
		bluetoothService.setProtocolStarted(false);
		/*
		 * Verify Bluetooth state
		 */
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() && sharedPreferences.contains("Bluetooth") &&
				HomeActivity.bluetoothService.getConnectionState() != 2){
			
			showDialog(); 
			
			if(HomeActivity.bluetoothService.getState() != BluetoothService.STATE_INITIALIZED ){
				HomeActivity.bluetoothService.initialize(handler, bluetoothAdapter);
			}
			else{
				HomeActivity.bluetoothService.setHandler(handler);
			}
			HomeActivity.bluetoothService.pauseSending();
			HomeActivity.bluetoothService.resumeSending();
			HomeActivity.bluetoothService.connect();
		}
		else if(HomeActivity.bluetoothService.getConnectionState() == 2){
			startInitialActivity(this, version, platform, serialNumber, diagType);
		}
		else{
			dismissDialog();
			Intent intent = new Intent(this, InitConnectionActivity.class);
			intent.putExtra("DIAG_TYPE_PARAM", diagType.value);
			startActivity(intent);
		}
	}
	

	public void onClickBtnReport(View view){
		Intent intent = new Intent(this, ReportsActivity.class);
		startActivity(intent);
	}
	
	public void testarAtec(View view){
		Intent intent = new Intent(this, TestAtecActivity.class);
		startActivity(intent);
	}
	
	public  void onClickBtn2(View view){
		
	}
	
	public void onClickBtn3(View view){
		
	}
	
	public void onClickBtnSolicitacao(View view){
		// Opens the request page in whichever app handles ACTION_VIEW for the link.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://app.manufacturer.example/solicitacao/#/rasther?btnHome=false"));
		startActivity(i);
	}
	
	/**
	 * Creates dialogs for user to retry a bluetooth connection
	 */
	private void retryConnection(){
		// The positive answer reopens the progress dialog and asks the service to reconnect. The
		// negative answer just closes the dialog.
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				showDialog();
				HomeActivity.bluetoothService.reconnect();
			}
		};
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dismissDialog();
			}
		};
		dismissDialog();
		alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.try_again_question), HomeActivity.this, onClickListenerPositive, onClickListenerNegative);
		alertDialog.show();
	}

	private void retryStartCommunication(){
		DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(HomeActivity.this, InitConnectionActivity.class);
				intent.putExtra("DIAG_TYPE_PARAM", diagType.value);
				startActivity(intent);
			}
		};
		// The progress dialog is dismissed first. The error popup is built only when alertDialog
		// is already set, and its button opens InitConnectionActivity for the current flow.
		dismissDialog();
		if(alertDialog!=null){
			alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.try_again), HomeActivity.this, onClickListenerNegative);
			alertDialog.show();
		}
	}
	
}
