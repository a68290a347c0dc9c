/*
 * Checks the update rules apart from the network: Md5Helper's digest of a file found in each of
 * its places, and XmlReader's reading of an update list. From the list it reads the date, and for
 * each File its name, folder and MD5. Each parse gets its own parser, because reading consumes it.
 * A list with no date must return null, not block.
 */
package com.allavan.rastherandroid;

import static org.junit.Assert.*;

import android.app.Application;

import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity.Item;
import com.allavan.rastherandroid.utils.Md5Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

	/**
	 * The first File has a Directory and the second has none, so the second's folder must read
	 * back as null. The MD5 values come back exactly as written.
	 */
	private static final String LIST = "<Update><uDate>20/05/2015 10:00</uDate><Files>"
			+ "<File><FileName>5.atec</FileName><Directory>Atec</Directory><MD5>AB12</MD5></File>"
			+ "<File><FileName>rpcsqlitecr.db</FileName><MD5>cd34</MD5></File></Files></Update>";

	/** The MD5 the list carries is the file's hex digest, wherever the file lies; no file throws. */
	@Test
	public void md5OfAFileInEachPlace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The same three bytes go into the app's Atec folder and into its files folder, so all
		// three calls below must give one digest.
		File atec = new File(app.getDir("Atec", 0), "a"), files = new File(app.getFilesDir(), "b");
		Files.write(atec.toPath(), "abc".getBytes());
		Files.write(files.toPath(), "abc".getBytes());
		// The well-known lowercase hex MD5 of "abc".
		String md5OfAbc = "900150983cd24fb0d6963f7d28e17f72";
		// With true, a name plus a folder is looked up under getDir(folder), and a null folder
		// means getFilesDir. With false, the path is taken as it is.
		assertEquals(md5OfAbc, Md5Helper.getMD5Checksum(true, app, "a", "Atec"));
		assertEquals(md5OfAbc, Md5Helper.getMD5Checksum(true, app, "b", null));
		assertEquals(md5OfAbc, Md5Helper.getMD5Checksum(false, app, atec.getPath(), null));
		try {
			Md5Helper.getMD5Checksum(true, app, "none", "Atec");
			// fail() raises an AssertionError, which catch (Exception) does not catch. So the test
			// fails unless the missing file throws.
			fail();
		} catch (Exception missing) {
		}
	}

	/** The list gives its date, and each File its name, folder (null when none) and MD5. */
	@Test
	public void updateListParse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("20/05/2015 10:00", XmlReader.getXmlUDate(parser(), app));
		ArrayList<Item> items = XmlReader.getXmlFilenameMD5(parser(), app);
		assertEquals(2, items.size());
		assertEquals("Atec", items.get(0).getString(SettingsActivity.ITEM_DIRECTORY));
		assertEquals("AB12", items.get(0).getString(SettingsActivity.ITEM_MD5));
		assertEquals("rpcsqlitecr.db", items.get(1).getString(SettingsActivity.ITEM_FILE_NAME));
		assertNull(items.get(1).getString(SettingsActivity.ITEM_DIRECTORY));
		assertEquals("cd34", items.get(1).getString(SettingsActivity.ITEM_MD5));
	}

	/** A list without uDate gives no date; the read ends with the document. */
	@Test
	public void updateListWithoutDate() throws Exception {
		final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader("<Update><Files></Files></Update>"));
		final Application app = RuntimeEnvironment.getApplication();
		// The read runs on a daemon thread and get waits 10 s. A read that never returns then
		// fails the test with a timeout and does not keep the JVM alive.
		FutureTask<String> read = new FutureTask<String>(() -> XmlReader.getXmlUDate(parser, app));
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		assertNull(read.get(10, TimeUnit.SECONDS));
	}

	/**
	 * A new parser each call, since a pull parser cannot be rewound once it has been read.
	 */
	private static XmlPullParser parser() throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(LIST));
		return parser;
	}
}
