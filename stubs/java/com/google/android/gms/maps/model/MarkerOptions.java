/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): what a marker is made
 * with. Without an icon a marker shows a framework pin image.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	/**
	 * The library defaults to its own red marker, not this framework image.
	 */
	private BitmapDescriptor mIcon = BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation);

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
