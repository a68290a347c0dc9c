/*
 * Lets the user pick one option from a spinner and replies with its number. onScreenCreate shows
 * the title, fills the spinner with option texts whose ids come from the message, and preselects
 * the position it names. The OK button then sets nextState to "FE" followed by the chosen option
 * number, while cancel goes back.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenOptionActivity extends ScreenDefaultActivity {
	
	private Spinner spinner;
	private Button cancelBtn, okBtn;
	
	protected TextView txtTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		cancelBtn = (Button) findViewById(R.id.button4);
		okBtn = (Button) findViewById(R.id.button3);
		spinner = (Spinner) findViewById(R.id.spinner1);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				// Option numbers are 1-based, two-digit uppercase hex, so spinner position 10
				// gives "FE 0B".
				String aux = Integer.toHexString(spinner.getSelectedItemPosition() + 1);
				if (aux.length() == 1) aux = "0" + aux;
				nextState = SCREEN_END + " " + aux.toUpperCase();
			}
		});
		setLabel("");
	}

	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_option;
		SCREEN_CANCEL = "00";
		SCREEN_END = "FE";
		SCREEN_NONE = "FF";
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {		
			/** Complex message (MSGTITLE) - Message related to the PDU */
			int message = Integer.parseInt(receivedMessage.get(2), 16) * 256 + Integer.parseInt(receivedMessage.get(1), 16);		
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}//Titolo
		setNextState(SCREEN_NONE);
		
		ArrayList<String> array_spinner = new ArrayList<String>();
		
		// Byte 5 is the option count. Each option id takes two bytes from byte 6 on, low byte
		// first, so option 1 reads bytes 8 and 9.
		for (int i = 0; i < Integer.parseInt(receivedMessage.get(5), 16); i++) {
			// Option text id, low byte first
			int message = Integer.parseInt(receivedMessage.get(i * 2 + 7), 16) * 256 + Integer.parseInt(receivedMessage.get(i * 2 + 6), 16);
			// An option whose text is null is not added, and later options then sit one spinner
			// position earlier.
			if (getStringDB("INFO", Integer.toString(message), "LONG") != null)
			array_spinner.add(getStringDB("INFO", Integer.toString(message), "LONG"));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, array_spinner);
		spinner.setAdapter(adapter);
		// Byte 4 is the 1-based starting option, so "01" selects the first entry.
		spinner.setSelection(Integer.parseInt(receivedMessage.get(4), 16) - 1);
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
		
	}

	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		
	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
		
	}
}
