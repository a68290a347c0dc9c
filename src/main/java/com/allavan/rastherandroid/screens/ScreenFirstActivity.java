package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

/*
 * 	Tela inicial: mostra a mensagem de espera enquanto
 *	a comunicacao e iniciada.
 */
public class ScreenFirstActivity extends ScreenDefaultActivity {

	protected TextView txtContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		txtContent = (TextView) findViewById(R.id.text_center);

	}

	/*
	 * Inicia a comunicacao.
	 */
	public void startDefault() {
		// Public entry point for starting communication; it only delegates to the inherited
		// initCommunication.
		this.initCommunication();
	}

	/*
	 * Mostra a mensagem de espera
	 */
	void onScreenCreate(ArrayList<String> receivedMessage) {
		// The wait text is shown on screen creation and nothing on this screen hides it again.
		txtContent.setVisibility(View.VISIBLE);
		txtContent.setText(R.string.wait);
	}

	void onScreenReceive(ArrayList<String> receivedMessage) {

	}

	void onScreenSend(ArrayList<String> receivedMessage) {

	}

	void onScreenEnd(ArrayList<String> receivedMessage) {

	}

	void setConstants() {

	}

}
