/*
 * Hosts the home screens: a splash that registers for push messages and starts a partial
 * synchronization, a catalogue pager for one category or for the favorites, and a three-tab
 * dashboard of latest, popular and recommended catalogues. Each __Show method builds one screen.
 * The category, favorites and dashboard screens all wire the header map button to MapsActivity's
 * ShowMap action with the shown catalogues and a title. On the dashboard, tab clicks go through
 * replaceFragment(int), which swaps the single TabFragment and keeps the tab arrow, header title,
 * map button and intent extra in step.
 */
package com.dalmeria.reklamist.index;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppPushReceiver;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.sync.AppPartialSynchronization;
import com.dalmeria.studio.data.RecordSet;

public class IndexActivity extends AppActivity{
	
	/**
	 * Tab codes: the switches, the "_argument-0" intent extra and the index into the views array
	 * all use them, so 0, 1 and 2 must keep the order latest, popular, recommended.
	 */
	public static final int TAB_LATEST = 0;
	public static final int TAB_POPULAR = 1;
	public static final int TAB_RECOMMENDED = 2;
	
	// True while the tabbed dashboard is shown
	public static boolean TAB_CATEGORY = false;
	
	/**
	 * Only __ShowSplash creates this and onDestroy releases it, so it is null on the other
	 * screens.
	 */
	public SynchronizationProgressHanlder mProgressHandler;
	
	/************************************************
	 * Action Methods
	 ************************************************/

