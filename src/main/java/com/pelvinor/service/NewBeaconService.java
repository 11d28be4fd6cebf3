/*
 * Scans for Bluetooth LE beacons in the background, keeps a list of recently heard ones, and turns
 * the strongest into a user notification. scanCallback updates the shared beacons list and resets
 * that beacon's miss count. beaconReporter re-posts itself every reportIntervalMs, broadcasts
 * every beacon as JSON, and, when no detection is running and the service is not paused, starts a
 * DetectionTask. expiryChecker drops beacons that stop reporting. The beacons list and missCounts
 * are only touched while holding the beacons lock.
 */
package com.pelvinor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvinor.utility.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class NewBeaconService extends Service {
	
	/**
	 * Set by DetectionTask.onPreExecute and cleared only by detectionResetter, so no new detection
	 * starts while one is in flight or cooling down.
	 */
	private boolean inDetection = false;
	private Runnable detectionResetter = new Runnable() {
		public void run() {
			inDetection = false;
		}
	};
	
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Both are milliseconds: the report and expiry runnables each re-post themselves this far
	 * apart.
	 */
	private int reportIntervalMs = 1000;
	private int expiryIntervalMs = 1000;
	
	ArrayList<Messenger> clients = new ArrayList<Messenger>();
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_COUNTER = 3;
	public static final int MSG_PAUSE_ACTIVITY = 4;
	public static final int MSG_RESUME_ACTIVITY = 5;
	private int mode;
	public boolean paused = false;
	private boolean scanning = false;
	
	List<CyPhyBeacon> beacons = new ArrayList<CyPhyBeacon>();
	final Messenger messenger = new Messenger(new ServiceHandler());
	/**
	 * Maps a beacon key to the number of expiry ticks since that beacon was last heard.
	 * scanCallback resets it to 0 and expiryChecker counts it up.
	 */
	private HashMap<String, Integer> missCounts = new HashMap<String, Integer>();
	/**
	 * Bound to the looper of the thread that creates the service. Runnables posted from
	 * DetectionTask's background thread therefore also run on that thread.
	 */
	private Handler handler = new Handler();
	
	private boolean bluetoothOn = false;
	private boolean networkOn = false;
	
	/**
	 * Keys already notified. It has its own lock because the background task adds to it while
	 * handler callbacks remove from it.
	 */
	List<String> notifiedIds = new ArrayList<String>();
	int count = 0;
	
	public NewBeaconService() {
		reportIntervalMs = 1000;
	}
	
	/**
	 * Starting the scan also posts beaconReporter, and expiryChecker is posted next, so both loops
	 * begin at creation.
	 */
	@Override
	public void onCreate(){
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, intentFilter);
		
		setScanning(true);
		handler.post(expiryChecker);
	}
	
	private boolean isNetworkConnected() {
	  ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

	  NetworkInfo ni = cm.getActiveNetworkInfo();
	  if (ni == null) {
	   // There are no active networks.
	   return false;
	  } else
	   return ni.isConnectedOrConnecting();
	}
	
	@Override
	public void onDestroy() { 
		setScanning(false);
		handler.removeCallbacks(beaconReporter);
		handler.removeCallbacks(expiryChecker);
		unregisterReceiver(stateReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, which does nothing here, when a client
		// binds again after all clients had unbound.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent){
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
	   // START_STICKY makes the system recreate the service after it is killed, which runs
	   // onCreate again and restarts scanning.
	   return START_STICKY;
	}

	class ServiceHandler extends Handler {
		@Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MSG_REGISTER_CLIENT:
	                clients.add(msg.replyTo);
	                break;
	            case MSG_UNREGISTER_CLIENT:
	                clients.remove(msg.replyTo);
	                break;
	            case MSG_SET_COUNTER:
	                mode = msg.arg1;
	                // Walks the list backwards, so removing a client whose send threw does not
	                // shift an unvisited entry into the current index.
	                for (int i = clients.size() - 1; i >= 0; i--) {
	                    try {
	                        clients.get(i).send(Message.obtain(null, MSG_SET_COUNTER, mode, 0));
	                    } catch (RemoteException e) {
	                        clients.remove(i);
	                    }
	                }
	                break;
	            case MSG_PAUSE_ACTIVITY:
	            	paused = true;
	            	break;
	            case MSG_RESUME_ACTIVITY:
	            	paused = false;
	            	break;
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}
	
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] packet) {
			CyPhyBeacon beacon;
			// Packets that are not accepted beacons make the constructor throw. The empty catch
			// drops them, along with any failure while sorting.
			try {
				beacon = new CyPhyBeacon(packet, device, rssi);
				synchronized(beacons) {
				// contains and indexOf use CyPhyBeacon.equals, which compares only the key. A
				// repeat sighting therefore replaces the old entry and its rssi instead of adding
				// a duplicate.
				if(beacons.contains(beacon)) {
					beacons.set(beacons.indexOf(beacon), beacon);
				} else 
					beacons.add(beacon);
				
				missCounts.put(beacon.getKey(), 0);
				Collections.sort(beacons, new Comparator() {
					public int compare(Object o1,Object o2) {
							return compareBeacons((CyPhyBeacon) o1,(CyPhyBeacon) o2);
					}
					public int compareBeacons(CyPhyBeacon beacon1, CyPhyBeacon beacon2) {
						if(beacon1.getDistance() < beacon2.getDistance()) {
							return -1;
						}
						return 0;
					}
                });
				}
			} catch(Exception e) {}			
		}
	};
	
	private Runnable beaconReporter = new Runnable() {
		public void run() {
			// Broadcast beacons
			synchronized(beacons) {
			if(beacons != null && beacons.size() > 0) {
				
				CyPhyBeacon[] beaconArray = beacons.toArray(new CyPhyBeacon[beacons.size()]);
				Bundle bundle = new Bundle();
				
				int size = 0;
				String[] sbb = new String[beaconArray.length];
				for(size = 0; size < sbb.length; size++) {
					sbb[size] = beaconArray[size].toString();
				}
				// This bundle key, the "test" extra and the action string must match what
				// NewBeaconServiceReceiver reads.
				bundle.putStringArray("com.pelvinor.service.CyPhyBeacon.ADVERTISEMENT", sbb);
				
				Intent intent = new Intent("com.pelvinor.service.CyPhyBeacon.RECEIVED").putExtra("test", bundle);
				sendBroadcast(intent); 
				
				// Perform detection and notification
				if(!inDetection && !paused && beacons != null && beacons.size() > 0) {
							// Sorts by signal strength so index 0 is the strongest. For example,
							// rssi -60 comes before -75, since -60 > -75 returns -1; an rssi of 0
							// is also placed first.
							Collections.sort(beacons, new Comparator() {
								public int compare(Object o1,Object o2) {
										return compareBeacons((CyPhyBeacon) o1,(CyPhyBeacon) o2);
								}
								public int compareBeacons(CyPhyBeacon beacon1, CyPhyBeacon beacon2) {
									int result = 0;
									if(beacon1 != null && beacon2 != null) {
										if(beacon1.rssi > beacon2.rssi || beacon1.rssi == 0)
											result = -1;
										else if(beacon1.rssi < beacon2.rssi)
											result = 1;
									}
									return result;
								}
							});
							// onPreExecute runs here, before execute returns, and sets
							// inDetection, so the next tick does not start a second task.
							new DetectionTask().execute();
				}
			}
			}

			// Removing any queued copy first keeps a single reporting loop, even when setScanning
			// or stateReceiver has already posted this runnable.
			handler.removeCallbacks(this);
			handler.postDelayed(beaconReporter, reportIntervalMs);
		}
	};
				
	private class DetectionTask extends AsyncTask<String, Void, Boolean> {
		@Override
		public void onPreExecute() {
			inDetection = true;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return detectBeacon(params);	
		}
		
		/**
		 * Reads the first beacon under the lock, then works outside it. The key comes from
		 * MediaUtils.buildFileName rather than getKey. Returns true only when a notification was
		 * attempted for a key not yet in notifiedIds.
		 */
		protected Boolean detectBeacon(String... params) {
			Boolean status = false;
			CyPhyBeacon first = null;
			synchronized(beacons) {
				if(beacons.size() > 0)
					first = beacons.get(0);
			}
			
			try {
				if(first != null) {					
					final String key = MediaUtils.buildFileName(first.uuid, String.valueOf(first.major), String.valueOf(first.minor));						
					boolean notified;
					synchronized(notifiedIds) {
						notified = notifiedIds.contains(key);
					}
					// The same key is not notified again until the delayed removal runs 120000 ms
					// (2 min) later. No lock is held over BeaconNotifier's request.
					if(!notified) {					
							new BeaconNotifier(NewBeaconService.this, key, first.getDistance()).show();
							synchronized(notifiedIds) {
								notifiedIds.add(key);
							}
							handler.postDelayed(new Runnable() { 
								@Override 
								public void run() {
									synchronized(notifiedIds) {
										notifiedIds.remove(key);
									}
								}
							}, 120000);
							status = true;
					}
				}
			} catch(Exception e) {}

			return status;
		}
		
		/**
		 * After a notification, detection stays blocked for 30000 ms (a 30 s cooldown). Otherwise
		 * it is cleared at once, so the next report tick can try again.
		 */
		public void onDetectionResult(Boolean result) {
			if(result)
				handler.postDelayed(detectionResetter, 30000);
			else
				handler.post(detectionResetter);
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			onDetectionResult(result);
		}
	}

	private Runnable expiryChecker = new Runnable() {
		public void run() {
			List<String> toRemove = new ArrayList<String>();
			synchronized(beacons) {
				
			if(missCounts != null && missCounts.size() > 0 && missCounts.keySet() != null) {
				// Iterating over a copy of the keys lets the loop remove entries from missCounts
				// without a ConcurrentModificationException.
				toRemove = new ArrayList<String>(missCounts.keySet());
					
				for(String key : toRemove) {
					int missCount = missCounts.get(key);
					// With expiryIntervalMs at 1000, a beacon that goes silent counts from 0 up to
					// 60 over about 60 s. It is removed on the next tick, about 61 s after it was
					// last heard.
					if(missCount < 60) {
						missCounts.put(key, ++missCount);
					} else {
						missCounts.remove(key);
						for(int i = 0; i < beacons.size(); i++) {
							if(beacons.get(i).getKey().equals(key)) {
								beacons.remove(i);
								break;
							}
						}
					}
				}
			}
			}
			handler.removeCallbacks(this);
			handler.postDelayed(expiryChecker, expiryIntervalMs);
		}
	};
	
	/**
	 * Without an adapter only the reporting loop is cancelled, and the scanning flag is left
	 * unchanged.
	 */
	private void setScanning(boolean scanning) {
		if(bluetoothAdapter == null) {
			handler.removeCallbacks(beaconReporter);
		} else {
			this.scanning = scanning;
			if(scanning) {
				bluetoothAdapter.startLeScan(scanCallback);
				handler.removeCallbacks(beaconReporter);
				handler.post(beaconReporter);
			} else {
				bluetoothAdapter.stopLeScan(scanCallback);
				handler.removeCallbacks(beaconReporter);
			}
		}
	}
	
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();
			    // Both on states start scanning, both off states stop it, and bluetoothOn follows
			    // the same split.
			    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
			            case BluetoothAdapter.STATE_OFF:
			            	bluetoothOn = false;
			            	setScanning(false);
			                break;
			                
			            case BluetoothAdapter.STATE_TURNING_OFF:
			            	bluetoothOn =false;
			            	setScanning(false);
			                break;

			            case BluetoothAdapter.STATE_ON:
			            	bluetoothOn = true;
			            	setScanning(true);
			                break;

			            case BluetoothAdapter.STATE_TURNING_ON:
			            	bluetoothOn =true;
			            	setScanning(true);
			                break;
			        }
			    } else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			    	networkOn = isNetworkConnected();
			    }
			    // The reporter is re-posted only while bluetoothOn is true. bluetoothOn starts
			    // false, so until the first state broadcast the loop started in onCreate is the
			    // one that keeps running.
			    handler.removeCallbacks(beaconReporter);
				if(bluetoothOn)
					handler.post(beaconReporter);
			}
	};
}
