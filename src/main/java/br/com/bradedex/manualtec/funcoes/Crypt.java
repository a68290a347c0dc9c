/*
 * Decrypts a file with a fixed layout into an in-memory stream. The layout is a skipped 19-byte
 * header, a 4-byte value that must equal 1, a 4-byte length field, a 24-character Base64 IV, and
 * then Base64 ciphertext to the end of the file. The key bytes come from getStr, which XORs two
 * strings against each other in mirrored order. Both the key and the IV are cut or zero-padded to
 * the cipher's block size before the key and IV specs are built.
 */
package br.com.bradedex.manualtec.funcoes;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
	
	public static BufferedInputStream Decrypt(FileInputStream parquivo)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException,
			ShortBufferException {
		int i, user, l, aux;
		FileInputStream arquivo;
		InputStream InputStream;
		StringBuffer dataCode64, IVCode64;
		Cipher aes;
		byte key[], iv[], data[], result[];
		SecretKeySpec keySpec;
		IvParameterSpec ivSpec;

		arquivo = parquivo;

		for (i = 0; i < 19; i++)
			arquivo.read();

		// The four bytes are combined least significant first, so the bytes 01 00 00 00 give 1.
		// Any other value rejects the file with IllegalArgumentException.
		for (user = 0, i = 0; i < 4; i++)
			user += arquivo.read() << (i * 8);
		if (user != 1)
			throw new IllegalArgumentException("");

		for (l = 0, i = 0; i < 4; i++)
			l += arquivo.read() << (i * 8);

		key = getStr().getBytes();

		IVCode64 = new StringBuffer();
		for (i = 0; i < 24; i++)
			IVCode64.append((char) arquivo.read());

		iv = Base64.decode(IVCode64.toString(), Base64.DEFAULT); // IV

		dataCode64 = new StringBuffer();
		while ((aux = arquivo.read()) != -1)
			dataCode64.append((char) aux);
		// The stream passed in is closed here, so callers must not read from it afterwards. All of
		// the plaintext is returned from memory.
		arquivo.close();

		data = Base64.decode(dataCode64.toString(), Base64.DEFAULT); 
		
		aes = Cipher.getInstance("");

		key = Arrays.copyOf(key, aes.getBlockSize());
		iv = Arrays.copyOf(iv, aes.getBlockSize());

		keySpec = new SecretKeySpec(key, "AES");
		ivSpec = new IvParameterSpec(iv);

		// Initialize the cipher for decryption
		aes.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		 																	
		result = aes.doFinal(data);
		
		InputStream = new ByteArrayInputStream(result);

		return new BufferedInputStream(InputStream);

	}


	public static String getStr() {

		String c = "";
		String ret = "", chave = "";
		Integer j = c.length(), i = 0;

		// Character i of c is XORed with character j-i-1 of chave, so the first character pairs
		// with the last. chave must be at least as long as c, or charAt throws.
		for (i = 0; i < j; i++)
			ret += ((char) (c.charAt(i) ^ chave
					.charAt(j - i - 1)));

		return ret;
	}
}
