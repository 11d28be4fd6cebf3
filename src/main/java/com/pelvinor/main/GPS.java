/*
 * Shows one or more places on a Google map, using intent extras. These are either lat and lng, or
 * a data string of "|"-separated entries, each a "lat:lng" pair or a place name. Without data, the
 * camera centres on lat/lng and a background thread reverse-geocodes that point to title its
 * marker. With data, GeocodeTask resolves every entry in the background and then places the
 * markers and moves the camera on the UI thread. When the platform Geocoder throws IOException,
 * SocialApi lookups are used instead, and tapping a marker's info window opens that spot in an
 * external map app.
 */
package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.pelvinor.R;
import com.pelvinor.base.BaseFragmentActivity;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class GPS extends BaseFragmentActivity {

	private final String tag = "GPS";

	/**
	 * These are overwritten in onCreate with the intent extras, so each may be null afterwards.
	 */
	private String address = "", data = "", lat = "", lng = "";

	private GoogleMap map;
	/**
	 * Maps a marker title (an address or the entry text) to its position. GeocodeTask fills it in
	 * the background and showMarkers reads it; entries that share a title collapse into one.
	 */
	private HashMap<String, LatLng> markerLocations;

	/**
	 * Taken from the "type" extra, default 0; the value 1 selects wideZoom when exactly one data
	 * marker is shown.
	 */
	private short markerType;

	/**
	 * closeZoom is used for a single point and wideZoom for a type-1 single marker.
	 */
	private final float closeZoom = 18, wideZoom = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.gps);

		try {
			int status = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
			// A status of 0 means Play services is available; any other status builds the Play
			// services error dialog with request code 1.
			if (status != 0) {
				int requestCode = 1;
				com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = getIntent();
		data = intent.getStringExtra("data");
		lat = intent.getStringExtra("lat");
		lng = intent.getStringExtra("lng");

		// A lone pair in data, for example "52.1:4.3", fills lat and lng when neither extra was
		// given. data itself stays set, so setUpMap still takes the GeocodeTask path.
		if (data != null && data.contains(":") && data.split(":").length == 2 && lat == null && lng == null) {
			lat = data.split(":")[0];
			lng = data.split(":")[1];
		}

		markerType = intent.getShortExtra("type", (short) 0);

		setUpMap();
	}

	private void setUpMap() {
		// Everything below needs the map; if getMap returns null, no map setup is done.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mView)).getMap();

		if (map != null) {

			map.getUiSettings().setZoomControlsEnabled(true);

			// Type 1 is the normal road map.
			map.setMapType(1);

			map.setMyLocationEnabled(false);

			if (data == null || data.isEmpty()) {
				if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
					// Spaces are stripped before parsing, so " 52.1" parses as 52.1.
					final LatLng position = new LatLng(Double.parseDouble(lat.replace(" ", "")),
							Double.parseDouble(lng.replace(" ", "")));

					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, closeZoom));

					// Geocoding, off the UI thread like GeocodeTask: the geocoder may go to the network
					new Thread() {
						public void run() {
							try {
								Geocoder geocoder = new Geocoder(GPS.this, UiHelper.getLocale());
								List<Address> addresses;

								// At most one address is requested.
								addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);

								if (addresses.size() > 0) {
									// The title joins the first two address lines with ", ".
									address = addresses.get(0).getAddressLine(0);

									address += ", " + addresses.get(0).getAddressLine(1);

									final MarkerOptions markerOptions = new MarkerOptions().position(position).title(address);
									// Map changes must run on the UI thread, so the marker is
									// posted there from the geocoding thread.
									runOnUiThread(new Runnable() {
										public void run() {
											com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOptions);
											marker.showInfoWindow();
										}
									});
								}
							} catch (IOException e) {
								// If the platform geocoder throws IOException,
								// SocialApi.reverseGeocode supplies the title on another thread.
								// An empty address list adds no marker at all.
								final LatLng pos = position;
								Thread t = new Thread() {
									public void run() {
										address = SocialApi.reverseGeocode(pos);
										runOnUiThread(new Runnable() {
											public void run() {
												map.addMarker(new MarkerOptions().position(pos).title(address)).showInfoWindow();
											}
										});
									}
								};
								t.start();
							}
						}
					}.start();
				}
			} else {
				// With data present, all geocoding and marker placement go through GeocodeTask;
				// its argument 0 is not read.
				AsyncTask<Integer, Integer, String> compassTask = new GeocodeTask();
				compassTask.execute(0);
			}

			// hand the marker's position and title to an external map app
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
					double latitude = marker.getPosition().latitude;
					double longitude = marker.getPosition().longitude;

					// For example, a marker at 52.1,4.3 titled Home gives
					// geo:52.1,4.3?z=12&q=52.1%2C4.3(Home), where q carries the point and its
					// label.
					Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?z=12&q="
							+ Uri.encode(latitude + "," + longitude + "(" + marker.getTitle() + ")"));
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

					startActivity(intent);

				}
			});
		}
	}

	class GeocodeTask extends AsyncTask<Integer, Integer, String> {

		protected String doInBackground(Integer... bId) {

			String result = "";
			Geocoder geocoder = new Geocoder(GPS.this, UiHelper.getLocale());

			// A new map is made on each run, so markers from an earlier run are not added again.
			markerLocations = new HashMap<String, LatLng>();

			// Geocoding
			for (String location : data.split("\\|")) {
				// Two parts means a coordinate pair, or a name that contains one colon. Entries
				// with two or more colons match neither branch and are skipped.
				if (location.split(":").length == 2) {
					try {
						// For example, "52.1 : 4.3" becomes (52.1, 4.3) once spaces are removed. A
						// non-numeric part throws, and the whole entry then goes to the place-name
						// lookup below.
						LatLng position = new LatLng(Double.parseDouble(location.split(":")[0]
								.replace(" ", "")), Double.parseDouble(location.split(":")[1].replace(
								" ", "")));

						try {

							List<Address> addresses;
							addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);

							if (addresses.size() > 0) {

								address = addresses.get(0).getAddressLine(0);

								address += ", " + addresses.get(0).getAddressLine(1);
								// Because the map is keyed by address, two pairs that resolve to
								// the same address keep only the later position.
								markerLocations.put(address, position);
							}
						} catch (IOException e) {
							e.printStackTrace();

							// On IOException the title comes from SocialApi.reverseGeocode instead
							// of the platform geocoder.
							markerLocations.put(SocialApi.reverseGeocode(position), position);
						}

					} catch (Exception exception) {
						// not a coordinate pair, so look it up as a place name
						try {

							// The entry text itself becomes the marker title, and a name with no
							// match adds nothing.
							List<Address> addresses = geocoder.getFromLocationName(location, 1);

							if (addresses.size() > 0) {
								double latitude = addresses.get(0).getLatitude();
								double longitude = addresses.get(0).getLongitude();
								LatLng position = new LatLng(latitude, longitude);

								markerLocations.put(location, position);
							}

						} catch (IOException e) {
							e.printStackTrace();

							LatLng position = SocialApi.geocodeAddress(location);
							markerLocations.put(location, position);
						}
					}
				} else if (location.split(":").length == 1) {
					try {

						List<Address> addresses = geocoder.getFromLocationName(location, 1);

						if (addresses.size() > 0) {
							double latitude = addresses.get(0).getLatitude();
							double longitude = addresses.get(0).getLongitude();
							LatLng position = new LatLng(latitude, longitude);

							markerLocations.put(location, position);
						}

					} catch (IOException e) {
						e.printStackTrace();

						// On IOException the position comes from SocialApi.geocodeAddress for the
						// same text.
						LatLng position = SocialApi.geocodeAddress(location);
						markerLocations.put(location, position);
					}
				}
			}

			return result;
		}

		protected void onPostExecute(String result) {

			// Runs on the UI thread after doInBackground, so the markers can be added here.
			showMarkers(result);
		}

		protected void showMarkers(String result) {

			if (result.equals("exception")) {
				UiHelper.showDialogWithResId(getResources(), new AlertDialog.Builder(GPS.this).create(),
						R.string.service_not_ava);
			}

			// Nothing is drawn when no entry resolved.
			if (!markerLocations.isEmpty()) {
				// A single marker gets the camera centred on it, at wideZoom for type 1 and
				// closeZoom otherwise, with its info window opened.
				if (markerLocations.size() == 1) {
					com.google.android.gms.maps.model.Marker marker = null;

					for (java.util.Map.Entry<String, LatLng> entry : markerLocations.entrySet()) {
						MarkerOptions markerOptions = new MarkerOptions().position(entry.getValue()).title(
								entry.getKey());

						marker = map.addMarker(markerOptions);

						if (markerType == 1) {
							map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(entry.getValue(), wideZoom));
						} else {
							map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(entry.getValue(), closeZoom));
						}

						marker.showInfoWindow();
					}
				} else {
					// fit all markers, padded by a sixth of the screen width
					LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
					for (java.util.Map.Entry<String, LatLng> entry : markerLocations.entrySet()) {

						MarkerOptions markerOptions = new MarkerOptions().position(entry.getValue()).title(
								entry.getKey());

						map.addMarker(markerOptions);
						latLngBounds.include(entry.getValue());
					}

					// The non-empty check above guarantees at least one included point when the
					// bounds are built.
					LatLngBounds bounds = latLngBounds.build();
					// The padding is in pixels; for example, a screenWidth of 1080 gives 180
					// pixels around the bounds.
					com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds,
							UiHelper.screenWidth / 6);
					map.moveCamera(cu);
				}
			}
		}

	}

}
