/*
 * Base for Robolectric tests that drive the app as a user would. controller holds the activity in
 * use, and launch, trigger, waitFor and follow replace it as the app moves between screens. A
 * static server on port 8089 is started once and kept across tests. Background threads run on real
 * time while the main looper is shadowed, so step and settle alternate looper idling with short
 * real sleeps. Helpers add taps, clicks, a per-test HTTP server, a device location and database
 * lookups.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.stubs.server.StandInServer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the job tests: the stand-in server on localhost:8089 (one per run), and the app driven
 * as a user would, from the launcher activity on, following every activity the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobRunner {
	/**
	 * Static so one server serves every test in the run. startServer creates it only while it is
	 * null.
	 */
	protected static StandInServer server;
	/**
	 * The activity being driven. current() reads it, and follow, launch and tests replace it.
	 */
	protected ActivityController<? extends Activity> controller;

	@Before
	public void startServer() throws IOException {
		if (server == null) {
			server = StandInServer.start(8089);
		}
	}

	@After
	public void closeActivity() {
		// follow() may already have destroyed the last activity, so it is only torn down if still
		// alive.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** A fresh server with its seed data (drops logins, subscriptions and test changes). */
	protected static void restartServer() throws IOException {
		// The old server is stopped first so the same port can be bound again.
		server.stop();
		server = StandInServer.start(8089);
	}

	/** Launches the manifest's launcher activity and follows the app to the dashboard. */
	protected IndexActivity startToDashboard() throws Exception {
		launch();
		return (IndexActivity) waitFor(IndexActivity.class, "ShowTabCategory");
	}

	/** Launches the launcher activity, as the host does. */
	protected Activity launch() {
		// The intent matches a launcher start, and IndexActivity is built with it.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(IndexActivity.class, intent).setup();
		return controller.get();
	}

	/** Starts a screen with an action, as DalmeriaActivity.triggerAction does, from the current one. */
	protected Activity trigger(Class<? extends Activity> screen, String action, Object... args) throws Exception {
		((com.dalmeria.studio.DalmeriaActivity) current()).triggerAction(screen, action, args);
		// Returns only once the app has arrived on that screen and action, following any
		// activities started on the way.
		return waitFor(screen, action);
	}

	/** Steps until the app is on that screen and action (following started activities), bounded. */
	protected Activity waitFor(Class<? extends Activity> screen, String action) throws Exception {
		// A 30-second wall-clock limit, after which the assertion fails.
		long deadline = System.currentTimeMillis() + 30000;
		// The loop ends only when the current activity has the class, is not finishing, and has an
		// "_action" extra equal to action.
		while (!(screen.isInstance(current()) && !current().isFinishing()
				&& action.equals(current().getIntent().getStringExtra("_action")))) {
			// The failure message names the screen and action the app is actually on.
			assertTrue("not reached " + screen.getSimpleName() + " " + action + ", at " + current().getClass().getSimpleName()
					+ " " + current().getIntent().getStringExtra("_action"), System.currentTimeMillis() < deadline);
			// Each pass runs due work and then opens at most one started activity, so chains of
			// starts take several passes.
			step();
			follow();
		}
		return current();
	}

	/** Opens the next activity the app started, if any; the one left is stopped (destroyed when finishing). */
	protected boolean follow() throws Exception {
		// Taking the next started intent removes it from the shadow's queue, so each start is
		// followed once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return false;
		}
		if (controller != null) {
			// The left activity is paused and stopped, and destroyed only if it is finishing.
			controller.pause().stop();
			if (controller.get().isFinishing()) {
				controller.destroy();
			}
		}
		// The intent must name its component, because the activity class is loaded by that name.
		controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		return true;
	}

	protected Activity current() {
		return controller.get();
	}

	/** Runs due main-thread work and gives background tasks real time. */
	protected static void step() throws InterruptedException {
		// Due main-thread tasks run first. A real 50 ms sleep lets background threads progress,
		// and the looper clock then advances 50 ms so delayed posts falling due also run.
		ShadowLooper.idleMainLooper();
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	/** Steps for about the given real time. */
	protected static void settle(long millis) throws InterruptedException {
		// Loops on wall-clock time, so the number of steps depends on how long each step's work
		// takes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			step();
		}
	}

	/** Clicks the view of that id on the current screen. */
	protected void click(int id) throws InterruptedException {
		View view = current().findViewById(id);
		assertTrue("no view " + id, view != null);
		view.performClick();
		step();
	}

	/** The first row of a model's table matching the conditions, or null. */
	protected static Record row(com.dalmeria.studio.data.SQLModel model, String conditions) {
		// Asks for all columns. A null or empty result gives null.
		com.dalmeria.studio.data.RecordSet rows = model.find(new String[] {"*"}, conditions);
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * A server of the test's own on a free local port (the caller stops it): a request whose path
	 * starts with a key of answers gets that key's next body (String or byte[]; the last one
	 * repeats); requests gets "METHOD path body" of each.
	 */
	protected static com.sun.net.httpserver.HttpServer localServer(final java.util.Map<String, java.util.LinkedList<Object>> answers,
			final java.util.List<String> requests) throws IOException {
		// Port 0 lets the system choose a free port, and the loopback address keeps it local.
		// Callers read the port from the returned server.
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			java.io.ByteArrayOutputStream in = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads the whole request body before answering.
			for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
				in.write(buffer, 0, n);
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path + " " + in.toString("UTF-8"));
			Object body = "";
			// Every key that is a prefix of the path is tried, and the last match in the map's
			// iteration order wins. With "/a" mapped to [x, y], the first request gets x and every
			// later one y, because poll removes an entry only while more than one remains. With no
			// match, the body stays empty.
			for (java.util.Map.Entry<String, java.util.LinkedList<Object>> answer : answers.entrySet())
				if (path.startsWith(answer.getKey()))
					body = answer.getValue().size() > 1 ? answer.getValue().poll() : answer.getValue().peek();
			byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes("UTF-8");
			// Always status 200, with the exact body length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		return http;
	}

	/** The device's last known location for the run. */
	protected static void locate(double latitude, double longitude) {
		android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix is stamped with the current time so it is fresh.
		location.setTime(System.currentTimeMillis());
		// It is set only as the GPS provider's last known location.
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location);
	}

	/** The text of the TextView of that id on the current screen. */
	protected String text(int id) {
		return ((android.widget.TextView) current().findViewById(id)).getText().toString();
	}

	/** A finger's tap through the window at the view's drawn centre, which must be on screen. */
	protected static void tap(Activity screen, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre comes from the window position. A 200 by 40 view at (0, 100) is tapped at
		// (100, 120).
		int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
		android.graphics.Rect shown = new android.graphics.Rect();
		// Fails unless the centre lies inside the view's visible rectangle, so hidden or
		// scrolled-off views are not tapped.
		assertTrue("not drawn at " + x + "," + y, view.getGlobalVisibleRect(shown) && shown.contains(x, y));
		long now = android.os.SystemClock.uptimeMillis();
		// Down and up go through the decor view at the same point, 50 ms apart. Touch dispatch and
		// hit testing run as for a real finger.
		screen.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		screen.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the looper 200 ms runs the click work posted after the up event.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}
}
