/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): what a polyline is
 * made with.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private float mWidth = 10;
	private int mColor = 0xff000000;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points)
			mPoints.add(point);
		return this;
	}

	/** Line width in pixels. */
	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	/** The colour as ARGB. */
	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}
}
