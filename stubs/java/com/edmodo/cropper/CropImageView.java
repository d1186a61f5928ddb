/*
 * Stand-in for the cropper library (com.edmodo.cropper), written for this project from its
 * callers. A modified copy was used: getCropOverlay and getmImageView are its additions.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.edmodo.cropper.cropwindow.CropOverlayView;

/**
 * An image fitted into the view (centred, aspect kept) with a crop window over it. Setting an
 * image resets the window to the centred 80% of the image.
 */
public class CropImageView extends FrameLayout {

	private final ImageView mImageView;
	private final CropOverlayView mCropOverlay;
	private Bitmap mBitmap;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mCropOverlay = new CropOverlayView(context);
		addView(mCropOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ImageView getmImageView() {
		return mImageView;
	}

	public CropOverlayView getCropOverlay() {
		return mCropOverlay;
	}

	/** 0: no guidelines; any other value: the window is ruled in thirds. */
	public void setGuidelines(int guidelines) {
		// Any value other than 0 rules the window at all times in this stub, whereas in the
		// library 1 shows the guidelines only while the window is touched and 2 shows them always.
		mCropOverlay.setGuidelines(guidelines);
	}

	/** Shows the bitmap and resets the crop window. */
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		resetCropWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetCropWindow();
	}

	/**
	 * The part of the bitmap under the crop window, or null while no image is shown or laid out.
	 */
	public Bitmap getCroppedImage() {
		RectF image = mCropOverlay.getImageBounds();
		if (mBitmap == null || image == null) return null;
		RectF window = mCropOverlay.getCropWindow();
		float scale = mBitmap.getWidth() / image.width();
		int x = Math.min(Math.round((window.left - image.left) * scale), mBitmap.getWidth() - 1);
		int y = Math.min(Math.round((window.top - image.top) * scale), mBitmap.getHeight() - 1);
		int width = Math.max(1, Math.min(Math.round(window.width() * scale), mBitmap.getWidth() - x));
		int height = Math.max(1, Math.min(Math.round(window.height() * scale), mBitmap.getHeight() - y));
		return Bitmap.createBitmap(mBitmap, x, y, width, height);
	}

	/** Tells the overlay where the ImageView draws the bitmap (FIT_CENTER), which resets the window. */
	private void resetCropWindow() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) return;
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		float width = mBitmap.getWidth() * scale, height = mBitmap.getHeight() * scale;
		float left = (getWidth() - width) / 2, top = (getHeight() - height) / 2;
		mCropOverlay.setImageBounds(new RectF(left, top, left + width, top + height));
	}
}
