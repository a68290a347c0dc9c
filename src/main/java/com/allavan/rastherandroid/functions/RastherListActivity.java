/*
 * Abstract base for screens that show database rows as a list under a header built from the
 * launching intent's extras. onCreate sets the layout, reads the extras, fills the header and
 * opens four databases, which onDestroy closes again along with any cursor a subclass left in the
 * cursor field. Subclasses load rows into items, usually through fillData and the searchDataBase
 * helpers, then call startListView, and they supply makeListItemChanges to fill each row view and
 * startNextActivity to react to taps. Item is a generic keyed record of string, integer and
 * boolean values. The class also opens the report screen and stores the report it returns in the
 * shared DiagnosticSingleton.
 */
package com.allavan.rastherandroid.functions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.screens.CreateOrChooseReportActivity;
import com.allavan.rastherandroid.utils.DiagnosticSingleton;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

public abstract class RastherListActivity extends RastherDefaultActivity {

	/**
	 * Built by startListView over the same items list, so later changes to that list show up only
	 * after the adapter is told of them.
	 */
	protected CustomListViewAdapter customAdapter;
	
	protected Boolean isActivityScreen = false;
	
	/**
	 * A cursor a subclass may keep open for the screen's lifetime; onDestroy closes it when it is
	 * non-null.
	 */
	protected Cursor cursor;
	/**
	 * Created in onCreate with four databases opened, so any query helper here must run after
	 * onCreate.
	 */
	protected DataBaseAdapter db;
	
	protected RelativeLayout infoLayout;
	
	protected ListView listView;
	/**
	 * Rows shown by the list; a subclass must fill it before calling startListView, because the
	 * adapter wraps this exact list.
	 */
	protected ArrayList<Item> items;
	
	protected Button nextBtn;
	protected Button prevBtn;
	
	protected int communicatingIndex;
	
	/**
	 * Looks up one localized text: reads table_TAB, selects the column table_LANG_size, where LANG
	 * is ES, EN or PT from the saved language, and filters table_IDX equal to search. For example
	 * table "MSG", size "L" and the English setting read column MSG_EN_L from MSG_TAB. It returns
	 * the first row's value, or "" when there is no row or the value is null, so callers never get
	 * null.
	 */
	public String getStringDB(String table, String search, String size) {
		int language = sharedPreferences.getInt("Language Position", 0);
		String langStr;
		
		switch (language) {
        case SettingsActivity.IDIOMA_POS_ESPANHOL: langStr = "ES";
        	break;
        case SettingsActivity.IDIOMA_POS_INGLES: langStr = "EN";
        	break;
        // Any language position other than the Spanish and English ones falls back to PT.
        default: langStr = "PT";
        	break;
        }

		Cursor cursorReturn = db.getEntries(table + "_TAB", new String[] { table + "_" + langStr + "_" + size }, new String[] { table + "_IDX" }, new String[] { search } , null);
		cursorReturn.moveToFirst();
		
		// Stays null when the query finds no row, and is then turned into "" below.
		String auxReturn = null;
	   	if (cursorReturn.getCount() > 0) {
	       	auxReturn = cursorReturn.getString(0);
	   	}
		
	   	if (cursorReturn != null) {
			cursorReturn.close(); 
		}
		
	   	if (auxReturn == null) {			
	   		auxReturn = "";
	   	}
		
		return auxReturn;
    }
	
	public static final int CREATE_OR_CHOOSE_REPORT_REQUEST = 1;
	
	/**
	 * Record whose values are kept in parallel key and value lists per type, so index i of a key
	 * list matches index i of its value list. Lookups by key are linear scans, and adding an
	 * existing key replaces its value instead of adding a second entry.
	 */
	public static class Item implements Comparable<Item> {
				
		/**
		 * Selector values for getSizeKeys, naming which of the three key lists to measure.
		 */
		private static final int STRING = 0;
		private static final int INTEGER = 1;
		private static final int BOOLEAN = 2;
		
		private ArrayList<String> stringsValues;
		private ArrayList<String> stringsKeys;
		
		private ArrayList<Integer> integersValues;
		private ArrayList<String> integersKeys;
		
		private ArrayList<Boolean> booleansValues;
		private ArrayList<String> booleansKeys;
		
		/**
		 * Key of the string value compareTo sorts by; it starts null and must be set with
		 * setComparationKey before sorting.
		 */
		private String compareKey;
		
