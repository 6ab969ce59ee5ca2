package com.dorvania.util;

/**
 * Provide some static function to encrypt some data.
 *
 */
public class Encryption {
    /**
     * Computes the HMAC-SHA1 signature of the given data.
     *
     * @param summary the data to sign.
     * @param key the HMAC-SHA1 key.
     * @return the signature returned by hmac_sha1.
     */
    public static String EnResult(String summary,String key) {
    	// The key goes first and the data second in this call.
    	return hmac_sha1.hmac_sha1(key, summary);
    }

}
