/*
 * Gives touches to a marker's info window view before the map sees them. init supplies the map and
 * the pixel gap between marker and window, and setMarkerWithInfoWindow supplies the marker and the
 * view. While that marker's window is shown, dispatchTouchEvent translates each touch into the
 * view's coordinates and offers it there first. init must run before a marker is set, because the
 * translation reads the map's projection.
 */
package com.dalmeria.reklamist.mapsdata;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map. The map shows an info window only as a picture, so while one is shown every touch
 * is first handed to the info window's view, moved as if the window's bottom centre stood
 * bottomOffset pixels above its marker; only a touch the window does not take goes to the map.
 */
public class MapWrapperLayout extends RelativeLayout {

	private GoogleMap mMap;
	private int mBottomOffset;
	private Marker mMarker;
	private View mInfoWindow;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * bottomOffsetPx: the distance from the marker's position to the bottom of its info window.
	 * The context is not kept; the layout has its own.
	 */
	public void init(Context context, GoogleMap map, int bottomOffsetPx) {
		mMap = map;
		mBottomOffset = bottomOffsetPx;
	}

	/** Called when the marker's info window is made, with the view the adapter gives for it. */
	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		mMarker = marker;
		mInfoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;
		// With no marker set, or with its window hidden, every touch goes straight to the map.
		if (mMarker != null && mMarker.isInfoWindowShown()) {
			Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());
			MotionEvent copy = MotionEvent.obtain(event);
			// Moves the touch from screen coordinates into the window view's, whose top-left is (x
			// − width/2, y − height − bottomOffset) for a marker at (x, y): with the marker at
			// (300, 500), a 200 × 100 window and offset 40, a touch at (250, 400) lands at (50,
			// 40) in the window.
			copy.offsetLocation(mInfoWindow.getWidth() / 2 - point.x, mInfoWindow.getHeight() + mBottomOffset - point.y);
			handled = mInfoWindow.dispatchTouchEvent(copy);
			// The copy came from obtain, so it is recycled once used; the original event goes
			// unchanged to the map.
			copy.recycle();
		}
		// A touch the window consumes never reaches the map, so the map neither pans nor clicks
		// for it.
		return handled || super.dispatchTouchEvent(event);
	}
}
