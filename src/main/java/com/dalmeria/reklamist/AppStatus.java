/*
 * Stores small app-wide settings in SharedStorage under fixed keys, each behind a static setter
 * and getter. The settings are the last known position, note and image counts, the notification
 * opt-in, the last category and a folders directory. Getters fall back to defaults when a key is
 * absent: zero for numbers and position, and true for notifications. getFolderPath also picks and
 * saves a default directory when none is stored or the stored one no longer exists.
 */
package com.dalmeria.reklamist;

import android.content.Context;
import android.os.Environment;

import com.dalmeria.studio.data.SharedStorage;

import java.io.File;

public class AppStatus {

	private static final String NOTES = "notes";
	private static final String IMAGES = "images";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ALLOW_NOTIFICATIONS = "allow_notifications";
	private static final String FOLDERS_PATH = "folders_path";
	private static final String LAST_CATEGORY = "last_category";

	public static void setPosition(Context context, float latitude, float longitude) {
		SharedStorage.put(context, LATITUDE, latitude);
		SharedStorage.put(context, LONGITUDE, longitude);
	}

	/**
	 * Position is stored as float and widened to double on read, so precision beyond float is
	 * lost. An unset position reads as 0.0.
	 */
	public static double getLatitude(Context context) {
		return SharedStorage.getFloat(context, LATITUDE, 0f);
	}

	public static double getLongitude(Context context) {
		return SharedStorage.getFloat(context, LONGITUDE, 0f);
	}

	public static void setNumberOfNotes(Context context, int notes) {
		SharedStorage.put(context, NOTES, notes);
	}

	public static int getNumberOfNotes(Context context) {
		return SharedStorage.getInt(context, NOTES, 0);
	}

	public static void setNumberOfImages(Context context, int images) {
		SharedStorage.put(context, IMAGES, images);
	}

	public static int getNumberOfImages(Context context) {
		return SharedStorage.getInt(context, IMAGES, 0);
	}

	public static void setFolderPath(Context context, String path) {
		SharedStorage.put(context, FOLDERS_PATH, path);
	}

	public static String getFolderPath(Context context) {
		String folderPath = SharedStorage.getString(context, FOLDERS_PATH, null);

		// Example: with external storage mounted and an external cache dir present, the path
		// becomes that dir's path plus /folders/ and is saved. The check tests whether the
		// directory exists, so a saved path whose directory was never created is rebuilt and saved
		// again on the next call.
		if (folderPath == null || !new File(folderPath).exists()) {

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& context.getExternalCacheDir() != null) {
				folderPath = context.getExternalCacheDir().getPath();
			} else {
				folderPath = context.getCacheDir().getPath();
			}
			folderPath += "/folders/";

			setFolderPath(context, folderPath);
		}

		return folderPath;
	}

	public static void setAllowNotifications(Context context, boolean allowNotifications) {
		SharedStorage.put(context, ALLOW_NOTIFICATIONS, allowNotifications);
	}

	public static boolean getAllowNotifications(Context context) {
		// Notifications stay on until setAllowNotifications stores false.
		return SharedStorage.getBoolean(context, ALLOW_NOTIFICATIONS, true);
	}

	public static void setLastCategory(Context context, int category) {
		SharedStorage.put(context, LAST_CATEGORY, category);
	}

	public static int getLastCategory(Context context) {
		return SharedStorage.getInt(context, LAST_CATEGORY, 0);
	}

}
