package com.allavan.rastherandroid.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Helper {

	/**
	 * Returns the file's MD5 as lower-case hex. internal: fileName is in the app's directory
	 * getDir(directory), or in its files directory when directory is null; otherwise fileName is a
	 * full path. A missing file throws.
	 */
	public static String getMD5Checksum(boolean internal, Context context, String fileName, String directory) throws Exception {
		InputStream in;
		if (!internal) {
			in = new FileInputStream(fileName);
		} else if (directory != null) {
			in = new FileInputStream(new File(context.getDir(directory, Context.MODE_PRIVATE), fileName));
		} else {
			in = context.openFileInput(fileName);
		}

		MessageDigest md = MessageDigest.getInstance("MD5");
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				md.update(buf, 0, len);
			}
		} finally {
			in.close();
		}

		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
