/*
 * Downloads remote resources over HTTP and returns them as bytes, saved files, bitmaps, text or
 * parsed Records. Most entry points first pass the URL through Global.validURL, then read the
 * response stream to its end. readXML and readJSON share read, which sends a GET or a form POST
 * (with an md5 token when a salt is given) and parses the body. When the response's meta block
 * reports a new "ip", read stores it and repeats the request, bounded by the static tryCounter.
 * The ImageView overloads of readImage download on a background thread, deliver the drawable
 * through a Handler and cache it by URL.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteContent {
	public static final int XML = 0;
	public static final int JSON = 1;
	public static final int MAX_TRIES = 3;
	/**
	 * Shared by every call and thread; counts consecutive retries inside read and is reset to 0
	 * whenever read stops retrying or fails.
	 */
	private static int tryCounter = 0;

	/**
	 * The returned stream is the live response body, and closing it is left to the caller.
	 */
	public static InputStream fetch(String source) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// Only spaces and carets are percent-encoded; e.g. "a b^c" becomes "a%20b%5Ec", and other
		// characters pass through unchanged.
		source = source.replace(" ", "%20");
		source = source.replace("^", "%5E");

		HttpGet h = new HttpGet(source);
		HttpResponse response = httpClient.execute(h);

		return response.getEntity().getContent();
	}

	/**
	 * Returns the content of URL as binary data
	 */
	public static byte[] readBinary(String source) throws IOException {
		source = Global.validURL(source);

		LogCat.info("Reading binary data from: " + source);

		// 1024 is only the starting capacity; the buffer grows as bytes are appended one at a time
		// from the 8 KB buffered stream.
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		URL url = new URL(source);
		URLConnection ucon = url.openConnection();
		BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream(), 8192);

		int current = 0;
		while ((current = bis.read()) != -1)
			baf.append((byte) current);

		bis.close();
		return baf.toByteArray();
	}

	/**
	 * Download a remote file to the filesystem
	 */
	public static String downloadToFilesystem(Context context, String source, String dest) throws IOException, UnsupportedEncodingException {
		source = Global.validURL(source);
		// dest is relative to the public Downloads directory, so "x/y.pdf" is written to
		// Downloads/x/y.pdf.
		dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + dest;
		// Decoding after the prefix is joined turns escapes such as %20 into real characters
		// across the whole path.
		dest = java.net.URLDecoder.decode(dest, "UTF-8");
		File destCache = new File(dest);
		File destPath = new File(destCache.getParent());
		// Creates any missing parent folders; an existing file at dest is overwritten by the
		// FileOutputStream.
		destPath.mkdirs();
		FileOutputStream fos = new FileOutputStream(destCache);

		LogCat.verbose("Reading binary data from: " + source + " to " + destCache.getAbsolutePath());

		URL url = new URL(source);
		URLConnection ucon = url.openConnection();

		InputStream is = ucon.getInputStream();
		byte[] buffer = new byte[1024];
		int byteCount;
		while ((byteCount = is.read(buffer)) != -1) {
			fos.write(buffer, 0, byteCount);
		}

		is.close();
		fos.close();
		return destCache.getAbsolutePath();
	}

	public static void readImage(final Context context, ImageView image, final String url) {
		readImage(context, image, url, null);
	}

	public static void readImage(final Context context, final ImageView image, final String url, Integer placeholder) {
		final String cleanURL = Global.validURL(url);
		// Drawables are cached under the cleaned URL with the "RemoteContent_drawable:" prefix,
		// the same key the handler writes below.
		Drawable d = (Drawable) Cache.get("RemoteContent_drawable:" + cleanURL);
		// The view is tagged with the URL it last asked for, from the cache or not, so only the
		// download of that URL sets its image.
		image.setContentDescription(cleanURL);

		if (d != null) {
			image.setImageDrawable(d);
		}
		else {
			// With no placeholder given, the app's own "ic_launcher" drawable is shown while the
			// image loads.
			if(placeholder == null) {
				placeholder = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
			}
			
			image.setImageResource(placeholder);

			// An empty cleaned URL leaves only the placeholder showing, and no download starts.
			if (!"".equals(cleanURL)) {
				// The Handler binds to the calling thread's looper, so handleMessage runs on that
				// thread and can update the ImageView there.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						// If the view was re-tagged with another URL while this download ran, the
						// stale result is neither shown nor cached.
						if (cleanURL.equals(image.getContentDescription())) {
							Drawable d = (Drawable) message.obj;
							image.setImageDrawable(d);
							Cache.put("RemoteContent_drawable:" + cleanURL, d, null);
						}
					}
				};

				// Network access runs off the calling thread; exceptions are printed and the view
				// keeps its placeholder.
				new Thread() {
					@Override
					public void run() {
						try {
							InputStream is = fetch(cleanURL);

							if (is != null) {
								Message msg = handler.obtainMessage(1, Drawable.createFromStream(is, "src"));
								handler.sendMessage(msg);
							}

							is.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Load image remote stream and decodes it in bitmap
	 */
	public static Bitmap readImage(String source) throws IOException {
		Bitmap bitmap = null;

		try {
			source = Global.validURL(source);

			LogCat.verbose("Reading image as bitmap from log: " + source);
			InputStream in = new URL(source).openStream();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in));
			in.close();
		}
		catch (FileNotFoundException e) {
			// A missing resource yields null; other I/O errors propagate to the caller.
			bitmap = null;
		}

		return bitmap;
	}

	
	/**
	 * Read a plain text file from an URL to string
	 */
	public static String readText(String source) throws MalformedURLException, IOException {
		source = Global.validURL(source);

		LogCat.info("Reading text from: " + source);
		InputStream in = new URL(source).openStream();
		String text = parseText(in);
		in.close();
		return text;
	}

	public static Record readXML(String source) throws Exception {
		return readXML(source, null, null, null);
	}

	/**
	 * Read XML from URL into a Record
	 */
	public static Record readXML(String source, String salt, Record data, Context context) throws Exception {
		return read(XML, source, salt, data, context);
	}

	public static Record readJSON(String source, String salt, Record data, Context context) throws IOException, JSONException {
		return read(JSON, source, salt, data, context);
	}

	private static String parseText(InputStream remoteInputStream) throws IOException {
		/*
		 * Read the loader response (inputstream) into a string
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(remoteInputStream), 8192);

		StringBuilder xml = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n".
				xml.append(line + "\n");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// Rethrown after printing, so callers still see the failure.
			throw e;
		}

		String data = xml.toString();
		LogCat.verbose(data);

		return data;
	}

	public static XMLNode parseXML(InputStream remoteInputStream) throws IOException {
		/*
		 * Transform loader response (inputstream) into a xml node object
		 */
		XMLNode xmlNode = new XMLNode();
		XMLNode.PullHandler handler = xmlNode.new PullHandler();
		XMLNode result = null;

		// At debug level 5 the body is first buffered as text, which parseText logs, and then
		// parsed from those bytes; otherwise it is parsed straight from the stream.
		if (LogCat.isDebugValue(5)) {
			result = handler.parse(new ByteArrayInputStream((parseText(remoteInputStream).getBytes())));
		}
		else {
			result = handler.parse(remoteInputStream);
		}

		return result;
	}

	public static JSONObject parseJSON(InputStream remoteInputStream) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(remoteInputStream), 8192);
		StringBuilder jsonBuilder = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			// A leading byte-order mark U+FEFF would break JSON parsing, so it is dropped.
			if (line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}

			// Lines are joined with no separator.
			jsonBuilder.append(line);
		}

		LogCat.verbose(jsonBuilder.toString());

		/*
		 * Transform loader response (inputstream) into a JSON object
		 */
		JSONObject json = null;
		try {
			json = new JSONObject(jsonBuilder.toString());
		}
		catch (JSONException e) {
			// A top-level array is not a JSONObject, so it is wrapped as {"array": [...]}; if the
			// text is not an array either, this second JSONException propagates to the caller.
			JSONArray jarray = new JSONArray(jsonBuilder.toString());
			json = new JSONObject();
			json.accumulate("array", jarray);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	private static Record read(int type, String source, String salt, Record data, Context context) throws IOException, JSONException {
		Record result = null;

		source = Global.validURL(source);

		// A null URL from validURL skips the request; result stays null and the counter is reset.
		if (source != null) {
			LogCat.info("Reading JSON from: " + source);
			try {
				SharedPreferences prefs = context != null ? PreferenceManager.getDefaultSharedPreferences(context) : null;
				String ip = prefs != null ? prefs.getString("myIp", "127.0.0.1") : "127.0.0.1";

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpUriRequest request = null;

				// Non-null data selects a form POST; null data selects a GET.
				if (data != null) {
					HttpEntity entity = createPostEntity(data, salt, ip);

					HttpPost postMethod = new HttpPost(source);
					postMethod.setEntity(entity);
					request = postMethod;
				}
				else {
					request = new HttpGet(source);
				}

				Global.startTimer("Reading from remote content - " + source);
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				InputStream remoteInputStream = entity.getContent();
				LogCat.debug("Loaded in: " + Global.endTimer("Reading from remote content - " + source) + "ms");
				// For a type other than XML or JSON this empty Record is what gets returned.
				result = new Record();

				switch (type) {
					case XML:
						result = parseXML(remoteInputStream).toRecord();
						break;

					case JSON:
						result = new Record(parseJSON(remoteInputStream));
						break;
				}

				remoteInputStream.close();

				// Try again
				if (result.getObject("meta") != null) {
					// A retry needs both a stored IP that differs from meta's "ip" and a non-empty
					// "error".
					Record meta = result.getRecord("meta");

					if (meta != null) {
						// Do this an maximum of MAX_TRIES times
						boolean tryAgain = false;
						String newIp = meta.get("ip");

						if (newIp != null) {
							// The new IP is saved before retrying, so the repeated request rereads
							// it from preferences and uses it in the token.
							if (prefs != null && !newIp.equals(ip)) {
								tryAgain = true;

								// Update the stored IP
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("myIp", newIp);
								editor.commit();

								LogCat.info("IP changed to " + newIp);
							}
						}

						String error = meta.get("error");

						// tryCounter++ compares before incrementing, so counter values 0, 1 and 2
						// pass and 3 fails, allowing at most three retries after the first
						// request; the counter advances even when the other conditions then fail.
						if (tryCounter++ < MAX_TRIES && !error.equals("") && tryAgain) {
							LogCat.verbose("Trying again with new IP");
							// The recursive call's result replaces this one, and that call resets
							// tryCounter when its chain stops.
							result = read(type, source, salt, data, context);
						}
						else {
							if (!error.equals("")) {
								LogCat.warning("Received error " + error);
							}

							tryCounter = 0;
						}
					}
					else {
						tryCounter = 0;
					}
				}
				else {
					LogCat.verbose("No meta tag in the response");
					tryCounter = 0;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				// Reset before rethrowing so a failed chain does not use up retries for later
				// calls.
				tryCounter = 0;
				throw e;
			}
			catch (JSONException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			}
		}
		else {
			tryCounter = 0;
		}

		return result;
	}

	protected static Record appendPost(Record data, String salt, String ip) {
		Record result = new Record();

		if (salt != null) {
			/*
			 * Remove old token
			 */
			data.remove("token");

			/*
			 * Create token
			 */
			StringBuilder input = new StringBuilder("");

			for (Map.Entry<String, Object> entry : data.entrySet()) {
				Object value = entry.getValue();

				if (!(value instanceof File)) {
					input.append(value != null ? entry.getValue().toString() : "");
				}
			}

			input.append(salt);
			input.append(ip);

			result.put("token", Global.md5(input.toString()));
		}

		return result;
	}

	private static HttpEntity createPostEntity(Record data, String salt, String ip) {
		HttpEntity result = null;

		if (salt != null || data != null) {
			/*
			 * Add the token
			 */
			Record postData = data.merge(appendPost(data, salt, ip));
			LogCat.debug("POST: " + postData.toString());
			LogCat.verbose("Using IP: " + ip);
		}

		/*
		 * Step through the parameters and split them into files and text values
		 */
		Map<String, File> files = new HashMap<String, File>();
		List<NameValuePair> postValues = new ArrayList<NameValuePair>();

		if (data != null) {
			// File values are collected separately; every other value becomes a string field, with
			// null sent as "".
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				Object value = entry.getValue();

				if (value instanceof File) {
					files.put(entry.getKey(), (File) entry.getValue());
				}
				else {
					postValues.add(new BasicNameValuePair(entry.getKey(), value != null ? value.toString() : ""));
				}
			}
		}

		/*
		 * Only plain values are sent, as UrlEncodedFormEntity; when files are
		 * present no entity is created
		 */
		if (files.isEmpty()) {
			try {
				// Fields are form-encoded as UTF-8, e.g. {"q": "a b"} is sent as "q=a+b".
				result = new UrlEncodedFormEntity(postValues, HTTP.UTF_8);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

}
