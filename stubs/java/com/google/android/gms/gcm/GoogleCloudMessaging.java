// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm of Google Play services), which cannot be had here.
// register() hands out a registration id; messages reach the app as com.google.android.c2dm.intent.RECEIVE broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The push service client of an app.
 */
public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Registers this app on this device for the senders and returns its registration id: the same
	 * for the same senders, package and device (ANDROID_ID). Needs a connected network, as the
	 * service does; fails with "SERVICE_NOT_AVAILABLE" otherwise.
	 */
	public String register(String... senderIds) throws IOException {
		NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) throw new IOException("SERVICE_NOT_AVAILABLE");

		String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The id is a SHA-256 hex digest of the senders, package and ANDROID_ID, computed on the
		// device, whereas the real register() asks Google's servers and returns the id they issue.
		String source = TextUtils.join(",", senderIds) + "|" + mContext.getPackageName() + "|" + device;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(Charset.forName("UTF-8")));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