		public Item() {
			stringsValues = new ArrayList<String>();
			stringsKeys = new ArrayList<String>();
			
			integersValues = new ArrayList<Integer>();
			integersKeys = new ArrayList<String>();
			
			booleansValues = new ArrayList<Boolean>();
			booleansKeys = new ArrayList<String>();
			
			compareKey = null;
		}
		
		/**
		 * Copies every string, integer and boolean entry of another item by re-adding each key in
		 * order; the compare key is not copied and stays null.
		 */
		public Item(Item another) {
			stringsValues = new ArrayList<String>();
			stringsKeys = new ArrayList<String>();
			
			integersValues = new ArrayList<Integer>();
			integersKeys = new ArrayList<String>();
			
			booleansValues = new ArrayList<Boolean>();
			booleansKeys = new ArrayList<String>();
			
			compareKey = null;
			
			for(int i = 0; i < another.getSizeKeys(STRING); i++) {
				this.addString(another.getStringKey(i), another.getString(another.getStringKey(i)));
			}
			
			for(int i = 0; i < another.getSizeKeys(INTEGER); i++) {
				this.addInt(another.getIntKey(i), another.getInt(another.getIntKey(i)));
			}
			
			for(int i = 0; i < another.getSizeKeys(BOOLEAN); i++) {
				this.addBoolean(another.getBooleanKey(i), another.getBoolean(another.getBooleanKey(i)));
			}
		}
		
		/**
		 * Returns how many keys the chosen type holds; an option other than the three selectors
		 * gives 0.
		 */
		public int getSizeKeys(int option) {
			int size;
			switch (option) {
				case STRING:
					size = this.stringsKeys.size();
					break;
				case INTEGER:
					size = this.integersKeys.size();
					break;
				case BOOLEAN:
					size = this.booleansKeys.size();
					break;
				default:
					size = 0;
					break;
			}
			return size;
		}
		
		/**
		 * A new key is appended to both lists together, which keeps them the same length; a
		 * repeated key only updates the value already stored.
		 */
		public void addString(String key, String value) {
			if (stringsKeys.contains(key)) {
				setString(key, value);
			} else {
				stringsKeys.add(key);
				stringsValues.add(value);
			}
		}
		
		/**
		 * Returns null both for a missing key and for a key stored with a null value.
		 */
		public String getString(String key) {
			return stringsKeys.contains(key) ? stringsValues.get(stringsKeys.indexOf(key)) : null;
		}
		
		/**
		 * Returns the key at that insertion position, or null when the index is past the end.
		 */
		public String getStringKey(int index) {
			return index < stringsKeys.size() ? stringsKeys.get(index) : null;
		}
		
		private void setString(String key, String value) {
			if (stringsKeys.contains(key)) {
				stringsValues.set(stringsKeys.indexOf(key), value);
			}
		}
		
		public boolean containsString(String key) {
			return stringsKeys.contains(key);
		}
		
		public void addInt(String key, Integer value) {
			if (integersKeys.contains(key)) {
				setInt(key, value);
			} else {
				integersKeys.add(key);
				integersValues.add(value);
			}
		}
		
		public Integer getInt(String key) {
			return integersKeys.contains(key) ? integersValues.get(integersKeys.indexOf(key)) : null;
		}
		
		public String getIntKey(int index) {
			return index < integersKeys.size() ? integersKeys.get(index) : null;
		}
		
		private void setInt(String key, Integer value) {
			if (integersKeys.contains(key)) {
				integersValues.set(integersKeys.indexOf(key), value);
			}
		}
		
		public boolean containsInt(String key) {
			return integersKeys.contains(key);
		}
		
		public void addBoolean(String key, Boolean value) {
			if (booleansKeys.contains(key)) {
				setBoolean(key, value);
			} else {
				booleansKeys.add(key);
				booleansValues.add(value);
			}
		}
		
		public Boolean getBoolean(String key) {
			return booleansKeys.contains(key) ? booleansValues.get(booleansKeys.indexOf(key)) : null;
		}
		
		public String getBooleanKey(int index) {
			return index < booleansKeys.size() ? booleansKeys.get(index) : null;
		}
		
		private void setBoolean(String key, Boolean value) {
			if (booleansKeys.contains(key)) {
				booleansValues.set(booleansKeys.indexOf(key), value);
			}
		}
		
		public boolean containsBoolean(String key) {
			return booleansKeys.contains(key);
		}
		
		/**
		 * Compares the two items' string values under this item's compare key, using String order,
		 * so both items need a value under that key.
		 */
		@Override
	    public int compareTo(Item another) {
			return this.getString(this.compareKey).compareTo(another.getString(this.compareKey));
	    }

