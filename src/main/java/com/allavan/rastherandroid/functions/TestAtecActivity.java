/*
 * Tests loading an ATEC file. The typed code selects <code>.atec in the diagvendor/ATEC folder on
 * external storage. That file is decrypted with a key built around the code, written to the
 * private file temp.xml, and opened with a pull parser. loadAtec shows one of four status strings
 * in a toast: a prompt for empty input, a missing-file message, success once a parser is attached,
 * or the default error.
 */
package com.allavan.rastherandroid.functions;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavan.rastherandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.AppUtils;
import unnamed.KeyUtil;
import unnamed.StringHelper;

public class TestAtecActivity extends Activity {
	
	public EditText atecEdit;
	
	public void loadAtec(View v) {
		String pathAtec = Environment.getExternalStorageDirectory() + "/diagvendor/ATEC/";
		String status = "erro";
		
		// The emptiness check and the lookup both use the trimmed text, so an input of only
		// spaces asks for a code.
		if (!atecEdit.getText().toString().trim().isEmpty()) {
			// The existence check builds the name from the trimmed text, while the file loaded
			// below is named from StringHelper.textOf, so both must yield the same code.
			if (new File(StringHelper.newBuilder(pathAtec).append(atecEdit.getText().toString().trim()).append(".atec").toString()).exists()) {
				// prepara dados
				String atecCode = StringHelper.textOf(atecEdit);
				Float defaultScale = AppUtils.defaultScale;
				// The key is three parts joined in order: a decoded constant, the code, and a
				// second decoded constant. Changing either constant or the order gives a different
				// key.
				String keyString = StringHelper.join(
					AppUtils.bytesToString(AppUtils.decodeBytes(AppUtils.hexToBytes("B2909B8A939ADF99908DDF"))),
					atecCode,
					AppUtils.bytesToString(AppUtils.decodeBytes(AppUtils.hexToBytes("DFAB9A9C9190928B908DDFBA939A8B8D9091969C9EDF9B90DFBD8D9E8C9693DFACD0BE")))
				);
				File fileAtec = new File(StringHelper.join(pathAtec, atecCode, ".atec"));

				// le conteudo do arquivo atec gravando em arquivo xml temporario nos arquivos privados
				KeyUtil.saveToPrivateFile(this, KeyUtil.decryptFile(fileAtec, keyString, atecCode), "temp.xml");
				
				XmlPullParser xmlAtec = null;
				FileInputStream fis = null;
				
				// carrega dados do xml a partir do arquivo temporario
				try {
					fis = this.openFileInput("temp.xml");
					
					XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
					parserFactory.setNamespaceAware(true);
					XmlPullParser parser = parserFactory.newPullParser();
					// A null encoding lets the parser take the encoding from the XML itself.
					parser.setInput(fis, null);
					xmlAtec = parser;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Success only means setInput did not throw; no element is read before the stream
				// is closed in finally.
				if (xmlAtec != null) {
					status = "sucesso";
				}
			} else {
				status = "atec não existe";
			}
		} else {
			status = "digite um atec";
		}
		Toast.makeText(this, status, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_atec);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		atecEdit = (EditText) findViewById(R.id.edtAtec);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

}
