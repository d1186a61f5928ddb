/*
 * Exercises framework classes inside a DevelopmentActivity opened by screen(), replacing its
 * sliding menu's content with views that each test builds. The views are a list, a horizontal row
 * or a form. The rows helper fills RecordSets whose records carry "code" and "city" fields.
 * Background work such as page fetches and image loads runs on real time, so the tests wait with
 * JobRunner's settle and step, and with scrollToEnd, before asserting. Assertions read visible
 * results: footer text, child views, toasts and the records passed to callbacks.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.RecordSetPaginator;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The development screen, and the framework calls: RecordSetPaginator, RecordSetAdapter, ImageRecord and Rule (RemoteContent and Synchronization: SynchronizationTest). */
public class FrameworkTest extends JobRunner {
	@Test
	public void headerTapOpensTheDevelopmentScreenAtDebugLevelFour() throws Exception {
		// The header is tapped on the dashboard, and the development screen must open with the
		// "Index" action.
		startToDashboard();
		click(R.id.header);
		DevelopmentActivity screen = (DevelopmentActivity) waitFor(DevelopmentActivity.class, "Index");
		// The development screen's content is a ScrollView whose first child is a TextView of
		// stored values; its sync_time line must match what SharedStorage holds.
		TextView text = (TextView) ((ScrollView) screen.getSlidingMenu().getContent()).getChildAt(0);
		assertTrue(text.getText().toString().contains("sync_time = " + SharedStorage.getString(screen, "sync_time", null) + "\n"));
		// below level 4 the header opens nothing
		Field level = LogCat.class.getDeclaredField("sDebugLevel");
		level.setAccessible(true);
		level.set(null, 3);
		try {
			// Going back to the dashboard first means the second header tap is made on the same
			// screen as the first.
			trigger(IndexActivity.class, "ShowTabCategory", IndexActivity.TAB_LATEST, false);
			click(R.id.header);
			// follow() returning false means the tap started no activity.
			assertFalse(follow());
		} finally {
			// Null goes back in the finally block even when an assertion fails, so the lowered
			// level does not carry into later tests in the same run.
			level.set(null, null);
		}
	}

	@Test
	public void paginatorLoadsTheNextPageAtTheEndOfTheList() throws Exception {
		DalmeriaActivity activity = screen();
		ListView list = shortList(activity);
		final TextView footer = new TextView(activity);
		final List<Integer> offsets = new ArrayList<Integer>();
		// A one-element array lets the anonymous paginator switch it off, so only the first fetch
		// at offset 30 fails.
		final boolean[] down = {true};
		// The adapter starts with records 0 to 19, so the first fetch asks for offset 20.
		RecordSetAdapter adapter = new RecordSetAdapter(activity, rows(0, 20), R.layout.z__menu_right_item, list, false) {
			@Override
			public RecordSetPaginator definePaginator() {
				return new RecordSetPaginator() {
					public View getFooterPreloader(Context context) { return footer; }
					protected RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception {
						offsets.add(offset);
						// The first request at offset 30 throws IOException; any later request at
						// 30 gets through.
						if (offset == 30 && down[0]) {
							down[0] = false;
							throw new IOException("down");
						}
						// Offsets below 30 return ten records and 30 or more return none. The test
						// expects an empty page to end paging and show "End".
						return rows(offset, offset < 30 ? 10 : 0);
					}
					protected void onPreExecute(RecordSetAdapter adapter, View view) { footer.setText("Loading"); }
					protected void onPostExecute(RecordSetAdapter adapter, View view) { footer.setText("Loaded " + adapter.getCount()); }
					protected void onFinished(RecordSetAdapter adapter, View view) { footer.setText("End"); }
					protected void onError_NetworkError(RecordSetAdapter adapter, View view) { footer.setText("Retry"); }
					protected void onError_NoActiveNetwork(RecordSetAdapter adapter, View view) { footer.setText("Offline"); }
					protected boolean onTryAgain(RecordSetAdapter adapter, View view) { return true; }
				};
			}
		};
		// After settling, the footer is attached but nothing has been fetched yet, because pages
		// are only asked for at the end of the list.
		settle(200);
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(offsets.isEmpty());
		// Reaching the end fetches offset 20, which adds records 20 to 29: 20 + 10 = 30, shown as
		// "Loaded 30".
		scrollToEnd(list, footer);
		assertEquals("Loaded 30", footer.getText().toString());
		assertEquals("City 29", adapter.getItem(29).get("city"));
		// The next fetch at offset 30 fails, and the footer shows the network error text.
		scrollToEnd(list, footer);
		assertEquals("Retry", footer.getText().toString());
		// Scrolling to the end again after the error makes no request, so offsets stay at 20 and
		// 30.
		scrollToEnd(list, footer);
		assertEquals(Arrays.asList(20, 30), offsets);
		// Tapping the footer after the error leads to a second request at offset 30. It returns no
		// records and ends paging.
		footer.performClick();
		scrollToEnd(list, footer);
		assertEquals("End", footer.getText().toString());
		// Once paging has ended, reaching the end asks for nothing more.
		scrollToEnd(list, footer);
		assertEquals(Arrays.asList(20, 30, 30), offsets);
	}

