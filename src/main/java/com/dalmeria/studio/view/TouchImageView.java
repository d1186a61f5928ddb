/*
 * Draws the image through a matrix built from two numbers: mZoom, the scale from image to view
 * pixels, and a centre point held as fractions of the image. Pinch and drag only change these and
 * call update, which clamps the centre and rebuilds the matrix; a new image, a size change and
 * setZoom call update as well. The optional listener brackets each touch sequence from down to up
 * or cancel.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and pans with one; a tap clicks it. The zoom is the
 * scale from image pixels to view pixels. Where the zoomed image is smaller than the view it is
 * centred, elsewhere it always covers the view.
 */
public class TouchImageView extends ImageView {

	/** Pinch zoom goes up to this many times the minimum zoom. */
	private static final float MAX_ZOOM = 4;

	/** Told when a touch starts and ends, since the image may move in between. */
	public interface OnTouchImageViewListener {
		void onStartMove();
		void onEndMove();
	}

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private OnTouchImageViewListener mListener;
	/**
	 * Starts at 1, so a new image shows at its pixel size until setZoom is called.
	 */
	private float mZoom = 1;
	private float mMinZoom = 1;
	/** The image point shown at the view's centre, as fractions of the image's width and height. */
	private float mCenterX = .5f;
	private float mCenterY = .5f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new zoom is clamped to between the minimum and four times it; e.g. min 0.5,
				// zoom 1 and factor 3 give 2.
				float zoom = Math.max(mMinZoom, Math.min(mMinZoom * MAX_ZOOM, mZoom * detector.getScaleFactor()));
				// The image point under the fingers stays there.
				float dx = (detector.getFocusX() - getWidth() / 2f) / getDrawable().getIntrinsicWidth();
				float dy = (detector.getFocusY() - getHeight() / 2f) / getDrawable().getIntrinsicHeight();
				// dx is the focus offset from the view centre in image widths at zoom 1; divided
				// by the old and new zoom it is the offset in image fractions before and after,
				// and the centre moves by the difference. E.g. focus 200 px right of centre on a
				// 1000 px image, zoom 1 to 2: dx 0.2, centre moves 0.2 - 0.1 = 0.1.
				mCenterX += dx / mZoom - dx / zoom;
				mCenterY += dy / mZoom - dy / zoom;
				mZoom = zoom;
				update();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The view-pixel distance divided by the zoomed image size gives image fractions;
				// it is positive when the finger moves left, so the centre moves right and the
				// content follows the finger.
				mCenterX += distanceX / (getDrawable().getIntrinsicWidth() * mZoom);
				mCenterY += distanceY / (getDrawable().getIntrinsicHeight() * mZoom);
				update();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
		mListener = listener;
	}

	/** The lower limit of pinch zoom; setZoom is not limited by it. */
	public void setMinZoom(float zoom) {
		mMinZoom = zoom;
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
		update();
	}

	public float getCurrentZoom() {
		return mZoom;
	}

	/** The centre of the visible part as fractions (0..1) of the image, or null without an image. */
	public PointF getScrollPosition() {
		return getDrawable() == null ? null : new PointF(mCenterX, mCenterY);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		update();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an image the plain ImageView handling applies, since the gestures divide by the
		// drawable's size.
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && mListener != null)
			mListener.onStartMove();
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mListener != null)
			mListener.onEndMove();
		// Always consumed, so both detectors see the whole sequence from down to up.
		return true;
	}

	/** Keeps the centre where no gap shows beside a covering image, and applies zoom and centre. */
	private void update() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		float width = drawable.getIntrinsicWidth() * mZoom;
		float height = drawable.getIntrinsicHeight() * mZoom;
		// half is half the view in image fractions at this zoom; e.g. a 400 wide view over a 1000
		// px image at zoom 1 gives 0.2, so the centre stays within 0.2 to 0.8 and no gap shows.
		mCenterX = limit(mCenterX, getWidth() / 2f / width);
		mCenterY = limit(mCenterY, getHeight() / 2f / height);
		Matrix matrix = new Matrix();
		matrix.setScale(mZoom, mZoom);
		// Scale first, then translate so the centre point lands at the middle of the view.
		matrix.postTranslate(getWidth() / 2f - mCenterX * width, getHeight() / 2f - mCenterY * height);
		setImageMatrix(matrix);
	}

	/** half: half the view as a fraction of the zoomed image. */
	private static float limit(float center, float half) {
		// A half of .5 or more means the zoomed image is no larger than the view on that axis, so
		// it is centred instead.
		return half >= .5f ? .5f : Math.max(half, Math.min(1 - half, center));
	}
}
