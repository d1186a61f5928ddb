package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueFilter;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.company.CompaniesActivity;
import com.dalmeria.reklamist.company.StoreModel;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.index.MapsActivity;
import com.dalmeria.studio.data.JSONode;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The stores of the shown catalogues on the map, info windows, company details and routes. */
public class MapsTest extends JobRunner {

	@Test
	public void mapShowsTheStoresOpensACompanyAndDrawsRoutes() throws Exception {
		// This position is where every route starts: `assertRoute` expects the first point
		// "44.8,20.47", so the two must change together.
		locate(44.8, 20.47);
		startToDashboard();
		click(R.id.headerBtn_map);
		MapsActivity screen = (MapsActivity) waitFor(MapsActivity.class, "ShowMap");
		ViewGroup map = (ViewGroup) screen.findViewById(R.id.map);
		// the latest catalogues' companies have five stores with a location, shown with their downloaded pins
		List<View> markers = await(map, Marker.class, 5);
		// The projection is taken only after this pause, because the fit checks below measure
		// where the camera ends up, not where it starts.
		settle(300);
		assertEquals("LATEST", ((TextView) screen.findViewById(R.id.header_text)).getText().toString());
		GoogleMap google = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Projection projection = google.getProjection();
		Rect box = null;
		// Collects every pin's position so the camera can later return to all the stores with the
		// same 50 px padding.
		LatLngBounds.Builder all = new LatLngBounds.Builder();
		for (View marker : markers) {
			all.include(((Marker) marker.getTag()).getPosition());
			// The intrinsic width tells the pins apart: 48 means the downloaded image, 32 would
			// mean the bundled pin_map drawable.
			assertEquals("a downloaded pin (pin_map is 32 wide)", 48, ((ImageView) marker).getDrawable().getIntrinsicWidth());
			Point point = projection.toScreenLocation(((Marker) marker.getTag()).getPosition());
			// The first pin starts a zero-size rectangle, and union() then grows it to the screen
			// box around all the pins.
			box = box == null ? new Rect(point.x, point.y, point.x, point.y) : box;
			box.union(point.x, point.y);
		}
		// the camera fits the stores with 50 px to spare on the tighter side
		assertTrue(box.toString(), new Rect(49, 49, map.getWidth() - 49, map.getHeight() - 49).contains(box));
		// At least one side must nearly fill the map, which shows the zoom is tight and not merely
		// inside. For example, a 480 px wide map needs a box at least 378 px wide unless the
		// height check holds instead.
		assertTrue(box.toString(), box.width() >= map.getWidth() - 102 || box.height() >= map.getHeight() - 102);

		// finger taps through the window: a pin at the top edge (its popup would stand above the map) is centred
		tap(screen, markers.get(3));
		assertEquals("Maxi Market Novi Sad", ((TextView) map.findViewById(R.id.title)).getText().toString());
		// Polls for up to 10 seconds until the info window's icon holds a BitmapDrawable. If time
		// runs out, the assert below fails.
		for (long end = System.currentTimeMillis() + 10000; !(((ImageView) map.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable)
				&& System.currentTimeMillis() < end;)
			step();
		assertTrue(((ImageView) map.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		// The direction button requests a route. `assertRoute` then waits for exactly one line
		// from the set location to this store.
		tap(screen, map.findViewById(R.id.btn_direction));
		assertRoute(map, 45.2551, 19.8452);
		// back to all the stores, a route to another store replaces it
		google.animateCamera(CameraUpdateFactory.newLatLngBounds(all.build(), 50));
		// One step lets the camera move before the next tap, because `markers.get(4)` is tapped at
		// its new screen position.
		step();
		tap(screen, markers.get(4)); // Tehno Plus, drawn over Maxi Market Belgrade's and Zemun's pins
		tap(screen, map.findViewById(R.id.btn_direction));
		// The expected string still begins with "1:", so the earlier route must have been removed,
		// not kept beside the new one.
		assertRoute(map, 44.8086, 20.4569);
		// without a network the route fails with a toast, the drawn one stays
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back once the failed route has been
		// checked.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(screen, markers.get(4)); // now in the middle
		// Clearing old toasts makes the loop below wait for a toast from this tap, not one shown
		// earlier.
		ShadowToast.reset();
		tap(screen, map.findViewById(R.id.btn_direction));
		for (long end = System.currentTimeMillis() + 20000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end;) {
			step();
		}
		// The network is restored before asserting, so a failing assert cannot leave later steps
		// or tests without a connection.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertEquals(screen.getString(R.string.drawing_route_error), ShadowToast.getTextOfLatestToast());
		// The failed request leaves the previous Tehno Plus line in place, still the only polyline
		// on the map.
		assertRoute(map, 44.8086, 20.4569);

		tap(screen, markers.get(4));
		tap(screen, map.findViewById(R.id.btn_details));
		Activity details = waitFor(CompaniesActivity.class, "Details");
		assertEquals("Tehno Plus", ((TextView) details.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void storesNarrowedByTheFilterAndTheStandInsPolylineDecoded() throws Exception {
		// The distances in the comment below are measured from this point. They decide which
		// stores each radius keeps.
		locate(44.8176, 20.4569); // at Maxi Market Belgrade
		AppActivity dashboard = startToDashboard();
		RecordSet latest = new CatalogueModel(dashboard).getLatest();
		StoreModel stores = new StoreModel(dashboard);
		try {
			// Unfiltered, all six stores come back in the model's order.
			assertEquals("6 4 5 1 2 3", ids(stores.getStoresForCatalogues(latest)));
			// Tehno Plus 1.0 km away, Apoteka Zemun 5.2 km; Dom i Basta has no location
			CatalogueFilter.setFilter(dashboard, CatalogueFilter.TYPE_RADIUS, 5);
			// A 5 km radius keeps stores 1 and 3. Apoteka Zemun, at 5.2 km, is left out until the
			// radius grows to 6.
			assertEquals("1 3", ids(stores.getStoresForCatalogues(latest)));
			CatalogueFilter.setFilter(dashboard, CatalogueFilter.TYPE_RADIUS, 6);
			assertEquals("6 1 3", ids(stores.getStoresForCatalogues(latest)));
			// A city filter replaces the radius, keeping only the stores with ids 4 and 2.
			CatalogueFilter.setFilter(dashboard, CatalogueFilter.TYPE_CITY, 2);
			assertEquals("4 2", ids(stores.getStoresForCatalogues(latest)));
		} finally {
			// `mHasChanged` is static, so it is cleared even when an assert fails. Otherwise later
			// tests would start with the flag set.
			CatalogueFilter.mHasChanged = false;
		}

		// each step of the stand-in's route is five points at quarters of the way
		JSONArray steps = new JSONode().getJSONFromUrl("http://maps.googleapis.com/maps/api/directions/json?origin=44.8176,20.4569"
				+ "&destination=45.2551,19.8452&sensor=false&units=metric&mode=driving").getJSONArray("routes").getJSONObject(0)
				.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
		// get() only builds the activity without running its lifecycle. The instance is used for
		// decodePoints alone.
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).get();
		for (int s = 0; s < steps.length(); s++) {
			JSONObject start = steps.getJSONObject(s).getJSONObject("start_location"), end = steps.getJSONObject(s).getJSONObject("end_location");
			List<LatLng> points = maps.decodePoints(steps.getJSONObject(s).getJSONObject("polyline").getString("points"));
			assertEquals(5, points.size());
			for (int i = 0; i < 5; i++) {
				// Point i is expected at start + (end − start)·i/4, so i = 0 is the start, i = 2
				// the midpoint and i = 4 the end. The tolerance is a little over half the 1e-5
				// degree step that encoded polylines round to.
				assertEquals(start.getDouble("lat") + (end.getDouble("lat") - start.getDouble("lat")) * i / 4, points.get(i).latitude, 0.6e-5);
				assertEquals(start.getDouble("lng") + (end.getDouble("lng") - start.getDouble("lng")) * i / 4, points.get(i).longitude, 0.6e-5);
			}
		}
	}

	@Test
	public void laterMapsShowTheirPinsAndCompaniesAndOneStoreCloseUp() throws Exception {
		startToDashboard();
		// Apoteka's pin is missing on the server: the map shows the pins all the same
		new StoreModel(current()).save(new Record("id", 6, "pin", "http://localhost:8089/none.png"));
		click(R.id.headerBtn_map);
		await((ViewGroup) waitFor(MapsActivity.class, "ShowMap").findViewById(R.id.map), Marker.class, 5);
		// Now it comes from a server that never answers: Fashion's map is left waiting for it
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		new StoreModel(current()).save(new Record("id", 6, "pin", "http://127.0.0.1:" + silent.getLocalPort() + "/pin.png"));
		categoryMap(2);
		// Fashion's map stays open and unchecked while its pin request hangs. The next map must
		// still load regardless.
		settle(1000);
		// Electronics: Tehno Plus's one store, centred close up, opens its company
		MapsActivity screen = categoryMap(1);
		ViewGroup map = (ViewGroup) screen.findViewById(R.id.map);
		View pin = await(map, Marker.class, 1).get(0);
		settle(300);
		Projection projection = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getProjection();
		LatLng at = ((Marker) pin.getTag()).getPosition();
		Point shown = projection.toScreenLocation(at);
		// With a single store, the pin must sit at the centre of the map within one pixel.
		assertEquals(map.getWidth() / 2f, shown.x, 1);
		assertEquals(map.getHeight() / 2f, shown.y, 1);
		// Moving 0.01° north, about 1.1 km, must move more than 100 px up the screen, which proves
		// a close zoom rather than a wide one.
		assertTrue(projection.toScreenLocation(new LatLng(at.latitude + .01, at.longitude)).y < shown.y - 100);
		tap(screen, pin);
		tap(screen, map.findViewById(R.id.btn_details));
		assertEquals("Tehno Plus", ((TextView) waitFor(CompaniesActivity.class, "Details").findViewById(R.id.header_text)).getText().toString());
		silent.close();
	}

	/** The map of the left menu's category at that index. */
	private MapsActivity categoryMap(int index) throws Exception {
		((ViewGroup) current().findViewById(R.id.slide_menu_category)).getChildAt(index).performClick();
		// The category screen must open before its header map button can be clicked.
		waitFor(IndexActivity.class, "ShowCategory");
		click(R.id.headerBtn_map);
		return (MapsActivity) waitFor(MapsActivity.class, "ShowMap");
	}

	/** The map's views tagged with that kind (markers, polylines). */
	private static List<View> views(ViewGroup map, Class<?> kind) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < map.getChildCount(); i++) {
			// Views are chosen by the class of their tag, not of the view, since pins and lines
			// are both plain children of the map.
			if (kind.isInstance(map.getChildAt(i).getTag())) views.add(map.getChildAt(i));
		}
		return views;
	}

	/** Those views once there are that many, bounded. */
	private static List<View> await(ViewGroup map, Class<?> kind, int count) throws InterruptedException {
		// Polls for up to 20 seconds. The count is read again on each pass, because the map adds
		// views while step() runs.
		for (long end = System.currentTimeMillis() + 20000; views(map, kind).size() < count && System.currentTimeMillis() < end;) {
			step();
		}
		// Requires the exact count, so extra views fail as well as missing ones.
		assertEquals(count, views(map, kind).size());
		return views(map, kind);
	}

	/** Waits (bounded) for the map to hold one route, from the current location to the store. */
	private static void assertRoute(ViewGroup map, double latitude, double longitude) throws InterruptedException {
		// The route is summarised as "count: first point last point". Its leading "1" demands a
		// single polyline, and the coordinates are built with double-to-string so they match
		// `getPoints()` text exactly.
		String expected = "1: 44.8,20.47 " + latitude + "," + longitude, route = "";
		for (long end = System.currentTimeMillis() + 20000; !route.equals(expected) && System.currentTimeMillis() < end; step()) {
			List<View> routes = views(map, Polyline.class);
			// Only the newest polyline is read, so a new route is seen as soon as it is added,
			// even before an old one is removed.
			List<LatLng> points = routes.isEmpty() ? null : ((Polyline) routes.get(routes.size() - 1).getTag()).getPoints();
			route = points == null ? "" : routes.size() + ": " + points.get(0).latitude + "," + points.get(0).longitude + " "
					+ points.get(points.size() - 1).latitude + "," + points.get(points.size() - 1).longitude;
		}
		assertEquals(expected, route);
		// Checked only after the loop has found exactly one polyline, so index 0 is the route just
		// matched.
		assertEquals("the app's blue", map.getResources().getColor(R.color.blue), ((Polyline) views(map, Polyline.class).get(0).getTag()).getColor());
	}


	/**
	 * Joins record ids in order with single spaces; for example, stores 1 and 3 give "1 3", which
	 * matches the filter assertions.
	 */
	private static String ids(RecordSet records) {
		StringBuilder ids = new StringBuilder();
		for (Record record : records) {
			ids.append(ids.length() > 0 ? " " : "").append(record.get("id"));
		}
		return ids.toString();
	}
}
