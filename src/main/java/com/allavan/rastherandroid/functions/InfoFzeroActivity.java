/*
 * Shows an information screen whose text is read, off the UI thread, from the module XML named in
 * the extras, using the "ManNumber" extra as the index. The header is filled from the extras
 * first. A ReadXml task then loads the string into manString and, back on the UI thread, either
 * displays it or, when it is empty, returns RESULT_OK and leaves at once. The OK button also
 * returns RESULT_OK before going back, so the caller sees the same result whether the user or an
 * empty string closed the screen.
 */
package com.allavan.rastherandroid.functions;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class InfoFzeroActivity extends RastherDefaultActivity {
	private Button btnOk;
	private Bundle extras;
	private String manString;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info_fzero);
		extras = getIntent().getExtras();

		loadHeader();
		btnOk = (Button) findViewById(R.id.button_ok);
				
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The result has to be set before onBackPressed finishes the activity, or the
				// caller receives the default cancelled result.
				setResult(RESULT_OK);
				onBackPressed();
			}
		});
		
        ReadXml readXml = new ReadXml();
        // Runs findManString on a background thread so that XML parsing does not block the UI; the
        // outcome is handled in onPostExecute.
        readXml.execute(new Context[] { this });
	}
	
	
	/**
	 * Builds a new parser from the "Module XML" extra on each call and hands it, this activity and
	 * the index to XmlReader; here it is called only from the background task.
	 */
	public String findManString(int i) throws XmlPullParserException, IOException {
		return XmlReader.getXmlManString(Utils.getXmlParserFromModule(this,extras.getString("Module XML")), this, i);
	}
	
	
	/**
	 * One method to set all bold label contained in title
	 */
	protected void loadHeader() {
		TextView automakerName = (TextView) findViewById(R.id.txt_title_automaker);
		automakerName.setText(extras.getString("Automaker Name"));
		automakerName.setVisibility(View.VISIBLE);
		TextView vehicleName = (TextView) findViewById(R.id.txt_title_vehicle);
		vehicleName.setText(extras.getString("Vehicle Name"));
		vehicleName.setVisibility(View.VISIBLE);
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
	
	private class ReadXml extends AsyncTask<Context, String, String> {

        @Override
        protected String doInBackground(Context... _context) {

            // Stays "error" when any of the caught exceptions occurs, and onPostExecute then
            // leaves the text view as the layout defines it.
            String ret = "error";

            try {
                // getInt yields 0 when "ManNumber" is absent.
                manString = findManString(extras.getInt("ManNumber"));
                ret = "success";

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();

            } catch (NullPointerException e) {
                e.printStackTrace();

            } catch (XmlPullParserException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("success")) {
            	// manString is read only after "success", when it has been assigned; an empty
            	// string leaves nothing to show, so the screen closes itself with RESULT_OK.
            	if (manString.equalsIgnoreCase("")) {
    				setResult(RESULT_OK);
    				onBackPressed();
            	} else {
            		TextView info = (TextView) findViewById(R.id.text_center);
            		info.setText(manString);            		
            	}
            }
        }
    }

}
