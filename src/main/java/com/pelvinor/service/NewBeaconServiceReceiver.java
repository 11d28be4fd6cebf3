/*
 * Turns the service's beacon broadcast back into objects. It reads the JSON string array from the
 * "test" bundle, parses each entry into a CyPhyBeacon with Gson, and hands the whole array to the
 * listener. Any exception during parsing is swallowed and drops the whole batch.
 */
package com.pelvinor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

public class NewBeaconServiceReceiver extends BroadcastReceiver {

	private BeaconListener listener = null;

	/**
	 * With this constructor the listener stays null, so broadcasts are parsed but delivered to no
	 * one.
	 */
	public NewBeaconServiceReceiver() {
		super();
		listener = null;
	}
	
	public NewBeaconServiceReceiver(BeaconListener listener) {
		super();
		this.listener = listener;
	}
	
	public interface BeaconListener {
	    public void onBeaconsReceived(CyPhyBeacon[] beacons);
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try{
			if(intent.getAction().equals("com.pelvinor.service.CyPhyBeacon.RECEIVED")) {
				if(context != null && intent != null && intent.getExtras() != null && intent.getExtras() != null) {
						Bundle bundle = intent.getExtras().getBundle("test");
						if(bundle != null) {
							String[] sJson = bundle.getStringArray("com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT");
							if(sJson != null && sJson.length > 0) {
								CyPhyBeacon[] cyPhyBeacons = new CyPhyBeacon[sJson.length];
								int i = 0;
								for(i = 0; i < sJson.length; i++)
									cyPhyBeacons[i] = new Gson().fromJson(sJson[i], CyPhyBeacon.class);
								
								if(listener != null)
									listener.onBeaconsReceived(cyPhyBeacons);
							}
						}
						
				}
		}
	}catch(Exception e) {}
		
	}

}
