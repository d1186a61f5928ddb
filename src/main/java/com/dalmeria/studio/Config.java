/*
 * Reads string and integer settings from resources. As a side effect it stores the application
 * context of each call, which LogCat and other static helpers read later through getContext.
 */
package com.dalmeria.studio;

import android.content.Context;

/**
 * Reads the app's configuration values, the string resources whose names start with "_".
 */
public class Config {

	/** The application context of the last framework call that had one; LogCat reads through it. */
	private static volatile Context sContext;

	public static String getString(int resId, Context context) {
		// The string is resolved with the caller's context, not the stored application one.
		return remember(context).getString(resId);
	}

	/** The value of an integer setting kept as a string resource. */
	public static int getInt(int resId, Context context) {
		// trim lets " 3 " parse as 3; text that is not an integer throws NumberFormatException.
		return Integer.parseInt(getString(resId, context).trim());
	}

	/** Keeps the application context of context for getContext, and returns context. */
	static Context remember(Context context) {
		// Storing the application context rather than context avoids holding an activity; volatile
		// makes the latest value visible to other threads.
		sContext = context.getApplicationContext();
		return context;
	}

	/** The remembered application context, null until a Config or Global call has passed one. */
	static Context getContext() {
		return sContext;
	}
}
