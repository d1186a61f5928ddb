/*
 * Configures an activity's shared header: the title text, plus one left control and one right
 * control chosen by the int constants below. set first hides every control on a side, then shows
 * only what the given code selects. So NOTHING, or a code that matches no case, leaves that side
 * empty. The title may be a string resource id given as an Integer, or any object, whose toString
 * is shown. Two helpers show or hide the whole header and replace only the title.
 */
package com.dalmeria.reklamist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;

public class Header {
	public static final int MENU = 1;
	public static final int BACK = 0;
	public static final int SORT = 3;
	public static final int MAP_AND_LOCATION = 2;
	public static final int ADD_NOTE = 4;
	public static final int NOTHING = -1;
	public static final int CROP = 5;

	public static void set(final AppActivity activity, int leftSideIcon, int rightSideIcon,
			Object title) {

		TextView txtTitle = (TextView) activity.findViewById(R.id.header_text);

		// An Integer title is read as a string resource id. A null title throws on toString.
		if (title instanceof Integer) {
			txtTitle.setText(activity.getString((Integer) title));
		} else {
			txtTitle.setText(title.toString());
		}

		ImageView btnLeftMenu = (ImageView) activity.findViewById(R.id.img_header_toogle);
		ImageView btnBack = (ImageView) activity.findViewById(R.id.img_header_back);

		ImageView btnMap = (ImageView) activity.findViewById(R.id.headerBtn_map);
		ImageView btnFilter = (ImageView) activity.findViewById(R.id.headerBtn_filter);
		ImageView btnSort = (ImageView) activity.findViewById(R.id.headerBtn_sort);
		ImageView brnFolder = (ImageView) activity.findViewById(R.id.headerBtn_folderOptions);
		LinearLayout cropLayout = (LinearLayout) activity.findViewById(R.id.crop_wrapper);

		// --------------------------- left side -------------------------------

		// LEFT
		btnBack.setVisibility(View.GONE);
		btnLeftMenu.setVisibility(View.GONE);

		switch (leftSideIcon) {
		case NOTHING:
			break;

		case BACK:
			btnBack.setVisibility(View.VISIBLE);

			// Back finishes the calling activity. MENU gets no listener here; it is only made
			// visible.
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					activity.finish();
				}
			});
			break;

		case MENU:
			btnLeftMenu.setVisibility(View.VISIBLE);
			break;
		}

		// --------------------------- right side -------------------------------

		// RIGHT
		btnMap.setVisibility(View.GONE);
		btnSort.setVisibility(View.GONE);
		brnFolder.setVisibility(View.GONE);
		btnFilter.setVisibility(View.GONE);
		cropLayout.setVisibility(View.GONE);
		switch (rightSideIcon) {

		case NOTHING:
			break;

		// MAP_AND_LOCATION is the only code that shows two buttons, map and filter.
		case MAP_AND_LOCATION:
			btnMap.setVisibility(View.VISIBLE);
			btnFilter.setVisibility(View.VISIBLE);
			break;

		case SORT:
			btnSort.setVisibility(View.VISIBLE);
			break;

		case ADD_NOTE:
			// ADD_NOTE shows the folder options button.
			brnFolder.setVisibility(View.VISIBLE);
			break;

		case CROP:
			// CROP shows a whole layout, crop_wrapper, rather than a single image button.
			cropLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	public static void toogleVisibility(DalmeriaActivity cxt, boolean bool) {
		if (bool == true) {
			cxt.findViewById(R.id.main_header).setVisibility(View.VISIBLE);
		} else {
			cxt.findViewById(R.id.main_header).setVisibility(View.GONE);
		}

	}

	public static void setTitle(DalmeriaActivity cxt, String title) {
		((TextView) cxt.findViewById(R.id.header_text)).setText(title);
	}
}
