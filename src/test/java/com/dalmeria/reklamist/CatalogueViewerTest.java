/*
 * Robolectric tests of the catalogue viewer reached by tapping the dashboard's first cover:
 * paging, pins and their popups, the thumbnail strip, favourite, share and full screen, and in
 * landscape the pairing of pages into spreads. The static helpers take a JobRunner or activity so
 * other tests can use them; they find the pager's current page fragment with its image and pin
 * views. Geometry is checked by mapping page fractions through the TouchImageView's image matrix
 * and comparing with view positions.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueActivity;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.catalogue.CataloguePageFragment;
import com.dalmeria.reklamist.catalogue.CataloguePageModel;
import com.dalmeria.reklamist.models.MappingModel;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.TouchImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The catalogue viewer opened from a cover. */
public class CatalogueViewerTest extends JobRunner {

	/** Taps the dashboard's first cover (Maxi weekly offer) and waits for its first page with pins. */
	static CatalogueActivity openFirstCover(JobRunner runner) throws Exception {
		GridView grid = (GridView) runner.current().findViewById(R.id.list);
		assertEquals("Maxi weekly offer", ((Record) grid.getAdapter().getItem(0)).get("name"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		CatalogueActivity viewer = (CatalogueActivity) runner.waitFor(CatalogueActivity.class, "Details");
		// Polls until the first pin exists and is visible, the sign used here that the page and
		// its pins are laid out; fails after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; pins(viewer).getChildCount() == 0
				|| pins(viewer).getChildAt(0).getVisibility() != View.VISIBLE;) {
			assertTrue("page not shown", System.currentTimeMillis() < end);
			step();
		}
		return viewer;
	}

	static ViewPager pager(Activity viewer) {
		return (ViewPager) viewer.findViewById(R.id.catalog_pager);
	}

	static CataloguePageFragment page(Activity viewer) {
		return (CataloguePageFragment) ((ViewPagerAdapter) pager(viewer).getAdapter()).getCurrentFragment();
	}

	static ImageView image(Activity viewer) {
		return (ImageView) page(viewer).getView().findViewById(R.id.fragment_crop_image);
	}

	static ViewGroup pins(Activity viewer) {
		boolean shown = pager(viewer).getAdapter() != null && page(viewer) != null && page(viewer).getView() != null;
		// Before the pager has an adapter and its page a view, a new empty FrameLayout is
		// returned, so callers see zero pins and keep polling.
		return shown ? (ViewGroup) page(viewer).getView().findViewById(R.id.pins) : new FrameLayout(viewer);
	}

	@Test
	public void aCoverOpensItsPagesWithPinsFavouriteShareAndFullScreen() throws Exception {
		startToDashboard();
		CatalogueActivity viewer = openFirstCover(this);
		Record catalogue = row(new CatalogueModel(viewer), "`id` = 1");
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US), out = new SimpleDateFormat("dd. MM. yyyy.", Locale.US);
		// The title is the upper-cased name over the validity dates, rewritten from yyyy-MM-dd to
		// dd. MM. yyyy.
		String title = "MAXI WEEKLY OFFER\n" + out.format(in.parse(catalogue.get("valid_from"))) + " - " + out.format(in.parse(catalogue.get("valid_until")));
		assertEquals(title, ((TextView) viewer.findViewById(R.id.header_text)).getText().toString());
		// six pages in order; the page (600x840) as the resize service fits it into 600x800; pins of page 1
		assertEquals(6, pager(viewer).getAdapter().getCount());
		assertEquals(1, page(viewer).getDataForFragment().getInt("id"));
		// 600x840 fitted into 600x800 scales by 800 / 840, so the width is 600 * 800 / 840, about
		// 571.
		assertEquals(571, image(viewer).getDrawable().getIntrinsicWidth());
		assertFits(viewer);
		assertEquals(2, pins(viewer).getChildCount());
		// The first pin's tip is 30% across and 20% down page 1.
		assertPinAt(viewer, 0, .3f, .2f);
		pins(viewer).getChildAt(0).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.popup_title).getRootView();
		assertEquals("Fresh bread", ((TextView) dialog.findViewById(R.id.popup_title)).getText().toString());
		dialog.findViewById(R.id.btn_link).performClick();
		// The popup's link button must start a view of the pin's link.
		assertEquals(Uri.parse("http://maxi.example/bread"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		click(R.id.btn_pageNext);
		settle(300);
		assertEquals(2, page(viewer).getDataForFragment().getInt("id"));
		assertEquals(1, pins(viewer).getChildCount());
		click(R.id.btn_pagePrev);
		// From index 1 the previous button goes back to index 0.
		assertEquals(0, pager(viewer).getCurrentItem());
		// all pages: a thumbnail jumps to its page
		click(R.id.txt_pagination);
		View strip = viewer.findViewById(R.id.pagination_scroll);
		assertEquals(View.VISIBLE, strip.getVisibility());
		ViewGroup thumbs = (ViewGroup) viewer.findViewById(R.id.pagination_list);
		// The fourth thumbnail selects pager index 3 and the strip is hidden again.
		thumbs.getChildAt(3).performClick();
		step();
		assertEquals(3, pager(viewer).getCurrentItem());
		assertEquals(View.GONE, strip.getVisibility());
		// favourite: database, icon, toast, kept by the next sync
		TextView favourite = (TextView) viewer.findViewById(R.id.btn_favorites);
		assertEquals(R.drawable.tab_ic_fav_inactive, shadowOf(favourite.getCompoundDrawables()[0]).getCreatedFromResId());
		click(R.id.btn_favorites);
		assertEquals(R.drawable.tab_ic_fav_active, shadowOf(favourite.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(viewer.getString(R.string.Catalogue_has_been_successfully_saved_into_your_favorites), ShadowToast.getTextOfLatestToast());
		// share: the cached image of the page shown, with its text (once the page shows, as a user sees it)
		for (long end = System.currentTimeMillis() + 20000; image(viewer).getDrawable() == null
				|| image(viewer).getDrawable().getIntrinsicWidth() != 571;) {
			assertTrue("page 4 not shown", System.currentTimeMillis() < end);
			step();
		}
		click(R.id.txt_share);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(4, page(viewer).getDataForFragment().getInt("id"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), size);
		// Only the bounds are decoded; the shared file must be the fitted 571x800 image.
		assertEquals("571x800", size.outWidth + "x" + size.outHeight);
		assertEquals("Page 4\n" + title + "\n\nShared from Reklamist", share.getStringExtra(Intent.EXTRA_TEXT));
		// a tap on the page: full screen; Back leaves it, then the screen
		image(viewer).performClick();
		assertEquals(View.GONE, viewer.findViewById(R.id.catalog_header).getVisibility());
		viewer.onBackPressed();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.catalog_header).getVisibility());
		assertFalse(viewer.isFinishing());
		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
		// the next sync brings the catalogue's row again; the mark stays
		server.touch("catalogues", 1);
		try {
			// The finally block restarts the server even when this check fails, so later tests
			// start from it fresh.
			startToDashboard();
			assertTrue(!row(new CatalogueModel(viewer), "`id` = 1").isEmpty("is_favorite"));
		} finally {
			restartServer();
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePairsPagesAfterTheFirstAndPlacesPinsOnTheirHalf() throws Exception {
		startToDashboard();
		CatalogueActivity viewer = openFirstCover(this);
		// [-, 1] [2, 3] [4, 5] [6, -]
		assertEquals(4, pager(viewer).getAdapter().getCount());
		Record spread = page(viewer).getDataForFragment();
		assertEquals(null, spread.getRecord("left"));
		assertEquals(1, spread.getRecord("right").getInt("id"));
		android.graphics.drawable.Drawable two = image(viewer).getDrawable();
		// Two pages side by side: width over height is twice one page's 0.714, within 0.02.
		assertEquals(2 * .714, two.getIntrinsicWidth() / (float) two.getIntrinsicHeight(), .02);
		assertFits(viewer);
		// A pin at 0.3 on the right-hand page lands at 0.5 + 0.3 / 2 = 0.65 of the spread.
		assertPinAt(viewer, 0, .65f, .2f);
		float zoom = ((TouchImageView) image(viewer)).getCurrentZoom();
		// pins of a right page: half their left + 50; of a left page: half their left
		assertEquals(" 65 85", lefts(new MappingModel(viewer).getForPage(spread, true)));
		click(R.id.txt_pagination);
		ViewGroup thumbs = (ViewGroup) viewer.findViewById(R.id.pagination_list);
		// The fifth thumbnail, page 5, opens spread index 2, [4, 5].
		thumbs.getChildAt(4).performClick();
		settle(300);
		assertEquals(2, pager(viewer).getCurrentItem());
		// Page 2's thumbnail opens spread [2, 3], whose right page is 3.
		thumbs.getChildAt(1).performClick();
		settle(300);
		spread = page(viewer).getDataForFragment();
		assertEquals(3, spread.getRecord("right").getInt("id"));
		assertEquals(" 25", lefts(new MappingModel(viewer).getForPage(spread, true)));
		assertEquals(1, pins(viewer).getChildCount());
		// pages come in their ordering; a catalogue whose dates do not parse keeps its name as stored
		assertEquals(8, new CataloguePageModel(viewer).getPagesForCatalogue(2).get(0).getInt("id"));
		Record catalogue = row(new CatalogueModel(viewer), "`id` = 1");
		// An empty until date cannot be parsed, so the header keeps the stored name and an empty
		// second line.
		catalogue.put("valid_until", "");
		viewer.triggerAction(CatalogueActivity.class, "Details", catalogue);
		assertTrue(follow());
		assertEquals("Maxi weekly offer\n", ((TextView) current().findViewById(R.id.header_text)).getText().toString());
		// the second visit reads the spread from the file cache: same zoom, pins on their points
		startToDashboard();
		viewer = openFirstCover(this);
		// The spread read from the cache must give the same fitted zoom, within 0.001.
		assertEquals(zoom, ((TouchImageView) image(viewer)).getCurrentZoom(), .001);
		assertPinAt(viewer, 0, .65f, .2f);
	}

	/** The page (or spread) as shown fills the view's width or height, and overflows neither. */
	static void assertFits(Activity viewer) {
		ImageView image = image(viewer);
		float zoom = ((TouchImageView) image).getCurrentZoom();
		// The larger of the width and height ratios must be 1 within 0.02: one side fills the view
		// and the other fits inside it.
		assertEquals(1, Math.max(image.getDrawable().getIntrinsicWidth() * zoom / image.getWidth(),
				image.getDrawable().getIntrinsicHeight() * zoom / image.getHeight()), .02);
	}

	/** The pin's tip (bottom centre) is on that point of the page image as shown. */
	static void assertPinAt(Activity viewer, int index, float x, float y) {
		View pin = pins(viewer).getChildAt(index);
		ImageView image = image(viewer);
		// Page fractions become image pixels, and the image matrix maps them to view pixels, where
		// the pin's bottom centre must be within 2 px.
		float[] point = {x * image.getDrawable().getIntrinsicWidth(), y * image.getDrawable().getIntrinsicHeight()};
		image.getImageMatrix().mapPoints(point);
		assertEquals(point[0], pin.getLeft() + pin.getWidth() / 2f, 2);
		assertEquals(point[1], pin.getTop() + pin.getHeight(), 2);
	}

	private static String lefts(RecordSet pins) {
		String lefts = "";
		for (Record pin : pins) lefts += " " + pin.getInt("left");
		return lefts;
	}
}
