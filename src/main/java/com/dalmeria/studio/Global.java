/*
 * Static helpers that share no state except a map of named timers. Methods taking a Context pass
 * it through Config.remember, so any of them also stores the application context that LogCat
 * reads.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: device state, location and distance, screen density, regular expressions,
 * hashing, timers and URLs.
 */
public class Global {

	private static final double EARTH_RADIUS_IN_METERS = 6371000;
	/**
	 * A concurrent map, so timers can be started and ended from different threads; a null name
	 * throws NullPointerException.
	 */
	private static final Map<String, Long> sTimers = new ConcurrentHashMap<String, Long>();

	/**
	 * The latest last known location of any location provider as {latitude, longitude}, or
	 * {defLat, defLng} when there is none or the location permission is not granted.
	 */
	public static Double[] getLocation(Context context, Double defLat, Double defLng) {
		LocationManager manager = (LocationManager) Config.remember(context).getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Across all providers the fix with the latest getTime wins, not the most accurate
			// one; a SecurityException ends the loop, and the newest fix found before it is still
			// returned.
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
			}
		} catch (SecurityException e) {
			LogCat.warning("No permission to read the location");
		}
		// The defaults are returned as given, so null defaults give null coordinates.
		return best != null ? new Double[] { best.getLatitude(), best.getLongitude() } : new Double[] { defLat, defLng };
	}

	/** Great-circle (haversine) distance in metres between two points given in degrees. */
	public static double getDistanceFromLatLonInMeter(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// a is the squared half-chord. Example: (0, 0) to (0, 1) gives a ≈ 7.615e-5, and
		// 2·atan2(√a, √(1 − a)) ≈ 0.017453 rad, so about 111195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS_IN_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The screen density (pixels per dp). */
	public static float getDensity() {
		// System resources need no context and give the density of the default display.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	/** Pixels for dp density-independent pixels, rounded. */
	public static int getPxFromDp(int dp) {
		// Example: at density 2.625, 10 dp is 26.25, which rounds to 26.
		return Math.round(dp * getDensity());
	}

	public static boolean isLandscape(Context context) {
		return Config.remember(context).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** True when the active network is connected. */
	public static boolean hasNetworkConnection(Context context) {
		NetworkInfo network = ((ConnectivityManager) Config.remember(context)
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** True when the device can place phone calls. */
	public static boolean isTelephonyEnabled(Context context) {
		return Config.remember(context).getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * The first match of regex in input: the whole match, then each group. Null when nothing
	 * matches. flags are java.util.regex.Pattern flags (2 is CASE_INSENSITIVE).
	 */
	public static ArrayList<String> match(String regex, String input, int flags) {
		Matcher matcher = Pattern.compile(regex, flags).matcher(input);
		// An invalid regex throws PatternSyntaxException.
		if (!matcher.find()) return null;
		ArrayList<String> result = new ArrayList<String>();
		// A group that took no part in the match adds null. Example: "(\\d+)-(\\d+)" on "a 12-34"
		// gives ["12-34", "12", "34"].
		for (int i = 0; i <= matcher.groupCount(); i++) result.add(matcher.group(i));
		return result;
	}

	/** The MD5 of the UTF-8 bytes of input as 32 lower-case hex digits. */
	public static String md5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(Charset.forName("UTF-8")));
			// BigInteger drops leading zero bytes and, with signum 1, is never negative; %032x
			// pads the result back to 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts (or restarts) the timer called name. */
	public static void startTimer(String name) {
		// A second start overwrites the first, so the interval counts from the latest start.
		sTimers.put(name, System.currentTimeMillis());
	}

	/** Stops the timer called name and returns the milliseconds since it started, 0 if it did not. */
	public static long endTimer(String name) {
		// remove makes each timer single-use, so a second endTimer of the same name gives 0; the
		// wall clock is used, so clock changes shift the result.
		Long start = sTimers.remove(name);
		return start != null ? System.currentTimeMillis() - start : 0;
	}

	/**
	 * url trimmed, with its spaces encoded as %20; null for null. Strings that are not URLs pass
	 * too: ImageRecord also gets composite names such as DoublePage's "N.__.<url>".
	 */
	public static String validURL(String url) {
		// Only spaces are encoded and other characters pass untouched, e.g. " a b.jpg " becomes
		// "a%20b.jpg".
		return url != null ? url.trim().replace(" ", "%20") : null;
	}
}
