/*
 * Shows the stores of the given catalogues as pins on a Google map and can draw a driving route to
 * one of them. __ShowMap points the camera at a fixed start. Once the map has loaded, makeList
 * turns the stores into PinSnippets, and initialMap sets up the shared info window and its two
 * buttons, prefetches logos and downloads each distinct pin icon. finished then adds one marker
 * per snippet and fits the camera. mPinSnippets, mPinHashes and mCurrentMarker are filled in that
 * order and read later by the info window, the details button and drawDirection, while
 * __ShowLocation is a separate single-marker screen.
 */
package com.dalmeria.reklamist.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.company.CompaniesActivity;
import com.dalmeria.reklamist.company.CompanyModel;
import com.dalmeria.reklamist.company.StoreModel;
import com.dalmeria.reklamist.mapsdata.MapWrapperLayout;
import com.dalmeria.reklamist.mapsdata.OnInfoWindowElemTouchListener;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.JSONode;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppActivity{
	
	private GoogleMap mGoogleMap;
    /**
     * Marker whose info window was built last; drawDirection hides its window before fetching the
     * route.
     */
    private Marker mCurrentMarker;
    /**
     * Ties each marker added by finished() to its snippet; the info window and the details button
     * look markers up here.
     */
    private HashMap<Marker, PinSnippet> mPinHashes;
    private List<PinSnippet> mPinSnippets;
    
    /**
     * Routes drawn so far; a newly fetched route takes these off the map before it is added, so
     * only one route shows.
     */
    private final List<Polyline> mPolylinesList = new ArrayList<Polyline>();

	@SuppressLint({ "DefaultLocale", "InflateParams" })
	public void __ShowMap(final RecordSet catalogs, String catalogName) {
		setContentView(R.layout.maps_index, Header.BACK, Header.NOTHING, catalogName.toUpperCase());
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mGoogleMap = fm.getMap();
		// The camera starts at this fixed point at zoom 7 and stays there when there are no pins;
		// otherwise finished() moves it.
		LatLng latlong = new LatLng(44.342413, 20.756714);
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 7f));
		// Pins are set up only after the map reports it has loaded, so by the time finished() fits
		// the bounds the map has its size, which newLatLngBounds without a width and height needs.
		mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				mPinSnippets = makeList(catalogs);
				initialMap(catalogs);
			}
		});
	}
	
	/**
	 * Builds one info window view that is reused for every marker and gives its two buttons touch
	 * listeners. The listeners switch between green and green_hover while pressed and act only on
	 * a confirmed click.
	 */
	private void initialMap(RecordSet catalogs) {
		// make wrapper layout
		final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
		// pass the map and margin height
		
		mapWrapperLayout.init(this,mGoogleMap ,getPixelsFromDp(this, 130));

		// Inflated once with no parent; getInfoContents refills and returns this same view for
		// whichever marker is opened.
		final View infoWindow = getLayoutInflater().inflate(R.layout.z__map_snippet, null);
		View detailsButton = infoWindow.findViewById(R.id.btn_details);

		final OnInfoWindowElemTouchListener btnDetailsListener = new OnInfoWindowElemTouchListener(detailsButton) 
		{
			@Override
			protected void onStartPress(View view, Marker marker) {
				TextView button = (TextView)view;
				button.setBackgroundColor(getResources().getColor(R.color.green_hover));
			}
			@Override
			protected void onEndPress(View view, Marker marker) {
				TextView button = (TextView)view;
				button.setBackgroundColor(getResources().getColor(R.color.green));
			}
			@Override
			protected void onClickConfirmed(View view, Marker marker) {
				marker.getSnippet();
				// The marker's snippet, as finished() stored it, gives the company. Marker ids
				// keep counting across maps, so they are no index into mPinSnippets.
				int companyId = mPinHashes.get(marker).getCompanyId();
				showCompanyDetaiils(companyId);
			}
		};
		
		View directionButton = infoWindow.findViewById(R.id.btn_direction);

		final OnInfoWindowElemTouchListener btnDirectionListener = new OnInfoWindowElemTouchListener(directionButton) 
		{
			@Override
			protected void onStartPress(View view, Marker marker) {
				TextView button = (TextView)view;
				button.setBackgroundColor(getResources().getColor(R.color.green_hover));
			}
			@Override
			protected void onEndPress(View view, Marker marker) {
				TextView button = (TextView)view;
				button.setBackgroundColor(getResources().getColor(R.color.green));
			}
			@Override
			protected void onClickConfirmed(View view, Marker marker) {
			    drawDirection(marker.getPosition(), mGoogleMap);
			}
		};
		detailsButton.setOnTouchListener(btnDetailsListener);
		directionButton.setOnTouchListener(btnDirectionListener);
		
		// Created before any pin download starts, so it exists when finished() fills it.
		mPinHashes = new HashMap<Marker, PinSnippet>();
		mGoogleMap.setInfoWindowAdapter(
        		new GoogleMap.InfoWindowAdapter() {
            
                    // Defines the contents of the InfoWindow
					@Override
					public View getInfoContents(final Marker marker) {
						// Remembered for drawDirection, which hides this window when a route is
						// requested.
						mCurrentMarker = marker;
						PinSnippet pinsnippet = mPinHashes.get(marker);
						// A marker with no snippet leaves the view showing the previous marker's
						// details.
						if(pinsnippet!=null){
							Record record = pinsnippet.toRecord();
							applyRecordOnLayout(record , infoWindow);
						}
						// The wrapper and both button listeners get the marker each time a window
						// opens, so a button press acts on the marker whose window is showing.
						mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
						btnDirectionListener.setMarker(marker);
						btnDetailsListener.setMarker(marker);
						return infoWindow;
					}

					@Override
					public View getInfoWindow(Marker marker) {
						// Returning null keeps the map's default window frame and places
						// getInfoContents inside it.
						return null;
					}
    	});
		
		List<String> allLogos = new ArrayList<String>();
		for (PinSnippet pinSnippet : mPinSnippets) {
			String logoUrl = pinSnippet.getLogo();
			if (logoUrl!=null &&!logoUrl.equals("") && !allLogos.contains(logoUrl)) allLogos.add(logoUrl);
		}
		// Prefetch the logos so they are cached for the info windows
		if(allLogos.size() >0) for (final String logo : allLogos) {
			ImageRecord ir = new ImageRecord(logo, 60, 60, true, "wrap");
			ir.getDrawable(this, null);
		}
		
		// Pin URLs are deduplicated, so each icon is downloaded once and the counter's target is
		// the number of distinct URLs; for example, five stores sharing two pin URLs make two
		// downloads, and finished() runs after the second one ends.
		List<String> allPins = new ArrayList<String>();
		for (PinSnippet pinSnippet : mPinSnippets) {
			String pinUrl = pinSnippet.getPin();
			if (pinUrl!=null && !pinUrl.equals("") 
					&& !allPins.contains(pinUrl)) allPins.add(pinUrl);
		}
		// finished() runs once every pin download has ended, whether it succeeded or failed. With
		// no pin URLs it runs immediately. This map's downloads share one counter.
		final int[] loaded = {0};
		if (allPins.size()>0) for (final String pinIcon : allPins) {
			ImageRecord ir = new ImageRecord(pinIcon, 48, 48, true, "clip");
			ir.getDrawable(context(), new RemoteCachingImageListener(allPins.size(), loaded) {
				@Override
				protected void onMarkerReceived(BitmapDrawable drawable) {
					// Several stores may share one pin URL, so the drawable goes to every snippet
					// that has that URL.
					for (PinSnippet pinsnippet : mPinSnippets) {
						if (pinIcon.equals(pinsnippet.getPin())) {
							pinsnippet.setPin(drawable);
						}
					}
				}
				@Override
				protected void onComplete(){
					finished();
				}
			});
		} else finished();
	}
	/**
	 * Adds one marker per snippet, using the downloaded pin where one was set and the bundled
	 * pin_map icon otherwise, gathers every position into the bounds and records each marker in
	 * mPinHashes.
	 */
	public void finished(){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (PinSnippet snippet : mPinSnippets) {
			MarkerOptions makerOptions = new MarkerOptions();
			makerOptions.position(new LatLng(snippet.getLatitude(), snippet.getLongitude()));
			if (snippet.getPinBinary()!=null)
				makerOptions.icon(snippet.getPinBinary());
			else makerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_map));
			Marker marker = mGoogleMap.addMarker(makerOptions);
			builder.include(makerOptions.getPosition());
			mPinHashes.put(marker, snippet);
		}
		// LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
		// when there is at least one snippet.
		if (mPinSnippets.size()>0){
			// One pin makes the bounds a single point, which no padding fits into the map, so
			// that point is centred at the street zoom of __ShowLocation; several pins get 50px.
			int padding = 50;
			LatLngBounds bounds = builder.build();
			CameraUpdate cu = mPinSnippets.size() > 1 ? CameraUpdateFactory.newLatLngBounds(bounds, padding)
					: CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15f);
			mGoogleMap.animateCamera(cu);
		}
	}
	/**
	 * Counts finished downloads across the listener instances of one batch through the counter
	 * they share, with errors counted too. When the count reaches the item count, onComplete fires
	 * on that listener and the counter goes back to 0.
	 */
	private abstract static class RemoteCachingImageListener implements TaskListener<BitmapDrawable>{
		/**
		 * One-element array shared by all listeners of a batch, so each increment is seen by the
		 * others.
		 */
		private final int[] mLoaded;
		private final int mSize;
		public RemoteCachingImageListener(int itemCount, int[] loaded) {
			super();
			this.mSize = itemCount;
			this.mLoaded = loaded;
		}
		/**
		 * Final, so a subclass cannot skip the count; the drawable is handed over before counting,
		 * so the last pin is already stored when onComplete runs.
		 */
		@Override
		public final void onSuccess(BitmapDrawable drawable) {
			onMarkerReceived(drawable);
			countLoaded();
		}
		@Override
		public final void onError(int errorId) {
			countLoaded();
		}
		private void countLoaded(){
			// Example with three URLs where one fails: the count goes 1, 2, 3 in whatever order
			// the downloads end, and the third call fires onComplete whether it was a success or
			// the error.
			if(++mLoaded[0] == mSize){
				onComplete();
				mLoaded[0] = 0;
			}
		}
		protected abstract void onMarkerReceived(BitmapDrawable drawable);
		protected abstract void onComplete();
		
	}
	/**
	 * Reads the stores of the given catalogues and keeps those with a gps_location, which is split
	 * at the first comma into latitude and longitude; for example, "1.5,2.25" gives 1.5 and 2.25.
	 * A value with no comma makes substring throw.
	 */
	private final List<PinSnippet> makeList(RecordSet catalogs) {
		StoreModel storeModel = new StoreModel(this);
		RecordSet records = storeModel.getStoresForCatalogues(catalogs);
		List<PinSnippet> snippets = new ArrayList<PinSnippet>();
		for (Record record : records) {
			String gps_loc = record.get("gps_location");
			if (gps_loc==null||gps_loc.equals("")) continue;
			double latitude = Double.valueOf(gps_loc.substring(0, gps_loc.indexOf(",")));
			double langitude = Double.valueOf(gps_loc.substring(gps_loc.indexOf(",") + 1, gps_loc.length()));
			snippets.add(new PinSnippet(this, latitude, langitude,
					record.get("name"), record.get("address"), record.get("pin"), record.get("logo"),record.getInt("cms_company_id")));
		}
		return snippets;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 130dp at density
	 * 1.33 is 172.9, which becomes 173.4 and then 173.
	 */
	public static final int getPixelsFromDp(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);
		return pixels;
	}
	
	/**
	 * Loads all columns of the company whose id matches and opens its Details action; get(0) takes
	 * the first match, so the company must be present locally.
	 */
	private void showCompanyDetaiils(int companyID){
		CompanyModel cModel = new CompanyModel(this);
		Record crec = cModel.find(new String[]{"*"}, "`id` = " + companyID).get(0);
		triggerAction(CompaniesActivity.class, "Details", crec);
	}
	
	/**
	 * Single-store map: parses gps_location as makeList does but with no empty check, so the
	 * record must carry one, then adds a default marker and centres it at zoom 15.
	 */
	public void __ShowLocation(Record record){
		setContentView(R.layout.maps_index, Header.BACK, Header.NOTHING, record.get("name"));
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = fm.getMap();
		
		String gps_loc = record.get("gps_location");
		double latitude = Double.valueOf(gps_loc.substring(0, gps_loc.indexOf(",")));
		double langitude = Double.valueOf(gps_loc.substring(gps_loc.indexOf(",") + 1,gps_loc.length()));
		LatLng latLng = new LatLng(latitude, langitude);
		
		map.addMarker(new MarkerOptions().position(latLng));
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
	}
	
	/**
	 * Asks for a driving route from the location given by Global.getLocation to toPos as JSON, on
	 * a background task with the configured network timeout. It builds a 10px blue polyline from
	 * the reply and draws it in place of earlier routes, and every failure shows the same toast.
	 */
	private void drawDirection(final LatLng toPos, final GoogleMap googleMap) {
		final Double[] myLocation = Global.getLocation(this, 10.0, 10.0);
		new RemoteAsyncTask<PolylineOptions>() {
			@Override
			protected void onPreExecute() {
				mCurrentMarker.hideInfoWindow();
			}
			@Override
			protected PolylineOptions doInBackground() throws Exception {
				PolylineOptions polylineObject = new PolylineOptions();
				String urlString = "http://maps.googleapis.com/maps/api/directions/json"
						+ "?origin=" // from
						+ String.valueOf(myLocation[0])+ "," + String.valueOf(myLocation[1])
						+ "&destination="; // to
				urlString += toPos.latitude + "," + toPos.longitude + "&sensor=false&units=metric&mode=";
				urlString += "driving";
				JSONObject json = new JSONode().getJSONFromUrl(urlString);
				if (json != null) {
					try {
						/** Only the first leg of the first route is used */
						JSONArray jRoutes = json.getJSONArray("routes");
						// An empty routes or legs array throws JSONException, which is passed on,
						// so the error toast shows and the drawn route stays.
						JSONArray jLegs = jRoutes.getJSONObject(0).getJSONArray("legs");
						JSONObject jLeg = jLegs.getJSONObject(0);
						int distanceInMetres = jLeg.getJSONObject("distance").getInt("value");
						int durationInSeconds = jLeg.getJSONObject("duration").getInt("value");
						
						JSONArray jSteps = jLeg.getJSONArray("steps");
						/** Traversing all steps */
						List<LatLng> points = new ArrayList<LatLng>();
						// Each step adds its start point, its decoded polyline and its end point,
						// so consecutive steps join into one continuous line.
						for (int k = 0; k < jSteps.length(); k++) {
							JSONObject jStep = jSteps.getJSONObject(k);
							JSONObject startLocation = jStep.getJSONObject("start_location");
							double start_lat = startLocation.getDouble("lat");
							double start_lng = startLocation.getDouble("lng");
							JSONObject endLocation = jStep.getJSONObject("end_location");
							double end_lat = endLocation.getDouble("lat");
							double end_lng = endLocation.getDouble("lng");
							String encodedPolyline = jStep.getJSONObject("polyline").getString("points");
							points.add(new LatLng(start_lat, start_lng));
							points.addAll(decodePoints(encodedPolyline));
							points.add(new LatLng(end_lat, end_lng));
						}
						polylineObject.addAll(points);
						polylineObject.width(10);
						polylineObject.color(getResources().getColor(R.color.blue));
						return polylineObject;
					} catch (JSONException e) {
						e.printStackTrace();
						throw e;
					}
				} else Log.d("MapsActivity", "No JSON!");
				// No JSON is an error too, shown as such.
				throw new JSONException("No JSON!");
			}
			@Override
			protected void onSuccess(PolylineOptions options) {
				removeAllRoutes();
				Polyline route = googleMap.addPolyline(options);
				mPolylinesList.add(route);
			}
			@Override
			protected void onError_NetworkTimeout() {showToast(R.string.drawing_route_error);}
			@Override
			protected void onError_NoNetwork() {showToast(R.string.drawing_route_error);}
			@Override
			protected void onError_Other(Exception e) {showToast(R.string.drawing_route_error);}
			@Override
			protected void onCancelled() {}
		}.execute(this, Config.getInt(R.string._network_timeout, this));
	}

	/**
	 * Decodes an encoded polyline string into a list of points
	 */
	public final List<LatLng> decodePoints(String encoded) {
		// Decodes the standard encoded polyline format: each value is read 5 bits per character,
		// lowest bits first, and each latitude and longitude read is a delta added to a running
		// total, so every point builds on the one before.
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		try {
			while (index < len) {
				int b, shift = 0, result = 0;
				boolean more = true;
				while (more) {
					more = false;
					// Characters are offset by 63; a chunk of 0x20 or more has its continuation
					// bit set, so another character follows; for example, a chunk of 0x21 adds
					// payload 1 and continues.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
					if (b >= 0x20)
						more = true;
				}
				// The low bit is the sign: result 4 decodes to 2, and result 3 decodes to ~1,
				// which is -2.
				int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lat += dlat;
				shift = 0;
				result = 0;
				more = true;
				while (more) {
					more = false;
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
					if (b >= 0x20)
						more = true;
				}
				int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lng += dlng;
				// Totals are in units of 1e-5 degrees; for example, a total of 4534000 becomes
				// 45.34.
				LatLng p = new LatLng(lat / 1E5, lng / 1E5);
				poly.add(p);
			}
		} catch (Exception e) {
			// A string that ends inside a value makes charAt throw, and the points decoded before
			// that are returned.
			e.printStackTrace();
		}
		return poly;
	}
	
	private void removeAllRoutes(){
		// Takes every route drawn so far off the map.
		for (Polyline polyline : mPolylinesList) polyline.remove();
	}
}
