/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): the map. Its view is a
 * FrameLayout in which each marker is an ImageView tagged with its Marker, each polyline a view
 * tagged with its Polyline, and the shown info window the adapter's view, all placed by the camera
 * through a Projection. Clicking a marker's view moves the camera to it and shows its info window.
 * As on the real map, the info window is only a picture: the map gives its views no touches.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	/** From a marker's position to its info window's bottom, in dp: what the app tells its MapWrapperLayout. */
	private static final float INFO_WINDOW_LIFT = 130;

	/** Told once, when the map's view has first been laid out. */
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	/** Makes a marker's info window: getInfoWindow's view, or when that is null getInfoContents's. */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	final FrameLayout mView;
	/** The camera's centre as world fractions, see Projection. */
	private double mX = .5;
	private double mY = .5;
	private float mZoom = MIN_ZOOM;
	private OnMapLoadedCallback mLoadedCallback;
	private InfoWindowAdapter mAdapter;
	private Marker mShownMarker;
	private View mInfoWindow;
	/** As on the real map, marker ids count on across the maps of a process. */
	private static int mMarkerCount;

	GoogleMap(Context context) {
		mView = new FrameLayout(context) {
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// A marker's view stands on its position, the info window INFO_WINDOW_LIFT above it.
					if (child == mInfoWindow)
						place(child, mShownMarker.getPosition(), (int) (INFO_WINDOW_LIFT * getResources().getDisplayMetrics().density + .5f));
					else if (child.getTag() instanceof Marker)
						place(child, ((Marker) child.getTag()).getPosition(), 0);
					else
						child.invalidate();
				}
				// The callback fires after the first layout with a nonzero width, whereas the real
				// map calls it only once the map has finished rendering, tiles included.
				if (mLoadedCallback != null && getWidth() > 0) {
					final OnMapLoadedCallback callback = mLoadedCallback;
					mLoadedCallback = null;
					post(new Runnable() {
						@Override
						public void run() {
							callback.onMapLoaded();
						}
					});
				}
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return mInfoWindow != null && event.getX() >= mInfoWindow.getLeft() && event.getX() < mInfoWindow.getRight()
						&& event.getY() >= mInfoWindow.getTop() && event.getY() < mInfoWindow.getBottom();
			}
		};
	}

	/**
	 * Moves the camera at once. Bounds need the map laid out, since the zoom depends on its size; as
	 * on the real map, a padding that leaves no room throws.
	 */
	public void animateCamera(CameraUpdate update) {
		if (update.bounds != null && Math.min(mView.getWidth(), mView.getHeight()) - 2 * update.padding <= 0) {
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
		}
		if (update.bounds == null) {
			mX = Projection.x(update.target);
			mY = Projection.y(update.target);
			// The zoom from newLatLngZoom is used without clamping, whereas the real map keeps the
			// zoom within its minimum and maximum levels.
			mZoom = update.zoom;
		} else {
			double west = Projection.x(update.bounds.southwest);
			double east = Projection.x(update.bounds.northeast);
			double north = Projection.y(update.bounds.northeast);
			double south = Projection.y(update.bounds.southwest);
			mX = (west + east) / 2;
			mY = (north + south) / 2;
			// A single point (width 0) gets the largest zoom.
			double scale = Math.min(Math.max(1, mView.getWidth() - 2 * update.padding) / (east - west),
					Math.max(1, mView.getHeight() - 2 * update.padding) / (south - north)) / Projection.TILE;
			mZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
		}
		mView.requestLayout();
	}

	public Projection getProjection() {
		return new Projection(mX, mY, mZoom, mView.getWidth(), mView.getHeight());
	}

	/** Fires once the map's view is laid out, at once (posted) if it already is. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mLoadedCallback = callback;
		mView.requestLayout();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mAdapter = adapter;
	}

	/** Adds the marker's view; markers get the ids "m0", "m1", ... in the order they are added in the process. */
	public Marker addMarker(MarkerOptions options) {
		return new Marker(this, "m" + mMarkerCount++, options, mView);
	}

	/** Adds a view below the markers that draws the line through the points. */
	public Polyline addPolyline(final PolylineOptions options) {
		View view = new View(mView.getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				Projection projection = getProjection();
				Path path = new Path();
				for (LatLng location : options.getPoints()) {
					Point point = projection.toScreenLocation(location);
					if (path.isEmpty())
						path.moveTo(point.x, point.y);
					else
						path.lineTo(point.x, point.y);
				}
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(options.getColor());
				paint.setStrokeWidth(options.getWidth());
				canvas.drawPath(path, paint);
			}
		};
		Polyline polyline = new Polyline(options, view);
		view.setTag(polyline);
		mView.addView(view, 0);
		return polyline;
	}

	/**
	 * The stand-in's own, used by Marker: shows the marker's info window as the adapter makes it
	 * (none without an adapter or a view from it), after hiding the shown one; null only hides.
	 */
	public void showInfoWindow(Marker marker) {
		mView.removeView(mInfoWindow);
		mInfoWindow = null;
		mShownMarker = null;
		if (marker == null || mAdapter == null)
			return;
		View window = mAdapter.getInfoWindow(marker);
		if (window == null)
			window = mAdapter.getInfoContents(marker);
		if (window != null) {
			mShownMarker = marker;
			mInfoWindow = window;
			mView.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/** The stand-in's own, used by Marker on a click: as the real map by default, centres it and shows its window. */
	public void clickMarker(Marker marker) {
		animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mZoom));
		showInfoWindow(marker);
	}

	/** The stand-in's own, used by Marker. */
	public boolean isInfoWindowShown(Marker marker) {
		return marker != null && marker == mShownMarker;
	}

	/** Lays the child out with its bottom centre lift pixels above the position. */
	private void place(View child, LatLng position, int lift) {
		Point point = getProjection().toScreenLocation(position);
		int left = point.x - child.getMeasuredWidth() / 2;
		int bottom = point.y - lift;
		child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
	}
}
