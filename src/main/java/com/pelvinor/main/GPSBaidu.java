/*
 * Displays a Baidu map with one marker at fixed coordinates, drawn with the close_button drawable.
 * The data, lat, lng and type extras are read into fields, but the marker's position does not come
 * from them.
 */
package com.pelvinor.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.pelvinor.R;
import com.pelvinor.base.BaseActivity;

public class GPSBaidu extends BaseActivity {

	private final String tag = "GPSBaidu";

	private String label = "", data = "", lat = "", lng = "";

	private MapView mapView = null;

	private BaiduMap baiduMap = null;

	private short markerType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.gps_baidu);

		Intent intent = getIntent();
		data = intent.getStringExtra("data");
		lat = intent.getStringExtra("lat");
		lng = intent.getStringExtra("lng");

		// The type extra defaults to 0 when absent.
		markerType = intent.getShortExtra("type", (short) 0);

		mapView = (MapView) findViewById(R.id.bd_mv);
		baiduMap = mapView.getMap();

		// Only the later setMapType call stays in effect, so the map ends in type 3.
		baiduMap.setMapType(1);
		baiduMap.setMapType(3);

		// fixed sample marker
		LatLng llA = new LatLng(39.963175, 116.400244);
		// The marker's icon is built from a drawable resource of this app.
		BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.close_button);
		MarkerOptions ooA = new MarkerOptions().position(llA).icon(bdA);
		baiduMap.addOverlay(ooA);

	}
}
