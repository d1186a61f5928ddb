// Stand-in for the app's own server (login, subscribe, sync/count, sync/<table>/<page>, images, the
// registration page), serving the seed tables of stubs/server/data; it also answers the fixed outside
// services the app calls (image resize, Google Directions, see OutsideServices) when they reach it as
// proxy requests or by their Host header.
package com.dalmeria.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local replacement of the app's server. Seed rows carry their change time in "modified"; a value
 * "today", "today+N" or "today-N" is turned into a yyyy-MM-dd date (UTC, as SQLite's Date()) at load.
 */
public final class StandInServer {
	private static final int PAGE_SIZE = 500;
	private static final Pattern RELATIVE_DAY = Pattern.compile("today([+-]\\d+)?");
	private static final Pattern SYNC = Pattern.compile("/sync/(\\w+)(?:/(\\d+))?(?:/time:(\\d{14}))?/?");

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(8);
	/** table -> rows ordered by id */
	private final Map<String, List<JSONObject>> mTables = new TreeMap<String, List<JSONObject>>();
	/** "table#id" of rows removed since the start */
	private final Set<String> mDeleted = new HashSet<String>();
	private final List<JSONObject> mUsers;
	/** client address -> device_key of its successful login */
	private final Map<String, String> mLogins = new HashMap<String, String>();
	private final List<Map<String, String>> mSubscriptions = new ArrayList<Map<String, String>>();

	private StandInServer(int port) throws IOException {
		File dir = dataDir();
		mUsers = rows(new File(dir, "users.json"));
		for (File file : dir.listFiles()) {
			String name = file.getName();
			if (name.endsWith(".json") && !name.equals("users.json"))
				mTables.put(name.substring(0, name.length() - 5), rows(file));
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	/** Starts the server on localhost:port. */
	public static StandInServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		return new StandInServer(port);
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stand-in server on http://localhost:" + (args.length > 0 ? args[0] : "8089") + "/");
	}

	/** Marks a row as changed now (a deleted one comes back): the next sync since an earlier time sends it as UPDATE. */
	public void touch(String table, int id) {
		mark(table, id, false);
	}

	/** Removes a row now: the next sync since an earlier time sends it as DELETE. */
	public void delete(String table, int id) {
		mark(table, id, true);
	}

	private synchronized void mark(String table, int id, boolean deleted) {
		try {
			row(table, id).put("modified", now("yyyy-MM-dd HH:mm:ss"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (deleted)
			mDeleted.add(table + "#" + id);
		else
			mDeleted.remove(table + "#" + id);
	}

	/** The successful subscribe requests so far (type, device_key, registration_key). */
	public synchronized List<Map<String, String>> subscriptions() {
		return new ArrayList<Map<String, String>>(mSubscriptions);
	}

	private void route(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		Map<String, String> query = params(uri.getRawQuery());
		String path = uri.getPath();
		if (host.equals("thumbs.example")) {
			byte[] image = OutsideServices.resize(query);
			send(exchange, image == null ? 404 : 200, OutsideServices.contentType(image), image == null ? new byte[0] : image);
		} else if (host.equals("maps.googleapis.com")) {
			send(exchange, 200, "application/json; charset=utf-8", OutsideServices.directions(query).toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/img/") && path.endsWith(".png")) {
			send(exchange, 200, "image/png", OutsideServices.png(OutsideServices.draw(path.substring(5, path.length() - 4))));
		} else if (path.equals("/register")) {
			send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>Register</title></head><body><h1>Register as a wholesale buyer</h1>"
					+ "<p>Send your company name and tax number to sales@reklamist.example; you get your username and password by e-mail.</p></body></html>")
					.getBytes(StandardCharsets.UTF_8));
		} else {
			String ip = exchange.getRemoteAddress().getAddress().isLoopbackAddress() ? "127.0.0.1" : exchange.getRemoteAddress().getAddress().getHostAddress();
			JSONObject answer = answer(path, exchange.getRequestMethod().equals("POST") ? params(body(exchange)) : query, ip);
			answer.put("meta", answer.has("meta") ? answer.getJSONObject("meta").put("ip", ip) : new JSONObject().put("ip", ip));
			send(exchange, answer.getJSONObject("meta").has("error") ? 404 : 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON answer of the app's endpoints. */
	private synchronized JSONObject answer(String path, Map<String, String> form, String client) throws JSONException {
		if (path.equals("/login")) {
			for (JSONObject user : mUsers) {
				if (user.getString("username").equals(form.get("username")) && user.getString("password").equals(form.get("password"))) {
					mLogins.put(client, String.valueOf(form.get("device_key")));
					return new JSONObject().put("response", new JSONObject().put("token", user.getString("token")).put("name", user.getString("name")));
				}
			}
			return new JSONObject().put("response", new JSONObject().put("token", "").put("message", "Wrong username or password"));
		}
		if (path.equals("/subscribe")) {
			boolean success = form.get("registration_key") != null && !form.get("registration_key").equals("");
			if (success) {
				Map<String, String> subscription = new LinkedHashMap<String, String>();
				for (String key : new String[] {"type", "device_key", "registration_key"})
					subscription.put(key, form.get(key));
				mSubscriptions.add(subscription);
			}
			return new JSONObject().put("response", new JSONObject().put("success", success));
		}
		Matcher sync = SYNC.matcher(path);
		if (sync.matches() && (sync.group(1).equals("count") ? sync.group(2) == null : sync.group(2) != null && mTables.containsKey(sync.group(1)))) {
			String since = sync.group(3);
			if (sync.group(1).equals("count")) {
				JSONArray tables = new JSONArray();
				int changes = 0;
				for (String table : mTables.keySet()) {
					int count = changed(table, since).size();
					changes += count;
					if (count > 0)
						tables.put(new JSONObject().put("name", table).put("count", count));
				}
				// Only a client whose address logged in here is authorized
				return new JSONObject().put("authorized", mLogins.containsKey(client) ? "1" : "")
						.put("sync", new JSONObject().put("time", now("yyyyMMddHHmmss")).put("changes", changes).put("data", new JSONObject().put("table", tables)));
			}
			String table = sync.group(1);
			List<JSONObject> rows = changed(table, since);
			JSONArray records = new JSONArray();
			int page = Integer.parseInt(sync.group(2));
			for (JSONObject row : rows.subList(Math.min(rows.size(), page * PAGE_SIZE), Math.min(rows.size(), (page + 1) * PAGE_SIZE))) {
				JSONObject fields = new JSONObject();
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					if (!key.equals("id"))
						fields.put(key, row.get(key));
				}
				int id = row.getInt("id");
				String type = since == null ? "INSERT" : mDeleted.contains(table + "#" + id) ? "DELETE" : "UPDATE";
				records.put(new JSONObject().put("id", id).put("type", type).put("fields", type.equals("DELETE") ? new JSONObject() : fields));
			}
			return new JSONObject().put("sync", new JSONObject().put("data", new JSONObject().put("table", new JSONArray()
					.put(new JSONObject().put("name", table).put("cache", 0).put("records", new JSONObject().put("record", records))))));
		}
		return new JSONObject().put("meta", new JSONObject().put("error", "Not found: " + path));
	}

	/**
	 * Rows of a table changed at or after the time (yyyyMMddHHmmss; the same second counts, so a
	 * change made in the second of the last sync is not lost), or every existing row when no time.
	 */
	private List<JSONObject> changed(String table, String since) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject row : mTables.get(table)) {
			boolean deleted = mDeleted.contains(table + "#" + row.optInt("id"));
			if (since == null ? !deleted : row.optString("modified").replaceAll("\\D", "").compareTo(since) >= 0)
				result.add(row);
		}
		return result;
	}

	private JSONObject row(String table, int id) {
		if (mTables.containsKey(table)) {
			for (JSONObject row : mTables.get(table)) {
				if (row.optInt("id") == id)
					return row;
			}
		}
		throw new IllegalArgumentException("No row " + table + "#" + id);
	}

	/** Reads a seed file: an array of row objects, sorted by id, relative days resolved. */
	private static List<JSONObject> rows(File file) throws IOException {
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			LocalDate today = LocalDate.now(ZoneOffset.UTC);
			for (int i = 0; i < array.length(); i++) {
				JSONObject row = array.getJSONObject(i);
				for (Iterator<String> keys = row.keys(); keys.hasNext();) {
					String key = keys.next();
					Matcher day = RELATIVE_DAY.matcher(String.valueOf(row.get(key)));
					if (day.matches())
						row.put(key, today.plusDays(day.group(1) == null ? 0 : Long.parseLong(day.group(1).replace("+", ""))).toString());
				}
				rows.add(row);
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return a.optInt("id") - b.optInt("id");
				}
			});
			return rows;
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	/** stubs/server/data, seen from the working directory or from where this class was loaded. */
	private static File dataDir() throws IOException {
		File dir = new File("stubs/server/data");
		if (dir.isDirectory())
			return dir;
		String location = String.valueOf(StandInServer.class.getResource("StandInServer.class"));
		if (location.startsWith("file:")) {
			for (File parent = new File(URI.create(location)); parent != null; parent = parent.getParentFile()) {
				if (new File(parent, "stubs/server/data").isDirectory())
					return new File(parent, "stubs/server/data");
			}
		}
		throw new IOException("stubs/server/data not found");
	}

	private static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Decodes "a=1&b=2" (form body or raw query). */
	static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty())
					result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
