/*
 * Test screen that checks whether a named .atec file exists under the ATEC folder on external
 * storage and can be opened by Utils.getXmlParser, reporting the outcome in a toast.
 */
package com.allavan.rastherandroid.screens;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.utils.Utils;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public class TestAtecActivity extends Activity {

	private EditText edtAtec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_atec);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		edtAtec = (EditText)findViewById(R.id.edtAtec);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow is handled, acting as back; every item is reported as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The View parameter fits an XML onClick handler. Trimmed input "x" maps to <external
	 * storage>/bradedex/ATEC/x.atec; empty input, a missing file and a null parser each get their
	 * own toast.
	 */
	public void loadAtec(View view){
		String dirAtec = Environment.getExternalStorageDirectory() + "/bradedex/ATEC/";
		if(!edtAtec.getText().toString().trim().isEmpty()){

			File file = new File(dirAtec + edtAtec.getText().toString().trim()+ ".atec");
			
			if(file!=null && file.exists()){
				XmlPullParser xml = Utils.getXmlParser(this,edtAtec.getText().toString().trim(), dirAtec);
				if(xml != null){
					Toast.makeText(this, "sucesso", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, "erro", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, "atec não existe", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, "digite um atec", Toast.LENGTH_LONG).show();
		}
	}

}
