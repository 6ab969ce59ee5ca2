/*
 * Encodes bytes as one unbroken line of padded standard Base64.
 */
package com.dorvania.http;

import android.util.Base64;

/**
 * Standard Base64 (with padding, no line breaks), as the K3 signatures need.
 */
public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