	@Test
	public void adapterListsRecordsAddedLaterAndTapsGiveTheirRecord() throws Exception {
		DalmeriaActivity activity = screen();
		ListView list = new ListView(activity);
		activity.getSlidingMenu().setContent(list);
		TextView header = new TextView(activity), footer = new TextView(activity);
		header.setText("header");
		footer.setText("footer");
		// The header and footer are added before the adapter, so the list's child positions are
		// header, records, footer.
		list.addHeaderView(header);
		list.addFooterView(footer);
		final List<String> clicked = new ArrayList<String>();
		RecordSetAdapter adapter = new RecordSetAdapter(activity, new RecordSet(), R.layout.z__menu_right_item, list, false) {
			@Override
			public void onItemClicked(View content, Record item) { clicked.add(item.get("city")); }
		};
		// Records added after construction must still appear and be tappable.
		adapter.add(rows(0, 3));
		settle(100);
		// header, three records, footer
		for (int i = 0; i < 5; i++)
			tap(activity, list.getChildAt(i));
		// Taps on the header and footer reach no onItemClicked call, so only the three cities are
		// recorded.
		assertEquals(Arrays.asList("City 0", "City 1", "City 2"), clicked);
		// after set(), add and clear change the shown records
		adapter.set(rows(5, 2));
		adapter.add(rows(9, 1));
		assertEquals(5, list.getCount());
		// clear leaves only the header and footer: 2.
		adapter.clear();
		assertEquals(2, list.getCount());
		// a horizontal list reports the tapped row's views
		HorizontalListView row = new HorizontalListView(activity, null);
		activity.getSlidingMenu().setContent(row);
		new RecordSetAdapter(activity, rows(0, 3), R.layout.z__menu_right_item, row, false) {
			@Override
			public void onClick(Record item, Integer index, View view, View superview) {
				clicked.add(item.get("city") + ": " + ((TextView) view.findViewById(R.id.city)).getText());
			}
		};
		settle(100);
		tap(activity, row.getChildAt(0));
		// Index 3 because the first three entries came from the list taps above.
		assertEquals("City 0: City 0", clicked.get(3));
	}

	@Test
	public void oneTimeRowsShowTheirRecordAfterScrollingAndRemoval() throws Exception {
		DalmeriaActivity activity = screen();
		ListView list = shortList(activity);
		RecordSet images = new RecordSet();
		for (int i = 0; i < 20; i++)
			images.add(new Record("image", new ImageRecord("/none/" + i + ".png", 40, 40, false, "match")));
		// A 120 px list showing 20 records recycles row views when it jumps far.
		RecordSetAdapter adapter = new RecordSetAdapter(activity, images, R.layout.z__grid_item, list, true);
		// rows come back in views other rows had
		for (int at : new int[] {19, 8, 0}) {
			settle(100);
			list.setSelection(at);
		}
		settle(100);
		// The first child must describe record 0 again, not a record its view held before.
		assertEquals("/none/0.png", list.getChildAt(0).findViewById(R.id.image).getContentDescription());
		// After record 0 is removed, the first child must show record 1 rather than keeping the
		// old path.
		adapter.remove(0);
		settle(100);
		assertEquals("/none/1.png", list.getChildAt(0).findViewById(R.id.image).getContentDescription());
	}

	@Test
	public void imageLoadsAreCancelledByUrlAndReportEachTimeOffline() throws Exception {
		DalmeriaActivity activity = screen();
		final List<BitmapDrawable> loaded = new ArrayList<BitmapDrawable>();
		TaskListener<BitmapDrawable> listener = new TaskListener<BitmapDrawable>() {
			public void onSuccess(BitmapDrawable result) { loaded.add(result); }
			public void onError(int code) {}
		};
		// a local file with no size given comes whole
		File file = new File(activity.getCacheDir(), "local.png");
		FileOutputStream out = new FileOutputStream(file);
		// A 40 by 30 PNG is written at full quality, so the decoded width can be checked.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Null width and height mean no size is asked for, so the bitmap keeps its full 40 px
		// width.
		new ImageRecord(file.getPath(), null, null, false, null).getDrawable(activity, listener);
		settle(300);
		assertEquals(40, loaded.remove(0).getBitmap().getWidth());
		// a running download is cancelled by its URL, or with all the others
		ImageRecord image = new ImageRecord("http://localhost:8089/img/cover1.png", 50, 50, false, "clip");
		image.getDrawable(activity, listener);
		// cancelLoading returns true here because a load for that URL is running.
		assertTrue(ImageRecord.cancelLoading(image.getURL()));
		// A second load of the same image is stopped together with any others. Half a second
		// later, neither load has reached onSuccess.
		image.getDrawable(activity, listener);
		ImageRecord.stopAllThreads();
		settle(500);
		assertTrue(loaded.isEmpty());
		// offline each load reports, from the cache or without one
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Three offline loads must each call onSuccess, the last one after disableCache.
		for (int i = 0; i < 3; i++) {
			if (i == 2)
				image.disableCache();
			image.getDrawable(activity, listener);
			settle(200);
		}
		assertEquals(3, loaded.size());
	}

