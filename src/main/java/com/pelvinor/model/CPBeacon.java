/*
 * Holds one beacon's identity, its latest distance and signal readings, and the media-fetch state
 * that BeaconDataJob reads and changes. A beacon is built either from a scanned AltBeacon Beacon
 * or by instanceBeacon from an underscore-joined key. The scanned path accepts only two proximity
 * UUIDs and zero-pads major and minor. updateBeacon refreshes readings on each scan and recomputes
 * whether the beacon is within range, and updateRemoveStatusCount flags the beacon for removal
 * after repeated misses. switchDomain cycles the CMS host kept in cloudDomain.
 */
package com.pelvinor.model;

import android.annotation.SuppressLint;

import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.SocialApi;

import java.util.Date;

import org.altbeacon.beacon.Beacon;

/**
 * Data model of a recognized beacon. It holds the beacon's IDs and measurements.
 * Also it stores the information about corresponding media
 */
public final class CPBeacon {

    private String mProximityUUID = null; // beacon's UUID
    private String mMajor = null; // beacon's major ID
    private String mMinor = null; // beacon's minor ID

    /**
     * The initial 1000 and -1 stay until a scan delivers an RSSI other than 0 or a distance other
     * than -1; the unprefixed fields keep the last usable reading, while the mLast* fields hold
     * the raw latest one.
     */
    private int mMeasuredPower = 1000; // beacon's power received from sdk
    private int mLastMeasuredPower = 0; // beacon's power last rssi measured
    private double mMeasuredDistance = -1; // beacon distance received from sdk
    private double mLastMeasuredDistance = -1; // beacon distance last measured

    /**
     * Epoch milliseconds as a string, set only by setIbRefreshControl.
     */
    private String mNextDateUpdate = null; // time to fetch data of the beacon from cms

    private Date mLastUpdated = null;

    @SuppressLint("Unused") private boolean mIsProcessing = false;
    private boolean mImgReady = false;
    private boolean mWithinRange = false;
    public String imgId = null; // resource id
    public String cloudDomain = null;
    public int times = 0; // fetch times
    /**
     * Stays -1 until a successful fetch sets it from the response's "ibRange".
     */
    private float mRangeControl = -1f;

    /**
     * Number of consecutive scans that reported the beacon missing; see updateRemoveStatusCount.
     */
    private int mRemoveCount = 0;

    private float mIbRefreshControl = -1f;

    private int mDomain = -1;

    private boolean mShdRemove = false;

    @SuppressLint("Unused") private int mYAngleLevel;
    @SuppressLint("Unused") private float mXAngle;

    private String mPath = null;
    private float mGlobalRangeControl = -1f;

    private CPBeacon() {
    }

    public CPBeacon(Beacon beacon) throws Exception {
        // Only two proximity UUIDs are accepted, compared after upper-casing; any other throws, so
        // callers must handle Exception and get no instance.
        if (!beacon.getId1().toString().toUpperCase().equals("B9407F30-F5F8-466E-AFF9-25556B57FE6D") && !beacon.getId1().toString().toUpperCase().equals("43795068-794D-6564-6961-426561636F6E")) {
            mShdRemove = true;
            throw new Exception("Invalid UUID");
        } else {
            mShdRemove = false;
        }
        mProximityUUID = beacon.getId1().toUuidString();
        // pad major and minor with leading zeros to five digits
        mMajor = "";
        // Example: major "12" has length 2, so three zeros are added to give "00012"; values of
        // five or more characters are used unchanged.
        if (beacon.getId2().toString().length() < 5) {
            int zeroPlusCount = 5 - beacon.getId2().toString().length();
            for (int i = 0; i < zeroPlusCount; i++) {
                mMajor += "0";
            }
        }
        mMajor += beacon.getId2().toString();
        mMinor = "";
        if (beacon.getId3().toString().length() < 5) {
            int zeroPlusCount = 5 - beacon.getId3().toString().length();
            for (int i = 0; i < zeroPlusCount; i++) {
                mMinor += "0";
            }
        }
        mMinor += beacon.getId3().toString();

        // A distance of -1 or an RSSI of 0 keeps the defaults in the usable fields, while the raw
        // values are still recorded.
        mLastMeasuredDistance = beacon.getDistance();
        if (mLastMeasuredDistance != -1)
            mMeasuredDistance = beacon.getDistance();

        mLastMeasuredPower = beacon.getRssi();
        if (mLastMeasuredPower != 0)
            mMeasuredPower = beacon.getRssi();

        mLastUpdated = new Date();
        // Fetches start on the configured base URL; switchDomain rewrites it on failure.
        this.cloudDomain = SocialApi.cmsBaseUrl;
    }

