/*
 * Base activity for the app's screens, sharing a left sliding menu of catalogue categories and
 * storage folders and a right filter menu. startApplication stores the device position and starts
 * the splash action. beforeAction builds the layout and menus and sets mSlidingMenu, which
 * afterAction, onAlways and the menu helpers then rely on, so it has to run first. New folders
 * come from a dialog validated by isFilesafe, and setCatalogueViewPager splits catalogue records
 * into pages that hold as many cells as fit the measured pager.
 */
package com.dalmeria.reklamist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmeria.reklamist.catalogue.CatalogueFilter;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.company.CompaniesActivity;
import com.dalmeria.reklamist.folders.FoldersActivity;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.reklamist.index.PageFragment;
import com.dalmeria.reklamist.info.InfoActivity;
import com.dalmeria.reklamist.models.CatalogueCategories;
import com.dalmeria.reklamist.settings.SettingsActivity;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

@SuppressLint("Registered")
public class AppActivity extends DalmeriaActivity {   
	/**
	 * Name of the folder that is always created under the folder path; the menu shows it under the
	 * My_folder string instead of this name.
	 */
	public static final String DEFAULT_FOLDER = "default";
	/**
	 * Assigned in beforeAction; hideRightMenu, hideLeftAndRightMenu and the home-tab clicks read
	 * it.
	 */
	SlidingMenu mSlidingMenu;
	
	@Override
	public void startApplication() {
		// Elements 0 and 1 of the returned array are stored as the position, narrowed to float.
		Double[] coords = Global.getLocation(this, 0.0, 0.0);
		
		AppStatus.setPosition(this, coords[0].floatValue(), coords[1].floatValue());
		RecordSetAdapter.setEmpty(R.id.empty);
		
		triggerAction(IndexActivity.class, "ShowSplash");
	}
	
