/*
 * Shows one value from a device message either as a scaled number with its unit or as text.
 * onScreenCreate reads the module XML and looks up the item indexed by message byte 3 to fix unit,
 * decimal point and value type, then sets the title. onScreenSend decodes each later payload
 * according to that type and writes it to txtContent. Cancel sets clicked and goes back; OK sets
 * clicked and selects SCREEN_END.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ScreenValueShowActivity extends ScreenDefaultActivity {
	protected TextView txtTitle;
	protected TextView txtContent;

	private Button cancelBtn;
	private Button okBtn;

	// XML items
	public static final String ITEM_UNIT = "Unit";
	public static final String ITEM_MSG = "Message";
	public static final String ITEM_DP = "Decimal Point";
	public static final String ITEM_MSGVALUE = "Message value";
	public static final String ITEM_PRIORITY = "Priority";
	public static final String ITEM_TYPENAME = "Typename";

	private Integer itemType;
	private String MSG;
	private String unit;
	private int dp;
	/**
	 * Stays null when the item index is out of range, which makes onScreenSend ignore every
	 * payload.
	 */
	private String ValueType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// findViews
		txtTitle = (TextView) findViewById(R.id.textView1);
		txtContent = (TextView) findViewById(R.id.text_center);
		cancelBtn = (Button) findViewById(R.id.button4);
		okBtn = (Button) findViewById(R.id.button3);

		// add listeners

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_END;
			}
		});

		setLabel("");

	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// set next state to be special screen length defined
		setNextState(SCREEN_NONE);

		ArrayList<RastherListActivity.Item> xmlData = new ArrayList<RastherListActivity.Item>();

		try {
			// On a parse failure the exception is only printed and xmlData stays empty, so no type
			// is chosen.
			xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(ScreenValueShowActivity.this, extras.getString("Module XML")), ScreenValueShowActivity.this);
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Byte 3 indexes the XML items; only an index inside the list sets unit, dp and type.
		itemType = Integer.parseInt(receivedMessage.get(3), 16);
		if (itemType < xmlData.size()) {
			unit = getStringDB("UNIT", xmlData.get(itemType).getString(ITEM_UNIT), "LONG");
			dp = Integer.parseInt(xmlData.get(itemType).getString(ITEM_DP));
			MSG = getStringDB("VALUE", xmlData.get(itemType).getString(ITEM_MSG), "MED");
			ValueType = xmlData.get(itemType).getString(ITEM_TYPENAME);
		}

		// Title is skipped only when byte 1 and byte 2 are both "FF".
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {
			// Byte 2 is the high byte, so bytes "01","00" give message id 1.
			int message = (Integer.parseInt(receivedMessage.get(2), 16) * 256) + Integer.parseInt(receivedMessage.get(1), 16);

			// set Screen label
			String title = getStringDB("INFO", Integer.toString(message), "LONG");
			txtTitle.setVisibility(View.VISIBLE);

			txtTitle.setText(title);

		}
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
		// Screen without receive message
	}

	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		// Actual value
		int aux = Integer.parseInt(receivedMessage.get(0), 16);
		if (aux > 0 && aux < receivedMessage.size() && ValueType != null) {

			String valueAux = "";
			for (int i = 1; i <= aux; i++) {

				valueAux = valueAux + (char) Integer.parseInt(receivedMessage.get(i), 16);

			}
			// Analogic
			if (ValueType.equals("Analogic")) {
				double value = 0;
				// Indexes 1-4 form a little-endian number, later bytes are ignored and a shorter
				// payload stops early; 0x00, 0xE8, 0x03 give 1000, shown as "10,00" with dp 2.
				for (int i = 0; i < aux; i++) {
					if (i == 0) {
						// first byte is not part of the value
					} else if (i == 1) {

						value = value + valueAux.charAt(i);
					} else if (i == 2) {
						value = value + (valueAux.charAt(i) * 256);
					} else if (i == 3) {
						value = value + (valueAux.charAt(i) * 65536);
					} else if (i == 4) {
						value = value + (valueAux.charAt(i) * 16777216);
					} else {
						break;
					}
				}

				// Decimal point conversion
				value = value / Math.pow(10, dp);
				// Configure format to display on screen
				DecimalFormat df = new DecimalFormat();
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
				otherSymbols.setDecimalSeparator(',');
				otherSymbols.setGroupingSeparator('.');
				df.setDecimalFormatSymbols(otherSymbols);
				df.setGroupingUsed(false);
				df.setMaximumFractionDigits(dp);
				df.setMinimumFractionDigits(dp);

				String valueString = df.format(value);

				txtContent.setVisibility(View.VISIBLE);
				// The unit is appended with no separator.
				txtContent.setText(valueString + unit);
			}
			// String
			else if (ValueType.equals("String")) {
				if (valueAux.length() < 4) {
					return;
				}
				// Marker bytes 0xAA and 0x55 at positions 2 and 3 mean a state code: characters
				// 4-7 are appended to "$" and looked up in the STATE strings.
				if ((valueAux.charAt(2) == 0xaa) && (valueAux.charAt(3) == 0x55)) {
					if (valueAux.length() < 8) {
						return;
					}
					String stateName = "$";
					stateName = stateName + valueAux.charAt(4) + valueAux.charAt(5) + valueAux.charAt(6) + valueAux.charAt(7);
					valueAux = getStringDB("STATE", stateName, "LONG");
				} else {
					String toSet = "";
					// Otherwise position 1 is a text length, capped by what was received: with
					// "ABC" at positions 2-4, a length of 3 gives "ABC", and a length of 10 still
					// yields "ABC".
					int auxByte = Math.min(valueAux.charAt(1), valueAux.length() - 2);
					for (int i = 0; i < auxByte; i++) {
						toSet = toSet + valueAux.charAt(i + 2);
					}
					valueAux = toSet;
				}

				txtContent.setVisibility(View.VISIBLE);
				txtContent.setText(valueAux);
			}

		}

	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
		// Screen without receive message
	}

	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_value_show;

		// Screen Pairs
		SCREEN_CANCEL = "00";
		SCREEN_END = "01";
		SCREEN_NONE = "FF";

	}

}
