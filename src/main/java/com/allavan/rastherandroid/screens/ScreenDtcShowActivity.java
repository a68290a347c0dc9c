/*
 * Lists the diagnostic trouble codes a module reports, requesting them one at a time.
 * onScreenCreate reads the count and loads up to three DTC tables: the module's own, an optional
 * global one named in preferences, and module 1511. onScreenReceive asks for the code at index,
 * and onScreenSend decodes the reply, looks the code up table by table and writes the row at that
 * same position. items holds one row per code and is padded with placeholder rows so a reply can
 * always land at its index; index advances only on a decoded reply. makeListItemChanges binds each
 * row's code, message and symptom to the list layout.
 */
package com.allavan.rastherandroid.screens;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ScreenDtcShowActivity extends ScreenDefaultActivity {

	public static final String ITEM_COND = "Cond";
	public static final String ITEM_DTC = "DTC";
	public static final String ITEM_MAN = "Man";
	public static final String ITEM_MSG = "Msg";
	public static final String ITEM_SYMPTOM_MAN = "Symptom Man";
	public static final String ITEM_SYMPTOM_NUM = "Symptom Number";
	public static final String ITEM_STATUS = "Status";
	
	/**
	 * Request prefix: it is the first state sent, and it is followed by the two-digit hex index
	 * when requesting each single code.
	 */
	private String SCREEN_ITEM = "01";
	/**
	 * "65535" is the sentinel for no global DTC table; it is both the preference default and the
	 * value checked before xmlDataGlobalModule is used.
	 */
	private String globalModule = "65535";
	/**
	 * Position of the next code to request and the row its reply fills.
	 */
	private int index;
	/**
	 * Number of codes reported in onScreenCreate; requests stop once index reaches it.
	 */
	private int total;
	private Button okBtn;
	
	protected TextView txtTitle;
	
	/**
	 * Lookup tables searched in the order module, global, OBD-II. Each starts as an empty list, so
	 * a failed load leaves a table that matches nothing.
	 */
	ArrayList<RastherListActivity.Item> xmlData;
	ArrayList<RastherListActivity.Item> xmlDataGlobalModule;
	ArrayList<RastherListActivity.Item> xmlDataOBDII;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		okBtn = (Button) findViewById(R.id.button3);

		// OK marks the screen as clicked and leaves it through the normal back path.
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}
		});
		
		setLabel("");
		getUsableScreenHeight();
		
		items = new ArrayList<RastherListActivity.Item>();
		xmlData = new ArrayList<RastherListActivity.Item>();
		xmlDataGlobalModule = new ArrayList<RastherListActivity.Item>();
		xmlDataOBDII = new ArrayList<RastherListActivity.Item>();
		startListView(R.id.listView, R.layout.row_screen_dtc_show);
	}
	
	/**
	 * Posted so it runs after the parent layout has been laid out, when the window frame and
	 * display metrics can be read.
	 */
	protected void getUsableScreenHeight() {
	    final LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
        linear.post(new Runnable() {
            public void run() {
                Rect rect = new Rect();
                //Area of the application without the Title bar
                Window win = getWindow();
                win.getDecorView().getWindowVisibleDisplayFrame(rect);

                //Screen height
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
                RelativeLayout labelRelative = (RelativeLayout) findViewById(R.id.relative_label);
                labelRelative.getVisibility();
            }
        });
	}
	
	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {		
		setNextState(SCREEN_ITEM);
		index = 0;
		// Field 1 is the code count in hex, e.g. "0C" gives 12 requests.
		total = Integer.parseInt(receivedMessage.get(1), 16);
		
		// With no codes a single message row is shown, and onScreenReceive never requests an item.
		if ( total == 0 ) {
			items.add(itemConstructor(getResources().getString(R.string.no_troubles_found), "", ""));
		} 
		// Load errors are only printed; xmlData then stays the empty list from onCreate.
		try {
			xmlData = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, extras.getString("Module XML")), this);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// The global and OBD-II loads share one try block, so a failure loading the global table
		// also skips the OBD-II load.
		try {
			globalModule = sharedPreferences.getString("Global DTC", "65535");
			if(!globalModule.equals("65535")) {
				xmlDataGlobalModule = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, globalModule), this);
			}
			xmlDataOBDII = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, "1511"), this);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
		if ( index < total ) {
			// Index goes out as two uppercase hex digits, e.g. index 10 gives "01 0A".
			String auxText = Integer.toHexString(index);
			if ( auxText.length() == 1 ) {
				auxText = "0" + auxText;
			}
			setNextState(SCREEN_ITEM + " " + auxText.toUpperCase());
		}
	}

	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		
		// Field 0 is the count of payload bytes that follow, each a hex char code.
		int auxInt = Integer.parseInt(receivedMessage.get(0), 16);
		
		if ( auxInt > 0 ) {
			if ( index < total ) {
				int i;
				String aux = "";
				for ( i = 0; i < auxInt; i++ ) {
					aux += (char)Integer.parseInt(receivedMessage.get(i + 1), 16);
				}
				
				// Payload: [?][code length][code...][symptom length][symptom...]
				int totalItem = aux.charAt(1);
				// For example, bytes 00 03 50 30 31 01 41 give code length 3 and code "P01", then
				// symptom length 1 at position 5 and symptom "A".
				String code = "";
				
				for ( i = 0; i < totalItem; i++ ) {
					code += String.valueOf(aux.charAt(i + 1 + 1));
				}
				
				int totalSymptom = aux.charAt(totalItem + 2);
				String symptom = "";
				
				for ( i = 0; i < totalSymptom; i++ ) {
					symptom += String.valueOf(aux.charAt((totalItem + 2) + i + 1));
				}
				
				String itemMsgDtc = "";
				String itemMsgCondDtc = "";
				boolean flagDtcFound = false;
				boolean flagDtcGlobalFound = false;
				
				// The first match wins; message and condition ids are resolved to long texts
				// through getStringDB.
				for ( i = 0; i < xmlData.size(); i++ ) {
					if ( xmlData.get(i).getString(ITEM_DTC).equalsIgnoreCase(code) ) {
						itemMsgDtc = getStringDB("DTC", xmlData.get(i).getString(ITEM_MSG), "LONG");
						itemMsgCondDtc = getStringDB("CONDDTC", xmlData.get(i).getString(ITEM_COND), "LONG");
						Logger.d("ScreenDtcShow", "flagDtcFound");
						flagDtcFound = true;
						break;
					}
				}

				// The global table is consulted only when one is configured and the module table
				// had no match.
				if(!globalModule.equals("65535")) {
					if(!flagDtcFound) {
						for ( i = 0; i < xmlDataGlobalModule.size(); i++ ) {
							if ( xmlDataGlobalModule.get(i).getString(ITEM_DTC).equalsIgnoreCase(code) ) {
								itemMsgDtc = getStringDB("DTC", xmlDataGlobalModule.get(i).getString(ITEM_MSG), "LONG");
								itemMsgCondDtc = getStringDB("CONDDTC", xmlDataGlobalModule.get(i).getString(ITEM_COND), "LONG");
								Logger.d("ScreenDtcShow", "flagDtcGlobalFound");
								flagDtcGlobalFound = true;
								break;
							}
						}
					}
				}
				
				// OBD-II is the last resort when neither earlier table matched.
				if(!flagDtcFound && !flagDtcGlobalFound) {
					for ( i = 0; i < xmlDataOBDII.size(); i++ ) {
						if ( xmlDataOBDII.get(i).getString(ITEM_DTC).equalsIgnoreCase(code) ) {
							itemMsgDtc = getStringDB("DTC", xmlDataOBDII.get(i).getString(ITEM_MSG), "LONG");
							itemMsgCondDtc = getStringDB("CONDDTC", xmlDataOBDII.get(i).getString(ITEM_COND), "LONG");
							Logger.d("ScreenDtcShow", "flagDtcOBDIIFound");
							break;
						}
					}
				}
								
				// An unmatched code, or one whose message resolves empty, gets the INFO 26 text.
				if ( itemMsgDtc.equalsIgnoreCase("") ) {
					itemMsgDtc = getStringDB("INFO", "26", "LONG");
				}
				
				// A non-empty condition is appended, giving "message - condition".
				if (!itemMsgCondDtc.equalsIgnoreCase("")) {
					itemMsgDtc += " - " + itemMsgCondDtc;
				}
				
				// The row at index is replaced and index advances, so the next onScreenReceive
				// asks for the following code.
				addItem(itemConstructor(code, itemMsgDtc, symptom));
				index++;
			} 
		} else {
			// An empty reply adds a placeholder while there are fewer rows than total. Index is
			// not advanced, so a later reply for the same code replaces that row through addItem.
			if(auxInt == 0){
				if (items.size() < total) {
					addDefaultItem();
				}
			}
		}
	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
	}

	/**
	 * Supplies the layout and the cancel, end and none codes the base class uses for this screen.
	 */
	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_dtc_show;
		SCREEN_CANCEL = "FE";
		SCREEN_END = "00";
		SCREEN_NONE = "FF";
	}
	
	/**
	 * Placeholder row with the INFO 8 text and no code or symptom; the list refreshes at once.
	 */
	public void addDefaultItem() {
		String auxMsg = getStringDB("INFO", "8", "LONG");
		items.add(itemConstructor("", auxMsg, ""));

		customAdapter.notifyDataSetChanged();
	}

	/**
	 * Pads items with placeholders until position index exists, then overwrites it. For example,
	 * with 1 row and index 3, three placeholders are added (sizes 2, 3, 4) before row 3 is set.
	 */
	public void addItem(RastherListActivity.Item item) {
		while ( index >= items.size() ) {
			addDefaultItem();
		}
		
		items.set(index, item);
		
		customAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void makeListItemChanges(View view, RastherListActivity.Item item, int position) {
		TextView txtTitle = (TextView) view.findViewById(R.id.row_type3_defect);
		txtTitle.setText(item.getString(ITEM_DTC));
		
		TextView txtMsg = (TextView) view.findViewById(R.id.row_type1_txt);
		txtMsg.setText(item.getString(ITEM_MSG));
		
		TextView txtSymptom = (TextView) view.findViewById(R.id.row_type2_txt);
		txtSymptom.setText(item.getString(ITEM_SYMPTOM_MAN));
		
		TextView txtMultiLinePrevent = (TextView) view.findViewById(R.id.row_type3_txt);
		txtMultiLinePrevent.setVisibility(View.GONE);
	}

	/**
	 * Builds a row keyed by ITEM_DTC, ITEM_MSG and ITEM_SYMPTOM_MAN, the keys makeListItemChanges
	 * reads back.
	 */
	private RastherListActivity.Item itemConstructor(String dtc, String msg, String symptom) {
		RastherListActivity.Item item = new RastherListActivity.Item();
		
		item.addString(ITEM_DTC, dtc);
		item.addString(ITEM_MSG, msg);
		item.addString(ITEM_SYMPTOM_MAN, symptom);
		
		return item;
	}
}
