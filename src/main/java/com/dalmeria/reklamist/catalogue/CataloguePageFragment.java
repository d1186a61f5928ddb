/*
 * Shows one catalogue page, or a two-page spread, as a zoomable image with clickable pins laid
 * over it. The caller must call `getData` before the view is created, because `onCreateView` reads
 * `mData` and the two size fields. After the first layout pass, the fragment builds an image
 * record and starts loading the image asynchronously. It sets the zoom so the image fits its
 * parent and adds the pins as hidden views. Each pin gets a `PositionInfo` tag that `refreshPins`
 * uses to place it. Pins are repositioned when the image finishes loading, after each move and
 * after each tap. They are hidden while a move is in progress.
 */
package com.dalmeria.reklamist.catalogue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.reklamist.AppDialog;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.index.CatalogueImageRecord;
import com.dalmeria.reklamist.models.MappingModel;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.PopupDialog;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.TouchImageView;

public class CataloguePageFragment
		extends DalmeriaFragment<DalmeriaActivity>
{
	
	private Record		mData;
	private ImageRecord	mImageRecord;
	private int			mImageWidth;
	private int			mImageHeight;
	private boolean		mIsReady	= false;
	private float		defaultZoom;
	private int			mWidth;
	private int			mHeight;
	private boolean		mIsDoublePage;
	private RelativeLayout	mParent;
	private TouchImageView	mTouchImage;

	public void getData(Record aPageInfo, Integer aWidth, Integer aHeight) {
		this.mData = aPageInfo;
		this.mWidth = aWidth;
		this.mHeight = aHeight;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(
			final LayoutInflater aInflater,
			final ViewGroup aContainer,
			final Bundle aSavedInstanceState)
	{
		final ViewGroup lView = (ViewGroup) aInflater.inflate(
				R.layout.catalogues__fragment,
				new RelativeLayout(getActivity()));
		mTouchImage = (TouchImageView) lView.findViewById(R.id.fragment_crop_image);
		if (mData != null) {
			// A record with a "left" key is treated as a spread. `CatalogueViewPagerAdapter`
			// builds such left/right records in landscape.
			mIsDoublePage = mData.containsKey("left");
		}

		mParent = (RelativeLayout) lView.findViewById(R.id.pins);
		// The setup waits for layout because `getMinZoom` reads the parent's measured size, which
		// is zero before layout. The listener removes itself at the end, so this block runs once.
		mTouchImage.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout()
					{
						if (mIsDoublePage)
							mImageRecord = new DoublePage(mData.getRecord("left"), mData.getRecord("right"), mWidth, mHeight).getImageRecord(getActivity());
						else
							mImageRecord = CatalogueImageRecord.newInstance(mData.get("file"), mWidth, mHeight);
						// Loading is asynchronous. The success callback posts `refreshPins` so
						// pins are placed after the new bitmap is laid out. On error nothing is
						// set, and `refreshPins` then returns early because the view has no
						// drawable.
						mImageRecord.getDrawable(
								getActivity(),
								new TaskListener<BitmapDrawable>()
								{

									@Override
									public void onSuccess(final BitmapDrawable aResult)
									{
										mTouchImage.setImageBitmap(aResult.getBitmap());
										mTouchImage.setLayoutParams(new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.MATCH_PARENT,
												RelativeLayout.LayoutParams.MATCH_PARENT));
										mTouchImage.post(new Runnable()
											{
												@Override
												public void run() {
													refreshPins();
												}

											}
											);
									}

									@Override
									public void onError(final int aErrorCode)
									{

									}
								});

						// These sizes come from the record right after the load starts, not from
						// the loaded bitmap.
						mImageWidth = mImageRecord.mWidth;
						mImageHeight = mImageRecord.mHeight;

						// The minimum zoom equals the starting zoom, so the user cannot zoom out
						// past the fit-to-parent view.
						final float lMinZoom = getMinZoom();
						mTouchImage.setMinZoom(lMinZoom);
						mTouchImage.setZoom(lMinZoom);
						addPins();
						mTouchImage.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener()
							{

								@Override
								public void onStartMove() {
									hideAllPins();
								}

								@Override
								public void onEndMove() {
									// Once the user has moved the image, `setPosition` uses the
									// view's actual zoom instead of the fit zoom.
									mIsReady = true;
									refreshPins();
								}

							}
							);

						mTouchImage.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The toggle result picks the zoom: true restores the stored
									// fit zoom, and false zooms to 1.3 times the fit.
									final CatalogueActivity lActivity = (CatalogueActivity) getAppActivity();
									if (lActivity.toogleHeaderFotter(lActivity)) {
										setDefaultZoom();
									} else {
										setFullScreenZoom();
									}
									mTouchImage.setLayoutParams(new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.MATCH_PARENT));
									mTouchImage.post(new Runnable()
										{
											@Override
											public void run() {
												refreshPins();
											}

										}
										);
									mIsReady = true;
								}
							});

						// API 16 renamed the removal method, so the older name is still used below
						// that level.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							mTouchImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						else
							mTouchImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
		return lView;
	}

	private void addPins()
	{
		// For a spread, the aspect ratio is taken from the left page's catalogue. The right page
		// is used only when "left" is empty.
		Record lItem = mData;
		if (mIsDoublePage) {
			if (!mData.isEmpty("left")) {
				lItem = mData.getRecord("left");
			} else {
				lItem = mData.getRecord("right");
			}
		}

		final CatalogueModel lModel = new CatalogueModel(getAppActivity());
		final Record lRecord = lModel
				.querySingle("SELECT aspect_ratio FROM catalogues WHERE id='" + lItem.getInt("cms_catalogue_id") + "'");

		final float lAspectRatio = lRecord.getFloat("aspect_ratio");

		int lWidthImg;
		int lHeightImg;

		// For landscape ratios, the width is kept and the height derived; for portrait ratios, the
		// reverse. For example, ratio 1.5 with width 1200 gives height 800, and ratio 0.75 with
		// height 1000 gives width 750.
		if (lAspectRatio >= 1) {
			lWidthImg = mImageWidth;
			lHeightImg = (int) (lWidthImg / lAspectRatio);
		} else {
			lHeightImg = mImageHeight;
			lWidthImg = (int) (lHeightImg * lAspectRatio);
		}

		final MappingModel lPinsModel = new MappingModel(getActivity());

		// Pins start invisible because their position is not yet known. `refreshPins` shows each
		// pin once its tag is set.
		final RecordSet lPins = lPinsModel.getForPage(mData, mIsDoublePage);
		for (final Record lPin : lPins)
		{
			final ImageView lPinImg = new ImageView(getActivity());
			lPinImg.setImageResource(R.drawable.pin);
			lPinImg.setVisibility(View.INVISIBLE);
			mParent.addView(lPinImg);

			lPinImg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View aView)
					{
						new AppDialog(getAppActivity(),
								lPin.get("name"),
								R.layout.catalogues__pin,
								new PopupDialog.OnReadyListener() {
									@Override
									public void onReady(final AlertDialog aDialog,
											final View aView)
									{
										final TextView lTxt = (TextView) aView.findViewById(R.id.btn_link);
										lTxt.setText(R.string.pin_text);
										lTxt.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(final View aView)
												{
													// Opens the pin's "url" value in whatever app
													// handles `ACTION_VIEW` for that URI, then closes
													// the dialog.
													final Intent lBrowserIntent =
															new Intent(Intent.ACTION_VIEW, Uri.parse(lPin.get("url")));
													startActivity(lBrowserIntent);
													aDialog.dismiss();
												};
											});

										aView.findViewById(R.id.btn_no).setOnClickListener(
												new View.OnClickListener()
												{
													@Override
													public void onClick(final View aView)
													{
														aDialog.dismiss();
													}
												});
									}
								});
					}
				});

			final int lWidth = lWidthImg;
			final int lHeight = lHeightImg;
			// The tag is built in a posted runnable because the pin's measured size is only known
			// after a layout pass. Passing half the width and the full height anchors the pin at
			// the bottom centre of its icon.
			lPinImg.post(new Runnable()
				{

					@Override
					public void run()
					{
						final PositionInfo lInfo = new PositionInfo(lPin.getInt("left"), lPin.getInt("top"),
								lPinImg.getMeasuredWidth() / 2, lPinImg.getMeasuredHeight(), lWidth, lHeight);
						lPinImg.setTag(lInfo);
					}

				});

		}
	}

	/**
	 * Holds a pin's stored position as fractions of the image, together with the sizes needed to
	 * turn it into pixel margins on the pin container.
	 */
	private class PositionInfo
	{
		private final float	x;
		private final float	y;
		private final int	pinWidth;
		private final int	pinHeight;
		private final int	fullWidth;
		private final int	fullHeight;

		public PositionInfo(final int aX, final int aY, final int aPinWidth, final int aPinHeight, final int aFullWidth,
				final int aFullHeight)
		{
			// Pin "left" and "top" are percentages, so 70 becomes 0.7.
			x = aX / 100.f;
			y = aY / 100.f;
			pinWidth = aPinWidth;
			pinHeight = aPinHeight;
			fullWidth = aFullWidth;
			fullHeight = aFullHeight;
		}

		private void setPosition(final View aPin, final TouchImageView aView)
		{
			final View lContainer = findViewById(R.id.container);

			final float lZoom = mIsReady ? aView.getCurrentZoom() : getMinZoom();
			PointF lOutside = aView.getScrollPosition();
			if (lOutside == null)
				lOutside = new PointF(0.5f, 0.5f);
			// A spread's width is doubled here, because the stored size is derived from one page's
			// aspect ratio.
			final float lWidth = lZoom * fullWidth * (mIsDoublePage ? 2 : 1);
			final float lHeight = lZoom * fullHeight;
			final float lViewX = lContainer.getMeasuredWidth() / 2.f;
			final float lViewY = lContainer.getMeasuredHeight() / 2.f;

			final float lInsideX = x - lOutside.x;
			final float lInsideY = y - lOutside.y;

			// The offset from the scroll centre is scaled to on-screen pixels, added to the
			// container's centre, and shifted by the anchor. For example, x 0.7, scroll 0.5, zoom
			// 1, width 600, centre 540 and pin half-width 20 give 0.2·600 + 540 − 20 = 640.
			final float lResultX = lInsideX * lWidth + lViewX - pinWidth;
			final float lResultY = lInsideY * lHeight + lViewY - pinHeight;

			final RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lParams.setMargins((int) lResultX, (int) lResultY, 0, 0);
			aPin.setLayoutParams(lParams);
		}
	}

	public void refreshPins()
	{
		if (mTouchImage.getDrawable() == null) {
			return;
		}
		// Each pin is handled in its own try block, so an exception on one pin is printed and the
		// remaining pins are still placed.
		final int lCount = mParent.getChildCount();
		for (int index = 0; index < lCount; index++) {
			try {
			final View lPin = mParent.getChildAt(index);
			final PositionInfo lInfo = (PositionInfo) lPin.getTag();

			if (lInfo != null) {
				lInfo.setPosition(lPin, mTouchImage);
				lPin.setVisibility(View.VISIBLE);
			}

			// A pin whose posted tag is not set yet has no place, so it stays hidden.
			if (lInfo != null && lPin.getVisibility() != View.VISIBLE)
				lPin.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			}
		}
	}

	private void hideAllPins()
	{
		// `GONE` hides pins during a move. `refreshPins` makes tagged pins visible again when the
		// move ends.
		final int lCount = mParent.getChildCount();
		for (int index = 0; index < lCount; index++)
			mParent.getChildAt(index).setVisibility(View.GONE);
	}

	public Record getDataForFragment()
	{
		return mData;
	}
	
	public ImageRecord getImageRecord() {
		return mImageRecord;
	}

	/**
	 * The zoom at which the record's size fits the parent. Also stores the result in defaultZoom,
	 * which setDefaultZoom reuses later.
	 */
	private float getMinZoom() {
		// A spread's record already has the spread's width, so both pages fit at the same zoom.
		final float lSpreadFactor = 1;
		// The smaller of the two ratios lets the whole image fit. For example, a 1080×1600 parent
		// and a 1000×2000 image give min(1.08, 0.8) = 0.8.
		defaultZoom = Math.min(
				((View) mTouchImage.getParent()).getMeasuredWidth() * 1F / mImageRecord.mWidth,
				((View) mTouchImage.getParent()).getMeasuredHeight() * 1F / mImageRecord.mHeight

				) * lSpreadFactor;
		return defaultZoom;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mImageRecord != null) {
			// Stops a pending load when the fragment is paused, so the callback does not run
			// against a paused fragment.
			mImageRecord.cancelLoading();
		}
	}

	public void setFullScreenZoom() {
		// Each `getMinZoom` call also refreshes `defaultZoom`, so `setDefaultZoom` later returns
		// to the current fit rather than to the 1.3× zoom.
		mTouchImage.setZoom(getMinZoom() * 1.3f);
		mTouchImage.setMinZoom(getMinZoom() * 1.3f);
	}
	public void setDefaultZoom() {
		mTouchImage.setZoom(defaultZoom);
		mTouchImage.setMinZoom(defaultZoom);
	}

}
