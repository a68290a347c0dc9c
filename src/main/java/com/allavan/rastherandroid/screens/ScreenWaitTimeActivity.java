/*
 * Shows a countdown screen. onScreenCreate decodes an optional message index and a wait time in
 * seconds from the received hex bytes, sets up the progress bar, and starts timerWait. A
 * background thread then advances the bar once per second. When the count reaches zero, it calls
 * setNextState with SCREEN_END. The cancel button hands off to onBackPressed instead.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenWaitTimeActivity extends ScreenDefaultActivity {
	
	private TextView txtTitle;
	private TextView txtMin;
	private TextView txtMax;
	private Button cancelBtn;
	private ProgressBar progressBar1;
	public String nextState;
	public String currentState;
	/**
	 * Seconds left, counted down by the timer thread; timeTotal keeps the starting value so
	 * progress is timeTotal minus time.
	 */
	private int time;
	private int timeTotal;
	
	// Timer do progresso da barra 
	protected void timerWait(){

		timeTotal = time;

		Thread timer = new Thread(){
			public void run(){
				do{
					try{
						sleep(1000);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					// With time 3 the bar reads 1, 2, 3 a second apart, then the loop ends and the
					// end state is set; because this is a do-while, a start of 0 still runs the
					// body once.
					time=time-1;

					progressBar1.setProgress(timeTotal-time);

				}while(time>0);
				//Seta status e proxima tela
				setNextState(SCREEN_END);

			}
		};
		timer.start();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView) findViewById(R.id.textView1);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		txtMin= (TextView) findViewById(R.id.text_center);
		txtMax= (TextView) findViewById(R.id.TextView01);
		txtMin.setText("");
		txtMax.setText("");
		cancelBtn = (Button) findViewById(R.id.button4);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setLabel("");	
	}
	
	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		
		// Escreve a mensagem de instrucao ao usuario
		if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")){
			// Bytes 1 and 2 form a little-endian index, and this block is skipped only when both
			// are "FF"; e.g. "2C","01" gives 256*1+44 = 300, looked up as INFO/LONG text.
			int message = 256 * Integer.parseInt(receivedMessage.get(2),16)+
					Integer.parseInt(receivedMessage.get(1),16);
			txtTitle.setText(getStringDB("INFO",Integer.toString(message),"LONG"));
		}

		// Cria a barra de progresso do tempo da espera
		time = 256 * Integer.parseInt(receivedMessage.get(4),16)+ Integer.parseInt(receivedMessage.get(3),16);

		// The wait time is bytes 3 (low) and 4 (high), used as the bar's maximum in seconds;
		// text_center shows the total and TextView01 shows 0.
		progressBar1.setMax(time);
		txtMax.setText("0 "+ getResources().getString(R.string.seconds));
		txtMin.setText(Integer.toString(time) + " "+ getResources().getString(R.string.seconds));
		progressBar1.setProgress(0);
		timerWait();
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
		layoutResId = R.layout.activity_screen_wait_time;
		SCREEN_CANCEL = "00";
		SCREEN_END    = "01";
		SCREEN_NONE	  = "FF";
	}
}
