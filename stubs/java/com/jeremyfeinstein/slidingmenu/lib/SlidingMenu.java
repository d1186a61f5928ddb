/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written for this
 * project from its callers (a modified copy was used: getCustomViewBehind). Menus show and hide at
 * once, without animation or swiping.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the content (above) and, over it, the left menu and the right (secondary) menu. A shown
 * menu leaves the behind offset of the content uncovered; a tap there closes it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Told when a shown menu closes. */
	public interface OnClosedListener {
		void onClosed();
	}

	private final CustomViewBehind mViewBehind;
	private View mContent;
	private View mShown;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mViewBehind = new CustomViewBehind(context);
		addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Sets the left menu from a layout. */
	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, null));
	}

	/** Sets the left menu. */
	public void setMenu(View menu) {
		if (mShown == mViewBehind.getContent()) mShown = null;
		mViewBehind.setContent(menu);
	}

	/** Sets the right menu from a layout. */
	public void setSecondaryMenu(int layoutRes) {
		if (mShown == mViewBehind.getSecondaryContent()) mShown = null;
		mViewBehind.setSecondaryContent(LayoutInflater.from(getContext()).inflate(layoutRes, null));
	}

	/** Sets the content, under the menus. */
	public void setContent(View content) {
		if (mContent != null) removeView(mContent);
		mContent = content;
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return mContent;
	}

	public CustomViewBehind getCustomViewBehind() {
		return mViewBehind;
	}

	/** LEFT, RIGHT or LEFT_RIGHT; the right menu shows only with RIGHT or LEFT_RIGHT. */
	public void setMode(int mode) {
		// Any value is kept here, while the library throws IllegalStateException for a mode other
		// than LEFT, RIGHT or LEFT_RIGHT.
		mMode = mode;
		if (mode == LEFT && isSecondaryMenuShowing()) showContent();
	}

	/** Stored only: this stand-in opens menus by no swipe. */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	/** Sets the part of the content a shown menu leaves uncovered, in pixels. */
	public void setBehindOffset(int offset) {
		mViewBehind.setWidthOffset(offset);
	}

	public void setBehindOffsetRes(int dimenRes) {
		setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/** Closes the shown menu, or shows the left one when none shows. */
	public void toggle() {
		if (isMenuShowing()) showContent();
		else showMenu();
	}

	/**
	 * The flag is ignored and the change is immediate, while the library slides the menu when it
	 * is true.
	 */
	public void toggle(boolean animate) {
		toggle();
	}

	/** Shows the left menu. */
	public void showMenu() {
		// This always opens from the left here, while in the library mode RIGHT opens this menu
		// from the right.
		show(mViewBehind.getContent());
	}

	public void showMenu(boolean animate) {
		showMenu();
	}

	/** Shows the right menu, unless the mode is LEFT. */
	public void showSecondaryMenu(boolean animate) {
		if (mMode != LEFT) show(mViewBehind.getSecondaryContent());
	}

	/** Closes the shown menu and tells the listener. */
	public void showContent() {
		if (mShown == null) return;
		mShown.setVisibility(GONE);
		mShown = null;
		if (mOnClosedListener != null) mOnClosedListener.onClosed();
	}

	public void showContent(boolean animate) {
		showContent();
	}

	public boolean isMenuShowing() {
		return mShown != null;
	}

	public boolean isSecondaryMenuShowing() {
		return mShown != null && mShown == mViewBehind.getSecondaryContent();
	}

	private void show(View menu) {
		if (menu == null || menu == mShown) return;
		if (mShown != null) mShown.setVisibility(GONE);
		mShown = menu;
		menu.setVisibility(VISIBLE);
	}

	/** A touch on the uncovered content while a menu shows closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mShown == null || event.getActionMasked() != MotionEvent.ACTION_DOWN
				|| (event.getX() >= mShown.getLeft() && event.getX() < mShown.getRight())) return false;
		showContent();
		return true;
	}
}
