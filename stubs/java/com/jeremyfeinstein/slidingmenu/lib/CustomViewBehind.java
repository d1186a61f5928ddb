/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written for this
 * project from its callers: the layer of SlidingMenu that holds the left and the right menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layer over the content holding the left menu (content) and the right menu (secondary content).
 * Each menu spans the width less the behind offset, the left one at the start and the right one
 * at the end; a menu is GONE until shown.
 */
public class CustomViewBehind extends FrameLayout {

	private View mContent;
	private View mSecondaryContent;
	private int mOffset;

	public CustomViewBehind(Context context) {
		super(context);
	}

	/** Sets the left menu, replacing the previous one. */
	public void setContent(View menu) {
		mContent = replace(mContent, menu, Gravity.START);
	}

	public View getContent() {
		return mContent;
	}

	/** Sets the right menu, replacing the previous one. */
	public void setSecondaryContent(View menu) {
		mSecondaryContent = replace(mSecondaryContent, menu, Gravity.END);
	}

	public View getSecondaryContent() {
		return mSecondaryContent;
	}

	/** Sets the part of the width the menus leave uncovered, in pixels. */
	public void setWidthOffset(int offset) {
		mOffset = offset;
		if (mContent != null) mContent.setLayoutParams(params(Gravity.START));
		if (mSecondaryContent != null) mSecondaryContent.setLayoutParams(params(Gravity.END));
	}

	private View replace(View old, View menu, int gravity) {
		if (old != null) removeView(old);
		menu.setVisibility(GONE);
		// A menu takes the touches on it instead of passing them to the content below.
		menu.setClickable(true);
		addView(menu, params(gravity));
		return menu;
	}

	private LayoutParams params(int gravity) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.START) params.setMarginEnd(mOffset);
		else params.setMarginStart(mOffset);
		return params;
	}
}