	@Test
	public void rulesCheckPreparedFields() throws Exception {
		DalmeriaActivity activity = screen();
		LinearLayout form = new LinearLayout(activity);
		activity.getSlidingMenu().setContent(form);
		// Each case holds a rule constant, a value that must fail it, and a value that must pass
		// it.
		Object[][] cases = {{Rule.NOT_EMPTY, " ", "a"}, {Rule.EMAIL, "demo@", "demo@example.com"}, {Rule.NUMERIC, "1a", "-12"},
				{Rule.POSITIVE, "0", "3"}, {Rule.FILESAFE, "a/b", "My notes_1"}};
		for (Object[] check : cases) {
			// The message is built from the rule's constant, so the latest toast shows which rule
			// rejected the value.
			EditText field = (EditText) field(activity, form, new EditText(activity), new Rule((Integer) check[0], "rule " + check[0]));
			field.setText((String) check[1]);
			assertFalse(activity.validatePreparedInputFields(field));
			// A failed check must show the failing rule's message as a toast.
			assertEquals("rule " + check[0], ShadowToast.getTextOfLatestToast());
			field.setText((String) check[2]);
			assertTrue(activity.validatePreparedInputFields(field));
		}
		// A CheckBox with NOT_EMPTY passes only once it is checked.
		CheckBox box = (CheckBox) field(activity, form, new CheckBox(activity), new Rule(Rule.NOT_EMPTY, "accept"));
		EditText mail = (EditText) field(activity, form, new EditText(activity), new Rule(Rule.NOT_EMPTY, "empty"), new Rule(Rule.EMAIL, "mail"));
		// Fields are checked in the order given, and a field's rules in the order given. Each call
		// reports the first failure: empty mail fails "empty", "x" fails "mail", and a valid
		// address leaves the unchecked box to fail "accept".
		assertFalse(activity.validatePreparedInputFields(mail, box));
		assertEquals("empty", ShadowToast.getTextOfLatestToast());
		mail.setText("x");
		assertFalse(activity.validatePreparedInputFields(mail, box));
		assertEquals("mail", ShadowToast.getTextOfLatestToast());
		mail.setText("x@example.com");
		assertFalse(activity.validatePreparedInputFields(mail, box));
		assertEquals("accept", ShadowToast.getTextOfLatestToast());
		box.setChecked(true);
		assertTrue(activity.validatePreparedInputFields(mail, box));
	}

	/** A framework screen to hold the callers' views. */
	private DalmeriaActivity screen() {
		// The screen is stored in controller, so JobRunner's teardown pauses, stops and destroys
		// it.
		controller = Robolectric.buildActivity(DevelopmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DevelopmentActivity.class).putExtra("_action", "Index")).setup();
		return (DalmeriaActivity) controller.get();
	}

	/** A list 120 px high as the screen's content. */
	private static ListView shortList(DalmeriaActivity activity) {
		ListView list = new ListView(activity);
		FrameLayout frame = new FrameLayout(activity);
		// -1 is MATCH_PARENT for the width. The fixed 120 px height lets only a few rows fit, so
		// scrolling and reaching the end both happen.
		frame.addView(list, new FrameLayout.LayoutParams(-1, 120));
		activity.getSlidingMenu().setContent(frame);
		return list;
	}

	/**
	 * The view gets a unique id and is placed in the screen's content before prepareField receives
	 * only that id. The view prepareField returns is cast back by callers.
	 */
	private static View field(DalmeriaActivity activity, LinearLayout form, View field, Rule... rules) {
		field.setId(View.generateViewId());
		form.addView(field);
		return activity.prepareField(field.getId(), true, rules);
	}

	/**
	 * rows(5, 2) gives records with code "5" and "6" and cities "City 5" and "City 6".
	 */
	private static RecordSet rows(int from, int count) {
		RecordSet rows = new RecordSet();
		for (int i = from; i < from + count; i++)
			rows.add(new Record("code", "" + i, "city", "City " + i));
		return rows;
	}

	/** Scrolls to the last record (above the footer) and waits until the footer shows no loading. */
	private static void scrollToEnd(ListView list, TextView footer) throws InterruptedException {
		// count - 2 is the last record because the footer takes the last position.
		list.setSelection(list.getCount() - 2);
		settle(200);
		// The loop waits at most 10 seconds of real time while onPreExecute's "Loading" text is
		// still showing.
		for (long end = System.currentTimeMillis() + 10000; footer.getText().toString().equals("Loading") && System.currentTimeMillis() < end;)
			step();
	}
}
