/*
 * Queues a background fetch of one beacon's media data from the CMS through SocialApi and reports
 * the outcome through a BeaconDataJobCallback. The constructor tags the job with a beacon key made
 * of UUID, major and minor joined by underscores. onAdded and onCancel pass that same key as both
 * callback arguments. onRun changes the shared CPBeacon in place before calling jobDone or
 * jobInvalid, so the caller sees the new state on the object it passed in.
 */
package com.pelvinor.model;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.pelvinor.utility.SocialApi;

import java.util.HashMap;

public class BeaconDataJob extends Job {
    private static final long serialVersionUID = -6634729460237307154L;
    private CPBeacon mBeacon = null;
    private BeaconDataJobCallback mCallback = null;

    /**
     * Leaves mBeacon and mCallback null; every lifecycle method below uses both, so only the
     * three-argument constructor gives a job that can run.
     */
    protected BeaconDataJob(Params params) {
        super(params);
    }

    public BeaconDataJob(CPBeacon ibeacon, Params params, BeaconDataJobCallback callback) {
        super(params);
        // Example key: UUID "B9407F30-F5F8-466E-AFF9-25556B57FE6D", major "00012" and minor
        // "00345" give "B9407F30-F5F8-466E-AFF9-25556B57FE6D_00012_00345".
        String uid = ibeacon.getProximityUUID() + "_" + ibeacon.getMajor() + "_" + ibeacon.getMinor();
        // The key goes into the params as a tag, so jobs for one beacon can be looked up by that
        // tag.
        params.addTags(new String[]{uid});
        mBeacon = ibeacon;
        mCallback = callback;
    }

    @Override
    public void onAdded() {
        String uuid = mBeacon.getProximityUUID() + "_" + mBeacon.getMajor() + "_" + mBeacon.getMinor();
        mCallback.jobAdded(uuid, uuid);
    }

    @Override
    protected void onCancel() {
        String uuid = mBeacon.getProximityUUID() + "_" + mBeacon.getMajor() + "_" + mBeacon.getMinor();
        mCallback.jobCancelled(uuid, uuid);
    }

    @Override
    public void onRun() {
        HashMap<String, String> response = SocialApi.fetchBeaconData(mBeacon);
        if (response != null) {
            String imgId = response.get("response");
            // The text before the first colon is taken as the error code: "_361:..." gives "_361",
            // and an empty body gives "", which the check below treats as invalid.
            String[] errCodeStr = imgId.split(":");
            String errCode = "";
            if (errCodeStr.length > 0) {
                errCode = errCodeStr[0];
            }
            // Counts every non-null response, whether or not it turns out valid.
            mBeacon.times++;
            // A response is invalid when the code part is empty, the body holds a JSON code of
            // 404, or the code is "_361".
            if (errCode.length() == 0 || imgId.contains("\"code\":\"404\"") || errCode.equals("_361")) {
                // Passing isImgReady back leaves the image flag as it was; switchDomain moves the
                // beacon to the next CMS host for its next fetch.
                mBeacon.setImgReady(mBeacon.isImgReady());
                mBeacon.setIsProcessing(false);
                mBeacon.switchDomain();
                mCallback.jobInvalid(mBeacon);
            } else {
                mBeacon.imgId = imgId;
                // Float.valueOf throws if the field is missing or not numeric, which ends onRun
                // before isProcessing is cleared or any callback is made; setIbRefreshControl also
                // schedules the next update time.
                mBeacon.setIbRefreshControl(Float.valueOf(response.get("ibRefreshRangeControl")));
                mBeacon.setRangeControl(Float.valueOf(response.get("ibRange")));
                // Inclusive compare: 2.0 m against a range of 2.0 counts as within range, while
                // updateBeacon later uses a strict less-than.
                mBeacon.setWithinRange(mBeacon.getMeasuredDistance() <= mBeacon.getRangeControl());
                mBeacon.setIsProcessing(false);
                mBeacon.setImgReady(true);
                mBeacon.setmPath(response.get("mPath"));
                mCallback.jobDone(mBeacon);
            }
        } else {
            // A null response takes the same path as an invalid one, except that times is not
            // incremented.
            mBeacon.setImgReady(mBeacon.isImgReady());
            mBeacon.setIsProcessing(false);
            mBeacon.switchDomain();
            mCallback.jobInvalid(mBeacon);

        }
    }
}
