/*
 * Stand-in for the Google Maps library (plain stand-in for the map renderer): the fragment holding
 * the map. Its view is the map's FrameLayout, see GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMap = new GoogleMap(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return mMap.mView;
	}

	/** The map, there from the fragment's creation on. */
	public GoogleMap getMap() {
		// The library's getMap can give null before the fragment's view is ready.
		return mMap;
	}
}
