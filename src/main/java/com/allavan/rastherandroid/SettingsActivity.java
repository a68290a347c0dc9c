/*
 * Settings screen that keeps its choices in the inherited sharedPreferences and runs a two-stage
 * download of content files. On create and resume it restores the stored language, Bluetooth
 * address, demo flag and last update date, and it drops a stored logo path that no longer decodes;
 * onPause writes the language back. Bluetooth and image picking go out through
 * startActivityForResult and come back in onActivityResult, which stores the chosen MAC address or
 * image path. The update button runs CheckForUpdate, which downloads a config file and a platform
 * XML, sets the shared configNumber and updateDate fields and, when the date differs from the
 * stored one, asks for confirmation. UpdateRastherDroid then reads the item list from that XML and
 * downloads again each file whose MD5 is missing or different, while both tasks share one progress
 * dialog whose cancel listener cancels both.
 */
package com.allavan.rastherandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.db.DataBaseHelper;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Md5Helper;
import com.allavan.rastherandroid.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * sharedPreferences and activityContext are not declared in this class, so they come from
 * RastherDefaultActivity; every setting read or written here goes through that one preferences
 * object.
 */
public class SettingsActivity extends RastherDefaultActivity {

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes are matched only in onActivityResult, and the switch picks its branch by
	 * value, so each code must differ from the others.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_IMAGE_SELECTION = 3;
	/**
	 * Keys for reading each parsed update item through getString; an item with a null ITEM_MD5 is
	 * skipped, and a null ITEM_DIRECTORY changes both the URL and where the file is saved.
	 */
	public static final String ITEM_FILE_NAME = "ITEM_FILENAME";
	public static final String ITEM_DIRECTORY = "ITEM_DIRECTORY";
	public static final String ITEM_MD5 = "ITEM_MD5";

	/**
	 * Filled only when the Bluetooth button is pressed and stays null until then.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Passed to HomeActivity as CONNECT_PARAM on back; it is true only after the device list
	 * returned RESULT_OK, and it is reset to false by the reset button or by a cancelled pick.
	 */
	private boolean connectDevice = false;

	// variable to keep language current selected to don't rebuild in case not .
	private int currentSelection;

	// idioma permitido
	public static final int IDIOMA_POS_PORTUGUES = 0;
	/**
	 * These positions must match the spinner's entry order, because onPause maps 0, 1 and 2 to the
	 * codes PT, ES and EN and writes no language code for any other position.
	 */
	public static final int IDIOMA_POS_ESPANHOL = 1;
	public static final int IDIOMA_POS_INGLES = 2;

	/**
	 * Kept as fields so that the progress dialog's cancel listener can cancel whichever task is
	 * running; showUpdateDialog fills in any of them that is still null.
	 */
	private CheckForUpdate checkForUpdate;
	private UpdateRastherDroid update;
	/**
	 * Only one progress dialog exists at a time: showUpdateDialog replaces it and
	 * dismissUpdateDialog closes the current one.
	 */
	private ProgressDialog updateProgressDialog;
	/**
	 * Holds whichever alert dialog was shown last, since every show method reuses this field.
	 */
	private AlertDialog updateConfirmDialog;
	/**
	 * Set by CheckForUpdate from the downloaded XML and saved by UpdateRastherDroid only after a
	 * successful run, so a check must happen before an update.
	 */
	private String updateDate;
	/**
	 * Written by CheckForUpdate on its background thread and read by UpdateRastherDroid to build
	 * every file URL; it is null after a failed config download.
	 */
	private String configNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		TextView macAdressText = (TextView) findViewById(R.id.config_bluetooth_mac);
		TextView updateDateTxt = (TextView) findViewById(R.id.txt_last_update);
		Spinner idiomaSpinner = (Spinner) findViewById(R.id.config_spinner_idioma);
		
		// Restores the demo checkbox from preferences and wires its click to save the new state.
		initDemonstrationMode();

		// show last update date from shared preferences
		if (sharedPreferences.contains("Update Date")) {
			// Only the first whitespace-separated token of the stored value is shown, which drops
			// any trailing time part. If that token equals the fixed placeholder value compared
			// here, the none-yet text is shown instead. With no stored key, the view keeps the
			// text from the layout.
			if (!sharedPreferences.getString("Update Date", "").split("\\s+")[0]
					.equalsIgnoreCase("01/01/2000"))
				updateDateTxt.setText(getResources().getString(
						R.string.update_last_check)
						+ " "
						+ sharedPreferences.getString("Update Date", "")
								.split("\\s+")[0]);
			else
				updateDateTxt.setText(getResources().getString(
						R.string.update_none_yet));
		}

		// add Bluetooth mac address in case it is available
		if (sharedPreferences.contains("Bluetooth")) {
			String blueMacAdress = sharedPreferences
					.getString("Bluetooth", "");
			macAdressText.setText(blueMacAdress);
		}

