/*
 * Runs the app-wide beacon pipeline: sightings from AltBeacon ranging and from the bound
 * NewBeaconService broadcast land in detectedBeacons, keyed by upper-cased beacon id. Four
 * main-thread loops posted from onCreate work on that shared state: ageBeaconsTask drops beacons
 * that stop being seen, PlaylistSyncTask downloads per-beacon playlist files and records each id's
 * outcome in playlistStatus, and pushCheckTask reads those files to decide which beacons are in
 * range and when to queue a NewPushJob. Finished jobs come back through jobDone, which shows the
 * result as a full-screen dialog over currentActivity. A Bluetooth state receiver stops all loops
 * and clears the maps when the adapter turns off, and restarts them when it turns on.
 */
package com.pelvinor.base;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.multidex.MultiDex;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.pelvinor.DragActivity;
import com.pelvinor.R;
import com.pelvinor.StartingPage;
import com.pelvinor.db.BreakTimeObject;
import com.pelvinor.db.BreakTimeObjectTableHandler;
import com.pelvinor.db.CyPhyBeacon;
import com.pelvinor.db.CyPhyBeaconTableHandler;
import com.pelvinor.db.DatabaseHandler;
import com.pelvinor.main.Main;
import com.pelvinor.model.DeviceDetailsObject2;
import com.pelvinor.model.NewBeaconData;
import com.pelvinor.model.NewPushJob;
import com.pelvinor.model.NewPushJobCallback;
import com.pelvinor.model.TestBeacon;
import com.pelvinor.service.NewBeaconService;
import com.pelvinor.service.NewBeaconServiceReceiver;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.DeviceInfo;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.UiHelper;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Acts as its own callback target for the job queue, the service's beacon broadcast receiver and
 * the AltBeacon consumer, range and region interfaces. The static instance set in onCreate is what
 * BeaconManager, RegionBootstrap and the range notifier are all given.
 */
public class Application extends android.app.Application implements NewPushJobCallback, NewBeaconServiceReceiver.BeaconListener, BeaconConsumer, RangeNotifier, BootstrapNotifier
{
	/**
	 * Set only through setCurrentActivity. While it is null, beacon sightings are ignored and
	 * jobDone shows nothing.
	 */
	public static Activity currentActivity = null;
	/**
	 * Guards against stacking ad dialogs. It is set when a dialog starts building, cleared by the
	 * dialog's dismiss listener, and also cleared by the heartbeat once no activity is current.
	 */
	public static boolean adShowing = false;
	private static Context appContext;
	private static DeviceInfo deviceInfo;
	/**
	 * Built when the class loads, on the thread that loads it. Every periodic task in this class
	 * is posted here, so those tasks run one after another and never overlap each other.
	 */
	private static Handler mainHandler = new Handler();
	private static Application instance = null;
	public static boolean launched = false;
	public static int defaultDelayMs = 1000;
	public static boolean enabled = true;
	
	public org.altbeacon.bluetooth.BluetoothCrashResolver crashResolver = null;
	private NewBeaconServiceReceiver beaconReceiver = null;
	private JobManager pushJobManager = null;

	Messenger serviceMessenger = null;
	boolean serviceBound;

	private Dialog adDialog = null;
	
	/**
	 * Latest sighting per beacon, keyed by upper-cased id. Written by both ranging paths, pruned
	 * by ageBeaconsTask, and cleared when Bluetooth turns off.
	 */
	private ConcurrentHashMap<String, TestBeacon> detectedBeacons = new ConcurrentHashMap<String, TestBeacon>();
	/**
	 * Per-beacon sync result. -1 means the sync gave up on that id, any other value is what
	 * SocialApi.readPlaylistMode returned. Any id present here is skipped by later sync rounds
	 * until the map is cleared.
	 */
	private ConcurrentHashMap<String, Integer> playlistStatus = new ConcurrentHashMap<String, Integer>();
	/**
	 * Number of 5-second aging ticks since each beacon was last seen. It is reset to 0 on every
	 * sighting.
	 */
	private ConcurrentHashMap<String, Integer> missedScanCounts = new ConcurrentHashMap<String, Integer>();
    private DragActivity dragActivity;
	/**
	 * Posted 5 s after each activity change. While an activity is still current it keeps
	 * rescheduling itself. Once none is current it sends MSG_RESUME_ACTIVITY to the service and
	 * stops, which pairs with the MSG_PAUSE_ACTIVITY sent by setCurrentActivity.
	 */
	private Runnable serviceHeartbeat = new Runnable()
	{

		@Override
		public void run() 
		{
			// Reaching this point means the app has had no current activity for at least one
			// 5-second period, so any ad flag left set is stale.
			if(currentActivity == null)
			{
				adShowing = false;
				
				try
				{
					if (serviceMessenger != null) 
					{
						try 
						{
							Message msg = Message.obtain(null, NewBeaconService.MSG_RESUME_ACTIVITY);
							msg.replyTo = replyMessenger;
							serviceMessenger.send(msg);
						} 
						catch (RemoteException e) 
						{

						}
					}
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				//check again later while an activity is current
				mainHandler.removeCallbacks(serviceHeartbeat);
				// removeCallbacks first, so a heartbeat already queued by setCurrentActivity is
				// not followed by a second copy.
				mainHandler.postDelayed(serviceHeartbeat, 5000);
			}
		}
	};
	
	/**
	 * Called with each activity that comes to the front, and with null when it goes away. Every
	 * call tells the service to pause and restarts the 5-second heartbeat. If the app then stays
	 * without an activity, the service gets a resume message about 5 s later.
	 */
	public void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
		//reset service heartbeat
		mainHandler.removeCallbacks(serviceHeartbeat);
		
		if (serviceMessenger != null) 
		{
			try 
			{
				// This only goes out once onServiceConnected has created serviceMessenger. Calls
				// made before that point send nothing.
				Message msg = Message.obtain(null, NewBeaconService.MSG_PAUSE_ACTIVITY);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);

			} 
			catch (RemoteException e) 
			{

			}
		}
		
