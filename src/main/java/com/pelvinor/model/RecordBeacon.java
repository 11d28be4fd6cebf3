/*
 * Tracks one beacon by an id of the form uuid_major_minor, with a smoothed distance, a miss
 * counter and download settings. addDist and addMissCount drive the distance state. Each reading
 * keeps only the newest value and resets misses, while a fifth consecutive miss pops the record
 * and recomputes the average. There are two orderings: compareTo sorts by the whole id string, and
 * compare and compareId sort by the numeric major and then minor parts.
 */
package com.pelvinor.model;

import java.util.Comparator;
import java.util.Stack;

public class RecordBeacon implements Comparable<RecordBeacon>, Comparator<RecordBeacon> {
	
	String beaconId;
	/**
	 * Holds the readings with the newest on top. The no-argument constructor leaves it null, so it
	 * must be set before addDist, addMissCount or toString is called.
	 */
	Stack<Double> distanceRecord;
	double avDist;
	int missCount;
	boolean isValid;
	long lastDownloadTime;
	int refreshPeriod;
	String imgId;
	String threshold;
	String cloudUrl;

	
	public RecordBeacon(String beaconId, Stack<Double> distanceRecord, double avDist, int missCount, boolean isValid, long lastDownloadTime, int refreshPeriod, String imgId, String threshold, String cloudUrl) {
		super();
		this.beaconId = beaconId;
		this.distanceRecord = distanceRecord;
		this.avDist = avDist;
		this.missCount = missCount;
		this.isValid = isValid;
		this.lastDownloadTime = lastDownloadTime;
		this.refreshPeriod = refreshPeriod;
		this.imgId = imgId;
		this.threshold = threshold;
		this.cloudUrl = cloudUrl;
	}
	
	public RecordBeacon(){
		
	}

	public String getCloudUrl() {
		return cloudUrl;
	}

	public void setCloudUrl(String cloudUrl) {
		this.cloudUrl = cloudUrl;
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}

	/**
	 * These three accessors split the id on "_" and need at least three parts, or they throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getUUID() {
		return this.beaconId.split("_")[0];
	}

	public String getMajor() {
		return this.beaconId.split("_")[1];
	}

	public String getMinor() {
		return this.beaconId.split("_")[2];
	}

	/**
	 * Copies only the validity, download and threshold settings. The id, distance record, average,
	 * miss count and cloud URL keep their current values.
	 */
	public void clone(RecordBeacon Beacon) {
		this.isValid = Beacon.isValid;
		this.lastDownloadTime = Beacon.lastDownloadTime;
		this.refreshPeriod = Beacon.refreshPeriod;
		this.imgId = Beacon.imgId;
		this.threshold = Beacon.threshold;
	}

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public long getLastDownloadTime() {
		return lastDownloadTime;
	}

	public void setLastDownloadTime(long lastDownloadTime) {
		this.lastDownloadTime = lastDownloadTime;
	}

	public int getRefreshPeriod() {
		return refreshPeriod;
	}

