/*
 * Exercises PartialSynchronization against a local HTTP server that reports 1201 changed
 * countries. The count request returns the manifest, and each page request returns up to 500 rows,
 * one of them a DELETE. `sync` runs an anonymous subclass that points at that server, records each
 * progress percent and sets a flag on success or error, then polls until the flag is set. Requests
 * and progress are collected in fields, so the test can check the URL sequence and the
 * percentages, and the second run's stored-time suffix.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalmeria.reklamist.models.Countries;
import com.dalmeria.reklamist.sync.PartialSynchronization;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.SharedStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Rules of the partial synchronization: pages of 500, progress, changes since the stored time, DELETE rows. */
public class SyncRulesTest extends JobRunner {
	/**
	 * Request paths in arrival order, written by the server's handler thread.
	 */
	private final List<String> mRequests = new ArrayList<String>();
	private final List<Integer> mProgress = new ArrayList<Integer>();

	/** Answers a manifest of 1201 changed countries and each page with its share of rows (page 2 ends deleting its first). */
	private HttpServer countriesServer() throws Exception {
		// Port 0 picks a free port, which `sync` reads back for the base URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					String path = exchange.getRequestURI().getPath();
					mRequests.add(path);
					JSONObject sync = new JSONObject().put("time", "2026-12-16 10:00:00");
					// Splitting "/sync/count" on "/" gives ["", "sync", "count"], so index 2 is
					// either "count" or a table name.
					if (path.split("/")[2].equals("count")) {
						sync.put("changes", 1201).put("data", new JSONObject().put("table",
								new JSONArray().put(new JSONObject().put("name", "countries").put("count", 1201))));
					} else {
						// For "/sync/countries/2" index 3 is the page, 2. A trailing "/time:..."
						// part comes after it.
						int page = Integer.parseInt(path.split("/")[3]);
						JSONArray records = new JSONArray();
						// Pages 0 and 1 hold 500 rows and page 2 holds 201, which adds up to the
						// 1201 reported in the manifest.
						for (int i = 0; i < (page < 2 ? 500 : 201); i++) {
							boolean delete = page == 2 && i == 200;
							// Row ids run page·500 + i + 1, so page 2 starts at 1001. Its slot i =
							// 200, which would be 1201, instead deletes 1001, which leaves 1001
							// absent after the sync.
							int id = delete ? 1001 : page * 500 + i + 1;
							records.put(new JSONObject().put("id", id).put("type", delete ? "DELETE" : "INSERT")
									.put("fields", new JSONObject().put("id", id).put("name", "Country " + id)));
						}
						sync.put("data", new JSONObject().put("table", new JSONArray().put(new JSONObject()
								.put("name", "countries").put("cache", 0).put("records", new JSONObject().put("record", records)))));
					}
					byte[] body = new JSONObject().put("meta", new JSONObject().put("ip", "127.0.0.1")).put("sync", sync).toString().getBytes("UTF-8");
					// The exact body length is sent as the content length.
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		http.start();
		return http;
	}

	private void sync(final Context context, final HttpServer http) throws Exception {
		// An array, so the anonymous subclass can set the flag from its callbacks.
		final boolean[] done = {false};
		new PartialSynchronization(context) {
			@Override
			public String defineBaseUrl() {
				return "http://localhost:" + http.getAddress().getPort() + "/sync";
			}
			@Override protected void onFirstLoad() {}
			@Override protected SQLModel[] defineUsedModels(Context c) {
				return new SQLModel[] {new Countries(c)};
			}
			@Override protected void onNetworkUnavailable() {}
			@Override protected int defineNumberOfItemsPerPage() {
				return 500;
			}
			// Success and error both end the wait, and the asserts then tell the two apart.
			@Override protected void onSuccess() {
				done[0] = true;
			}
			@Override protected void onProgressUpdate(int percent) {
				mProgress.add(percent);
			}
			@Override protected void onManifestReceived(com.dalmeria.studio.data.Record manifest) {}
			@Override protected void onError() {
				done[0] = true;
			}
		}.execute();
		// Polls for up to 20 seconds while the sync runs.
		for (long end = System.currentTimeMillis() + 20000; !done[0] && System.currentTimeMillis() < end;) {
			step();
		}
		settle(200);
	}

	@Test
	public void pagesOfFiveHundredProgressAndTheTimeOfTheLastSync() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HttpServer http = countriesServer();
		try {
			sync(context, http);
			// One count request, then pages 0 to 2, which is 1201 rows at 500 per page rounded up
			// to 3 pages.
			assertEquals("[/sync/count, /sync/countries/0, /sync/countries/1, /sync/countries/2]", mRequests.toString());
			// The percentages are truncated: 500/1201 is 41.6% and gives 41, 1000/1201 gives 83,
			// and all 1201 rows give 100.
			assertEquals("[41, 83, 100]", mProgress.toString());
			// Id 1000 is the last row of page 1: 1·500 + 499 + 1.
			assertEquals("Country 1000", row(new Countries(context), "`id` = 1000").get("name"));
			assertNull(row(new Countries(context), "`id` = 1001"));
			assertEquals("2026-12-16 10:00:00", SharedStorage.getString(context, "sync_time", null));
			mRequests.clear();
			sync(context, http);
			// The second run adds the stored time, with its separators dropped, as a "time:" path
			// part.
			assertEquals("/sync/count/time:20261216100000", mRequests.get(0));
			// The fourth request is page 2, carrying the same time part.
			assertEquals("/sync/countries/2/time:20261216100000", mRequests.get(3));
		} finally {
			http.stop(0);
		}
	}
}
