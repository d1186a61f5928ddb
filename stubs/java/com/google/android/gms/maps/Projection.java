/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): turns positions into
 * pixels of the map's view (Web Mercator, a 256 pixel world at zoom 0) for the camera it was made with.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

	static final int TILE = 256;

	private final double mX;
	private final double mY;
	private final double mScale;
	private final int mWidth;
	private final int mHeight;

	/** x and y: the camera's centre as world fractions (see x and y). */
	Projection(double x, double y, float zoom, int width, int height) {
		mX = x;
		mY = y;
		mScale = TILE * Math.pow(2, zoom);
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng location) {
		// Positions are placed for a flat, north-up camera, whereas the real projection also
		// follows the camera's bearing and tilt.
		return new Point((int) Math.round((x(location) - mX) * mScale + mWidth / 2.),
				(int) Math.round((y(location) - mY) * mScale + mHeight / 2.));
	}

	/** The position's distance from the world's west edge, as a fraction of the world's width. */
	static double x(LatLng location) {
		return (location.longitude + 180) / 360;
	}

	/** The position's distance from the world's north edge, as a fraction of the world's height. */
	static double y(LatLng location) {
		double sin = Math.sin(Math.toRadians(location.latitude));
		return .5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
