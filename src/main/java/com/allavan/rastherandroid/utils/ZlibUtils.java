package com.allavan.rastherandroid.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class ZlibUtils {

	/**
	 * Inflates zlib data into the private file temp.xml. Data that does not inflate leaves no
	 * temp.xml, so the reader fails instead of parsing the module read before.
	 */
	public static void decompressToInternalFile(Context context, byte[] data) {
		context.deleteFile("temp.xml");
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
				FileOutputStream out = context.openFileOutput("temp.xml", Context.MODE_PRIVATE)) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			context.deleteFile("temp.xml");
		}
	}
}
