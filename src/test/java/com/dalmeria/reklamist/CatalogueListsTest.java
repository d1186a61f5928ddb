/*
 * Robolectric tests of the catalogue lists: the dashboard's three tabs and left menu, the paging
 * of covers into grid pages with one dot per page, and which stored catalogues the list queries
 * return. Each test moves through screens with the helpers inherited from JobRunner and reads
 * results from views, toasts and the next started activity. The private helpers wait for pagers to
 * be filled, find the current page's grid and turn dots and ids into short strings for the
 * assertions.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueActivity;
import com.dalmeria.reklamist.catalogue.CatalogueFilter;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.company.CompaniesActivity;
import com.dalmeria.reklamist.company.CompanyModel;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.info.InfoActivity;
import com.dalmeria.reklamist.settings.Account;
import com.dalmeria.reklamist.settings.SettingsActivity;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Dashboard tabs, pages of covers with dots, the left menu's lists. */
public class CatalogueListsTest extends JobRunner {
	@Test
	public void dashboardTabsLeftMenuAndCovers() throws Exception {
		// a filter change left by another test would reload the screen when the menu closes
		CatalogueFilter.mHasChanged = false;
		IndexActivity home = startToDashboard();
		assertTab(R.id.tab_latest, "Latest catalogues");
		// 9 latest covers, 2 x 2 cells of 150 dp a page
		ViewPager pager = pager();
		// 9 covers at 4 a page need 3 pages, and the first of the 3 dots is the active one.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("aii", dots((LinearLayout) home.findViewById(R.id.tab_dots_holder)));
		// Two columns, so each cell is half the pager's width.
		assertEquals(pager.getWidth() / 2, grid(pager).getChildAt(0).getLayoutParams().width);
		// the first cell, asked for twice by the grid, shows its cover too
		ImageView cover = (ImageView) grid(pager).getChildAt(0).findViewById(R.id.image);
		// The cover loads asynchronously, so up to 200 steps are given before its drawable must be
		// there.
		for (int i = 0; i < 200 && cover.getDrawable() == null; i++)
			step();
		assertNotNull(cover.getDrawable());
		click(R.id.img_header_toogle);
		assertTrue(home.getSlidingMenu().isMenuShowing());
		open(home.findViewById(R.id.txt_left_menu_favorites));
		assertEquals("There are no favourite catalogues", emptyText());
		// categories in order, upper-cased; Toys has none: its list opens empty, no toast
		assertEquals(6, ((ViewGroup) category(0).getParent()).getChildCount());
		open(category(5));
		assertEquals("TOYS", text(R.id.header_text));
		assertNotEquals(home.getString(R.string.left_menu_no_catalogue), ShadowToast.getTextOfLatestToast());
		assertEquals("This category currently has no active catalogues", emptyText());
		open(category(0));
		assertEquals("GROCERIES", text(R.id.header_text));
		assertEquals(View.VISIBLE, current().findViewById(R.id.headerBtn_map).getVisibility());
		GridView groceries = grid(pager());
		assertEquals(4, groceries.getCount());
		// A tap on the first cell must start the details screen with that cover's Record as its
		// first argument extra.
		groceries.performItemClick(groceries.getChildAt(0), 0, 0);
		assertEquals("Maxi weekly offer", ((Record) assertStarted(CatalogueActivity.class, "Details").getSerializableExtra("_argument-0")).get("name"));
		// elsewhere the menu opens the dashboard; favourites are marked
		new CatalogueModel(home).save(new Record("id", 1, "is_favorite", 1));
		open(current().findViewById(R.id.txt_left_menu_popular));
		assertTab(R.id.tab_popular, "Popular catalogues");
		GridView popular = grid(pager());
		assertEquals(View.VISIBLE, popular.getChildAt(0).findViewById(R.id.btn_favorite).getVisibility());
		assertEquals(View.GONE, popular.getChildAt(1).findViewById(R.id.btn_favorite).getVisibility());
		// 4 recommended covers fill one page: no dots
		click(R.id.tab_recommended);
		assertTab(R.id.tab_recommended, "Recommended catalogues");
		assertEquals(1, pager().getAdapter().getCount());
		assertEquals("", dots((LinearLayout) current().findViewById(R.id.tab_dots_holder)));
		// on the dashboard the menu swaps the tab in place
		click(R.id.img_header_toogle);
		click(R.id.txt_left_menu_left_latest);
		// The menu closes and the same dashboard now shows the Latest tab.
		assertFalse(((IndexActivity) current()).getSlidingMenu().isMenuShowing());
		assertTab(R.id.tab_latest, "Latest catalogues");
		click(R.id.txt_left_menu_all_company);
		// Each of these menu rows starts its own screen, checked in order from the
		// started-activity queue.
		assertStarted(CompaniesActivity.class, "ShowList");
		click(R.id.txt_left_menu_about);
		assertStarted(InfoActivity.class, "AboutApplication");
		click(R.id.txt_left_menu_settings);
		assertStarted(SettingsActivity.class, "Index");
		// Back on the first dashboard asks to tap again, then leaves
		home.onBackPressed();
		assertEquals("Tap Back again to leave the app", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// The second Back within the prompt's time finishes the dashboard.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void listsTakeValidCataloguesOfTheLoginsKindWithACover() throws Exception {
		IndexActivity screen = emptyScreen();
		new CompanyModel(screen).save(new Record("id", 2, "cms_catalogue_category_id", 3));
		// Each row differs from the valid case in one way: 1 is in categories 3 and 4, 2 in set 34
		// only, 3 belongs to company 2, 4 ended yesterday, 5 starts tomorrow, 6 and 7 have an
		// empty or null cover, 8 is wholesale.
		catalogue(1, ",3,4,", 1, 0, 0, "c", 0);
		catalogue(2, ",34,", 1, 0, 0, "c", 0);
		catalogue(3, ",1,", 2, 0, 0, "c", 0);
		catalogue(4, ",3,", 1, -1, -1, "c", 0);
		catalogue(5, ",3,", 1, 1, 1, "c", 0);
		catalogue(6, ",3,", 1, 0, 0, "", 0);
		catalogue(7, ",3,", 1, 0, 0, null, 0);
		catalogue(8, ",3,", 1, 0, 0, "c", 1);
		CatalogueModel model = new CatalogueModel(screen);
		// Without a login only valid, non-wholesale catalogues with a cover are listed: 1, 2 and
		// 3.
		assertEquals("[1, 2, 3]", ids(model.find("*")));
		// a category: in the catalogue's set, or its company's
		assertEquals("[1, 3]", ids(model.findByCategoryId(3)));
		assertEquals("[1]", ids(model.findByCategoryId(4)));
		Account.login(screen, "demo", "token");
		// With the demo login the same query returns only the wholesale catalogue 8.
		assertEquals("[8]", ids(model.find("*")));
	}

	@Test
	public void coversArePagedToTheCellsWithADotPerPage() throws Exception {
		IndexActivity screen = emptyScreen();
		// 450 x 310 px, 150 px cells: 3 x 2 covers a page, 13 on 3 pages
		ViewPager pager = new ViewPager(screen);
		pager.setId(View.generateViewId());
		((ViewGroup) screen.findViewById(R.id.content)).addView(pager, new FrameLayout.LayoutParams(450, 310));
		RecordSet data = new RecordSet();
		for (int i = 0; i < 13; i++) {
			data.add(new Record("id", i, "cover", "http://localhost:8089/img/cover1.png", "aspect_ratio", 0.714));
		}
		LinearLayout dots = new LinearLayout(screen);
		screen.setCatalogueViewPager(dots, screen.getSupportFragmentManager(), pager, data, R.string.There_are_no_new_catalogues_to_show);
		settle(200);
		// 450 / 150 gives 3 columns and 310 / 150 gives 2 rows, so 6 covers a page and 3 pages for
		// 13.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("aii", dots(dots));
		assertEquals(6, grid(pager).getCount());
		assertEquals(3, grid(pager).getNumColumns());
		pager.setCurrentItem(2);
		step();
		// The last page holds 13 - 2 * 6 = 1 cover, and its dot is now the active one.
		assertEquals(1, grid(pager).getCount());
		assertEquals("iia", dots(dots));
		// a pager lower than a cell (a small screen in landscape): one empty page, no dots
		ViewPager low = new ViewPager(screen);
		low.setId(View.generateViewId());
		((ViewGroup) screen.findViewById(R.id.content)).addView(low, new FrameLayout.LayoutParams(450, 100));
		// The first pager's dots are cleared so only the second call's dots are counted.
		dots.removeAllViews();
		screen.setCatalogueViewPager(dots, screen.getSupportFragmentManager(), low, data, R.string.There_are_no_new_catalogues_to_show);
		settle(200);
		// 100 px fits no 150 px row, so there are no cells a page, yet the pager still gets one
		// page.
		assertEquals(1, low.getAdapter().getCount());
		assertEquals("", dots(dots));
	}

	/** A list screen (the filter's context) on the empty database. */
	private IndexActivity emptyScreen() {
		// The screen starts with the favourites action and is run through setup to resume.
		controller = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("_action", "ShowFavorites")).setup();
		return (IndexActivity) current();
	}

