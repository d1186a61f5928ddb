/*
 * Tests RemoteContent's readers and a Synchronization subclass against a local HTTP server that
 * the test starts before each test and stops after it. Each test loads `answers` with the bodies a
 * path should return, then checks the requests recorded in `requests` and the results. sync()
 * points the subclass at url + "/sync" and gives it FaqModel and Countries. listener() writes each
 * callback into `events`, and run() waits on that list after executeAsync. The stored sync time is
 * reset before every test, so each test's first sync starts from the epoch.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import com.dalmeria.reklamist.info.FaqModel;
import com.dalmeria.reklamist.models.Countries;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.Synchronization;
import com.dalmeria.studio.Synchronization.SynchronizationTable;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.SharedStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The framework's network calls: RemoteContent and a Synchronization subclass, against the test's own server. */
public class SynchronizationTest extends JobRunner {
	/**
	 * TIME is the sync time the server hands out. OK is the unclosed start of an authorized JSON
	 * answer, and each use appends its own members and the closing braces.
	 */
	private static final String TIME = "20240102030405", OK = "{'meta':{'ip':'127.0.0.1'},'authorized':1,";
	/**
	 * The server reads `answers` and appends to `requests` on its own threads, and the listener
	 * may write `events` from a background run, so all three are concurrent collections.
	 */
	private final Map<String, LinkedList<Object>> answers = new ConcurrentHashMap<String, LinkedList<Object>>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer http;
	private String url;

	@Before
	public void startLocalServer() throws Exception {
		http = localServer(answers, requests);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		// Without this reset, a time stored by an earlier test would change the first request path
		// in the table test and the null check in the listener test.
		Synchronization.resetTime(context);
	}

	@After
	public void stopLocalServer() { http.stop(0); }

	@Test
	public void remoteContentReadsJsonXmlTextFilesAndImages() throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// The PNG is 3 by 2 pixels, so later steps can recognise it by a height of 2 or a drawable
		// width of 3.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		// The bytes include 0 and -1, so the check fails if any byte is altered on the way.
		byte[] bytes = {1, 2, 0, -1};
		answer("/array", "[{'id':1},{'id':2}]");
		answer("/xml", "<catalogue id='1'><name>Maxi</name><page n='1'>a</page><page n='2'>b</page></catalogue>");
		answer("/meta", "{'meta':{'ip':'10.0.0.7','error':'moved'}}", "{'meta':{'ip':'10.0.0.7'},'name':'ok'}");
		answer("/text", "one\ntwo");
		answer("/file", bytes);
		answer("/img", png.toByteArray());
		// A top-level JSON array comes back as the record set "array", and the number 2 comes back
		// as the string "2".
		assertEquals("2", RemoteContent.readJSON(url + "/array", null, null, context).getRecordSet("array").get(1).get("id"));
		Record xml = RemoteContent.readXML(url + "/xml", null, null, context);
		// Attributes and child elements both become fields, repeated elements form a record set,
		// and an element's text is read under "text".
		assertEquals(Arrays.asList("1", "Maxi", "b"), Arrays.asList(xml.get("id"), xml.get("name"), xml.getRecordSet("page").get(1).get("text")));
		// Requests are recorded as "METHOD path body", so a GET with no body ends in a blank.
		assertEquals("[GET /array , GET /xml ]", requests.toString());
		// a form POST signed with the salt; a new ip with an error: stored (in the next token), asked again
		requests.clear();
		assertEquals("ok", RemoteContent.readJSON(url + "/meta", "salt", new Record("a", "1", "b", "x y"), context).get("name"));
		assertEquals(Arrays.asList("POST /meta a=1&b=x+y&token=" + Global.md5("1x ysalt127.0.0.1"),
				"POST /meta a=1&b=x+y&token=" + Global.md5("1x ysalt10.0.0.7")), requests);
		// the same for XML, asked again as XML; the reader without a context
		answer("/xmeta", "<r><meta><ip>10.0.0.8</ip><error>moved</error></meta></r>", "<r><meta><ip>10.0.0.8</ip></meta><name>ok</name></r>");
		assertEquals("ok", RemoteContent.readXML(url + "/xmeta", null, null, context).get("name"));
		assertEquals("Maxi", RemoteContent.readXML(url + "/xml").get("name"));

