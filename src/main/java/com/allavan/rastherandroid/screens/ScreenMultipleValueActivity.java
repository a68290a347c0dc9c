/*
 * Shows a list of measured values, one row per item named in the incoming screen message, and
 * fills in their readings as later messages arrive. onScreenCreate reads the item indexes from the
 * message and looks up each item's message, type, unit and decimal point in the module XML. It
 * then builds the rows with itemConstructor. onScreenSend decodes a length-prefixed block of
 * readings in the same row order and writes each one into its row with setMeasure. Row text sizes
 * scale with itemHeight, which getUsableScreenHeight works out after layout so that eight rows
 * fill the space below the header.
 */
package com.allavan.rastherandroid.screens;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScreenMultipleValueActivity extends ScreenDefaultActivity {
	
	private Button cancelBtn, okBtn;
	protected TextView txtTitle;
	
	/**
	 * Number of rows built in onScreenCreate; onScreenSend reads exactly this many readings, so
	 * both must follow the same message layout.
	 */
	private int total;
	
	// Item Fields
	public static final String ITEM_NAME = "Name";				// Item name
	public static final String ITEM_MEASURE = "Measure";		// Item measured value
	public static final String ITEM_MSGVALUE = "Message value"; // Message containing measured value
	public static final String ITEM_MSG = "Message";			// Contains the message or not
	public static final String ITEM_TYPE = "Typename";			// Item type name
	public static final String ITEM_UNIT = "Unit";				// Measured value unit
	/**
	 * Uses the same key as ITEM_MAN, so both constants name one entry of an item.
	 */
	public static final String ITEM_CHECKED = "Man";			// Item checked for AQUAgraph 
	public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
	public static final String ITEM_MIN = "Min";				// Item min value
	public static final String ITEM_MAX = "Max";				// Item max value
	public static final String ITEM_INDEX = "Index";			// Item index
	public static final String ITEM_MAN = "Man";				// Item on Graph
	public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";
	public static final String ITEM_DP = "Decimal Point";		// Item decimal points
	public static final String ITEM_DIG_LAST = "Digital Last Value"; // Digital last value
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		cancelBtn = (Button) findViewById(R.id.button4);
		okBtn = (Button) findViewById(R.id.button3);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the action as a user click for the base class before going back.
				clicked = true;
				onBackPressed();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				// OK only records the reply code "FE" in nextState; it does not close the screen
				// here.
				nextState = SCREEN_END;
			}
		});
		
		setLabel("");
		// Only schedules the measuring, so itemHeight stays 0 until the posted task runs.
		getUsableScreenHeight();
		items = new ArrayList<RastherListActivity.Item>();
		startListView(R.id.listView, R.layout.row_screen_multiple_value);
	}
	
	/**
	 * Pixel sizes set by the task posted in getUsableScreenHeight; all three are 0 before it runs.
	 */
	private int usableScreenHeight, displayWidth, itemHeight;
	
	protected void getUsableScreenHeight() {
		LinearLayout linear = (LinearLayout) findViewById(R.id.linear_parent);
		
		// Posting to the view's queue delays the measuring until layout is done, when the header
		// views report real heights instead of 0.
		linear.post(new Runnable() {
			@Override
			public void run() { 
				Rect r = new Rect();
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(r);
	
				// Calculate the status bar height
				int statusBarHeight = 0;
				View v = window.findViewById(Window.ID_ANDROID_CONTENT);
				Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				// Display height minus the content view's bottom plus the visible frame's top;
				// e.g. 1920 - 1920 + 72 gives 72 when the content reaches the bottom of the
				// display.
				statusBarHeight += (d.getHeight() - v.getBottom() + r.top);

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenHeight = metrics.heightPixels;
				int screenWidth = metrics.widthPixels;
				
				// Calculate the title height
				int titleHeight = 0;
				RelativeLayout labelRelative = (RelativeLayout) findViewById(R.id.relative_label);
				RelativeLayout headerRelative = (RelativeLayout) findViewById(R.id.relative_header);
				// A margin of 7 dp (3.5 dp on each side) converted to pixels, e.g. 14 px at
				// density 2.
				int margin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 3.5f * 2, getResources().getDisplayMetrics());
				// The label bar adds to the title height only while it is visible.
				if (labelRelative.getVisibility() == View.VISIBLE) {
					titleHeight += (headerRelative.getHeight() + labelRelative.getHeight() + margin);
				}
				else {
					titleHeight += (headerRelative.getHeight() + margin);
				}
				// E.g. a 1920 px screen with a 72 px status bar and a 200 px title leaves 1648 px,
				// which gives rows of 206 px.
				usableScreenHeight = screenHeight - statusBarHeight - titleHeight;
				displayWidth = screenWidth;
				// Eight rows fit on one screen
				itemHeight = (usableScreenHeight / 8);
			}
		});
	}

	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_multiple_value;
		SCREEN_CANCEL = "00";
		SCREEN_END = "FE";
		SCREEN_NONE = "FF";
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// The reply stays "FF" until OK is pressed.
		setNextState(SCREEN_NONE);
		
		ArrayList<RastherListActivity.Item> xmlData = new ArrayList<RastherListActivity.Item>();
		try {
			// Parse errors are only logged; xmlData then stays empty and no rows are built.
			XmlPullParser xmlFile = Utils.getXmlParserFromModule(this, extras.getString("Module XML"));		
			xmlData = XmlReader.getXmlDataValue(xmlFile, this);		
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The title id is little-endian, byte 1 low and byte 2 high; "34","12" gives 0x1234 =
		// 4660. It is skipped only when both bytes are FF, meaning no title.
		if (!(receivedMessage.get(1).equals("FF") && receivedMessage.get(2).equals("FF"))) {		
			/** Complex message (MSGTITLE) - Message related to the PDU */
			int message = Integer.parseInt(receivedMessage.get(2), 16) * 256 + Integer.parseInt(receivedMessage.get(1), 16);		
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}
	
		// Byte 5 is the item count; with no XML data it is ignored and no rows are built, so
		// onScreenSend's row loop also does nothing.
		total = xmlData.isEmpty() ? 0 : Integer.parseInt(receivedMessage.get(5), 16);
		for (int i = 0; i < total; i++) {
			// Each item takes three bytes from byte 6 on, and only the first of them is read: item
			// 0 at byte 6, item 1 at byte 9. That byte indexes xmlData and also becomes the row's
			// name as a decimal string, so "0A" gives index and name 10.
			int aux = Integer.parseInt(receivedMessage.get(i * 3 + 6), 16);
			// Arguments follow itemConstructor's order; the measure starts empty and the last four
			// fields stay empty.
			items.add(itemConstructor(
				String.valueOf(aux), 
				"", 
				getStringDB("VALUE", xmlData.get(aux).getString("Message"), "LONG"), 
				xmlData.get(aux).getString("Typename"), 
				getStringDB("UNIT", xmlData.get(aux).getString("Unit"), "LONG"),
				
				//Item's other settings
				xmlData.get(aux).getString("Decimal Point"), "", "", "", ""
			));
		}
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
		
	}

	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		// Byte 0 counts the data bytes that follow; a count of 0 leaves every row unchanged.
		int auxInt = Integer.parseInt(receivedMessage.get(0), 16);
		if (auxInt > 0) {
			Integer[] auxArray = new Integer[auxInt];
			for (int i = 0; i < auxInt; i++) { 
				auxArray[i] = Integer.parseInt(receivedMessage.get(i + 1), 16);
			}
			
			// The data is a run of records, each a length byte followed by that many bytes. auxPos
			// points at the current record's length and moves on by length + 1 per row, so the
			// records must come in row order.
			int auxPos = 0;
			for (int i = 0; i < total; i++) {
				//Dynamic message
				String valueString = "";
				for (int j = 0; j < auxArray[auxPos]; j++) {
					// Each data byte becomes one char, so charAt(n) below is byte n of the record.
					valueString += (char)(int)auxArray[auxPos + j + 1];
				}
				auxPos += (auxArray[auxPos] + 1);
				
				// For Digital rows, bytes 1 and 2 of the record (low byte first) form a state
				// number whose text is looked up. The key is the number written as a double, so
				// bytes 03 00 give the key "3.0".
				if (items.get(i).getString(ITEM_TYPE).equalsIgnoreCase("Digital")) {
					//Get digital's actual displayed message
					valueString = 
							getStringDB("STATE", String.valueOf((double)(valueString.charAt(2) * 256 + valueString.charAt(1))), "LONG");
				}
				else {
					//Convert from hex to value
					double value = 
							valueString.charAt(4) * 16777216 +
							valueString.charAt(3) * 65536 +
							valueString.charAt(2) * 256 +
							valueString.charAt(1);
					
					//Divide by 10^dp to set the value
					int dpInt = Integer.parseInt(items.get(i).getString("Decimal Point"), 16);
					// Bytes 1 to 4 of the record, low byte first, form the raw value, and byte 0
					// is not used. The decimal point count is parsed as hex, so record bytes xx 39
					// 30 00 00 with dp "02" give 12345 / 100 = 123.45.
					value = value / Math.pow(10, dpInt);
					
					// Formats with a comma as the decimal mark, no grouping and exactly dp
					// fraction digits, so 123.45 prints "123,45" and dp 0 prints "12345".
					DecimalFormat decimalFormat = new DecimalFormat();
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
					otherSymbols.setDecimalSeparator(',');
					otherSymbols.setGroupingSeparator('.');
					decimalFormat.setDecimalFormatSymbols(otherSymbols);
					decimalFormat.setGroupingUsed(false);
					decimalFormat.setMaximumFractionDigits(dpInt);
					decimalFormat.setMinimumFractionDigits(dpInt);
					
					valueString = decimalFormat.format(value);
				}
				
				// Updates the row and redraws the list once per row.
				setMeasure(i, valueString);
			}
		}
	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
		
	}
	
	/**
	 * Appends a row outside the message flow and redraws. Rows added here are not counted in
	 * total, so onScreenSend does not update them.
	 */
	public void addItem(RastherListActivity.Item item) {
		items.add(item);
		customAdapter.notifyDataSetChanged();
	}
	
	public void setMeasure(int pos, String measure) {
		// Replaces the measure text of the row at pos, counted from 0 in items.
		items.get(pos).addString(ITEM_MEASURE, measure);
		customAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void makeListItemChanges(View view, RastherListActivity.Item item, int position) {
		// An empty name shows only the message text at default sizes; rows built in onScreenCreate
		// always carry a name.
		if (item.getString(ITEM_NAME).equalsIgnoreCase("")) {
			RelativeLayout relativeMeasures = (RelativeLayout) view.findViewById(R.id.relative_measures);
			relativeMeasures.setVisibility(View.VISIBLE);
			relativeMeasures.setMinimumHeight(itemHeight);
			
			TextView txtTitle = (TextView) view.findViewById(R.id.txt_title_m);
			txtTitle.setText(item.getString(ITEM_MSGVALUE));
		}
		else {
			// Text sizes are fractions of the row height in pixels, e.g. an itemHeight of 200
			// gives 66 px title and unit text and 100 px measure text.
			float textSize = ((float)itemHeight * 0.33f);
			float nameSize = ((float)itemHeight * 0.5f);
			float unitSize = ((float)itemHeight * 0.33f);
			
			RelativeLayout relativeMeasures = (RelativeLayout) view.findViewById(R.id.relative_measures);
			relativeMeasures.setVisibility(View.VISIBLE);
			relativeMeasures.setMinimumHeight(itemHeight);
	
			TextView txtTitle = (TextView) view.findViewById(R.id.txt_title_m);
			int maxLine = 1;
			txtTitle.setMaxLines(maxLine);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			txtTitle.setText(item.getString(ITEM_MSGVALUE));
			
			TextView txtMeasure = (TextView) view.findViewById(R.id.txt_measure_m);
			txtMeasure.setText(item.getString(ITEM_MEASURE));
			txtMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
			
			// With an empty unit, the unit view is left unchanged.
			if (!item.getString(ITEM_UNIT).equalsIgnoreCase("")) {
				TextView unitTxt = (TextView) view.findViewById(R.id.txt_unit_m);
				unitTxt.setText(item.getString(ITEM_UNIT));
				unitTxt.setMaxLines(1);
				unitTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
			}
		}
	}
	
	/**
	 * Needs at least ten arguments, in the order name, measure, message value, type, unit, decimal
	 * point, checked, graph flag, min, max; null entries become empty strings. The original
	 * measure always starts empty and the "Man" flag starts false.
	 */
	protected RastherListActivity.Item itemConstructor(String... array) {
		RastherListActivity.Item item = new RastherListActivity.Item();
		item.addString(ITEM_NAME, (array[0] == null) ? "" : array[0]);
		item.addString(ITEM_MEASURE, (array[1] == null) ? "" : array[1]);
		item.addString(ITEM_MSGVALUE, (array[2] == null) ? "" : array[2]);
		item.addString(ITEM_TYPE, (array[3] == null) ? "" : array[3]);
		item.addString(ITEM_UNIT, (array[4] == null) ? "" : array[4]);
		item.addString(ITEM_DP, (array[5] == null) ? "" : array[5]);
		item.addString(ITEM_CHECKED, (array[6] == null) ? "" : array[6]);
		item.addString(ITEM_ANALISIS_GRAPH, (array[7] == null) ? "" : array[7]);
		item.addString(ITEM_MIN, (array[8] == null) ? "" : array[8]);
		item.addString(ITEM_MAX, (array[9] == null) ? "" : array[9]);
		item.addString(ITEM_ORIGINAL_MEASURE, "");
		item.addBoolean(ITEM_MAN, false);
		return item;
	}
}
