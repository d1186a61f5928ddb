/*
 * Downloads a URL and parses its body as one JSON object. The stream is copied in 8 KB chunks into
 * memory, decoded as UTF-8 and handed to JSONObject. The connection is disconnected on every path.
 */
package com.dalmeria.studio.data;

import com.dalmeria.studio.LogCat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads JSON documents from URLs.
 */
public class JSONode {

	/**
	 * Fetches the URL with a GET and parses the answer; null when either fails.
	 */
	public JSONObject getJSONFromUrl(String url) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				in.close();
				// A body whose top level is an array, or that is not JSON at all, fails here and
				// yields null, just like a network error.
				return new JSONObject(out.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			LogCat.warning("Could not read JSON from " + url + ": " + e);
			return null;
		}
	}
}
