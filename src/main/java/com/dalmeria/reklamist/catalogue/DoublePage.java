/*
 * Builds a two-page spread image from the files of two page records; either page may be missing.
 * The pair key "<left>.__.<right>" serves as the image record's URL, so each pair gets its own
 * cache file. On load, the cache file is read if it exists. Otherwise both pages are downloaded
 * and drawn side by side on a light grey canvas, and the result is saved to the cache.
 */
package com.dalmeria.reklamist.catalogue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DoublePage
{
	private final String mLeftImageURL;
	private final String mRightImageURL;
	private final int mPageWidth;
	private final int mPageHeight;

	public DoublePage(
			Record leftImage,
			Record rightImage,
			int pageWidth,
			int pageHeight)
	{
		// A null page record leaves its URL null, which the key marks as "N" and the loader skips.
		mLeftImageURL = leftImage != null ? leftImage.get("file") : null;
		mRightImageURL = rightImage != null ? rightImage.get("file") : null;
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
	}

	public DoublePage(
			String leftImage,
			String rightImage,
			int pageWidth,
			int pageHeight)
	{
		mLeftImageURL = leftImage;
		mRightImageURL = rightImage;
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
	}

	public ImageRecord getImageRecord(Context context)
	{
		// The record's URL is the pair key, not a real image address. `syncLoad` swaps in each
		// page's file only while downloading.
		return new DoubleImageRecord(
				filename(),
				mPageWidth, mPageHeight,
				false, "clip");
	}

	/*
	 * Get concatenated string for the cache file name:
	 * "<left>.__.<right>", with "N" for a missing page.
	 */
	private String filename()
	{
		return new StringBuilder(mLeftImageURL != null ? mLeftImageURL : "N")
				.append(".__.")
				.append(mRightImageURL != null ? mRightImageURL : "N")
				.toString();
	}

	private class DoubleImageRecord
			extends
			ImageRecord
	{

		private static final long serialVersionUID = 1L;

		public DoubleImageRecord(String URL, Integer width, Integer height,
				Boolean useDensityPixels, String mode)
		{
			super(URL, width, height, useDensityPixels, mode);
			// This background colour matches the one `syncLoad` paints behind the pages.
			setBackgoundColor("efefef");
		}

		// Each page is fetched at half the spread width; mWidth keeps the spread's width, as the
		// fragment and the cache key read it.
		@Override
		public int getWidth()
		{
			return super.getWidth() / 2;
		}

		@Override
		public BitmapDrawable syncLoad(Context context) throws IOException,
				FileNotFoundException
		{
			File cache = getCacheStorage(context);
			Bitmap leftBitmap = null;
			Bitmap rightBitmap = null;
			Bitmap res;
			if (cache != null && cache.exists() && !cache.isDirectory())
			{
				LogCat.verbose("Reading image from FileCache\n"
						+ cache.getAbsolutePath());
				res = readBitmapFromFile(cache);
			} else
			{
				if (mLeftImageURL != null && !mLeftImageURL.equals(""))
				{
					// `mURL` is set to each page's file in turn, so `getManicureUrl` builds that
					// page's request.
					mURL = mLeftImageURL;
					leftBitmap = RemoteContent.readImage(getManicureUrl());
				}
				
				if (mRightImageURL != null)
				{
					mURL = mRightImageURL;
					rightBitmap = RemoteContent.readImage(getManicureUrl());
				}
				
				mURL = DoublePage.this.filename(); // reset URL to avoid mess up caching
				// The canvas size is taken from the left page when it loaded, otherwise from the
				// right page. For example, an 800×1200 left page gives a 1600×1200 spread, with
				// the right page drawn at x = 800.
				int width = leftBitmap != null ? leftBitmap.getWidth() : rightBitmap.getWidth();
				int height = leftBitmap != null ? leftBitmap.getHeight() : rightBitmap.getHeight();
				res = Bitmap.createBitmap(
						width * 2,
						height,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(res);
				// The grey fill shows through any half whose page is missing.
				canvas.drawColor(Color.parseColor("#efefef"));
				if (leftBitmap != null)
					canvas.drawBitmap(
							leftBitmap,
							0F,
							0F,
							null);
				if (rightBitmap != null)
					canvas.drawBitmap(
							rightBitmap,
							width,
							0F,
							null);
				// Saving the combined bitmap means the next load takes the cache branch and skips
				// both downloads.
				if (cache != null && res != null)
				{
					saveBitmap(res, cache);
				} else
					LogCat.verbose("Cache file could not be determined.");
			}
			return new BitmapDrawable(context.getResources(), res);
		}
		
	}

}
