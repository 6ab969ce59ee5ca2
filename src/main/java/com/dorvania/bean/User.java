/*
 * Keeps no fields of its own: every getter and setter reads or writes the app settings through
 * PreferenceUtil under one of the keys below. Two User instances therefore always see the same
 * account. Login state is just whether a token is stored. logout clears every key in ALL_KEYS.
 */
package com.dorvania.bean;

import com.dorvania.util.PreferenceUtil;

/**
 * The signed-in account. Every field lives in the app settings (PreferenceUtil) under the keys below,
 * so screens that read getConfig("TOKEN") etc. see the login, and it survives a restart.
 */
public class User {

	public static final String KEY_USER_NAME = "USER_NAME";
	public static final String KEY_USER_PASSWORD = "USER_PASSWORD";
	public static final String KEY_TOKEN = "TOKEN";
	public static final String KEY_TOKEN_SECRET = "TOKEN_SECRET";
	public static final String KEY_USER_TYPE = "USER_TYPE";
	public static final String KEY_K3_URL = "K3_URL";
	public static final String KEY_K3_ACCESS_KEY = "K3_ACCESS_KEY";
	public static final String KEY_K3_PUBLIC_TOKEN = "K3_PUBLIC_TOKEN";
	public static final String KEY_K3_PUBLIC_SECRET = "K3_PUBLIC_SECRET";
	public static final String KEY_K3_PRIVATE_TOKEN = "K3_PRIVATE_TOKEN";
	public static final String KEY_K3_PRIVATE_SECRET = "K3_PRIVATE_SECRET";

	/**
	 * logout removes only the keys listed here, so a new key must be added here as well, or its
	 * value would survive a logout.
	 */
	private static final String[] ALL_KEYS = { KEY_USER_NAME, KEY_USER_PASSWORD, KEY_TOKEN, KEY_TOKEN_SECRET,
			KEY_USER_TYPE, KEY_K3_URL, KEY_K3_ACCESS_KEY, KEY_K3_PUBLIC_TOKEN, KEY_K3_PUBLIC_SECRET,
			KEY_K3_PRIVATE_TOKEN, KEY_K3_PRIVATE_SECRET };

	/**
	 * @return whether a token is stored
	 */
	public boolean isLogin() {
		// Only the token counts: an empty token means logged out, even if other fields are still
		// stored.
		String token = get(KEY_TOKEN);
		return token != null && token.length() > 0;
	}

	/**
	 * Removes every stored field of the account.
	 */
	public void logout() {
		// After this, isLogin is false whatever PreferenceUtil returns for a missing key, because
		// the token value is no longer a non-empty string.
		for (String key : ALL_KEYS) {
			PreferenceUtil.getInstance().remove(key);
		}
	}

	public String getUserName() {
		return get(KEY_USER_NAME);
	}

	/**
	 * Each setter goes through set, so passing null removes the key.
	 */
	public void setUserName(String userName) {
		set(KEY_USER_NAME, userName);
	}

	public void setUserPassword(String userPassword) {
		set(KEY_USER_PASSWORD, userPassword);
	}

	public void setUserToken(String token) {
		set(KEY_TOKEN, token);
	}

	public void setUserTokenSecret(String tokenSecret) {
		set(KEY_TOKEN_SECRET, tokenSecret);
	}

	public void setUserType(String userType) {
		set(KEY_USER_TYPE, userType);
	}

	/**
	 * @return the K3 storage address (Auth_url of the login reply)
	 */
	public String getK3Url() {
		return get(KEY_K3_URL);
	}

	public void setK3Url(String k3Url) {
		set(KEY_K3_URL, k3Url);
	}

	public String getK3AccessKey() {
		return get(KEY_K3_ACCESS_KEY);
	}

	public void setK3AccessKey(String k3AccessKey) {
		set(KEY_K3_ACCESS_KEY, k3AccessKey);
	}

	public String getK3PublicToken() {
		return get(KEY_K3_PUBLIC_TOKEN);
	}

	public void setK3PublicToken(String k3PublicToken) {
		set(KEY_K3_PUBLIC_TOKEN, k3PublicToken);
	}

	public String getK3PublicSecret() {
		return get(KEY_K3_PUBLIC_SECRET);
	}

	public void setK3PublicSecret(String k3PublicSecret) {
		set(KEY_K3_PUBLIC_SECRET, k3PublicSecret);
	}

	public String getK3PrivateToken() {
		return get(KEY_K3_PRIVATE_TOKEN);
	}

	public void setK3PrivateToken(String k3PrivateToken) {
		set(KEY_K3_PRIVATE_TOKEN, k3PrivateToken);
	}

	public String getK3PrivateSecret() {
		return get(KEY_K3_PRIVATE_SECRET);
	}

	public void setK3PrivateSecret(String k3PrivateSecret) {
		set(KEY_K3_PRIVATE_SECRET, k3PrivateSecret);
	}

	/**
	 * What a missing key gives depends on PreferenceUtil.getString, which is not defined here.
	 */
	private static String get(String key) {
		return PreferenceUtil.getInstance().getString(key);
	}

	/** A null value removes the key. */
	private static void set(String key, String value) {
		// Removing the key instead of storing null leaves no value from an earlier login behind.
		if (value == null) {
			PreferenceUtil.getInstance().remove(key);
		} else {
			PreferenceUtil.getInstance().putString(key, value);
		}
	}
}
