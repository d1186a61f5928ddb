/*
 * Lays out every adapter item in one horizontal row and moves it with the view's own scroll
 * offset. A data change only sets mChanged and requests layout; onMeasure then rebuilds all
 * children from the adapter, offering old views position by position, and measures them with
 * unbounded width. onLayout places them left to right and re-clamps the scroll. All touches go to
 * a GestureDetector, whose scroll and tap callbacks move the row or report an item click.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows all of its adapter's item views side by side in one row. Touches belong to the list: a
 * drag scrolls the row sideways and a tap reports the item under it to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Set when the item views must be made again from the adapter. */
	private boolean mChanged;
	private final GestureDetector mGestureDetector;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rebuilding waits for onMeasure, so several changes before one layout pass cost a
			// single rebuild.
			mChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so adding it moves the content
				// with the finger; scrollToX keeps the result in range.
				scrollToX(getScrollX() + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adding the scroll offset gives content coordinates, which is what the children's
				// unscrolled left and right use; e.g. a tap at 40 with scroll 300 hits the child
				// spanning 300 to 400.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight())
						return performItemClick(child, i, mAdapter.getItemId(i));
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// The scroll goes back to the start and a rebuild is forced even for a null adapter, which
		// leaves the row empty.
		scrollTo(0, 0);
		mObserver.onChanged();
	}

	/** No item is ever selected. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the item at this position to the left edge, as far as the row allows. */
	@Override
	public void setSelection(int position) {
		// The position is used as a child index; the clamp keeps items near the end from being
		// scrolled past the row's end.
		scrollToX(getChildAt(position).getLeft());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mChanged) {
			mChanged = false;
			// The old item views are handed back to the adapter to be reused.
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++)
				old[i] = getChildAt(i);
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				// The old view at the same position is offered as convertView; positions beyond
				// the old child count get null.
				View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
				LayoutParams params = child.getLayoutParams();
				// The InLayout methods add and remove without asking for another layout, since
				// this runs inside a measure pass.
				addViewInLayout(child, -1, params != null ? params
						: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// The width spec is UNSPECIFIED, so a child with a fixed width gets exactly that and
			// the others take the width they ask for; the height follows the parent's spec less
			// vertical padding.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		// The row's width is the sum of item widths plus padding and its height is the tallest
		// item; resolveSize then fits each to the parent's spec.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// The row's width may have changed, so the current scroll is clamped again.
		scrollToX(getScrollX());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Every event is consumed here, so child views never get touches; clicks come only through
		// onSingleTapUp.
		return true;
	}

	/** Scrolls to x, kept between the row's start and the point where its end meets the right edge. */
	private void scrollToX(int x) {
		// end is the row's right edge plus right padding, and the largest scroll is end minus the
		// view width; e.g. a row ending at 900 in a 400 wide view scrolls within 0 to 500, and a
		// row narrower than the view is held at 0.
		int end = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + getPaddingRight();
		scrollTo(Math.max(0, Math.min(x, end - getWidth())), 0);
	}
}
