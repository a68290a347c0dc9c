/*
 * Reads the module XML section that matches the "cameFrom" extra (Adjustment, Actuator or Program)
 * and resolves each entry's "Msg" index to a long text from MENU_TAB in the chosen language. It
 * then shows the first entry's "Man" text in an info panel in place of the list. Loading runs in
 * doInBackground of an AsyncTask, and onPostExecute on the UI thread shows either that text or an
 * error popup. The inherited fields extras, db, items, infoLayout and listView carry data between
 * these steps. NextScreen opens ItemsActivity with the same context, and PreviousScreen goes back.
 */
package com.allavan.rastherandroid.functions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class InfoMenuActivity extends RastherListActivity
{
	private TextView infoText;
	private String cameFrom;
	/**
	 * Language position from preferences, default 0; any value other than the Spanish or English
	 * constant selects the Portuguese column.
	 */
	private int language;
	
	public static final String ITEM_MAN = "Man";
	public static final String ITEM_MSG = "Msg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		language = sharedPreferences.getInt("Language Position", 0);
		cameFrom = this.getIntent().getStringExtra("cameFrom");
		// Only these three origins change the label and title; any other origin keeps the
		// defaults.
		if ( cameFrom.equals("Ajustes") )
		{
			setLabel(getResources().getString(R.string.title_activity_ajustes));
			setTitle(getResources().getString(R.string.title_activity_ajustes));
		}
		else if ( cameFrom.equals("Atuadores") )
		{
			setLabel(getResources().getString(R.string.title_activity_atuadores));
			setTitle(getResources().getString(R.string.title_activity_atuadores));
		}
		else if ( cameFrom.equals("Programacoes") )
		{
			setLabel(getResources().getString(R.string.title_activity_programacoes));
			setTitle(getResources().getString(R.string.title_activity_programacoes));
		}
		// fillData does XML parsing and database queries, so it runs off the UI thread.
		new ReadXml().execute(this);
	}
	
	private class ReadXml extends AsyncTask<Context, String, String>
	{
		@Override
		protected String doInBackground(Context... params)
		{
			try
			{
				// The items are assigned on the background thread and read in onPostExecute, which
				// runs after doInBackground returns.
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
			
			catch(NullPointerException e)
			{
				return "error";
			}
			// The result is "success" only when fillData completed; otherwise the error popup
			// is shown.
			return "success";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if ( result.equals("success") )
			{
				// Only the first item's "Man" is used. No item or a null value shows the fixed
				// "Não possui" text instead.
				if(!items.isEmpty() && items.get(0).getString(ITEM_MAN)!=null)
				{
					createInfoScreen(items.get(0).getString(ITEM_MAN));
				}
				else
				{
					createInfoScreen("Não possui");
				}
			}
			else
			{
				// A null listener is passed, so the popup button carries no extra action.
				alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.error_popup_msg), InfoMenuActivity.this, null);
				alertDialog.show();
			}
		}
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true with nothing inflated leaves the options menu empty.
		return true;
	}
	
	private ArrayList<Item> fillData() throws Resources.NotFoundException, XmlPullParserException, IOException
	{
		ArrayList<Item> xmlData = new ArrayList<Item>();
		// An unmatched origin leaves xmlData empty, which yields no items and the fixed fallback
		// text.
		if ( cameFrom.equals("Ajustes") )
		{
			xmlData = XmlReader.getXmlAdjustment(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this, "Adjustment");
		}
		else if ( cameFrom.equals("Atuadores") )
		{
			xmlData = XmlReader.getXmlAdjustment(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this, "Actuator");
		}
		else if ( cameFrom.equals("Programacoes") )
		{
			xmlData = XmlReader.getXmlAdjustment(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this, "Program");
		}
		
		ArrayList<Item> items = new ArrayList<Item>();		
		Cursor cursorXmlData;
		String msgText;
		Item item;
		Logger.d("LIST_SCR", String.valueOf(xmlData.size()));
		for(Integer i = 0; i < xmlData.size(); i++)
		{
			if(language==SettingsActivity.IDIOMA_POS_ESPANHOL)
			{
				// MENU_IDX is matched against the entry's "Msg" value, and only the long-text
				// column for the language is fetched.
				cursorXmlData = searchDataBase(db, "MENU_TAB", new String[]{"MENU_ES_LONG"}, new String[]{"MENU_IDX"}, new String[]{xmlData.get(i).getString("Msg")}, null);
			}
			else if(language==SettingsActivity.IDIOMA_POS_INGLES)
			{	
				cursorXmlData = searchDataBase(db, "MENU_TAB", new String[]{"MENU_EN_LONG"}, new String[]{"MENU_IDX"}, new String[]{xmlData.get(i).getString("Msg")}, null);
			}
			else
			{
				cursorXmlData = searchDataBase(db, "MENU_TAB", new String[]{"MENU_PT_LONG"}, new String[]{"MENU_IDX"}, new String[]{xmlData.get(i).getString("Msg")}, null);
			}
			// The cursor is handed to the activity to manage and is not closed here.
			startManagingCursor(cursorXmlData);
			cursorXmlData.moveToFirst();
			
			// Column 0 of the first row holds the text; with no row the not_found string is used.
			if ( cursorXmlData.getCount() > 0 )
			{
				msgText = cursorXmlData.getString(0);
			}
			else
			{
				msgText = getResources().getString(R.string.not_found);
			}
			Logger.d("OGURA", "diagnostico: " + msgText + " value: " + xmlData.get(i).getString("Man"));
			item = new Item();
			item.addString(ITEM_MAN, xmlData.get(i).getString("Man"));
			item.addString(ITEM_MSG, msgText);
			
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Empty because the list is hidden by createInfoScreen, so no row can be chosen.
	 */
	@Override
	protected void startNextActivity(int position)
	{
		
	}

	@Override
	protected void makeListItemChanges(View view, Item item, int position)
	{
		
	}
	
	/**
	 * Puts "cameFrom" explicitly and then all extras, and does not finish, so Back returns here.
	 */
	public void NextScreen(View view)
	{
		Intent intent = new Intent(this, ItemsActivity.class);
		intent.putExtra("cameFrom", cameFrom);
		intent.putExtras(extras);
		this.startActivity(intent);
	}
	
	public void PreviousScreen(View view)
	{
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed()
	{
		Logger.d("dialog","onBackPressed");		
		super.onBackPressed();		
	}
	
	protected void createInfoScreen(String text)
	{
		// The info panel replaces the list; GONE also frees the list's space.
		infoLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		
		final TextView infoTxt = ((TextView)findViewById(R.id.textViewInfo));
		infoTxt.setText(text);
	}
}
