/*
 * Computes a keyed SHA-1 digest over UTF-8 text and returns it as single-line Base64, turning the
 * checked crypto and encoding exceptions into unchecked ones.
 */
package com.dorvania.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 signature used by Encryption for the web service requests.
 */
public class hmac_sha1 {

	private static final String ALGORITHM = "HmacSHA1";

	/**
	 * @param key the HMAC key
	 * @param data the data to sign
	 * @return the HMAC-SHA1 of data (both UTF-8) in Base64, without line breaks
	 */
	public static String hmac_sha1(String key, String data) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));
			byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
			return Base64.encodeToString(raw, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm or charset is a platform fault, so it is reported as
			// IllegalStateException. A key the Mac rejects is the caller's fault, so it becomes
			// IllegalArgumentException.
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
