/*
 * Turns incoming push broadcasts into calls on a subclass. A message broadcast becomes a Record
 * handed to handleMessage. A registration broadcast, or an explicit register() call, goes through
 * updateRegistrationId, which compares the id with the one in the default SharedPreferences and,
 * only when they differ, stores it and calls handleNewRegistrationId. The wake lock lives in a
 * field of this instance, so acquireLock and releaseLock must be called on the same object.
 */
package com.dalmeria.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.dalmeria.studio.data.Record;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Receives push messages and registration ids (com.google.android.c2dm.intent.RECEIVE and
 * REGISTRATION broadcasts) and registers the device with the push service. The registration id
 * is kept in the default SharedPreferences; subclasses hear of a changed id and of each message.
 */
public abstract class PushBroadcastReceiver extends BroadcastReceiver {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * Preference key of the stored registration id, shared by setRegistrationId and
	 * updateRegistrationId.
	 */
	private static final String REGISTRATION_ID = "push_registration_id";
	/** The code passed to onGooglePlayServicesError when the push service cannot be reached. */
	private static final int SERVICE_NOT_AVAILABLE = 1;

	private PowerManager.WakeLock mWakeLock;

	/** The push sender id to register with. */
	protected abstract String defineSenderId(Context context);

	/** Called when registering with the push service failed. */
	protected abstract void onGooglePlayServicesError(Context context, int code);

	/** Called once the stored registration id has changed from oldID (null at first) to newID. */
	protected abstract void handleNewRegistrationId(Context context, String oldID, String newID);

	/** Called for each push message; every extra of the message is a String value. */
	protected abstract void handleMessage(Context context, Record message);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			Record message = new Record();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					// Every extra becomes its toString() form, so a number 3 arrives as "3"; a
					// null extra keeps its key with a null value.
					message.put(key, value != null ? value.toString() : null);
				}
			}
			handleMessage(context, message);
		} else if (ACTION_REGISTRATION.equals(intent.getAction()) && intent.getStringExtra("registration_id") != null) {
			updateRegistrationId(context, intent.getStringExtra("registration_id"));
		}
	}

	/**
	 * Registers with the push service for senderId (defineSenderId when null) and returns the
	 * registration id, or null after calling onGooglePlayServicesError. A changed id is stored and
	 * handed to handleNewRegistrationId. Blocks on the push service: call it off the main thread.
	 */
	public String register(Context context, String senderId) {
		try {
			String id = GoogleCloudMessaging.getInstance(context)
					.register(senderId != null ? senderId : defineSenderId(context));
			// An id from register() passes the same change check as one from a broadcast, so
			// registering again with an unchanged id calls nothing.
			updateRegistrationId(context, id);
			return id;
		} catch (IOException e) {
			LogCat.warning("Push registration failed: " + e.getMessage());
			onGooglePlayServicesError(context, SERVICE_NOT_AVAILABLE);
			return null;
		}
	}

	/** Stores id as the registration id; null removes it. */
	public void setRegistrationId(Context context, String id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(REGISTRATION_ID, id).apply();
	}

	/** Keeps the CPU awake until releaseLock. */
	public void acquireLock(Context context) {
		// Releasing first means a second acquireLock replaces the lock instead of leaving the old
		// one held with no reference to it.
		releaseLock();
		mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":push");
		mWakeLock.acquire();
	}

	/** Releases the lock of acquireLock, if it holds one. */
	public void releaseLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		mWakeLock = null;
	}

	private void updateRegistrationId(Context context, String newID) {
		String oldID = PreferenceManager.getDefaultSharedPreferences(context).getString(REGISTRATION_ID, null);
		// The first id is compared against null, so it always counts as changed, and
		// handleNewRegistrationId gets oldID null.
		if (!newID.equals(oldID)) {
			// The id is stored before the callback runs, so the callback already reads the new
			// value.
			setRegistrationId(context, newID);
			handleNewRegistrationId(context, oldID, newID);
		}
	}
}
