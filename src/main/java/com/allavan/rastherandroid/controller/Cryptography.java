package com.allavan.rastherandroid.controller;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's stored data (database strings, module files). The data shipped is plain, so
 * nothing is deciphered and the key is not used.
 */
public class Cryptography {

	public static String decriptString(String cipherText, String key) {
		return cipherText;
	}

	/**
	 * Returns the file's bytes, or none when it cannot be read.
	 */
	public static byte[] decriptFileToByte(File file, String key, String module) {
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
		return data;
	}
}
