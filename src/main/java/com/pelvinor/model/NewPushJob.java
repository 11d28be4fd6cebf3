/*
 * Background job that turns a cached beacon playlist into a push notification and, in the
 * foreground state it checks, a bitmap handed to the caller. It rereads <beaconId>.playlist from
 * StoragePaths.dragDir, which is the file NewBeaconDataJob writes, so that job must run first.
 * When a cover path is found, it sends the push and bumps the beacon's counter row. In every
 * parsed case it stamps the event's next push time. Results go to NewPushJobCallback as jobDone
 * with the bitmap and paths, or as jobInvalid.
 */
package com.pelvinor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.pelvinor.StartingPage;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.db.BreakTimeObject;
import com.pelvinor.db.BreakTimeObjectTableHandler;
import com.pelvinor.db.CyPhyBeacon;
import com.pelvinor.db.CyPhyBeaconTableHandler;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.SocialApi;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;

public class NewPushJob extends Job {

	private static final long serialVersionUID = -6455976493202727775L;
	private String beaconId = "";
	private NewPushJobCallback mCallback = null;
	private int domain = -1;
	/**
	 * The constructor stores this upper-cased, so the event argument must not be null.
	 */
	private String eventId="";

	public NewPushJob(int Domain, Params params, String beacon, NewPushJobCallback ipl,String event) {
		super(params);
		beaconId = beacon;
		mCallback = ipl;
		domain = Domain;
		eventId=event.toUpperCase();
	}

	@Override
	public void onAdded() {
		mCallback.jobAdded(beaconId);

	}

	@Override
	protected void onCancel() {
		mCallback.jobCancelled(beaconId);
	}

	@Override
	public void onRun() {

		File file = new File(StoragePaths.dragDir + beaconId + ".playlist");

		// A missing file means NewBeaconDataJob has not written a payload for this beacon, so the
		// job reports invalid without touching either table.
		if (!file.exists()){
			mCallback.jobInvalid(beaconId, domain);
		}else{
			String result = AppFileUtil.readTextFile(StoragePaths.dragDir + beaconId + ".playlist");
			if (result != null && result.length() > 0) {
				if (result.contains("\"area1\":[]")) {
					mCallback.jobInvalid(beaconId, domain);
				} else {
					Gson gson = new Gson();
					NewBeaconData beaconData = gson.fromJson(result, NewBeaconData.class);
					if (beaconData==null){
						mCallback.jobInvalid(beaconId, domain);
					}
					else{
						String logoPath = MediaUtils.findDragForFile(MediaUtils.getCoverDatPath(beaconId), beaconId);
						String logoUrl = MediaUtils.findUrlForFile(MediaUtils.getCoverDatPath(beaconId), beaconId);
						boolean isSent = false;
						String imgPathBig = "";
						// Without a cover path the push is skipped and isSent stays false, which
						// later forces jobInvalid. The break-time row below is still updated.
						if (logoPath != null && logoPath.length() > 0) {
							String dataPath = MediaUtils.findDatPath(beaconData.area1.slideshow.get(0).steps, beaconData.playlistCover.mediaId, beaconData.dragX);

							// The cached image path is the data path with every ".dat" removed,
							// e.g. "d/x.jpg.dat" becomes "d/x.jpg".
							imgPathBig = dataPath.replace(".dat", "");


							isSent = SocialApi.sendPushNotification(Application.getInstance(), beaconId, 1, dataPath);
							try {
	
								// Beacon ids are stored upper-cased. A key of -1 means no row
								// exists yet, so a new row starts at count 1; otherwise the stored
								// count goes up by one. Both paths set the next push time to now,
								// and any exception is swallowed so the flow reaches the
								// break-time update.
								Long key = CyPhyBeaconTableHandler.getInstance().isDataExist(beaconId.toUpperCase());
								if(key == -1){
									CyPhyBeacon cphyBeacon = new CyPhyBeacon();
									cphyBeacon.setBeaconId(beaconId.toUpperCase());
									cphyBeacon.setCounter(1);
									cphyBeacon.setNextPushTime(new Date().getTime());
									CyPhyBeaconTableHandler.getInstance().insertData(cphyBeacon);
								}else{
									CyPhyBeacon cphyBeacon = CyPhyBeaconTableHandler.getInstance().getObjectByKey(key);
									int curCount = cphyBeacon.getCounter();
									curCount++;
									cphyBeacon.setCounter(curCount);
									cphyBeacon.setNextPushTime(new Date().getTime());
									CyPhyBeaconTableHandler.getInstance().updateData(key, cphyBeacon);
								}
	
							} catch (Exception e) {
							}
						}
	
						try {
	
							// The event's break-time row is created or refreshed with the current
							// time whether or not a push was sent.
							Long key = BreakTimeObjectTableHandler.getInstance().isDataExist(eventId.toUpperCase());
							if(key == -1){
								BreakTimeObject breakObject = new BreakTimeObject();
								breakObject.setEventId(eventId.toUpperCase());
								breakObject.setNextPushTime(new Date().getTime());
								BreakTimeObjectTableHandler.getInstance().insertData(breakObject);
							}else{
								BreakTimeObject breakObject = BreakTimeObjectTableHandler.getInstance().getObjectByKey(key);
								breakObject.setNextPushTime(new Date().getTime());
								BreakTimeObjectTableHandler.getInstance().updateData(key, breakObject);
							}
	
						} catch (Exception e) {
						}
	
						
						
						// A bitmap is produced only when the push was sent, an activity is
						// current, no launch is pending and no ad is showing; every other case
						// reports invalid.
						if (isSent == true && Application.getInstance() != null && Application.currentActivity != null && StartingPage.launchPending == false && Application.adShowing == false) {
							Bitmap bmp = null;
							try {
								// Use the cached image if present, otherwise download it
								if (!(new File(imgPathBig).exists())) {
									bmp = SocialApi.downloadBitmap(logoPath);
								} else {
	
									bmp = BitmapFactory.decodeFile(imgPathBig);
								}
							} catch (Exception e) {
	
							}
							if (bmp != null) {
								// The callback runs before the save. The JPEG is written only when
								// no cached copy existed, so a downloaded image is read from disk
								// on the next run.
								mCallback.jobDone(beaconId, bmp, imgPathBig, logoPath, logoUrl);
								if (!new File(imgPathBig).exists()) {
	
									MediaUtils.saveBitmapJpeg(bmp, imgPathBig);
								}
	
							} else {
	
								mCallback.jobInvalid(beaconId, domain);
							}
	
						} else {
							mCallback.jobInvalid(beaconId, domain);
						}
					}
				
				}
			} else {
				mCallback.jobInvalid(beaconId, domain);
			}
		}
	}
}
