/*
 * Checks that a list of function IDs, joined with ";", equals an encrypted value once it is
 * decrypted with the database key. A single shared instance holds that value between cipher() and
 * isValid().
 */
package com.allavan.rastherandroid.choice;

import com.allavan.rastherandroid.controller.Cryptography;
import com.allavan.rastherandroid.controller.Security;

import java.util.Arrays;
import java.util.Iterator;

public class FunctionValidator {
	private static FunctionValidator instance;
	private String cipher = "";

	public static FunctionValidator getInstace() {
		if (instance == null)
			instance = new FunctionValidator();
		return instance;
	}

	public FunctionValidator cipher(String cipher) {
		this.cipher = cipher;
		return this;
	}

	/**
	 * For ["3","7","9"] the plain text is "3;7;9"; an empty array gives an empty string.
	 */
	public boolean isValid(String[] functions) {
		Iterator<String> it = Arrays.asList(functions).iterator();

		// function ids joined with ';'
		String textPlan = "";
		while (it.hasNext()) {
			textPlan += String.format("%s%s", it.next(), (it.hasNext() ? ";" : ""));
		}

		// Overwrites the stored value, so cipher() must be called again before each check.
		cipher = Cryptography.decriptString(cipher, Security.getKeyDataBase());

		return textPlan.equals(cipher);
	}
}
