/*
 * A ViewPager that keeps touch events away from its parent except when a drag moves beyond its
 * first or last page. On ACTION_DOWN it claims the gesture. On the first page, a drag whose finger
 * moves right releases it so the parent can scroll; on the last page, a drag moving left does the
 * same. Once a drag heads inward, slidingRight or slidingLeft keeps the claim for the rest of the
 * gesture, and ACTION_UP clears both flags. It always returns true after passing the event to the
 * pager.
 */
package com.dalmeria.reklamist.company;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that lets its parent take over the swipe when dragging past the first or last page.
 */
public class CustomViewPager extends ViewPager{

	/**
	 * X position of the last event that kept the gesture claimed; it is compared with each move to
	 * find the drag direction.
	 */
	private float lastX;
	/**
	 * Each flag is set once a drag at an edge page heads toward the inner pages, and is cleared on
	 * ACTION_UP.
	 */
	private boolean slidingLeft, slidingRight;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				lastX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				if (getCurrentItem() == 0) {
					// The finger moving left on the first page means paging forward, so the pager
					// keeps the gesture.
					if (lastX > ev.getX() || slidingRight) {
						slidingRight = true;
						lastX = ev.getX();
						getParent().requestDisallowInterceptTouchEvent(true);
					}else
						getParent().requestDisallowInterceptTouchEvent(false);									//Let the parent handle the swipe

				} else if (getCurrentItem() == getAdapter().getCount() - 1) {
					// On the last page, the finger moving right pages back, so the pager keeps the
					// gesture.
					if (lastX < ev.getX() || slidingLeft) {
						slidingLeft = true;
						lastX = ev.getX();
						getParent().requestDisallowInterceptTouchEvent(true);
					}else
						getParent().requestDisallowInterceptTouchEvent(false);
				}

				break;
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				lastX = ev.getX();
				slidingLeft = slidingRight = false;
				break;
		}

		super.onTouchEvent(ev);
		return true;
	}
}
