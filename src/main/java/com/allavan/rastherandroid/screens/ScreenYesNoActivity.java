/*
 * Asks a yes/no question built from two texts looked up by index in the received hex bytes.
 * onScreenCreate resets the state to SCREEN_NONE and fills the content view. Yes and no set
 * nextState to "01" and "02", cancel calls onBackPressed, and each of the three marks clicked.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenYesNoActivity extends ScreenDefaultActivity {

	protected TextView txtTitle;
	protected TextView txtContent;
	private Button cancelBtn;
	private Button yesBtn;
	private Button noBtn;
	/**
	 * Answer codes written to nextState by the yes and no buttons.
	 */
	private String SCREEN_YES = "01";
	private String SCREEN_NO  = "02";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView) findViewById(R.id.txt_title_2);
		txtContent = (TextView) findViewById(R.id.text_center);
		cancelBtn = (Button) findViewById(R.id.button4);
		yesBtn = (Button) findViewById(R.id.button1);
		noBtn = (Button) findViewById(R.id.button2);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}
		});
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_YES;
			}
		});
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				nextState = SCREEN_NO;
			}
		});
		setLabel("");
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// A tela de pergunta eh configurada de acordo com os indices enviados

		setNextState(SCREEN_NONE);

		if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")){

			String auxString;
			int aux;

			// The first text comes from bytes 1 (low) and 2 (high), the second from bytes 3 and 4;
			// e.g. "05","00" gives index 5. The block runs unless bytes 1 and 2 are both "FF".
			auxString = getStringDB("INFO", Integer.toString(256*Integer.parseInt(receivedMessage.get(2),16)+Integer.parseInt(receivedMessage.get(1),16)), "LONG");
			aux = 256*Integer.parseInt(receivedMessage.get(4),16)+Integer.parseInt(receivedMessage.get(3),16);
			// The second text goes on its own line, and any "/" characters are then also turned
			// into line breaks.
			auxString += "\n" + getStringDB("INFO", Integer.toString(aux), "LONG");

			String question = auxString.replace("/", "\n");
			txtContent.setVisibility(View.VISIBLE);
			txtContent.setText(question);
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
		layoutResId = R.layout.activity_screen_yes_no;
		SCREEN_CANCEL = "00";
		// SCREEN_END and SCREEN_NONE share "FF" here, while the answers use "01" and "02".
		SCREEN_END    = "FF";
		SCREEN_NONE	  = "FF";
	}
}
