/*
 * Lets a list item's root view carry a ViewHolder in its tag, so an adapter can check which item
 * layout the view was made from before reusing it, and can keep chosen child views by id.
 */
package com.dalmeria.studio.data;

import android.util.SparseArray;
import android.view.View;

/**
 * Kept as the tag of a list item's root view so the view can be reused for items of the same
 * layout. An item layout takes part by giving its root view android:tag="ViewHolder"; other views
 * have no holder and are inflated anew.
 */
public class ViewHolder {
	private static final String TAG = "ViewHolder";
	private Integer mLayout;
	private final SparseArray<View> mViews = new SparseArray<View>();

	/**
	 * Returns the holder of the view, null when the view has none.
	 */
	public static ViewHolder getViewHolder(View view) {
		Object tag = view == null ? null : view.getTag();
		// On the first call the marker string tag is replaced by a new holder, so later calls on
		// the same view return that same holder; any other tag, or a null view, gives null.
		if (TAG.equals(tag))
			view.setTag(tag = new ViewHolder());
		return tag instanceof ViewHolder ? (ViewHolder) tag : null;
	}

	/**
	 * True when the view was inflated from the given layout.
	 */
	public boolean isThisMyLayout(Integer layout) {
		// A null layout never matches, nor does a holder whose layout was never set.
		return layout != null && layout.equals(mLayout);
	}

	public void setItemLayout(Integer layout) {
		mLayout = layout;
	}

	/**
	 * Keeps the item's child views of the given ids.
	 */
	public void addCustomViews(View view, Integer[] ids) {
		for (Integer id : ids)
			mViews.put(id, view.findViewById(id));
	}
}
