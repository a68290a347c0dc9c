/*
 * Lets the user edit a fixed-length text buffer whose characters must fall in a code range sent by
 * the device, and returns the buffer as hex bytes. onScreenCreate reads the title, range and
 * length, then installs the filters, which depend on size; onScreenSend fills the field with the
 * current value padded to size. The input filter rejects characters outside the range and turns
 * deletions into caret moves, while the text watcher holds the length at size by overwriting
 * instead of inserting. OK sends the buffer only when it is full, and otherwise shows an alert
 * that back dismisses.
 */
package com.allavan.rastherandroid.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.utils.Utils;

import java.util.ArrayList;

public class ScreenEditBufferAsciiActivity extends ScreenDefaultActivity {

	protected TextView txtTitle;
	protected TextView txtLabel;
	private Button okBtn;
	private Button cancelBtn;
	private EditText editTextBuffer;
	/**
	 * Required buffer length from field 9; set before setEditTextFilters so the length rules use
	 * it.
	 */
	private int size;
	/**
	 * Inclusive range of allowed char codes, from fields 3 and 4.
	 */
	private int minInt;
	private int maxInt;
	/**
	 * Kept so back can dismiss the error alert; showInvalidInputAlert replaces it with the dialog
	 * actually shown.
	 */
	private AlertDialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		txtTitle = (TextView) findViewById(R.id.textView1);
    	cancelBtn = (Button) findViewById(R.id.button4);
    	okBtn = (Button) findViewById(R.id.button3);
		editTextBuffer = (EditText) findViewById(R.id.edittext1);
		txtLabel = (TextView) findViewById(R.id.txt_label);
		alertDialog = new AlertDialog.Builder(this).create();
		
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
				// Each char becomes two uppercase hex digits after SCREEN_END. For example, "AB"
				// gives "01 41 42". Only a full buffer is sent; a shorter one shows the alert.
				String textAux = editTextBuffer.getText().toString().toUpperCase();
				String auxString = "";
				if ( textAux.length() < size ) {
					showInvalidInputAlert();
					return;
				}
				
				for ( int i = 0; i < textAux.length(); i++ ) {
					String auxText = Integer.toHexString(textAux.charAt(i));
					if ( auxText.length() == 1 ) {
						auxText = "0" + auxText;
					}
					auxString += " " + auxText;
				}
				
