/*
 * Drives the right-hand filter menu, which narrows catalogues either by a radius in km or by a
 * city chosen from post codes. Every control writes its choice through CatalogueFilter and then
 * calls refresh. refresh redraws the radius label, seek bar and city label from the stored filter
 * and hides the suggestion list. The search box queries post codes once at least two characters
 * are typed and lists the matches. Picking a match, or pressing search, sets a city filter.
 */
package com.dalmeria.reklamist;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogueFilter;
import com.dalmeria.reklamist.models.PostCodes;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class RightMenu {

	/**
	 * Null until the first search with two or more characters; later searches replace its contents
	 * instead of building a new adapter.
	 */
	private RecordSetAdapter mPostCodeAdapter;

	public RightMenu(final AppActivity context) {
		refresh(context);

		View btnResetFilter = context.findViewById(R.id.txt_reset_all);
		btnResetFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CatalogueFilter.resetFilter(context);
				refresh(context);
			}
		});

		View btnNearestFilter = context.findViewById(R.id.btn_nearest_catalogs);
		btnNearestFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The nearest button applies a radius filter of the configured
				// _nearest_catalog_in_km value.
				CatalogueFilter.setFilter(context, CatalogueFilter.TYPE_RADIUS,
						Config.getInt(R.string._nearest_catalog_in_km, context));

				refresh(context);
			}
		});

		final SeekBar barRadius = (SeekBar) context.findViewById(R.id.bar_radius);
		barRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// A non-null tag marks a change made by refresh. Skipping those changes stops a
				// redraw from writing the filter back and calling refresh again.
				if (seekBar.getTag() == null) {

					CatalogueFilter.setFilter(context, CatalogueFilter.TYPE_RADIUS,
							barRadius.getProgress());

					refresh(context);
				}
			}
		});

		final EditText editSearchCodes = (EditText) context.findViewById(R.id.edit_search);
		editSearchCodes.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable text) {

				// Fewer than two characters, including an emptied box, clears any suggestions and
				// hides the list.
				if (text.toString().length() < 2) {

					if (mPostCodeAdapter != null) {
						mPostCodeAdapter.clear();
					}

					context.findViewById(R.id.list_wrapper).setVisibility(View.GONE);
				} else {
					context.findViewById(R.id.list_wrapper).setVisibility(View.VISIBLE);
					final RecordSet cities = new PostCodes(context).getMatchingPostCodes(text
							.toString());

					if (mPostCodeAdapter == null) {
						mPostCodeAdapter = new RecordSetAdapter(context, cities,
								R.layout.z__menu_right_item, R.id.listPostCodes, false) {

							public void onItemClicked(View content, Record item) {
								setFilterByCity(context, item);
								refresh(context);
							}
						};
					} else {
						mPostCodeAdapter.set(cities);
					}

					// The search key picks the first matching city. It is re-registered on
					// every change so it uses the latest results. The text length is checked again
					// at press time.
					context.setKeyboardAction(editSearchCodes, EditorInfo.IME_ACTION_SEARCH, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (text.toString().length() >= 2 && cities.size() > 0) {
								setFilterByCity(context, cities.get(0));
								refresh(context);
							}
						}
					});
				}

			}
		});
	}

	private void setFilterByCity(AppActivity context, Record item) {
		context.showToast(context.getString(R.string.Showing_information_from_stores_in) + " "
				+ item.get("city"));
		context.hideKeyboard();

		((EditText) context.findViewById(R.id.edit_search)).setText("");

		// The filter holds one type and value, so choosing a city replaces any radius filter.
		CatalogueFilter.setFilter(context, CatalogueFilter.TYPE_CITY, item.getInt("id"));
		refresh(context);
	}

	public void refresh(final AppActivity context) {
		TextView txtRadius = (TextView) context.findViewById(R.id.txt_radius);

		// Example: a radius filter of 15 shows "15 km" and moves the bar to 15. Under a city
		// filter the label is empty and the bar is at 0.
		txtRadius
				.setText(CatalogueFilter.getType(context) == CatalogueFilter.TYPE_RADIUS ? CatalogueFilter
						.getValue(context) + " km"
						: ""); // TODO use translation

		SeekBar barRadius = (SeekBar) context.findViewById(R.id.bar_radius);
		// The tag is set around setProgress so the seek bar listener ignores this programmatic
		// change.
		barRadius.setTag("skip");
		barRadius.setProgress(CatalogueFilter.getType(context) == CatalogueFilter.TYPE_RADIUS ? CatalogueFilter
				.getValue(context) : 0);
		barRadius.setTag(null);

		TextView txtCity = (TextView) context.findViewById(R.id.txt_right_menu_city);

		// The city id is passed as a string, or null when no city filter is set.
		txtCity.setText(new PostCodes(context).getCityFor(CatalogueFilter.getType(context) == CatalogueFilter.TYPE_CITY ? CatalogueFilter
				.getValue(context) + "" : null));

		context.findViewById(R.id.list_wrapper).setVisibility(View.GONE);
	}

	public static void hideMenu(AppActivity context) {
		// INVISIBLE hides the menu but keeps its space in the layout.
		context.findViewById(R.id.right_menu_holder).setVisibility(View.INVISIBLE);
	}
}