	/**
	 * Shows the splash screen with the synchronization progressbar
	 */
	public void __ShowSplash(){
		setContentLayout(null, null);
		setContentView(R.layout.index__splash);
		TextView introText = (TextView)findViewById(R.id.txt_intro);
		introText.setTypeface(null,Typeface.ITALIC);
		
		// Push registration runs on an AsyncTask background thread so it does not hold up the
		// splash; its result is not used.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new AppPushReceiver().register(context(), null);
				return null;
			}
		}.execute();
		
		// The progress handler is created before the synchronization task starts, so it already
		// exists when that task runs.
		mProgressHandler = new SynchronizationProgressHanlder(this);
		new AppPartialSynchronization(this).execute();
	}
	
	/**
	 * Shared screen for __ShowCategory and __ShowFavorites: a header with menu and map buttons and
	 * the given title, a view pager of the catalogues with a dots indicator, and the caller's own
	 * message resource handed to setCatalogueViewPager. The map button is bound to exactly this
	 * record set and title.
	 */
	@SuppressLint("DefaultLocale")
	private void show(RecordSet data, String catalogTitle, int errorToast) {
		setContentView(R.layout.catalog__category_index, Header.MENU, Header.MAP_AND_LOCATION, catalogTitle);
		LinearLayout dotsHolder = (LinearLayout) findViewById(R.id.dots_holder);
		setCatalogueViewPager(dotsHolder, getSupportFragmentManager(), (ViewPager) findViewById(R.id.main_pager), data,	errorToast);
		onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, catalogTitle));
	}
	
	/**
	 * Shows all the catalogues from a specific category id.
	 */
	public void __ShowCategory(Integer categoryId, String categoryTitle){
		TAB_CATEGORY = false;
		
		CatalogueModel catalogueModel = new CatalogueModel(this);
		RecordSet catalogues = catalogueModel.findByCategoryId(categoryId);
		
		show(catalogues, categoryTitle, R.string.This_category_currently_does_not_have_any_active_catalogues);
	}
	
	public void __ShowFavorites(){
		TAB_CATEGORY = false;
		
		CatalogueModel catalogueModel = new CatalogueModel(this);
		RecordSet catalogues = catalogueModel.getFavorites();
		
		show(catalogues, getString(R.string.left_menu_favorites), R.string.There_are_no_favorite_catalogues);
	}
	
	
	/**
	 * Shows tabs for Latest, Popular and Recommended, with a single fragment
	 * whose data changes with the selected tab.
	 */
	public void __ShowTabCategory(Integer cmd, Boolean permanent){
		TAB_CATEGORY = true;
		
		// A cmd outside 0 to 2 keeps the dashboard title, while the switch below sends it to its
		// default, recommended branch; for example, cmd 5 shows the dashboard title over
		// recommended data.
		int headerTitle = R.string.dashboard_title;
		if(cmd == TAB_LATEST)
		    headerTitle = R.string.Latest_catalogues;
		else if(cmd == TAB_POPULAR)
		    headerTitle = R.string.popular_catalogues;
		else if(cmd == TAB_RECOMMENDED)
		    headerTitle = R.string.recomented_catalogues;

		setContentView(R.layout.home__pager_layout, Header.MENU, Header.MAP_AND_LOCATION, headerTitle);
		// Back needs a second tap to leave this screen; permanent is passed through to
		// setIsFirstActivity.
		requestExitConfirmation(R.string.tap_again_to_exit_app);
		setIsFirstActivity(permanent);
		
		View tabView1 = findViewById(R.id.tab_latest);
		View tabView2 = findViewById(R.id.tab_popular);
		View tabView3 = findViewById(R.id.tab_recommended);
		View[] views = {tabView1, tabView2, tabView3};
		
		// All three arrows are reset to empty first, and only the selected tab then gets
		// tab_arrow, so exactly one tab is marked.
		clearTabs(views);

		RecordSet data;
		
		switch (cmd){
		case TAB_LATEST:
			data = new CatalogueModel(this).getLatest();
			((TextView) views[0]).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow, 0, 0);
			onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, getString(R.string.Latest)));
			break;
		case TAB_POPULAR:
			data = new CatalogueModel(this).getPopular();		
			((TextView) views[1]).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow, 0, 0);
			onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, getString(R.string.Popular)));
			break;
		default:
			data = new CatalogueModel(this).getRecommended();
			((TextView) views[2]).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow, 0, 0);
			onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, getString(R.string.Recommended)));
			break;
		}
		// The fragment is added once here; later tab clicks replace it in the same holder instead
		// of adding another.
		addFragment(new TabFragment(data), R.id.view_pager_holder, "tag");
		
		setTabListeners();
	}

	private void setTabListeners(){
		View tabView1 = findViewById(R.id.tab_latest);
		View tabView2 = findViewById(R.id.tab_popular);
		View tabView3 = findViewById(R.id.tab_recommended);
		
		onClick(tabView1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(TAB_LATEST);
			}
		});
		
		onClick(tabView2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(TAB_POPULAR);
			}
		});
		
		onClick(tabView3, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(TAB_RECOMMENDED);
			}
		});
	}
	
	/**
	 * Switches the dashboard tab without rebuilding the screen. Each branch sets the header title,
	 * marks the tab, reloads that tab's catalogues, rebinds the map button to them and stores the
	 * tab code in the intent's "_argument-0" extra, so the intent carries the current tab rather
	 * than the one first opened. Any code other than 0 or 1 selects recommended.
	 */
	public void replaceFragment(int cmd){
		View tabView1 = findViewById(R.id.tab_latest);
		View tabView2 = findViewById(R.id.tab_popular);
		View tabView3 = findViewById(R.id.tab_recommended);
		View[] views = {tabView1, tabView2, tabView3};

		RecordSet data;

		switch (cmd){
		case TAB_LATEST:
			Header.setTitle(this, getString(R.string.Latest_catalogues));
			clearTabs(views);
			data = new CatalogueModel(this).getLatest();
			((TextView) views[0]).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow, 0, 0);
			onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, getString(R.string.Latest)));
			getIntent().putExtra("_argument-0", TAB_LATEST);
			break;
		case TAB_POPULAR:
			Header.setTitle(this, getString(R.string.popular_catalogues));
			clearTabs(views);
			data = new CatalogueModel(this).getPopular();		
			((TextView) views[1]).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow, 0, 0);
			onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, getString(R.string.Popular)));
			getIntent().putExtra("_argument-0", TAB_POPULAR);
			break;
		default:
			Header.setTitle(this, getString(R.string.recomented_catalogues));
			clearTabs(views);
			data = new CatalogueModel(this).getRecommended();
			((TextView) views[2]).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow, 0, 0);
			onClick(R.id.headerBtn_map, triggerActionOnClick(MapsActivity.class, "ShowMap", data, getString(R.string.Recommended)));
			getIntent().putExtra("_argument-0", TAB_RECOMMENDED);
			break;
		}		
		replaceFragment(new TabFragment(data), R.id.view_pager_holder);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Screens other than the splash reach here with null; otherwise the handler is detached
		// and the field is cleared, so this destroyed activity no longer holds it.
		if(mProgressHandler != null){
			mProgressHandler.detach();
			mProgressHandler = null;
		}
	}
	
	/**
	 * Each tab view is cast to TextView, so the three tab ids must be TextViews in the layout, or
	 * a ClassCastException follows.
	 */
	private void clearTabs(View[] views){
		for (View view : views) {
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_arrow_empty, 0, 0);
		}
	}

}
