/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): a marker's image,
 * made by BitmapDescriptorFactory from a bitmap or a drawable resource.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;
	private final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		mBitmap = bitmap;
		mResourceId = resourceId;
	}

	/** Shows the image in the marker's view. */
	void applyTo(ImageView view) {
		if (mBitmap != null)
			view.setImageBitmap(mBitmap);
		else
			view.setImageResource(mResourceId);
	}
}