		public void setComparationKey(String key) {
			this.compareKey = key;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Forwards to the handler overload with no handler, so both creation paths run the same
		// setup.
		this.onCreate(savedInstanceState, (Handler) null);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Handler aHandler) {
		super.onCreate(savedInstanceState, aHandler);
		
		this.setContentView(R.layout.activity_listview_label);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		infoLayout = (RelativeLayout) this.findViewById(R.id.relative_info);
		
		listView = (ListView) this.findViewById(R.id.listview);
		
		nextBtn = (Button) findViewById(R.id.buttonNext);
		prevBtn = (Button) findViewById(R.id.buttonPrev);
		
		// Must be read before loadHeader, which takes every header text from these extras.
		extras = getIntent().getExtras();

		loadHeader();
				
		db = new DataBaseAdapter(this);
		// Opens the four databases the screen's queries use; onDestroy closes the same four.
		db.open(DataBaseAdapter.DB_INDEX_CR);
		db.open(DataBaseAdapter.DB_INDEX_MSG);
		db.open(DataBaseAdapter.DB_INDEX_HIST_FAV);
		db.open(DataBaseAdapter.DB_INDEX_REPORTS);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// Customise the back button function
	@Override
	public void onBackPressed() 
	{
		finish();
		// Called right after finish so the closing screen slides out with the back animation.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
		    cursor.close();
		}
		db.close(DataBaseAdapter.DB_INDEX_CR);
		db.close(DataBaseAdapter.DB_INDEX_MSG);
		db.close(DataBaseAdapter.DB_INDEX_HIST_FAV);
		db.close(DataBaseAdapter.DB_INDEX_REPORTS);
	}
	
	protected void removeLabel() {
		RelativeLayout titleLabelLinearLayout = (RelativeLayout) this.findViewById(R.id.relative_label);
		titleLabelLinearLayout.setVisibility(View.GONE);
	}
	
	protected void setLabel(String text) {
		RelativeLayout titleLabelLinearLayout = (RelativeLayout) this.findViewById(R.id.relative_label);
		titleLabelLinearLayout.setVisibility(View.VISIBLE);
		
		TextView titleLabel = (TextView) this.findViewById(R.id.txt_title_2);
		
		titleLabel.setText(text);
	}
	
	/**
	 * Collects the value in column index of every row into an array, starting from the first row;
	 * an empty cursor gives an empty array. The cursor is left past its last row.
	 */
	protected String[] cursorToString (Cursor cursor, int index) {
		cursor.moveToFirst();
		
		ArrayList<String> idsAux = new ArrayList<String>();
		String[] idsConverted = null;
		
		for(int i = 0; i < cursor.getCount(); i++) {
			idsAux.add(cursor.getString(index));
			cursor.moveToNext();	
		}
		
		idsConverted = new String[idsAux.size()];
		idsConverted = idsAux.toArray(idsConverted);
		
		return idsConverted;
		
	}
	
	/**
	 * Runs a query whose filter values are the ids in column 0 of cursorIds, so a cursor of three
	 * ids passes those three strings to getEntries as the values for filter.
	 */
	protected Cursor searchDataBase(DataBaseAdapter db_, Cursor cursorIds, String table, String[] select, String[] filter, String orderBy) {
		
		String[] idsConverted = cursorToString(cursorIds, 0);
				
		Logger.d("RastherListActivity", "Erro engine? ids count?: " + cursorIds.getCount());
		
		return db_.getEntries(table, select, filter, idsConverted, orderBy);
		
	}
	
	protected Cursor searchDbFilterVersionPlatform(boolean isDistinct, String version, String platform ,DataBaseAdapter db_, String table, String[] select, String[] filter, String[] filterIds, String orderBy) {
		
		return db_.getEntriesFilterVersionPlatform(isDistinct, version, platform, table, select, filter, filterIds, orderBy);
		
	}
	
	protected Cursor searchDataBase(DataBaseAdapter db_, String table, String[] select, String[] filter, String[] filterIds, String orderBy) {
		
		return db_.getEntries(table, select, filter, filterIds, orderBy);
		
	}
	
