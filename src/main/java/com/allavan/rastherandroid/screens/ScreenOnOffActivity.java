/*
 * Shows a two-state switch whose position is sent back as the reply. onScreenCreate reads the ids
 * of the on and off texts, the title id and the starting position. Toggling then sets nextState to
 * "01" or "02" and shows the matching text. The OK button goes back without changing the reply.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenOnOffActivity extends ScreenDefaultActivity {

	private Button okBtn;
	protected TextView txtTitle;
	protected TextView txtContent;
	private ToggleButton onOffBtn;
	
	/**
	 * Reply codes for the two positions; byte 7 of the create message uses the same codes.
	 */
	private String STATE_ON = "01";
	private String STATE_OFF = "02";
	
	/**
	 * Texts looked up in onScreenCreate and shown by the toggle listener.
	 */
	private String msgOn, msgOff;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView) findViewById(R.id.textView1);
		txtContent = (TextView) findViewById(R.id.text_content);
		okBtn = (Button) findViewById(R.id.button3);
		onOffBtn = (ToggleButton) findViewById(R.id.toggleButton1);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}
		});
		
		onOffBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					clicked = true;
					nextState = STATE_ON;
					txtContent.setText(msgOn);
				}
				else {
					clicked = true;
					nextState = STATE_OFF;
					txtContent.setText(msgOff);
				}
			}
		});
		setLabel("");
	}

	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_on_off;
		SCREEN_CANCEL = "00";
		SCREEN_END = "FF";
		SCREEN_NONE = "FF";
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		setNextState(SCREEN_NONE);

		// Bytes 3 (low) and 4 (high) give the on text id, so "0A","00" gives 10; bytes 5 and 6
		// give the off text id the same way.
		msgOn = getStringDB("INFO", Integer.toString(Integer.parseInt(receivedMessage.get(4), 16) * 256 + Integer.parseInt(receivedMessage.get(3), 16)), "LONG");
		msgOff = getStringDB("INFO", Integer.toString(Integer.parseInt(receivedMessage.get(6), 16) * 256 + Integer.parseInt(receivedMessage.get(5), 16)), "LONG");
		
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {
			//Complex message (MSGTITLE) - Message related to the PDU
			int message = Integer.parseInt(receivedMessage.get(2), 16) * 256 + Integer.parseInt(receivedMessage.get(1), 16);
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}
		
		String firstPosition = receivedMessage.get(7);
		// Pads one-digit values so that "1" matches "01".
		if (firstPosition.length() < 2) {
			firstPosition = "0"+firstPosition;
		}
		if (firstPosition.equalsIgnoreCase(STATE_ON)) {
			txtContent.setText(msgOn);
			// setChecked fires the listener, so clicked and nextState are put back afterwards and
			// nextState stays SCREEN_NONE.
			boolean wasClicked = clicked;
			onOffBtn.setChecked(true);
			clicked = wasClicked;
			setNextState(SCREEN_NONE);
		}
		else if (firstPosition.equalsIgnoreCase(STATE_OFF)){
			txtContent.setText(msgOff);
			// setPressed only changes the pressed look and does not fire the listener, so the
			// checked state and nextState stay as they were.
			onOffBtn.setPressed(false);
		}
		else {
			// Any other position clears the text and leaves the toggle alone.
			txtContent.setText("");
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