    // rotate to the next CMS host
    public void switchDomain() {
        // Does nothing while StoragePaths.isSyncing is set. Otherwise it cycles cn-host,
        // main-host, cloud2 and back to cn-host, so three calls return to the starting host; a
        // domain matching none of the three is left unchanged.
        if (!StoragePaths.isSyncing) {
            if (this.cloudDomain.contains("https://cloud.cn-host.example/cms/api/")) {
                this.cloudDomain = this.cloudDomain.replace("https://cloud.cn-host.example/cms/api/", "https://cloud.main-host.example/cms/api/");
            } else if (this.cloudDomain.contains("https://cloud.main-host.example/cms/api/")) {
                this.cloudDomain = this.cloudDomain.replace("https://cloud.main-host.example/cms/api/", "https://cloud2.main-host.example/cms/api/");
            } else if (this.cloudDomain.contains("https://cloud2.main-host.example/cms/api/")) {
                this.cloudDomain = this.cloudDomain.replace("https://cloud2.main-host.example/cms/api/", "https://cloud.cn-host.example/cms/api/");
            }
        }
    }

    /**
     * Rebuilds a beacon from a key such as "UUID_00012_00345": part 0 becomes the UUID, part 1 the
     * major and part 2 the minor. A key with fewer than three parts throws
     * ArrayIndexOutOfBoundsException. Measurements keep their defaults and cloudDomain stays null;
     * mPath points to the JSON file named by uuid in StoragePaths.dragDir.
     */
    public static CPBeacon instanceBeacon(String uid, String uuid) {
        String[] uids = uid.split("_");
        CPBeacon cpBeacon = new CPBeacon();
        cpBeacon.mProximityUUID = uids[0];
        cpBeacon.mMajor = uids[1];
        cpBeacon.mMinor = uids[2];
        cpBeacon.mPath = StoragePaths.dragDir + uuid + ".json";
        return cpBeacon;
    }

    public String getNextDateUpdate() {
        return mNextDateUpdate;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.mLastUpdated = lastUpdated;
    }

    public boolean isIsProcessing() {
        return mIsProcessing;
    }

    public void setIsProcessing(boolean mIsProcessing) {
        this.mIsProcessing = mIsProcessing;
    }

    public boolean isImgReady() {
        return mImgReady;
    }

    public void setImgReady(boolean mImgReady) {
        this.mImgReady = mImgReady;
    }

    public boolean isWithinRange() {
        return mWithinRange;
    }

    public void setWithinRange(boolean mWithinRange) {
        this.mWithinRange = mWithinRange;
    }

    public int getRemoveCount() {
        return mRemoveCount;
    }

    public void setRemoveCount(int mRemoveCount) {
        this.mRemoveCount = mRemoveCount;
    }

    public float getGlobalRangeControl() {
        return mGlobalRangeControl;
    }

    public void setGlobalRangeControl(float mGlobalRangeControl) {
        this.mGlobalRangeControl = mGlobalRangeControl;
    }

    public float getIbRefreshControl() {
        return mIbRefreshControl;
    }

    /**
     * The value is added to the current epoch time in milliseconds: now 1,000,000 with 30000.4
     * gives next update "1030000".
     */
    public void setIbRefreshControl(float refreshControl) {
        this.mIbRefreshControl = refreshControl;
        this.mNextDateUpdate = String.valueOf(new Date().getTime() + Math.round(refreshControl));
    }

    public int getDomain() {
        return mDomain;
    }

    public void setDomain(int mDomain) {
        this.mDomain = mDomain;
    }

