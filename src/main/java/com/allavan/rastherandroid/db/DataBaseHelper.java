package com.allavan.rastherandroid.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allavan.rastherandroid.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One helper per database file name, always opened with schema version 1.
 */
public class DataBaseHelper extends SQLiteOpenHelper{
	@SuppressLint("SdCardPath")
	public static String DB_PATH = "/data/data/com.allavan.rastherandroid/databases/";
	public static String DB_CR_NAME  = "rpcsqlitecr.db";
	public static String DB_MSG_NAME = "rpcsqlitemsg.db";
	public static String DB_HIST_FAV_NAME = "rpcsqlitehistfav.db";
	public static String DB_REPORTS_NAME = "rpcsqlitereports.db";
	private String db_name;
	private SQLiteDatabase myDataBase;
	private final Context myContext;
	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 * @param db
	 */
	public DataBaseHelper(Context context, String db) {
		super(context, db, null, 1);
		this.db_name = db;
		this.myContext = context;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException
	{
		// Only checks that the file exists at DB_PATH + db_name, so the asset copy happens only
		// when the file is absent.
		boolean dbExist = checkDataBase();
		if(!dbExist)
		{
			//By calling this method and empty database will be created into the default system path of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();
			
			//DATABASE HIST_FAV AND REPORT ARE CREATED AUTOMATICALLY. NO NEED TO COPY
			if(db_name != DB_HIST_FAV_NAME && db_name != DB_REPORTS_NAME)
			{
				// The two names above are matched by reference, so callers must pass the constants
				// themselves to skip the copy. A failed copy is rethrown as an Error rather than
				// an IOException.
				try {
					copyDataBase();
				} catch (IOException e) {
					throw new Error(e);
				}
			}					
		}
	}
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void forceCreateDataBase() throws IOException
	{
		//By calling this method and empty database will be created into the default system path of your application so we are gonna be able to overwrite that database with our database.
		this.getReadableDatabase();

		//DATABASE HIST_FAV AND REPORT ARE CREATED AUTOMATICALLY. NO NEED TO COPY
		if(db_name != DB_HIST_FAV_NAME && db_name != DB_REPORTS_NAME)
		{
			// Unlike createDataBase, this copies without checking for an existing file, so an
			// existing database is overwritten by the asset.
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error(e);
			}	
		}		
	}
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase(){
		// Existence is enough here; the file's contents are not checked.
		File dbFile = new File(DB_PATH + db_name);
		return dbFile.exists();
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty  database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transfering byte stream.
	 * */
	private void copyDataBase() throws IOException
	{
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(db_name);
		// Path to the just created empty db
		String outFileName = DB_PATH + db_name;
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		// Copies in 1024-byte chunks until read reports no more bytes.
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		Logger.d("Database", "Database Copied!?");
	}

	public void openDataBase() throws SQLException
	{
		//Open the database
		String myPath = DB_PATH + db_name;
		// openDatabase fails if the file is absent, so createDataBase must have run for this name
		// first.
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}
	public SQLiteDatabase getSQLiteDatabase()
	{
		// Null until openDataBase has succeeded.
		return myDataBase;
	}
	@Override
	public synchronized void close()
	{
		// Guarded because openDataBase may never have run. The helper's own connection is closed
		// by super.close().
		if(myDataBase != null)
			myDataBase.close();
		super.close();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d("Database", "DataBaseHelper onCreate()");
		if(db_name.equalsIgnoreCase(DB_HIST_FAV_NAME))
		{
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
