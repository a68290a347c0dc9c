package com.allavan.rastherandroid.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

/**
 * Screen for entering an hour and minute, sent to the device as hex bytes.
 */
public class ScreenEditTimeActivity extends ScreenDefaultActivity{

	protected TextView txtTitle;
	private Button cancelBtn;
	private Button okBtn;
	private EditText editTextHour, editTextMinute;
	private AlertDialog alertDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView)findViewById(R.id.txt_title_2);
		cancelBtn = (Button)findViewById(R.id.button4);
		okBtn = (Button)findViewById(R.id.button3);
		editTextHour = (EditText)findViewById(R.id.edittext1);
		editTextMinute = (EditText)findViewById(R.id.edittext2);
		alertDialog = new AlertDialog.Builder(this).create();
		setEditTextFilters();

		// "Button Cancel" OnClickListener
		cancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				clicked = true;
				onBackPressed();
			}

		});

		// "Button Ok" OnClickListener
		okBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int hour;
				int minute;
				String auxHour, auxMinute;
				try {
					// The fields are read as decimal. An empty field throws, and the click ends
					// with the alert.
					hour = Integer.parseInt(editTextHour.getText().toString());
					minute = Integer.parseInt(editTextMinute.getText().toString());
				} catch (NumberFormatException e) {
					// Empty fields are not a valid time
					showInvalidInputAlert();
					return;
				}
				// Do not allow to send a hour outside a valid range 
				if ((hour >= 24)||(hour < 0)||(minute < 0)||(minute >= 60)){
					showInvalidInputAlert();
				}else{
					// Each value is sent in hex with two characters. Example: 23:59 gives "01 17
					// 3B" and 7:05 gives "01 07 05".
					auxHour = Integer.toHexString(hour);
					auxMinute = Integer.toHexString(minute);
					// Transforms the number to string and fill with 0's when is needed
					if (auxHour.length()==1){
						auxHour = "0"+auxHour;
					}
					if (auxMinute.length()==1){
						auxMinute = "0"+auxMinute;
					}
					clicked = true;
					nextState=SCREEN_END+" "+auxHour.toUpperCase()+" "+auxMinute.toUpperCase();
				}
			}

		});

		// Default interface texts
		setLabel("");
			
	}

	private void setEditTextFilters(){
		// Hour InputFilter
		InputFilter filterHour = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) { 
				String s = null; 
				if (start == end){ // backspace. we return null (as "allow erasing"/"allow this character" process tells us to do)
					s = null;
				} else {	
					// Hour: the first digit is 0-2, and after 2 only 0-3 may follow, so 24 to 29
					// cannot be typed. A lone digit such as "7" is accepted as 7.
					if (dest.length()>0){
						if (dest.toString().charAt(0)=='2'){// if first number is 2, the next number is allowed a range from 0 to 3
							if (isValidTwo(source.charAt(start))){
								s = null;
							}else{
								s = "";
							}
						}else{
							if (Character.isDigit(source.charAt(start))){
								s = null;
							}else{
								s = "";
							}
						}
					}else{
						if (isValidOne(source.charAt(start))){
							s = null;
						}else{
							s = "";
						}
					}

				}
				return s;
			}  
						
			// If the first digit is 0, 1 or 2 we allow the value
			private boolean isValidOne(char c){
				boolean res;
				res = ((c == '0')||(c == '1')||(c == '2'));
				return res;
			}
			
			// Second digit following a 2: a range of (0 to 3)
			private boolean isValidTwo(char c){
				boolean res;
				res = ((c == '0')||(c == '1')||(c == '2')||(c == '3'));
				return res;
			}
		};
		// The digit filter runs before the two-character length limit.
		editTextHour.setFilters(new InputFilter[]{filterHour,new InputFilter.LengthFilter(2)});
				
		// Minutes InputFilter
		InputFilter filterMinute = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) { 
				String s = null; 
				if (start == end){ // backspace. we return null (as "allow erasing"/"allow this character" process tells us to do)
					s = null;
				} else {	
					// Minute: the first digit is 0-5 and the second any digit, so at most 59.
					if (dest.length()>0){
						if (Character.isDigit(source.charAt(start))){
							s = null;
						}else{
							s = "";
						}
					}else{
						if (isValidOne(source.charAt(start))){
							s = null;
						}else{
							s = "";
						}
					}
				}
				return s;
			}  
			
			// If the first digit is 0 to 5 we allow the value
			private boolean isValidOne(char c){
				boolean res;
				res = ((c == '0')||(c == '1')||(c == '2')||(c == '3')||(c == '4')||(c=='5'));
				return res;
			}
			
		};
		editTextMinute.setFilters(new InputFilter[]{filterMinute,new InputFilter.LengthFilter(2)});
	}

	// While communicating with the device, offers to cancel; otherwise closes the alert or the screen
	@Override
	public void onBackPressed() {
		if (isDialogCommunicatingShowing()){
			showCancelAndRestartDialog();
		}else if(alertDialog.isShowing()){
			alertDialog.dismiss();
		}else{
			super.onBackPressed();
		}
	}
	
	private void showInvalidInputAlert(){

		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}

		};
		alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.invalid_time), this, onClickListenerPositive);
		alertDialog.show();
	}
	
	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		setNextState(SCREEN_NONE);
		// The title id is little-endian in entries 1 and 2; it is skipped when both bytes are FF.
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")){
			int message = Integer.parseInt(receivedMessage.get(2),16)*256+Integer.parseInt(receivedMessage.get(1),16);
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}
	}
	
	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_edit_time; 
		SCREEN_CANCEL = "00";
		SCREEN_END = "01";
		SCREEN_NONE = "FF";

	}
	
	@Override
	void onScreenEnd(ArrayList<String> receivedMessage){
		
	}
	
	@Override
	void onScreenReceive(ArrayList<String> receivedMessage){
		
	}
	
	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		int hour;
		int minute;
		int aux;
		aux = Integer.parseInt(receivedMessage.get(0), 16);
		// Device values arrive in hex and are shown in decimal with two digits: "17" shows 23 and
		// "09" shows 09, which the fields' filters take. A nonzero first entry means a value is
		// present.
		if (aux > 0){
			hour = Integer.parseInt(receivedMessage.get(1),16);
			minute = Integer.parseInt(receivedMessage.get(2),16);
			editTextHour.setText(String.format("%02d", hour));
			editTextMinute.setText(String.format("%02d", minute));
		}
		
	}
	
}
