package com.allavan.rastherandroid.controller;

import java.util.ArrayList;

/**
 * Cipher of the bytes exchanged with the device. The data shipped is plain: there is no cipher
 * and no key, so a byte is handed on unchanged as two upper-case hex digits. The session key is
 * kept from SetCrypt to ClearCrypt, but nothing depends on it.
 */
public class Security {

	private static volatile ArrayList<String> sessionKey;

	public static void ClearCrypt() {
		sessionKey = null;
	}

	public static void SetCrypt(ArrayList<String> key) {
		sessionKey = key;
	}

	/**
	 * @param hexByte one byte as hex text: one or two digits, either case, or "-1" (FF)
	 */
	public static String Encrypt(String hexByte) {
		return String.format("%02X", Integer.parseInt(hexByte, 16) & 0xFF);
	}

	public static String Decrypt(String hexByte) {
		return Encrypt(hexByte);
	}

	/**
	 * Mask of the seed to key algorithm (CommunicationProtocol.generateKey); no secret here.
	 */
	public static long getKeySeedKey() {
		return 0;
	}

	public static String getKeyDataBase() {
		return "";
	}

	public static String getKeyModule(String module) {
		return "";
	}
}
