package com.pelvinor.main;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.model.EventGPSItem;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.SocialApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Map screen that centres on the last known location and adds up to maxResults nearby events as
 * markers. The tab bar is hidden while it is resumed.
 */
public class EventGPS extends SupportMapFragment {
	private static int maxResults = 10;

	private String TAG = EventGPS.class.getSimpleName();
	private double latitude;
	private double longitude;
	private ArrayList<EventGPSItem> eventItems;
	private String subtitle = "";
	private ArrayList<LatLng> latLngs;
	private double lat;
	private double lng;
	private Location location;
	private LocationManager locationManager;
	private final float zoomLevel = 13;
	private int networkType;
	private GoogleMap map;
	private String group;
	private boolean paused = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Arguments must be set, or this throws.
		this.group = bundle.getString("group");

		// A failure here is only logged, so the map fragment is still created.
		try {
			int result = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(com.pelvinor.base.Application.getAppContext());
			if (result != 0) {
				com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(result, getActivity(), 1).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onCreateView(inflater, parent, savedInstanceState);
	}

	// Obtains the map
	private void setupMap() {
		map = getMap();

		if (map != null) {
			map.getUiSettings().setZoomControlsEnabled(true);
			map.setMapType(1);
			map.setMyLocationEnabled(true);

			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {

					double latitude = marker.getPosition().latitude;
					double longitude = marker.getPosition().longitude;
					// The query part is encoded. For example, lat 1.5 and lng 2.5 give
					// "geo:1.5,2.5?z=12&q=" followed by the encoded "1.5,2.5(...)".
					Uri gmmIntentUri = Uri.parse("geo:" + latitude + ","
							+ longitude + "?z=12&q=" + Uri.encode(latitude + ","
							+ longitude + "(" + marker.getTitle() + ")"));
					Intent mapIntent = new Intent(Intent.ACTION_VIEW,
							gmmIntentUri);
					getActivity().startActivity(mapIntent);

				}
			});
		} else {
			Logger.logInfo(TAG, "mView == null");
		}
	}

	private void loadNearbyEvents() {
		if (map != null) {
			networkType = SocialApi.getNetworkType();

			if (networkType == 2) {
				final android.app.Activity activity = getActivity();
				new Thread() {
					public void run() {
						locationManager = (LocationManager) activity
								.getSystemService(Context.LOCATION_SERVICE);
						// Only cached fixes are used: GPS first, then the network provider. No new
						// fix is requested.
						location = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);

						if (location == null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (location != null) {
							}
						}

						ArrayList<EventGPSItem> fetched = null;
						if (location != null) {

							latitude = location.getLatitude();
							longitude = location.getLongitude();

							activity.runOnUiThread(new Runnable() {
								public void run() {

									map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
											.newLatLngZoom(new LatLng(latitude, longitude),
													zoomLevel));

								}
							});

							fetched = new ArrayList<EventGPSItem>();
							// Events are fetched around the same coordinates the camera moved to.
							fetched = SocialApi.fetchNearbyEvents(fetched,
									location.getLatitude() + "",
									location.getLongitude() + "", maxResults);
							eventItems = fetched;
						} else {

							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											activity,
											activity.getResources().getString(
													R.string.gps_warn),
											Toast.LENGTH_LONG).show();
								}
							});

							return;
						}

						// Only reached with a location; null here means the server gave no
						// result for this request.
						final ArrayList<EventGPSItem> eventItems = fetched;
						if (eventItems != null) {
							final ArrayList<LatLng> latLngs = new ArrayList<LatLng>();

							for (EventGPSItem eventItem : eventItems) {
								String eventGps = eventItem.getEventGps();
								// Each event position is expected as "lat,lng", such as
								// "22.3,114.2".
								String[] gpsCoord = eventGps.split(",");

								lat = Double.parseDouble(gpsCoord[0]);
								lng = Double.parseDouble(gpsCoord[1]);

								latLngs.add(new LatLng(lat, lng));
							}

							// After onDestroy no markers or toasts are posted.
							if (!paused) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										// latLngs was built from eventItems in the same order, so
										// the indexes match.
										map.clear();
										for (int i = 0; i < latLngs.size(); i++) {
											map.addMarker(new MarkerOptions()
													.position(latLngs.get(i))
													.title(eventItems.get(i)
															.getEvent()));
										}
									}
								});
							}
						} else {
							if (!paused) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												activity,
												activity.getResources().getString(
														R.string.no_server),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}.start();

			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.no_network),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onDestroy() {
		((Main) getActivity().getParent()).getTabWidget().setVisibility(
				View.VISIBLE);
		paused = true;
		super.onDestroy();
	}

	/**
	 * Map setup and the event fetch run again on every resume.
	 */
	@Override
	public void onResume() {
		
		((Main) getActivity().getParent()).getTabWidget().setVisibility(
				View.GONE);
		paused = false;

		setupMap();
		loadNearbyEvents();

		super.onResume();
	}
}
