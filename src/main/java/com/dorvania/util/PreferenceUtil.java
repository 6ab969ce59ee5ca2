/*
 * Keeps one lazily created instance that wraps the app's private preferences file. init must run
 * before any get, put or remove, since each goes through prefs(), which throws until then. Reads
 * return null for absent keys, and writes commit synchronously.
 */
package com.dorvania.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app settings: the "profile" preferences file that ActivityHelper uses.
 * AntsApplication calls init once at start.
 */
public class PreferenceUtil {

	/** The one settings file of the app. */
	public static final String PREFERENCES_NAME = "profile";

	private static PreferenceUtil instance;

	private SharedPreferences sharedPreferences;

	/**
	 * Synchronized so two threads calling this first at the same moment still share one instance.
	 */
	public static synchronized PreferenceUtil getInstance() {
		if (instance == null) {
			instance = new PreferenceUtil();
		}
		return instance;
	}

	public void init(Context context) {
		sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored value, or null when the key is absent
	 */
	public String getString(String key) {
		return prefs().getString(key, null);
	}

	public void putString(String key, String value) {
		// commit() like ActivityHelper.saveConfig, so the value is on disk when this returns
		prefs().edit().putString(key, value).commit();
	}

	/**
	 * Commits like putString; removing a key that is absent changes nothing.
	 */
	public void remove(String key) {
		prefs().edit().remove(key).commit();
	}

	private SharedPreferences prefs() {
		if (sharedPreferences == null) {
			throw new IllegalStateException("PreferenceUtil.init(Context) has not been called");
		}
		return sharedPreferences;
	}
}
