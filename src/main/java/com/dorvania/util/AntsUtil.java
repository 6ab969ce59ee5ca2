/*
 * Static helpers for reading little-endian numbers and zero-terminated text from camera replies,
 * for comparing a firmware version string with AUDIO_MIN_VERSION, and for naming new recordings.
 */
package com.dorvania.util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Byte and naming helpers for the camera replies and the recorded files.
 */
public class AntsUtil {

	/**
	 * Lowest firmware version (major, minor, patch) that carries sound. Older firmware sends video only.
	 */
	public static final int[] AUDIO_MIN_VERSION = { 2, 0, 0 };

	/**
	 * Reads a little-endian int from the first 4 bytes (fewer when the array is shorter).
	 */
	public static int bytes2int(byte[] b) {
		int value = 0;
		int n = Math.min(4, b.length);
		for (int i = 0; i < n; i++) {
			// Byte i is masked to 0..255 and shifted by 8*i, e.g. {0x01, 0x02} gives 0x0201 = 513.
			value |= (b[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Reads a little-endian short from the first 2 bytes.
	 */
	public static short bytes2short(byte[] b) {
		int value = 0;
		int n = Math.min(2, b.length);
		for (int i = 0; i < n; i++) {
			value |= (b[i] & 0xFF) << (8 * i);
		}
		// The cast keeps the sign: {0xFF, 0xFF} gives -1.
		return (short) value;
	}

	/**
	 * Text of a zero-terminated byte buffer: the bytes before the first 0 (all of them if there is none).
	 */
	public static String byteArrayToString(byte[] b) {
		// A null buffer gives empty text instead of throwing.
		if (b == null) {
			return "";
		}
		int len = 0;
		while (len < b.length && b[len] != 0) {
			len++;
		}
		try {
			return new String(b, 0, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The platform's default charset is used if UTF-8 were not available.
			return new String(b, 0, len);
		}
	}

	/**
	 * Whether the camera firmware carries sound, from the version string of the 4630 reply.
	 * The first numbers in the text (e.g. "2.1.5" in "V2.1.5_20140301") are compared with
	 * AUDIO_MIN_VERSION; a text without a number counts as no sound.
	 */
	public static boolean checkSupportAudio(String fwVersion) {
		if (fwVersion == null) {
			return false;
		}
		int[] version = new int[AUDIO_MIN_VERSION.length];
		int part = -1;
		int i = 0;
		// skip any prefix up to the first digit
		while (i < fwVersion.length() && !Character.isDigit(fwVersion.charAt(i))) {
			i++;
		}
		if (i == fwVersion.length()) {
			return false;
		}
		// Up to three dot-separated numbers are read and any other character ends the scan.
		// "V2.1.5_20140301" reads as 2, 1, 5 and stops at '_'. A fourth dot moves part past the
		// array and ends the loop.
		while (i < fwVersion.length() && part < version.length) {
			char c = fwVersion.charAt(i);
			if (Character.isDigit(c)) {
				if (part < 0) {
					part = 0;
				}
				version[part] = version[part] * 10 + (c - '0');
			} else if (c == '.') {
				part++;
			} else {
				break;
			}
			i++;
		}
		// The first part that differs decides the result; missing parts stay 0, so "2" reads as
		// 2.0.0, equals the minimum and gives true, while "1.9.9" gives false.
		for (int k = 0; k < version.length; k++) {
			if (version[k] != AUDIO_MIN_VERSION[k]) {
				return version[k] > AUDIO_MIN_VERSION[k];
			}
		}
		return true;
	}

	/**
	 * Name of a new recording from the local time, e.g. VID_20140301_142501.mp4.
	 */
	public static String getVedioFileNameWithTime() {
		// Quoted letters are literal, and Locale.US keeps the digits ASCII whatever the device
		// language.
		return new SimpleDateFormat("'VID_'yyyyMMdd_HHmmss'.mp4'", Locale.US).format(new Date());
	}
}
