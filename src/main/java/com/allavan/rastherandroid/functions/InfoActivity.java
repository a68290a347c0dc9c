/*
 * Shows an information screen whose center text comes from the "Man" intent extra, under a header
 * built from the same extras. Cancel acts like the back key, while OK passes the received extras
 * on to ScreenFirstActivity and closes this screen.
 */
package com.allavan.rastherandroid.functions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.screens.ScreenFirstActivity;
import com.allavan.rastherandroid.utils.Utils;

public class InfoActivity extends RastherDefaultActivity {

	private Button btnCancel, btnOk;
	private Bundle extras;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, because Android rejects the
		// request once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);

		// Kept in a field because loadHeader and the center text both read it; the code expects
		// the launching intent to carry extras.
		extras = getIntent().getExtras();		
		
		loadHeader();
		btnCancel = (Button) findViewById(R.id.button4);
		btnOk = (Button) findViewById(R.id.button3);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startNextActivity();
			}
		});

		TextView txt_info = (TextView) findViewById(R.id.text_center);
		txt_info.setText(extras.getString("Man"));
	}

	/**
	 * Navigate to the next window using extras prepared
	 */
	protected void startNextActivity() {
		Intent i = new Intent(this, ScreenFirstActivity.class);
		i.putExtras(getIntent().getExtras());
		startActivity(i);
		// Finishing removes this screen, so going back from ScreenFirstActivity does not return
		// here.
		finish();
	}

	/**
	 * One method to set all bold label contained in title
	 */
	protected void loadHeader() {
        String functionName = "";
		
        // The function name is used only when the "Function ID" key exists; a missing "Function
        // Name" then falls back to an empty string.
        if (extras.containsKey("Function ID")) {
            functionName = extras.getString("Function Name", "");
        }
        
		TextView automakerName = (TextView) findViewById(R.id.txt_title_automaker);
        // With function name "X" and automaker "Y" the title is "X - Y"; with an empty function
        // name it is just "Y".
        String title = String.format("%s%s",
                !functionName.isEmpty() ? functionName + " - " : "",
                extras.getString("Automaker Name"));
        
		automakerName.setText(title);
		automakerName.setVisibility(View.VISIBLE);
		
		TextView vehicleName = (TextView) findViewById(R.id.txt_title_vehicle);
		vehicleName.setText(extras.getString("Vehicle Name"));
		vehicleName.setVisibility(View.VISIBLE);
		
		// getBoolean returns false when the key is absent, so the separator and engine name stay
		// as the layout defines them unless the flag is set.
		if (extras.getBoolean("Engine Flag")) {
			TextView separator = (TextView) findViewById(R.id.txt_separator);
			separator.setVisibility(View.VISIBLE); 
			
			TextView engineName = (TextView) findViewById(R.id.txt_title_engine);
			engineName.setText(extras.getString("Engine Name"));
			engineName.setVisibility(View.VISIBLE);
		}
		ImageView typeImage = (ImageView) findViewById(R.id.img_title_right);
		typeImage.setImageBitmap(Utils.getBitmapFromAssets(this, extras.getString("System Type Image Path")));
		typeImage.setVisibility(View.VISIBLE);
		TextView systemName = (TextView) findViewById(R.id.txt_subtitle);
		systemName.setText(extras.getString("System Name"));
		systemName.setVisibility(View.VISIBLE);
	}
}
