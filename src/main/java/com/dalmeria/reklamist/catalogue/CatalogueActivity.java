package com.dalmeria.reklamist.catalogue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppDialog;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.OnReadyConfirmListener;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.folders.FolderOperations;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * CatalogueActivity shows a single specified catalogue.
 *
 */
public class CatalogueActivity extends AppActivity {
	// Page properties
	private static final int PREV = -1;
	/**
	 * PREV and NEXT are added to the current pager position by changePage.
	 */
	private static final int NEXT = 1;
	private ViewPager mPager;
	private View pageHolder;
	private int mPagerWidth;
	private int mPagerHeight;
	private ViewPagerAdapter mPagerAdapter;
	private boolean isHeaderAndFooterShown = true;

	// Activity data
	public static String mPath;
	private Record mCatalog;
	public static boolean SAVE = false;

	/**
	 * Constructor that launches when activity is displayed
	 *
	 * @param catalog	Record data for the catalogue
	 */
	public void __Details(final Record catalog) {
		// Set activity's basic content
		setContentView(R.layout.catalogues__details, Header.BACK, Header.NOTHING, getTitle(catalog));
		mCatalog = catalog;
		// The pages are loaded once here and captured by the layout listener, which builds the
		// adapter from them.
		RecordSet pages = new CataloguePageModel(this).getPagesForCatalogue(catalog.getInt("id"));

		// Set pagination text and pagination buttons
		TextView pagination = (TextView) findViewById(R.id.txt_pagination);
		pagination.setText(R.string.Show_all_pages);
		pageHolder = findViewById(R.id.pagination);

		// Set view pager
		mPager = (ViewPager) findViewById(R.id.catalog_pager);
		// The adapter needs the pager's measured size, so it is created in the first layout pass.
		// Until then mPagerAdapter is null, and the page, share and crop actions depend on it.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// Set marging in order to dont overlap buttons 
				// over the image
				FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				// The bottom margin equals the pagination bar's height, so the page does not sit
				// under the bar. toogleHeaderFotter restores the same margin.
				btnParams.setMargins(0, 0, 0, pageHolder.getMeasuredHeight());
				mPager.setLayoutParams(btnParams);
				mPagerWidth 	= mPager.getMeasuredWidth();
				mPagerHeight 	= mPager.getMeasuredHeight();

				mPagerAdapter = new CatalogueViewPagerAdapter(CatalogueActivity.this, R.id.catalog_pager, pages, mPagerWidth, mPagerHeight){
					@Override
					public Fragment getFragment(RecordSet data,int index) {
						// Create a fragment with the page's data
						CataloguePageFragment fragment = new CataloguePageFragment();
						fragment.setData(data.get(index), mPagerWidth, mPagerHeight);
						return fragment;
					}

					@Override
					public void onPageChanged(int position) {
						// Refresh the current fragment's pins
						CataloguePageFragment fragment = (CataloguePageFragment) getCurrentFragment();
						fragment.refreshPins();
					}
				};

				// removeOnGlobalLayoutListener exists from API 16. Older versions only have the
				// deprecated name. Removing the listener keeps the adapter from being rebuilt on
				// every later layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}else{
					mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} 
			}

		});

		// Add "Favorite" button for adding the catalogue into user's favorites
		setFavoriteButton(catalog);
		onClick(R.id.btn_favorites,new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				try {
					// Set data
					catalog.put("is_favorite", catalog.isEmpty("is_favorite"));
					new CatalogueModel(context()).save(catalog);
					setFavoriteButton(catalog);

					// Show toast
					showToast(!catalog.isEmpty("is_favorite")
							? R.string.Catalogue_has_been_successfully_saved_into_your_favorites
									: R.string.Catalogue_has_been_removed_from_your_favorites);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Add "Share" button for sharing the catalogue
		findViewById(R.id.txt_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the cached file of the current page's image, not the original image
				// location.
				String path = ((CataloguePageFragment) mPagerAdapter.getCurrentFragment()).getImageRecord().getCacheStorage(CatalogueActivity.this).getAbsolutePath();
				shareImage(path, getShareText()); 
			}
		});

		// Add "Crop" button for cropping ellement out of the displayed catalogue page
		findViewById(R.id.txt_crop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropImage(CatalogueActivity.this);
			}
		});

		// Trigger actions when you click on next or previous button
		onClick(R.id.btn_pagePrev, changePage(PREV));
		onClick(R.id.btn_pageNext, changePage(NEXT));

		// Add functionality for viewing small pages and changing 
		// the pages by clicking on the small pages
		loadSmallPages(pagination, pages);
	}

	/**
	 * Returns the text string that will be shared when user choose to 
	 * share this catalogue page
	 * 
	 * @return	Share text string
	 */
	private String getShareText() {
		// The pager position is zero-based, so position 0 is shown as page 1.
		return getString(R.string.page)+(mPagerAdapter.getCurrentPosition()+1)+"\n"+ getTitle(mCatalog) + getString(R.string.send_text);
	}

	/**
	 * Returns the title of the if the catalogue's name
	 * 
	 * @param catalogue		Single catalogue record
	 * @return				Catalogue name
	 */
	private String getTitle(Record catalogue) {
		// Dates are stored as yyyy-MM-dd and shown as dd. MM. yyyy. with a trailing dot. Locale.US
		// keeps parsing independent of the device language.
		SimpleDateFormat importFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat exportFormat = new SimpleDateFormat("dd. MM. yyyy.", Locale.US);
		String title = "";
		try {
			String locale_valid_from = exportFormat.format(importFormat.parse(catalogue.get("valid_from")));
			String locale_valid_until = exportFormat.format(importFormat.parse(catalogue.get("valid_until")));
			title = catalogue.get("name").toUpperCase()+"\n"+locale_valid_from+" - "+locale_valid_until;
		} catch (ParseException e) {
			// If either date fails to parse, the title is the name as stored, not upper-cased,
			// followed by an empty second line.
			e.printStackTrace();
			title = catalogue.get("name")+"\n";
		}
		return title;
	}

	/**
	 * Checks the favorite button status in order to correctly set 
	 * the appropriate image
	 */
	private void setFavoriteButton(Record catalog) {
		// An empty or missing is_favorite counts as not favorite.
		int image = catalog.isEmpty("is_favorite")
				? R.drawable.tab_ic_fav_inactive
						: R.drawable.tab_ic_fav_active;
				((TextView) findViewById(R.id.btn_favorites)).setCompoundDrawablesWithIntrinsicBounds(image, 0, 0,0);
	}

	/**
	 * Change page function - changes the page with the given direction parameter
	 * 
	 * @param direction		The direction which the page should go (-1 is left, 1 is right)
	 * @return				The onClickListener which will be used by next and previous buttons
	 */
	private View.OnClickListener changePage(final int direction){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Make a calculation of the new page number and call gotoPage function
				gotoPage(mPagerAdapter.getCurrentPosition() + direction);
			}
		};
	}

	/**
	 * Goes to selected page number
	 * 
	 * @param newPage		New page that we want to go
	 */
	private void gotoPage(int newPage){
		try {
			// Go to the specified zero-based page index
			mPager.setCurrentItem(newPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generate and load small pages to display all the catalogue pages
	 * 
	 * @param statusText	Text view which is displays current page
	 * @param images		List with images urls of the catalogue pages
	 */
	private void loadSmallPages(final TextView statusText, final RecordSet images){
		final HorizontalScrollView scroll = ((HorizontalScrollView) findViewById(R.id.pagination_scroll));
		final LinearLayout holder = (LinearLayout) findViewById(R.id.pagination_list);
		holder.removeAllViews();
		// Thumbnails are a sixth of the screen's width and height.
		final int width = ImageRecord.getScreenWidth(this)/6;
		final int height = ImageRecord.getScreenHeight(this)/6;

		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (scroll.getVisibility() == View.GONE) {
					animateIn(scroll, R.anim.paginator_in);
				}else{
					animateOut(scroll, R.anim.paginator_out);
				}
			}
		});

		for (int x = 0; x < images.size(); x++) {
			// These writes change the same page records the pager adapter was given. page is
			// one-based, for display in the thumbnail layout.
			images.get(x).put("page", x+1);
			images.get(x).put("thumb", new ImageRecord(images.get(x).get("file"), width, height, false, "clip"));

			View smallImage = inflate(images.get(x), R.layout.z__all_pages_item, holder);
			final int i = x;
			smallImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In landscape, thumbnail index i opens pager item ceil(i / 2): 0 goes to 0, 1
					// and 2 go to 1, and 3 and 4 go to 2. The first page stands alone and the rest
					// are paired.
					int selected = Global.isLandscape(getApplication()) ? (int) Math.ceil(i / 2.0f) : i; 
					gotoPage(selected);
					scroll.setVisibility(View.GONE);
				}
			});
			// Only even-indexed thumbnails (0, 2, 4, ...) get a right-hand gap.
			if (x%2 == 0) smallImage.setLayoutParams(makeLinearMargin(0, 0, (int) getResources().getDimension(R.dimen.dimen_paddingSmall),0));
		}
	}

	/**
	 * Creates fill-parent linear layout params with only the right margin applied
	 * 
	 * @param left		Unused
	 * @param top		Unused
	 * @param right		Right margin
	 * @param bottom	Unused
	 * @return			Layout params
	 */
	private LinearLayout.LayoutParams makeLinearMargin(int left, int top, int right, int bottom) {
		// Only the right margin is applied. The other arguments are ignored.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		params.setMargins(0, 0, right, 0);
		return params;
	}

	/**
	 * Shows a folder chooser and opens the crop screen for the current page
	 * 
	 * @param context	Calling activity
	 */
	public void cropImage(final AppActivity context) {
		// With no folders, a toast is shown and no dialog opens.
		final File[] folders = FolderOperations.getAllFolders(this);
		if(folders == null || folders.length == 0) {
			showToast(R.string.There_are_no_available_folders);
			return;
		}
		// Show popup with possible move options
		new AppDialog(this, R.string.Crop_image, R.layout.folders__popup_move, new OnReadyConfirmListener(){
			@Override
			public void onReady(final AlertDialog dialog, View content, Object... parameter) {
				LinearLayout list = (LinearLayout) content.findViewById(R.id.list_folders);
				for (File folder : folders) {
					String folder_name = folder.getName();
					// The folder named "default" is shown under a localized label, but its real
					// path is still used for saving.
					if(folder_name.equals("default")) folder_name = getString(R.string.My_folder);
					Record data = new Record("name", folder_name);
					View item = inflate(data , R.layout.folders__popup_move_item, list);
					item.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							CataloguePageFragment fragment = (CataloguePageFragment) mPagerAdapter.getCurrentFragment();
							Record image = fragment.getDataForFragment();
							// A page with no data just closes the dialog.
							if(image==null) {
								dialog.dismiss();
								return;
							}
							// An empty string stands for a missing half of a two-page spread. A
							// page with neither half goes to the single-image crop with its own
							// file.
							if(image.getRecord("left")!=null && image.getRecord("right")!=null)
								triggerAction(CatalogCropActivity.class, "Crop", image.getRecord("left").get("file"), image.getRecord("right").get("file"), folder.getPath(), mPagerWidth, mPagerHeight);
							else if(image.getRecord("right")!=null)
								triggerAction(CatalogCropActivity.class, "Crop", "", image.getRecord("right").get("file"), folder.getPath(), mPagerWidth, mPagerHeight);
							else if(image.getRecord("left")!=null)
								triggerAction(CatalogCropActivity.class, "Crop", image.getRecord("left").get("file"), "", folder.getPath(), mPagerWidth, mPagerHeight);
							else
								triggerAction(CatalogCropActivity.class, "Crop", image.get("file"), folder.getPath(), mPagerWidth, mPagerHeight);
							dialog.dismiss();
						}
					});
				}
			}
			@Override
			public void onConfirm(AlertDialog dialog, View content) {}
		});
	}

	/**
	 * Switches between full-screen and normal mode and returns true when the header and footer are
	 * shown afterwards.
	 */
	public boolean toogleHeaderFotter(AppActivity context) {
		if (isHeaderAndFooterShown) {
			toogleHeaderVisibility(false);
			context.findViewById(R.id.pagination_holder).setVisibility(View.GONE);
			context.findViewById(R.id.catalog_header).setVisibility(View.GONE);
			context.findViewById(R.id.header_line).setVisibility(View.GONE);
			// In full screen the pager fills the frame with no bottom margin, since the pagination
			// bar is hidden.
			mPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			isHeaderAndFooterShown = false;
		} else {
			toogleHeaderVisibility(true);
			context.findViewById(R.id.pagination_holder).setVisibility(View.VISIBLE);
			context.findViewById(R.id.catalog_header).setVisibility(View.VISIBLE);
			context.findViewById(R.id.header_line).setVisibility(View.VISIBLE);

			// Set marging in order to dont overlap buttons 
			// over the image
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			btnParams.setMargins(0, 0, 0, pageHolder.getMeasuredHeight());
			mPager.setLayoutParams(btnParams);
			isHeaderAndFooterShown = true;
		}
		return isHeaderAndFooterShown;
	}

	@Override
	public void onBackPressed() {
		// While in full screen, Back restores the header and footer and resets zoom and pins
		// instead of leaving the activity.
		if(!isHeaderAndFooterShown){
			toogleHeaderFotter(this);
			CataloguePageFragment page = (CataloguePageFragment) mPagerAdapter.getCurrentFragment();
			page.setDefaultZoom();
			page.refreshPins();
		}else{
			super.onBackPressed();
		}
	}
}
