/*
 * Turns a view's touch events into a press, a release and a delayed click, each reported with the
 * marker given last to setMarker. A press starts on down and ends on up, on cancel or when a move
 * leaves the view's bounds. Only an up that ends a press posts the click, which runs 150 ms later
 * on the main thread.
 */
package com.dalmeria.reklamist.mapsdata;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Makes a view in a map info window act as a button for the marker set last: pressed on touch
 * down, released on up, cancel or when the touch leaves it, and clicked a moment after an up that
 * ends a press, so the released look shows first.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	/**
	 * Milliseconds between the up and onClickConfirmed.
	 */
	private static final long CONFIRM_DELAY = 150;

	private final View mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Marker mMarker;
	private boolean mPressed;

	/**
	 * Reads mMarker when it runs, so a setMarker within the delay changes the marker that the
	 * click reports.
	 */
	private final Runnable mConfirmClick = new Runnable() {
		@Override
		public void run() {
			onClickConfirmed(mView, mMarker);
		}
	};

	public OnInfoWindowElemTouchListener(View view) {
		mView = view;
	}

	public void setMarker(Marker marker) {
		mMarker = marker;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Repeated downs while pressed do not call onStartPress again.
				if (!mPressed) {
					mPressed = true;
					onStartPress(mView, mMarker);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Coordinates are local to the touched view, while the bounds are mView's size; a
				// move outside them ends the press, so the later up clicks nothing.
				if (event.getX() < 0 || event.getX() > mView.getWidth() || event.getY() < 0 || event.getY() > mView.getHeight())
					endPress();
				break;
			case MotionEvent.ACTION_UP:
				if (endPress())
					mHandler.postDelayed(mConfirmClick, CONFIRM_DELAY);
				break;
			case MotionEvent.ACTION_CANCEL:
				endPress();
				break;
		}
		// Consuming every event keeps the rest of the gesture, up to its up or cancel, coming to
		// this listener.
		return true;
	}

	/** Returns whether the view was pressed. */
	private boolean endPress() {
		if (!mPressed)
			return false;
		mPressed = false;
		onEndPress(mView, mMarker);
		return true;
	}

	protected abstract void onStartPress(View view, Marker marker);

	protected abstract void onEndPress(View view, Marker marker);

	protected abstract void onClickConfirmed(View view, Marker marker);
}
