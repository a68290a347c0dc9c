/*
 * Writes a deflate-compressed module XML as 9.atec in bradedex/ATEC on external storage, then
 * enters names on the ATEC screen. Name 9 finds the file and the toast says "sucesso". Name 10 has
 * no file and gets "atec não existe". The toast after each click shows the outcome for the name
 * typed just before it.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.EditText;

import com.allavan.rastherandroid.screens.TestAtecActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TestAtecTest {

	/** A module file in the ATEC folder reads; a name with no file is told so. */
	@Test
	public void moduleFileIsCheckedByName() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "bradedex/ATEC");
		dir.mkdirs();
		// DeflaterOutputStream writes zlib-deflated bytes. Name 9 succeeds only if the screen
		// inflates the file it finds.
		DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(new File(dir, "9.atec")));
		out.write("<Module><InitTimeout>30</InitTimeout></Module>".getBytes("UTF-8"));
		out.close();
		TestAtecActivity screen = Robolectric.buildActivity(TestAtecActivity.class).setup().get();
		EditText name = (EditText) screen.findViewById(R.id.edtAtec);
		name.setText("9");
		screen.findViewById(R.id.btnChooseAtec).performClick();
		assertEquals("sucesso", ShadowToast.getTextOfLatestToast());
		name.setText("10");
		screen.findViewById(R.id.btnChooseAtec).performClick();
		assertEquals("atec não existe", ShadowToast.getTextOfLatestToast());
	}
}