	/** A catalogue valid from and until today plus the given days. */
	private static void catalogue(int id, String categories, int company, int from, int until, String cover, int wholesale) {
		// Dates are counted from today in UTC, so from and until are day offsets; 0 and 0 make a
		// catalogue valid only today.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		new CatalogueModel(RuntimeEnvironment.getApplication()).save(new Record("id", id, "cms_catalogue_category_set", categories,
				"cms_company_id", company, "valid_from", today.plusDays(from).toString(), "valid_until", today.plusDays(until).toString(),
				"cover", cover, "is_wholesale", wholesale));
	}

	private static String ids(RecordSet rows) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Record row : rows) {
			// A TreeSet sorts the ids and drops duplicates, so the string does not depend on query
			// order.
			ids.add(row.getInt("id"));
		}
		return ids.toString();
	}

	/** The dots: a active, i not. */
	private static String dots(LinearLayout holder) {
		String dots = "";
		for (int i = 0; i < holder.getChildCount(); i++) {
			// Each dot is told apart by the resource id its drawable was made from.
			dots += shadowOf(((ImageView) holder.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_active ? "a" : "i";
		}
		return dots;
	}

	private void open(View view) throws Exception {
		view.performClick();
		step();
		// follow must report the started screen as followed, so current() then returns it.
		assertTrue(follow());
	}

	private View category(int index) {
		return ((ViewGroup) current().findViewById(R.id.slide_menu_category)).getChildAt(index);
	}

	/** The current screen's pager, once filled. */
	private ViewPager pager() throws Exception {
		ViewPager pager = (ViewPager) current().findViewById(R.id.main_pager);
		// The adapter is set asynchronously; up to 100 steps wait for it, then one more step runs
		// after it is set.
		for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
			step();
		}
		step();
		return pager;
	}

	/** The cover grid of the pager's current page. */
	private static GridView grid(ViewPager pager) {
		// Reads the current fragment's view, so the pager must already show its page.
		return (GridView) ((ViewPagerAdapter) pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.list);
	}


	/** The shown empty text of the current list. */
	private String emptyText() throws Exception {
		pager();
		assertEquals(View.VISIBLE, current().findViewById(R.id.empty).getVisibility());
		return text(R.id.empty);
	}

	/** The title, and the arrow under the selected tab only. */
	private void assertTab(int tab, String title) {
		assertEquals(title, text(R.id.header_text));
		for (int id : new int[] {R.id.tab_latest, R.id.tab_popular, R.id.tab_recommended}) {
			// The top compound drawable of each tab is the arrow under the selected tab and the
			// empty arrow under the others.
			assertEquals(id == tab ? R.drawable.tab_arrow : R.drawable.tab_arrow_empty,
					shadowOf(((TextView) current().findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}

	private static Intent assertStarted(Class<?> screen, String action) {
		// Each call takes the next started activity off the queue, so consecutive calls check
		// starts in the order they happened.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(action, next.getStringExtra("_action"));
		return next;
	}
}
