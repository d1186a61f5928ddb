/*
 * Stand-in for the cropper library (com.edmodo.cropper), written for this project from its
 * callers. A modified copy was used: setActivity is its addition.
 */
package com.edmodo.cropper.cropwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The crop window over the image, in view coordinates: the image outside it is shaded and it has
 * a border. Dragging inside the window moves it; dragging near an edge or a corner moves that
 * edge or those edges. The window stays within the image bounds.
 */
public class CropOverlayView extends View {

	private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

	private final Paint mShade = new Paint();
	private final Paint mBorder = new Paint();
	/** How near an edge a touch grabs it, in pixels. */
	private final float mTouchRadius;
	private final RectF mWindow = new RectF();
	private final RectF mStart = new RectF();
	private RectF mImage;
	private int mGuidelines;
	private Activity mActivity;
	private int mDragged;
	private float mDownX, mDownY;

	public CropOverlayView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		mTouchRadius = 24 * density;
		mShade.setColor(0x99000000);
		mBorder.setColor(0xccffffff);
		mBorder.setStyle(Paint.Style.STROKE);
		mBorder.setStrokeWidth(2 * density);
	}

	/** The activity whose soft keyboard (the crop title) is hidden when the window is dragged. */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setGuidelines(int guidelines) {
		mGuidelines = guidelines;
		invalidate();
	}

	/** Sets where the image is drawn and resets the window to its centred 80%. */
	public void setImageBounds(RectF image) {
		mImage = image;
		mWindow.set(image);
		mWindow.inset(image.width() / 10, image.height() / 10);
		invalidate();
	}

	/** Where the image is drawn, or null before an image is laid out. */
	public RectF getImageBounds() {
		return mImage;
	}

	/** A copy of the crop window, in view coordinates. */
	public RectF getCropWindow() {
		return new RectF(mWindow);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImage == null) return;
		RectF b = mImage, w = mWindow;
		canvas.drawRect(b.left, b.top, b.right, w.top, mShade);
		canvas.drawRect(b.left, w.bottom, b.right, b.bottom, mShade);
		canvas.drawRect(b.left, w.top, w.left, w.bottom, mShade);
		canvas.drawRect(w.right, w.top, b.right, w.bottom, mShade);
		// The guidelines are drawn whenever the value is nonzero here, while the library draws
		// them for 1 only during a touch.
		if (mGuidelines != 0) {
			for (int i = 1; i < 3; i++) {
				float x = w.left + w.width() * i / 3, y = w.top + w.height() * i / 3;
				canvas.drawLine(x, w.top, x, w.bottom, mBorder);
				canvas.drawLine(w.left, y, w.right, y, mBorder);
			}
		}
		canvas.drawRect(w, mBorder);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mImage == null) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragged = grab(event.getX(), event.getY());
			if (mDragged == 0) return false;
			mStart.set(mWindow);
			mDownX = event.getX();
			mDownY = event.getY();
			if (mActivity != null && mActivity.getCurrentFocus() != null) {
				((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			drag(event.getX() - mDownX, event.getY() - mDownY);
			invalidate();
			return true;
		default:
			mDragged = 0;
			return true;
		}
	}

	/** The edges near the point, MOVE inside the window away from the edges, 0 elsewhere. */
	private int grab(float x, float y) {
		RectF w = mWindow;
		float r = mTouchRadius;
		int edges = 0;
		if (y > w.top - r && y < w.bottom + r) {
			if (Math.abs(x - w.left) < r) edges |= LEFT;
			else if (Math.abs(x - w.right) < r) edges |= RIGHT;
		}
		if (x > w.left - r && x < w.right + r) {
			if (Math.abs(y - w.top) < r) edges |= TOP;
			else if (Math.abs(y - w.bottom) < r) edges |= BOTTOM;
		}
		return edges == 0 && w.contains(x, y) ? MOVE : edges;
	}

	/** Moves the grabbed edges (or the window) by the offset from the touch-down point. */
	private void drag(float dx, float dy) {
		RectF s = mStart, b = mImage;
		if (mDragged == MOVE) {
			mWindow.set(s);
			mWindow.offset(clamp(dx, b.left - s.left, b.right - s.right), clamp(dy, b.top - s.top, b.bottom - s.bottom));
			return;
		}
		// The window keeps at least twice the touch radius (or its size, when smaller) each way.
		float minWidth = Math.min(2 * mTouchRadius, s.width()), minHeight = Math.min(2 * mTouchRadius, s.height());
		if ((mDragged & LEFT) != 0) mWindow.left = clamp(s.left + dx, b.left, s.right - minWidth);
		if ((mDragged & RIGHT) != 0) mWindow.right = clamp(s.right + dx, s.left + minWidth, b.right);
		if ((mDragged & TOP) != 0) mWindow.top = clamp(s.top + dy, b.top, s.bottom - minHeight);
		if ((mDragged & BOTTOM) != 0) mWindow.bottom = clamp(s.bottom + dy, s.top + minHeight, b.bottom);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
