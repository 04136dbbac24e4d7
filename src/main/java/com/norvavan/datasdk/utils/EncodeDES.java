/*
 * Encrypts bytes with DES in CBC mode with PKCS5 padding, using the class's fixed key and IV, and
 * returns Base64 text. It also decrypts raw cipher bytes with a key and IV that the caller
 * supplies. Each call builds its own key and cipher, so the two methods share no state. Both log a
 * failure and return null instead of throwing.
 */
package com.norvavan.datasdk.utils;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/***
 * DES加解密 (CBC/PKCS5Padding)
 * 
 */

public class EncodeDES {
	/**
	 * Padding rounds output up to the next multiple of the 8-byte DES block: 10 input bytes give
	 * 16, and 16 give 24, because a full pad block is added.
	 */
	private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
	private static final String Key = "YOUR_KEY";
	private static final String Iv = "YOUR_IV_";

	/***
	 * Encode
	 * 
	 * @param data
	 * @return Base64 encoded cipher text, or null on failure
	 */
	public String Encode(byte[] data) {
		String Data = null;
		try {
			// DESKeySpec takes the first 8 bytes of the default-charset encoding and throws if
			// there are fewer; the IV must encode to exactly 8 bytes or init fails.
			DESKeySpec dks = new DESKeySpec(Key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
			IvParameterSpec iv = new IvParameterSpec(Iv.getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);
			byte[] bytes = cipher.doFinal(data);
			Data = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			Log.i("EncodeDES", "Encode=>" + e.toString());
		}
		return Data;
	}

	/***
	 * Decode
	 * 
	 * @param key DES key
	 * @param content cipher text
	 * @param iv CBC initialisation vector
	 * @return plain bytes, or null on failure
	 */
	public static byte[] Decode(String key, byte[] content, String iv) {
		byte[] Decode_Data = null;
		try {
			// Takes raw cipher bytes, so Encode's Base64 text must be decoded first; a key or IV
			// differing from the encrypting side usually fails the padding check and yields null.
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
			IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, securekey, ivSpec);
			Decode_Data = cipher.doFinal(content);
		} catch (Exception e) {
			Log.i("EncodeDES", "Decode=>" + e.toString());
		}
		return Decode_Data;
	}

}
