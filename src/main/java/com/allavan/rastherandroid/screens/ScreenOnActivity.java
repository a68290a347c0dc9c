/*
 * Shows a text screen with only a cancel button. onCreate wires the button to go back, and
 * onScreenCreate looks up the message id in bytes 1 and 2 and shows its text in the centre view.
 * The cancel and end codes are both "00", and the reply stays "FF" while the screen waits.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenOnActivity extends ScreenDefaultActivity {

	private Button cancelBtn;
	
	protected TextView txtTitle;
	protected TextView txtContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		txtContent = (TextView) findViewById(R.id.text_center);
		cancelBtn = (Button) findViewById(R.id.button4);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}
		});
		setLabel("");
	}

	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_on;
		SCREEN_CANCEL = "00";
		SCREEN_END = "00";
		SCREEN_NONE = "FF";
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		setNextState(SCREEN_NONE);
		
		// Skipped only when both bytes are FF; otherwise byte 1 (low) and byte 2 (high) form the
		// id.
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {		
			/** Complex message (MSGTITLE) - Message related to the PDU */
			int message = Integer.parseInt(receivedMessage.get(2), 16) * 256 + Integer.parseInt(receivedMessage.get(1), 16);
			String value = getStringDB("INFO", Integer.toString(message), "LONG");
			// A null or empty text leaves the centre view as laid out.
			if (value != null && !value.equalsIgnoreCase("")) {
				txtContent.setText(value);
			}
		}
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
