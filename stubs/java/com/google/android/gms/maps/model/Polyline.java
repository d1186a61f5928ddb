/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): a line drawn on the
 * map by its view, which is tagged with it.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class Polyline {

	private final PolylineOptions mOptions;
	private final View mView;

	/** Made by GoogleMap.addPolyline with the view that draws it. */
	public Polyline(PolylineOptions options, View view) {
		mOptions = options;
		mView = view;
	}

	public List<LatLng> getPoints() {
		return mOptions.getPoints();
	}

	/** The colour as ARGB. */
	public int getColor() {
		return mOptions.getColor();
	}

	/** Takes the line off the map; removing it again does nothing. */
	public void remove() {
		if (mView.getParent() != null)
			((ViewGroup) mView.getParent()).removeView(mView);
	}
}
