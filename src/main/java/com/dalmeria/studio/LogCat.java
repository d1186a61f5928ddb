/*
 * Wraps android.util.Log with a fixed tag and gates debug checks by a level read once from
 * resources. It gets its context from Config, so logging works before any context is known, and
 * resource lookups start once some Config or Global call has stored one.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.util.Log;

/**
 * Writes to the Android log under one tag. The app's "_debug_level" string resource sets the debug
 * level that isDebugValue compares with.
 */
public class LogCat {

	private static final String TAG = "Dalmeria";
	/**
	 * Null until read; once set it is never read again, so later changes to the resource are not
	 * seen.
	 */
	private static Integer sDebugLevel;

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void warning(String message) {
		Log.w(TAG, message);
	}

	public static void verbose(String message) {
		Log.v(TAG, message);
	}

	/** Logs a string resource; only its id when no context is known yet. */
	public static void verbose(int resId) {
		Context context = Config.getContext();
		verbose(context != null ? context.getString(resId) : "String resource " + resId);
	}

	/**
	 * True when level is at most the debug level. The level is read once from "_debug_level"
	 * through the context remembered by Config; before any is known only level 0 passes.
	 */
	public static boolean isDebugValue(int level) {
		Context context = Config.getContext();
		if (sDebugLevel == null && context != null) {
			// The resource must exist once a context is known: a missing name gives id 0 and
			// getString throws Resources.NotFoundException, and a non-integer value throws
			// NumberFormatException.
			sDebugLevel = Config.getInt(context.getResources().getIdentifier("_debug_level", "string",
					context.getPackageName()), context);
		}
		// Example: with _debug_level "2", levels 0, 1 and 2 pass and 3 does not.
		return level <= (sDebugLevel != null ? sDebugLevel : 0);
	}
}
