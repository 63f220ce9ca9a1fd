/*
 * Stores one device-info string with an expiry time in a private SharedPreferences file, and reads
 * both back together as a JSON object.
 */
package com.fast.defaultnotch.youkia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the notch centre's device info with the time it expires.
 */
public class SharePreferencesUtil {
	private static final String NAME = "fast_notch";
	private static final String KEY_DATA = "data";
	private static final String KEY_EXPIRATION = "expirationTime";

	/**
	 * {"data": the saved string, "expirationTime": ms}, or null when nothing is saved.
	 */
	public static JSONObject getDeviceInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		// Only the data key decides whether anything is saved; if the expiry is missing, it reads
		// as 0.
		if (!sp.contains(KEY_DATA)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_DATA, sp.getString(KEY_DATA, ""));
			json.put(KEY_EXPIRATION, sp.getLong(KEY_EXPIRATION, 0));
			return json;
		} catch (JSONException e) {
			return null;
		}
	}

	public static void saveDeviceInfo(Context context, String data, long expirationTime) {
		// apply writes to disk in the background, but a read right after it already sees the new
		// values.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_DATA, data)
				.putLong(KEY_EXPIRATION, expirationTime)
				.apply();
	}

	public static void clearDeviceInfo(Context context) {
		// Clears every key in the fast_notch file, not only the two written here.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
