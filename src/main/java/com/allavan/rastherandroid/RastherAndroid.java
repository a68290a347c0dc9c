/*
 * Shows a splash screen. When the stored database version is 11 or lower, it opens the app
 * databases, upgrades them step by step from that version, copies bundled assets on a first
 * install, and records version 12 before opening HomeActivity. On newer versions a plain thread
 * only waits about three seconds before opening HomeActivity. On a first install loadDb and
 * ProgressCount run together: ProgressCount sets minTimeElapsed after its sleep, and loadDb spins
 * on waitOver until that happens, which holds the splash for at least the delay. Both flags are
 * volatile because different threads write and read them.
 */
package com.allavan.rastherandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.File;
import java.io.IOException;

public class RastherAndroid extends RastherDefaultActivity{

	private final String UPDATE_LAST = "update_last.xml";
	private final String UPDATE_DIR = "update";
	public static final String DIR_ROOT = "Root";
	public static final String DIR_TO_INTERNAL = "tointernal";
	public static final String DIR_ATECS = "Atec";
	public static final String DIR_SCHEMATICS = "disk";
	public static final String DIR_IMAGES = "Images";
	private DataBaseAdapter db;
	private int databaseVersion;
	private volatile boolean waitOver;
	private volatile boolean minTimeElapsed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		backFromCrash ="false";

		super.onCreate(savedInstanceState);

		Logger.d("splash","splash onCreate()");		

		// Hide Title Bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Load Layout
		setContentView(R.layout.activity_splash);
		waitOver = false;
		minTimeElapsed = false;
		sharedPreferences=getSharedPreferences("Rasther Preferences",0);

		// Cleared on each launch; InitConnectionActivity writes it again when a connection reads
		// the version.
		sharedPreferences.edit().remove("Version").commit();

		// Check if DataBase is already Created
		databaseVersion=sharedPreferences.getInt("Database Version", 0);
		// Reset to false on every launch.
		sharedPreferences.edit().putBoolean("Connection Flag",false).commit();

		// Version 12 and above skip all database work.
		if(databaseVersion<=11)
		{
			new loadDb().execute(this);	
			// loadDb waits for ProgressCount, so it must not queue behind it on the serial executor.
			new ProgressCount().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		else
		{
			IntentLauncher launcher = new IntentLauncher();

			launcher.start();
		}

	}

	/**
	 * Thread that waits a while and then starts the HomeActivity
	 */
	private class IntentLauncher extends Thread {
		/**
		 * Constructor of Thread
		 */
		public IntentLauncher() {

		}
		@Override
		/**
		 * run()
		 * 
		 * Method of Thread
		 * 
		 * sleeps for 3 seconds and starts the HomeActivity
		 */
		public void run() {
			try {

				// An interrupted sleep is ignored, and the launch happens early.
				Thread.sleep(3000);
			} catch (Exception e) {

			}

			Intent intent = new Intent(RastherAndroid.this,
					HomeActivity.class);
			// Same extra as in loadDb's launch, so HomeActivity is started the same way on both
			// paths.
			intent.putExtra("Exit Apllication", false);
			RastherAndroid.this.startActivity(intent);
			RastherAndroid.this.finish();

		}
	}

	/**
	 * Sets minTimeElapsed after about three seconds. On a fresh install loadDb loops until then, so the
	 * splash stays up at least that long.
	 */
	private class ProgressCount extends AsyncTask<Context, String, String> {

		protected String doInBackground(Context... _context) {

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return "success";
		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			
		}

		/**
		 * Runs on the main thread and releases loadDb's wait loop.
		 */
		protected void onPostExecute(String result) {

			if (result.equals("success")) {
				minTimeElapsed = true;
			}
		}
	}

	/**
	 * Applies the upgrades newer than the stored version, then finishes the splash in
	 * onPostExecute.
	 */
	private class loadDb extends AsyncTask<Context, String, String> {
		
		@Override
		protected String doInBackground(Context... _context) {

			db=new DataBaseAdapter(_context[0]);
			// Versions 1 to 4 call forceCreateDataBase for indexes 0 and 1 before opening. Version
			// 0 and versions 5 and above skip this.
			if(databaseVersion>0&&databaseVersion<5) {
				db.forceCreateDataBase(0);
				db.forceCreateDataBase(1);
			}
			db.open(DataBaseAdapter.DB_INDEX_CR);
			db.open(DataBaseAdapter.DB_INDEX_MSG);
			db.open(DataBaseAdapter.DB_INDEX_HIST_FAV);
			db.open(DataBaseAdapter.DB_INDEX_REPORTS);
			// Copy report file to external directory
			copyReportHtmlFile();
			
			// Upgrade steps run from newest to oldest, and each is followed by a return for
			// versions that already have the older steps. For example, version 9 only adds the
			// observation change and returns at the next check. Version 3 goes through the
			// observation, visual inspection, shock box and under-table updates, sets BootId to 1,
			// then returns at the check for more than 2. Version 0 skips every guarded step,
			// creates the report tables with extras, and copies the assets.
			if(databaseVersion>9)
				return "success";

			if(databaseVersion>1)
				db.updateRelatorioAddObservation();

			if(databaseVersion>8)
				return "success";

			if(databaseVersion>1)
				db.addInspecaoVisualTable();

			if(databaseVersion>7)
				return "success";

			if(databaseVersion>1)
				db.updateReportDbToShockBox();

			if(databaseVersion>5)
				return "success";

			if(databaseVersion>2)
				db.updateUnderTableRelatorio(); 

			if(databaseVersion>3)
				return "success";

			if(databaseVersion>0)
				sharedPreferences.edit().putInt("BootId", 1).commit();

			if(databaseVersion>2)
				return "success";

			bdOperations();

			// Only a fresh install, version 0, goes on to copy the bundled assets.
			if(databaseVersion>0)
				return "success";

			Utils.copyFileToInternalStorage(getBaseContext(), UPDATE_LAST,
					UPDATE_DIR, UPDATE_LAST);

			copyAtecsToInternal();

			copySchematicsToInternal();

			copyImagesToInternal();

			copyConfigToInternal();

			// Busy-waits on this background thread until ProgressCount has set minTimeElapsed.
			while (waitOver != true){
				if(minTimeElapsed == true)
					waitOver = true;
			}

			return "success";


		}

