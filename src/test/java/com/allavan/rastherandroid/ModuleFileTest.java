/*
 * Checks Utils.getXmlParserFromModule on files named by id plus ".atec" in the app's "Atec"
 * folder: zlib-deflated XML gives a pull parser over the inflated text, plain XML gives null.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;

import android.app.Application;

import com.allavan.rastherandroid.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModuleFileTest {

	/** A module file is zlib data: it is inflated and read; data that does not inflate gives no parser. */
	@Test
	public void moduleFileInflatesToTheXmlRead() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = app.getDir("Atec", 0);
		// DeflaterOutputStream with its defaults writes zlib format, header and checksum included.
		DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(new File(dir, "7.atec")));
		out.write("<Module><InitTimeout>30</InitTimeout></Module>".getBytes("UTF-8"));
		out.close();
		XmlPullParser parser = Utils.getXmlParserFromModule(app, "7");
		// The first nextTag reaches Module, the second InitTimeout.
		parser.nextTag();
		parser.nextTag();
		assertEquals("InitTimeout", parser.getName());
		assertEquals("30", parser.nextText());

		FileOutputStream plain = new FileOutputStream(new File(dir, "8.atec"));
		plain.write("<Module/>".getBytes("UTF-8"));
		plain.close();
		// Uncompressed bytes do not inflate, so the method returns null instead of a parser.
		assertNull(Utils.getXmlParserFromModule(app, "8"));
	}
}
