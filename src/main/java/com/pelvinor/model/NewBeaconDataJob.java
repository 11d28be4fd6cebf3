/*
 * Background job for the com.path jobqueue library that downloads a beacon's device details
 * through SocialApi. It caches the raw JSON as <beaconId>.playlist under StoragePaths.dragDir and
 * has MediaUtils save the first slideshow's steps and event fields. Outcomes go to
 * NewBeaconDataJobCallback: jobAdded when queued, jobCancelled on cancel, jobDone after a
 * successful save, and jobInvalid otherwise.
 */
package com.pelvinor.model;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.google.gson.Gson;

public class NewBeaconDataJob extends Job {

	private static final long serialVersionUID = -6455976493202727775L;
	private String beaconId = "";
	private NewBeaconDataJobCallback mCallback = null;
	private int domain = -1;

	public NewBeaconDataJob(int Domain, Params params, String beacon, NewBeaconDataJobCallback ipl) {
		super(params);
		beaconId = beacon;
		mCallback = ipl;
		domain = Domain;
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
		String result = SocialApi.fetchDeviceDetails(beaconId, domain, "beaconqueuedatajob", PreferenceUtils.getNumId(), "beaconjob");
		// An empty response, a payload whose area1 is an empty JSON array, or any exception while
		// writing, parsing or saving all end in jobInvalid with the same beaconId and domain.
		if (result.length() > 0) {
			if (result.contains("\"area1\":[]")) {
				mCallback.jobInvalid(beaconId, domain);
			} else {

				try {
					// Written before parsing, so the cached file stays on disk even when the parse
					// or save below throws and the job reports invalid.
					AppFileUtil.writeTextFile(StoragePaths.dragDir + beaconId + ".playlist", result);
					Gson gson = new Gson();
					NewBeaconData beaconData = gson.fromJson(result, NewBeaconData.class);
					MediaUtils.saveDragDats(beaconData.area1.slideshow.get(0).steps,beaconData.dragX,beaconData.cpp==null?false:true,beaconData.device,beaconData.area1.slideshow.get(0).eventId,beaconData.area1.slideshow.get(0).event,beaconData.area1.slideshow.get(0).eventTime,beaconData.area1.slideshow.get(0).eventType,beaconData.area1.slideshow.get(0).eventGps, beaconData.domain, beaconData.senderId, beaconData.senderName);
					mCallback.jobDone(beaconId);
					
				} catch (Exception e) {
					mCallback.jobInvalid(beaconId, domain);
				}

				
			}
		} else {
			mCallback.jobInvalid(beaconId, domain);
		}
	}
}