	public void setRefreshPeriod(int refreshPeriod) {
		this.refreshPeriod = refreshPeriod;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public int getMissCount() {
		return missCount;
	}

	public void setMissCount(int missCount) {
		this.missCount = missCount;
	}

	public String getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(String beaconId) {
		this.beaconId = beaconId;
	}

	public Stack<Double> getDistanceRecord() {
		return distanceRecord;
	}

	public void setDistanceRecord(Stack<Double> distanceRecord) {
		this.distanceRecord = distanceRecord;
	}
	
	public double getAvDist() {
		return avDist;
	}

	public void setAvDist(double avDist) {
		this.avDist = avDist;
	}
	
	public void addDist(Double dist){
		distanceRecord.push(dist);
		// Removing index 0 drops the oldest entries, so after each call the stack holds just the
		// new reading and the average equals it.
		while(distanceRecord.size()>1){
			distanceRecord.remove(0);
		}
		
		refreshAvDist(distanceRecord.size());
		missCount = 0;
	}

	

	/**
	 * Computes a weighted mean in which the entry at position k from the bottom has weight k,
	 * divided by 1+2+...+n. For readings 2.0 then 4.0 that is (1*2.0 + 2*4.0)/3 = 3.33. An empty
	 * record gives 99.0.
	 */
	private void refreshAvDist(int stackSize) {
		if(stackSize>0){
			double sum = 0;
	
			@SuppressWarnings("unchecked")
			Stack<Double> reverseStack = (Stack<Double>) distanceRecord.clone();
			int counter = 0;
			for (int i = stackSize; i > 0; i--) {
				counter = counter + i;
			}
			while (reverseStack.size() > 0) {
				sum += (reverseStack.size())*(reverseStack.pop());
			}
	
			this.avDist = sum / counter;
		}else{
			this.avDist = 99.0;
		}
	}
	
	private void popAStack() {
		// Never empties the stack: when one reading is left, nothing is popped and the average is
		// only recomputed.
		if(distanceRecord.size()>1){
			distanceRecord.pop();
		}

		refreshAvDist(distanceRecord.size());
	}

	public void addMissCount() {
		this.missCount++;
		// The fifth consecutive miss triggers the pop and restarts the count; addDist also zeroes
		// it.
		if (missCount > 4) {
			this.popAStack();
			missCount = 0;
		}
	}

	public void switchCloudUrl(){
		// "cn" is checked first, and every occurrence is replaced, e.g. "x.cn" becomes "x.com" and
		// a second call turns it back into "x.cn". cloudUrl must be non-null.
		if(cloudUrl.contains("cn")){
			cloudUrl = cloudUrl.replace("cn", "com");
		}else if(cloudUrl.contains("com")){
			cloudUrl = cloudUrl.replace("com", "cn");
		}
	}
	@Override
	public String toString() {
		return "RecordBeacon [beaconId=" + beaconId + ",Record Size=" + distanceRecord.size() + ",  avDist=" + avDist + ", missCount=" + missCount + ", Threshold=" + threshold + ", lastDownloadTime=" + lastDownloadTime + ", refreshPeriod=" + refreshPeriod + "]\n";
	}

	@Override
	public int compareTo(RecordBeacon another) {

		/* For Ascending order */
		return this.beaconId.compareTo(another.beaconId);
	}

	@Override
	public int compare(RecordBeacon lhs, RecordBeacon rhs) {
		// Parts 1 and 2 must parse as int, or Integer.parseInt throws NumberFormatException. For
		// example, "u_1_5" sorts before "u_2_0" because the majors 1 and 2 differ.
		String[] lhsIds = lhs.beaconId.split("_");
		String[] rhsIds = rhs.beaconId.split("_");

		int lhsNum1 = Integer.parseInt(lhsIds[1]);
		int rhsNum1 = Integer.parseInt(rhsIds[1]);

		int lhsNum2 = Integer.parseInt(lhsIds[2]);
		int rhsNum2 = Integer.parseInt(rhsIds[2]);

		if (lhsNum1 != rhsNum1) {
			return (lhsNum1 - rhsNum1);
		} else {
			return (lhsNum2 - rhsNum2);
		}
	}

	public int compareId(String id2) {
		// Applies the same major-then-minor rule as compare, with this beacon on the left.
		String[] lhsIds = this.beaconId.split("_");
		String[] rhsIds = id2.split("_");

		int lhsNum1 = Integer.parseInt(lhsIds[1]);
		int rhsNum1 = Integer.parseInt(rhsIds[1]);

		int lhsNum2 = Integer.parseInt(lhsIds[2]);
		int rhsNum2 = Integer.parseInt(rhsIds[2]);

		if (lhsNum1 != rhsNum1) {
			return (lhsNum1 - rhsNum1);
		} else {
			return (lhsNum2 - rhsNum2);
		}
	}

	
}
