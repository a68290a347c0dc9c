/*
 * An editing screen for a fixed-length string of characters limited to a code range the device
 * supplies, sent back packed as space-separated two-character groups. onScreenCreate reads the
 * title id, the range and the length into minInt, maxInt and size, and only then installs the
 * input filters, because the filters and the watcher read size. onScreenSend may prefill the field
 * from the device's bytes, and the Ok button checks the length and builds nextState from the text.
 */
package com.allavan.rastherandroid.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

public class ScreenEditBufferBcdActivity extends ScreenDefaultActivity{
	
	protected TextView txtTitle;
	protected TextView txtLabel;
	private Button cancelBtn;
	private Button okBtn;
	private EditText editTextBuffer;
	private AlertDialog alertDialog;
	/**
	 * Required number of characters, read from entry 9 of the create message; the field allows
	 * size+1 characters so the watcher can trim the extra one.
	 */
	private int size;
	/**
	 * Inclusive bounds, as character codes, for characters isAllowed accepts.
	 */
	private int minInt, maxInt;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = (TextView)findViewById(R.id.textView1);
		cancelBtn = (Button)findViewById(R.id.button4);
		okBtn = (Button)findViewById(R.id.button3);
		editTextBuffer = (EditText)findViewById(R.id.edittext1);
		txtLabel = (TextView)findViewById(R.id.txt_label);
		
		alertDialog = new AlertDialog.Builder(this).create();
		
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
				String textAux = editTextBuffer.getText().toString();
				if (textAux.length() == size){
					String auxString = "";
					int offset = 0;
					// An odd length puts its first character in a group of its own padded with
					// "0", and shifts the pairs that follow by one.
					if (size%2>0){
						auxString=" 0"+String.valueOf(textAux.charAt(0));
						offset = 1;
					}					
					// Pairs are read at i*2-offset: size 5 with "12345" gives " 01 23 45"; size 4
					// with "ABCD" gives " AB CD".
					for (int i=offset; i < size/2+offset; i++){
						auxString=auxString+" "+String.valueOf(String.valueOf(textAux.charAt(i*2-offset))+String.valueOf(textAux.charAt(i*2+1-offset)));
					}
					clicked = true;
					nextState = SCREEN_END+auxString.toUpperCase();

				}else{
					// When the user fills the buffer with a number of characters < size, show a warning pop up
					showInvalidInputAlert();
				}
			}
			
		});
		setLabel("");
		
	}
	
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
	
	private void setEditTextFilters(){
		// Buffer TextWatcher
		TextWatcher textWatcherBuffer = new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// If when this is called the buffer length is > of the max allowed length,
				// we erase the extra characters as well as we move the cursor position
				if (s.length()>size){
					String auxString;
					if (start<size){
						auxString = s.toString().substring(0, start+1)+s.toString().substring(start+2);
						// The new text is size characters long, so the watcher called again by
						// setText leaves it alone.
						editTextBuffer.setText(auxString.toUpperCase());
						editTextBuffer.setSelection(start+1);
					}else{
						auxString = s.toString().substring(0, start);
						editTextBuffer.setText(auxString.toUpperCase());
						editTextBuffer.setSelection(size);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
			
		};

		// Buffer InputFilter
		InputFilter filterBuffer = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) { 

				String s = null;
				if (start != end){

					// Every inserted character is checked, and rejecting any of them drops the
					// whole insertion.
					for (int i = start; i < end; i++){
						// The character is upper-cased first, so lower-case letters are checked as
						// capitals.
						if (!isAllowed(source.charAt(i))){
							s="";
						}
					}
				}else{		
					// When start | end are equal, then this filter is called a backspace
					if (dstart >= dest.length() || dstart==dend){ 
						// Nothing to keep when erasing at the end of the text or an empty range
						s = "";
					}else{
						// Returning the removed text undoes a non-empty deletion, so backspace
						// only moves the cursor to dstart and the length stays the same.
						s = dest.subSequence(dstart, dend).toString();
						editTextBuffer.setSelection(dstart);
					}
				}
				return s;
			}
		};
		editTextBuffer.setFilters(new InputFilter[]{filterBuffer,new InputFilter.LengthFilter(size+1)});
		editTextBuffer.addTextChangedListener(textWatcherBuffer);
	}

	private boolean isAllowed(char c){
		boolean res = false;
		char charUpper = String.valueOf(c).toUpperCase().charAt(0);
		int code = (int) charUpper;
		// With 30 and 46 as bounds, '5' and 'b' pass, while ':' is rejected by the next check.
		if ((code >= minInt) && (code <=maxInt)){
			// When the range reaches past '9', codes 0x3A to 0x40, which lie between '9' and 'A',
			// are rejected.
			if (maxInt > 0x39){
				if ((code <= 0x39) || (code >= 0x41)){
					res = true;
				}
			}else{
				res = true;
			}
		}
		return res;
	}

	private void showInvalidInputAlert(){

		DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}

		};
		// Each call replaces alertDialog, so onBackPressed and the dialog's button act on the
		// newest alert.
		alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title),
				getResources().getString(R.string.invalid_characters), this, onClickListenerPositive);
		alertDialog.show();
	}

	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		setNextState(SCREEN_NONE);
		if (!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")){
			// The message id is little-endian: "34" at index 1 and "12" at index 2 give 0x1234 =
			// 4660. The title is skipped only when both bytes are FF.
			int message = Integer.parseInt(receivedMessage.get(2),16)*256+Integer.parseInt(receivedMessage.get(1),16);
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}
		// Entries 3 and 4 are hex character codes; the cast keeps the low 16 bits.
		minInt = (char) Integer.parseInt(receivedMessage.get(3),16);
		maxInt = (char) Integer.parseInt(receivedMessage.get(4),16);
		String minAscii = String.valueOf((char) Integer.parseInt(receivedMessage.get(3),16));
		String maxAscii = String.valueOf((char) Integer.parseInt(receivedMessage.get(4),16));
		txtLabel.setText(getResources().getString(R.string.screen_buffer_label)+
				"[ "+minAscii+" .. "+maxAscii+" ]");
		size = Integer.parseInt(receivedMessage.get(9),16);
		// Filters are installed here and not in onCreate, because they need size.
		setEditTextFilters();
		
	}
	
	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_edit_buffer_bcd; 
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
		int aux;
		aux = Integer.parseInt(receivedMessage.get(0),16);
		// A nonzero first entry means the device sent a value to show.
		if (aux > 0){
			int i;
			String auxString = "";
			int offset = 1;
			// For an odd length, the last character of entry 1 becomes the leading digit, and the
			// pairs start at entry 2.
			if (size%2>0){
				offset=2;
				if (receivedMessage.get(1).length()>1){
					auxString=auxString+String.valueOf(receivedMessage.get(1)).charAt(1);
				}else{
					auxString=auxString+String.valueOf(receivedMessage.get(1)).charAt(0);
				}
			}
			// Single-character entries are padded with "0": size 3 and entries "01", "05", "2A"
			// give "52A", and size 4 and entries "01", "3", "AB" give "03AB".
			for(i=offset; i<size/2+offset ;i++){
				if (receivedMessage.get(i).length()>1){
					auxString=auxString+receivedMessage.get(i);
				}else{
					auxString=auxString+"0"+receivedMessage.get(i);
				}
			}
			// Short text is filled with the minInt character so that it reaches size.
			while (auxString.length()<size){
				auxString=auxString+String.valueOf((char)minInt);
			}
			editTextBuffer.setText(String.valueOf(auxString).toUpperCase());
		}
		
	}
	
}
