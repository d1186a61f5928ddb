/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): a marker on the map.
 * Its view in the map's view is an ImageView tagged with it; clicking that view moves the camera to
 * the marker and shows its info window.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap mMap;
	private final String mId;
	private final LatLng mPosition;

	/** Made by GoogleMap.addMarker, which gives the map's view. */
	public Marker(GoogleMap map, String id, MarkerOptions options, ViewGroup mapView) {
		mMap = map;
		mId = id;
		mPosition = options.getPosition();
		ImageView view = new ImageView(mapView.getContext());
		options.getIcon().applyTo(view);
		view.setTag(this);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.clickMarker(Marker.this);
			}
		});
		mapView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	/** No snippet can be given in this stand-in, so there is none. */
	public String getSnippet() {
		return null;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown())
			mMap.showInfoWindow(null);
	}

	public boolean isInfoWindowShown() {
		return mMap.isInfoWindowShown(this);
	}
}