				clicked = true;
				nextState = SCREEN_END + auxString.toUpperCase();
			}
		});		
		
		setLabel("");
	}
	
	@Override
	public void onBackPressed() {
		// Back first handles a communication in progress, then closes an open alert, and only
		// otherwise leaves the screen.
		if ( isDialogCommunicatingShowing() ) {
			showCancelAndRestartDialog();
		} else if ( alertDialog.isShowing() ) {
			alertDialog.dismiss();
		} else {
			super.onBackPressed();
		}
	}
 
	private void setEditTextFilters()
	{
		// The length filter allows size + 1 chars, so typing into a full buffer briefly gives size
		// + 1 and this watcher trims it back.
		TextWatcher textWatcherBuffer = new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if(s.length() > size)
				{
				    // Typing inside the buffer overwrites by removing the char after the inserted
				    // one. For example, with size 4, typing X at 1 in "ABCD" gives "AXBCD", then
				    // "AXCD" with the caret at 2.
				    if(start < size)
					{
						String auxString = s.toString().substring(0, start + 1) + s.toString().substring(start + 2);
						// setText runs this watcher again, but the length is then size, so the
						// trimming stops.
						editTextBuffer.setText(String.valueOf(auxString.toUpperCase()));
						editTextBuffer.setSelection(start + 1);
					}
				    else
				    {
				    	// Typing past the end drops the new char and keeps the first size chars.
				    	String auxString = s.toString().substring(0, start);
				    	editTextBuffer.setText(String.valueOf(auxString.toUpperCase()));
						editTextBuffer.setSelection(size);
				    }
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		};
		
		InputFilter filterBuffer = new InputFilter() {

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {    

				String s;
				// start == end means nothing is inserted, so this is a deletion of dest from
				// dstart to dend.
				if(start == end)
				{
					// Returning the deleted text keeps it, so deleting a range inside the text
					// only moves the caret to its start and the length stays the same.
					if(dstart < dest.length() && dstart != dend)
					{
						editTextBuffer.setSelection(dstart);
						s = dest.subSequence(dstart, dend).toString();
					}
					else
						s = "";
				}
				else
				{
					// null accepts the inserted text as is; one disallowed char rejects the whole
					// insertion.
					s = null;
					for (int i = start; i < end; i++)
					{
						if (!isAllowed(source.charAt(i)))
							s = "";
					}
				}

		        return s;
			}
		};
		
		// Filters apply in array order, so the range check runs before the size + 1 length limit.
		editTextBuffer.setFilters(new InputFilter[]{filterBuffer, new InputFilter.LengthFilter(size + 1)});
		
		editTextBuffer.addTextChangedListener(textWatcherBuffer);
	}
	
	/**
	 * Uppercases first, so with range '0'..'F' a typed 'a' counts as 'A'. Digits and A to F pass,
	 * while ':' to '@' fail the gap rule.
	 */
	private boolean isAllowed(char character)
	{
		boolean allowed = false;
		character = String.valueOf(character).toUpperCase().charAt(0);
		
		if ( ((int)character >= minInt ) && ((int)character <= maxInt)) {
			// When the range goes beyond '9', the characters between '9' and 'A' are rejected
			if(maxInt > 57) {
			    if(((int)character > 57 ) && ((int)character < 65)) {
			        allowed = false;
			    }
			    else {
			        allowed = true;
			    }
			}
			else {
			    allowed = true;
			}
		} 
		else {
		    allowed = false;
		}
		
		return allowed;
	}
	
	private void showInvalidInputAlert() {
        DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        };
        
        alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.invalid_characters), this, onClickListenerPositive);
        alertDialog.show();        		
	}
	
	@Override
	void onScreenCreate(ArrayList<String> receivedMessage) {
		setNextState(SCREEN_NONE);
		
		// The title id is 16-bit little-endian. For example, fields "34" "12" give 0x1234 = 4660.
		// The title is skipped only when fields 1 and 2 are both FF.
		if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF")) {
			int message = ((Integer.parseInt(receivedMessage.get(2), 16)) * 256) + (Integer.parseInt(receivedMessage.get(1), 16));
			txtTitle.setText(getStringDB("INFO", Integer.toString(message), "LONG"));
		}
		
		// Fields 3 and 4 are hex char codes, e.g. "30" and "46" give '0' and 'F', shown as [ 0 ..
		// F ].
		minInt = (char)Integer.parseInt(receivedMessage.get(3), 16);
		maxInt = (char)Integer.parseInt(receivedMessage.get(4), 16);
		
		String minAscii = String.valueOf((char)Integer.parseInt(receivedMessage.get(3), 16));
		String maxAscii = String.valueOf((char)Integer.parseInt(receivedMessage.get(4), 16));
		
		txtLabel.setText(getResources().getString(R.string.screen_buffer_label) + "[ " + minAscii + " .. " + maxAscii + " ]");
						
		// Field 9 is the length in hex, e.g. "08" gives 8.
		size = Integer.parseInt(receivedMessage.get(9), 16);
		
		setEditTextFilters();
		// A range ending at or below '9' (57) gets the phone keypad.
		if ( maxInt <= 57 ) {
			editTextBuffer.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}

	@Override
	void onScreenReceive(ArrayList<String> receivedMessage) {
	}

	@Override
	void onScreenSend(ArrayList<String> receivedMessage) {
		// Field 0 is how many hex char codes follow. The value is padded with the minimum char up
		// to size, e.g. size 4, min '0' and "12" give "1200". A zero count leaves the field
		// untouched.
		int aux = Integer.parseInt(receivedMessage.get(0), 16);
		String auxString;
		
		if ( aux > 0 ) {
			auxString = "";
			for ( int i = 0; i < aux; i++) {
				auxString += String.valueOf((char)Integer.parseInt(receivedMessage.get(i + 1), 16));
			}
			while ( auxString.length() < size ) {
				auxString += String.valueOf((char)minInt);
			}
			editTextBuffer.setText(String.valueOf(auxString).toUpperCase());
		}
	}

	@Override
	void onScreenEnd(ArrayList<String> receivedMessage) {
	}

	/**
	 * Supplies the layout and codes; the OK reply is prefixed with SCREEN_END, here "01", and
	 * cancel is "00".
	 */
	@Override
	void setConstants() {
		layoutResId = R.layout.activity_screen_edit_buffer_ascii;
		SCREEN_CANCEL = "00";
		SCREEN_END = "01";
		SCREEN_NONE = "FF";
	}
}
