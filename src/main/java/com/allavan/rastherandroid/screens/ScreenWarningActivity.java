/*
 * Shows one or two warning texts, looked up from 16-bit indexes in the received hex bytes, with OK
 * and cancel buttons. onScreenCreate first sets the state to SCREEN_NONE. OK sets nextState to
 * SCREEN_END ("01"), cancel goes through onBackPressed, and both mark clicked.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenWarningActivity extends ScreenDefaultActivity {

	protected TextView txtTitle;
	protected TextView txtContent;
	private Button cancelBtn;
	private Button okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		txtContent = (TextView) findViewById(R.id.text_center);
		cancelBtn = (Button) findViewById(R.id.button4);
		okBtn = (Button) findViewById(R.id.button3);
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
				nextState = SCREEN_END;
			}
		});
		setLabel("");
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {

		setNextState(SCREEN_NONE);

		if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")){

			// Ate dois alertas, cada um referente a um indice
			String auxString;
			String aux2;

			// Bytes 1-2 and 3-4 are each little-endian indexes (high byte times 256 plus low); the
			// block is skipped only when bytes 1 and 2 are both "FF".
			auxString = getStringDB("INFO", Integer.toString(256*Integer.parseInt(receivedMessage.get(2),16)+Integer.parseInt(receivedMessage.get(1),16)), "LONG");
			aux2 = getStringDB("INFO", Integer.toString(256*Integer.parseInt(receivedMessage.get(4),16)+Integer.parseInt(receivedMessage.get(3),16)), "LONG");

			// The second text is appended on its own line only when its lookup is non-null and
			// non-empty.
			if(aux2!= null && !aux2.equalsIgnoreCase("")) {
				auxString += "\n" + aux2;
			}

			// Each "/" in the combined text becomes a line break, so "A/B" shows as two lines.
			String warning = auxString.replace("/", "\n");
			txtContent.setVisibility(View.VISIBLE);
			txtContent.setText(warning);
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

	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_warning;
		SCREEN_CANCEL = "00";
		SCREEN_END    = "01";
		SCREEN_NONE	  = "FF";
	}
}