	/**
	 * Turns each row into an Item holding column 0 under key1 and a name under key2. With
	 * languageChoose the name is read from column language + 1, so language position 2 reads
	 * column 3, and when that column is null it falls back to column 1; without languageChoose
	 * column 1 is always used.
	 */
	protected ArrayList<Item> fillData(Cursor cursor_, String key1, String key2, boolean languageChoose) {
		ArrayList<Item> items_ = new ArrayList<Item>();
		
		int language = 0;
		
		if (languageChoose) {
			language = sharedPreferences.getInt("Language Position", 0);
		}
		
		// The cursor is managed only while the rows are read and released again before returning.
		startManagingCursor(cursor_);
		cursor_.moveToFirst();
		
		for(int i = 0; i < cursor_.getCount(); i++) {
			Item item = new Item();
			item.addString(key1, cursor_.getString(0));
			
			if (cursor_.getString(language + 1) == null) {
				item.addString(key2, cursor_.getString(1));				
			} else {
				item.addString(key2, cursor_.getString(language + 1));				
			}
			
			items_.add(item);
			
			cursor_.moveToNext();	
		}
		
		stopManagingCursor(cursor_);
		
		return items_;
	}
	
	/**
	 * Wraps items in a new adapter, binds it to the list with the given id and routes each tap to
	 * onListItemClick with the row position.
	 */
	protected void startListView(int listViewId, int rowTypeLayout) {
		customAdapter = new CustomListViewAdapter(this, rowTypeLayout, items);
		
		listView = (ListView) findViewById(listViewId);
		listView.setAdapter(customAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
				onListItemClick(position);
			}
		});
		
	}
	
	/**
	 * Adapter that inflates the row layout only when there is no view to reuse and hands each
	 * row's view and Item to makeListItemChanges.
	 */
	protected class CustomListViewAdapter extends ArrayAdapter<Item> {
		
		private ArrayList<Item> items;
		private int layoutResourceId;
		
		public CustomListViewAdapter(Context context, int layoutResourceId, ArrayList<Item> objects) {
	        super(context, layoutResourceId, objects);
	        this.items = objects;
	        this.layoutResourceId = layoutResourceId;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View view = convertView;

	        if (view == null) {
	        	LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(this.layoutResourceId, null);
	        }

	        // Reads from the same list the adapter was built with, so the position matches the
	        // ListView's row order.
	        Item item = items.get(position);

	        // A null entry leaves the view as inflated or as it was reused, without calling the
	        // subclass.
	        if (item != null) {

	        	makeListItemChanges(view, item, position);
	        }

	        return view;
	    }
	}
	
	/**
	 * Fills the title bar from the extras; the function name is used only when a Function ID extra
	 * exists. For example function "F" and automaker "A" give "F - A", while no function gives
	 * just "A". The separator and engine name are shown only when Engine Flag is true.
	 */
	protected void loadHeader() {
		String functionName;
		
		if (extras.containsKey("Function ID")) {
			functionName = extras.getString("Function Name");
		} else {
			functionName = "";
		}
				
		TextView automaker = (TextView) this.findViewById(R.id.txt_title_automaker);
		String text = String.format("%s%s", !functionName.isEmpty() ? functionName + " - " : "", extras.getString("Automaker Name"));
		automaker.setText(text);
		automaker.setVisibility(View.VISIBLE);
		
		TextView vehicle = (TextView) this.findViewById(R.id.txt_title_vehicle);
		vehicle.setText(extras.getString("Vehicle Name"));
		vehicle.setVisibility(View.VISIBLE);

		
		if(extras.getBoolean("Engine Flag")) {
			TextView separator = (TextView) this.findViewById(R.id.txt_separator);
			separator.setVisibility(View.VISIBLE);

			TextView engine = (TextView) this.findViewById(R.id.txt_title_engine);
			engine.setText(extras.getString("Engine Name"));
			engine.setVisibility(View.VISIBLE);
		}
		
		ImageView systemTypeImg = (ImageView) this.findViewById(R.id.img_title_right); 
		systemTypeImg.setImageBitmap(Utils.getBitmapFromAssets(this, extras.getString("System Type Image Path")));
		systemTypeImg.setVisibility(View.VISIBLE);
		
		TextView system = (TextView) this.findViewById(R.id.txt_subtitle);
		system.setText(extras.getString("System Name"));
		system.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Subclasses fill a row's views from its Item; called for every row the adapter draws.
	 */
	protected abstract void makeListItemChanges(View v, Item item, final int position);
	
	/**
	 * Default tap behaviour; subclasses may override it to do more before or instead of moving on.
	 */
	protected void onListItemClick(int position) {
		startNextActivity(position);
	}
	
	protected abstract void startNextActivity(int position);
	
	@SuppressLint("InflateParams")
	@Override
	protected void showPopUpAbout(){
		// Builds the About dialog showing app version, serial number and the enabled platform and
		// version.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.about));
		
		View content = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);
		
		// Stays "-" when the package lookup throws, since the exception is ignored.
		String versionName = "-";
		
		TextView versionTxt = (TextView)content.findViewById(R.id.txt_version);
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		versionTxt.setText(versionName);
				
		TextView serialNumberTxt = (TextView)content.findViewById(R.id.txt_serial_number);
		serialNumberTxt.setText(sharedPreferences.getString("Serial Number", this.getResources().getString(R.string.unavailable_information)));
		
		// The Platform preference, default "0", is turned into a platform name through the
		// database.
		String platform = getPlatform(sharedPreferences.getString("Platform", "0"));
		
		TextView enabledVersionTxt = (TextView)content.findViewById(R.id.txt_enabled_version);
		String aVersionEnabled;
		
		// When the stored and passed versions match the passed one is shown; either branch shows
		// the same text as the stored Version preference.
		if (sharedPreferences.getString("Version", "0").equals(extras.getString("Version"))) {
			aVersionEnabled = extras.getString("Version");
		} else {
			aVersionEnabled = sharedPreferences.getString("Version", "0");
		}
		
		enabledVersionTxt.setText(platform + " " + aVersionEnabled);
		
		// Set up the buttons
		builder.setView(content)
			.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {}});
		
		alertAbout = builder.create();
		alertAbout.show();
	}
	
	/**
	 * Returns PLANOME of the PLATAFORMA row whose PLAID equals platform, or null when no row
	 * matches.
	 */
	protected String getPlatform(String platform) {
		String auxReturn = null;

		Cursor cursor1 = searchDataBase(db, "PLATAFORMA", new String[] { "PLANOME"  }, new String[] { "PLAID" }, new String[] { platform }, null);
		cursor1.moveToFirst();
		if (cursor1.getCount() > 0) {
			auxReturn = cursor1.getString(0);
		}
		
		if (cursor1 != null) {
			cursor1.close(); 
		}
		
    	return auxReturn;
	}
	
	/**
	 * True when the DiagnosticSingleton already holds a report.
	 */
	protected boolean existReport() {
		return getReportAvaiable() != null;
	}
	
	protected Relatorio getReportAvaiable() {
		return DiagnosticSingleton.getInstance().getRelatorio();
	}
	
	/**
	 * Builds a draft report from the header extras and stored settings and opens the report screen
	 * with it; the result comes back in onActivityResult.
	 */
	protected void selectReport() {
		Relatorio relatorio = new Relatorio();
		
		relatorio.setMonNome(extras.getString("Automaker Name"));
		relatorio.setVeiNome(extras.getString("Vehicle Name"));
		// The engine name is stored only when Engine Flag is true, otherwise an empty string.
		relatorio.setMotNome(extras.getBoolean("Engine Flag") ? extras.getString("Engine Name") : "");
		relatorio.setTipoNome(extras.getString("System Type Name"));
		relatorio.setSisNome(extras.getString("System Name"));
		
		// Long.parseLong throws NumberFormatException when either ID extra is missing or not a
		// whole number, which stops the report screen from opening.
		relatorio.setSisId(Long.parseLong(extras.getString("System ID")));
		relatorio.setSisTypeId(Long.parseLong(extras.getString("System Type ID")));

		relatorio.setPlataforma(getPlatform(sharedPreferences.getString("Platform", "0")));
		relatorio.setVersao(sharedPreferences.getString("Version", "0"));
		try {
			relatorio.setVersaoRastherAndroid(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// An app version that cannot be found is stored as an empty string.
			relatorio.setVersaoRastherAndroid("");
		}
		
		relatorio.setNumSerie(sharedPreferences.getString("Serial Number", this.getResources().getString(R.string.unavailable_information)));

		Intent intent = new Intent(this, CreateOrChooseReportActivity.class);
		intent.putExtra("PRE_REPORT", relatorio);
		startActivityForResult(intent, CREATE_OR_CHOOSE_REPORT_REQUEST);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a RESULT_OK answer to the report request replaces the singleton's report with
            // POS_REPORT; a cancelled screen leaves the current report as it was.
            switch(requestCode) {
            	case CREATE_OR_CHOOSE_REPORT_REQUEST: {
            		if (resultCode == RESULT_OK) {
            			DiagnosticSingleton.getInstance().setRelatorio((Relatorio)data.getSerializableExtra("POS_REPORT"));
            		} 
            		break;
            	}
            }
    }
}
