/*
 * Drives the catalogue filter from the right-hand menu and through CatalogueFilter's static calls,
 * then checks what the dashboard, a category page and the map show. shown walks a view tree,
 * collecting catalogue ids from adapter views and latitudes from marker views, so one string
 * states what a screen displays; markers polls until the map has pins. The filter state is not
 * tied to one activity, so clearChangeFlag runs after every test to keep a pending change flag out
 * of the next.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueFilter;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.index.MapsActivity;
import com.dalmeria.studio.data.Record;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The right-hand filter menu (city search, radius bar, nearest, reset) and the filter on lists and maps. */
public class FilterTest extends JobRunner {
	/**
	 * The conditions appendConditions adds after any company clause; the double space before the
	 * last AND is part of the expected text and must match exactly.
	 */
	private static final String RULES = " AND `valid_until` >= Date() AND valid_from <= Date()  AND `is_wholesale` = 0 AND `cover` <> ''";

	@After
	public void clearChangeFlag() {
		// Called only for its side effect; the returned value is dropped.
		CatalogueFilter.hasChanged();
	}

	/** Ids of the catalogues on the cover grids (or of the markers' latitudes) under the view. */
	private static String shown(View view) {
		StringBuilder ids = new StringBuilder();
		// An adapter view contributes its items' ids and its children are not walked. An adapter
		// view with no adapter falls through to the child walk below.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++)
				ids.append(" ").append(((Record) ((AdapterView<?>) view).getAdapter().getItem(i)).get("id"));
		} else if (view.getTag() instanceof Marker) {
			// A marker view adds its latitude, for example " 45.2461".
			ids.append(" ").append(((Marker) view.getTag()).getPosition().latitude);
		} else if (view instanceof ViewGroup) {
			// Other groups are walked depth first, so entries come in layout order, each with a
			// leading space.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				ids.append(shown(((ViewGroup) view).getChildAt(i)));
		}
		return ids.toString();
	}

	/** Latitudes of the markers on the map, once its pins are in. */
	private static String markers(Activity map) throws InterruptedException {
		// Polls up to 20 s until anything shows, then reads once more; a map with no pins returns
		// an empty string after the wait.
		for (long end = System.currentTimeMillis() + 20000; shown(map.findViewById(R.id.map)).isEmpty() && System.currentTimeMillis() < end;)
			step();
		return shown(map.findViewById(R.id.map));
	}


	@Test
	public void aCityPickedInTheMenuNarrowsTheDashboardAndTheMap() throws Exception {
		// The position is set before the dashboard is started.
		locate(44.8176, 20.4569);
		IndexActivity dashboard = startToDashboard();
		click(R.id.headerBtn_filter);
		assertTrue(dashboard.getSlidingMenu().isSecondaryMenuShowing());
		EditText search = (EditText) dashboard.findViewById(R.id.edit_search);
		// a search that found nothing does not stop later suggestions
		search.setText("Qx");
		search.setText("N");
		assertEquals(View.GONE, dashboard.findViewById(R.id.list_wrapper).getVisibility());
		search.setText("Novi");
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.list_wrapper).getVisibility());
		ListView list = (ListView) dashboard.findViewById(R.id.listPostCodes);
		assertEquals(1, list.getAdapter().getCount());
		// The row is built with a null convertView and handed to performItemClick, which runs the
		// list's item click listener for position 0.
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("21000 Novi Sad", ((TextView) item.findViewById(R.id.code)).getText() + " " + ((TextView) item.findViewById(R.id.city)).getText());
		list.performItemClick(item, 0, 0);
		assertEquals("Showing information from stores in Novi Sad", ShadowToast.getTextOfLatestToast());
		// Picking a city clears the search field and hides the suggestions again.
		assertEquals("", search.getText().toString());
		assertEquals("Novi Sad", text(R.id.txt_right_menu_city));
		assertEquals(View.GONE, dashboard.findViewById(R.id.list_wrapper).getVisibility());

		// closing the menu saves the filter's companies and refreshes the screen
		click(R.id.img_header_toogle);
		// Closing the menu finishes the dashboard and starts a filtered one, so this waits up to
		// 20 s for the finish before looking for the new screen.
		for (long end = System.currentTimeMillis() + 20000; !dashboard.isFinishing() && System.currentTimeMillis() < end;)
			step();
		Activity filtered = waitFor(IndexActivity.class, "ShowTabCategory");
		// Ids of the catalogues on the refreshed pager, in layout order.
		assertEquals(" 1 2 5 11", shown(filtered.findViewById(R.id.view_pager_holder)));
		click(R.id.headerBtn_map);
		// stores 4 and 2, by name
		assertEquals(" 45.2461 45.2551", markers(waitFor(MapsActivity.class, "ShowMap")));
	}

	@Test
	public void radiusBarNearestSearchActionAndResetInTheMenu() throws Exception {
		IndexActivity dashboard = startToDashboard();
		click(R.id.headerBtn_filter);
		// With no position known yet, nearest cannot work, and the filter type stays none.
		click(R.id.btn_nearest_catalogs);
		assertEquals("Your location cannot be determined, the filter could not be set", ShadowToast.getTextOfLatestToast());
		assertEquals(CatalogueFilter.TYPE_NONE, CatalogueFilter.getType(dashboard));
		assertEquals("", text(R.id.txt_radius));
		locate(44.8176, 20.4569);
		SeekBar bar = (SeekBar) dashboard.findViewById(R.id.bar_radius);
		// setProgress fires the bar's change listener, which sets a 5 km radius and shows its
		// toast.
		bar.setProgress(5);
		assertEquals("Showing only stores 5 km or closer", ShadowToast.getTextOfLatestToast());
		assertEquals("5 km", text(R.id.txt_radius));
		// Once a position exists, nearest replaces the 5 km choice with 10 km on both the label
		// and the bar.
		click(R.id.btn_nearest_catalogs);
		assertEquals("10 km", text(R.id.txt_radius));
		assertEquals(10, bar.getProgress());
		// the keyboard's search action picks the first match: 11000 Belgrade before 11080 Zemun
		EditText search = (EditText) dashboard.findViewById(R.id.edit_search);
		search.setText("11");
		// Action id 3 is EditorInfo.IME_ACTION_SEARCH.
		search.onEditorAction(3);
		assertEquals("Belgrade", text(R.id.txt_right_menu_city));
		// Choosing a city clears the radius: the label goes empty and the bar returns to 0.
		assertEquals("", text(R.id.txt_radius));
		assertEquals(0, bar.getProgress());
		click(R.id.txt_reset_all);
		assertEquals("Filter removed", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.txt_right_menu_city));
		assertEquals(CatalogueFilter.TYPE_NONE, CatalogueFilter.getType(dashboard));
	}

	@Test
	public void companiesOfACityOrRadiusAndTheConditionsAppended() throws Exception {
		// exactly at store 1 (as its location parses): distance 0; store 3 is 1.0006 km away, store 7 3.5 km
		locate((double) 44.8176f, (double) 20.4569f);
		IndexActivity dashboard = startToDashboard();
		// With no filter set, appendConditions on the Application returns the condition unchanged.
		assertEquals("x", CatalogueFilter.appendConditions(RuntimeEnvironment.getApplication(), "x"));
		// setFilter picks the type and value; saveCompanyFilterData then stores the matching
		// companies, and every use in this test calls the two in that order before querying.
		CatalogueFilter.setFilter(dashboard, CatalogueFilter.TYPE_CITY, 1);
		CatalogueFilter.saveCompanyFilterData(dashboard, CatalogueFilter.TYPE_CITY);
		// Groceries (category 1, also company 1's and 6's) in Belgrade (companies 1, 2, 6): its OR
		// stays inside the filter, so 8 (company 4), 13 (expired) and 14 (wholesale) stay out
		Activity category = trigger(IndexActivity.class, "ShowCategory", 1, "GROCERIES");
		assertEquals(" 1 2 11", shown(category.findViewById(R.id.main_pager)));
		// A null condition becomes a bare 1, and each company list shown here starts with 0.
		assertEquals("1 AND `cms_company_id` IN (0, 1, 2, 6)" + RULES, CatalogueFilter.appendConditions(dashboard, null));
		// Pairs of radius in km and the expected company clause: at 0 and 1 km only company 1 is
		// kept, and 4 km adds 2 and 6.
		String[] radius = {"0", " AND `cms_company_id` IN (0, 1)", "1", " AND `cms_company_id` IN (0, 1)",
				"4", " AND `cms_company_id` IN (0, 1, 2, 6)"};
		for (int i = 0; i < radius.length; i += 2) {
			CatalogueFilter.setFilter(dashboard, CatalogueFilter.TYPE_RADIUS, Integer.parseInt(radius[i]));
			CatalogueFilter.saveCompanyFilterData(dashboard, CatalogueFilter.TYPE_RADIUS);
			// A given condition is wrapped in parentheses ahead of the company clause and RULES;
			// the radius is the failure message.
			assertEquals("radius " + radius[i], "(x)" + radius[i + 1] + RULES, CatalogueFilter.appendConditions(dashboard, "x"));
		}
		// popular catalogues of companies 1 and 2 (1, 3, 11, 12): their stores within 4 km, 1 and 3
		assertEquals(" 44.8176 44.8086", markers(trigger(MapsActivity.class, "ShowMap", new CatalogueModel(dashboard).getPopular(), "Popular")));
		CatalogueFilter.resetFilter(dashboard);
		// After reset only the standing rules remain, still following the parenthesised condition.
		assertEquals("(x)" + RULES, CatalogueFilter.appendConditions(dashboard, "x"));
	}
}
