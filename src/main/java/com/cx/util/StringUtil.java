/*
 * Derives one AES key from a passphrase and encrypts a string into Base64 of a fresh 16-byte IV
 * followed by the CBC cipher text; decryption reads that IV back from the first 16 bytes and
 * deciphers the rest. Any failure, including text that is not in this format, comes out as
 * IllegalStateException.
 */
package com.cx.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts short texts with AES, keyed by the given key, as Base64 text that
 * SharedPreferences can hold: a random IV followed by the cipher text.
 */
public class StringUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private SecretKeySpec mKey;

	public StringUtil(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			// The key is the first 16 bytes of the SHA-256 digest of the UTF-8 key text, so
			// AES-128 is used and the same key text always gives the same key.
			mKey = new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encryptStr(String str) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(str.getBytes("UTF-8"));
			byte[] all = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(body, 0, all, iv.length, body.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decryptStr(String str) {
		try {
			byte[] all = Base64.decode(str, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
