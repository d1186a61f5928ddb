package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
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
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.RecordSetPaginator;
import com.dalmeria.studio.data.SharedStorage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13, the development screen, and job 14: RecordSetPaginator and Rule (RemoteContent and Synchronization: SynchronizationTest). */
public class FrameworkTest extends JobRunner {
	@Test
	public void headerTapOpensTheDevelopmentScreenAtDebugLevelFour() throws Exception {
		startToDashboard();
		click(R.id.header);
		DevelopmentActivity screen = (DevelopmentActivity) waitFor(DevelopmentActivity.class, "Index");
		TextView text = (TextView) ((ScrollView) screen.getSlidingMenu().getContent()).getChildAt(0);
		assertTrue(text.getText().toString().contains("sync_time = " + SharedStorage.getString(screen, "sync_time", null) + "\n"));
		// below level 4 the header opens nothing
		Field level = LogCat.class.getDeclaredField("sDebugLevel");
		level.setAccessible(true);
		level.set(null, 3);
		try {
			trigger(IndexActivity.class, "ShowTabCategory", 0, false);
			click(R.id.header);
			assertFalse(follow());
		} finally {
			level.set(null, null);
		}
	}

	@Test
	public void paginatorLoadsTheNextPageAtTheEndOfTheList() throws Exception {
		DalmeriaActivity activity = screen();
		ListView list = new ListView(activity);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(list, new FrameLayout.LayoutParams(-1, 120));
		activity.getSlidingMenu().setContent(frame);
		final TextView footer = new TextView(activity);
		final List<Integer> offsets = new ArrayList<Integer>();
		final boolean[] down = {true};
		RecordSetAdapter adapter = new RecordSetAdapter(activity, rows(0, 20), R.layout.z__menu_right_item, list, false) {
			@Override
			public RecordSetPaginator definePaginator() {
				return new RecordSetPaginator() {
					public View getFooterPreloader(Context context) { return footer; }
					protected RecordSet getData(RecordSetAdapter adapter, int offset) throws Exception {
						offsets.add(offset);
						if (offset == 30 && down[0]) {
							down[0] = false;
							throw new IOException("down");
						}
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
		settle(200);
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(offsets.isEmpty());
		scrollToEnd(list, footer);
		assertEquals("Loaded 30", footer.getText().toString());
		assertEquals("City 29", adapter.getItem(29).get("city"));
		scrollToEnd(list, footer);
		assertEquals("Retry", footer.getText().toString());
		scrollToEnd(list, footer);
		assertEquals(Arrays.asList(20, 30), offsets);
		footer.performClick();
		scrollToEnd(list, footer);
		assertEquals("End", footer.getText().toString());
		scrollToEnd(list, footer);
		assertEquals(Arrays.asList(20, 30, 30), offsets);
	}

	@Test
	public void rulesCheckPreparedFields() throws Exception {
		DalmeriaActivity activity = screen();
		LinearLayout form = new LinearLayout(activity);
		activity.getSlidingMenu().setContent(form);
		Object[][] cases = {{Rule.NOT_EMPTY, " ", "a"}, {Rule.EMAIL, "demo@", "demo@example.com"}, {Rule.NUMERIC, "1a", "-12"},
				{Rule.POSITIVE, "0", "3"}, {Rule.FILESAFE, "a/b", "My notes_1"}};
		for (Object[] check : cases) {
			EditText field = (EditText) field(activity, form, new EditText(activity), new Rule((Integer) check[0], "rule " + check[0]));
			field.setText((String) check[1]);
			assertFalse(activity.validatePreparedInputFields(field));
			assertEquals("rule " + check[0], ShadowToast.getTextOfLatestToast());
			field.setText((String) check[2]);
			assertTrue(activity.validatePreparedInputFields(field));
		}
		CheckBox box = (CheckBox) field(activity, form, new CheckBox(activity), new Rule(Rule.NOT_EMPTY, "accept"));
		EditText mail = (EditText) field(activity, form, new EditText(activity), new Rule(Rule.NOT_EMPTY, "empty"), new Rule(Rule.EMAIL, "mail"));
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
		controller = Robolectric.buildActivity(DevelopmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DevelopmentActivity.class).putExtra("_action", "Index")).setup();
		return (DalmeriaActivity) controller.get();
	}

	private static View field(DalmeriaActivity activity, LinearLayout form, View field, Rule... rules) {
		field.setId(View.generateViewId());
		form.addView(field);
		return activity.prepareField(field.getId(), true, rules);
	}

	private static RecordSet rows(int from, int count) {
		RecordSet rows = new RecordSet();
		for (int i = from; i < from + count; i++)
			rows.add(new Record("code", "" + i, "city", "City " + i));
		return rows;
	}

	/** Scrolls to the last record (above the footer) and waits until the footer shows no loading. */
	private static void scrollToEnd(ListView list, TextView footer) throws InterruptedException {
		list.setSelection(list.getCount() - 2);
		settle(200);
		for (long end = System.currentTimeMillis() + 10000; footer.getText().toString().equals("Loading") && System.currentTimeMillis() < end;)
			step();
	}
}
