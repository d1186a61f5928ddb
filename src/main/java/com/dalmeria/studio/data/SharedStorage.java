/*
 * Static helpers over the default SharedPreferences. Each put opens an editor, writes one value
 * and commits it. Each get reads one value, with the caller's default for a missing key.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Key/value settings kept in the app's default shared preferences.
 */
public class SharedStorage {

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void put(Context context, String key, String value) {
		// commit() writes to disk on the calling thread before it returns; its success flag is
		// dropped.
		preferences(context).edit().putString(key, value).commit();
	}

	public static void put(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).commit();
	}

	public static void put(Context context, String key, float value) {
		preferences(context).edit().putFloat(key, value).commit();
	}

	public static void put(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		// Reading a key that was stored with another type throws ClassCastException instead of
		// returning the default.
		return preferences(context).getInt(key, defaultValue);
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		return preferences(context).getFloat(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static void remove(Context context, String... keys) {
		final SharedPreferences.Editor editor = preferences(context).edit();
		for (String key : keys)
			editor.remove(key);
		// All the removals are committed together, in one write.
		editor.commit();
	}
}