	@Override
	protected void beforeAction() {
		// The shared layout must be in place before the lookups below, which find the menu holders
		// inside it.
		setContentLayout(R.layout.zz__default, R.id.content);
		
		initializeCataloguesCategories(R.id.slide_menu_category, R.layout.z__menu_left_item);
		initializeFolders();
		mSlidingMenu = getSlidingMenu();
		// With touch mode NONE the menu cannot be swiped open; it opens only through calls such as
		// toggle from the header button.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// LEFT_RIGHT allows both the category menu and the secondary filter menu set further down.
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// Only a changed filter triggers work: the company filter data is saved off the UI
				// thread for the stored type, or TYPE_NONE if none is stored, and the screen is
				// refreshed once saving ends.
				if(CatalogueFilter.hasChanged()){
					new AsyncTask<Void, Void, Void>(){
						protected void onPreExecute() {
							showToast(R.string.Loading_filter_);
						};

						@Override
						protected Void doInBackground(Void... params) {
							CatalogueFilter.saveCompanyFilterData(AppActivity.this, SharedStorage.getInt(AppActivity.this, CatalogueFilter.SPKEY_TYPE, CatalogueFilter.TYPE_NONE));
								return null;
						}
						protected void onPostExecute(Void result) {
							refresh();
						};
					}.execute();
				}
			}
		});
		
		// The menu leaves half the screen width uncovered in landscape and a third in portrait; a
		// 1080 px wide portrait screen gives a 360 px offset.
		if(Global.isLandscape(this)){
			mSlidingMenu.setBehindOffset(ImageRecord.getScreenWidth(this)/2);
		}else{
			int offset = ImageRecord.getScreenWidth(this)/3;
			mSlidingMenu.setBehindOffset(offset);
		}
		// Only when LogCat.isDebugValue(4) holds does a tap on the header open the development
		// screen.
		if (LogCat.isDebugValue(4)) {
			onClick(R.id.header, triggerActionOnClick(DevelopmentActivity.class, "Index"));
		}
		mSlidingMenu.setSecondaryMenu(R.layout.z__menu_right);
		new RightMenu(this);
	}
	
	@Override
	protected void afterAction() {
		// Either lookup returns null on a layout without that view, and the menus are then left
		// unchanged.
		View map = findViewById(R.id.headerBtn_map);	
		if(map != null){
			// A screen without the map button gets no right menu.
			if(map.getVisibility()==View.GONE){
				hideRightMenu();
			}
		}
		View openLeft = findViewById(R.id.img_header_toogle);
		if(openLeft != null){
			if(openLeft.getVisibility()==View.GONE){
				hideLeftAndRightMenu();
			}
		}
	}
	
	
	/**
	 * Rebuilds the folder rows from every entry under the folder path. The holder is cleared first
	 * so a rebuild does not duplicate rows, and the default folder is created before listing so it
	 * appears even on first use.
	 */
	private void initializeFolders(){
		LinearLayout holder = (LinearLayout) findViewById(R.id.folder_holder);
		holder.removeAllViews();

		String path = AppStatus.getFolderPath(this);		
		File allFolders = new File(path);
		try{
			// A failure here is ignored; if the path still does not exist, listFiles returns null
			// and no rows are added.
			new File(path+"/"+DEFAULT_FOLDER).mkdirs();
		}catch(Exception e){}
		final File files[] = allFolders.listFiles();
		if(files != null){
			for(final File file : files){
				appendFolderToMenu(file);
			}
		}
	}
	/**
	 * Adds one clickable row. The label is upper-cased with Serbian locale rules, and a click
	 * opens the folder's Details action with its full path.
	 */
	private void appendFolderToMenu(final File file){
		String name = file.getName();
		if(name.equals(DEFAULT_FOLDER)){
			name = getString(R.string.My_folder);
		}
		LinearLayout holder = (LinearLayout) findViewById(R.id.folder_holder);
		LinearLayout folder = (LinearLayout) inflate(new Record("name", name.toUpperCase(new Locale("sr"))), R.layout.z__menu_left_folders_item, holder);
		folder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerAction(FoldersActivity.class, "Details", file.getPath());
			}
		});
	}
	
	/**
	 * Opens the new-folder dialog. The keyboard Go action and the confirm button share the same
	 * submit listener, so both validate and create the folder the same way.
	 */
	public void makeFolder(){
		final String path = AppStatus.getFolderPath(this);
		new AppDialog(this, R.string.CREATE_NEW_FOLDER, R.layout.folders__popup_add_folder, new OnReadyConfirmListener(){
			@Override
			public void onReady(AlertDialog dialog, View content, Object... params) {
				setKeyboardAction((EditText)content.findViewById(R.id.edit_add_folder_name), EditorInfo.IME_ACTION_GO, submit(dialog, content));
			}
			
			@Override
			public void onConfirm(AlertDialog dialog, View content){
				submit(dialog, content).onClick(content);
			}
			
			private View.OnClickListener submit(final AlertDialog dialog, final View content){
				return new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						final String name = ((EditText)content.findViewById(R.id.edit_add_folder_name)).getText().toString();
						// A rejected name gets its own toast from isFilesafe and the dialog stays
						// open. The name is trimmed both there and here, so the checked name is
						// the created one.
						if(isFilesafe(name)){
							File folder = new File(path + "/" + name.trim());
							// If the directory cannot be created, the dialog stays open so the
							// user can try again.
							if(!folder.mkdirs()){
								showToast(R.string.Folder_could_not_be_created);
								return;
							}
							dialog.dismiss();
							// Only the new row is appended; the rest of the folder list is not
							// rebuilt.
							appendFolderToMenu(folder);
							showToast(getString(R.string.folder_make_succesfull));
						}
					}
				};
			}
		});
	}
	
	@Override
	protected void onAlways() {
		
		onClick(findViewById(R.id.img_header_toogle), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getSlidingMenu().toggle();
			}
		});
		
		// Each home-tab item passes the same tab constant as both the fragment to show and the tab
		// position.
		setHomeCategoryMenuItemClick(IndexActivity.TAB_LATEST, R.id.txt_left_menu_left_latest, IndexActivity.TAB_LATEST);
		setHomeCategoryMenuItemClick(IndexActivity.TAB_POPULAR, R.id.txt_left_menu_popular, IndexActivity.TAB_POPULAR);
		setHomeCategoryMenuItemClick(IndexActivity.TAB_RECOMMENDED, R.id.txt_left_menu_recomented, IndexActivity.TAB_RECOMMENDED);
		
		onClick(R.id.txt_left_menu_all_company, triggerActionOnClick(CompaniesActivity.class, "ShowList"));
		onClick(R.id.txt_left_menu_about, triggerActionOnClick(InfoActivity.class, "AboutApplication"));
		onClick(R.id.txt_left_menu_favorites, triggerActionOnClick(IndexActivity.class, "ShowFavorites"));
		onClick(R.id.txt_left_menu_settings, triggerActionOnClick(SettingsActivity.class, "Index"));
		onClick(R.id.txt_left_menu_wholesale, triggerActionOnClick(SettingsActivity.class, "Index"));
		onClick(R.id.txt_left_menu_add_folder, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeFolder();
			}
		});
		// Any menu still open is closed without animation.
		if(getSlidingMenu().isMenuShowing()){
			getSlidingMenu().toggle(false);
		}
		
		// The filter button opens the secondary menu, whose close handler in beforeAction saves a
		// changed filter.
		onClick(findViewById(R.id.headerBtn_filter), new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				getSlidingMenu().showSecondaryMenu(true);
			}
		});
	}
	/**
	 * When this activity reports the name IndexActivity and IndexActivity.TAB_CATEGORY is set, the
	 * fragment is swapped in place and the menu closed. The cast depends on that name check.
	 * Anywhere else, the index's ShowTabCategory action starts at the given position.
	 */
	private void setHomeCategoryMenuItemClick(final int tabCategory, int menuItemResId, final int position){
		onClick(menuItemResId, new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(getName().equals("IndexActivity") && IndexActivity.TAB_CATEGORY){
					mSlidingMenu.toggle(false);
					((IndexActivity) AppActivity.this).replaceFragment(tabCategory);
				}else{
					triggerAction(IndexActivity.class, "ShowTabCategory", position, false);
				}
			}
		});
	}
	
	/**
	 * Fills the given list with one row per stored category. A click opens the category only when
	 * CatalogueModel finds data for its id; a null result shows a toast instead.
	 */
	private void initializeCataloguesCategories(int categoryListResource, int resource){
		LinearLayout categoryList = (LinearLayout) findViewById(categoryListResource);
		categoryList.removeAllViews();
		
		CatalogueCategories catalogueCategories = new CatalogueCategories(this);
		RecordSet categories = catalogueCategories.find("*");
		for(final Record category : categories){
			// The record is changed in place before inflating, so the name sent on click is
			// already upper-cased and the icon is a 24x24 image record.
			category.put("icon", new ImageRecord(category.get("icon"), 24, 24, true, "wrap"));
			category.put("name", category.get("name").toUpperCase());
			View item = inflate(category, resource, categoryList);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecordSet data = new CatalogueModel(AppActivity.this).findByCategoryId(category.getInt("id"));
					if(data != null){
						triggerAction(IndexActivity.class, "ShowCategory", category.getInt("id"), category.get("name"));
					}else{
						showToast(R.string.left_menu_no_catalogue);
					}	
				}
			});
		}
	}
	

	/**
	 * The header is filled after the layout is set, since its views come from that layout.
	 */
	protected void setContentView(int layout, int leftButton, int rightButton, Object title) {
		setContentView(layout);
		Header.set(this, leftButton, rightButton, title);
	}
	
	protected void toogleHeaderVisibility(boolean show){
		Header.toogleVisibility(this, show);
	}
	
	
	/**
	 * True for anything Double.parseDouble accepts, such as "3.5", "-2" or "1e3", and false for
	 * "abc"; a null argument throws NullPointerException, which is not caught here.
	 */
	protected boolean isNumeric(String s){
        try{
        	Double.parseDouble(s);
        }catch(NumberFormatException nfe){
        	return false;
        }
        return true;
	}

	/**
	 * The annotation covers the deprecated intent flag used below.
	 */
	@SuppressWarnings("deprecation")
	public void shareImage(String pathToImage, String shareText){

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.setType("image/*");

		// The image is passed as a file URI built from the given path.
		Uri uri = Uri.fromFile(new File(pathToImage));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText); 
		startActivity(Intent.createChooser(shareIntent, getString(R.string.Choose_an_aplication)));    
	}
	
	/**
	 * Decodes the stream off the UI thread and sets the bitmap on the view afterwards. The stream
	 * is closed after decoding, so the caller must not reuse it. Any exception yields null, which
	 * clears the view's image.
	 */
	public void convertStreamToBitmap(final FileInputStream is, final ImageView view){
		new AsyncTask<Void, Bitmap, Bitmap>(){
        	@Override
        	protected Bitmap doInBackground(Void... params) {
        		Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
					if(is != null){
						is.close(); 
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					bitmap = null;
				}
        		return bitmap;
			}
        	@Override
        	protected void onPostExecute(Bitmap result) {
        		view.setImageBitmap(result);
        	}
        }.execute();
	}
	
	/**
	 * Reads the whole stream with the given charset in chunks of bufferSize chars, which must be
	 * positive, and closes it. On any error, including an unknown encoding, the text read so far
	 * is returned with a fixed marker string appended.
	 */
	public String convertStreamToString(FileInputStream is, int bufferSize, String encoding){
	    StringBuffer content = new StringBuffer();

	    try{
	        Reader reader = new BufferedReader(new InputStreamReader(is, encoding));
	        char[] buffer = new char[bufferSize];
	        int n = 0;
	        while((n = reader.read(buffer)) != -1){
	            content.append(buffer, 0, n);
	        }
	        if(is != null){
	        	is.close(); 
	        }
	    }catch (Exception e){
	        content.append("Nesto se desilo").toString();
	        // The stream is closed on an error too.
	        try{ is.close(); }catch (Exception closing){}
	    }
        return content.toString();
	}

	/**
	 * Accepts a trimmed name made only of ASCII letters, digits, underscores and spaces that does
	 * not already exist under the folder path; each rejection shows its own toast. For example, "
	 * Shop 2 " passes as "Shop 2" if absent, while "a/b" fails the pattern.
	 */
	public boolean isFilesafe(String name){
		String s = name.trim();
		if(s.equals("")){
			showToast(R.string.Please_supply_a_name);
			return false;
		} else if(Global.match("^[a-zA-Z0-9_ ]+$", s, 0)==null){
			showToast(R.string.Please_use_only_letters_numbers_and_spaces);
			return false;
		}else{
			File folder = new File(AppStatus.getFolderPath(this) + "/" + s);
			if(folder.exists()){
				showToast(R.string.This_folder_already_exists);
				return false;
			}
		}
		return true;
	}
	
	/* **************************************************************************************************
	 * ANDROID
	 */

	/**
	 * Get theme color.
	 * Retrieve the color reference from global theme and return it's value as android color value. <br />
	 * <br />
	 * Example:
	 * Get color <b><i>colorPrimary</i></b> from <b><i>AppBaseTheme</i></b> in <b><i>Res/Values/Styles.xml</i></b>.
	 * Use:<br />
	 * &nbsp;&nbsp;&nbsp;&nbsp;<b><i>color = getThemeColor(R.attr.colorPrimary);</i></b>
	 * @param colorReference Ex: R.attr.colorPrimary
	 * @return the resolved color value, or 0 if the attribute is not found
	 */
	public int getThemeColor(int colorReference){
		Resources.Theme themes = getTheme();
		TypedValue storedValueInTheme = new TypedValue();
		// Passing true resolves references, so data holds the final color and not a resource id.
		return themes.resolveAttribute(colorReference, storedValueInTheme, true)? storedValueInTheme.data : 0;
	}
	
	/**
	 * Read only files.
	 * Read files from sd card and return RecordSet with fileds name and selected.
	 * @param sourcePath for sd card.  */
	public RecordSet readFilesFrom(String sourcePath){
		File[] mFiles = new File(sourcePath).listFiles();
		RecordSet files = new RecordSet();
		// listFiles gives null when the path is not a readable directory; then no files are listed.
		if (mFiles == null) return files;
		// Entries keep listFiles order and include both files and subdirectories; each one starts
		// unselected.
		for (File mFile : mFiles) {
			try{
				Record data = new Record();
				data.put("file", mFile);
				data.put("name", mFile.getName());
				data.put("selected", false);
				files.add(data);
			}catch(Exception e){
				LogCat.verbose(R.string.error_reading_fromSD);
			}
		  }
		return files;
	}
	
	
	/**
	 * Shows or hides the folders menu and its overlay together, and a null show flips the current
	 * state. Returns true only if visibility changed: show=true on a visible menu returns false,
	 * as does any exception, such as on a screen without these views.
	 */
	public boolean toggleFolderMenu(Boolean show, boolean animate){
		try{
					boolean toggle = true;
					View menu_overlay = findViewById(R.id.folders_menu_overlay);
					View menu = findViewById(R.id.folders_menu);
			
					if(show==null) show = menu.getVisibility()==View.GONE;
			
					if(show && (menu.getVisibility()==View.GONE)){
						if(animate){
							animateIn(menu_overlay, android.R.anim.fade_in);
							animateIn(menu, R.anim.slide_down);
						}else{
							menu_overlay.setVisibility(View.VISIBLE);
							menu.setVisibility(View.VISIBLE);
						}
					}else
					if(!show && (menu.getVisibility()==View.VISIBLE)){
						if(animate){
							animateOut(menu_overlay, android.R.anim.fade_out);
							animateOut(menu, R.anim.slide_up);
						}else{
							menu_overlay.setVisibility(View.GONE);
							menu.setVisibility(View.GONE);
						}
					}else{
						toggle = false;
					}
					return toggle;
				}
				catch(Exception e){
					return false;
				}
	}
	/**
	 * Waits until the pager has been measured, then builds the adapter and removes the listener,
	 * so later layout passes do not build it again.
	 */
	public void setCatalogueViewPager(final LinearLayout dotsHolder, final FragmentManager manager, final ViewPager pager, final RecordSet data, final int emptyMessage){
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				final int panelWidth = pager.getMeasuredWidth();
				final int panelHeight = pager.getMeasuredHeight();
				final int cellWidth = Global.getPxFromDp(Config.getInt(R.string._image_width_in_dp, context()));
				final int cellHeight = cellWidth;
				// Integer division already floors: a 1000x700 px pager with 300 px cells gives 3
				// columns, 2 rows, 6 per page, and 13 catalogues need ceil(13/6) = 3 pages. No
				// data, or no whole cell, still gives 1 page.
				final int columns = (int)Math.floor(panelWidth/cellWidth);
				final int rows = (int)Math.floor(panelHeight/cellHeight);
				final int catalogueCount = data.size();
				final int numberOfCatalogs = columns*rows;
				if((manager != null) && (data != null)){
					try{
						new ViewPagerAdapter(manager, AppActivity.this, pager, data, (catalogueCount > 0 && numberOfCatalogs > 0)?(int)Math.ceil((float)catalogueCount/(float)numberOfCatalogs) : 1){
							// Index of the dot last marked selected; it starts at the first page.
							int lastPosition = 0;
							public void onSetAdapter(RecordSet data, int pageCount) {
								// Dots appear only when there is more than one page.
								if((pageCount > 1) && (dotsHolder != null)){
									addDots(dotsHolder, pageCount, 0);
								}
							}

							public Fragment getFragment(RecordSet data, int position) {
								RecordSet covers = new RecordSet();
								// Page p takes records p*n through p*n+n-1, stopping at the end of
								// the data; with 6 per page and 13 records, page 2 holds only
								// record 12.
								for(int i=(position*numberOfCatalogs); i<numberOfCatalogs+(position*numberOfCatalogs); i++){
									if(i >= catalogueCount) break;
									covers.add(data.get(i));
								}
								// Each cell gets an even share of the pager, for example 1000/3 =
								// 333 px wide; if no whole column or row fits, null is returned
								// instead of a fragment.
								return (columns>0 && rows>0)?
								new PageFragment()
												.setData(covers,
													panelWidth/columns,
													panelHeight/rows,
													columns,
													emptyMessage) : null;
							}
							
							public void onPageChanged(int position) {
								if(dotsHolder != null){
									// If the previous dot is missing, the method returns before
									// lastPosition is updated.
									ImageView oldDot = (ImageView)dotsHolder.getChildAt(lastPosition);
									if(oldDot == null) return;
											setSelected(oldDot, false);
									ImageView newDot = (ImageView)dotsHolder.getChildAt(position);
											setSelected(newDot, true);
								}
								lastPosition = position;

							}
						};
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// The newer removal method exists from Jelly Bean on; older versions use the
				// earlier spelling.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
					pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	
	
	/**
	 * Appends size dots with 5 dp padding, all inactive except the one at current_position; a
	 * position outside 0..size-1 leaves every dot inactive.
	 */
	protected void addDots(LinearLayout holder, int size, int current_position){
		int imagePadding = Global.getPxFromDp(5);
		for(int i = 0; i < size; i++) {
			ImageView image = new ImageView(this);
			image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			image.setImageDrawable(getDrawableFromResource(R.drawable.dot_inactive));
			
			image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
			
			if(i==current_position) setSelected(image, true);

			holder.addView(image);
		}
	}
	
	
	protected void setSelected(ImageView image, boolean selected) {
		if(selected){
			image.setImageDrawable(getDrawableFromResource(R.drawable.dot_active));
		}else{
			image.setImageDrawable(getDrawableFromResource(R.drawable.dot_inactive));
		}
	}
	/**
	 * Hides the secondary menu content and switches to LEFT mode, so only the left menu can open.
	 */
	private void hideRightMenu(){
		mSlidingMenu.getCustomViewBehind().getSecondaryContent().setVisibility(View.INVISIBLE);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
	}
	/**
	 * Turns off swiping the menus open; they still open through toggle calls.
	 */
	private void hideLeftAndRightMenu(){
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}
}
