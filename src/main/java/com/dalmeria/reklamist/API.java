/*
 * Sends requests to the backend and unwraps the JSON replies. Each public call builds a Record of
 * POST fields, including the device's Android ID as device_key, and passes it to execute. execute
 * appends the script name to the configured base URL and reads the reply through RemoteContent.
 * The caller then picks out the nested "response" record.
 */
package com.dalmeria.reklamist;

import android.content.Context;
import android.provider.Settings;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;

import java.io.IOException;

import org.json.JSONException;

public class API {
	public static Record login(Context context, String username, String password) throws IllegalArgumentException, IOException, JSONException {
		// Returns the nested response record, not the whole reply.
		return execute(context, "login", new Record("username", username, "password", password, "device_key", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))).getRecord("response");
	}
	
	public static boolean subscribe(Context context, String registrationKey) throws IllegalArgumentException, IOException, JSONException {
        String device_key = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The result is the boolean success field inside the response record.
		return execute(context, "subscribe", new Record("type", "android", "device_key", device_key, "registration_key", registrationKey)).getRecord("response").getBool("success");
	}
	
	/**
	 * Perform a request.
	 * 
	 * @param context parent context
	 */
	private static Record execute(Context context, String script, Record post) throws IOException, JSONException {
		return RemoteContent.readJSON(Config.getString(R.string._base_url, context) + script, null, post, context);
	}
}
