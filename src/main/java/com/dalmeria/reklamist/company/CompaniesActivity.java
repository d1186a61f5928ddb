/*
 * Shows the company directory and each company's detail page. __ShowList loads every company
 * sorted by name or by category and packs them into rows of logo cells, with a heading row
 * wherever the first letter or the category changes. Tapping a logo triggers the "Details" action
 * with that company's record. __Details binds the record to the detail layout, wires the phone,
 * mail and web rows to intents, and adds two tabs: a catalogue pager and the company's stores. The
 * sort mode is kept in mSorting and persisted through SharedStorage, so it survives restarts.
 */
package com.dalmeria.reklamist.company;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.index.MapsActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;

public class CompaniesActivity extends AppActivity {
	/**
	 * SharedStorage key for the persisted sort mode, which holds SORT_BY_NAME (0) or
	 * SORT_BY_CATEGORY (1).
	 */
	private static final String SORT_TYPE = "companies_sort_type";
	private static final int
		SORT_BY_NAME = 0,
		SORT_BY_CATEGORY = 1;

	/**
	 * -1 means the mode has not been read yet; getSorting loads it lazily, and setSorting updates
	 * the field and storage together.
	 */
	private int mSorting = -1;

	@SuppressLint("DefaultLocale")
	public void __ShowList() {
		// Each call, including a re-sort, replaces the whole content view and rebuilds the list
		// from a fresh query.
		setContentView(R.layout.companies__index, Header.BACK, Header.SORT, R.string.Company_list);

		RecordSet companies = new CompanyModel(this).find(
			new String[] { "*" },
			null,
			getSorting() == SORT_BY_NAME ? "`name` ASC" : "`category_name` ASC",
			null, null);

		int width   = ImageRecord.getScreenWidth(this);
		// The number of cells per row is how many 160dp columns fit across the screen; e.g. if
		// 160dp is 480px on a 1080px screen, count = floor(2.25) = 2.
		final int count = (int)Math.floor((double)width / Global.getPxFromDp(160));
		// The logo edge is one column's width less a 20dp margin; with 20dp at 60px in the same
		// example, size = 540 - 60 = 480px.
		int size    = width / count - Global.getPxFromDp(20);
		RecordSet data = new RecordSet();
		Record
			prev = null,
			group = null;

		// -1 so the first item opens a row at cell-0, with or without a heading.
		int position = -1;
		for (Record item : companies) {
			ImageRecord image = new ImageRecord(item.get("logo"), size, size, false, "wrap");
			image.setMaximumDensity(2.f);
			item.put("logo_list", image);

			// Non-null only when this company starts a new section, and then it holds the heading
			// text.
			String diff = compareListItems(prev, item);

			// The counter cycles 0..count-1; starting from -1, the first company lands in cell-0.
			position = ++position % count;
			// A new row starts when the previous row is full or a heading intervenes. After a
			// heading the counter is reset, so a section never continues in the previous section's
			// row.
			if (position == 0 || diff != null) {
				if (diff != null) {
					data.add(new Record("header", diff.toUpperCase()));
					position = 0;
				}
				group = new Record();
				data.add(group);
			}
			// Rows are records keyed "cell-0".."cell-(count-1)"; a row cut short by a heading
			// simply lacks its higher keys.
			group.put("cell-" + position, item);
			prev = item;
		}

		SparseIntArray templates = new SparseIntArray();
		templates.append(1, R.layout.companies__index_item);
		templates.append(2, R.layout.companies__index_item_header);
		// The adapter gets two layouts: type 1 for a logo row and type 2 for a heading.
		new RecordSetAdapter(this, data, templates, R.id.list) {
			@Override
			protected int getItemLayoutType(Record item, View oldView) {
				return item.isEmpty("header") ? 1 : 2;
			}

			ViewGroup wrapper;
			public View each(final Record item, Integer position, View view, View parent) {
				if (item.isEmpty("header")) {
					wrapper = (ViewGroup) view;
					wrapper.removeAllViews();

					// Each recycled row is emptied and refilled with exactly count logo views.
					// Cells without a company stay invisible rather than gone, so a short row
					// keeps the grid alignment.
					for (int i = 0; i < count; i++) {
						final Record company = item.getRecord("cell-" + i);
						View v = CompaniesActivity.this.context().inflate(company, R.layout.companies__index_item_logo, wrapper);

						if (company == null) v.setVisibility(View.INVISIBLE);
						else v.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								CompaniesActivity.this.triggerAction(CompaniesActivity.class, "Details", company);
							}});
					}
				}
				// Row items return the refilled wrapper; headings return the inflated view
				// unchanged.
				return item.isEmpty("header") ? wrapper : view;
			}
		};

		refreshSortIcon();
		onClick(R.id.headerBtn_sort, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0, so each tap flips between the two modes.
				// The list is then rebuilt with the new order and headings.
				CompaniesActivity.this.setSorting((CompaniesActivity.this.getSorting() + 1) % 2);
				refreshSortIcon();
				__ShowList();
			}
		});
	}

	@SuppressLint("NewApi")
	public void __Details(final Record company) {
		setContentView(R.layout.companies__details, Header.BACK, Header.NOTHING, company.get("name"));
		// The logo string is replaced by a 200x100 image record before applyRecordOnLayout, so the
		// layout binds an image rather than the raw value.
		company.put("logo", new ImageRecord(company.get("logo"), 200, 100, false, "wrap"));

		// The email, website and phone rows and their divider lines are made visible only when the
		// value is non-empty.
		if (!company.get("email").equals(""))
		{
			findViewById(R.id.row_email).setVisibility(View.VISIBLE);
			findViewById(R.id.row_line_email).setVisibility(View.VISIBLE);
		}
		if (!company.get("website").equals(""))
		{
			findViewById(R.id.row_website).setVisibility(View.VISIBLE);
			findViewById(R.id.row_line_website).setVisibility(View.VISIBLE);
		}
		if (!company.get("phone").equals(""))
		{
			findViewById(R.id.row_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.row_line_phone).setVisibility(View.VISIBLE);
		}

		if (company.get("desc").equals("")) findViewById(R.id.txt_description_label).setVisibility(View.GONE);

		applyRecordOnLayout(company, findViewById(R.id.items));

		onClick(R.id.row_phone, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the dialer with the number through a tel: URI, without placing the call.
				intent.setData(Uri.parse("tel:" + company.get("phone")));
				startActivity(intent);
			}
		});

		onClick(R.id.row_email, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");

				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
					company.get("email")
				});

				intent.putExtra(Intent.EXTRA_SUBJECT, "Posalji Acme");

				// Launch intent
				startActivity(Intent.createChooser(intent, ""));
			}
		});

		onClick(R.id.row_website, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(company.get("website")));
				startActivity(i);
			}
		});


		final TextView tabCatalogues = (TextView) findViewById(R.id.catalogues);
		final TextView tabStores = (TextView) findViewById(R.id.stores);

		tabCatalogues.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabCatalogues.setBackgroundColor(getThemeColor(R.attr.color_blue_second));
				tabCatalogues.setTextColor(getThemeColor(R.attr.textColor_blue));

				tabStores.setBackgroundColor(getThemeColor(R.attr.color_blue_third));
				tabStores.setTextColor(getThemeColor(R.attr.textColor_white));

				findViewById(R.id.panel_catalogues).setVisibility(View.VISIBLE);
				findViewById(R.id.panel_locations).setVisibility(View.GONE);
			}
		});

		tabStores.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabCatalogues.setBackgroundColor(getThemeColor(R.attr.color_blue_third));
				tabCatalogues.setTextColor(getThemeColor(R.attr.textColor_white));

				tabStores.setBackgroundColor(getThemeColor(R.attr.color_blue_second));
				tabStores.setTextColor(getThemeColor(R.attr.textColor_blue));

				findViewById(R.id.panel_catalogues).setVisibility(View.GONE);
				findViewById(R.id.panel_locations).setVisibility(View.VISIBLE);
			}
		});

		// ----- CATALOGUES
		RecordSet catalogs = (RecordSet)new CatalogueModel(context()).getFromCompany(company.getInt("id"));
		ViewPager pager = (ViewPager) findViewById(R.id.company_pager);
		LinearLayout dotsHolder = (LinearLayout) findViewById(R.id.dots_holder);
		// The pager shows the company's catalogues with a dots indicator, or the given message
		// when there are none.
		setCatalogueViewPager(dotsHolder, getSupportFragmentManager(), pager, catalogs, R.string.There_are_no_new_catalogues_to_show);


		// ----- STORES
		LinearLayout list = (LinearLayout) findViewById(R.id.list_stores);
		// Stops the parent from intercepting gestures that start on the stores list. Returning
		// false leaves the event to the list's normal handling.
		list.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		RecordSet mStores = new StoreModel(this).getForCompany(company.getInt("id"));
		// Shows the empty-state view when the company has no stores.
		if (mStores.size() == 0) findViewById(R.id.list_stores_empty).setVisibility(View.VISIBLE);

		for (Record item : mStores) {
			// Each store row opens the map's "ShowLocation" action with that store's record.
			inflate(item, R.layout.companies__location_item, list)
				.setOnClickListener(triggerActionOnClick(
					MapsActivity.class,
					"ShowLocation",
					item));
		}
	}

	// LIST OPTIONS (SORTING)
	// =============================================================================================

	private void refreshSortIcon() {
		// The icon shows the mode a tap switches to: a category icon while sorted by name, and a
		// name icon while sorted by category.
		ImageView btnSort = (ImageView) findViewById(R.id.headerBtn_sort);
		switch (getSorting()) {
			case SORT_BY_NAME:
				btnSort.setImageResource(R.drawable.header_ic_sort_category);
				break;
			case SORT_BY_CATEGORY:
				btnSort.setImageResource(R.drawable.header_ic_sort_name);
				break;
		}
	}

	/**
	 * Returns the heading that b opens after a, or null when both fall in the same section; a null
	 * a means b is the first item. Headings are the name's first character or the category name,
	 * matching the SQL sort order. An empty name makes charAt throw; the exception is printed and
	 * the result is null, so no heading is added.
	 */
	private String compareListItems(Record a, Record b) {
		String rez = null;
		try {
			switch (mSorting) {
				case SORT_BY_NAME:
					if (a == null) rez = String.valueOf(b.get("name").charAt(0));
					else {
						char aLatter = a.get("name").charAt(0);
						char bLatter = b.get("name").charAt(0);
						rez = aLatter != bLatter ? String.valueOf(bLatter) : null;
					}
					break;
				case SORT_BY_CATEGORY:
					if (a == null) rez = String.valueOf(b.get("category_name"));
					else {
						String aCategory = a.get("category_name");
						String bCategory = b.get("category_name");
						rez = aCategory.equals(bCategory) ? null : bCategory;
					}
					break;
				// Reached while mSorting is still -1; getSorting fills it in, so the recursive
				// call hits a real case.
				default:
					// Load the stored sorting before comparing again
					getSorting();
					rez = compareListItems(a, b);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rez;
	}

	// SORTING
	// -----------------------------------------------------------------------------------
	private void setSorting(int sortBy) {
		// Persists the mode first, so later reads of mSorting and of storage agree.
		SharedStorage.put(this, SORT_TYPE, sortBy);
		mSorting = sortBy;
	}

	private int getSorting() {
		// Read from storage once; the default on first run is sorting by category.
		if (mSorting == -1) mSorting = SharedStorage.getInt(this, SORT_TYPE, SORT_BY_CATEGORY);
		return mSorting;
	}
}
