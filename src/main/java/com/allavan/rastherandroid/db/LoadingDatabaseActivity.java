/*
 * Shows a startup loading screen while a background task opens the CR and MSG databases and copies
 * each asset under "atecs" into internal storage. A second task counts from 1 to NUMBER_OF_TABLES
 * with short sleeps and updates the "n/7" label. The loader busy-waits on counterDone before it
 * returns, so the home screen opens only after both the copy and the counter have finished. On
 * success it closes the databases, stores database version 1 in preferences, starts HomeActivity
 * and finishes.
 */
package com.allavan.rastherandroid.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.allavan.rastherandroid.HomeActivity;
import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;

public class LoadingDatabaseActivity extends RastherDefaultActivity
{
	private DataBaseAdapter db;
	private TextView progresso_txt;
	/**
	 * Kept as a string so it can be joined into the label, and parsed to an int for the loop bound
	 * in ProgressCount.
	 */
	private static final String NUMBER_OF_TABLES = "7";
	private int progresso = 0;
	private ProgressCount progressCount;
	private boolean waitOver;
	/**
	 * volatile because ProgressCount.onPostExecute writes it on the UI thread while the loader's
	 * spin loop reads it on a worker thread.
	 */
	private volatile boolean counterDone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading_db);
		waitOver = false;
		counterDone = false;
		sharedPreferences = getSharedPreferences("Rasther Preferences", MODE_PRIVATE);
		// Resets "Print Count" to 0 every time this screen is created.
		sharedPreferences.edit().putInt("Print Count", 0).commit();	

		progresso_txt = (TextView)findViewById(R.id.loadingdb_txt_progresso);
		progresso_txt.setText("0/"+NUMBER_OF_TABLES);
		// The loader runs on the thread-pool executor, because execute() defaults to the serial
		// executor. If both tasks were serial, ProgressCount would never start and the loader's
		// wait loop would never end.
		new loadDb().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		new ProgressCount().execute(this);
	}

	private class loadDb extends AsyncTask<Context, String, String> 
	{
		protected String doInBackground(Context... appContext) 
		{
			db = new DataBaseAdapter(appContext[0]);
			db.open(DataBaseAdapter.DB_INDEX_CR);
			db.open(DataBaseAdapter.DB_INDEX_MSG);
			db.addExtras();		
			
			AssetManager assetManager = getBaseContext().getAssets();
			String srcDirPath = "atecs";

			//Copy the "atecs" asset files to internal storage
			try {
				final String[] sourceFileNames = assetManager.list(srcDirPath);
				for(final String sourceFileName : sourceFileNames)
				{
					Logger.d("ATECS", sourceFileName);
					String srcFilePath = srcDirPath + "/" + sourceFileName;
					Utils.copyFileToInternalStorage(getBaseContext(), srcFilePath, sourceFileName);

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			// Spins on the background thread until ProgressCount.onPostExecute sets counterDone, so
			// HomeActivity only opens after the counter ends.
			while(!waitOver)
			{
				if(counterDone == true)
					waitOver = true;
			}

			return "success";
		}

		protected void onProgressUpdate(String ... values) {
			super.onProgressUpdate(values);
			
	}

	@Override
	protected void onPostExecute(String result) {
		
		if(result.equals("success"))
		{
			db.close(DataBaseAdapter.DB_INDEX_CR); db.close(DataBaseAdapter.DB_INDEX_MSG); db.close(DataBaseAdapter.DB_INDEX_HIST_FAV);
			//Update the database version type 
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("Database Version", 1); // Storing integer			
			editor.commit(); // commit changes
			
			Intent it = new Intent(LoadingDatabaseActivity.this,  HomeActivity.class);
			it.putExtra("Exit Apllication", false);
			startActivity(it);
			finish();
		}
	}
	}

	private class ProgressCount extends AsyncTask<Context, String, String> {

		@Override
		protected String doInBackground(Context... appContext) {

			// With NUMBER_OF_TABLES "7", the loop sleeps 10 ms seven times, about 70 ms in all,
			// and publishes "1" through "7".
			for (int i = 0; i < Integer.parseInt(NUMBER_OF_TABLES); i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress("" + (i + 1));
			}
			return "success";
		}

		protected void onProgressUpdate(String ... values) {
			super.onProgressUpdate(values);
			// Counts update calls instead of reading the published value, so after seven updates
			// the label reads "7/7".
			progresso++;
			progresso_txt.setText(String.valueOf(progresso)+"/"+NUMBER_OF_TABLES);
		};
		@Override
		protected void onPostExecute(String result) {			
			if(result.equals("success"))
			{
				counterDone = true;
			}	
		}
	}
	/**
	 * The empty override ignores the back button, so the user cannot leave while loading is under
	 * way.
	 */
	@Override
	public void onBackPressed(){}
}
