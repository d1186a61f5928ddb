/*
 * Keeps objects in memory under string keys, each with an optional expiry time in milliseconds.
 * put stores the value with its expiry. get drops an entry lazily once that time has passed, so an
 * expired entry takes a slot until it is read or evicted.
 */
package com.dalmeria.studio;

import android.util.LruCache;

/**
 * An in-memory cache shared by the app, holding the most recently used objects (RemoteContent
 * keeps the drawables it loaded here).
 */
public class Cache {

	/**
	 * Holds up to 64 entries, each counted as one, and the least recently used goes first;
	 * android's LruCache rejects a null key with a NullPointerException.
	 */
	private static final LruCache<String, Entry> sEntries = new LruCache<String, Entry>(64);

	/** The cached object, or null when it is missing or has expired. */
	public static Object get(String key) {
		Entry entry = sEntries.get(key);
		if (entry != null && entry.expires < System.currentTimeMillis()) {
			sEntries.remove(key);
			entry = null;
		}
		return entry != null ? entry.value : null;
	}

	/** Caches value under key for lifetime seconds, or with no expiry when lifetime is null. */
	public static void put(String key, Object value, Integer lifetime) {
		// lifetime * 1000L multiplies in long, so large lifetimes do not overflow int: 60 gives
		// now + 60000. Long.MAX_VALUE is never earlier than now, so such entries never expire.
		sEntries.put(key, new Entry(value,
				lifetime != null ? System.currentTimeMillis() + lifetime * 1000L : Long.MAX_VALUE));
	}

	private static class Entry {
		final Object value;
		final long expires;

		Entry(Object value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}
}