		// Clearing pending heartbeats first guarantees that at most one is queued, however quickly
		// activities change.
		mainHandler.postDelayed(serviceHeartbeat, 5000);
	}

	//beacon data
	private BeaconManager beaconManager;
	private Region beaconRegion;
	private RegionBootstrap regionBootstrap;
	private BackgroundPowerSaver powerSaver;
	/**
	 * True between bind and unbind of beaconManager. The Bluetooth receiver and onTerminate check
	 * it so they unbind only what was bound.
	 */
	private boolean rangingActive = false;
	
	/**
	 * Runs once a second on the main thread. For every detected beacon that has a local .playlist
	 * file, it parses the file and checks the beacon's distance against the playlist range. Mode
	 * "0" beacons in range are collected for dragActivity. Mode "1" beacons in range may queue a
	 * push job, subject to the push period, the daily counter and the break time stored in the
	 * database.
	 */
	private Runnable pushCheckTask = new Runnable()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void run() 
		{	
			// Rebuilt on every run, so dragActivity only ever receives the beacons that are in
			// range during this pass.
			ConcurrentHashMap<String, TestBeacon> hitBeacons = new ConcurrentHashMap<String, TestBeacon>();
			
			if(detectedBeacons != null && detectedBeacons.size() > 0 && detectedBeacons.keySet() != null && detectedBeacons.keySet().size() > 0)
			{
				// Iterates a snapshot, because the ranging callbacks and ageBeaconsTask keep
				// changing detectedBeacons while this loop runs.
				ConcurrentHashMap<String, TestBeacon> tempBeaconTable = new ConcurrentHashMap<String, TestBeacon>(detectedBeacons);
				
				TestBeacon tempTestBeacon = null;
				double tempMeters = 0;
				double tempBeaconRange = 0;
				double aboutDistance = 999;
				boolean inRange = false;
				CyPhyBeacon tempCpb = null;
				BreakTimeObject tempBto = null;
				Long tempId = -1L;
				String breakPeriodString = "";
				long breakPeriodMillis = 0;
				String tempEventId = "";
				Long breakTableId = -1L;
				
				Long tempCounter = 0L;
				Integer tempCounterTotal = 0;
				
				for(String beaconId : tempBeaconTable.keySet())
				{
					// A beacon with no playlist file is skipped until PlaylistSyncTask writes one.
					// Ids are upper-cased to match the file names written there.
					if(new File(StoragePaths.dragDir + beaconId.toUpperCase() + ".playlist").exists())
					{
						String tempJsonString = AppFileUtil.readTextFile(StoragePaths.dragDir + beaconId.toUpperCase() + ".playlist");
						
						try
						{
							NewBeaconData tempBeaconData = new Gson().fromJson(tempJsonString, NewBeaconData.class);
							
							tempTestBeacon = tempBeaconTable.get(beaconId.toUpperCase());
							
							// ibRange is in the same units as TestBeacon.distance. "0" is replaced
							// by 999, so in practice any reported distance counts as in range.
							if(tempBeaconData.ibRange.equals("0"))
							{
								//range "0" means any distance up to 999
								tempBeaconRange = aboutDistance;
							}
							else
							{
								tempBeaconRange = Double.valueOf(tempBeaconData.ibRange);
							}
							
							// tempMeters holds the allowed range and tempBeaconRange is reused for
							// the measured distance. For example, ibRange "3" with a distance of
							// 2.5 gives 3 >= 2.5, so the beacon is in range. A distance of 3.2 is
							// out of range.
							tempMeters = tempBeaconRange;
							
							tempBeaconRange = Double.valueOf(tempTestBeacon.distance);
							if(tempMeters >= tempBeaconRange)
							{
								inRange = true;
							}
							else
							{
								inRange = false;
							}
							
							// Any exception from parsing, a missing field or a bad number goes to
							// the catch below. That skips only this beacon for this pass, and it
							// is tried again a second later.
							if(tempBeaconData.mode.equals("0") && inRange)
							{
								hitBeacons.put(beaconId.toUpperCase(), tempBeaconTable.get(beaconId));
							}
							else if(tempBeaconData.mode.equals("1") && inRange)
							{
								//use last push timestamp to see if enough time has passed
								tempId = -1L;
								tempCpb = null;
								
								try
								{
									// Looks up the stored push record for this beacon. isDataExist
									// returns -1 when there is none, and that sends the flow to
									// the no-record branch further down.
									tempId = CyPhyBeaconTableHandler.getInstance().isDataExist(beaconId.toUpperCase());
									if(tempId != -1)
									{
										tempCpb = CyPhyBeaconTableHandler.getInstance().getObjectByKey(tempId);
									}
								}
								catch(Exception e)
								{
									
								}
								
								//BREAK TIME
								breakPeriodString = MediaUtils.getBreakTime(beaconId);
								// The break time is given in seconds. Null, empty or "-1" turn the
								// break off (0 ms). For example, "30" becomes 30000 ms.
								if(breakPeriodString == null || breakPeriodString.length() <= 0 || breakPeriodString.equals("-1"))
								{
									breakPeriodMillis = 0;
								}
								else
								{
									breakPeriodMillis = Long.parseLong(breakPeriodString)*1000;
								}
								//END BREAK TIME
								
								//BREAK TIME - READ DATABASE POSSIBLY
								tempEventId = tempBeaconData.area1.slideshow.get(0).eventId;
								// The break-time record is kept per event id, taken from the first
								// slideshow entry, so beacons that share an event also share one
								// break timer.
								tempBto = null;
								breakTableId = -1L;
								
								try
								{
									breakTableId = BreakTimeObjectTableHandler.getInstance().isDataExist(tempEventId);
									if(breakTableId != -1)
									{
										tempBto = BreakTimeObjectTableHandler.getInstance().getObjectByKey(breakTableId);
									}
								}
								catch(Exception e)
								{
									
								}
								//END BREAK TIME - READ DATABASE POSSIBLY
								
								if(tempId != -1 && tempCpb != null)
								{
									//check for valid value otherwise keep default value
									if(tempBeaconData.pushPeriod == null || tempBeaconData.pushPeriod.length() <= 0)
									{
										// Used when the playlist gives no pushPeriod. The value is
										// in milliseconds.
										tempCounter = 120000L;//default 2 minutes
									}
									else
									{
										// pushPeriod is given in minutes. For example, "5" becomes
										// 5*60*1000 = 300000 ms.
										tempCounter = Long.parseLong(tempBeaconData.pushPeriod)*60*1000;
									}
									
									if(tempBeaconData.counter == null || tempBeaconData.counter.length() <= 0)
									{
										// With no counter limit set, 99999 pushes are allowed,
										// which in practice means no limit.
										tempCounterTotal = 99999;
									}
									else
									{
										tempCounterTotal = Integer.parseInt(tempBeaconData.counter);
									}
									
									boolean counterCheck = false;
									boolean pushCheck = false;
									
									// The stored time acts as the start of the waiting period. For
									// example, a stored 10:00:00 with a 2-minute period first
									// allows a push at 10:02:00.
									if((new Date().getTime()) >= (tempCpb.getNextPushTime() + (tempCounter)))
									{
										pushCheck = true;
									}
									else
									{
										pushCheck = false;
									}
									
									boolean counterDayCheck = true;
									boolean counterDayMonthCheck;
									boolean counterDayMonthAndSameDayCheck;
									
									//check counter day as well as month and day
									if((new Date(tempCpb.getNextPushTime())).getYear() == (new Date()).getYear())
									{
										counterDayCheck = true;
									}
									else
									{
										counterDayCheck = false;
									}
									
									if((new Date(tempCpb.getNextPushTime())).getMonth() == (new Date()).getMonth())
									{
										counterDayMonthCheck = true;
									}
									else
									{
										counterDayMonthCheck = false;
									}
									
									// getDate returns the day of the month, so -1 means the stored
									// time was the day before today within the same year and
									// month. A difference across a month boundary falls through to
									// the final else.
									int dayDiff = (new Date(tempCpb.getNextPushTime())).getDate() - (new Date()).getDate();
									if(counterDayCheck && counterDayMonthCheck && (dayDiff == -1))
									{
										//if one day later it is 8 o'clock or later
										if((new Date()).getHours() >= 8)
										{
											// The stored time is from yesterday in the same month,
											// so the counter resets only from 08:00 on. For
											// example, stored on the 14th: at 07:30 on the 15th
											// there is no reset, at 08:10 there is.
											counterDayMonthAndSameDayCheck = true;
										}
										else
										{
											counterDayMonthAndSameDayCheck = false;
										}
									}
									else if(counterDayCheck && counterDayMonthCheck && (dayDiff == 0))
									{
										// Same calendar day, so the counter is never reset.
										counterDayMonthAndSameDayCheck = false;
									}	
									else
									{
										// A different year or month, or a gap of more than one
										// day, always resets.
										counterDayMonthAndSameDayCheck = true;
									}
									
									if(counterDayMonthAndSameDayCheck)
									{
										try
										{
											// The reset sets the counter to 0 and the next push
											// time to now. That restarts the push period, so
											// pushCheck on later passes waits a full period from
											// this moment. The counter check below still reads
											// tempCpb, which was loaded before this update.
											CyPhyBeacon cpb = CyPhyBeaconTableHandler.getInstance().getObjectByKey(tempId);
											cpb.setCounter(0);
											cpb.setNextPushTime(new Date().getTime());
											CyPhyBeaconTableHandler.getInstance().updateData(tempId, cpb);
										}
										catch(Exception e)
										{
											
										}
									}
									
									if(tempCpb.getCounter() < tempCounterTotal)
									{
										counterCheck = true;
									}
									else
									{
										counterCheck = false;
									}
									
									// All three must hold: the period has passed, the counter is
									// under its limit, and StartingPage has no launch pending.
									if(pushCheck && counterCheck && !StartingPage.launchPending)
									{
	    								//only when the third tab is not showing
	    								if(Main.getInstance() == null || (Main.getInstance().getTabHost().getCurrentTab() != (3 - 1) && Main.getInstance().getTabHost().getCurrentTab() != (3 - 1)))
	    								{
											// Each job has priority 1, is tagged with the
											// upper-cased beacon id, and waits until the network
											// is available before it runs.
											Params pushJob = new Params(1)
	        										.addTags(new String[]{ beaconId.toUpperCase() })
	        										.setRequiresNetwork(true);
											
											// The location code comes from the CMS base URL.
											// "cloud2" is tested first and gives 2, so a URL
											// containing both "cloud2" and "cn" still gives 2.
											// "cn" alone gives 0, and anything else gives 1.
											int serverLocation = 1;
											
											if(SocialApi.cmsBaseUrl.contains("cloud2"))
											{
												serverLocation = 2;
											}
											else if(SocialApi.cmsBaseUrl.contains("cn"))
											{
												serverLocation = 0;
											}
											
											// Application.this is passed as the callback, so the
											// job's outcome comes back through jobDone, jobInvalid
											// and the related methods here.
											NewPushJob newPushJob = new NewPushJob(serverLocation, pushJob, beaconId.toUpperCase(), Application.this, tempEventId);
	      
											Long eventIdBreakTime = -1L;
											
											// The break time applies only when it is positive and
											// an activity is on screen. Otherwise the job is
											// queued at once, below.
											if(breakPeriodMillis > 0 && Application.currentActivity != null)
											{
												if(breakTableId != -1 && tempBto != null)
												{
													// A stored break record blocks pushes for this event
													// until breakPeriodMillis after its time. For
													// example, a record at 10:00:00 with a 30 s break
													// allows the next push after 10:00:30.
													if((new Date().getTime()) > (tempBto.getNextPushTime() + breakPeriodMillis))
													{
														//BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
														try
														{
															// The event's break time is stamped with now before
															// the job is queued, so later beacons for the same
															// event wait out the full break. A database failure
															// here is swallowed and the job is still added.
															eventIdBreakTime = BreakTimeObjectTableHandler.getInstance().isDataExist(tempEventId.toUpperCase());
															if(eventIdBreakTime == -1L)
															{
																BreakTimeObject newObj = new BreakTimeObject();
																newObj.setEventId(tempEventId.toUpperCase());
																newObj.setNextPushTime(new Date().getTime());
																
																BreakTimeObjectTableHandler.getInstance().insertData(newObj);
															}
															else
															{
																BreakTimeObject newObj = BreakTimeObjectTableHandler.getInstance().getObjectByKey(eventIdBreakTime);
																newObj.setNextPushTime(new Date().getTime());
																BreakTimeObjectTableHandler.getInstance().updateData(eventIdBreakTime, newObj);
															}
														}
														catch(Exception e)
														{
															
														}
														//END BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
														
														pushJobManager.addJob(newPushJob);
													}
												}
												else
												{
													//BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
													try
													{
														// There is no break record yet, so this beacon's
														// push creates one and is not delayed.
														eventIdBreakTime = BreakTimeObjectTableHandler.getInstance().isDataExist(tempEventId.toUpperCase());
														if(eventIdBreakTime == -1L)
														{
															BreakTimeObject newObj = new BreakTimeObject();
															newObj.setEventId(tempEventId.toUpperCase());
															newObj.setNextPushTime(new Date().getTime());
															
															BreakTimeObjectTableHandler.getInstance().insertData(newObj);
														}
														else
														{
															BreakTimeObject newObj = BreakTimeObjectTableHandler.getInstance().getObjectByKey(eventIdBreakTime);
															newObj.setNextPushTime(new Date().getTime());
															BreakTimeObjectTableHandler.getInstance().updateData(eventIdBreakTime, newObj);
														}
													}
													catch(Exception e)
													{
														
													}
													//END BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
													
													pushJobManager.addJob(newPushJob);
												}
											}
											else
											{
												//BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
												try
												{
													// No break applies here, but the event time is still
													// recorded so a later break check has a starting
													// point.
													eventIdBreakTime = BreakTimeObjectTableHandler.getInstance().isDataExist(tempEventId.toUpperCase());
													if(eventIdBreakTime == -1L)
													{
														BreakTimeObject newObj = new BreakTimeObject();
														newObj.setEventId(tempEventId.toUpperCase());
														newObj.setNextPushTime(new Date().getTime());
														
														BreakTimeObjectTableHandler.getInstance().insertData(newObj);
													}
													else
													{
														BreakTimeObject newObj = BreakTimeObjectTableHandler.getInstance().getObjectByKey(eventIdBreakTime);
														newObj.setNextPushTime(new Date().getTime());
														BreakTimeObjectTableHandler.getInstance().updateData(eventIdBreakTime, newObj);
													}
												}
												catch(Exception e)
												{
													
												}
												//END BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
												
												pushJobManager.addJob(newPushJob);
											}
	    								}
									}
								}
								else
								{
									//only when the third tab is not showing
									if(Main.getInstance() == null || (Main.getInstance().getTabHost().getCurrentTab() != (3 - 1) && Main.getInstance().getTabHost().getCurrentTab() != (3 - 1)))
									{
										// Taken when the beacon has no stored push record. Only
										// the launch flag and the tab check apply here: no period
										// or counter limit is checked, and nothing is written to
										// the beacon's push record. The same break-time rules then
										// decide whether the job is queued.
										if(!StartingPage.launchPending)
										{
											Params pushJob = new Params(1)
		        										.addTags(new String[]{ beaconId.toUpperCase() })
		        										.setRequiresNetwork(true);
												
													int serverLocation = 1;
													
													if(SocialApi.cmsBaseUrl.contains("cloud2"))
													{
														serverLocation = 2;
													}
													else if(SocialApi.cmsBaseUrl.contains("cn"))
													{
														serverLocation = 0;
													}
												
												NewPushJob newPushJob = new NewPushJob(serverLocation, pushJob, beaconId.toUpperCase(), Application.this, tempEventId);
												
												Long eventIdBreakTime = -1L;
												
												if(breakPeriodMillis > 0 && Application.currentActivity != null)
												{
													if(breakTableId != -1 && tempBto != null)
													{
														if((new Date().getTime()) > (tempBto.getNextPushTime() + breakPeriodMillis))
														{
															//BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
															try
															{
																eventIdBreakTime = BreakTimeObjectTableHandler.getInstance().isDataExist(tempEventId.toUpperCase());
																if(eventIdBreakTime == -1L)
																{
																	BreakTimeObject newObj = new BreakTimeObject();
																	newObj.setEventId(tempEventId.toUpperCase());
																	newObj.setNextPushTime(new Date().getTime());
																	
																	BreakTimeObjectTableHandler.getInstance().insertData(newObj);
																}
																else
																{
																	BreakTimeObject newObj = BreakTimeObjectTableHandler.getInstance().getObjectByKey(eventIdBreakTime);
																	newObj.setNextPushTime(new Date().getTime());
																	BreakTimeObjectTableHandler.getInstance().updateData(eventIdBreakTime, newObj);
																}
															}
															catch(Exception e)
															{
																
															}
															//END BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
															
															pushJobManager.addJob(newPushJob);
														}
													}
													else
													{
														//BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
														try
														{
															eventIdBreakTime = BreakTimeObjectTableHandler.getInstance().isDataExist(tempEventId.toUpperCase());
															if(eventIdBreakTime == -1L)
															{
																BreakTimeObject newObj = new BreakTimeObject();
																newObj.setEventId(tempEventId.toUpperCase());
																newObj.setNextPushTime(new Date().getTime());
																
																BreakTimeObjectTableHandler.getInstance().insertData(newObj);
															}
															else
															{
																BreakTimeObject newObj = BreakTimeObjectTableHandler.getInstance().getObjectByKey(eventIdBreakTime);
																newObj.setNextPushTime(new Date().getTime());
																BreakTimeObjectTableHandler.getInstance().updateData(eventIdBreakTime, newObj);
															}
														}
														catch(Exception e)
														{
															
														}
														//END BREAK TIME - SAVE UPDATE DATABASE IF NEEDED
														
														pushJobManager.addJob(newPushJob);
													}
												}
												else
												{
													// When the break is off or no activity is shown,
													// this branch queues the job without writing any
													// break record.
													pushJobManager.addJob(newPushJob);
												}
										}
									}
								}
							}
						}
						catch(Exception e)
						{

						}
					}
				}
				
				// Called only when detectedBeacons was non-empty. An empty map leaves dragActivity
				// showing its previous list.
				if(dragActivity != null)
				{
					dragActivity.updateBeaconsInRange(hitBeacons.values());
				}
			}
			
			// Clearing first ensures that only one pushCheckTask is ever queued, even after the
			// Bluetooth receiver posts an extra copy.
			mainHandler.removeCallbacks(pushCheckTask);
			mainHandler.postDelayed(pushCheckTask, 1000);
		}
	};
	
	//playlist task (checking for changed values)
	private PlaylistSyncTask playlistTask = null;
	/**
	 * Starts one sync task. The task posts this runnable again when it finishes, so sync rounds
	 * run back to back with no delay between them.
	 */
	private Runnable startPlaylistTask = new Runnable()
	{
		@Override
		public void run() 
		{
			playlistTask = new PlaylistSyncTask();
			playlistTask.execute();
			
			// Clears any extra copy still queued, for example one posted by the Bluetooth
			// receiver, so a second task is not started from the queue.
			mainHandler.removeCallbacks(startPlaylistTask);
		}
	};
	
	/**
	 * Runs off the main thread. Each round resolves the beacons that have no playlistStatus entry
	 * yet, downloads their playlists and writes them to files that pushCheckTask reads.
	 */
	private class PlaylistSyncTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Splits new ids into two groups. Ids that already have a file are first checked with
		 * fetchDeviceItems. Ids without a file go straight to the mode 1 and mode 0 batch
		 * requests. Every batch result is written as a .playlist file, together with the drag data
		 * saved by AppFileUtil.
		 */
		protected Void syncPlaylists(Void... params) 
		{		
			if(detectedBeacons != null && detectedBeacons.size() > 0 && detectedBeacons.keySet() != null && detectedBeacons.keySet().size() > 0)
			{
				Set<String> localPlaylistIds = new HashSet<String>();
				Set<String> mode1Ids = new HashSet<String>();
				Set<String> mode0Ids = new HashSet<String>();
				
				ConcurrentHashMap<String, TestBeacon> tempMap = new ConcurrentHashMap<String, TestBeacon>(detectedBeacons);
				String[] beaconIds = tempMap.keySet().toArray(new String[tempMap.keySet().size()]);
				
				boolean addMode = true;
				
				for(String key : beaconIds)
				{
					addMode = true;
					
					// An id is skipped once any status is stored for it, including -1, until
					// resetPlaylistStatus or a Bluetooth off event clears the map.
					if(playlistStatus != null && playlistStatus.size() > 0 && playlistStatus.keySet().size() > 0)
					{
						if(playlistStatus.keySet().contains(key.toUpperCase()))
						{
							addMode = false;
						}
					}
					
					if(addMode)
					{
						if(playlistStatus == null)
						{
							playlistStatus = new ConcurrentHashMap<String, Integer>();
						}
						
						// A beacon with no local file is asked for under both modes. A mode 1 hit
						// normally removes it from the mode 0 request below.
						if(new File(StoragePaths.dragDir + key.toUpperCase() + ".playlist").exists())
						{
							localPlaylistIds.add(key.toUpperCase());
						}
						else
						{
							mode1Ids.add(key.toUpperCase());
							mode0Ids.add(key.toUpperCase());
						}
					}
				}
	
				//at this point... localPlaylistIds = beacons that already have a local playlist
				if(localPlaylistIds != null && localPlaylistIds.size() > 0)
				{
					List<String> tempList1 = new ArrayList<String>();
					
					if(localPlaylistIds != null && localPlaylistIds.size() > 0)
					{
						for(String data : localPlaylistIds)
						{
							tempList1.add(data.toUpperCase());
						}
					}
					
					// Returns a map from beacon id to a pair, and only the pair's value is read.
					// An id missing from the reply, or a value other than "-1", "0" or "1", is
					// marked -1.
					HashMap<String, org.apache.http.message.BasicNameValuePair> testData = SocialApi.fetchDeviceItems(tempList1, "test", PreferenceUtils.getNumId());
					if(testData != null && testData.size() > 0 && testData.keySet().size() > 0)
					{
						for(String testKey : localPlaylistIds)
						{
							if(!testData.containsKey(testKey))
							{
								playlistStatus.put(testKey.toUpperCase(), -1);
							}
						}
						
						for(String testKey : testData.keySet())
						{							
							// "-1" keeps the local file and records the mode read from it. "0" or
							// "1" queues the id for a fresh download in that mode.
							if(testData.get(testKey).getValue().equals("-1"))
							{
								playlistStatus.put(testKey.toUpperCase(), SocialApi.readPlaylistMode(testKey.toUpperCase()));
							}
							else if(testData.get(testKey).getValue().equals("0") || testData.get(testKey).getValue().equals("1"))
							{
								if(testData.get(testKey).getValue().equals("1"))
								{
									mode1Ids.add(testKey.toUpperCase());
								}
								else
								{
									mode0Ids.add(testKey.toUpperCase());
								}
							}
							else
							{
								playlistStatus.put(testKey.toUpperCase(), -1);
							}
						}
					}
				}

				if(mode1Ids != null && mode1Ids.size() > 0)
				{
					String tempResponse = SocialApi.fetchDeviceDetailsBatch(mode1Ids.toArray(new String[mode1Ids.size()]), 1, "divisiontask", PreferenceUtils.getNumId());
					// A reply of exactly "-1" marks every requested id as -1. A null or empty
					// reply marks nothing, so those ids are requested again on the next round.
					if(tempResponse != null && tempResponse.length() > 0 && tempResponse.equals("-1"))
					{
						for(String key : mode1Ids)
						{
							playlistStatus.put(key.toUpperCase(), -1);
						}
					}
					else if(tempResponse != null && tempResponse.length() > 0)
					{
						try
						{
							DeviceDetailsObject2 did = new Gson().fromJson(tempResponse, DeviceDetailsObject2.class);
							if(did != null)
							{
								if(did.devices != null && did.devices.size() > 0)
								{
									String tempCombinedBids = "";									
									String[] tempCombinedBidArray = null;
									
									for(DeviceDetailsObject2.Device d : did.devices)
									{
										// One device entry can serve several beacons: ibeaconId is
										// a comma-separated list, and the same JSON is written to
										// each listed id's file.
										tempCombinedBids = d.ibeaconId;
										String tempDataStringJSON = new Gson().toJson(d);
										// Removes empty "url" members from the serialized JSON
										// before it is saved.
										tempDataStringJSON = tempDataStringJSON.replaceAll(",\"url\":\"\"", "");
										if(tempCombinedBids != null && tempCombinedBids.length() > 0)
										{
											tempCombinedBidArray = tempCombinedBids.split(",");
											if(tempCombinedBidArray != null && tempCombinedBidArray.length > 0)
											{
												for(String fileKey : tempCombinedBidArray)
												{
													// Any exception from this point on, such as an empty
													// slideshow list, aborts the rest of this batch
													// through the catch below. The ids that are left
													// keep no status and are retried on the next round.
													AppFileUtil.writeTextFile(StoragePaths.dragDir + fileKey.toUpperCase() + ".playlist", tempDataStringJSON);
													AppFileUtil.saveDragData(
                                                            d.area1.slideshow.get(0).steps,
                                                            d.dragX,
															((d.cpp != null)),
															d.device,
                                                            d.area1.slideshow.get(0).eventId,
                                                            d.area1.slideshow.get(0).event,
                                                            d.area1.slideshow.get(0).eventTime,
                                                            d.area1.slideshow.get(0).eventType,
                                                            d.area1.slideshow.get(0).eventGps,
                                                            d.domain, d.senderId, d.senderName);

													playlistStatus.put(fileKey, SocialApi.readPlaylistMode(fileKey.toUpperCase()));
													// While StoragePaths.useCnServer is set, the id
													// stays in mode0Ids and is fetched again
													// with mode 0 below.
													if(!StoragePaths.useCnServer)
													{
														mode0Ids.remove(fileKey.toUpperCase());
													}
												}
											}
										}
									}
								}
								
								// Requested ids that the reply did not cover are marked -1, so
								// they are not requested again until the status map is cleared.
								for(String key2 : mode1Ids)
								{
									if(!playlistStatus.containsKey(key2.toUpperCase()))
									{
										playlistStatus.put(key2.toUpperCase(), -1);
									}
								}
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
				
				if(mode0Ids != null && mode0Ids.size() > 0)
				{
					// Same handling as the mode 1 batch, but mode 0 results never remove ids from
					// the other set.
					String tempResponse = SocialApi.fetchDeviceDetailsBatch(mode0Ids.toArray(new String[mode0Ids.size()]), 0, "divisiontask", PreferenceUtils.getNumId());
					if(tempResponse != null && tempResponse.length() > 0 && tempResponse.equals("-1"))
					{
						for(String key : mode0Ids)
						{
							playlistStatus.put(key.toUpperCase(), -1);
						}
					}
					else if(tempResponse != null && tempResponse.length() > 0)
					{
						try
						{
							DeviceDetailsObject2 did = new Gson().fromJson(tempResponse, DeviceDetailsObject2.class);
							if(did != null)
							{
								if(did.devices != null && did.devices.size() > 0)
								{
									String tempCombinedBids = "";									
									String[] tempCombinedBidArray = null;
										
									for(DeviceDetailsObject2.Device d : did.devices)
									{
										tempCombinedBids = d.ibeaconId;
										String tempDataStringJSON = new Gson().toJson(d);
										tempDataStringJSON = tempDataStringJSON.replaceAll(",\"url\":\"\"", "");
										if(tempCombinedBids != null && tempCombinedBids.length() > 0)
										{
											tempCombinedBidArray = tempCombinedBids.split(",");
											if(tempCombinedBidArray != null && tempCombinedBidArray.length > 0)
											{
												for(String fileKey : tempCombinedBidArray)
												{
													AppFileUtil.writeTextFile(StoragePaths.dragDir + fileKey.toUpperCase() + ".playlist", tempDataStringJSON);
													AppFileUtil.saveDragData(
                                                            d.area1.slideshow.get(0).steps,
                                                            d.dragX,
															((d.cpp != null)),
															d.device,
                                                            d.area1.slideshow.get(0).eventId,
                                                            d.area1.slideshow.get(0).event,
                                                            d.area1.slideshow.get(0).eventTime,
                                                            d.area1.slideshow.get(0).eventType,
                                                            d.area1.slideshow.get(0).eventGps,
                                                            d.domain, d.senderId, d.senderName);
                                                    
													playlistStatus.put(fileKey, SocialApi.readPlaylistMode(fileKey.toUpperCase()));
												}
											}
										}
									}
								}
									
								// Mode 0 ids the reply did not cover are marked -1 as well.
								for(String key2 : mode0Ids)
								{
									if(!playlistStatus.containsKey(key2.toUpperCase()))
									{
										playlistStatus.put(key2.toUpperCase(), -1);
									}
								}
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
    		
			return null;
		}
		
		protected Void doInBackground(Void... params) 
		{
			return syncPlaylists(params);
		}
		 
	    /**
	     * Runs on the main thread after doInBackground and starts the next round. A task cancelled
	     * through cancel(true) skips onPostExecute, which ends the chain.
	     */
	    public void onPostExecute(Void result) 
	    {
	        onSyncFinished(result);
	    }
	
	    public void onSyncFinished(Void result)
	    {
			mainHandler.post(startPlaylistTask);
	    }
	}
	
	/**
	 * Every 5 s, increments each beacon's missed count and removes the beacon once the count
	 * reaches 6. For example, a beacon last seen just before a tick is dropped on the sixth tick
	 * after that, about 30 s later, unless a new sighting resets its count to 0 first.
	 */
	private Runnable ageBeaconsTask = new Runnable()
	{
		@Override
		public void run() 
		{
			if(missedScanCounts == null)
			{
				missedScanCounts = new ConcurrentHashMap<String, Integer>();
			}
			else
			{
				if(missedScanCounts.size() > 0 && missedScanCounts.keySet() != null && missedScanCounts.keySet().size() > 0)
				{
					ConcurrentHashMap<String, Integer> tempMapClone = new ConcurrentHashMap<String, Integer>(missedScanCounts);
					
					Integer tempVal = 0;

					for(String key : tempMapClone.keySet())
					{
						// The loop walks a copy so it can remove and update entries in the live
						// maps safely.
						tempVal = tempMapClone.get(key.toUpperCase());
						tempVal += 1;
						if(tempVal >= 6)
						{
							missedScanCounts.remove(key.toUpperCase());
							detectedBeacons.remove(key.toUpperCase());
						}
						else
						{
							missedScanCounts.put(key.toUpperCase(), tempVal);
						}
					}
				}
			}
			
			// Clears any duplicate pending copy before scheduling the next tick, so only one chain
			// of this task runs.
			mainHandler.removeCallbacks(this);
			mainHandler.postDelayed(ageBeaconsTask, 5000);
		}
	};
	
	/**
	 * Reports a Bluetooth stack crash to the BluetoothCrashResolver started in onCreate.
	 */
	private Runnable restartScannerTask = new Runnable()
	{
		@Override
		public void run() 
		{
			crashResolver.crashDetected();
		}
	};
	
	/**
	 * Registered in onCreate for adapter state changes. Off tears down ranging, state and loops;
	 * on starts them again.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        final String action = intent.getAction();

	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
	        {
	            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
	            {
	                // Clearing the maps here means the next STATE_ON round starts with no beacons
	                // and re-syncs every playlist status from scratch.
	                case BluetoothAdapter.STATE_OFF:
		                if (beaconManager != null && rangingActive) 
		                {
		                    beaconManager.unbind(Application.this);
		                    rangingActive = false;
		                }
		                
		                if(dragActivity != null)
		                {
		                	dragActivity.setBluetoothEnabled(false);
		                }
		                
		                if(detectedBeacons != null)
		                {
			                detectedBeacons.clear();
		                }
		                
		                if(playlistStatus != null)
		                {
		                	playlistStatus.clear();
		                }
		                
		                if(missedScanCounts != null)
		                {
		                	missedScanCounts.clear();
		                }

	                    mainHandler.removeCallbacks(startPlaylistTask);

	                    mainHandler.removeCallbacks(pushCheckTask);

	                    mainHandler.removeCallbacks(ageBeaconsTask);
			            if(playlistTask != null)
			            {
			            	// cancel(true) interrupts the running sync round and stops the chain
			            	// from restarting itself.
			            	playlistTask.cancel(true);
			            	playlistTask = null;
			            }
	                    break;
	                // Scanning restarts only if it was unbound. The three loops are always posted
	                // again, and each one's removeCallbacks logic keeps only one copy of each
	                // running.
	                case BluetoothAdapter.STATE_ON:
	    		        if(!rangingActive)
	    		        {
	    		        	startBeaconScanning();
	    		        }
	    		        
	    		        if(dragActivity != null)
	    		        {
	    		        	dragActivity.setBluetoothEnabled(true);
	    		        }
	    		        
	    		        //missed scans
		                mainHandler.post(ageBeaconsTask);
	    		        mainHandler.post(startPlaylistTask);
	    		        mainHandler.post(pushCheckTask);
	                    break;
	            }
	        }
	    }
	};

	/**
	 * Given as replyTo on every message sent to the service, so the service's replies reach
	 * IncomingHandler.
	 */
	final Messenger replyMessenger = new Messenger(new IncomingHandler());
	class IncomingHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{	
		    switch (msg.what) 
		    {
		        // MSG_SET_COUNTER replies are consumed without action.
		        case NewBeaconService.MSG_SET_COUNTER:
		            break;
		        default:
		            super.handleMessage(msg);
		            break;
		    }
		}
	}

	@Override
	protected void attachBaseContext(Context base) 
	{
	   super.attachBaseContext(base);
	   // Installs MultiDex here because code from the secondary dex files can be needed before
	   // onCreate runs.
	   MultiDex.install(this);
	}
	
	/**
	 * Order matters: the service is started and then bound, so it outlives the binding. The
	 * Bluetooth receiver is registered before scanning starts, and the database and job manager
	 * are ready before the loops that use them are posted.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();

		//Ensure service up and running
		Intent startServiceIntent = new Intent(this.getApplicationContext(), NewBeaconService.class);
		// startService keeps NewBeaconService running apart from the binding that
		// bindBeaconService makes next.
		this.getApplicationContext().startService(startServiceIntent);

		//Bind to service for message communication
		bindBeaconService();
		
		enabled = true;
		
		instance = this;
		appContext = getApplicationContext();
		adShowing = false;
		
		deviceInfo = new DeviceInfo(appContext);
		
		//bluetooth on/off receiver
		IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		crashResolver = new org.altbeacon.bluetooth.BluetoothCrashResolver(appContext);
		crashResolver.start();
		
		registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
		
		startBeaconScanning();
		
		//set db connection
		DatabaseHandler.close();
		// Closes any existing connection and opens a new one, so the CyPhyBeacon and BreakTime
		// table handlers work on a fresh connection.
		DatabaseHandler.initDbConnection();
		
		// NewBeaconServiceReceiver calls onBeaconsReceived for broadcasts carrying this action.
		IntentFilter beaconReceiverFilter = new IntentFilter("com.pelvinor.service.CyPhyBeacon.RECEIVED");
		beaconReceiver = new NewBeaconServiceReceiver(this);
		registerReceiver(beaconReceiver, beaconReceiverFilter);
		
		// Push jobs are added only from pushCheckTask, which is posted after this point, so the
		// manager already exists when the first job arrives.
		pushJobManager = new JobManager(this);
		pushJobManager.start();
		
		//missed scans
		mainHandler.post(ageBeaconsTask);
		
		mainHandler.post(startPlaylistTask);
		
		mainHandler.post(pushCheckTask);
	}
	
	/**
	 * Stops ranging if it is active, then unbinds from the service and the beacon manager and
	 * stops the job manager.
	 */
	@Override
	public void onTerminate() 
	{	
		unbindBeaconService();
		
		if (beaconManager != null && rangingActive) 
        {
            try 
            {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
            } 
            catch (RemoteException e) 
            {
                
            }
            
            rangingActive = false;
            beaconManager.unbind(this);
        }
		
		unregisterReceiver(bluetoothStateReceiver);
		
		mainHandler.removeCallbacks(restartScannerTask);

		pushJobManager.stop();
		
		super.onTerminate();
	}
	
	public static Application getInstance()
	{
	    return instance;
	}
	
	public static Context getAppContext() 
	{
	    return appContext;
	}
	
	public static boolean isContextUnset()
	{
		return (appContext == null);
	}
	
	/**
	 * deviceInfo is created in onCreate, so this must not be called before the application has
	 * been created.
	 */
	public static String getDeviceUuid()
	{
		return deviceInfo.getDeviceUuid().toString().toUpperCase(Locale.US);
	}

	@Override
	public void onBeaconServiceConnect() 
	{
	}
	
	/**
	 * Stops ranging and unbinds when active, then calls startBeaconScanning, so the overall effect
	 * is a restart of scanning.
	 */
	public void stopBeaconScanning()
	{
		if (beaconManager != null && rangingActive) 
        {
            try 
            {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
            } 
            catch (RemoteException e) 
            {
                e.printStackTrace();
            }
            
            rangingActive = false;
            beaconManager.unbind(this);
        }
		
		startBeaconScanning();
	}
	
	/**
	 * The setup is posted to the main looper, so it runs after the current call returns, and it
	 * does nothing on API 17 or lower.
	 */
	public void startBeaconScanning()
    {
    	//start scanning if supported
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run() 
			{
				BeaconManager bm;
				
				if(android.os.Build.VERSION.SDK_INT > 17)
				{
					try
	    			{
	    				
		    			// Any RuntimeException from checkAvailability or the setup steps is
		    			// caught. Binding below still happens if beaconManager was set, by this
		    			// call or an earlier one.
		    			if(BeaconManager.getInstanceForApplication(instance).checkAvailability())
		    			{
		    				//allow beacon scanning
			    			beaconRegion = new Region("PelviNorBeacon", null, null, null); 
			    	        // A region with all identifiers null matches any beacon. The
			    	        // RegionBootstrap fires didEnterRegion when such a beacon appears, and
			    	        // that call starts ranging.
			    	        bm = BeaconManager.getInstanceForApplication(instance);
			    	        beaconManager = bm;
		
			    	        powerSaver = new BackgroundPowerSaver(instance);
			    	        
			    	        regionBootstrap = new RegionBootstrap(instance, beaconRegion);
			    	        
			    			// set up Beacon parsing of packet
			    			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
	
			    			// Keeps foreground scanning with a 1000 ms pause between scan periods.
			    			// updateScanPeriods after bind applies these settings to the running
			    			// scan.
			    			beaconManager.setBackgroundMode(false);
			    	        
			    			beaconManager.setForegroundBetweenScanPeriod(1000);

			    			// Disables scanning through the Android L APIs, so the library uses
			    			// its older scanner.
			    			BeaconManager.setAndroidLScanningDisabled(true);
		    			}
	    			}
	    			catch(RuntimeException e)
	    			{
	    				e.printStackTrace();
	    			}
	    			
	    			// rangingActive is set at bind time, which is what the Bluetooth receiver and
	    			// onTerminate test before unbinding.
	    			if(beaconManager != null)
	    			{
		    	        beaconManager.bind(Application.instance);
		    	        rangingActive = true;
		    	        
		    	        try 
		    	        {
		    				beaconManager.updateScanPeriods();
		    			} 
		    	        catch (RemoteException e) 
		    			{
		    				
		    			}
	    			}
				}
			}
		});
    }

	@Override
	public void didDetermineStateForRegion(int arg0, Region arg1) 
	{
	}

	/**
	 * Starts ranging over the catch-all region, with this application as the range notifier, so
	 * sightings arrive through didRangeBeaconsInRegion.
	 */
	@Override
	public void didEnterRegion(Region arg0) 
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
    				beaconManager.startRangingBeaconsInRegion(beaconRegion);
    				beaconManager.setRangeNotifier(instance);
				} 
				catch (RemoteException e) 
				{

				}
			}
		});
	}

	@Override
	public void didExitRegion(Region arg0) 
	{
	}
	
    /**
     * Records a sighting only while an activity is current. Each sighting replaces the beacon's
     * previous entry and resets its missed count to 0, which keeps it alive in ageBeaconsTask.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beaconList, Region region) 
    {        
    	if(beaconList != null && beaconList.size() > 0)
    	{
        	if(currentActivity != null)
        	{
        		ArrayList<Beacon> proximities = new ArrayList<Beacon>(beaconList);
        		if(proximities != null && proximities.size() > 0)
        		{
        			TestBeacon tempTestBeacon;
        			for(Beacon proxBeacon : beaconList)
        			{
        				tempTestBeacon = new TestBeacon(proxBeacon);
        				detectedBeacons.put(tempTestBeacon.bid.toUpperCase(), tempTestBeacon);
        				missedScanCounts.put(tempTestBeacon.bid.toUpperCase(), 0);
        			}
        		}
        	}
    	}
    }

	public void setDragActivity(DragActivity dragActivity)
	{
		this.dragActivity = dragActivity;
	}

	/**
	 * serviceBound is set as soon as the bind request is made, before the connection exists, so
	 * unbindBeaconService always unbinds after this call.
	 */
	void bindBeaconService() 
	{
		bindService(new Intent(this, NewBeaconService.class), serviceConnection,
		Context.BIND_AUTO_CREATE);
		this.serviceBound = true;
	}

	/**
	 * Sends MSG_UNREGISTER_CLIENT first when connected, so the service drops this reply messenger
	 * before the binding goes away.
	 */
	void unbindBeaconService() 
	{
		if (this.serviceBound) 
		{
			if (serviceMessenger != null) 
			{
			    try 
			    {
			        Message msg = Message.obtain(null, NewBeaconService.MSG_UNREGISTER_CLIENT);
			        msg.replyTo = replyMessenger;
			        serviceMessenger.send(msg);
			    } 
			    catch (RemoteException e) 
			    {
			       
			    }
			}
			 
			unbindService(serviceConnection);
			this.serviceBound = false;
		}
	} 

	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
		    // Creating serviceMessenger here enables all later pause and resume messages.
		    // Registering replyMessenger comes first, so the MSG_SET_COUNTER reply has a client to
		    // reach.
		    serviceMessenger = new Messenger(service);
		    
		    try 
		    {
		        Message msg = Message.obtain(null, NewBeaconService.MSG_REGISTER_CLIENT);
		        msg.replyTo = replyMessenger;
		        serviceMessenger.send(msg);

		        // Sends the hash code of this ServiceConnection as arg1. IncomingHandler ignores
		        // the reply.
		        Message msg2 = Message.obtain(null, NewBeaconService.MSG_SET_COUNTER, this.hashCode(), 0);
		        serviceMessenger.send(msg2);
		    } 
		    catch (RemoteException e) 
		    {
		       
		    }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
		    // This is called when the connection with the service has been
		    // unexpectedly disconnected -- that is, its process crashed.
		    serviceMessenger = null;
		}
	};

	/**
	 * Called for service broadcasts. Like the ranging path, it records beacons only while an
	 * activity is current and resets each beacon's missed count.
	 */
	@Override
	public void onBeaconsReceived(com.pelvinor.service.CyPhyBeacon[] tempBeacons) 
	{
		if(tempBeacons != null && tempBeacons.length > 0)
		{
	    	if(currentActivity != null)
	    	{
	    		for(com.pelvinor.service.CyPhyBeacon cyBeacon: tempBeacons)
	    		{
    				detectedBeacons.put(cyBeacon.getKey().toUpperCase(), new TestBeacon(cyBeacon));
    				missedScanCounts.put(cyBeacon.getKey().toUpperCase(), 0);
	    		}
	    	}
		}
	 
	}

	@Override
	public void jobAdded(String jobId) 
	{

	}

	@Override
	public void jobCancelled(String jobId)
	{
	}

	/**
	 * Shows a finished push job as a full-screen image dialog over the current activity. Tapping
	 * the image opens the job's url.
	 */
	@Override
	public void jobDone(String jobId, final Bitmap image, String caption, String type, final String url)
	{
		if(currentActivity == null)
		{
			return;
		}
		final Display display = currentActivity.getWindowManager().getDefaultDisplay();
		final Point resolution = new Point();
		display.getSize(resolution);
		// The image is stretched to the exact display size in pixels, and FIT_XY below keeps it
		// filling the image view, so the aspect ratio is not kept.
		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, resolution.x, resolution.y, true);
		if(currentActivity != null)
		{
			currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Only one dialog at a time: a job that finishes while a dialog is showing is
					// dropped. If building the dialog throws, adShowing stays true until the
					// heartbeat clears it.
					if(adShowing == false)
					{
						adShowing = true;
						try
						{
							Dialog customDialog = new Dialog(currentActivity);
							adDialog = customDialog;

							adDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

							adDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

							adDialog.setContentView(R.layout.crazy_ad_layer);

							ImageView image = (ImageView) adDialog.findViewById(R.id.crazy_ad_img);
							image.setImageBitmap(scaledBitmap);
							image.setScaleType(ImageView.ScaleType.FIT_XY);

							image.setOnClickListener(new View.OnClickListener() 
							{
								@Override
								public void onClick(View view) 
								{
									UiHelper.openUrl(currentActivity, url);
								}
							});

							Button close = (Button) adDialog.findViewById(R.id.crazy_ad_close_btn);
							close.setAlpha(0.5f);
							Button more = (Button) adDialog.findViewById(R.id.crazy_ad_more_btn);

							// The "more" button is hidden, so its listener below never fires.
							more.setVisibility(View.GONE);

							more.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v) 
								{
									if(Main.getInstance() != null)
									{
										Main.getInstance();
										Main.tabHost.setCurrentTab(1);
										adDialog.dismiss();
									}
								}
							});

							adDialog.getWindow().setBackgroundDrawable(null);
							
							if((adDialog.getWindow() != null) && (adDialog != null))
							{
								adDialog.show();
							}

							// The dismiss listener is the normal path back to adShowing = false,
							// whether the dialog is dismissed by the close button or another way.
							adDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									adShowing = false;
								}
							});

							// Close switches Main to tab index 1 and dismisses, but only while
							// Main has an instance. Otherwise the button does nothing.
							close.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									if(Main.getInstance() != null)
									{
										Main.getInstance();
										Main.tabHost.setCurrentTab(1);
										adDialog.dismiss();
									}
								}
							});
						}
						catch(Exception e)
						{

						}
					}
				}
			});
		}
	}

	@Override
	public void jobInvalid(String jobId, int reason) 
	{

	}

	/**
	 * An empty map makes the next sync round treat every detected beacon as new and download its
	 * playlist again.
	 */
	public void resetPlaylistStatus()
	{
		if(playlistStatus != null)
		{
			playlistStatus.clear();
		}
		else
		{
			playlistStatus = new ConcurrentHashMap<String, Integer>();
		}
	}
}