    public boolean isShdRemove() {
        return mShdRemove;
    }

    public void setShdRemove(boolean mShdRemove) {
        this.mShdRemove = mShdRemove;
    }

    public float getRangeControl() {
        return mRangeControl;
    }

    public void setRangeControl(float rangeControl) {
        mRangeControl = rangeControl;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public String getMajor() {
        return mMajor;
    }

    public String getMinor() {
        return mMinor;
    }

    public int getMeasuredPower() {
        return mMeasuredPower;
    }

    public double getMeasuredDistance() {
        return mMeasuredDistance;
    }

    /**
     * Equality covers identity only (UUID, major, minor); readings and fetch state are ignored.
     */
    public boolean isEqualTo(CPBeacon other) {
        boolean isEqual = true;
        isEqual = isEqual && mProximityUUID.equals(other.getProximityUUID());
        isEqual = isEqual && mMajor.equals(other.getMajor());
        isEqual = isEqual && mMinor.equals(other.getMinor());
        return isEqual;
    }

    public void updateBeacon(Beacon beacon) {
        // As in the constructor, a reading of -1 or 0 leaves the previous usable value in place.
        mLastMeasuredDistance = beacon.getDistance();
        if (mLastMeasuredDistance != -1)
            mMeasuredDistance = beacon.getDistance();

        mLastMeasuredPower = beacon.getRssi();
        if (mLastMeasuredPower != 0)
            mMeasuredPower = beacon.getRssi();

        mLastUpdated = new Date();
        // Strict compare; while mRangeControl is still -1, any distance of -1 or more gives false.
        this.mWithinRange = mMeasuredDistance < mRangeControl;
    }

    /**
     * Ten consecutive misses set mShdRemove; a single sighting resets the count, so 9 misses
     * followed by a hit gives 0.
     */
    public void updateRemoveStatusCount(boolean isRemoved) {
        if (isRemoved) {
            mRemoveCount = mRemoveCount + 1;
        } else {
            mRemoveCount = 0;
        }
        mShdRemove = mRemoveCount >= 10;
    }

    public String getmPath() {
        return mPath;
    }

    public void setmPath(String mPath) {
        this.mPath = mPath;
    }

    @Override
    public String toString() {
        // Lists every field as "name = value" pairs separated by " | ".
        String tmpStr = "";
        tmpStr += "mProximityUUID" + " = " + mProximityUUID + " | ";
        tmpStr += "mMajor" + " = " + mMajor + " | ";
        tmpStr += "mMinor" + " = " + mMinor + " | ";
        tmpStr += "mMeasuredPower" + " = " + mMeasuredPower + " | ";
        tmpStr += "mLastMeasuredPower" + " = " + mLastMeasuredPower + " | ";
        tmpStr += "mMeasuredDistance" + " = " + mMeasuredDistance + " | ";
        tmpStr += "mLastMeasuredDistance" + " = " + mLastMeasuredDistance + " | ";
        tmpStr += "mNextDateUpdate" + " = " + mNextDateUpdate + " | ";
        tmpStr += "mLastUpdated" + " = " + mLastUpdated + " | ";
        tmpStr += "mIsProcessing" + " = " + mIsProcessing + " | ";
        tmpStr += "mImgReady" + " = " + mImgReady + " | ";
        tmpStr += "mWithinRange" + " = " + mWithinRange + " | ";
        tmpStr += "mRangeControl" + " = " + mRangeControl + " | ";
        tmpStr += "mRemoveCount" + " = " + mRemoveCount + " | ";
        tmpStr += "mIbRefreshControl" + " = " + mIbRefreshControl + " | ";
        tmpStr += "mDomain" + " = " + mDomain + " | ";
        tmpStr += "mShdRemove" + " = " + mShdRemove + " | ";
        tmpStr += "mYAngleLevel" + " = " + mYAngleLevel + " | ";
        tmpStr += "mXAngle" + " = " + mXAngle + " | ";
        tmpStr += "mPath" + " = " + mPath + " | ";
        tmpStr += "mGlobalRangeControl" + " = " + mGlobalRangeControl;
        return tmpStr;
    }
}
