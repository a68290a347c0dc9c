/*
 * Lists the items of the module XML section chosen by the "cameFrom" extra, each labelled with its
 * MENU_TAB text in the selected language. When a "Function ID" extra is present, only entries
 * whose message index appears in "ALL Function ID" are kept, and onResume asks the Bluetooth
 * service for a battery reading. fillData runs in the readXml AsyncTask; on success the list is
 * started, otherwise an error popup finishes the activity. Choosing a row adds an action code and
 * a hex position to the extras. The next screen is InfoActivity when the row has "Man" text,
 * otherwise ScreenFirstActivity.
 */
package com.allavan.rastherandroid.functions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.screens.ScreenFirstActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ItemsActivity extends RastherListActivity
{
    private String cameFrom;
    /**
     * Action code "00" for actuators, "01" for adjustments, "02" for programming, sent as "Screen
     * Chosen Action"; it stays null for other origins.
     */
    private String chosenAction;
    private int language;
    private readXml readXmlTask;

    /******************************************************************************************/

	//--- Bluetooth communication management ---//
	private final Handler handler = new Handler()
	{
		private ArrayList<String> data;

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				//data read from the device
				case BluetoothService.MESSAGE_READ:
					data = bluetoothService.cmd.getDataOrNull((ArrayList) msg.obj);
					// Only the first element of the parsed data identifies a battery response; its
					// four-digit value goes to verifyBattery.
					if (bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0)) )
					{
						verifyBattery(bluetoothService.cmd.get4DigitInt(data));
					}
					break;
				default:
					break;
			}
		}
	};

    /******************************************************************************************/

	//--- Override ---//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		cameFrom = this.getIntent().getStringExtra("cameFrom");
		if ( cameFrom.equals("Atuadores") )
		{
			setLabel(getResources().getString(R.string.title_activity_atuadores));
	    	setTitle(getResources().getString(R.string.title_activity_atuadores));
	    	chosenAction = "00";
		}
		else if ( cameFrom.equals("Ajustes") )
		{
			setLabel(getResources().getString(R.string.title_activity_ajustes));
	    	setTitle(getResources().getString(R.string.title_activity_ajustes));
	    	chosenAction = "01";
		}
		else if ( cameFrom.equals("Programacoes"))
		{
			setLabel(getResources().getString(R.string.title_activity_programacoes));
	    	setTitle(getResources().getString(R.string.title_activity_programacoes));
	    	chosenAction = "02";
		}
		
		//gets the position of the selected language
        language = sharedPreferences.getInt("Language Position", 0);

		readXmlExecute();
	}//onCreate()


    @Override
    protected void onResume()
    {
        super.onResume();

		//set the Message handler and read the battery when a function was chosen
		if ( extras.containsKey("Function ID") )
		{
			// The handler is set before sending resumes and the battery read is issued, so the
			// reply reaches this handler.
			bluetoothService.setHandler(handler);
			bluetoothService.resumeSending();
			bluetoothService.mpuReadBattery();
		}
    }//onResume()

	@Override
	public void onBackPressed()
	{
		Logger.d("dialog","onBackPressed");		
		super.onBackPressed();
	}//onBackPressed()

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_function, menu);
        this.menu = menu;		
		return true;
	}//onCreateOptionsMenu()
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
	    return super.onOptionsItemSelected(item);
	}//onOptionsItemSelected()
	
	@Override
	protected void startNextActivity(int position)
	{
		// Position becomes two uppercase hex digits: 10 gives "a", then "0a", then "0A"; 255 gives
		// "FF"; 256 and above give three digits.
		String posString = Integer.toHexString(position);
		if(posString.length() == 1)
		{
		    posString = '0' + posString;
		}
		posString = posString.toUpperCase();
		Bundle extras = this.getIntent().getExtras();
		extras.putString("Screen Chosen Action", chosenAction);
		extras.putString("Screen Item Position", posString);
		
		// A non-empty "Man" text routes to InfoActivity with that text; null or empty goes
		// straight to ScreenFirstActivity.
		String auxMan = items.get(position).getString("Man");
		Intent intent;
		if ( auxMan != null && !auxMan.isEmpty() )
		{
			intent = new Intent(this, InfoActivity.class);
			extras.putString("Man", auxMan);
		}
		else
		{
			intent = new Intent(this, ScreenFirstActivity.class);
		}
		intent.putExtras(extras);
		
		// This activity is not finished, so Back returns to the list.
		startActivity(intent);
	}//startNextActivity()
	
	@Override
	protected void makeListItemChanges(View view, Item item, int position)
	{
		TextView msgTextView = (TextView)view.findViewById(R.id.txt_item);
		msgTextView.setText(item.getString("Msg"));
	}//makeListItemChanges()
	
	/******************************************************************************************/
	
    private ArrayList<Item> fillData() throws Resources.NotFoundException, XmlPullParserException, IOException
    {
    	ArrayList<Item> xmlData = new ArrayList<Item>();
    	if ( cameFrom.equals("Ajustes") )
    	{
    		// The XML section name follows the origin; an unmatched origin leaves xmlData empty
    		// and the list empty.
    		xmlData = XmlReader.getXmlAdjustmentItems(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this, "Adjustment");
    	}
    	else if ( cameFrom.equals("Atuadores") )
    	{
    		xmlData = XmlReader.getXmlAdjustmentItems(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this, "Actuator");
    	}
    	else if ( cameFrom.equals("Programacoes") )
    	{
    		xmlData = XmlReader.getXmlAdjustmentItems(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this, "Program");
    	}
    	
    	ArrayList<Item> items = new ArrayList<Item>();
    	Cursor cursorXmlData;
    	String msgText;
    	Item item;
    	String xmlMessage;
		for(Integer i = 0; i < xmlData.size(); i++)
		{
			xmlMessage = xmlData.get(i).getString("Msg");

			if ( extras.containsKey("Function ID") )
			{
				cursorXmlData = loadMessageFiltedByFunctions(xmlMessage);
			}
			else
			{
				cursorXmlData = loadMessages(xmlMessage);
			}

			// A null cursor means the message was filtered out, so that entry gets no row.
			if(cursorXmlData != null)
			{
				cursorXmlData.moveToFirst();
				if ( cursorXmlData.getCount() > 0 )
				{
					msgText = cursorXmlData.getString(0);
				}
				else
				{
					// Fallback label when MENU_TAB has no row for the index.
					msgText = "MENU";
				}
				// Closed right after reading, since the cursor is not managed by the activity
				// here.
				cursorXmlData.close();
				Logger.d("xml", "diagnostico: " + msgText + " value: " + xmlData.get(i).getString("Man"));
				item = new Item();
				item.addString("Man", xmlData.get(i).getString("Man"));
				item.addString("Msg", msgText);
				items.add(item);
			}
		}
		return items;
    }//fillData()
    
    /******************************************************************************************/
	
	public Cursor loadMessages(String value)
	{
		// For example, the English position selects MENU_EN_LONG; every other value except Spanish
		// selects MENU_PT_LONG.
		return ( language == SettingsActivity.IDIOMA_POS_ESPANHOL ? searchDataBase(db, "MENU_TAB", new String[]{"MENU_ES_LONG"}, new String[]{"MENU_IDX"}, new String[]{value}, null) :
			language == SettingsActivity.IDIOMA_POS_INGLES ? searchDataBase(db, "MENU_TAB", new String[]{"MENU_EN_LONG"}, new String[]{"MENU_IDX"}, new String[]{value}, null) :
			searchDataBase(db, "MENU_TAB", new String[]{"MENU_PT_LONG"}, new String[]{"MENU_IDX"}, new String[]{value}, null) );
	}//loadMessages()

	public Cursor loadMessageFiltedByFunctions(String value)
	{
		// If this array is absent, Arrays.asList receives null and throws NullPointerException,
		// which readXml reports as an error.
		String[] functionIDs = extras.getStringArray("ALL Function ID");

		List<String> functions = Arrays.asList(functionIDs);
		Cursor cursor;
		if ( functions.indexOf(value) < 0 )
		{
			cursor = null;
		}
		else
		{
			// The preference is read again here with default 1 and handed to db.getOnlyMessage
			// together with the message index.
			int language = sharedPreferences.getInt("Language Position", 1);
			cursor =  db.getOnlyMessage(language, value);
		}

		return cursor;
	}//loadMessageFiltedByFunctions

	private void handleError()
	{
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Pressing the popup button closes the screen.
				finalizeActivity();
			}
		};

		alertDialog = Utils.showErrorPopUp(
				getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.error_popup_msg),
				this,
				onClickListener);
		alertDialog.show();
	}//handleError()

	private void finalizeActivity()
	{
		// Dialogs are dismissed before finish, and then the slide-right exit animation is applied.
		dismissAlertDialog();
		dismissDialog();

		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}//finalizeActivity()

	/**********************************************************************************************/

	//ASYNC TASKS

	private void readXmlExecute()
	{
		readXmlTask = new readXml();
		readXmlTask.execute(this);
	}

	private class readXml extends AsyncTask<Context, String, String>
	{
		@Override
		protected String doInBackground(Context... params)
		{
			try
			{
				items = fillData();
			}
			catch (Resources.NotFoundException e)
			{
				e.printStackTrace();
				return "error";
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
				return "error";
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return "error";
			}
            catch (NullPointerException e)
            {
                return "error";
            }
			// The result is "success" only when fillData completed, so the list is started with
			// the loaded items.
			return "success";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if ( result.equals("success") )
			{
				// The list is built only after a successful load, using the row layout without an
				// image.
				startListView(R.id.listview, R.layout.row_list_no_image);
			}
			else
			{
				handleError();
			}
		}
	}
}