		// readText ends every line with "\n", including the last.
		assertEquals("one\ntwo\n", RemoteContent.readText(url + "/text"));
		assertArrayEquals(bytes, RemoteContent.readBinary(url + "/file"));
		// The "%20" in the file name is stored as a blank.
		String path = RemoteContent.downloadToFilesystem(context, url + "/file", "reklamist/a%20b.bin");
		assertTrue(path.endsWith("reklamist" + File.separator + "a b.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
		assertEquals(2, RemoteContent.readImage(url + "/img").getHeight());
		// into a view (a URL with a blank): the placeholder until loaded, then the image; from the cache the next time
		ImageView first = new ImageView(context), second = new ImageView(context);
		RemoteContent.readImage(context, first, url + "/img 2", R.drawable.pin);
		assertEquals(R.drawable.pin, shadowOf(first.getDrawable()).getCreatedFromResId());
		// Polls for up to 5 seconds, calling step() between checks, until the drawable is the
		// 3-pixel-wide PNG rather than the placeholder.
		for (long end = System.currentTimeMillis() + 5000; first.getDrawable().getIntrinsicWidth() != 3 && System.currentTimeMillis() < end;)
			step();
		assertEquals(3, first.getDrawable().getIntrinsicWidth());
		// Remembering the request count lets the test prove that the cached image is served
		// without asking the server.
		int asked = requests.size();
		RemoteContent.readImage(context, second, url + "/img 2", R.drawable.pin);
		assertEquals(first.getDrawable(), second.getDrawable());
		assertEquals(asked, requests.size());
		// a view given a cached image keeps it when its earlier request ends
		RemoteContent.readImage(context, second, url + "/img", R.drawable.pin);
		RemoteContent.readImage(context, second, url + "/img 2", R.drawable.pin);
		settle(1000);
		assertEquals(first.getDrawable(), second.getDrawable());
	}

	@Test
	public void executeAppliesTheTablesAndStoresTheTime() throws Exception {
		FaqModel faqs = new FaqModel(context);
		Countries countries = new Countries(context);
		// Row 9102 has an answer that the UPDATE does not name, so "Kept" shows that only the
		// given fields change. Row 9103 exists so that its DELETE can be seen.
		faqs.save(new Record("id", 9102, "question", "Old?", "answer", "Kept"));
		faqs.save(new Record("id", 9103, "question", "Gone?"));
		try {
			// Row 9104 is inserted and deleted in the same answer, so it must end up absent. The
			// table "unknown" matches no model and must not stop the other tables from being
			// applied.
			answer("/sync", OK + "'sync':{'time':'" + TIME + "','changes':5,'data':{'table':["
					+ "{'name':'faqs','cache':0,'records':{'record':[{'id':9101,'type':'INSERT','fields':{'question':'New?','ordering':1}},"
					+ "{'id':9102,'type':'UPDATE','fields':{'question':'Changed?'}},{'id':9103,'type':'DELETE'},"
					+ "{'id':9104,'type':'INSERT','fields':{'question':'Brief?'}},{'id':9104,'type':'DELETE'}]}},"
					+ "{'name':'countries','cache':0,'records':{'record':[{'id':9009,'type':'INSERT','fields':{'name':'Xland'}}]}},"
					+ "{'name':'unknown','cache':0,'records':{'record':[{'id':1,'type':'INSERT','fields':{}}]}}]}}}");
			sync().execute(null, listener());
			assertEquals("New?", row(faqs, "`id` = 9101").get("question"));
			assertEquals("Changed? Kept", row(faqs, "`id` = 9102").get("question") + " " + row(faqs, "`id` = 9102").get("answer"));
			assertNull(row(faqs, "`id` = 9103"));
			assertNull(row(faqs, "`id` = 9104"));
			assertEquals("Xland", row(countries, "`id` = 9009").get("name"));
			assertEquals(TIME, SharedStorage.getString(context, "sync_time", null));
			// the next run asks for the changes since the stored time
			answer("/sync", OK + "'sync':{'time':'" + TIME + "','changes':0}}");
			sync().execute(null, listener());
			// Each sync POSTs to "/sync/time:" plus the stored time, or the epoch when none is
			// stored, with the fields from postData as the body.
			assertEquals(Arrays.asList("POST /sync/time:19700101000000 device=d1", "POST /sync/time:" + TIME + " device=d1"), requests);
		} finally {
			// The rows are removed even when an assertion fails, so a failed run leaves no test
			// ids in the tables.
			for (int id : new int[] {9101, 9102, 9103, 9104})
				faqs.delete(id);
			countries.delete(9009);
		}
	}

	@Test
	public void executeAsyncReportsToItsListenerAndStoresTheTimeOnlyOnSuccess() throws Exception {
		// The three answers are a forced update to version 99, a meta error with code 7, and a
		// body that is not JSON. Each must go to its own callback.
		for (String answer : new String[] {OK + "'appversion':{'number':99,'message':'Update','force':1}}",
				"{'meta':{'ip':'127.0.0.1','error':7}}", "not json"}) {
			answer("/sync", answer);
			run();
		}
		// None of the failures stores a sync time.
		assertNull(SharedStorage.getString(context, "sync_time", null));
		answer("/sync", OK + "'appversion':{'number':1},'message':'Welcome','sync':{'time':'" + TIME + "','changes':0,'data':{}}}");
		run();
		// Each run reports "pre" first and then exactly one outcome. The successful run has empty
		// data, so it completes with 0 tables.
		assertEquals(Arrays.asList("pre", "version 99 Update true", "pre", "meta 7", "pre", "unknown", "pre", "completed Welcome 0"), events);
		assertEquals(TIME, SharedStorage.getString(context, "sync_time", null));
	}

	/** The bodies the path answers in turn; ' stands for " in JSON and XML. */
	private void answer(String path, Object... bodies) {
		// Byte arrays pass through unchanged. The caller's varargs array is edited in place, and
		// put replaces any queue still left for the path.
		for (int i = 0; i < bodies.length; i++)
			bodies[i] = bodies[i] instanceof String ? ((String) bodies[i]).replace('\'', '"') : bodies[i];
		answers.put(path, new LinkedList<Object>(Arrays.asList(bodies)));
	}

	private void run() throws Exception {
		// run() counts on two new events per sync, "pre" and one outcome, and gives up after 10
		// seconds.
		int before = events.size();
		sync().executeAsync(null, listener());
		for (long end = System.currentTimeMillis() + 10000; events.size() < before + 2 && System.currentTimeMillis() < end;)
			step();
	}

	private Synchronization sync() {
		return new Synchronization(context) {
			protected SQLModel[] defineUsedModels(Context context) { return new SQLModel[] {new FaqModel(context), new Countries(context)}; }
			protected String defineURL(Context context) { return url + "/sync"; }
		};
	}

	private Synchronization.SyncListener listener() {
		return new Synchronization.SyncListener() {
			public boolean onError_Meta(Context context, int code, Synchronization.MetaErrorException e) { events.add("meta " + code); return false; }
			public void onError_NoNetwork(Context context) {}
			public boolean onAppVersionMissmatch(Context context, Integer version, String message, boolean forced, Synchronization.AppVersionException e) {
				events.add("version " + version + " " + message + " " + forced);
				return false;
			}
			public void onError_Unknown(Context context) { events.add("unknown"); }
			public void onPreExecute() { events.add("pre"); }
			// These fields become the form body of every sync request, hence "device=d1" in the
			// recorded requests.
			public Record postData() { return new Record("device", "d1"); }
			// The tables are handed on unchanged, so onCompleted receives the tables as parsed.
			public ArrayList<SynchronizationTable> onAfterExecute(Context context, ArrayList<SynchronizationTable> tables) { return tables; }
			public void onCompleted(Context context, ArrayList<SynchronizationTable> tables, String message, Record data) {
				events.add("completed " + message + " " + tables.size());
			}
		};
	}
}