		// add Select to language
		if (sharedPreferences.contains("Language Position")) {
			// currentSelection is set to the same position so that a selection event for this
			// restored position does not trigger a rebuild.
			idiomaSpinner.setSelection(sharedPreferences.getInt(
					"Language Position", 0));
			currentSelection = sharedPreferences.getInt("Language Position", 0);
		}

		// Check the stored logo image; drop it if it can't be decoded
		if (sharedPreferences.contains("Logo")) {
			try 
			{
				// decodeFile returns null when the path cannot be decoded, so getWidth throws the
				// NullPointerException caught below, and that exception is what drops the key.
				Bitmap selectedImgBitmap = BitmapFactory
						.decodeFile(sharedPreferences.getString("Logo", ""));
				int width = selectedImgBitmap.getWidth();
				int height = selectedImgBitmap.getHeight();

				// The target size is a square a third of the screen width. On a 1080-pixel-wide
				// display both targets are 360, so a 720x480 image gets scale factors 0.5 and 0.75
				// and does not keep its aspect ratio.
				int tela = getWindowManager().getDefaultDisplay().getWidth();
				int newWidth = tela / 3;
				int newHeight = tela / 3;

				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);

				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(selectedImgBitmap,
						0, 0, width, height, matrix, true);
				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
			} catch (NullPointerException e)
			{
				// With the key removed, later reads treat the logo as unset; commit writes the
				// change synchronously.
				SharedPreferences.Editor editor2 = sharedPreferences.edit();
				editor2.remove("Logo");
				editor2.commit();
			}
		}

		// language listener
		idiomaSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Any new position relaunches the screen so that the chosen language takes
					// effect. Android runs this instance's onPause before the new instance is
					// created, so the new instance reads the position saved there.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// rebuild only if current selection differs from
						// selected one
						if (currentSelection != position)
							rebuildActivity();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}
	
	/**
	 * The checkbox starts from the stored Demonstration Mode flag, or false when the flag is
	 * absent, and each click stores the new checked state at once.
	 */
	private void initDemonstrationMode() {
		final CheckBox checkBoxDemonstrationMode = (CheckBox) findViewById(R.id.checkBoxDemo);
		checkBoxDemonstrationMode.setChecked(sharedPreferences.getBoolean(
                "Demonstration Mode", false));
		checkBoxDemonstrationMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("Demonstration Mode", checkBoxDemonstrationMode.isChecked());
				editor.commit();
			}
		});
	}

	/**
	 * Relaunches this activity with the same Serial Number, Version and Platform extras and
	 * finishes the current one. getIntent().getExtras() must be non-null, so this screen has to be
	 * started with extras.
	 */
	private void rebuildActivity() {
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra("Serial Number", getIntent().getExtras().getString(
				"Serial Number"));
		i.putExtra("Version", getIntent().getExtras().getString("Version"));
		i.putExtra("Platform", getIntent().getExtras().getString("Platform"));
		// Always false here, so the relaunched screen is not told to exit.
		i.putExtra("Exit Apllication", false);
		startActivity(i);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Gives focus to the dummyView layout so that no other view holds it when the screen
		// resumes.
		LinearLayout focuslayout = (LinearLayout) findViewById(R.id.dummyView);
		focuslayout.requestFocus();
		
		// Check the stored logo image; drop it if it can't be decoded
		if (sharedPreferences.contains("Logo")) {
			try 
			{
				Bitmap selectedImgBitmap = BitmapFactory
						.decodeFile(sharedPreferences.getString("Logo", ""));
				int width = selectedImgBitmap.getWidth();
				int height = selectedImgBitmap.getHeight();

				int tela = getWindowManager().getDefaultDisplay().getWidth();
				int newWidth = tela / 3;
				int newHeight = tela / 3;

				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);

				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(selectedImgBitmap,
						0, 0, width, height, matrix, true);
				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
			} catch (NullPointerException e)
			{
				SharedPreferences.Editor editor2 = sharedPreferences.edit();
				editor2.remove("Logo");
				editor2.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// preferences editor
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// save language
		Spinner idiomaSpinner = (Spinner) findViewById(R.id.config_spinner_idioma);
		// Saved on every pause, so the value written is whatever the spinner shows when the screen
		// is left, not only a value that was changed.
		int posIdioma = idiomaSpinner.getSelectedItemPosition();

		editor.putInt("Language Position", posIdioma);

		// The numeric position and the language code are written together in one commit; a
		// position outside 0 to 2 updates only the position.
		switch (posIdioma) {
		case IDIOMA_POS_PORTUGUES:
			editor.putString("Language", "PT");
			break;
		case IDIOMA_POS_ESPANHOL:
			editor.putString("Language", "ES");
			break;
		case IDIOMA_POS_INGLES:
			editor.putString("Language", "EN");
			break;
		}

		editor.commit();

	}

	@Override
	public void onBackPressed() {
		// Back goes to HomeActivity explicitly rather than calling super, forwarding the launch
		// extras and whether a device was chosen on this screen.
		Intent i = new Intent(this, HomeActivity.class);
		i.putExtra("Serial Number", getIntent().getExtras().getString(
				"Serial Number"));
		i.putExtra("Version", getIntent().getExtras().getString("Version"));
		i.putExtra("Platform", getIntent().getExtras().getString("Platform"));
		i.putExtra("Exit Apllication", false);
		i.putExtra("CONNECT_PARAM", connectDevice);
		startActivity(i);
		finish();
	}

	// ****************************************************
	// *************** Button Bluetooth ******************
	// **************************************************/
	public void onClickBtnBluetooth(View view) {
		// Get local Bluetooth adapter
		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Without a Bluetooth adapter, the toast is shown and this whole screen closes.
			Toast.makeText(
					this,
					getResources().getString(R.string.bluetooth__not_available),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Se o bluetooth não está habilitado pede para o usuario habilitar
		if (!mBluetoothAdapter.isEnabled()) {
			// When Bluetooth is off, the system enable prompt comes first, and its
			// REQUEST_ENABLE_BT result opens the device list on success, so both paths end at
			// DeviceListActivity.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// Caso contrario abre a lista de dispositivos
		else {
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}

	/**
	 * Clears the stored address, shows the no-devices text and clears connectDevice, so going back
	 * after this reports no connection.
	 */
	public void onClickBtnReset(View view) {
		SharedPreferences.Editor editor = this.sharedPreferences.edit();

		String nenhumEncontrado = getResources().getText(
				R.string.no_devices_config).toString();
		TextView macAdressText = (TextView) findViewById(R.id.config_bluetooth_mac);
		macAdressText.setText(nenhumEncontrado);
		editor.remove("Bluetooth");
		editor.commit();
		connectDevice = false;
	}

	/**
	 * Removes the stored logo path; nothing on the screen is updated here.
	 */
	public void onClickBtnResetImg(View view) {
		SharedPreferences.Editor editor = this.sharedPreferences.edit();
		editor.remove("Logo");
		editor.commit();
	}

	/**
	 * Opens the gallery picker; the chosen image comes back to onActivityResult under
	 * REQUEST_IMAGE_SELECTION.
	 */
	public void onClickBtnImage(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_IMAGE_SELECTION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on the request code; in every branch, data is read only when resultCode is
		// RESULT_OK.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// Update Text View in Settings
				TextView macAdressText = (TextView) findViewById(R.id.config_bluetooth_mac);
				macAdressText.setText(address);

				SharedPreferences.Editor editor = this.sharedPreferences.edit();
				editor.putString("Bluetooth", address);
				editor.commit();
			}
			// Any result other than RESULT_OK, such as a cancelled device list, sets connectDevice
			// to false even if an address was stored earlier.
			if (resultCode == Activity.RESULT_OK) {
				connectDevice = true;
			} else {
				connectDevice = false;
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
			break;
		case REQUEST_IMAGE_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				// The picked content URI is turned into a file path through the MediaStore DATA
				// column, and that path is stored as Logo; onResume runs next and checks that the
				// path decodes.
				Uri targetUri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(targetUri,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String imgPath = cursor.getString(columnIndex);
				cursor.close();

				SharedPreferences.Editor editor2 = sharedPreferences.edit();
				editor2.putString("Logo", imgPath);
				editor2.commit();
			}
		}
	}

	/**
	 * A new task is made on each press because an AsyncTask can run only once; the field keeps the
	 * task reachable for the cancel listener.
	 */
	public void onClickBtnUpdateNow(View view) {
		this.checkForUpdate = new CheckForUpdate();
		checkForUpdate.execute(this);
	}

	/**
	 * Background check for new content: it downloads config.dat and then the platform XML into the
	 * private update directory, reports progress as a string from 0 to MAX_PROGRESS, and returns
	 * one RESULT string that onPostExecute turns into a dialog.
	 */
	private class CheckForUpdate extends AsyncTask<Context, String, String> {

		private final String URL_BASE = "https://download.example/?RastherPc/";
		private final String CONFIG_DAT = "config.dat";
		private final String UPDATE_CHECK = "update_to_check.xml";
		private final String UPDATE_LAST = "update_last.xml";
		/**
		 * The second URL is URL_BASE plus configNumber plus this prefix plus the stored Platform
		 * plus XML_POS_NAME; with configNumber 3 and platform abc, it ends in
		 * 3/UpdateRastherAndroid14_abc.xml.
		 */
		private final String XML_PRE_NAME = "/UpdateRastherAndroid14_";
		private final String XML_POS_NAME = ".xml";
		private final String UPDATE_DIR = "update";

		/**
		 * These strings are returned from doInBackground and compared case-insensitively in
		 * onPostExecute. RESULT_CANCEL needs no branch there, because a cancelled AsyncTask gets
		 * onCancelled instead of onPostExecute.
		 */
		private final String RESULT_NO_PLATFORM = "no platform";
		private final String RESULT_UPDATE_TRUE = "update true";
		private final String RESULT_UPDATE_FALSE = "update false";
		private final String RESULT_ERROR = "error";
		private final String RESULT_NO_NETWORK = "no network";
		private final String RESULT_CANCEL = "cancel";

		// 0 < MAX_PROGRESS
		private final int MAX_PROGRESS = 100;

		/**
		 * Set by downloadFromUrl on any IOException and never cleared, so it reflects whether
		 * either download in this run failed.
		 */
		private boolean downloadFailed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog's maximum is MAX_PROGRESS because the two downloads together fill the
			// range from 0 to MAX_PROGRESS.
			showUpdateDialog(MAX_PROGRESS);
		}

		@Override
		protected String doInBackground(Context... contexts) {

			// Every path through the nested checks assigns exactly one RESULT value, and the
			// network and cancellation are checked again before each download.
			String values = "";

			// Platform is read from preferences, not from the intent extras; without it, no
			// network work is done.
			if (sharedPreferences.contains("Platform")) {

				String platform = sharedPreferences
						.getString("Platform", "");
				
				//check if it has connection
				if (!isNetworkAvailable())
				{
					values = RESULT_NO_NETWORK;
				}
				else
				{
					if (isCancelled()) {
						values = RESULT_CANCEL;
					} else {
						// The first download fills progress from 0 to 10 on the bar.
						downloadFromUrl(URL_BASE + CONFIG_DAT, CONFIG_DAT, true,
								0, 10);
	
						// configNumber is the activity field, so this background write is the
						// value UpdateRastherDroid later uses in its URLs.
						configNumber = downloadFailed ? null
								: getConfigNumber(CONFIG_DAT);
	
						if (configNumber == null) {
							values = RESULT_ERROR;
						} else {
							if (!isNetworkAvailable()) {
								values = RESULT_NO_NETWORK;
							} else {
								if (isCancelled()) {
									values = RESULT_CANCEL;
								} else {
									// The second download fills progress from 10 to MAX_PROGRESS.
									downloadFromUrl(URL_BASE + configNumber
											+ XML_PRE_NAME + platform
											+ XML_POS_NAME, UPDATE_CHECK, true, 10,
											MAX_PROGRESS);
	
									if (isCancelled()) {
										values = RESULT_CANCEL;
									} else if (downloadFailed) {
										values = RESULT_ERROR;
									} else {
										// Reached only when both downloads succeeded and the task
										// was not cancelled.
										if (checkXmlIfNeedUpdate(UPDATE_CHECK)) {
											values = RESULT_UPDATE_TRUE;
										} else {
											values = RESULT_UPDATE_FALSE;
										}
									}
								}
							}
						}
					}
				}
			} else {
				values = RESULT_NO_PLATFORM;
			}

			return values;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress arrives as a string from publishProgress and is parsed back to an int; the
			// values already lie within the dialog's maximum.
			updateProgressDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String values) {
			// Each handled result first dismisses the progress dialog; RESULT_ERROR only dismisses
			// it and shows nothing else.
			if (values.equalsIgnoreCase(RESULT_UPDATE_TRUE)) {
				dismissUpdateDialog();
				showUpdateConfirmDialog();
			} else if (values.equalsIgnoreCase(RESULT_UPDATE_FALSE)) {
				dismissUpdateDialog();
				showUpdateNotNeededDialog();
			} else if (values.equalsIgnoreCase(RESULT_NO_PLATFORM)) {
				dismissUpdateDialog();
				showNoPlatformDialog();
			} else if (values.equalsIgnoreCase(RESULT_ERROR)) {
				dismissUpdateDialog();
				// TODO: fazer aviso, falha no processo :(

			} else if (values.equalsIgnoreCase(RESULT_NO_NETWORK)) {
				dismissUpdateDialog();
				showNoNetworkDialog();
			}
		}

		@SuppressWarnings("unused")
		private void copyUpdateLastFromAssetsToInternal() {
			Utils.copyFileToInternalStorage(getBaseContext(), UPDATE_LAST,
					UPDATE_DIR, UPDATE_LAST);
		}

		/**
		 * Parses updateDate out of the downloaded XML and compares it case-insensitively with the
		 * stored Update Date. Any difference, including having no stored date, means an update is
		 * offered. A parse error returns false, so an unreadable XML is treated as up to date.
		 */
		private boolean checkXmlIfNeedUpdate(String xmlFileName) {
			boolean newVersionAvailable = false;

			try {
				XmlPullParser xpp = Utils.getXmlParserFromInternalDir(
						activityContext, xmlFileName, UPDATE_DIR);
				// Sets the shared updateDate field even when no update turns out to be needed.
				updateDate = XmlReader.getXmlUDate(xpp, activityContext);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return newVersionAvailable;
			} catch (IOException e) {
				e.printStackTrace();
				return newVersionAvailable;
			}

			String dateLast = sharedPreferences.getString("Update Date", "");

			if (!dateLast.equalsIgnoreCase(updateDate)) {
				newVersionAvailable = true;
			}

			return newVersionAvailable;
		}

		/**
		 * Reads only the first byte of config.dat and returns it as a one-character string, so a
		 * file starting with 7 yields 7; a missing file leaves the result null.
		 */
		private String getConfigNumber(String configDatFileName) {
			String configNumber = null;

			File dirFile = activityContext.getDir(UPDATE_DIR, Context.MODE_PRIVATE);

			File fileWithinMyDir = new File(dirFile, configDatFileName);

			try {
				InputStream fileConfig = new FileInputStream(fileWithinMyDir);
				try {
					configNumber = String.valueOf((char) fileConfig.read());
				} finally {
					fileConfig.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return configNumber;
		}

		/**
		 * Streams fileUrl into UPDATE_DIR under fileNameToSaveOnInternal in 1 KB chunks, replacing
		 * any earlier copy, and maps the bytes read onto the progress range between the two
		 * offsets. On an IOException it logs the error and sets downloadFailed instead of
		 * throwing.
		 */
		public void downloadFromUrl(String fileUrl,
				String fileNameToSaveOnInternal, boolean showProgress,
				int progressInitialOffset, int progressFinalOffset) {

			int count;

			try {
				
				URL url = new URL(fileUrl);

				long startTime = System.currentTimeMillis();

				URLConnection ucon = url.openConnection();
				ucon.connect();

				// getContentLength is -1 when the server sends no length, and the length > 0 test
				// below then skips progress updates.
				int length = ucon.getContentLength();

				// Input stream to read file
				InputStream in = ucon.getInputStream();
				OutputStream fos = null;
				try {

				// Output stream to a file inside the app's update directory
				File dirFile = activityContext.getDir(UPDATE_DIR, MODE_PRIVATE);
				fos = new FileOutputStream(new File(dirFile,
						fileNameToSaveOnInternal));

				byte data[] = new byte[1024];
				long total = 0;

				while ((count = in.read(data)) != -1) {
					total += count;
					// With offsets 10 and 100, a length of 2000 and a total of 1000, the progress
					// is 10 + 90*1000/2000 = 55. total is a long, so the product does not overflow
					// an int.
					if (showProgress && length > 0) {
						publishProgress(String.valueOf(progressInitialOffset
								+ ((progressFinalOffset - progressInitialOffset)
										* total / length)));
					}

					fos.write(data, 0, count);
				}

				fos.flush();
				} finally {
					in.close();
					if (fos != null) {
						fos.close();
					}
				}
				
				Logger.d("DownloadRasther", "downloaded file name:"
						+ fileNameToSaveOnInternal);
				Logger.d("DownloadRasther", "download ready in "
						+ ((System.currentTimeMillis() - startTime) / 1000)
						+ " sec");

			} catch (IOException e) {
				Logger.d("DownloadRasther", "Error: " + e);
				downloadFailed = true;
			}

		}
	}

	/**
	 * Applies an update found by CheckForUpdate. onPreExecute reads the item list from
	 * update_to_check.xml, doInBackground downloads each item whose MD5 is missing, uncomputable
	 * or different, and onPostExecute saves updateDate only when no download failed.
	 */
	private class UpdateRastherDroid extends
			AsyncTask<Context, String, String> {

		private final String URL_BASE = "https://download.example/?RastherPc/";
		private final String UPDATE_CHECK = "update_to_check.xml";
		private final String UPDATE_LAST = "update_last.xml";
		private final String UPDATE_DIR = "update";
		private final String RESULT_NO_PLATFORM = "no platform";
		private final String RESULT_UPDATE_SUCCESS = "update success";
		private final String RESULT_UPDATE_FALSE = "update false";
		private final String RESULT_ERROR = "error";
		private final String RESULT_NO_NETWORK = "no network";
		private final String RESULT_CANCEL = "cancel";

		/**
		 * Equal to the number of items, so the progress bar counts files; it stays 0 when the XML
		 * could not be read.
		 */
		private int maxProgress = 0;

		private boolean downloadFailed = false;

		/**
		 * Parsed on the UI thread in onPreExecute; it is null when parsing fails, which makes
		 * doInBackground return RESULT_ERROR.
		 */
		private ArrayList<RastherListActivity.Item> newItems;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				XmlPullParser xpp = Utils.getXmlParserFromInternalDir(
						activityContext, UPDATE_CHECK, UPDATE_DIR);
				newItems = XmlReader.getXmlFilenameMD5(xpp, activityContext);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				newItems = null;
			} catch (IOException e) {
				e.printStackTrace();
				newItems = null;
			}

			if (newItems != null) {
				maxProgress = newItems.size();
			}

			// showUpdateDialog sets its checking text, so the updating text is set right after to
			// replace it.
			showUpdateDialog(maxProgress);
			updateProgressDialog.setMessage(activityContext.getResources()
					.getString(R.string.updating));
		}

		@Override
		protected String doInBackground(Context... contexts) {

			String values = "";

			if (newItems != null) {
				for (int i = 0; i < newItems.size(); i++) {

					// Cancellation is checked only between items, before each file is examined.
					if (isCancelled()) {
						return RESULT_CANCEL;
					}

					// maxProgress equals newItems.size(), so this publishes i itself; with 5
					// items, the bar shows 0 to 4 during the loop.
					publishProgress(String.valueOf((maxProgress * i)
							/ newItems.size()));

					// Items without an MD5 in the XML are skipped entirely.
					if ((newItems.get(i).getString(ITEM_MD5)) != null) {

						String Md5ofCurrentFile = null;
						try {
							// The two database files are checksummed at DataBaseHelper.DB_PATH
							// plus the name, with false as the first argument; every other file is
							// checksummed by name and ITEM_DIRECTORY, with true.
							if (newItems
									.get(i)
									.getString(
											ITEM_FILE_NAME)
									.equalsIgnoreCase(DataBaseHelper.DB_CR_NAME)
									|| newItems
											.get(i)
											.getString(
													ITEM_FILE_NAME)
											.equalsIgnoreCase(
													DataBaseHelper.DB_MSG_NAME)) {
								Md5ofCurrentFile = Md5Helper.getMD5Checksum(
										false, activityContext,
										DataBaseHelper.DB_PATH
												+ newItems
														.get(i)
														.getString(
																ITEM_FILE_NAME),
										null);
							} else {
								Md5ofCurrentFile = Md5Helper.getMD5Checksum(
										true,
										activityContext,
										newItems.get(i)
												.getString(ITEM_FILE_NAME),
										newItems.get(i).getString(
												ITEM_DIRECTORY));
							}
						} catch (Exception e) {
							// Any exception leaves the checksum null, which takes the download
							// branch below.
							Md5ofCurrentFile = null;
							e.printStackTrace();
						}

						Logger.d("MD5", "MD5 calculado do arquivo: "
								+ newItems.get(i).getString(ITEM_FILE_NAME)
								+ " - " + Md5ofCurrentFile);
						Logger.d(
								"MD5",
								"MD5 calculado do xml----: "
										+ newItems
												.get(i)
												.getString(
														ITEM_FILE_NAME)
										+ " - "
										+ newItems
												.get(i)
												.getString(
														ITEM_MD5));

						// A null checksum means a download is needed; with no network the task
						// stops here with RESULT_NO_NETWORK, and the remaining items go unchecked.
						if (Md5ofCurrentFile == null) {
							if (!isNetworkAvailable()) {
								return RESULT_NO_NETWORK;
							}

							Logger.d("update",
									"baixar: "
											+ newItems
													.get(i)
													.getString(ITEM_FILE_NAME));
										// Database files are written with saveToInternal false to
										// DB_PATH plus the name; other files go into
										// getDir(ITEM_DIRECTORY), or into the app's files area
										// when the directory is null. The URL is URL_BASE, then
										// configNumber, a slash, the directory and a slash when a
										// directory is given, and then the name.
										if (newItems
												.get(i)
												.getString(
														ITEM_FILE_NAME)
												.equalsIgnoreCase(
														DataBaseHelper.DB_CR_NAME)
												|| newItems
														.get(i)
														.getString(
																ITEM_FILE_NAME)
														.equalsIgnoreCase(
																DataBaseHelper.DB_MSG_NAME)) {
											if (newItems
													.get(i)
													.getString(
															ITEM_DIRECTORY) == null) {
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														DataBaseHelper.DB_PATH, false);

											} else {
												// The ITEM_DIRECTORY is added to the URL path, but
												// the file is still written straight into DB_PATH.
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_DIRECTORY)
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														DataBaseHelper.DB_PATH, false);

											}
										} else {
											if (newItems
													.get(i)
													.getString(
															ITEM_DIRECTORY) == null) {
												// A null ITEM_DIRECTORY reaches downloadFromUrl as
												// null, which selects openFileOutput there.
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_DIRECTORY),
														true);
											} else {
												// With a directory, the file is saved inside getDir
												// of that name after fileInside checks that the name
												// stays within it.
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_DIRECTORY)
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_DIRECTORY),
														true);
											}
										}
						} else if (!newItems
								.get(i)
								.getString(ITEM_MD5)
								.equalsIgnoreCase(Md5ofCurrentFile)) {

							// A checksum that differs from the XML value, ignoring case, triggers
							// the same downloads as a missing one.
							if (!isNetworkAvailable()) {
								return RESULT_NO_NETWORK;
							}

							Logger.d("update", "baixar: "
									+ newItems.get(i).getString(ITEM_FILE_NAME));
										// The target is chosen the same way as in the
										// missing-checksum branch above.
										if (newItems
												.get(i)
												.getString(
														ITEM_FILE_NAME)
												.equalsIgnoreCase(
														DataBaseHelper.DB_CR_NAME)
												|| newItems
														.get(i)
														.getString(
																ITEM_FILE_NAME)
														.equalsIgnoreCase(
																DataBaseHelper.DB_MSG_NAME)) {
											if (newItems
													.get(i)
													.getString(
															ITEM_DIRECTORY) == null) {
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														DataBaseHelper.DB_PATH, false);
											} else {
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_DIRECTORY)
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														DataBaseHelper.DB_PATH, false);
											}
										} else {
											if (newItems
													.get(i)
													.getString(
															ITEM_DIRECTORY) == null) {
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_DIRECTORY),
														true);
											} else {
												downloadFromUrl(
														URL_BASE
																+ configNumber
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_DIRECTORY)
																+ "/"
																+ newItems
																		.get(i)
																		.getString(
																				ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_FILE_NAME),
														newItems
																.get(i)
																.getString(
																		ITEM_DIRECTORY),
														true);
											}
										}
						}
					}
				}
				// One failed download marks the whole run as an error even if the rest succeeded;
				// updateDate is then not saved, so the next check offers the update again.
				values = downloadFailed ? RESULT_ERROR : RESULT_UPDATE_SUCCESS;
			} else {
				values = RESULT_ERROR;
			}

			return values;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// The string progress is parsed back to an int and is always below maxProgress.
			updateProgressDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String values) {

			// Only success saves the new date, which comes from the updateDate set by the check
			// that preceded this run.
			if (values.equalsIgnoreCase(RESULT_UPDATE_SUCCESS)) {

				Logger.d("update", "updating success");
				saveNewUpdateDate();
				dismissUpdateDialog();
				showUpdateSuccessDialog();

			} else if (values.equalsIgnoreCase(RESULT_ERROR)) {
				Logger.d("update", "updating error");
				// TODO: tratar erro no update
				dismissUpdateDialog();

			} else if (values.equalsIgnoreCase(RESULT_NO_NETWORK)) {
				Logger.d("update", "updating no network");
				dismissUpdateDialog();
				showNoNetworkDialog();
			}

		}

		/**
		 * Stores updateDate with commit and refreshes the label with its first
		 * whitespace-separated token, as onCreate does.
		 */
		private void saveNewUpdateDate() {
			sharedPreferences.edit().putString("Update Date", updateDate)
					.commit();
			TextView updateDateTxt = (TextView) findViewById(R.id.txt_last_update);

			if (sharedPreferences.contains("Update Date")) {
				updateDateTxt.setText(getResources().getString(
						R.string.update_last_check)
						+ " "
						+ sharedPreferences.getString("Update Date", "")
								.split("\\s+")[0]);
			}
		}

		/**
		 * Copies update_to_check.xml to update_last.xml inside UPDATE_DIR using Utils.
		 */
		private void copyNewXml() {
			Utils.copyFileFromIntStoToIntSto(activityContext, UPDATE_DIR,
					UPDATE_CHECK, UPDATE_DIR, UPDATE_LAST);
		}

		/**
		 * Resolves name against base and throws IOException unless the canonical path lies under
		 * the canonical base path plus a separator; for example, ../x is rejected while sub/x
		 * passes.
		 */
		private File fileInside(File base, String name) throws IOException {
			File file = new File(base, name);
			String basePath = base.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IOException("Invalid file name: " + name);
			}
			return file;
		}

		/**
		 * Streams fileUrl to one of three places chosen by the flags. With saveToInternal and a
		 * directory name, the file goes into getDir(dirFileName) after the fileInside check; with
		 * saveToInternal and no directory, it goes into the app's files area through
		 * openFileOutput; otherwise it goes to the plain path dirFileName + name, so dirFileName
		 * must end with a separator. Any IOException sets downloadFailed.
		 */
		public void downloadFromUrl(String fileUrl,
				String fileNameToSaveOnInternal, String dirFileName, boolean saveToInternal) {

			int count;

			try {
				URL url = new URL(fileUrl);
				
				long startTime = System.currentTimeMillis();
				Logger.d("DownloadRasther", "download begining");
				Logger.d("DownloadRasther", "download url:"+url);
				
				URLConnection ucon = url.openConnection();
				ucon.connect();

				ucon.getContentLength();

				InputStream in = ucon.getInputStream();

				OutputStream fos = null;
				try {
				if (saveToInternal) {
					if (dirFileName != null) {
						File dirFile = activityContext.getDir(dirFileName,
								MODE_PRIVATE);

						// An item name that escapes the directory makes fileInside throw, and the
						// outer catch records that as a failed download.
						fos = new FileOutputStream(fileInside(dirFile,
								fileNameToSaveOnInternal));
					} else {
						fos = activityContext.openFileOutput(
								fileNameToSaveOnInternal, MODE_PRIVATE);
					}
				} else {
					fos = new FileOutputStream(dirFileName
							+ fileNameToSaveOnInternal);
				}

				byte data[] = new byte[1024];

				while ((count = in.read(data)) != -1) {

					fos.write(data, 0, count);
				}

				fos.flush();
				} finally {
					in.close();
					if (fos != null) {
						fos.close();
					}
				}
				Logger.d("DownloadRasther", "downloaded file name:" + fileNameToSaveOnInternal);
				Logger.d("DownloadRasther", "download ready in "
						+ ((System.currentTimeMillis() - startTime) / 1000)
						+ " sec");
				

			} catch (IOException e) {
				Logger.d("DownloadRasther", "Error: " + e);
				downloadFailed = true;
			}

		}
	};

	/**
	 * Creates a fresh progress dialog with the given maximum. Tasks that are still null are
	 * created but not executed, so the cancel listener never reads a null field. The back key
	 * cancels the dialog, which cancels both tasks with interruption, while a touch outside does
	 * nothing.
	 */
	private void showUpdateDialog(int max) {
		if (update == null)
			update = new UpdateRastherDroid();
		if (checkForUpdate == null)
			checkForUpdate = new CheckForUpdate();

		updateProgressDialog = new ProgressDialog(activityContext);
		updateProgressDialog.setMessage(getResources().getString(
				R.string.update_verify));
		updateProgressDialog.setIndeterminate(false);
		updateProgressDialog.setMax(max);
		updateProgressDialog.setCanceledOnTouchOutside(false);
		updateProgressDialog.setCancelable(true);
		updateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				checkForUpdate.cancel(true);
				update.cancel(true);
			}
		});
		updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		updateProgressDialog.show();
	}

	/**
	 * Expects showUpdateDialog to have run first, since it dismisses the current
	 * updateProgressDialog.
	 */
	private void dismissUpdateDialog() {
		updateProgressDialog.dismiss();
	}

	/**
	 * Yes starts UpdateRastherDroid through startUpdateDownload; No just closes the dialog.
	 */
	private void showUpdateConfirmDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(getResources().getString(R.string.update_confirm_title));
		builder.setMessage(getResources().getString(R.string.update_confirm_message));
		builder.setIcon(getResources().getDrawable(
				android.R.drawable.stat_sys_download));
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startUpdateDownload();
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		updateConfirmDialog = builder.create();
		updateConfirmDialog.show();
	}

	/**
	 * Like the other alerts below, it has only an OK button that does nothing and is stored in
	 * updateConfirmDialog.
	 */
	private void showNoNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(getResources().getString(R.string.no_network_title));
		builder.setMessage(getResources().getString(R.string.no_network_message));
		builder.setIcon(getResources().getDrawable(
				android.R.drawable.presence_offline));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		updateConfirmDialog = builder.create();
		updateConfirmDialog.show();
		
	}

	private void showUpdateNotNeededDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(getResources().getString(R.string.update));
		builder.setMessage(getResources().getString(R.string.update_up_to_date));
		builder.setIcon(getResources().getDrawable(
				android.R.drawable.stat_sys_download));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		updateConfirmDialog = builder.create();
		updateConfirmDialog.show();
	}

	private void showNoPlatformDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(getResources().getString(R.string.update));
		builder.setMessage(getResources().getString(R.string.update_no_platform));
		builder.setIcon(getResources().getDrawable(
				android.R.drawable.stat_sys_download));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		updateConfirmDialog = builder.create();
		updateConfirmDialog.show();
	}

	private void showUpdateSuccessDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(getResources().getString(R.string.update));
		builder.setMessage(getResources().getString(R.string.update_success));
		builder.setIcon(getResources().getDrawable(
				android.R.drawable.stat_sys_download));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		updateConfirmDialog = builder.create();
		updateConfirmDialog.show();

	}

	/**
	 * A new instance is needed because an AsyncTask can run only once, and assigning the field
	 * lets the cancel listener reach it. The run depends on the configNumber and the
	 * update_to_check.xml left by the previous check.
	 */
	private void startUpdateDownload() {
		update = new UpdateRastherDroid();
		update.execute(activityContext);
	}
	
	/**
	 * Returns true only when there is an active network and it is connected; it is called before
	 * each download so the task ends with the no-network result instead of attempting the
	 * connection.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
	}
}
