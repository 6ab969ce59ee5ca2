/*
 * Converts between epoch milliseconds and the two date texts the app uses: "yyyy-MM-dd HH:mm:ss"
 * for reading push times in UTC and for local display, and the compact UTC stamp sent as "time" in
 * signed requests. A new SimpleDateFormat is built on every call, since the class is not
 * thread-safe.
 */
package com.dorvania.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the app and the web service.
 */
public class DateUtil {

	public static final String NORMAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Pattern of the "time" parameter of the signed web service calls (UTC). */
	public static final String V2_PATTERN = "yyyyMMddHHmmss";

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" given in UTC (as the alarm push sends it).
	 *
	 * @return epoch milliseconds; the current time when the text can't be read
	 */
	public static long parseToUTCTime(String utcTime) {
		SimpleDateFormat format = new SimpleDateFormat(NORMAL_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects out-of-range fields such as a 30 February instead of rolling them
		// over.
		format.setLenient(false);
		try {
			// trim drops surrounding spaces; a null text throws here and is caught below.
			return format.parse(utcTime.trim()).getTime();
		} catch (ParseException e) {
			Log.w("DateUtil", "bad time: " + utcTime);
		} catch (NullPointerException e) {
			Log.w("DateUtil", "no time");
		}
		// Both failures fall back to the current time, so callers always get a usable value.
		return System.currentTimeMillis();
	}

	/**
	 * @return "yyyy-MM-dd HH:mm:ss" in the device's time zone
	 */
	public static String formatToNormalStyle(long time) {
		return new SimpleDateFormat(NORMAL_PATTERN, Locale.US).format(new Date(time));
	}

	/**
	 * @return "yyyyMMddHHmmss" in UTC, the request time the web service checks
	 */
	public static String formatToNormalStyleV2(long time) {
		SimpleDateFormat format = new SimpleDateFormat(V2_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Epoch 0 formats as "19700101000000", whatever the device time zone is.
		return format.format(new Date(time));
	}
}