		/**
		 * Reached only for versions 0 to 2. Version 2 adds only the under-report table, version 1
		 * creates the report tables, and version 0 also adds the extras.
		 */
		private void bdOperations() {
			if(databaseVersion>1)
			{
				db.addUnderReportTable();
			}
			else
			{
				db.addReportTables();
				if(databaseVersion<=0)
				{
					db.addExtras();
				}	
			}
		}

		/**
		 * Method that copies the report's HTML file to external storage, copyFileToExternalStorage is used
		 */
		public void copyReportHtmlFile()
		{
			// Creates the report folder on external storage if it is absent, then copies the
			// bundled report/index.html into it. This runs on every upgrade, not only on a fresh
			// install.
			File file = new File(Environment.getExternalStorageDirectory() + "/examplevendor/report/");

			if (!file.exists()) {
				file.mkdirs();
			}

			file = new File(file, "index.html");

			Utils.copyFileToExternalStorage(RastherAndroid.this, 
					"report/index.html", file.getPath());
		}

		/**
		 * Method to copy the Config Files and folders to the internal memory
		 */
		private void copyConfigToInternal() {
			AssetManager am = getBaseContext().getAssets();
			try {

				// Config files are copied with a null folder argument, unlike the other asset
				// groups, which pass their folder name.
				String[] config_files = am.list(DIR_TO_INTERNAL+ '/' + DIR_ROOT);
				
				for(String config_file : config_files)
				{
					
					Logger.d("CONFIG",config_file);
					Utils.copyFileToInternalStorage(getBaseContext(), DIR_TO_INTERNAL
							+ '/' + DIR_ROOT + '/' + config_file, null, config_file);
				}

			} catch (IOException e) {
				// A failed listing skips this whole group but leaves the other copies to run.
				e.printStackTrace();
			}
		}
		
		/**
		 * Method to copy the Atec Files and folders to the internal memory
		 */
		private void copyAtecsToInternal() {
			AssetManager am = getBaseContext().getAssets();
			try {

				String[] atec_files = am.list(DIR_TO_INTERNAL + '/' + DIR_ATECS);
				for(String atec_file : atec_files)
				{
					Logger.d("ATECS",atec_file);
					Utils.copyFileToInternalStorage(getBaseContext(), DIR_TO_INTERNAL
							+ '/' + DIR_ATECS + '/' + atec_file, DIR_ATECS, atec_file);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Method to copy the Schematics Files and folders to the internal memory
		 */
		private void copySchematicsToInternal() {
			AssetManager am = getBaseContext().getAssets();
			try {

				String[] schematics_files = am.list(DIR_TO_INTERNAL + '/' + DIR_SCHEMATICS);
				for(String schematic_file : schematics_files)
				{
					Logger.d("SCHEMATICS",schematic_file);
					Utils.copyFileToInternalStorage(getBaseContext(), DIR_TO_INTERNAL
							+ '/' + DIR_SCHEMATICS + '/' + schematic_file, DIR_SCHEMATICS, schematic_file);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Method to copy the Images Files and folders to the internal memory
		 */
		
		private void copyImagesToInternal() {
			AssetManager am = getBaseContext().getAssets();
			try {

				String[] images_files = am.list(DIR_TO_INTERNAL + '/' + DIR_IMAGES);
				Logger.d("IMAGES",String.valueOf(images_files.length));
				for(String images_file : images_files)
				{
					Utils.copyFileToInternalStorage(getBaseContext(), DIR_TO_INTERNAL
							+ '/' + DIR_IMAGES + '/' + images_file, DIR_IMAGES, images_file);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}


		protected void onPostExecute(String result) {
			// doInBackground always returns "success", so this always closes the four databases
			// and records version 12, which skips the upgrade on later launches. It also resets
			// the stored update date.
			if (result.equals("success")) {
				Logger.d("LoadDB", "sucess");
				db.close(DataBaseAdapter.DB_INDEX_CR);
				db.close(DataBaseAdapter.DB_INDEX_MSG);
				db.close(DataBaseAdapter.DB_INDEX_HIST_FAV);
				db.close(DataBaseAdapter.DB_INDEX_REPORTS);
				SharedPreferences.Editor editor=sharedPreferences.edit();
				editor.putInt("Database Version",12);
				//Reset Last Update Date
				editor.putString("Update Date", "01/01/2000 00:00");
				editor.commit();

				Intent intent = new Intent(RastherAndroid.this,
						HomeActivity.class);
				intent.putExtra("Exit Apllication", false);
				RastherAndroid.this.startActivity(intent);
				RastherAndroid.this.finish();
			}

		}
	}

}
