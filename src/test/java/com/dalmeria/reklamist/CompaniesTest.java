/*
 * Drives the companies screens end to end under Robolectric. It covers the list opened from the
 * left menu and its sort toggle, then a company's details with contact rows, catalogue covers and
 * stores, and finally one store on the map. Each test starts at the dashboard through JobRunner
 * and reads the screens back as plain strings through shown, rows, covers and text, so one
 * assertEquals checks a whole layout. shown also fills mCells, so it must run on a list before a
 * test clicks a cell by the company name it shows.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.reklamist.company.CompaniesActivity;
import com.dalmeria.reklamist.company.CompanyModel;
import com.dalmeria.reklamist.company.StoreModel;
import com.dalmeria.reklamist.index.MapsActivity;
import com.dalmeria.studio.data.Record;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The companies list and a company's details. */
public class CompaniesTest extends JobRunner {
	/**
	 * Cells of the lists read by shown, keyed by the name each displays. All blank cells share the
	 * key "-", so only one of them is kept, and a later shown call overwrites earlier entries with
	 * the same name.
	 */
	private final Map<String, View> mCells = new HashMap<String, View>();

	@Test
	public void listDetailsAndAStoreOnTheMap() throws Exception {
		startToDashboard();
		click(R.id.txt_left_menu_all_company);
		Activity list = waitFor(CompaniesActivity.class, "ShowList");
		// by category at first, two 160 dp columns on the 320 dp screen
		assertEquals("ELECTRONICS:[Tehno Plus,-]FASHION:[Bella Moda,-]GROCERIES:[Maxi Market,Veleprodaja Nova]"
				+ "HEALTH:[Apoteka Zdravlje,-]HOME & GARDEN:[Dom i Basta,-]", shown(list));
		// The sort button shows the icon of the order it switches to: the by-name icon while
		// sorted by category, then the by-category icon after the tap.
		assertEquals(R.drawable.header_ic_sort_name, sortIcon(list));
		click(R.id.headerBtn_sort);
		String byName = "A:[Apoteka Zdravlje,-]B:[Bella Moda,-]D:[Dom i Basta,-]M:[Maxi Market,-]T:[Tehno Plus,-]V:[Veleprodaja Nova,-]";
		assertEquals(byName, shown(list));
		assertEquals(R.drawable.header_ic_sort_category, sortIcon(list));
		// the choice is kept when the list is opened again
		click(R.id.txt_left_menu_all_company);
		// The reopened list must have started as a new screen before current() is read; it keeps
		// the by-name order without another tap.
		assertTrue(follow());
		list = current();
		assertEquals(byName, shown(list));

		// Relies on mCells from the shown(list) call just above, so the cell clicked belongs to
		// the reopened list.
		mCells.get("Maxi Market").performClick();
		Activity details = waitFor(CompaniesActivity.class, "Details");
		ImageView logo = (ImageView) details.findViewById(R.id.logo);
		// The logo arrives asynchronously, so this polls for up to 20 s, calling step() between
		// checks; if it never arrives, the instanceof assertion below fails rather than the loop.
		for (long end = System.currentTimeMillis() + 20000; logo.getDrawable() == null && System.currentTimeMillis() < end;) {
			step();
		}
		assertTrue(logo.getDrawable() instanceof BitmapDrawable);
		assertEquals("Maxi Market", text(details, R.id.header_text));
		assertEquals("Supermarkets with fresh food every day.", text(details, R.id.desc));
		assertEquals("phone email website description", rows(details));
		click(R.id.row_phone);
		// getNextStartedActivity takes the oldest intent the application started, so each row's
		// intent is read right after its click, before the next row is clicked.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " tel:+381 11 555 0101", intent.getAction() + " " + intent.getDataString());
		click(R.id.row_email);
		// E-mail goes through a chooser, so the real SEND intent is the chooser's EXTRA_INTENT,
		// and the address is the first entry of EXTRA_EMAIL.
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " info@maxi.example", intent.getAction() + " " + intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(R.id.row_website);
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://maxi.example", intent.getAction() + " " + intent.getDataString());
		// three catalogues, two covers a page
		assertEquals("Maxi weekly offer;Maxi drinks;", covers(details));
		// One dot per pager page; covers reads only the first page, which is why just two names
		// appear above.
		assertEquals(2, ((ViewGroup) details.findViewById(R.id.dots_holder)).getChildCount());

		click(R.id.stores);
		assertEquals(View.VISIBLE, details.findViewById(R.id.panel_locations).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.panel_catalogues).getVisibility());
		ViewGroup stores = (ViewGroup) details.findViewById(R.id.list_stores);
		assertEquals(2, stores.getChildCount());
		assertEquals("Maxi Market Novi Sad", text(stores.getChildAt(1), R.id.name));
		// Index 1 is the second store row; tapping it opens the map on that one store.
		stores.getChildAt(1).performClick();
		Activity map = waitFor(MapsActivity.class, "ShowLocation");
		settle(300);
		assertEquals("Maxi Market Novi Sad", text(map, R.id.header_text));
		// The map view holds one child per marker, with the Marker kept as that child's tag, so
		// the child count is the pin count.
		ViewGroup markers = (ViewGroup) map.findViewById(R.id.map);
		assertEquals(1, markers.getChildCount());
		Marker marker = (Marker) markers.getChildAt(0).getTag();
		// The doubles are joined by string concatenation, so the expected text must match
		// Double.toString output exactly.
		assertEquals("45.2551,19.8452", marker.getPosition().latitude + "," + marker.getPosition().longitude);
	}

	@Test
	public void detailsShowOnlyTheContactsWithAValueAndTheEmptyTexts() throws Exception {
		startToDashboard();
		// With the store gone before the list opens, that company's details must show the
		// empty-stores text.
		new StoreModel(current()).delete(5); // Dom i Basta's only store
		click(R.id.txt_left_menu_all_company);
		Activity list = waitFor(CompaniesActivity.class, "ShowList");
		// Called only to fill mCells for the clicks below; its string is not checked.
		shown(list);
		// Pairs of company name and the rows expected in its details; an empty string means no
		// contact row and no description label.
		String[] expected = {"Tehno Plus", "phone description", "Bella Moda", "email website description", "Dom i Basta", "",
				"Veleprodaja Nova", "phone email description"};
		Activity details = null;
		// Steps two at a time over the pairs; details ends up holding the last company's screen,
		// which the covers check after the loop uses.
		for (int i = 0; i < expected.length; i += 2) {
			mCells.get(expected[i]).performClick();
			assertTrue(follow());
			details = current();
			settle(500);
			// The company name is the assertion message, so a failure names the details screen
			// that differed.
			assertEquals(expected[i], expected[i + 1], rows(details));
			// Only the company whose store was deleted may show the empty-stores text; every other
			// one must hide it.
			assertEquals(expected[i], expected[i].equals("Dom i Basta"), details.findViewById(R.id.list_stores_empty).getVisibility() == View.VISIBLE);
		}
		// Veleprodaja Nova's only catalogue is for wholesalers
		assertEquals("There are no new catalogues to show", covers(details));
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void headingsByFirstLetterAndRowsOfAsManyLogosAsFit() throws Exception {
		startToDashboard();
		for (String name : new String[] {"Mega", "Metro", "Mini", ""}) {
			// Adds three more grocery companies plus one with an empty name and an empty logo; at
			// 480 dp the rows then hold three cells each, as the expected string shows.
			new CompanyModel(current()).save(new Record("name", name, "category_name", "Groceries", "logo", ""));
		}
		click(R.id.txt_left_menu_all_company);
		Activity list = waitFor(CompaniesActivity.class, "ShowList");
		// One tap switches to by-name order, as in the first test.
		click(R.id.headerBtn_sort);
		// a company without a name comes first, in a row with no heading, as does the next one
		assertEquals("[,Apoteka Zdravlje,-]B:[Bella Moda,-,-]D:[Dom i Basta,-,-]M:[Maxi Market,Mega,Metro][Mini,-,-]"
				+ "T:[Tehno Plus,-,-]V:[Veleprodaja Nova,-,-]", shown(list));
	}

	/** The list as shown: headings, and rows of cells (a blank cell as "-"); keeps the cells by name. */
	private String shown(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes each item a fresh view rather than one recycled from
			// another position; the cells stored in mCells are these fresh views.
			View item = adapter.getView(i, null, list);
			// A heading item is recognised by its R.id.header view; it adds "LETTER:" with no
			// brackets, so the rows under it follow directly.
			if (item.findViewById(R.id.header) != null) {
				text.append(text(item, R.id.header)).append(":");
				continue;
			}
			text.append("[");
			for (int c = 0; c < ((ViewGroup) item).getChildCount(); c++) {
				View cell = ((ViewGroup) item).getChildAt(c);
				// An invisible cell pads out a short row and reads as "-". For example, one
				// company in a two-column row gives [Name,-].
				String name = cell.getVisibility() == View.VISIBLE ? text(cell, R.id.name) : "-";
				// Every padding cell has the key "-", so only the last one survives in mCells.
				mCells.put(name, cell);
				text.append(c > 0 ? "," : "").append(name);
			}
			text.append("]");
		}
		return text.toString();
	}

	/**
	 * Robolectric's drawable shadow gives the resource id the button's image was created from, so
	 * the test compares R.drawable ids instead of bitmaps.
	 */
	private static int sortIcon(Activity screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.headerBtn_sort)).getDrawable()).getCreatedFromResId();
	}

	/** The contact rows (with their lines) and the description label shown. */
	private static String rows(Activity details) {
		StringBuilder shown = new StringBuilder();
		// Each pair is a row and its divider line; the description label is paired with itself so
		// the same loop can check it.
		int[][] rows = {{R.id.row_phone, R.id.row_line_phone}, {R.id.row_email, R.id.row_line_email}, {R.id.row_website, R.id.row_line_website},
				{R.id.txt_description_label, R.id.txt_description_label}};
		String[] names = {"phone", "email", "website", "description"};
		for (int i = 0; i < rows.length; i++) {
			boolean row = details.findViewById(rows[i][0]).getVisibility() == View.VISIBLE;
			// A row and its line must be shown or hidden together, and any mismatch fails before
			// the row is counted.
			assertEquals(row, details.findViewById(rows[i][1]).getVisibility() == View.VISIBLE);
			// Names are joined by single spaces; for example, phone and description shown gives
			// "phone description".
			if (row) shown.append(shown.length() > 0 ? " " : "").append(names[i]);
		}
		return shown.toString();
	}

	/** The empty text or the names of the covers on the pager's first page. */
	private static String covers(Activity details) {
		// findViewById returns the first match in traversal order, so only one page's grid and
		// empty text are read.
		View page = details.findViewById(R.id.company_pager);
		GridView grid = (GridView) page.findViewById(R.id.list);
		// Starts with the empty text only when that view is visible, otherwise with nothing; each
		// cover name then follows with ";".
		StringBuilder names = new StringBuilder(page.findViewById(R.id.empty).getVisibility() == View.VISIBLE ? text(page, R.id.empty) : "");
		// A grid with no adapter adds no names, so an empty page yields only the empty text.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			names.append(((Record) grid.getAdapter().getItem(i)).get("name")).append(";");
		}
		return names.toString();
	}

	private static String text(Object in, int id) {
		// Accepts an Activity or a View as the root, since an Activity is not a View; any other
		// object fails the View cast.
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
