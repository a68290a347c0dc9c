package com.allavan.rastherandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.choice.AutomakerActivity;
import com.allavan.rastherandroid.choice.FunctionActivity;
import com.allavan.rastherandroid.choice.PositionActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.Manualtec;
import com.allavan.rastherandroid.screens.ScreenLibStartActivity;
import com.allavan.rastherandroid.utils.DiagType;
import com.allavan.rastherandroid.utils.Utils;

import java.io.File;

/**
 * Base of the app's screens. It binds BluetoothService once for the whole app, routes each
 * screen's handler to it, and holds the dialogs and menu actions the screens share.
 */
public class RastherDefaultActivity extends Activity {

	public static BluetoothService bluetoothService;
	// Only the splash sets it, before its onCreate runs.
	public static String backFromCrash;

	protected SharedPreferences sharedPreferences;
	protected Bundle extras;
	protected Context activityContext;
	protected Menu menu;
	protected AlertDialog alertDialog;
	protected AlertDialog alertAbout;
	protected ProgressDialog communicatingDialog;
	protected boolean libStartScreens;
	protected int batteryTension;

	private Handler screenHandler;

	// Bound with the application context and never unbound, so the service lives as long as the app.
	private static final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			bluetoothService = ((BluetoothService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service runs in the app's process, so it is lost only with the process.
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, (Handler) null);
	}

	/**
	 * @param handler receives the service's messages while this screen is in front; null keeps
	 *            the current one
	 */
	protected void onCreate(Bundle savedInstanceState, Handler handler) {
		super.onCreate(savedInstanceState);
		screenHandler = handler;
		activityContext = this;
		sharedPreferences = getSharedPreferences("Rasther Preferences", MODE_PRIVATE);
		alertDialog = new AlertDialog.Builder(this).create();

		// The first screen (the splash) binds the service. The connection arrives on the main
		// thread once this onCreate has returned, well before the splash opens HomeActivity.
		if (bluetoothService == null) {
			getApplicationContext().bindService(new Intent(this, BluetoothService.class),
					serviceConnection, BIND_AUTO_CREATE);
		} else if (handler != null) {
			bluetoothService.setHandler(handler);
		}

		// A screen restored without the splash having run belongs to a process Android re-created:
		// the app starts again from the splash.
		if (backFromCrash == null && savedInstanceState != null) {
			Intent intent = new Intent(this, RastherAndroid.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (screenHandler != null && bluetoothService != null)
			bluetoothService.setHandler(screenHandler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			showPopUpAbout();
			return true;
		case R.id.exit:
			exitApplication();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the communicating dialog, replacing one already shown.
	 */
	protected void showDialog() {
		dismissDialog();
		communicatingDialog = Utils.showDialog(this, getString(R.string.communicating));
	}

	protected void dismissDialog() {
		Utils.dismissDialog(communicatingDialog);
	}

	protected void dismissAlertDialog() {
		Utils.dismissAlertDialog(alertDialog);
	}

	protected boolean isDialogCommunicatingShowing() {
		return communicatingDialog != null && communicatingDialog.isShowing();
	}

	/**
	 * Asks to cancel the running communication; OK goes back to the position screen, where it can
	 * be started again.
	 */
	protected void showCancelAndRestartDialog() {
		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				bluetoothService.pauseSending();
				Intent intent = new Intent(RastherDefaultActivity.this, PositionActivity.class);
				intent.putExtras(extras);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};
		alertDialog = Utils.showRetryPopUp(getString(R.string.warning), getString(R.string.cancel_and_restart),
				this, onClickListenerPositive, null);
		alertDialog.show();
	}

	/**
	 * Tells that the link to the device was lost; OK goes back to HomeActivity.
	 */
	protected void showConnectionLost() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(RastherDefaultActivity.this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};
		alertDialog = Utils.showErrorPopUp(getString(R.string.error_popup_title),
				getString(R.string.connection_device_lost), this, onClickListener);
		alertDialog.show();
	}

	protected void showPopUpAbout() {
		View content = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);

		// Stays "-" if the package version cannot be read.
		String versionName = "-";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) content.findViewById(R.id.txt_version)).setText(versionName);
		((TextView) content.findViewById(R.id.txt_serial_number)).setText(sharedPreferences.getString(
				"Serial Number", getString(R.string.unavailable_information)));
		((TextView) content.findViewById(R.id.txt_enabled_version)).setText(sharedPreferences.getString(
				"Platform", "0") + " " + sharedPreferences.getString("Version", "0"));

		alertAbout = new AlertDialog.Builder(this).setTitle(R.string.about).setView(content)
				.setPositiveButton(R.string.ok, null).create();
		alertAbout.show();
	}

	/**
	 * Stores the reading and shows it on the battery menu item, when the menu has one.
	 * 
	 * @param tension battery reading; negative while charging
	 */
	protected void verifyBattery(int tension) {
		batteryTension = tension;
		if (menu != null && menu.findItem(R.id.battery) != null)
			menu.findItem(R.id.battery).setIcon(Utils.getBatteryImageByTension(this, tension));
	}

	protected void finishActivity() {
		dismissAlertDialog();
		dismissDialog();
		finish();
	}

	/**
	 * Closes every screen: HomeActivity is brought back and finishes itself on this extra.
	 */
	protected void exitApplication() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Exit Apllication", true);
		startActivity(intent);
	}

	/**
	 * Opens the screen the connection was made for. JUST_CONNECT opens none. Safe off the main
	 * thread.
	 */
	protected void startInitialActivity(Context context, int version, int platform, long serialNumber,
			DiagType diagType) {
		dismissDialog();

		Class<?> next;
		switch (diagType) {
		case DIAG:
			next = AutomakerActivity.class;
			break;
		case FUNCTION:
			next = FunctionActivity.class;
			break;
		case UNDER:
			next = UnderSelectTestActivity.class;
			break;
		default:
			return;
		}

		Intent intent = new Intent(context, next);
		intent.putExtra("Version", String.valueOf(version));
		intent.putExtra("Platform", String.valueOf(platform));
		intent.putExtra("Serial Number", String.valueOf(serialNumber));
		context.startActivity(intent);
	}

	/**
	 * Starts the vehicle choice again. It ends through finishActivity, so overrides also stop what
	 * they run.
	 */
	protected void startActivityForNewChoice() {
		Intent intent = new Intent(this, AutomakerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Version", extras.getString("Version"));
		intent.putExtra("Platform", extras.getString("Platform"));
		startActivity(intent);
		finishActivity();
	}

	/**
	 * Runs the module's start screens; onResume then sees libStartScreens and goes on.
	 */
	protected void startLibStartScreens(Context context) {
		Intent intent = new Intent(context, ScreenLibStartActivity.class);
		intent.putExtras(extras);
		libStartScreens = true;
		startActivity(intent);
	}

	/**
	 * Opens the wiring diagram of the chosen system, copied by the splash to the "disk" directory.
	 */
	protected void startManualtec() {
		String schematic = extras.getString("Schematic");
		if (schematic == null
				|| !new File(getDir(RastherAndroid.DIR_SCHEMATICS, MODE_PRIVATE), schematic).isFile()) {
			Toast.makeText(this, R.string.not_schematic, Toast.LENGTH_LONG).show();
			return;
		}
		new Manualtec(this).open(schematic);
	}
}
