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
 * Screen for entering a day, month and two-digit year, sent to the device as hex bytes.
 */
public class ScreenEditDateActivity extends ScreenDefaultActivity{

	protected TextView txtTitle;
	private Button cancelBtn;
	private Button okBtn;
	private EditText editTextDay, editTextMonth, editTextYear;
	private AlertDialog alertDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView)findViewById(R.id.txt_title_2);
		cancelBtn = (Button)findViewById(R.id.button4);
		okBtn = (Button)findViewById(R.id.button3);
		editTextDay = (EditText)findViewById(R.id.edittext1);
		editTextMonth = (EditText)findViewById(R.id.edittext2);
		editTextYear = (EditText)findViewById(R.id.edittext3);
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
				int day;
				int month;
				int year;
				String auxDay, auxMonth, auxYear;
				try {
					// The fields are read as decimal. An empty field throws, and the click ends
					// with the alert.
					day = Integer.parseInt(editTextDay.getText().toString());
					month = Integer.parseInt(editTextMonth.getText().toString());
					year = Integer.parseInt(editTextYear.getText().toString());
				} catch (NumberFormatException e) {
					// Empty fields are not a valid date
					showInvalidInputAlert();
					return;
				}
				// Do not allow to send a date outside a valid range
				if ((day < 1)||(day > 31)||(month < 1)||(month > 12)||(year < 1)||(day > daysInMonth(month, year))){
					showInvalidInputAlert();
				}else{
					// Each value is sent in hex with two characters. Example: 25/12/24 gives "01
					// 19 0C 18". The year field holds at most 99 (0x63), so padding a single digit
					// is enough.
					auxDay = Integer.toHexString(day);
					auxMonth = Integer.toHexString(month);
					auxYear = Integer.toHexString(year);
					// Transforms the number to string and fill with 0's when is needed
					if (auxDay.length()==1){
						auxDay = "0"+auxDay;
					}
					if (auxMonth.length()==1){
						auxMonth = "0"+auxMonth;
					}
					if (auxYear.length()==1){
						auxYear = "0"+auxYear;
					}
					clicked = true;
					nextState=SCREEN_END+" "+auxDay.toUpperCase()+" "+auxMonth.toUpperCase()+" "+auxYear.toUpperCase();
				}
			}
			
		});
		
		// Default interface texts
		setLabel("");
	}
	
	private void setEditTextFilters(){
		// Day InputFilter
		InputFilter filterDay = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) { 
				// Returning null keeps the typed text and "" drops it. Only the first inserted
				// character and the first existing character are examined.
				String s = null; 
				if (start == end){ // backspace. we return null (as "allow erasing"/"allow this character" process tells us to do)
					s = null;
				} else {	
					// Day: the first digit is 0-3, after 3 only 0 or 1 may follow, and after 0
					// anything but 0, so "00" cannot be typed.
					if (dest.length()>0){
						if (dest.toString().charAt(0)=='3'){// if first number is 3, the next number is allowed a range from 0 to 1
							if (isValidTwo(source.charAt(start))){
								s = null;
							}else{
								s = "";
							}
						}else if (dest.toString().charAt(0)=='0'){
							if (Character.isDigit(source.charAt(start))&&(source.charAt(start)!='0')){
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
			
			// If the first digit is 0,1,2 or 3 we allow the value
			private boolean isValidOne(char c){
				boolean res;
				res = ((c == '0')||(c == '1')||(c == '2')||(c == '3'));
				return res;
			}
			
			// Second digit following a 3: a range of (0 to 1)
			private boolean isValidTwo(char c){
				boolean res;
				res = ((c == '0')||(c == '1'));
				return res;
			}
		};
		// The digit filter runs before the two-character length limit.
		editTextDay.setFilters(new InputFilter[]{filterDay,new InputFilter.LengthFilter(2)});
		
		// Month InputFilter
		InputFilter filterMonth = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) { 
				String s = null; 
				if (start == end){ // backspace. we return null (as "allow erasing"/"allow this character" process tells us to do)
					s = null;
				} else {	
					// Month: the first digit is 0 or 1, after 1 only 0-2 may follow, and after 0 a
					// second 0 is refused.
					if (dest.length()>0){
						if (dest.toString().charAt(0)=='1'){// if first number is 1, the next number is allowed a range from 0 to 2
							if (isValidTwo(source.charAt(start))){
								s = null;
							}else{
								s = "";
							}
						}else if (dest.toString().charAt(0)=='0'){
							if (Character.isDigit(source.charAt(start))&&(source.charAt(start)!='0')){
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
			
			// If the first digit is 0 or 1 we allow the value
			private boolean isValidOne(char c){
				boolean res;
				res = ((c == '0')||(c == '1'));
				return res;
			}
			
			// Second digit following a 1: a range of (0 to 2)
			private boolean isValidTwo(char c){
				boolean res;
				res = ((c == '0')||(c == '1')||(c == '2'));
				return res;
			}
		};
		editTextMonth.setFilters(new InputFilter[]{filterMonth,new InputFilter.LengthFilter(2)});
		
		// Year InputFilter
		InputFilter filterYear = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) { 
				String s = null; 
				if (start == end){ // backspace. we return null (as "allow erasing"/"allow this character" process tells us to do)
					s = null;
				} else {	
					// Year: any digits, two at most, so the values range from 0 to 99.
					if (Character.isDigit(source.charAt(start))){
						s = null;
					}else{
						s = "";
					}
				}
				return s;
			}  

		};
		editTextYear.setFilters(new InputFilter[]{filterYear,new InputFilter.LengthFilter(2)});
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
	
	// Number of days in the given month; the two-digit year is a leap year when divisible by 4
	private int daysInMonth(int month, int year){
		if (month == 2){
			return (year % 4 == 0) ? 29 : 28;
		}
		return ((month == 4)||(month == 6)||(month == 9)||(month == 11)) ? 30 : 31;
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
		layoutResId = R.layout.activity_screen_edit_date; 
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
		int day;
		int month;
		int year;
		int aux;
		aux = Integer.parseInt(receivedMessage.get(0), 16);
		// Device values arrive in hex and are shown in decimal with two digits, e.g. "1F" shows 31
		// and "05" shows 05, which the fields' filters take. A nonzero first entry means a value
		// is present.
		if (aux > 0){
			day = Integer.parseInt(receivedMessage.get(1),16);
			month = Integer.parseInt(receivedMessage.get(2),16);
			year = Integer.parseInt(receivedMessage.get(3),16);
			editTextDay.setText(String.format("%02d", day));
			editTextMonth.setText(String.format("%02d", month));
			editTextYear.setText(String.format("%02d", year));
		}
		
	}
}
